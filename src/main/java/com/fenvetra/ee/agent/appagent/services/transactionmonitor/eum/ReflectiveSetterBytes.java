package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class ReflectiveSetterBytes implements ReflectiveSetter
{
    private final static String[] strings;
    
	@Override
	public void invoke(Object controller, String methodName, String valueToSet)
	{
		try
		{
			ReflectionUtil.invokeMethod(controller, methodName, EumRule.stringAndBytesTypes, new Object[] { valueToSet.getBytes(), valueToSet });
		}
		catch (ReflectionException2 e)
		{
			if(!e.isSuppressed())
			{
				EumRule.getLogger().error(strings[1] + methodName + strings[0] + controller.getClass().getName(), e);
			}
		}
	}
    
    // Message fragments, XOR-decoded with a repeating five-value key
    static
    {
        String[] tmp = new String[2];
        
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        tmp[0] = new String(chars).intern();
        
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        tmp[1] = new String(chars).intern();
        
        strings = tmp;
    }
}
