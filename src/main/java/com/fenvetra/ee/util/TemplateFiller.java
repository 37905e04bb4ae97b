/*
 * Fills a template by splitting it on a delimiter string and treating the pieces as alternating
 * literal text and field names. Even-indexed pieces are copied as they are, odd-indexed pieces are
 * looked up in the supplied map, and a field with no mapping aborts with a TemplateException. The
 * static initializer fills the two constants the method reads, the delimiter and the error message
 * prefix, before any call can run.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.string.StringSplitter;

import java.util.Map;

public class TemplateFiller
{
	private static final String[] strings;
	
	public static String substitute(String template, Map<String, String> dataMap) throws TemplateException
	{
		assert (template != null);
		StringBuilder	sb = new StringBuilder();
		String[]	list=StringSplitter.split(template, strings[1]);
		for (int i=0; i<list.length;i++) {
			String fld = list[i];
			// Pieces alternate literal, field, literal: for the pieces "Hi ", "name", "!" with
			// name mapped to Bob, the result is "Hi Bob!" plus a newline.
			if (i%2==0) 
				sb.append(fld);
			else {
				String subst = dataMap.get(fld);
				if (subst != null)
					sb.append(subst);
				else
					throw new TemplateException(strings[0]+fld+"");
			}
		}
		// Each result ends with one added newline.
		sb.append("\n");
		return sb.toString();
	}
	
	// decodes the obfuscated string constants
	static {
	    String[] decoded = new String[2];
	    String value;
	    char[] source = "".toCharArray();
	    int length = source.length;
	    char[] chars = source;

	    for(int i = 0; length > i; ++i) {
	       char ch = chars[i];
	       byte key;
	       switch(i % 5) {
	       case 0:
	          key = 106;
	          break;
	       case 1:
	          key = 64;
	          break;
	       case 2:
	          key = 41;
	          break;
	       case 3:
	          key = 86;
	          break;
	       default:
	          key = 107;
	       }

	       chars[i] = (char)(ch ^ key);
	    }

	    value = (new String(chars)).intern();
	    decoded[0] = value;

	          source = "".toCharArray();
	          length = source.length;
	          chars = source;

	          for(int j = 0; length > j; ++j) {
	             char ch = chars[j];
	             byte key;
	             switch(j % 5) {
	             case 0:
	                key = 106;
	                break;
	             case 1:
	                key = 64;
	                break;
	             case 2:
	                key = 41;
	                break;
	             case 3:
	                key = 86;
	                break;
	             default:
	                key = 107;
	             }

	             chars[j] = (char)(ch ^ key);
	          }

	          value = (new String(chars)).intern();
	          decoded[1] = value;
	       

	    strings = decoded;
	 }
}
