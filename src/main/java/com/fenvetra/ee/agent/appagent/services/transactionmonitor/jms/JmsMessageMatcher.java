package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.util.javaspecific.Flag;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessagePropertyMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.PropertyMatchType;
import org.apache.log4j.Logger;

public class JmsMessageMatcher implements MatchPointMatcher{

	
	
	private static Logger logger;
	
    static
    {
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    // ###[ Encoded Strings ]###############################################
    private static final String[] logMessages =
    {
//      0:
        decodeString(decodeChars("")),
//      1:
        decodeString(decodeChars("")),
//      2:
        decodeString(decodeChars("")),
//      3:
        decodeString(decodeChars("")),
//      4:
        decodeString(decodeChars("")),
//      5:
        decodeString(decodeChars("")),
//      6:
        decodeString(decodeChars("")),
//      7:
        decodeString(decodeChars("")),
//      8:
        decodeString(decodeChars("")),
//      9:
        decodeString(decodeChars("")),
//      10:
        decodeString(decodeChars("")),
//      11:
        decodeString(decodeChars("")),
//      12:
        decodeString(decodeChars("")),
//      13:
        decodeString(decodeChars("")),
//      14:
        decodeString(decodeChars("")),
//      15:
        decodeString(decodeChars("")),
//      16:
        decodeString(decodeChars("")),
//      17:
        decodeString(decodeChars("")),
//      18:
        decodeString(decodeChars("")),
//		19:
		decodeString(decodeChars("")),
//		20:
		decodeString(decodeChars("")),
//		21:
        decodeString(decodeChars("")),        
    };

    /**
     * Returns true if the given rule matches the transaction environment context.
     * @param cntx TransactionContext representing the current thread and message exchange. It is up
     *             to the matcher to know how to fill in the object fields to deal with whatever layer and
     *             wire protocol are used to transport the objects.
     * @param rule Instance of a class representing a matching rule. Use instanceof to do the correct casting
     *			   to retrieve the info.
     * @param correlationID	Correlation for this matching
     * @return true if current context matches the rule, otherwise false
     */
	@Override
	public boolean matches(TransactionContext2 cntx, IMatchPointRule rule, String correlationID, boolean useRegex)
	{
		Flag matchedAtLeastOneAttribute = new Flag(false);

		ReflectiveJmsMessage jmsMessage = (ReflectiveJmsMessage)cntx; 
		return matchesMessage(jmsMessage, (MessageMatchRule)rule, matchedAtLeastOneAttribute);

	}

	/**
	 * Will return true if the given JMS Message matches the given rule.
	 * The matchedAtLeastOnAttribute parameter contained with the message match
	 * data will be set to true if there was at least one attribute specified and
	 * matched.
	 * @param jmsMessage	JMS message accessor
	 * @param rule		Match rule
	 * @param matchedAtLeastOneAttribute	Boolean flag to be initialized setting up the match
	 * @return True if the message matches.
	 */
	public boolean matchesMessage(ReflectiveJmsMessage jmsMessage, MessageMatchRule rule, Flag matchedAtLeastOneAttribute) 
	{
        try
        {
        	if (logger.isDebugEnabled()){logger.debug(logMessages[20]);}
        	
        	// 1. Correlation ID Check
        	if (!checkCorrelationId(jmsMessage, rule, matchedAtLeastOneAttribute)) return false;  // once mismatch is triggered return false 

        	// 2. Destination Type Check
        	if (!checkDestinationType(jmsMessage, rule, matchedAtLeastOneAttribute)) return false;  // once mismatch is triggered return false

        	// 3. Destination Name Check
        	if (!checkDestinationName(jmsMessage, rule, matchedAtLeastOneAttribute)) return false;  // once mismatch is triggered return false

        	// 4. Message Properties Check
        	if (!checkMessageProperties(jmsMessage, rule, matchedAtLeastOneAttribute)) return false;  // once mismatch is triggered return false

        	// 5. Message Content (including properties) Check
        	if (!checkMessageContent(jmsMessage, rule, matchedAtLeastOneAttribute)) return false;  // once mismatch is triggered return false
        }
        catch (Exception e) 
        {
        	if (logger.isDebugEnabled()){logger.debug(logMessages[19]);}
            return false;
        }
        
        if (logger.isDebugEnabled()){logger.debug(logMessages[21] + matchedAtLeastOneAttribute.get());}
        return matchedAtLeastOneAttribute.get();
	}

	
	/**
	 * Will check the JMS message Correlation ID against the rule attributes and will
	 * set the matchedAtLeastOneAttribute correspondingly.
	 * Method returns true if there was a match or if the correlation ID was not specified in the rule.
	 * @param jmsMessage
	 * @param rule
	 * @param matchedAtLeastOneAttribute
	 * @return
	 */
	private boolean checkCorrelationId(ReflectiveJmsMessage jmsMessage, MessageMatchRule rule, Flag matchedAtLeastOneAttribute)
	{
    	// 1. Correlation ID Check
    	if ( (rule.getJmsCorrelationID() != null))  // If correlation ID specified in rule
    	{
    		if (logger.isDebugEnabled()){logger.debug(logMessages[18]+ rule.getJmsCorrelationID().getMatchPattern() + logMessages[5]+ jmsMessage.getMessageId());}
    		if ( !rule.getJmsCorrelationID().matchString(jmsMessage.getMessageId())){return false;}
    		
    		matchedAtLeastOneAttribute.set(true); // We have a non null value for Correlation ID, so we may have to consider mismatch as error
    		if (logger.isDebugEnabled()){logger.debug(logMessages[17]+ jmsMessage.getMessageId());}
    	}
    	return true;
	}

	
	/**
	 * Will check the JMS message Destination Type against the rule attributes and will
	 * set the matchedAtLeastOnAttribute correspondingly.
	 * Method returns true if there was a match or if the destination type was not specified in the rule.
	 * @param jmsMessage
	 * @param rule
	 * @param matchedAtLeastOneAttribute
	 * @return
	 */
	private boolean checkDestinationType(ReflectiveJmsMessage jmsMessage, MessageMatchRule rule, Flag matchedAtLeastOneAttribute)
	{
    	// 2. Destination Type Check
    	if ( (rule.getDestination() != null))  // If destination specified in rule
    	{
    		if (logger.isDebugEnabled()){logger.debug(logMessages[6] + rule.getDestination().getDestinationType()+logMessages[5] + jmsMessage.getDestination().getDestinationType());}
    		if ( rule.getDestination().getDestinationType() != jmsMessage.getDestination().getDestinationType()){return false;}
    		
    		matchedAtLeastOneAttribute.set(true); // We have a non null value for Destination attribute.
    		if (logger.isDebugEnabled()){logger.debug(logMessages[4] + jmsMessage.getDestination().getDestinationType());}
    	}
    	return true;
	}

	
	/**
	 * Will check the JMS message destination name against the rule attributes and will
	 * set the matchedAtLeastOnAttribute correspondingly.
	 * Method returns true if there was a match or if the destination name was not specified in the rule.
	 * @param jmsMessage
	 * @param rule
	 * @param matchedAtLeastOneAttribute
	 * @return
	 */
	private boolean checkDestinationName(ReflectiveJmsMessage jmsMessage, MessageMatchRule rule, Flag matchedAtLeastOneAttribute)
	{
		// 3. Destination Name Check
    	if ( (rule.getDestination() != null) && ( rule.getDestination().getDestinationNameData() != null)) // If destination data specified in rule
    	{
    		if (logger.isDebugEnabled()){logger.debug(logMessages[16]+ rule.getDestination().getDestinationNameData() + logMessages[5] + jmsMessage.getDestination().getDestinationName());}
    		if (!rule.getDestination().getDestinationNameData().matchString(jmsMessage.getDestination().getDestinationName()))return false;

    		matchedAtLeastOneAttribute.set(true); // We have a non null value for destination data, so we may have to consider mismatch as error
    		if (logger.isDebugEnabled()){logger.debug(logMessages[15]+ jmsMessage.getDestination().getDestinationName());}
    	}
    	return true;
	}

	private boolean checkMessageProperties(ReflectiveJmsMessage jmsMessage, MessageMatchRule rule, Flag matchedAtLeastOneAttribute)
	{
		// 4. Message Properties Check
		// 4.a Check all node level JMS properties
                if (rule.getMessageProperties() != null)
                {

                    // Loop through all message properties data for matching. As long as there is a match do not return
                    // but continue and set matchedAtLeastOneAttribute accordingly
                    for (MessagePropertyMatchData npmd : rule.getMessageProperties())
                    {
                        boolean MessagePropertyMatched = false;

                        if (logger.isDebugEnabled())
                        {
                            logger.debug(logMessages[9] + npmd.getMatchType() + logMessages[8] + npmd.getName());
                        }

                        switch (npmd.getMatchType())
                        {
                            case CHECK_FOR_EXISTENCE:

                                if (jmsMessage.hasProperty(npmd.getName()))
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug(logMessages[7]);
                                    }
                                    MessagePropertyMatched = true;
                                }
                                break;

                            case CHECK_FOR_NON_EXISTENCE:

                                if (jmsMessage.hasProperty(npmd.getName()))
                                {
                                    MessagePropertyMatched = true;
                                }
                                break;

                            case COMPARE_VALUE:

                                if (matchPropertyValue(npmd, jmsMessage))
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug(logMessages[11]);
                                    }
                                    MessagePropertyMatched = true;
                                }
                                break;

                            case UNDEFINED:
                            default:
                                break;
                        }
                        if ((npmd.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE || npmd.getMatchType() == PropertyMatchType.COMPARE_VALUE) && !MessagePropertyMatched)
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug(logMessages[12]);
                            }
                            return false; // Here we consider non matching to mean "No Match" at all.
                        }

                        if (npmd.getMatchType() == PropertyMatchType.CHECK_FOR_NON_EXISTENCE && MessagePropertyMatched)
                        {
                            logger.debug(logMessages[10]);
                            return false; // Here we consider non matching to mean "No Match" at all.
                        }

                    }
                }
                matchedAtLeastOneAttribute.set(true); // Set whether or not properties were specified in the rule
		return true;
	}
	
	
	private boolean checkMessageContent(ReflectiveJmsMessage jmsMessage, MessageMatchRule rule, Flag matchedAtLeastOneAttribute)
	{
		// 5. Message Content (including properties) Check
    	if ( (rule.getMessageContent() != null) )	// If message content specified in rule
    	{
    		if (logger.isDebugEnabled()){logger.debug(logMessages[1]);}
    		if (rule.getMessageContent().getMessageMatchType() != jmsMessage.getMessageType()){return false;}

    		// 5.a. Text Message Check
    		if (jmsMessage.getMessageType() == MessageType.TEXT)
    		{
	    		JmsTextMessageAccessor jmsTextMessage = (JmsTextMessageAccessor) jmsMessage;
	    		if (logger.isDebugEnabled()){logger.debug(logMessages[0]+ rule.getMessageContent().getTextMessageMatchData() + logMessages[2] + jmsTextMessage.getJmsType());}
	    		if (!rule.getMessageContent().getTextMessageMatchData().matchString(jmsTextMessage.getJmsType()))return false;
	    		if (logger.isDebugEnabled()){logger.debug(logMessages[3]+ jmsTextMessage.getJmsType());}
	    		matchedAtLeastOneAttribute.set(true); // We have a non null value for message body attributes, so we may have to consider mismatch as error
    		}


    		// 5.b. Map Message Check
    		if (jmsMessage.getMessageType() == MessageType.MAP)
    		{
    			if (!checkMapMessageContent(jmsMessage, rule, matchedAtLeastOneAttribute)) return false;  // once mismatch is triggered return false

    		}
    	}
    	return true;
	}
	/**
	 * Will check the content of a Map message wth given rule data and will
	 * set the matchedAtLeastOnAttribute correspondingly.
	 * Method returns true if there was a match or if the content data was not specified in the rule.
	 * @param jmsMessage
	 * @param rule
	 * @param matchedAtLeastOneAttribute
	 * @return
	 */
	private boolean checkMapMessageContent(ReflectiveJmsMessage jmsMessage, MessageMatchRule rule, Flag matchedAtLeastOneAttribute)
	{
		MapJmsMessage jmsTextMessage = (MapJmsMessage) jmsMessage;
		if (rule.getMessageContent().getMapMessageMatchData() != null)
		{
			// 5.b.i. MapMessage Check
			// Loop through all message properties data for matching. As long as there is a match do not return
			// but continue and set matchedAtLeastOneAttribute accordingly
			for (MessagePropertyMatchData mmmd : rule.getMessageContent().getMapMessageMatchData())
			{
				if (logger.isDebugEnabled()){logger.debug(logMessages[9] + mmmd.getMatchType());}
				// 5.b.i.a Check all node level JMS properties
				boolean MessagePropertyMatched = false;
				switch (mmmd.getMatchType())
				{
				case CHECK_FOR_EXISTENCE:

					if ( jmsTextMessage.containsMapKey(mmmd.getName()))
					{
						if (logger.isDebugEnabled()){logger.debug(logMessages[14]+ mmmd.getName());}
						MessagePropertyMatched = true;
					}
					break;

				case CHECK_FOR_NON_EXISTENCE:

					if ( jmsTextMessage.containsMapKey(mmmd.getName()))
					{
						MessagePropertyMatched = true;
					}
					break;

				case COMPARE_VALUE:

					if (matchMapPropertyValue(mmmd, jmsTextMessage))
					{
						if (logger.isDebugEnabled()){logger.debug(logMessages[13]+ mmmd.getName());}
						MessagePropertyMatched = true;
					}
					break;
				default:
					break;
				}
				if (mmmd.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE || mmmd.getMatchType() == PropertyMatchType.COMPARE_VALUE)
				{
					if (!MessagePropertyMatched) {return false;} // Here we consider non matching to mean "No Match" at all.
					matchedAtLeastOneAttribute.set(true); // We have a non null value for map message properties, so we may have to consider mismatch as error
				}

				if (mmmd.getMatchType() == PropertyMatchType.CHECK_FOR_NON_EXISTENCE )
				{
					if (MessagePropertyMatched) {return false;} // Here we consider non matching to mean "No Match" at all.
					matchedAtLeastOneAttribute.set(true); // We have a non null value for map message properties, so we may have to consider mismatch as error
				}

			}
		}
		return true;
	}
	
	
	/**
	 * Will compare the message's property value with the matching rule value per the character matching rules.
	 * Will instruct the message to get the right type to fetch the value since Java treats different types
	 * of value assignments to properties differently and the returned value has to match.
	 * @param npmd
	 * @param jmsMessage
	 * @return
	 */
	private boolean matchPropertyValue(MessagePropertyMatchData npmd, ReflectiveJmsMessage jmsMessage)
	{
		String jmsPropertyName  = npmd.getName();
	
		switch(npmd.getType())
		{
			case BOOLEAN:
				return Boolean.parseBoolean(npmd.getValue().getMatchPattern()) == jmsMessage.getBooleanProperty(jmsPropertyName) ? true : false;

			case BYTE:
				return Byte.valueOf(npmd.getValue().getMatchPattern()).equals(jmsMessage.getByteProperty(jmsPropertyName)) ? true : false;

			case DOUBLE:
				return Double.valueOf(npmd.getValue().getMatchPattern()).equals(jmsMessage.getDoubleProperty(jmsPropertyName))? true : false;

			case FLOAT:
				return Float.valueOf(npmd.getValue().getMatchPattern()).equals(jmsMessage.getFloatProperty(jmsPropertyName)) ? true : false;

			case INT:
				return Integer.valueOf(npmd.getValue().getMatchPattern()).equals(jmsMessage.getIntProperty(jmsPropertyName)) ? true : false;

			case LONG:
				return Long.valueOf(npmd.getValue().getMatchPattern()).equals(jmsMessage.getLongProperty(jmsPropertyName)) ? true : false;

			case STRING:
				return npmd.getValue().matchString(jmsMessage.getStringProperty(jmsPropertyName));

			case SHORT:
			case UNDEFINED:

			default:
				return false;
		}
	}

	
	/**
	 * Will compare the message's property value with the matching rule value per the character matching rules.
	 * Will instruct the message to get the right type to fetch the value since Java treats different types
	 * of value assignments to properties differently and the returned value has to match.
	 * @param npmd
	 * @param jmsTextMessage
	 * @return
	 */
	private boolean matchMapPropertyValue(MessagePropertyMatchData npmd,
			MapJmsMessage jmsTextMessage)
	{
		String jmsPropertyName  = npmd.getName();
	
		switch(npmd.getType())
		{
			case BOOLEAN:
				return Boolean.parseBoolean(npmd.getValue().getMatchPattern()) == jmsTextMessage.getBooleanMapValue(jmsPropertyName) ? true : false;

			case BYTE:
				return Byte.valueOf(npmd.getValue().getMatchPattern()).equals(jmsTextMessage.getByteMapValue(jmsPropertyName))? true : false;

			case DOUBLE:
				return Double.valueOf(npmd.getValue().getMatchPattern()).equals(jmsTextMessage.getDoubleMapValue(jmsPropertyName))? true : false;

			case FLOAT:
				return Float.valueOf(npmd.getValue().getMatchPattern()).equals(jmsTextMessage.getFloatMapValue(jmsPropertyName))? true : false;

			case INT:
				return Integer.valueOf(npmd.getValue().getMatchPattern()).equals(jmsTextMessage.getIntMapValue(jmsPropertyName))? true : false;

			case LONG:
				return Long.valueOf(npmd.getValue().getMatchPattern()).equals(jmsTextMessage.getLongMapValue(jmsPropertyName))? true : false;

			case STRING:
				return npmd.getValue().matchString(jmsTextMessage.getStringMapValue(jmsPropertyName));

			case SHORT:
			case UNDEFINED:

			default:
				return false;
		}
	}
	

	
    // ###[ String Obfuscation Methods ]#####################################

        private static char[] decodeChars(String buf)
        {
            char[] cp = buf.toCharArray();
            if ( cp.length == 1 )
            {
                cp[0] = (char) (cp[0] ^ 0x62);
            }
            return cp;
        }

        /**
         * XORs each character with a repeating five-value key.
         *
         * @param cipherText the encoded characters
         * @return decoded string
         */
        private static String decodeString(char[] cipherText)
        {
            int clen = cipherText.length;
            char[] cstr = cipherText;

            for(int i=0;i<clen;i++)
            {
                int keyByte;
                switch(i%5){case 0:
                    keyByte=(int)'*';break;case 1:
                    keyByte=(int)0x02;break;case 2:
                    keyByte=(int)'f';break;case 3:
                    keyByte=(int)0x19;break;default:
                    keyByte=(int)'b';}
                cstr[i]=(char) (cstr[i]^keyByte);
            }
            return new String(cstr).intern();
        }
	
}
