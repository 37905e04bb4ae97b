/*
 * Holds a thread-safe set of business transaction ids in a HashSet guarded by a
 * ReentrantReadWriteLock. Reads share the read lock and additions take the write lock. Ids are
 * only ever added, each new one is logged once, and readers get copies rather than the live set.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class LockedIdSet
{
	private final Set<Long> idSet = new HashSet<Long>();
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();
	private static final String MESSAGE = decodeMessage("");



	public void addId(Long btId)
	{
		writeLock.lock();
		try {
			// containsId takes the read lock while the write lock is held, which
			// ReentrantReadWriteLock allows for the same thread. The check and the add are one
			// step, so a duplicate is neither added nor logged.
			if (! this.containsId(btId)) {
				this.idSet.add(btId);
				HotspotService.getLogger().info(MESSAGE + btId + "");
			}
		} finally {
			writeLock.unlock();
		}
	}

	public void addAllIds(Set<Long> ids)
	{
		boolean loopFlag = AgentFlags.flowFlag;
		// Each id takes the lock separately, so a reader may see only part of a batch.
		for (Long aBTId : ids) {
			this.addId(aBTId);
			if (loopFlag)
				break;
		}
	}

	public boolean containsId(Long btId)
    {
        this.readLock.lock();
        try {
            return this.idSet.contains(btId);
        }
        finally {
            this.readLock.unlock();
        }
    }

    public Set<Long> copyIds() {
        this.readLock.lock();
        try {
            return new HashSet<Long>(this.idSet);
        } finally {
            this.readLock.unlock();
        }
    }

	LockedIdSet()
	{
	}

	private static String decodeMessage(String messageToDecode)
	{
		char[] encodedChars;
		{
			encodedChars = messageToDecode.toCharArray();
			int i = 0;
			char[] charArray = encodedChars;
			// XORs each character with one of five key values chosen by its position modulo 5,
			// then interns the string.
			for (int toDecodeLength = encodedChars.length; i < toDecodeLength; ++i) {
				char[] chars = charArray;
				int n = i;
				char c = chars[n];
				int n2;
				switch (i % 5) {
					case 0: {
						n2 = 38;
						break;
					}
					case 1: {
						n2 = 46;
						break;
					}
					case 2: {
						n2 = 40;
						break;
					}
					case 3: {
							n2 = 71;
						break;
					}

					default: {
						n2 = 42;
						break;
					}
				}
				chars[n] = (char) (c ^ n2);
			}
		}
		return new String(encodedChars).intern();
	}


}
