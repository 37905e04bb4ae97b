/*
 * Reads and writes the properties, body text, type and destination of message objects only through
 * reflection, so this class calls no messaging type directly. Every type name, method name and log
 * text comes by index from the strings table filled in the static block. Each accessor invokes one
 * named method on the message. On a reflection failure it logs unless the failure is marked
 * suppressed, and then returns a fallback value. resolveDestination classifies a message by type
 * checks and hands it to the queue or topic resolvers, which read a name and pass it to
 * buildDestination to fill the caller's DestinationInfo; setPropertySafely may fall back to
 * copyProperties, which is gated by the shared reflectionDisabled flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.PropertyTypeNames;
import org.apache.log4j.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

public class JmsMessageProperties extends JmsClassNames {
	/**
	 * Filled once in the static block below and then only read by index, so changing an index
	 * changes what every reader of that slot invokes or logs.
	 */
	private static final String[] strings = new String[57];
	static {
		// Each entry goes through toXorChars and then decodeChars; static initializers run in
		// textual order, so the table is complete before the logger fields below are built.
		strings[0] = decodeChars(toXorChars(""));
		strings[1] = decodeChars(toXorChars(""));
		strings[2] = decodeChars(toXorChars(""));
		strings[3] = decodeChars(toXorChars(""));
		strings[4] = decodeChars(toXorChars(""));
		strings[5] = decodeChars(toXorChars(""));
		strings[6] = decodeChars(toXorChars(""));
		strings[7] = decodeChars(toXorChars(""));
		strings[8] = decodeChars(toXorChars(""));
		strings[9] = decodeChars(toXorChars(""));
		strings[10] = decodeChars(toXorChars(""));
		strings[11] = decodeChars(toXorChars(""));
		strings[12] = decodeChars(toXorChars(""));
		strings[13] = decodeChars(toXorChars(""));
		strings[14] = decodeChars(toXorChars(""));
		strings[15] = decodeChars(toXorChars(""));
		strings[16] = decodeChars(toXorChars(""));
		strings[17] = decodeChars(toXorChars(""));
		strings[18] = decodeChars(toXorChars(""));
		strings[19] = decodeChars(toXorChars(""));
		strings[20] = decodeChars(toXorChars(""));
		strings[21] = decodeChars(toXorChars(""));
		strings[22] = decodeChars(toXorChars(""));
		strings[23] = decodeChars(toXorChars(""));
		strings[24] = decodeChars(toXorChars(""));
		strings[25] = decodeChars(toXorChars(""));
		strings[26] = decodeChars(toXorChars(""));
		strings[27] = decodeChars(toXorChars(""));
		strings[28] = decodeChars(toXorChars(""));
		strings[29] = decodeChars(toXorChars(""));
		strings[30] = decodeChars(toXorChars(""));
		strings[31] = decodeChars(toXorChars(""));
		strings[32] = decodeChars(toXorChars(""));
		strings[33] = decodeChars(toXorChars(""));
		strings[34] = decodeChars(toXorChars(""));
		strings[35] = decodeChars(toXorChars(""));
		strings[36] = decodeChars(toXorChars(""));
		strings[37] = decodeChars(toXorChars(""));
		strings[38] = decodeChars(toXorChars(""));
		strings[39] = decodeChars(toXorChars(""));
		strings[40] = decodeChars(toXorChars(""));
		strings[41] = decodeChars(toXorChars(""));
		strings[42] = decodeChars(toXorChars(""));
		strings[43] = decodeChars(toXorChars(""));
		strings[44] = decodeChars(toXorChars(""));
		strings[45] = decodeChars(toXorChars(""));
		strings[46] = decodeChars(toXorChars(""));
		strings[47] = decodeChars(toXorChars(""));
		strings[48] = decodeChars(toXorChars(""));
		strings[49] = decodeChars(toXorChars(""));
		strings[50] = decodeChars(toXorChars(""));
		strings[51] = decodeChars(toXorChars(""));
		strings[52] = decodeChars(toXorChars(""));
		strings[53] = decodeChars(toXorChars(""));
		strings[54] = decodeChars(toXorChars(""));
		strings[55] = decodeChars(toXorChars(""));
		strings[56] = decodeChars(toXorChars(""));
	}

	/**
	 * Receives the warnings and debug output of all accessors.
	 */
	private static final Logger log = Logger
			.getLogger(decodeChars(toXorChars("")));
	/**
	 * Returned by getMessageClass when the first type check matches; mapClass is for the second
	 * check and objectClass is the default.
	 */
	private static final Class<?> textClass = JmsTextMessageAccessor.class;
	private static final Class<?> mapClass = MapJmsMessage.class;
	private static final Class<?> objectClass = ReflectiveJmsMessage.class;

	/**
	 * Public so that other code can address the same logger that errorLog writes to.
	 */
	public static final String loggerName = decodeChars(toXorChars(""));

	private static final Logger errorLog = Logger.getLogger(loggerName);
	/**
	 * Set to true by copyProperties on its first reflection failure and never reset, so every
	 * later copyProperties call returns at once.
	 */
	private static boolean reflectionDisabled = false;

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private JmsMessageProperties()
	{

	}

	/**
	 * Throws an IllegalArgumentException if
	 * {@link JmsMessageProperties#isJmsMessage(Object)} returns false.
	 */
	public static void assertJmsMessage( Object message )
	{
		if( !isJmsMessage(message) )
		{
			// The text includes the message's class and the same type name from strings[18] that
			// isJmsMessage tests against.
			throw new IllegalArgumentException(strings[16] + message.getClass() 
					+ strings[17] + strings[18]);
		}
	}

	public static boolean isJmsMessage( Object message )
	{
		try
		{
			// The type is looked up by name; if it cannot be loaded, the catch below reports false
			// instead of propagating.
			return ReflectionUtil.isInstanceOf(strings[18], message);
		}
		catch( ClassNotFoundException e )
		{
			log.warn(strings[51] + message.getClass() + strings[50] + e);

			// The full class details are dumped only when debug logging is on.
			if( log.isDebugEnabled() )
			{ ReflectionUtil.logClassInfo(message.getClass()); }

			return false;
		}
	}

	public static Class getMessageClass( Object message )
	{
		// The order of the checks matters: a message assignable to both named types gets
		// textClass.
		if( ReflectionUtil.isAssignableTo(message.getClass(), strings[14]) )
		{
			return textClass;
		}
		else if( ReflectionUtil.isAssignableTo(message.getClass(), strings[15]) )
		{
			return mapClass;
		}
		return objectClass;
	}

	public static String getTextBody( Object message ) {
		try
		{
			// The result is cast to String; on a reflection failure the method falls through to
			// return an empty string, not null.
			return (String) ReflectionUtil.invokeMethod(message, strings[4]);
		}
		catch( ReflectionException2 ex )
		{
			if( !ex.isSuppressed() ) {
				log.warn(strings[3] + ex.getMessage(), ex);
			}
		}

		return "";
	}

	public static String getStringProperty( Object message, String name )
	{
		return (String) getPropertyValue(message, JMSPropertyType.STRING, name);
	}

	public static Object getPropertyValue( Object message, JMSPropertyType type, String name )
	{
		try
		{
			// The method name is strings[10] + the type's name + strings[13], taking one String
			// argument; getPropertyValueOrEmpty builds the name without the strings[13] suffix.
			return ReflectionUtil.invokeMethod(message, strings[10] + PropertyTypeNames.getName(type)
							+ strings[13], ReflectionConstants.STRING_PARAM_TYPES, new Object[] { name });
		}
		catch( ReflectionException2 ex )
		{
			if( !ex.isSuppressed() ) {
				log.warn(strings[11] + name + strings[12] + ex.getMessage(), ex);
			}
		}

		// This null fallback is what getStringProperty hands back on failure.
		return null;
	}

	public static Object getPropertyValueOrEmpty(Object message, JMSPropertyType type, String name )
	{
		try
		{
			// Same call shape as getPropertyValue but without the suffix, and the fallback is ""
			// instead of null.
			return ReflectionUtil.invokeMethod(message, strings[10] + PropertyTypeNames.getName(type),
					ReflectionConstants.STRING_PARAM_TYPES, new Object[] { name });
		}
		catch( ReflectionException2 ex )
		{
			if( !ex.isSuppressed() ) {
				log.warn(strings[11] + name + strings[12] + ex.getMessage(), ex);
			}
		}

		return "";
	}

	public static boolean getBooleanProperty( Object message, String name )
	{
		try
		{
			// Invokes the method named by strings[20] with the property name; false is the
			// fallback when reflection fails.
			return (Boolean) ReflectionUtil.invokeMethod(message, strings[20], ReflectionConstants.STRING_PARAM_TYPES,
					new Object[] { name });
		}
		catch( ReflectionException2 ex )
		{
			if( !ex.isSuppressed() ) {
				log.warn(strings[19] + name + strings[12] + ex.getMessage(), ex);
			}
		}

		return false;
	}

	public static boolean getBooleanPropertyOrFalse( Object message, String name )
	{
		try
		{
			// Same shape as getBooleanProperty, but with the method name from strings[55] and the
			// log text from strings[56].
			return (Boolean) ReflectionUtil.invokeMethod(message, strings[55], ReflectionConstants.STRING_PARAM_TYPES,
					new Object[] { name });
		}
		catch( ReflectionException2 ex )
		{
			if( !ex.isSuppressed() ) {
				log.warn(strings[56] + name + strings[12] + ex.getMessage(), ex);
			}
		}

		return false;
	}

	public static String getJmsType( Object message )
	{
		try
		{
			// Returns "" instead of null when the call fails.
			return (String) ReflectionUtil.invokeMethod(message, strings[2]);
		}
		catch( ReflectionException2 ex )
		{
			if( !ex.isSuppressed() ) {
				log.warn(strings[1] + ex.getMessage(), ex);
			}
		}

		return "";
	}

	/**
	 * Sets a string property on the message. If that fails with a matching cause
	 * and the caller's package is listed, the message's properties are copied
	 * and the property is set again.
	 */
	public static void setPropertySafely( Object application, Object message, String key )
	{
		try
		{
			// The key is written as the value of the property named by strings[26].
			setStringProperty(message, strings[26], key);
		}
		catch( ReflectionException2 ex )
		{
			try
			{
				// Only a failure whose cause is an instance of the type named by strings[38] goes
				// to the retry path; every other failure is just logged.
				if( ex.getCause() != null
						&& ReflectionUtil.isInstanceOf(strings[38],
								ex.getCause()) )
				{
					Set<String> parsedNames = JmsTransactionMonitorService
							.getParsedNames();
					// With no application the name stays empty, so the lookup below is for an
					// empty package name.
					String appName = "";
					if( application != null )
					{
						appName = application.getClass().getPackage().getName();
					}

					if( log.isDebugEnabled() )
					{
						log.debug(strings[35] + (application == null ?
										strings[29] : application.getClass())
										+ strings[28] + parsedNames);
					}

					// The properties are copied and the key is set again only for packages in the
					// parsed set; other packages get a single error on errorLog unless the failure
					// is suppressed.
					if( parsedNames.contains(appName) )
					{
						if( log.isDebugEnabled() )
						{
							log.debug(strings[30]);
						}

						copyProperties(message, key);
					}
					else if( !ex.isSuppressed() )
					{
						errorLog.error(strings[32] + appName + strings[34] + strings[36] + strings[33]);
					}
				}
				else if( !ex.isSuppressed() )
				{
					log.warn(strings[31] + key + strings[12] + ex.getMessage(), ex);
				}
			}
			catch( ClassNotFoundException e )
			{
				// Logs the original reflection failure ex, not the class lookup error e.
				log.warn(strings[37], ex);
			}
		}
	}

	/**
	 * Reads all properties of the message, clears them, writes them back and
	 * then sets the string property. After the first reflection failure this
	 * is no longer attempted.
	 */
	private static void copyProperties( Object message, String key )
	{
		if( reflectionDisabled )
		{
			return;
		}

		try
		{
			// Property names come from the enumeration returned by the method named by
			// strings[21].
			Enumeration<String> e1 = (Enumeration<String>) ReflectionUtil.invokeMethod(
					message, strings[21]);

			// All values must be captured before the clear call below, since clearing would drop
			// them.
			HashMap<String, Object> properties = new HashMap<String, Object>();

			while( e1.hasMoreElements() )
			{
				String e = e1.nextElement();

				properties.put(
						e,
						ReflectionUtil.invokeMethod(
								message,
								strings[24],
								ReflectionConstants.STRING_PARAM_TYPES,
								new Object[] { e }));
			}

			// Clears the message's properties before they are written back.
			ReflectionUtil.invokeMethod(message, strings[22]);

			Set<String> errorProps = properties.keySet();
			for( String prop : errorProps )
			{
				// Values are written back in HashMap iteration order, which need not match the
				// enumeration order.
				ReflectionUtil.invokeMethod(message, strings[23], ReflectionConstants.STRING_OBJECT_PARAMS,
						new Object[] { prop, properties.get(prop) });
			}

			// The key is set only after every saved property has been restored.
			setStringProperty(message, strings[26], key);
		}
		catch( ReflectionException2 ex )
		{
			// Any step failing disables copying for the life of the class, and properties already
			// cleared are not restored here.
			reflectionDisabled = true;

			if( !ex.isSuppressed() )
			{
				log.error(strings[25] + key + strings[12] + ex.getMessage(), ex);
			}
		}
	}

	private static void setStringProperty( Object message, String key, String value )
					throws ReflectionException2
	{
		// Invokes the method named by strings[54] with two String arguments, key and value, and
		// lets the reflection failure reach the caller.
		ReflectionUtil.invokeMethod(message, strings[54], ReflectionConstants.TWO_STRING_PARAMS, new Object[] { key, value });
	}

	public static MessageType getMessageType(Object message)
	{
		if( ReflectionUtil.isAssignableTo(message.getClass(), strings[14]) )
		{
			return MessageType.TEXT;
		}
		else if( ReflectionUtil.isAssignableTo(message.getClass(), strings[15]) )
		{
			return MessageType.TEXT;
		}
		return MessageType.OBJECT;
	}

	public static DestinationInfo resolveDestination(Object application, Object message,
					DestinationInfo destinationInfo, String temporaryTypeName, String type)
	{
		// A null message with an application gets a key made of the application's simple class
		// name and strings[46], used as both names with UNKNOWN type; with no application the
		// shared EMPTY instance is returned.
		if( message == null )
		{
			if( application != null )
			{
				String theKey = application.getClass().getSimpleName() + strings[46];
				destinationInfo.setDestination(MessageDestinationType.UNKNOWN, theKey, theKey);
				return destinationInfo;
			}
			else
			{
				return DestinationInfo.EMPTY;
			}
		}

		boolean isMapMessage = false;
		boolean isTextMessage = false;
		boolean isQueueMessage = false;
		boolean isTopicMessage = false;

		// For temporary types only the text and map flags are set, from the results of the methods
		// named by strings[47] and strings[44]; String.valueOf followed by parseBoolean turns a
		// null or non-"true" result into false, and the queue and topic flags stay false on this
		// path.
		if( JmsDestinationNames.isTemporaryType(temporaryTypeName) )
		{
			try
			{
				isTextMessage = Boolean.parseBoolean(String.valueOf(ReflectionUtil.invokeMethod(
						message, strings[47])));
				isMapMessage = Boolean.parseBoolean(String.valueOf(ReflectionUtil.invokeMethod(
						message, strings[44])));
			}
			catch( ReflectionException2 ex )
			{
				if( !ex.isSuppressed() )
				{
					log.warn(strings[39] + message.getClass().getName(), ex);
				}
			}
		}
		else
		{
			try
			{
				// These run in sequence, so a ClassNotFoundException in one check leaves that flag
				// and all later flags false; for example, if the text type cannot be loaded, the
				// queue and topic checks are never reached.
				isMapMessage = isMapMessage(message);

				isTextMessage = isTextMessage(message);

				isQueueMessage = isQueueMessage(message);

				isTopicMessage = isTopicMessage(message);

				// When both flags hold and type equals strings[45], the text flag is cleared so
				// the map branch below is taken.
				if( isMapMessage && isTextMessage && type.equals(strings[45]) )
				{
					isTextMessage = false;
				}
			}
			catch( ClassNotFoundException e )
			{
				log.warn(strings[41], e);
			}
		}

		if( log.isDebugEnabled() )
		{
			log.debug(
							strings[49] + temporaryTypeName
							+ strings[42] + isTextMessage
							+ strings[40] + isMapMessage + "");
		}

		// The precedence is queue, topic, text, map. The queue and topic branches pass the fixed
		// names from strings[48] and strings[43], while text goes to resolveQueueDestination
		// (QUEUE) and map goes to resolveTopicDestination (TOPIC), both of which read the name
		// from the message.
		if( isQueueMessage )
		{ return buildDestination(application, destinationInfo, strings[48],
				MessageDestinationType.QUEUE, temporaryTypeName); }
		else if( isTopicMessage )
		{ return buildDestination(application, destinationInfo, strings[43],
				MessageDestinationType.TOPIC, temporaryTypeName); }
		else if( isTextMessage )
		{
			return resolveQueueDestination(application, message, destinationInfo,
							temporaryTypeName);
		}
		else if( isMapMessage )
		{
			return resolveTopicDestination(application, message, destinationInfo,
							temporaryTypeName);
		}
		else
		{
			return DestinationInfo.EMPTY;
		}
	}

	/*
	 * The following checks load the named type through the message's own
	 * class loader and test whether the message is assignable to it.
	 */
	private static boolean isMapMessage( Object message ) throws ClassNotFoundException
	{
		// The named type is initialized as it loads; a class from the bootstrap loader has a null
		// loader, and Class.forName then searches the bootstrap loader.
		return Class.forName(strings[7], true,
						message.getClass().getClassLoader()).isAssignableFrom(
						message.getClass());
	}

	private static boolean isTextMessage( Object message ) throws ClassNotFoundException
	{
		return Class.forName(strings[27], true, message.getClass().getClassLoader())
						.isAssignableFrom(message.getClass());
	}

	private static boolean isTopicMessage( Object message ) throws ClassNotFoundException
	{
		return Class.forName(strings[52], true, message.getClass().getClassLoader())
						.isAssignableFrom(message.getClass());
	}

	private static boolean isQueueMessage( Object message ) throws ClassNotFoundException
	{
		return Class.forName(strings[0], true, message.getClass().getClassLoader())
						.isAssignableFrom(message.getClass());
	}

	private static DestinationInfo resolveTopicDestination( Object application,
					Object message, DestinationInfo destinationInfo, String temporaryTypeName )
	{
		// If the read fails, the empty default is what buildDestination receives.
		String actualDestinationName = "";
		try
		{
			actualDestinationName = (String) ReflectionUtil.invokeMethod(
					message, strings[8]);
		}
		catch( ReflectionException2 ex )
		{
			if( !ex.isSuppressed() )
			{
				log.warn(strings[9] + ex.getMessage(), ex);
			}
		}

		return buildDestination(application, destinationInfo, actualDestinationName,
				MessageDestinationType.TOPIC, temporaryTypeName);
	}

	private static DestinationInfo resolveQueueDestination( Object application,
					Object message, DestinationInfo destinationInfo, String temporaryTypeName )
	{
		String actualDestinationName = "";
		try
		{
			actualDestinationName = (String) ReflectionUtil.invokeMethod(
					message, strings[6]);
		}
		catch( ReflectionException2 ex )
		{
			if( !ex.isSuppressed() )
			{
				// Unlike the topic resolver, this failure is logged at error level.
				log.error(strings[5] + ex.getMessage(), ex);
			}
		}

		return buildDestination(application, destinationInfo, actualDestinationName,
				MessageDestinationType.QUEUE, temporaryTypeName);
	}

	private static DestinationInfo buildDestination( Object application,
					DestinationInfo destinationInfo, String actualDestinationName,
					MessageDestinationType queue, String temporaryDestinationType )
	{
		if( JmsDestinationNames.isTemporaryType(temporaryDestinationType) )
		{
			actualDestinationName = actualDestinationName.substring(actualDestinationName.lastIndexOf("") + 1, actualDestinationName.length());
		}

		String simpleName = null;
		if( application != null )
		{
			// With an application, the first name passed on is the application's simple class name
			// joined with the destination name, while the second stays the raw destination name.
			simpleName = application.getClass().getSimpleName() + "" + actualDestinationName;

			if( log.isDebugEnabled() )
			{
				log.debug(strings[53] + actualDestinationName);
			}
		}

		if( simpleName != null )
		{
				return destinationInfo.setDestination(
								queue, simpleName,
								actualDestinationName);
		}
		else
		{
			// Without an application, both names passed to setDestination are the destination name
			// itself.
			return destinationInfo.setDestination(queue, actualDestinationName,
							actualDestinationName);
		}
	}
	/**
	 * Returns the input's characters; only a single-character input is XORed with a fixed
	 * constant, and longer or empty inputs come back unchanged.
	 */
	private static char[] toXorChars(String s){
		  final char[] chars = s.toCharArray();
		  if (chars.length == 1){
		    chars[0] ^= 0x57;
		  }
		  return chars;
		}
	/**
	 * XORs each character in place with a key picked by index mod 5 (index 7 gives 7 % 5 = 2, key
	 * '?'), so the passed array is changed; the interned result lets equal strings share one
	 * instance.
	 */
	private static String decodeChars(final char[] chars) {
	  int length = chars.length;
	  char[] buffer = chars;
	  int key = 0;
	  int index = -1;
	  while(length>++index) {
	    final char[] target = buffer;
	    final int position = index;
	    final char current = target[position];
	    switch (index % 5){
	      case 0: key = 'x'; break;
	      case 1: key = 'I'; break;
	      case 2: key = '?'; break;
	      case 3: key = 'r'; break;
	      default: key = 'W';
	    }
	    final char keyChar = (char)(key);
	    final char decoded = (char)(current ^ (int) keyChar);
	    target[position] = decoded;
	  }
	  return new String(buffer).intern();
	}
}
