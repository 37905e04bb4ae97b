package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.util.BoundedCacheMap;
import org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;

/**
 * Bounded snapshot cache.
 * 
 * Each incoming snapshot's key is mapped into a cache slot of which there are
 * a bounded number.  The cache slot can store a bounded number of snapshots.
 * 
 */
public class BoundedSnapshotCache extends AbstractSnapshotSink {
	private final static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

	public final static int DEFAULT_CAPACITY = 30;

	public final static int DEFAULT_RECORD_LIMIT = 170;
	
	public final static int DEFAULT_MIN_COUNT = 3;
	
	public final static int DEFAULT_STEP = 1;

	public final static boolean DEFAULT_AUTO_RESIZE = true;
	
	/** Record ID => Snapshot slot index map */
	Map<Long, Integer> indexByKey = new BoundedCacheMap<Long, Integer>(500, messages[0], messages[1]);

	/** Bounded cache slots */
	CacheSlot[] slots;

	/** Allocated cache slots within current time window */
	private int assigned = 0;
	private int rejected = 0;
	private int recorded = 0;
	private boolean autoResize = false;

	private final CacheConfig primaryConfig;

	CacheConfig activeConfig;

	CacheSlot[] getSlots() {
		return slots;
	}

	public BoundedSnapshotCache() {
		this(DEFAULT_CAPACITY, DEFAULT_MIN_COUNT, DEFAULT_RECORD_LIMIT, DEFAULT_STEP, DEFAULT_AUTO_RESIZE);
	}

	public BoundedSnapshotCache(int capacity, int minCount, int maxCount, int step, boolean autoResize) {
		super(logger);

		primaryConfig = new CacheConfig(this, capacity, minCount, maxCount, step);
		activeConfig = new CacheConfig(this, capacity, minCount, maxCount, step);
		this.autoResize = autoResize;
		rebuildSlots();
	}

	/**
	 * Slot scheme has changed, rebuild the slots.
	 * Don't call this unless it is safe.
	 */
	private void rebuildSlots() {
		logger.info(messages[10] + activeConfig);
		slots = new CacheSlot[activeConfig.cacheSize + activeConfig.adaptableRecords];
		for (int ii = 0; ii < activeConfig.cacheSize; ii++) {
			slots[ii] = new CacheSlot(this, activeConfig.rememberedSize);
		}
		for (int ii = activeConfig.cacheSize; ii < activeConfig.cacheSize + activeConfig.adaptableRecords; ii++) {
			slots[ii] = new CacheSlot(this, activeConfig.adaptableSize);
		}
	}


	/**
	 * Records the given snapshot.  If the snapshot is not recorded, then
	 * the new snapshot is simply discarded.
	 */
	@Override
	public boolean add(Snapshot snapshot) {
		synchronized (this) {
			boolean allocated = true;
			long snapshotKey = snapshot.getKey();

			Integer slotIndex = indexByKey.get(snapshotKey);
			if (slotIndex == null) {
				if (assigned < activeConfig.capacity) {
					slotIndex = assigned++;
					indexByKey.put(snapshotKey, slotIndex);
				}
				else {
					allocated = false;
				}
			}

			boolean recorded = allocated && slots[slotIndex].add(snapshot);

			if (recorded) {
				this.recorded++;
			}
			else {
				rejected++;
				recordMetrics(snapshot, false);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(messages[2] + recorded + 
					   messages[4] + snapshotKey +
					   messages[3] + snapshot.getTime() + "");
			}

			return recorded;
		}
	}


	/**
	 * Drains a configurable linear group of slots.
	 */
	@Override
	public java.util.ArrayList<Snapshot> drain(int maxcount) {
		java.util.ArrayList<Snapshot> snapshots = null;

		synchronized (this) {
			snapshots = new java.util.ArrayList<Snapshot>();
			for (int ii = 0; snapshots.size() < maxcount && ii < activeConfig.rememberedSize; ii++) { 
				for (int jj = 0; jj < (maxcount > slots.length ? slots.length : maxcount); jj++) {
					Snapshot snapshot = slots[jj].poll();
					if (snapshot != null) { snapshots.add(snapshot); }
				}
			}

			// check for resizing after drain
			int currentCacheSize = indexByKey.size();
			final CacheConfig currentConfig = activeConfig;
			final CacheSlot[] prevSlots = slots;

			if (autoResize && recordSize(currentCacheSize)) {
				logger.info(messages[7] + com.fenvetra.ee.util.string.StringUtils.join(recentSizes));
				resize(maxRecordedSize());
			}
			
			// drain slots and re-distribute snapshots
			int drained = drainSlots(maxcount, currentConfig, prevSlots);			

			if (drained > 0 && logger.isDebugEnabled()) {
				logger.debug(messages[6] + snapshots.size() + messages[5] + drained + messages[8]);
			}
		}

		return snapshots;
	}
	
	
	/**
	 * Drain all slots, then shuffle all down by one.
	 */
	int drainSlots(int maxcount, final CacheConfig prevConfig, final CacheSlot[] prevSlots) {
		// drain older slots first
		int drained = 0;
		indexByKey.clear();
		assigned = 0;
		recorded = 0;
		rejected = 0;
		for (int jj = 0; jj < (maxcount > prevSlots.length ? prevSlots.length : maxcount); jj++) {
			prevSlots[jj].clear();
		}

		// shuffle the rest down by one
		int jj = maxcount > prevSlots.length ? prevSlots.length : maxcount;
		while (jj < prevConfig.capacity) {
			Snapshot snapshot = prevSlots[jj].poll();
			if (snapshot == null) { break; }
			prevSlots[jj].clear();
			add(snapshot);	// NOTE: kludge -- add can change assigned, recorded, and rejected
			drained++;
			jj++;
		}

		// drain the rest of the slots
		for (jj++; jj < prevConfig.cacheSize; jj++) {
			prevSlots[jj].clear();
		}
		
		return drained;
	}


	/**
	 * Adapt to the new cache size, only affects adaptable slots.
	 */
	void resize(int recordCount) {
		Arrays.fill(recentSizes, -1);	// clear the size history
		recentIndex = recentCount = 0;
		
		if (recordCount == 0) { return; }
		if (recordCount < 10) { recordCount = 10; }
		int adaptableRecords = (primaryConfig.recordLimit - 10) / recordCount;
		CacheConfig newConfig = null;
		if (adaptableRecords < primaryConfig.rememberedSize) {
			newConfig = primaryConfig.toFixedConfig();
		} 
		else {
			newConfig = new CacheConfig(this, recordCount, adaptableRecords, primaryConfig.recordLimit - recordCount * adaptableRecords, 1);
			if (recordCount > primaryConfig.cacheSize) {
				newConfig = primaryConfig.toFixedConfig();				
			} 
		}
		if (newConfig != null && !newConfig.equals(activeConfig)) {
			logger.info(messages[12] + activeConfig + messages[11] + newConfig);
			activeConfig = newConfig;
			rebuildSlots();
		}
	}
	
	/** record the history of the last N sizes before resizing */
	private final int [] recentSizes = new int [12];  
	private int recentIndex = 0;
	private int recentCount = 0;

	private static final String[] messages = {xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars("")),
			xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

	/**
	 * Return whether history is full. If it is full, then check for resize.
	 * History is always FIFO contiguous *then* wrap
	 */
	private boolean recordSize(int size) {
		if (size == 0) { return false; }
		recentSizes[recentIndex++] = size;
		if (recentIndex >= recentSizes.length) {
			recentIndex = 0;
		}
		if (recentCount < recentSizes.length) { recentCount++; }
		logger.debug(messages[9] + recentCount);
		return recentCount >= recentSizes.length;
	}
	

	private int maxRecordedSize() {
		int size = recentSizes[0];
		for (int ii = 1; ii < recentSizes.length; ii++) {
			if (size < recentSizes[ii]) { size = recentSizes[ii]; }
		}
		return size;
	}

	// XOR-decodes an encoded string constant, first step
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x14;
		}
		return chars;
	}

	// XOR-decodes an encoded string constant, second step
	private static String xorDecode(char[] chars) {
		for (int ii = 0; ii < chars.length; ii++) {
			int key;
			switch (ii % 5) {
				case 0: key = 88; break;
				case 1: key = 69; break;
				case 2: key = 8; break;
				case 3: key = 121; break;
				default: key = 20; break;
			}
			chars[ii] = (char) (chars[ii] ^ key);
		}
		return new String(chars).intern();
	}
}
