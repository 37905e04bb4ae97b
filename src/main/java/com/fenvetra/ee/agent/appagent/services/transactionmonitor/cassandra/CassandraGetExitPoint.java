/*
 * Binds one intercepted method to the shared exit-point logic in AbstractCassandraExitPoint,
 * together with fixed name, description and interceptor id values. Three arguments feed the
 * base-class helpers in order, so the buffer text comes first, then the key properties, then the
 * target property. The name, description and logger name are built when the class initialises,
 * through this class's own prepare and decode pair.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import org.apache.log4j.Logger;

import java.util.List;

public class CassandraGetExitPoint extends AbstractCassandraExitPoint {

  private static final String NAME = decode(prepare(""));
  
  private static final String DESCRIPTION = decode(prepare(""));
  private static final Logger LOG = Logger.getLogger(decode(prepare("")));
    /**
     * The id is the registry enum constant's ordinal, so reordering that enum changes it.
     */
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.CassandraGetExitPointInterceptor.ordinal();;
	
    @Override
    protected void addProperties(Object thisArg, Object[] args, List<NameValuePair> props) {
    	// Argument 0 is read as a buffer, argument 1 for its key and column fields, and argument 2
    	// for the target method. Fewer than three arguments throws ArrayIndexOutOfBoundsException.
    	addBufferProperty(args[0], props);
        addKeyProperties(args[1], props);
    	addTargetProperty(args[2], props); 	
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

  // XOR with a repeating five-value key
  private static String decode(char[] chars)
  {
      for(int i = 0; i < chars.length; i++)
      {
          int key;
          switch(i % 5)
          {
          case 0:
              key = 20;
              break;
          case 1:
              key = 44;
              break;
          case 2:
              key = 99;
              break;
          case 3:
              key = 79;
              break;
          default:
              key = 121;
              break;
          }
          chars[i] ^= key;
      }
      return new String(chars).intern();
  }

  private static char[] prepare(String s)
  {
      char[] chars = s.toCharArray();
      // A one-character input is XORed with 121, the value decode's default branch uses, before
      // decode applies 20 at position 0.
      if (chars.length == 1)
      {
          chars[0] ^= 121;
      }
      return chars;
  }
	
}
