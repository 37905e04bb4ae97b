package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class ReflectiveSetterString implements ReflectiveSetter
{
    private final static String[] strings;
	@Override
	public void invoke(Object controller, String methodName, String valueToSet)
	{
		try
		{
			ReflectionUtil.invokeMethod(controller, methodName, EumRule.stringParamTypes, new String[] { valueToSet });
		}
		catch (ReflectionException2 e)
		{
			if(!e.isSuppressed())
			{
				EumRule.getLogger().error(strings[0] + methodName + strings[1] + controller.getClass().getName(), e);	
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
                    key = 21;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 107;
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
                    key = 21;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        tmp[1] = new String(chars).intern();
        
        strings = tmp;
    }
	
}
