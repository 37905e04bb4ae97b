/*
 * Two package-private helpers that act on HttpRequestData. isExcluded returns true when the
 * servlet name equals a table entry, or when the runtime class of the request is assignable to
 * either of two table type names. logAndNormalize returns the URL normalized by UriNormalizer and
 * can first log the raw and normalized forms at debug level. Both read a five-entry string table
 * decoded once in the static initializer, where every entry goes through the same per-character
 * XOR loop with keys chosen by position modulo 5.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.UriNormalizer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

class RequestFilter
{
    /**
     * Entries 0 and 1 are log message pieces, entries 2 and 3 are type names for the assignability
     * checks, and entry 4 is the servlet name compared in isExcluded.
     */
    private static final String[] strings;

    // decodes the string table
    static
    {
        // The entries are filled in index order 0 to 4 in a local array. The field is set only
        // after the last one is done.
        String[] decoded = new String[5];
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] data = chars;
        // The key for each character comes from its index modulo 5. For example, index 6 gives 6 %
        // 5 = 1, so it uses the second key.
        for (int idx = 0; (length = length) > idx; idx++)
        {
            char[] target = data;
            int index = idx;
            char c = target[index];
            int mask;
            switch (idx % 5)
            {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 4;
                    break;
            }
            target[index] = (char) (c ^ mask);
        }
        // Interning makes equal entries share one String instance.
        String str = new String(data).intern();
        int count = length;
        decoded[0] = str;
        // Entries 1 to 4 repeat the loop for entry 0 with the same keys.
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        char[] data2 = chars2;
        for (int idx2 = 0; (length2 = length2) > idx2; idx2++)
        {
            char[] target2 = data2;
            int index2 = idx2;
            char c2 = target2[index2];
            int mask2;
            switch (idx2 % 5)
            {
                case 0:
                    mask2 = 78;
                    break;
                case 1:
                    mask2 = 62;
                    break;
                case 2:
                    mask2 = 53;
                    break;
                case 3:
                    mask2 = 19;
                    break;
                default:
                    mask2 = 4;
                    break;
            }
            target2[index2] = (char) (c2 ^ mask2);
        }
        String str2 = new String(data2).intern();
        int count2 = length2;
        decoded[1] = str2;
        char[] chars3 = "".toCharArray();
        int length3 = chars3.length;
        char[] data3 = chars3;
        for (int idx3 = 0; (length3 = length3) > idx3; idx3++)
        {
            char[] target3 = data3;
            int index3 = idx3;
            char c3 = target3[index3];
            int mask3;
            switch (idx3 % 5)
            {
                case 0:
                    mask3 = 78;
                    break;
                case 1:
                    mask3 = 62;
                    break;
                case 2:
                    mask3 = 53;
                    break;
                case 3:
                    mask3 = 19;
                    break;
                default:
                    mask3 = 4;
                    break;
            }
            target3[index3] = (char) (c3 ^ mask3);
        }
        String str3 = new String(data3).intern();
        int count3 = length3;
        decoded[2] = str3;
        char[] chars4 = "".toCharArray();
        int length4 = chars4.length;
        char[] data4 = chars4;
        for (int idx4 = 0; (length4 = length4) > idx4; idx4++)
        {
            char[] target4 = data4;
            int index4 = idx4;
            char c4 = target4[index4];
            int mask4;
            switch (idx4 % 5)
            {
                case 0:
                    mask4 = 78;
                    break;
                case 1:
                    mask4 = 62;
                    break;
                case 2:
                    mask4 = 53;
                    break;
                case 3:
                    mask4 = 19;
                    break;
                default:
                    mask4 = 4;
                    break;
            }
            target4[index4] = (char) (c4 ^ mask4);
        }
        String str4 = new String(data4).intern();
        int count4 = length4;
        decoded[3] = str4;
        char[] chars5 = "".toCharArray();
        int length5 = chars5.length;
        char[] data5 = chars5;
        for (int idx5 = 0; (length5 = length5) > idx5; idx5++)
        {
            char[] target5 = data5;
            int index5 = idx5;
            char c5 = target5[index5];
            int mask5;
            switch (idx5 % 5)
            {
                case 0:
                    mask5 = 78;
                    break;
                case 1:
                    mask5 = 62;
                    break;
                case 2:
                    mask5 = 53;
                    break;
                case 3:
                    mask5 = 19;
                    break;
                default:
                    mask5 = 4;
                    break;
            }
            target5[index5] = (char) (c5 ^ mask5);
        }
        String str5 = new String(data5).intern();
        int count5 = length5;
        decoded[4] = str5;
        // Assigned last, so the field never holds a partly decoded table.
        strings = decoded;
    }

    /**
     * The checks short-circuit in order: the servlet name first, then the two type checks on the
     * runtime class of the request. Any one match gives true. Because equals is called on
     * getServletName(), a null servlet name throws NullPointerException.
     */
    static boolean isExcluded(HttpRequestData request)
    {
        return request.getServletName().equals(RequestFilter.strings[4]) ||
                ReflectionUtil.isAssignableTo(request.getRequest().getClass(), RequestFilter.strings[2]) ||
                ReflectionUtil.isAssignableTo(request.getRequest().getClass(), RequestFilter.strings[3]);
    }


    /**
     * The reportables argument alone decides whether to log; there is no separate isDebugEnabled
     * guard. The returned value comes from its own normalize call, so normalize runs twice when
     * logging is on, and the result does not depend on the flag.
     */
    static String logAndNormalize(HttpRequestData request, Logger logger, boolean reportables)
    {
        if (reportables)
        {
            logger.debug(RequestFilter.strings[0] + request.getRequestUrl() +
                    RequestFilter.strings[1] + UriNormalizer.normalize(request.getRequestUrl()));
        }
        return UriNormalizer.normalize(request.getRequestUrl());

    }

}
