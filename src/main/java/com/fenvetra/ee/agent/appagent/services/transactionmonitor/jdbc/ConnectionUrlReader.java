package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.sql.Connection;

/**
 * Connection level reader class used to identify remote url.
 */
public class ConnectionUrlReader extends ConnectionInfoResolver {
    /**
     * Static logger for the class.
     */
    private static final Logger logger = Logger.getLogger(
        decodeString(toXorChars("")));

    /**
     * Encoded strings used by this class.
     */
    private static final String[] strings = new String[] {
    decodeString( toXorChars("")),
    decodeString(toXorChars("")) };   
    
        /**
     * This is the instance of the connection url reader class. This will never
     * be null.
     */
    private static final ConnectionUrlReader instance =
        new ConnectionUrlReader();

    /**
     * Obtain the url parts from the given database connection.
     *
     * @param conn Connection to query
     *
     * @return url parts.
     */
    @Override
    public String[] getUrlParts(Connection conn) {
        Object oreply = null;
        String strReply = null;
        String[] retval = null;

        try {
            oreply = ReflectionUtil.getFieldValue(
                conn.getClass(), conn, strings[0]);
            
            if (oreply == null) {
                return null;
            }

            strReply = oreply.toString();
            // Split the reply into at most two parts.
            retval = strReply.split("", 2);
            if (retval.length != 2) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[1] + strReply);
                    return null;
                }
            }
        }
        // Log only when debug is enabled and the exception is not silent.
        catch (ReflectionException2 ex) {
            if (!ex.isSuppressed() && logger.isDebugEnabled()) {
                logger.debug(ex.getMessage(), ex);
            }
            return null;
        }

        // Send back the extracted parts.
        return retval;
    }

    /**
     * Singleton accessor.
     *
     * @return singleton instance of this object; will never return null.
     */
    public static ConnectionUrlReader getInstance() {
        return instance;
    }
    
    private static char[] toXorChars(String str) {
        char chars[] = str.toCharArray();
        if(chars.length == 1) 
            chars[0] = (char) (chars[0] ^ 0x1E);
        return chars;
    }
    private static String decodeString(char chars[]) {
        char[] workingChars = chars;
        int n = workingChars.length;
        for (int i=0; i<n; i++) {
            int e0 = i % 5;
            int e1 = 0x1E;
            switch(e0) {
                case 0: e1 = 0x37; break;
                case 1: e1 = 0x3B; break;
                case 2: e1 = 0x5C; break;
                case 3: e1 = 0x68; break;
            }
            workingChars[i] = (char) (workingChars[i] ^ e1);
        }
        return new String(workingChars).intern();    
    } 
}
