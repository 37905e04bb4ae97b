/*
 * Binds one intercepted method to the shared exit-point logic in AbstractCassandraExitPoint. This
 * class contributes its choice of which argument supplies properties, plus fixed name, description
 * and interceptor id values. The name, description and logger name are built when the class
 * initialises, through this class's own prepare and decode pair, whose key values differ from the
 * base class's.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import org.apache.log4j.Logger;

import java.util.List;

public class CassandraBatchMutateExitPoint extends AbstractCassandraExitPoint {

    private static final String NAME = decode(prepare(""));
    
    private static final String DESCRIPTION = decode(prepare(""));
	private static final Logger LOG = Logger.getLogger(decode(prepare("")));
    /**
     * The id is the enum constant's ordinal, so reordering the registry's Id constants changes it.
     */
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.CassandraBatchMutateExitPointInterceptor.ordinal();
		
	@Override
    protected void addProperties(Object thisArg, Object[] args, List<NameValuePair> props) {
        // Only the second argument is read, and an args array shorter than two elements throws
        // ArrayIndexOutOfBoundsException.
        addTargetProperty(args[1], props);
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
                key = 74;
                break;
            case 1:
                key = 58;
                break;
            case 2:
                key = 13;
                break;
            case 3:
                key = 74;
                break;
            default:
                key = 107;
                break;
            }
            chars[i] ^= key;
        }
        // The result is interned, so equal decoded texts share one instance.
        return new String(chars).intern();
    }

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        // A one-character input is XORed with 107, the value decode's default branch uses, and
        // decode then applies 74 at position 0.
        if (chars.length == 1)
        {
            chars[0] ^= 107;
        }
        return chars;
    }
	
}
