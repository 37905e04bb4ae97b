/*
 * Holds one rule: a match context, the method to invoke with its parameter index, and how to write
 * a value back onto a target. Rules are built either from a controller EUMParserRule or from an
 * XML element. createInvoker then appends the rule to the static registry and hands its index to
 * an EumInvoker, and getRule maps that index back to the rule. At run time, applyValue and
 * applyWithContext pick a ReflectiveSetter from handlers by sourceType and call the method named
 * sourceValue on the target.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import org.apache.log4j.Logger;

import java.util.Arrays;

public class EumRule {
    private static final Logger logger = Logger.getLogger(decode(""));
    private static final String matchKey = decode("");
    private static final String indexKey = decode("");
    private static final String invokeKey = decode("");
    private static final String writeKey = decode("");
    private static final String valueKey = decode("");
    private static final String sourceKey = decode("");
    private static final String headerKey = decode("");
    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    /**
     * Index into handlers, set by setSourceAndType to a value from 0 to 3. If the type string
     * matches no constant, it keeps its previous value, which is 0 on a fresh rule.
     */
    private int sourceType;
    private String sourceValue;
    /**
     * Null until setInvokeTarget receives an index other than -1; after that it is a one-element
     * array.
     */
    private int[] paramIndexes;
    private String invokeMethodName;
    private String writeMethodName;
    private MatchCriteria2 context;
    private Class<? extends AbstractBciInterceptor> contextClass;
    private String headerPrefix;

    public void appendTo(StringBuilder builder) {
        builder.append(strings[3])
                .append(sourceType)
                .append(strings[1])
                .append(sourceValue).append('\'')
                .append(strings[4])
                .append(StringUtils.join(paramIndexes))
                .append(strings[5])
                .append(invokeMethodName).append('\'')
                .append(strings[2]).append(writeMethodName)
                .append('\'')
                .append("");
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);

        builder.append(context);
        return builder.toString();
    }

    public int[] getParamIndexes() {
        return paramIndexes;
    }

    public String getInvokeMethodName() {
        return invokeMethodName;
    }

    public String getWriteMethodName() {
        return writeMethodName;
    }

    public static EumRule fromRule(EUMParserRule rule) {
        EumRule kernelRule = new EumRule();
        POJOMethodDefinition md = rule.getMethodDefinition();

        MatchCriteria2 context = MatchCriteriaFactory.create(md.getMatchType(), md.getClassName(), md.getMethodName(), Arrays.asList(md.getMethodParameterTypes()), false, null, logger);

        kernelRule.setContext(context);
        kernelRule.setHeaderPrefix(rule.getHeaderPrefix());
        // Dots in the class name become slashes before setInvokeTarget stores it in
        // writeMethodName; for example, a.b.C becomes a/b/C.
        kernelRule.setInvokeTarget(rule.getInvokeClassName().replace('.', '/'), rule.getInvokeMethodName(), rule.getParamIndexes());

        // The write method name becomes sourceValue, and the parameter string selects sourceType.
        kernelRule.setSourceAndType(rule.getWriteMethodName(), rule.getWriteMethodParams());

        return kernelRule;
    }


    public static EumRule fromXml(Element xml, MatchCriteria2 context) {
        boolean flag = AgentFlags.ruleFlag;
        EumRule rule = new EumRule();
        rule.setContext(context);


        Element invoke = XmlUtil.getChildElement(xml, invokeKey);
        // The match child's text is the first argument, so it ends up in writeMethodName. The
        // index text is parsed with -1 as the default, and -1 leaves paramIndexes unset.
        rule.setInvokeTarget(
                XmlUtil.getChildElement(invoke, matchKey).getTextContent(),
                XmlUtil.getChildElement(invoke, writeKey).getTextContent(),
                StringUtils.parseInt(XmlUtil.getChildElement(invoke, indexKey).getTextContent(), -1)
        );

        Element header = XmlUtil.getChildElement(xml, headerKey);
        rule.setSourceAndType(
                XmlUtil.getChildElement(header, sourceKey).getTextContent(),
                XmlUtil.getChildElement(header, valueKey).getTextContent()
        );

        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + rule);
        }

        // When AgentFlags.ruleFlag was set on entry, the shared AgentFlags.toggle is flipped once
        // for each parsed rule; other classes in this package read that toggle.
        if (flag) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
        return rule;
    }


    public void setContext(MatchCriteria2 context) {
        this.context = context;
    }

    public void setSourceAndType(String sourceValue, String sourceType) {
        boolean flag = AgentFlags.ruleFlag;
        // If either argument is null, both fall back to defaults, and the default type is the one
        // that maps to 0 at the end.
        if (sourceValue == null || sourceType == null) {
            sourceValue = strings[6];
            sourceType = strings[9];
        }
        // Whitespace is normalised before comparison, so " a b " becomes "ab" and spaces inside
        // the type cannot prevent a match.
        sourceType = sourceType.trim().replace(" ", "");
        if (sourceType.equals(strings[8])) {
            this.sourceType = 3;
            // With ruleFlag clear, the first matching type stores the stripped value and returns.
            // With ruleFlag set, control falls through to the remaining checks and sourceValue is
            // set on the last line instead.
            if (!flag) {
                this.sourceValue = sourceValue.trim().replace(" ", "");
                return;
            }
        }
        if (sourceType.equals(strings[10])) {
            this.sourceType = 2;
            if (!flag) {
                this.sourceValue = sourceValue.trim().replace(" ", "");
                return;
            }
        }
        if (sourceType.equals(strings[7])) {
            this.sourceType = 1;
            if (!flag) {
                this.sourceValue = sourceValue.trim().replace(" ", "");
                return;
            }
        }
        // If no constant matched, sourceType keeps whatever value it already had.
        if (sourceType.equals(strings[9]))
            this.sourceType = 0;
        this.sourceValue = sourceValue.trim().replace(" ", "");
    }


    public void setInvokeTarget(String className, String methodName, int paramIndex) {
        writeMethodName = className;
        invokeMethodName = methodName;
        // -1 means no index, and any existing paramIndexes are kept.
        if (paramIndex != -1) {
            paramIndexes = new int[]{paramIndex};
        }
    }

    public EumInvoker createInvoker() {
        // Registers this rule and passes its registry index, so the invoker can later recover the
        // rule through getRule.
        return new EumInvoker(context, EUMJspServiceMarkerInterceptor.class, registerRule(this), contextClass);
    }

    /**
     * sourceType indexes this array directly, so positions 0 to 3 must stay aligned with the
     * values assigned in setSourceAndType.
     */
    static final ReflectiveSetter[] handlers = new ReflectiveSetter[]{
            new ReflectiveSetterString(),
            new ByteArrayInvoker(),
            new ReflectiveSetterMixed(),
            new ReflectiveSetterBytes(),
    };

    // Returns the rule's index in the registry, appending the rule when it is not yet registered.
    private synchronized int registerRule(EumRule rule) {
        boolean flag = AgentFlags.ruleFlag;
        int index = -1;

        // EumRule does not override equals, so only the same instance counts as a match. When
        // ruleFlag is set, only registry[0] is compared before the loop exits.
        for (int x = 0; x < registry.length; x++) {
            if (registry[x].equals(rule)) {
                index = x;
            }
            if (flag)
                break;
        }

        if (index == -1) {
            // A new array one slot longer replaces registry, so indexes handed out earlier keep
            // pointing at the same rules. Readers of the volatile field see either the old array
            // or the whole new one.
            EumRule[] tmp = new EumRule[registry.length + 1];
            System.arraycopy(registry, 0, tmp, 0, registry.length);
            tmp[tmp.length - 1] = rule;
            index = tmp.length - 1;
            registry = tmp;
        }

        return index;
    }

    static volatile EumRule[] registry = new EumRule[0];

    public static EumRule getRule(int id) {
        // Ids past the end yield null. The id must be non-negative, because a negative id throws
        // ArrayIndexOutOfBoundsException.
        if (id < registry.length)
            return registry[id];
        return null;
    }

    public void applyValue(Object target, String value) {
        // A non-empty value is written as given; otherwise the current thread's EUM builder
        // supplies the value.
        if (StringUtils.isNotEmpty(value)) {
            handlers[sourceType].invoke(target, sourceValue, value);
            return;
        }
        value = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getEumBuilder().buildValue();
        handlers[sourceType].invoke(target, sourceValue, value);
    }


    public void applyWithContext(Object target, String value) {
        EumMetadataBuilder builder = TransactionMonitorService3.getTransactionMonitor().getThreadContext().getEumBuilder();
        StringBuilder full = new StringBuilder();
        if (StringUtils.isNotEmpty(value)) {
            full.append(value);
        }
        // The builder's text follows the caller's value; for example, value "x" and builder text
        // "y" are written as "xy".
        builder.appendTo(full);
        handlers[sourceType].invoke(target, sourceValue, full.toString());
    }


    public static Object invokeGetter(Object target, String getter, String value) throws ReflectionException2 {
        // Calls the method named getter with a single String argument and returns its result.
        // Reflection failures propagate to the caller.
        return ReflectionUtil.invokeMethod(target, getter, stringParamTypes, new String[]{value});
    }

    public static final Class<? extends byte[]> byteArrayClass = new byte[0].getClass();

    public static final Class[] stringParamTypes = {String.class};
    /**
     * Parameter order: stringAndBytesTypes is (byte[], String) and bytesAndStringTypes is (String,
     * byte[]).
     */
    public static final Class[] stringAndBytesTypes = {byteArrayClass, String.class};
    public static final Class[] bytesAndStringTypes = {String.class, byteArrayClass};
    public static final Class[] bytesParamTypes = {byteArrayClass};

    public void setInterceptorClass(Class<? extends AbstractBciInterceptor> interceptor) {
        contextClass = interceptor;
    }

    public String getHeaderPrefix() {
        return headerPrefix;
    }

    public void setHeaderPrefix(String headerPrefix) {
        this.headerPrefix = headerPrefix;
    }

    static Logger getLogger() {
        return logger;
    }

    // Restores an XOR-masked string constant.
    private static String decode(String obfuscated) {
        char[] cs = obfuscated.toCharArray();
        // A one-character constant gets an extra XOR before the shared key loop.
        if (cs.length == 1)
            cs[0] = (char) (0x42 ^ cs[0]);
        return decode(cs);
    }

    private static String decode(char[] obfuscated) {
        char[] chars = obfuscated;
        for (int length = chars.length, index = 0; length > index; index++)
            chars[index] = (char) (chars[index] ^ "6P>\u0018B".charAt(index % 5));
        return new String(chars).intern();
    }
}
