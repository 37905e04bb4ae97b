/*
 * Records one call through a custom exit point. It holds the defining CustomExitPointDefinition,
 * an id, the name given at construction, and a resolved name plus flag that callers fill in later
 * through setters. The display name comes only from the resolved name. Exclusion adds one
 * type-based rule before deferring to TransactionRecord.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRecord;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConfigKeys;
import org.apache.log4j.Logger;

public class CustomExitPoint extends TransactionRecord implements ExitCallInfo {
	
	private int id;
	private CustomExitPointDefinition definition;
	private String resolvedName;
	private boolean resolved;
	private static final Logger LOG = Logger.getLogger(decodeString3((( "" ).intern().length() == 1 ? new char[]{(char) ((int) ( "" ).intern().charAt(0) ^ 60)} : ( "" ).intern().toCharArray())));
	private String originalName2;
	/**
	 * These four labels are used only by toString, in the order 0, 2, 1, 3. Each goes through
	 * decodeString3, with a one-character source XORed with 60 first.
	 */
	private static final String[] labels = {decodeString3((( "" ).intern().length() == 1 ? new char[]{(char) ((int) ( "" ).intern().charAt(0) ^ 60)} : ( "" ).intern().toCharArray())), decodeString3((( "" ).intern().length() == 1 ? new char[]{(char) ((int) ( "" ).intern().charAt(0) ^ 60)} : ( "" ).intern().toCharArray())), decodeString3((( "" ).intern().length() == 1 ? new char[]{(char) ((int) ( "" ).intern().charAt(0) ^ 60)} : ( "" ).intern().toCharArray())), decodeString3((( "" ).intern().length() == 1 ? new char[]{(char) ((int) ( "" ).intern().charAt(0) ^ 60)} : ( "" ).intern().toCharArray()))};
	

    /**
     * The name is kept unchanged in originalName2. resolvedName stays null and resolved stays
     * false until their setters run.
     */
    public CustomExitPoint(AbstractExitPointInterceptor exitPointInterceptor, CustomExitPointDefinition definition, String name, int id) {
        super(exitPointInterceptor);
        this.definition = definition;
        this.id = id;
        this.originalName2 = name;
    }
    
    public CustomExitPointDefinition getDefinition() {
        return definition;
    }

    /**
     * This returns null until setResolvedName is called. The constructor's name is never used as a
     * fallback.
     */
    @Override
    public String getDisplayName() {
        return getResolvedName2();
    }

    public int getId() {
        return id;
    }

    public void setResolvedName(String name) {
        this.resolvedName = name;
    }

    public String getResolvedName2() {
        return resolvedName;
    }
    
	/**
	 * Returns the name passed to the constructor, which setResolvedName does not affect.
	 */
	public String initStartTime() {
		return originalName2;
	}
    
    @Override
    public boolean isExcluded() {
        // A definition whose type equals the key ConfigKeys builds from CACHE and CACHE is always
        // excluded, whatever the parent decides. A null definition skips this test and defers to
        // TransactionRecord.
        if (definition != null &&
        		definition.getType().equals(
        				ConfigKeys.keyFor(TransactionExitPointType.CACHE,
        						TransactionExitPointType.CACHE))) {
        	return true;
        }
        return super.isExcluded();
    }
    
    /**
     * definition is read without a null check, so this method requires a non-null definition. The
     * resolved and original names are each closed with a single quote (char 39), and the text ends
     * with '}'.
     */
    @Override
    public String toString(){
    	final char quote = 39;
    	return new StringBuilder()
    			.append(labels[0])
    			.append(definition.getName())
    			.append("")
    			.append(definition.getType())
    			.append(labels[2])
    			.append(id)
    			.append(labels[1])
    			.append(resolvedName)
    			.append(quote)
    			.append(labels[3])
    			.append(originalName2)
    			.append(quote)
    			.append('}')
    			.toString();
    }
    
	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}
	
	public boolean isResolved() {
		return resolved;
	}
	
    /**
     * Each character is XORed with a key chosen by i % 5: 100, 69, 9, 36 and 60 for remainders 0
     * to 4. The array is modified in place, and the interned result is returned.
     */
    private static String decodeString3(final char[] chars) {
		int length = chars.length;
		char[] buffer = chars;
		int i = 0;
		do {
			length = length;
			if (length > i) {
				char[] target = buffer;
				int index = i;
				char current = buffer[i];
				int key;
				switch (i % 5) {
					case 2:
						key = 9;
						break;
			
					case 4:
						key = 60;
						break;
			
					case 0:
						key = 100;
						break;
			
					case 3:
						key = 36;
						break;
			
					default:
						key = 69;
						break;
				}
				target[index] = (char) (current ^ key);
				++i;
				continue;
			}
			break;
		} while (true);
		return new String(buffer).intern();
	}
}
