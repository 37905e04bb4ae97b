/*
 * An ErrorSignature made of the class names of a throwable and its causes, kept in the order they
 * were added. Two reports with the same list of names compare equal through equals. Names are
 * appended through addType, equality compares the name lists, and the hash is computed once and
 * then kept. The display text places two decoded fragments before the list's display form and a
 * closing bracket after it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorSignature;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExceptionTypeList implements ErrorSignature {

    private List<String> types;
    /**
     * A value of -1 means the hash is not yet computed, so a list whose hash really is -1 is
     * simply recomputed on each call.
     */
    private int hashCache = -1;


    public ExceptionTypeList() {
        // An initial capacity of five suits short cause chains; the list still grows past five
        // names.
        types = new ArrayList<String>(5);
    }

    /**
     * Finish every addType call before the first hashCode. The cached hash is not reset when a
     * name is added, so a later addition leaves it stale while equals sees the new name.
     */
    public void addType(Object throwable) {
        types.add(ReflectionUtil.getClassName(throwable.getClass()));

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;

        }
        // The classes must match exactly, so an instance of a subclass never equals an
        // ExceptionTypeList.
        if (o == null || getClass() != o.getClass()) {
            return false;

        }
        ExceptionTypeList typeList = (ExceptionTypeList) o;
        // Equality rests only on the name lists; the cached hash is never compared.
        if (!StringUtils.areEqual(types, typeList.types)) {
            return false;

        }

        return true;
    }

    @Override
    public int hashCode() {
        if (hashCache == -1) {
            hashCache = CollectionUtils2.hashOf((Collection) types);

        }
        return hashCache;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(lookupStrings[1]);
        // The output is lookupStrings[1], then lookupStrings[0], then the list's display text,
        // then ']'.
        builder.append(lookupStrings[0]).append(CollectionUtils2.toDisplayString(types));
        builder.append(']');
        return builder.toString();
    }



    private static final String[] lookupStrings;
    static {
        // Each literal goes through the same five-key XOR in turn; for example, index 8 uses the
        // fourth key since 8 % 5 is 3.
        String[] strings = new String[2];String s = "";
        char[] data = s.toCharArray();
        int max = data.length;
        char[] working = data;
        for (int index=0; max > index; index++) {
            char[] chars = working;
            int pos = index;
            char ch = chars[pos];
            int mask;
            switch (index % 5) {

                case 0:
                    mask = 101;
                    break;

                case 1:
                    mask = 76;
                    break;

                case 2:
                    mask = 93;
                    break;

                case 3:
                    mask = 65;
                    break;

                default:
                    mask = 73;
                    break;

            }
            chars[pos] = (char)(ch ^ mask);
        }
        String tmp = new String(working).intern();
        strings[0] = tmp;
        String message = "";
        data = message.toCharArray();
        max = data.length;
        working = data;
        for (int i=0; max > i; i++) {
            char[] chars = working;
            int pos = i;
            char ch = chars[pos];
            int mask;
            switch (i % 5) {

                case 0:
                    mask = 101;
                    break;

                case 1:
                    mask = 76;
                    break;

                case 2:
                    mask = 93;
                    break;

                case 3:
                    mask = 65;
                    break;

                default:
                    mask = 73;
                    break;

            }
            chars[pos] = (char)(ch ^ mask);
        }
        tmp = new String(working).intern();
        strings[1] = tmp;
        lookupStrings = strings;
    }

}
