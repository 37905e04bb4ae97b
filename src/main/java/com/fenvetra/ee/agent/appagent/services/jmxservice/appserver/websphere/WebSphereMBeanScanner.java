/*
 * Reads metric values from WebSphere-hosted MBeans. It invokes an MBean operation reflectively,
 * walks the returned tree of nodes, and hands each numeric leaf to a NodeRegistry. The constructor
 * loads a helper class, a node-wrapper class and the value classes through the server's class
 * loader repository, and builds the operation signature. scan stores its arguments on one shared
 * ScanHandler and passes that handler to a static method of the helper class; scanFor routes back
 * into scanBean. Getters found by reflection are cached in fields on first use, so they are reused
 * for every later node or value of a matching type. Because the handler and argument arrays are
 * reused and overwritten on each call, scans must not overlap.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.proto.MetricNode;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.BeanContext;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricDefinition;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricReader;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.NodeRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;

public class WebSphereMBeanScanner {
         private final static Logger log = Logger.getLogger(xorDecode(xorChars("")));
         private MBeanServer server;
         private Class loadedClass = null;
         private Class stringArrayClass = String[].class;
         private Method scanMethod = null;
         private Method attributeGetter = null;
         /**
          * Fixed second argument of the reflective MBean operation.
          */
         private Boolean enabledFlag = new Boolean(true);
         private Object arrayInstance = null;
         /**
          * Built while arrayInstance is still null, so slot 0 starts null; scanBean writes the
          * real array into it before every invoke.
          */
         private Object[] invokeArgs = { arrayInstance, enabledFlag };
         private String[] invokeSignature = null;
         /**
          * One-slot argument array reused for each wrapper constructor call; it holds the String[]
          * of key values.
          */
         private Object[] constructorArgs = new Object[1];
         private Class[] attributeParamTypes = new Class[] { String.class };
         private Class primaryType = null;
         private Class secondaryType = null;
         private Class tertiaryType = null;
         private Class altType = null;
         private Method primaryGetter = null;
         private Method secondaryGetter = null;
         private Method tertiaryGetter = null;
         private Method nameGetter = null;
         private Method childrenGetter = null;
         private Object[] noArgs = new Object[0];
         private Class[] noArgTypes = new Class[0];
         /**
          * When true, scanBean returns without doing any work.
          */
         private boolean stopped = false;
         private NodeRegistry nodeFactory;
         private ScanHandler scanHandler;
         private final static String serverHelperClassName = xorDecode(
           xorChars(""));
         private final static String elementClassName = xorDecode(xorChars(""));
         private final static String stringArrayName = xorDecode(xorChars(""));
         private final static String invokeOperationName = xorDecode(
           xorChars(""));
         private final static String attributeMethodName = xorDecode(
           xorChars(""));
         private final static String indexPrefix = xorDecode(xorChars(""));
         private final static String primaryTypeName = xorDecode(
           xorChars(""));
         private final static String secondaryTypeName = xorDecode(
           xorChars(""));
         private final static String tertiaryTypeName = xorDecode(
           xorChars(""));
         private final static String altTypeName = xorDecode(xorChars(""));
         private final static String primaryGetterName = xorDecode(xorChars(""));
         private final static String secondaryGetterName = xorDecode(xorChars(""));
         private final static String tertiaryGetterName = xorDecode(xorChars(""));
         private final static String nameMethodName = xorDecode(xorChars(""));
         private final static String childrenMethodName = xorDecode(xorChars(""));
         private final static String[] messages = new String[] { 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")), 
           xorDecode(xorChars("")) };
         
         /**
          * Every failure here, such as a missing class, a missing method, or a null class returned
          * when the server has no repository, is rethrown wrapped in a RuntimeException. A scanner
          * therefore exists only if all lookups succeeded.
          */
         public WebSphereMBeanScanner(MBeanServer server, NodeRegistry nodeRegistry){
           try{
             this.server = server;
             this.nodeFactory = nodeRegistry;
             
             Class serverHelperClass = loadClass(server, serverHelperClassName);
             
             this.scanMethod = serverHelperClass.getMethod(messages[0], ReflectionConstants.ACTION_PARAMETER_TYPES);
             
             this.loadedClass = loadClass(server, elementClassName);
             
             // A one-element array of the wrapper class. Its runtime class name (for a class X,
             // the JVM name "[LX;") becomes the first signature entry, so the server matches the
             // operation's array parameter.
             this.arrayInstance = Array.newInstance(this.loadedClass, 1);
             
             String sig = this.arrayInstance.getClass().getName();
             
             this.invokeSignature = new String[] { sig, stringArrayName };
             
             this.primaryType = loadClass(server, primaryTypeName);
             this.secondaryType = loadClass(server, secondaryTypeName);
             this.tertiaryType = loadClass(server, tertiaryTypeName);
             this.altType = loadClass(server, altTypeName);
             
             // Created only after every reflective lookup has succeeded, so the handler always
             // refers to a fully initialised scanner.
             this.scanHandler = new ScanHandler(this);
           }
           catch (Throwable e) {
             throw new RuntimeException(e);
           }
         }

         // Entry point used by ScanHandler to reach the private scan logic
         static void scanFor(WebSphereMBeanScanner scanner, ObjectName foundBean, BeanContext bc, JmxMetricDefinition metric) throws Exception {
           scanner.scanBean(foundBean, bc, metric);
         }
         
         public void scan(ObjectName foundBean, BeanContext bc, JmxMetricDefinition metric) throws Exception {
           // Overwrites state left by the previous scan; the helper reads these fields through the
           // handler.
           this.scanHandler.objectName = foundBean;
           this.scanHandler.beanContext = bc;
           this.scanHandler.metric = metric;
           // The null receiver means the helper method is static.
           this.scanMethod.invoke(null, new Object[] { this.scanHandler });
         }
         
         private void scanBean(ObjectName foundBean, BeanContext bc, JmxMetricDefinition metric) throws Exception
         {
           if (!this.stopped) {
             // The wrapper is cached on the context: it is built once from the key values and
             // stored, so later scans of the same bean skip construction.
             Object wrapper = bc.getValue();
             if (null == wrapper) {
               String[] path = bc.getKeyValues();
               Array.set(this.constructorArgs, 0, path);
               wrapper = this.loadedClass.getConstructor(new Class[] { this.stringArrayClass }).newInstance(this.constructorArgs);
               
               bc.setValue(wrapper);
             }
             
             // The property-pattern flag controls whether visitNode descends into child nodes or
             // reads the attribute at the root.
             boolean extendedScan = bc.getPropertyPattern();
    
             // Both arrays are reused, so this wrapper replaces the previous scan's one before the
             // invoke.
             Array.set(this.arrayInstance, 0, wrapper);
             Array.set(this.invokeArgs, 0, this.arrayInstance);
             
             Object scannedInfo = this.server.invoke(foundBean, invokeOperationName, this.invokeArgs, this.invokeSignature);
             
             // A null or empty result leaves the context untouched. Only a result whose first
             // element is null marks the context failed.
             if ((null != scannedInfo) && (Array.getLength(scannedInfo) > 0))
             {
               Object treeRoot = Array.get(scannedInfo, 0);
               
               if (treeRoot != null) {
                 String pathPrefix = bc.getMetricCategory();
                 
                 // With two or more key values, the first one is appended to the category so
                 // sibling beans get distinct prefixes.
                 if ((bc.getKeyValues() != null) && (bc.getKeyValues().length > 1)) {
                   pathPrefix = pathPrefix + "" + bc.getKeyValues()[0];
                 }
                
                 // Starts empty; visitNode adds one name per tree level.
                 List<String> cumulativePathElements = new ArrayList();
    
                 visitNode(treeRoot, pathPrefix, cumulativePathElements, bc, metric, extendedScan);
                 return;
               }
               
               log.warn(messages[18] + wrapper + messages[19]);
               bc.setFailed(true);
             }
           }
         }
         
         /**
          * Unwraps a statistic object by testing the types in order: primary, then secondary or
          * alt, then tertiary. The first match wins, and its getter is cached from the first class
          * seen. Returns null when no type matches or the lookup or call fails. The instance must
          * be non-null, since getClass is called on it.
          */
         private Object readValue(Object instance)
         {
           Class clazz = instance.getClass();
           String methodName = null;
           try {
             if (this.primaryType.isAssignableFrom(clazz)) {
               if (null == this.primaryGetter) {
                 this.primaryGetter = clazz.getMethod(primaryGetterName, new Class[0]);
               }
               methodName = primaryGetterName;
               return this.primaryGetter.invoke(instance, new Object[0]);
             }
             
             // Classes assignable to either the secondary or the alt type share one cached getter.
             if ((this.secondaryType.isAssignableFrom(clazz)) || (this.altType.isAssignableFrom(clazz))) {
               if (null == this.secondaryGetter) {
                 this.secondaryGetter = clazz.getMethod(secondaryGetterName, new Class[0]);
               }
               methodName = secondaryGetterName;
               return this.secondaryGetter.invoke(instance, new Object[0]);
             }
             
             if (this.tertiaryType.isAssignableFrom(clazz)) {
               if (null == this.tertiaryGetter) {
                 this.tertiaryGetter = clazz.getMethod(tertiaryGetterName, new Class[0]);
               }
               methodName = tertiaryGetterName;
               return this.tertiaryGetter.invoke(instance, new Object[0]);
             }
           } catch (NoSuchMethodException e) {
             log.warn(messages[15] + methodName + messages[17] + clazz.getName());
             return null;
           }
           catch (IllegalAccessException|InvocationTargetException e)
           {
             log.warn(messages[16] + methodName + messages[17] + clazz.getName());
             return null;
           }
           
           return null;
         }
         
         /**
          * Same lookup as MBeanClassLoaders.loadClass, but it logs success at debug level and a
          * missing repository as a warning.
          */
         private Class loadClass(MBeanServer server, String className) throws ClassNotFoundException {
           Class result = null;
           ClassLoaderRepository clr = MBeanServerFactory.getClassLoaderRepository(server);
           if (null != clr) {
             result = clr.loadClass(className);
             if ((null != result) && (log.isDebugEnabled()))
               log.debug(messages[3] + className + messages[1] + clr + "");
           }
           else {
             log.warn(messages[2] + server + "");
           }
           return result;
         }
         
         /**
          * Depth-first walk. Each node's name is appended to the element list and to the path.
          * When extended scanning is on and the node has children, it recurses into every child;
          * otherwise the node is treated as a leaf and its attribute is read. Only the first
          * node's class is used to find the name, children and attribute getters, so all nodes
          * must share those methods.
          */
         private void visitNode(Object node, String pathPrefix, List<String> cumulativePathElements, BeanContext bc, JmxMetricDefinition metric, boolean extendedScan) throws Exception
         {

           if (this.nameGetter == null) {
             this.nameGetter = node.getClass().getMethod(nameMethodName, this.noArgTypes);
           }
           
           String name = (String)this.nameGetter.invoke(node, this.noArgs);
           
           cumulativePathElements.add(name);
          
           String path = pathPrefix + "" + name;
           
           if (null == this.childrenGetter) {
             this.childrenGetter = node.getClass().getMethod(childrenMethodName, this.noArgTypes);
           }
           
           Object children = this.childrenGetter.invoke(node, this.noArgs);
 
           // A node with a null or empty children array, or any node when extended scanning is
           // off, ends the recursion here.
           if ((extendedScan) && (children != null) && (Array.getLength(children) > 0))
           {
             for (int i = 0; i < Array.getLength(children); i++) {
               // Each child gets its own copy of the elements. For root a with children b and c, b
               // sees [a, b] and c sees [a, c], never [a, b, c].
               List<String> pathList = new ArrayList(cumulativePathElements);
               visitNode(Array.get(children, i), path, pathList, bc, metric, extendedScan);
             }
           }
           else {
             if (null == this.attributeGetter) {
               this.attributeGetter = node.getClass().getMethod(attributeMethodName, this.attributeParamTypes);
             }
             // Reads the attribute named by the metric definition from this node.
             Object rawValue = this.attributeGetter.invoke(node, new Object[] { metric.getMbeanAttributeName() });
             
             Object unwrappedValue = readValue(rawValue);
             
             if (null != unwrappedValue) {
               // Converts the unwrapped object to a long according to the attribute definition; a
               // null result means the conversion was not possible.
               Long value = MetricReader.readMetric(unwrappedValue, metric.getAttributeDefinition());
               if (null != value) {
                 // Only values of zero or more are recorded; negative values are logged at debug
                 // level and dropped.
                 if (value.longValue() > -1L) {
                   int idx = path.indexOf("");
                   
                   String segment = resolvePath(bc, path, cumulativePathElements);
                   String parentPath;
                   
                   // A positive split index gives a parent path before it and, when resolvePath
                   // found no segment, a fallback segment after it. Otherwise the whole path is
                   // the parent.
                   if (idx > 0) {
                     parentPath = path.substring(0, idx);
                     if (segment == null)
                     {
                       segment = path.substring(idx + 1, path.length());
                     }
                   }
                   else {
                     parentPath = path;
                   }
                   
                   if (log.isTraceEnabled())
                     log.trace(messages[8] + parentPath + messages[12] + segment);
                   // Creates or looks up the registry node for the parent path and segment, then
                   // records the value on it.
                   MetricNode node2 = this.nodeFactory.createNode(parentPath, segment, metric.getMetricName(), metric);
                   
                   if (log.isDebugEnabled())
                     log.debug(messages[9] + node2.getName() + "");
                   this.nodeFactory.recordValue(node2, metric, value.longValue());
                 }
                 else
                 {
                   if (log.isDebugEnabled())
                     log.debug(messages[13] + metric + messages[10] + value + "");
                 }
               }
               else {
                 // A value that cannot be converted sets the metric's cached flag.
                 log.warn(messages[4] + metric.getMbeanAttributeName() + messages[7] + unwrappedValue.getClass() + messages[11] + unwrappedValue + messages[6]);
                 
                 metric.setCached(true);
               }
             }
             else {
               log.warn(messages[5] + metric.getMbeanAttributeName() + "");
               // An attribute that yields nothing unwrappable increments the metric's invocation
               // count.
               metric.incrementInvocationCount();
             }
           }
         }
         
         /**
          * Returns the context's instance name when set. Otherwise it builds a segment from the
          * instance identifier: each token that starts with indexPrefix followed by an ordinal
          * selects that element of the path list. With elements [a, b], the token indexPrefix +
          * "1" selects b. Selected non-empty parts are concatenated in token order. Returns null
          * when neither the name nor the identifier is set.
          */
         private String resolvePath(BeanContext bc, String path, List<String> cumulativePathElements)
         {
           String segment = bc.getInstanceName();
           if (null == segment) {
        	 String segmentExpression= bc.getInstanceIdentifier();
             if (segmentExpression != null) {
   
               StringTokenizer st = new StringTokenizer(segmentExpression, "");
               while (st.hasMoreTokens()) {
                 String token = st.nextToken();
                 
                 // This compares the whole expression, not the token, so a match resets the
                 // segment to null on every pass.
                 if (segmentExpression.equals(messages[14]))
                 {
                   segment = null;
                 } else {
                   String indexStr = token.substring(indexPrefix.length());
                   // The ordinal is checked below against both bounds of the element list before
                   // use.
                   int ordinal = StringUtils.parseInt(indexStr);
                   
                   // Tokens that do not reference a valid path element are skipped
                   if ((token.startsWith(indexPrefix)) && (ordinal >= 0) && (ordinal < cumulativePathElements.size())) {
                     String part = cumulativePathElements.get(ordinal);
                     if (!StringUtils.isEmpty(part)) {
                       if (!StringUtils.isEmpty(segment)) {
                         segment = segment + "" + part;
                       }
                       else
                         segment = part;
                     }
                   }
                 }
               } 
      
             }
       	}
           
           return segment;
         }

         /**
          * A single-character string gets an extra XOR with 0x1f before the positional pass. With
          * key 55 at index 0, its combined key is 31 ^ 55 = 40.
          */
         private static char[] xorChars(String value) {
           char[] chars = value.toCharArray();
           if (chars.length == 1) {
             chars[0] ^= 0x1f;
           }
           return chars;
         }

         // Reverses the rolling five-byte XOR applied to the string constants
         private static String xorDecode(char[] chars) {
           for (int i = 0; i < chars.length; i++) {
             int key;
             // Index 3 gives remainder 3 and key 62; index 5 wraps back to key 55.
             switch (i % 5) {
               case 0:
                 key = 55;
                 break;
               case 1:
                 key = 30;
                 break;
               case 2:
                 key = 32;
                 break;
               case 3:
                 key = 62;
                 break;
               default:
                 key = 31;
                 break;
             }
             chars[i] = (char) (chars[i] ^ key);
           }
           // Interned, so equal decoded constants share one String instance.
           return new String(chars).intern();
         }
}
