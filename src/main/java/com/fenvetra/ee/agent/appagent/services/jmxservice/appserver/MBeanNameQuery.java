package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxServiceConfig;
import org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class MBeanNameQuery
{
    private static final Logger logger = Logger.getLogger(decodeChars(toChars("gHgT")));

    public static final String targetObjectName = decodeChars(toChars("uUxU"));
    public static final String targetDomain = decodeChars(toChars("HdEd|"));
    private static final String[] strings =
            new String[]{
                    decodeChars(toChars("UimjueDTx}QkjqoLsO*}x!")),
                    decodeChars(toChars("}n\u001CtogQS&/wpsa-%pF!df\u001Do|%jpkig\u0018TQkmbwj%%N")),
                    decodeChars(toChars("$Y!eNNb}\u001Fwxvxn!dwy|uj\u001Fgi\u001Ctogk-KArw~~nnk\u0003")),
            };
    private ObjectName cachedObjectName = null;
    
    /**
     * Get the set of MBean names for the given name and query.
     * A name in the target domain is resolved through the fixed target object name,
     * a name that is no pattern is returned as it is.
     */
    public Set<ObjectName> queryMBeanNames(ObjectName name, QueryExp exp, MBeanServer server)
    {
        Set<ObjectName> result = Collections.emptySet();
        long start = 0;
        boolean isDebugEnabled = logger.isDebugEnabled();
        if (isDebugEnabled)
        {
            start = System.currentTimeMillis();
        }
        try
        {
            // names in the target domain are looked up through the fixed target object name instead of the given query
            if (name != null && name.getDomain().equals(targetDomain))
            {
                if (cachedObjectName == null)
                {
                    cachedObjectName = new ObjectName(targetObjectName);
                }
                result = server.queryNames(cachedObjectName, null);
            }
            else if (name == null || name.isPattern())
            {
                if (!JmxServiceConfig.skipMBeanQueries)
                {
                    result = server.queryNames(name, exp);
                }
            }
            else
            {
                result = Collections.singleton(name);
            }
        }
        catch (Throwable t)
        {
            logger.error(strings[0] + name + strings[2], t);
        }
        if (isDebugEnabled)
        {
            String template = strings[1];
            logger.debug(String.format(template, name, exp, server, (System.currentTimeMillis() - start)));
        }
        return result;
    }

    private static char[] toChars(String a) {
        char[] p = a.toCharArray();
        if (p.length == 1) p[0] ^= (char) 71;

        return p;
    }

    /**
     * case 0 : 112
     * case 1 : 111
     * case 2 : 104
     * case 3 : 12
     * default : 71
     */
    private static String decodeChars(char[] p) {
        for (int k = 0, len = p.length; k < len; k++) {
            p[k] ^= k % 5 != 0 ?
                    k % 5 != 1 ?
                            k % 5 != 2 ?
                                    k % 5 != 3 ?
                                            'G' :
                                            12 :
                                    104 :
                            111 :
                    112;
        }

        return new String(p).intern();
    }
}
