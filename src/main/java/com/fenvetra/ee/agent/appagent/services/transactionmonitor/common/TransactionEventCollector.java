/*
 * Gathers the error records of one business transaction in two sets that are created on first use:
 * events, filled by addEvent, and errorEvents, filled by addErrorEvent. serialize joins the
 * serialized forms of both sets, and getEvents returns them as one collection. hasFlaggedEvent
 * reports true once freeze has been called or when a stored record is flagged. reset drops both
 * sets and clears frozen, so later adds start fresh. flush only bumps the owning transaction's
 * flush counter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ErrorEventMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.NonThrowableMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.WrappedErrorRecord;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedHashSet;
import com.fenvetra.ee.util.collections.CollectionUtils2;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class TransactionEventCollector
{
    private static Logger log = Logger.getLogger(xorToString(toXorChars("")));
    
    private final BusinessTransaction2 context;
    private final TransactionMonitor metricsProvider;
    private final AgentConfiguration settings;
    /**
     * Null until the first non-null addEvent and again after reset, so every reader checks for
     * null.
     */
    private HashSet<ErrorRecord> events;
    /**
     * Set by freeze and cleared only by reset; while set, hasFlaggedEvent returns true without
     * looking at any record.
     */
    private boolean frozen;
    /**
     * Created under a lock in addErrorEvent and wrapped as a synchronized collection, unlike
     * events.
     */
    private Collection<NonThrowableMarker> errorEvents;
       
    public TransactionEventCollector(BusinessTransaction2 context, 
            TransactionMonitor metricsProvider,
            AgentConfiguration sc)
    {
    
        this.context = context;
               
        this.frozen = false;
        this.metricsProvider = metricsProvider;
        this.settings = sc;
    }
    
	/**
	 * Records a flush on the owning transaction, if there is one.
	 */
	public void flush()
    {
        // With no owning transaction there is no metrics object to count against, so the flush is
        // skipped.
        if(this.context != null)
        {
            notifyFlush();
        }
    }

    /**
     * @param event Event to add
     * @return true if the event was null or was added
     */
    public boolean addEvent(ErrorRecord event) 
    {
        if (event == null)
        {
            return true;
        }
        // The set is capped at 2000 entries and takes the bound-exceeded policy and the metrics
        // provider. The result of add below reports whether the record was stored.
        if (events == null)
        {
            // bounded to 2000 errors
            events = new BoundedHashSet(
                    4, 2000, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, strings[1], strings[0], metricsProvider);
        }
        
        // The error metric is recorded before the add, so a duplicate, or a record the bound turns
        // away, still counts once.
        ErrorEventMetrics ecc = metricsProvider.getErrorEventMetrics();
        if (ecc != null) 
        {
            ecc.record(context, 1);
        }
        return events.add(event);
    }
    
    private void notifyFlush()
    {
        context.getMetrics().getFlushCounter().addValue(1L);
    }

	/**
	 * @return Concatenation of the serialized forms of all stored events, or null if there are none
	 */
	public String serialize()
    {        
        try 
        {
			// Read once, so both loops follow the same value. When it is nonzero, each loop stops
			// after its first record.
			int flag = AgentFlags.loopFlag;
            StringBuilder sb = null;
            if (events != null) 
            {
                sb = new StringBuilder();
                Iterator<ErrorRecord> iter = events.iterator();
                while (iter.hasNext()) 
                {
                    ErrorRecord qer = iter.next();
                    sb.append(qer.toSerializedString());
                    // stops after the first element when the flag is set
                    if (flag != 0)
                    {
                        break;
                    }
                }
            }
            // When errorEvents exists, a string is returned even if events was never created.
            if (errorEvents != null) 
            {
                if (sb == null) 
                {
                    sb = new StringBuilder();
                }
                for (Iterator<NonThrowableMarker> it2 = errorEvents.iterator(); it2.hasNext();) 
                {
                    ErrorRecord qer = it2.next();
                    sb.append(qer.toSerializedString());
                    if (flag != 0)
                    {
                        break;
                    }
                }
                return sb.toString();
			}
			// Neither set exists, so there is nothing to serialize.
			if (sb == null) 
			{
			    return null;
			}
			
			String eventStr = sb.toString();
			return eventStr;
		} 
		catch (Throwable t) 
		{
			// Any failure is logged and null is returned, which looks the same to the caller as
			// having no events.
			log.error(strings[2], t);
		}
		return null;
	}
    
	/**
	 * @return Returns true if the collector is frozen or one of the stored events is flagged
	 */
	public boolean hasFlaggedEvent()
    {
	    int flag = AgentFlags.loopFlag;
        if (frozen)
        {
            return true;
        }
        if (events != null)
        {
            for (Iterator<ErrorRecord> iter = events.iterator(); iter.hasNext();) 
            {
                ErrorRecord event = iter.next();
                if (event.isFlagged())
                {
                    return true;
                }
                if (flag != 0)
                {
                    break;
                }
            }
        }
        
        if (errorEvents != null)
        {
            for (Iterator<NonThrowableMarker> it2 = errorEvents.iterator(); it2.hasNext(); ) 
            {
                NonThrowableMarker qer = it2.next();
                
                // Markers with a count of zero are passed over whether or not they are flagged.
                if ((qer.getCount() > 0))
                {
                    if (qer.isFlagged())
                    {
                        return true;
                    }
                }
                if (flag != 0)
                {
                    break;
                }
            }
            // no flagged events
            return false;
        }
        return false;
    }

	public Collection<ErrorRecord> getEvents()
    {
        // Without errorEvents the events field itself is returned, not a copy, and it is null if
        // no event was ever added.
        if (errorEvents == null)
        {
            return events;
        }
        
        //combine both views
        ArrayList<ErrorRecord> list = new ArrayList<ErrorRecord>(
                (events != null ? events.size() : 0) + errorEvents.size());

        // The list holds events first, then errorEvents, and is sized to their total so it does
        // not have to grow.
        if (events != null)
        {
            CollectionUtils2.addAll(list, events);
        }
        CollectionUtils2.addAll(list, errorEvents);
        return list;
    }
    
    
    /**
     * @param er Error record to add
     * @param id Identifier stored with a wrapped record
     */
    public void addErrorEvent(ErrorRecord er, String id)
    {
       if (er == null)
        {
            return;
        }
        
        // The null check is repeated inside the lock so that two threads racing here create only
        // one collection.
        if (errorEvents == null)
        {
            synchronized (this)
            {
                if (errorEvents == null)
                {
                    errorEvents = CollectionUtils2.synchronizedCollection(
                            new BoundedHashSet(
                                    2000, strings[1], strings[3]));
                }
            }
        }
        
        // A NonThrowableMarker is stored as it is. When loopFlag is nonzero it is also wrapped
        // below and stored a second time.
        if (er instanceof NonThrowableMarker)
        {
            CollectionUtils2.add(errorEvents, (NonThrowableMarker)er);
            if (AgentFlags.loopFlag == 0)
            {
                return;
            }
        }
        
        // Other records are wrapped with the given id so that every entry in errorEvents is a
        // NonThrowableMarker.
        NonThrowableMarker werr = new WrappedErrorRecord(er, id);
        CollectionUtils2.add(errorEvents, werr);
    }
    
    public void freeze()
    {
        frozen = true;
    }
    
    public void reset()
    {
        events = null;
        errorEvents = null;
        frozen = false;
    }    
    

/**
 * Built once when the class loads, using the two helpers below.
 */
private final static String[] strings = {
    /*  0 */ xorToString(toXorChars("")),
    /*  1 */ xorToString(toXorChars("")),
    /*  2 */ xorToString(toXorChars("")),
    /*  3 */ xorToString(toXorChars("")),
};

// Decodes the obfuscated string constants

private static char[] toXorChars(String s)
{ 
	char[] chars = s.toCharArray();
	// Only a one-character input is changed here. Its single character is later XORed again with
	// the key for index 0 in xorToString.
	if (chars.length == 1)
		chars[0] ^= 0x3b;
	return chars;
}

private static String xorToString(char[] s)
{
	// Each character is XORed with one of five keys, chosen by its index modulo 5. For example,
	// index 7 gives 7 % 5 = 2 and uses 0x20.
	for (int i = 0, l = s.length; l > i; ++i)
	{
		switch (i % 5)
		{
			case 0   :   s[i] ^= 0x14; break;
			case 1   :   s[i] ^= 0x58; break;
			case 2   :   s[i] ^= 0x20; break;
			case 3   :   s[i] ^= 0x49; break;
			default  :   s[i] ^= 0x3b;
		}
	}
	// intern returns the pooled instance, so equal results share one String object.
	return new String(s).intern();
}
}
