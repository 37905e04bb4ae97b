/*
 * Copies request data into a transaction Snapshot as display strings. collectAll runs four
 * collectors in a fixed order: parameters, attributes, headers and cookies. Each collector builds
 * a HashMap, renders it with CollectionUtils2.toDisplayString and adds it under its own table key.
 * Each one catches and logs its own failure, so one failing collector does not stop the later
 * ones, and collectAll adds an outer catch. record adds a single value to the snapshot of the
 * transaction current on the thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext5;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetail;
import com.fenvetra.ee.agent.util.AgentFlags;
import org.apache.log4j.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServletRequestCollector
{
    private static final Logger logger;
    /**
     * A table of ten entries: snapshot keys, log message pieces and warning messages, each read by
     * index below.
     */
    private static final String[] strings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    static
    {
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }

    /** Adds what an HTTP interceptor saw to the snapshot of the transaction running on the thread, if it has one. */
    public static void record(String kind, Object value)
    {
        // With no current transaction, or a transaction without a snapshot, nothing is recorded.
        // String.valueOf turns a null value into "null".
        TransactionContext5 transaction = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
        if (transaction != null && transaction.getSnapshot() != null)
        {
            transaction.getSnapshot().addData(kind, String.valueOf(value));
        }
    }

    /**
     * With a null request, collectParameters uses context parameters only, and each later
     * collector hits NullPointerException, which it catches and logs.
     */
    public static void collectAll(HttpRequestData request, Snapshot snapshotData)
    {
        try
        {
            collectParameters(request, snapshotData);
            collectAttributes(request, snapshotData);
            collectHeaders(request, snapshotData);
            collectCookies(request, snapshotData);
        }
        catch (Throwable t)
        {
            logger.warn(ServletRequestCollector.strings[9], t);
        }
    }


    private static void collectParameters(HttpRequestData request, Snapshot snapshotData)
    {
        // The flag is read once per call. When it is set, each loop below stops after its first
        // entry.
        final boolean extra = AgentFlags.breakLoops;
        try
        {
            // Later puts with the same name overwrite earlier ones.
            Map<String, Object> allParameters = new HashMap<String, Object>();
            Map contextParameters = null;
            TransactionContext5 ctx = TransactionMonitorService3.getTransactionMonitor().getCurrentTransaction();
            // With no current transaction, only request data can be collected.
            if (ctx != null)
            {
                contextParameters = ctx.getParameters();
            }

            // request parameters take the place of the context parameters when a request is present
            do
            {
                if (request != null)
                {
                    // The values of each header name are joined into one string before being
                    // stored.
                    for (String name : request.getHeaderNameSet())
                    {
                        String[] values = request.getHeaderValues(name);
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(ServletRequestCollector.strings[2] + name +
                                    ServletRequestCollector.strings[1] + com.fenvetra.ee.util.string.StringUtils.join(values));
                        }
                        allParameters.put(name, com.fenvetra.ee.util.string.StringUtils.join(values));
                        if (extra)
                        {
                            break;
                        }
                    }
                    // When the flag is clear, the break leaves the do-while right after the
                    // request block, so context parameters are skipped. When it is set, control
                    // falls through and context entries may overwrite request entries that have
                    // the same name.
                    if (!extra)
                    {
                        break;
                    }
                }
                if ((contextParameters != null) && (contextParameters.size() > 0))
                {
                    Iterator it = contextParameters.keySet().iterator();
                    // The loop runs until the iterator is exhausted. When the flag is set, it
                    // takes at most one entry.
                    do
                    {
                        if (!it.hasNext())
                        {
                            break;
                        }

                        // Keys are cast to String and values to Object[]. Any other type throws
                        // ClassCastException, which the catch below logs, and then no parameter
                        // data is added.
                        String key = String.valueOf((String) it.next());
                        allParameters.put(key, CollectionUtils2.toDisplayString((Object[]) contextParameters.get(key)));
                    }
                    while (!extra);
                }
            }
            while (false);
            // The data is added even when the map is empty, so the snapshot always gets this key
            // unless an exception occurs first.
            snapshotData.addData(ServletRequestCollector.strings[0], CollectionUtils2.toDisplayString(allParameters));
        }
        catch (Throwable t)
        {
            logger.warn(ServletRequestCollector.strings[3], t);
        }
    }

    private static void collectAttributes(HttpRequestData request, Snapshot snapshotData)
    {
        final boolean extra = AgentFlags.breakLoops;
        try
        {
            Map<String, Object> allAttributes = new HashMap<String, Object>();

            // Names come from getHeaderNamesList and values from getAttributeValue. Null values
            // are kept here, unlike in collectHeaders.
            for (String name : request.getHeaderNamesList())
            {
                allAttributes.put(name, request.getAttributeValue(name));
                if (extra)
                {
                    break;
                }
            }

            snapshotData.addData(ServletRequestCollector.strings[7], CollectionUtils2.toDisplayString(allAttributes));
        }
        catch (Exception t)
        {
            logger.warn(ServletRequestCollector.strings[6], t);
        }
    }


    private static void collectHeaders(HttpRequestData request, Snapshot snapshotData)
    {
        final boolean extra = AgentFlags.breakLoops;
        try
        {
            Map<String, String> allHeaders = new HashMap<String, String>();

            Enumeration headerNames = request.getHeaderEnumeration();
            // A null enumeration still leads to an empty map being added.
            if (headerNames != null)
            {
                do
                {
                    if (!headerNames.hasMoreElements())
                    {
                        break;
                    }

                    String headerName = (String) headerNames.nextElement();
                    // Values are read through getAttributeValue, and names whose value is null are
                    // left out.
                    String headerValue = request.getAttributeValue(headerName);
                    if (headerValue != null)
                    {
                        allHeaders.put(headerName, headerValue);
                    }
                }
                while (!extra);
            }
            snapshotData.addData(ServletRequestCollector.strings[5], CollectionUtils2.toDisplayString(allHeaders));
        }
        catch (Exception t)
        {
            logger.warn(ServletRequestCollector.strings[4], t);
        }
    }

    private static void collectCookies(HttpRequestData request, Snapshot snapshotData)
    {
        final boolean extra = AgentFlags.breakLoops;
        try
        {
            Map allCookies = new HashMap();

            // Each RequestDetail from getParameters gives a name and a value. When a name repeats,
            // the last value wins.
            for (RequestDetail cookie : request.getParameters())
            {
                allCookies.put(cookie.getName(), cookie.getValue());
                if (extra)
                {
                    break;
                }
            }

            snapshotData.addData(ServletRequestCollector.strings[8], CollectionUtils2.toDisplayString(allCookies));
        }
        catch (Exception t)
        {
            // Uses the same warning entry as collectHeaders.
            logger.warn(ServletRequestCollector.strings[4], t);
        }
    }

    // first stage of the string table decoding
    private static char[] toXorChars(String value)
    {
        // Changes only input that is exactly one character long. Other lengths pass through
        // unchanged.
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 45;
        }
        return chars;
    }

    // second stage: xor with a five-value key and intern the result
    private static String decodeString(char[] chars)
    {
        // XORs each character in place with the key for its index modulo 5 (for example, index 9
        // uses the default-case key), then interns the result.
        int length = chars.length;
        char[] data = chars;
        for (int idx = 0; (length = length) > idx; idx++)
        {
            char[] target = data;
            int index = idx;
            char c = target[index];
            int mask;
            switch (idx % 5)
            {
                case 0:
                    mask = 30;
                    break;
                case 1:
                    mask = 29;
                    break;
                case 2:
                    mask = 83;
                    break;
                case 3:
                    mask = 122;
                    break;
                default:
                    mask = 45;
                    break;
            }
            target[index] = (char) (c ^ mask);
        }
        return new String(data).intern();
    }
}
