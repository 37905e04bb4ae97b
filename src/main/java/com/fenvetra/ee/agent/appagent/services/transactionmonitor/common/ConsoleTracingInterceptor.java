package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Prints to console method begin and end strings.
 */
public class ConsoleTracingInterceptor extends AMethodInterceptor {

    private static String interceptorName = unscrambleString(scrambleChars(""));

    private static final String strings[] = {
        unscrambleString(scrambleChars("")), // 0
        unscrambleString(scrambleChars("")), // 1
        unscrambleString(scrambleChars(""))  // 2
    };

    public void onMethodBegin(MethodExecutionEnvironment env) {
        System.out.println(strings[2] + env.getClassAndMethodName());
    }

    public void onMethodEnd(MethodExecutionEnvironment env) {
        System.out.println(strings[0] + env.getClassAndMethodName());
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return strings[1];
    }

	private static String unscrambleString(char[] chars)
	{
		int charsLength = chars.length;
		int offset = 0;
		while(charsLength > offset)
		{
			switch(offset % 5)
			{
			case 0:
				chars[offset] = (char)(chars[offset] ^ 0x34);
				break;
			case 1:
				chars[offset] = (char)(chars[offset] ^ 0x14);
				break;
			case 2:
				chars[offset] = (char)(chars[offset] ^ 0x39);
				break;
			case 3:
				chars[offset] = (char)(chars[offset] ^ 0xC);
				break;
			default:
				chars[offset] = (char)(chars[offset] ^ 0x7E);
			}
			offset++;
		}
		return new String(chars).intern();
	}


	/**
	 * Converts the encoded string into a char array for {@link #unscrambleString(char[])};
	 * a single character is additionally XORed with 0x7E.
	 * @param str the encoded string
	 * @return the array of char to decode
	 */
	private static char[] scrambleChars(String str){
		char[] chars = str.toCharArray();
		int size = chars.length;

		if (size == 1){
			chars[0] = (char)(chars[0] ^ 0x7E);
			return chars;
		}

		return chars;
	}
}
