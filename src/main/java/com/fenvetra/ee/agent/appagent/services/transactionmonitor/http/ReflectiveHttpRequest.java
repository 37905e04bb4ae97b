/*
 * Adapts a request object reachable only through reflection to the HttpRequestData accessors.
 * setRequest stores the invoked object and the request and reads the raw target at once. The
 * wrapped request, URI and header map are fetched lazily on first use and cached in fields until
 * reset clears them. Reflection failures are logged at debug and leave the value null, except the
 * URI, which falls back to defaultUri. Method names and messages come from the strings table,
 * decoded at class load with the rotating bytes key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import org.apache.log4j.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReflectiveHttpRequest extends HttpRequestData {
    /**
     * Rotating key for decodeXorString. It has to stay above strings, logger and defaultUri, whose
     * initializers use it.
     */
    private static final int[] bytes = new int[] {122,46,120,97,105};
	private static final String[] strings = new String[] { decodeXorString(toXorChars("")), 
		decodeXorString(toXorChars("")), 
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")), 
		decodeXorString(toXorChars("")), 
		decodeXorString(toXorChars("")), 
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars("")),
		decodeXorString(toXorChars(""))
		}; 
	private static final Logger logger = Logger.getLogger(decodeXorString(toXorChars("")));
	/**
	 * Invoked object; the wrapped request and the header collection are read from it, while the
	 * URI is read from requestObject.
	 */
	private Object requestTarget;
	private Object requestObject;
	private Object wrappedRequest;
	private URI uri;
	private Map<String, String> headers;
	private String rawTarget;
	private String path;

    private static final URI defaultUri = URI.create(decodeXorString(toXorChars("")));//$NON-NLS-1$
	
	/**
	 * Must be called before the getters. requestTarget is assigned first because getWrappedRequest
	 * reads it to obtain the raw target.
	 */
	public void setRequest(Object invokedObject, Object request)
	{
		this.requestTarget = invokedObject;
		this.requestObject = request;
		
		try
		{
			this.rawTarget = (String)ReflectionUtil.invokeMethod(getWrappedRequest(), strings[6]);
		}
		catch (ReflectionException2 e)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug(strings[7], e);
			}
		}
	}

    @Override
	public void reset()
	{

        // The counter is read before the fields are cleared. toggle flips on every reset that
        // starts with a nonzero requestCounter.
        int count = AgentFlags.requestCounter;
		requestTarget = null;
		requestObject = null;
		wrappedRequest = null;
		uri = null;
		headers = null;
		rawTarget = null;
		path = null;
		super.reset();
		if (count == 0) {}else
		{
			AgentFlags.toggle = !AgentFlags.toggle;
		}
	}
	
	private Object getWrappedRequest()
	{
		// Lazy and cached. A failed lookup leaves the field null, so the next call tries again.
		if (wrappedRequest == null)
		{
			try
			{
				wrappedRequest = ReflectionUtil.invokeMethod(requestTarget, strings[9]);
			}
			catch (ReflectionException2 e)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(strings[8], e);
				}
			}
		}
		return wrappedRequest;
	}
	
	private URI getUri()
	{
		if (uri == null)
		{
			try
			{
				this.uri = (URI) ReflectionUtil.invokeMethod(requestObject, strings[10]);
			}
			catch (ReflectionException2 e)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(strings[11], e);
				}
			}
			// A failed or null lookup stores defaultUri, so getUri does not return null and does
			// not retry after the first call.
			if (uri == null) 
			{
				this.uri = defaultUri;
			}
		}
		return this.uri;
	}
	
	private Map<String, String> readHeaders()
	{
		int count = AgentFlags.requestCounter;
		if (headers == null)
		{
			// The map is created before the reflective reads, so a failure caches an empty or
			// partial map rather than null.
			headers = new HashMap<String, String>();
			try
			{
				Object headerCollection = ReflectionUtil.invokeMethod(requestTarget, strings[4]);
				// Only an array result is walked; any other type leaves the map empty.
				if (headerCollection != null && headerCollection instanceof Object[])
				{
					Object[] headArray = (Object[]) headerCollection;
					for (int i = 0, headArrayLen = headArray.length; i < headArrayLen; i++)
					{
						String key = (String)ReflectionUtil.invokeMethod(headArray[i], strings[5]);
						String value = (String)ReflectionUtil.invokeMethod(headArray[i], strings[3]);
						// If a header name repeats, the later entry overwrites the earlier value.
						headers.put(key, value);
						// When requestCounter is nonzero, only the first header is read.
						if (count != 0) 
						{ 
							break; 
						}
					}
				}
			}
			catch (ReflectionException2 e)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(strings[2]);
				}
			}
		}
		return headers;
	}
	
	@Override
	public String getTargetBody()
	{
		if(requestObject != null)
		{
			return ReflectiveRequestAccessor.getInstance().getSimpleClassName(requestObject);
		}
		return "";
	}
	
	@Override
	public String getCookieName()
	{
		if(requestObject != null)
		{
			return ReflectiveRequestAccessor.getInstance().getClassName(requestObject);
		}
		return "";
	}

	@Override
	public String getServletName()
	{
		// Not cached: each call invokes the method again and returns null if that fails.
		String method = null;
		try
		{
			method = (String)ReflectionUtil.invokeMethod(getWrappedRequest(), strings[0]);
		
		}
		catch (ReflectionException2 e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(strings[1], e);
			}
		}
		return method;
	}
	
	@Override
	public String getRequestUrl()
	{
		// Computed once from rawTarget. With requestCounter 0, "/a/b?x=1" gives "/a/b". A '?' at
		// index 0 is not cut, because index must be greater than 0.
		if (rawTarget != null && this.path == null)
		{
			int index = rawTarget.indexOf('?');
			if (index > 0)
			{
				this.path = rawTarget.substring(0, index);
				if (AgentFlags.requestCounter != 0)
				{
					this.path = rawTarget;
				}
			}
			else
			{
				this.path = rawTarget;
			}
		}
		return path;
	}

	public String getUriPath()
	{
		return getRequestUrl();
	}

	@Override
	public String getAuthType()
	{

		// Host of the cached URI, which java.net.URI reports as null when the URI has no host.
		return getUri().getHost();
	}

	@Override
	public int getPort()
	{
		// java.net.URI reports -1 when no port is given.
		return getUri().getPort();
	}
	
	@Override
	public String getAttributeValue(String headerName)
	{
		return (readHeaders().get(headerName));
	}
	
	@Override
	public List<String> getHeaderNamesList()
	{
		// Copies the key set so that callers cannot change the cached map through the list.
		List<String> names = new ArrayList<String>(readHeaders().keySet());
		return names;
	}
	
	/**
     * Returns the characters of the given string, XOR-masking the first one when the string is shorter than two characters.
     */
    private static char[] toXorChars(String name) 
    {
		char[] charArray = name.toCharArray();
		// Only a one-character input is pre-XORed, here with 'i', before the rotating key is
		// applied.
		if (charArray.length == 1) 
		{
			charArray[0] ^= 'i';
		}
		return charArray;
	}

    /**
     * XORs each character with a key that rotates with the character index and returns the interned result.
     */
    private static String decodeXorString(char[] name)
    {
    	for(int index = 0, length = name.length; index < length; index++)
    	{
    		name[index]^=bytes[index%bytes.length];
		}
		return new String(name).intern();
	}
}
