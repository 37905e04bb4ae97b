/*
 * Identifies a call site by the class name and method name read from a stack frame, plus a call
 * type set afterwards. The constructor fills only the two names, so the call type stays null until
 * setCallType is called. All three fields take part in equals and hashCode, and a null field
 * matches only another null field, so two keys are equal only when type, class and method all
 * match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.CallType;

public class CallSiteKey
{
    private CallType callType;
    private String className;
    private String methodName;

    public CallSiteKey(StackTraceElement stackTraceElement)
    {
        className = stackTraceElement.getClassName();
        methodName = stackTraceElement.getMethodName();
    }

    public CallType getCallType()
    {
        return callType;
    }

    public String getClassName()
    {
        return className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    /**
     * Because the call type is part of equals and hashCode, set it before storing the key in a
     * hash-based set or map; changing it afterwards changes the key's hash.
     */
    public void setCallType(CallType callType)
    {
        this.callType = callType;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CallSiteKey that = (CallSiteKey) o;

        if (callType != that.callType) return false;
        if (className != null ? !className.equals(that.className) : that.className != null) return false;
        if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = callType != null ? callType.hashCode() : 0;
        // Uses the usual 31-multiplier combination, and a null field adds 0 at its position.
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return strings[2] + callType +
                strings[0] + className + '\'' +
                strings[1] + methodName + '\'' +
                '}';
    }

    private static final String[] strings = new String[] {
            xorDecode("".toCharArray()) ,
            xorDecode("".toCharArray()) ,
            xorDecode("".toCharArray())
    };

    /**
     * XORs each char of the passed array in place with one of five key values chosen by its index
     * modulo 5, then returns the interned string; the caller's array is modified.
     */
    private static String xorDecode(char[] val)
    {
        int len = val.length;
        for (int i = 0; i < len; i++)
        {
            val[i] ^= (i % 5 == 0 ? 8 : i % 5 == 1 ? 23 : i % 5 == 2 ? 87 : i % 5 == 3 ? 6 : (char)0x9);
        }
        return new String(val).intern();
    }

}
