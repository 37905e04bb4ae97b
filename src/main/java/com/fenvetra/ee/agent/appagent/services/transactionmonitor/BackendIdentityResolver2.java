/*
 * Resolves a backend identity value by reading one named field from a call's object through
 * reflection, under a single identity option. The constructor scans the option's naming actions
 * for the one whose name matches a fixed key and keeps its value as the field to read. It fails
 * fast when none matches, so every constructed resolver has a property name. resolve delegates to
 * readProperty, while the remaining accessors pass straight through to the wrapped option.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

public class BackendIdentityResolver2 implements ExitCallProperty
{
   BackendIdentityOption option;
    private String propertyName;
    public static final String EMPTY = "";
    private static final String[] STRINGS;

    static
    {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        STRINGS = strings;
    }

    public BackendIdentityResolver2(BackendIdentityOption option)
    {
        this.option = option;
        NameValuePair[] actions = this.option.getNamingActions();
        // The first matching action wins; later actions with the same name are ignored because of
        // the break.
        for (NameValuePair action : actions)
        {
            if (action.getName().equals(STRINGS[1])) {
                this.propertyName = action.getValue();
                break;
            }
        }
        // With no matching action there is no field to read, so construction throws
        // IllegalArgumentException rather than leave propertyName null.
        if (this.propertyName == null) {
            throw new IllegalArgumentException(STRINGS[0]);
        }
    }

    public String getDefaultPrefix() {
        return EMPTY;
    }

    /** A property read from the call's object gives one value, nothing to join. */
    public String getSeparator() {
        return EMPTY;
    }

    public String getName() {
        return this.option.getName();
    }


    @Override
    public String resolve(String instance) {
        return readProperty(instance);
    }

    /**
     * Returns null when reflection fails, and logs a non-suppressed failure through
     * BackendIdentityResolver's logger. String.valueOf turns a null field value into the string
     * "null", not a null reference.
     */
    private String readProperty(String instance) {
        String val = null;
        try {
            val = String.valueOf(ReflectionUtil.getFieldValue(instance, this.propertyName));
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                BackendIdentityResolver.getLog().error(ex.getMessage(), ex);
            }
        }
        return val;
    }

    public NameValuePair[] getNamingActions() {
        return this.option.getNamingActions();
    }

    public NameValuePair[] getNamingOptions() {
        return this.option.getNamingOptions();
    }

    public boolean isEnabled() {
        return this.option.isEnabled();
    }

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, then interns the
     * result so equal inputs share one String instance.
     */
    private static String decode(String s)
    {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++)
        {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 21;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

};
