/*
 * Detects JBoss by scanning every live thread whose name matches one of the decoded name patterns,
 * then checking the bottom frame of that thread's stack against the JBoss main-class pattern. Both
 * pattern fields are built once at class load through xorToString. AgentFlags.ALTERNATE_FLOW
 * changes how far the scan goes: when set, only the first array slot and the first name pattern
 * are examined.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.util.AgentFlags;

class JBossServerDetector extends AppServerDetector {
    
	private static final String[] threadNamePatterns = new String[] {
			xorToString("".toCharArray()),
			xorToString("".toCharArray())};
	private static final String stackClassPattern = AppServerTypeBasedOnMainClass.JBOSS.getMainClassPattern();

	// Reports JBoss when a thread with a matching name was started from the JBoss main class.
	@Override
	AppServerTypeBasedOnMainClass detectAppServer() {
		
		AppServerTypeBasedOnMainClass server = null;
		Thread[] threads = getAllThreads();
		// The array from getAllThreads can hold null slots, which the check below skips.
		for(int n=0,l=threads.length; n<l; n++) {
			Thread thread = threads[n];
			if(thread!=null) {
				for(String pattern : threadNamePatterns) {
					if(thread.getName().matches(pattern)) {
						StackTraceElement[] stack = thread.getStackTrace();
						if(stack!=null && stack.length>0) {
							// The last stack element is the outermost frame, the class whose
							// method started the thread.
							String mainClass = stack[stack.length-1].getClassName();
							if(mainClass.matches(stackClassPattern)) {
								server = AppServerTypeBasedOnMainClass.JBOSS;
								// This break leaves only the pattern loop; the check after that
								// loop ends the thread scan.
								if(!AgentFlags.ALTERNATE_FLOW) {
									break;
								}
							}
						}
					}
					if(AgentFlags.ALTERNATE_FLOW) {
						break;
					}
				}
				if(server!=null && !AgentFlags.ALTERNATE_FLOW) {
					break;
				}
			}
			if(AgentFlags.ALTERNATE_FLOW) {
				break;
			}
		}
		return server;
	}
	
    // Decodes the characters in place with a repeating five-character XOR key.
    private static String xorToString(char[] xchars) {
    	char[] chars = xchars;
    	for(int n=0,l=xchars.length; n<l; n++) {
    		int xor;
    		switch(n%5) {
	    		case 0: xor = '{'; break;
	    		case 1: xor = '#'; break;
	    		case 2: xor = '>'; break;
	    		case 3: xor = 'F'; break;
	    		default: xor = 'w';
    		}
    		// The key repeats every five characters, so index 7 uses the same key character as
    		// index 2 (7 % 5 = 2).
    		chars[n] = (char)(chars[n] ^ xor);
    	}
    	return new String(chars).intern();
    }
	
}
