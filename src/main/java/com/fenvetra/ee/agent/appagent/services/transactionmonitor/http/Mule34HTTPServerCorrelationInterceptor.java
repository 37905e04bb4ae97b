/*
 * Variant of the Mule HTTP correlation interceptor that reads its correlation source from a named
 * field of the invoked object instead of from the first call argument. The parent's
 * onMethodBeginTracked and createTransaction both call getCorrelationSource, so they pick up this
 * source unchanged. The class supplies its own id, name, description and logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

/**
 * This class is for getting the correlation header from Mule HTTP java instrumentation,
 * reading the correlation source from a field of the invoked object.
 */
public class Mule34HTTPServerCorrelationInterceptor extends MuleHTTPServerCorrelationInterceptor
{
	/**
	 * Index 0 is the name, 1 the description, 2 the error log message, and 3 the field name read
	 * in getCorrelationSource.
	 */
	private static final String[] strings = new String[4];
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Mule34HTTPServerCorrelationInterceptor.ordinal();
    private static final Logger logger = Logger.getLogger(decodeString(prepareChars("")));
    
    static {
    	strings[0] = decodeString(prepareChars(""));
    	strings[1] = decodeString(prepareChars(""));
    	strings[2] = decodeString(prepareChars(""));
    	strings[3] = decodeString(prepareChars(""));
    }

   @Override
   protected Object getCorrelationSource(Object invokedObj, Object[] params){
      Object correlationSourceObject = null;
      try {
         correlationSourceObject = ReflectionUtil.getFieldValue(invokedObj, strings[3]);
      } catch (ReflectionException2 e) {
         if(!e.isSuppressed()) logger.error(strings[2], e);
      }
      return correlationSourceObject;
   }

   @Override
   public int getInterceptorId()
   {
      return interceptorId;
   }
   
   @Override
   public String getName()
   {
      return strings[0];
   }
   
   @Override
   public String getDescription()
   {
      return strings[1];
   }
   

	/**
	 * A one-character input is XORed with 87, and input of any other length passes through
	 * unchanged.
	 */
	private static char[] prepareChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			char tmp = chars[0];
			tmp ^= 87;
			chars[0] = tmp;
		}
		return chars;
	}

	/**
	 * XORs each char in place with the key for its index mod 5 and returns the interned String;
	 * for example, index 3 uses key 120, and so does index 8, because 8 % 5 = 3.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, j = chars.length; j > i; ++i) {
			char tmp2 = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 58;
				break;
			case 2:
				key = 46;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 87;
			}
			chars[i] = (char) (tmp2 ^ key);
		}
		return new String(chars).intern();
	}

}
