/*
 * A fluent builder: each with-method sets one field and returns the same builder, and build
 * creates a BoundedCache with strong keys and strong values. If nothing is set, the bound is 1000
 * entries and the option set is empty; group and name only feed the debug line.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.collections.BoundedCache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import org.apache.log4j.Logger;

import java.util.EnumSet;

/**
 * Builds a {@link BoundedCache} (a cache evicting its oldest entries beyond its maximum size), labelled by group and
 * name in the agent's log.
 */
public class CacheBuilder {

    private static final Logger logger = Logger.getLogger(CacheBuilder.class);
    private static final int DEFAULT_MAX_SIZE = 1000;

    private EnumSet<ConcurrentReferenceHashMap.Option> options = EnumSet.noneOf(ConcurrentReferenceHashMap.Option.class);
    private int maxSize = DEFAULT_MAX_SIZE;
    private String group;
    private String name;

    public CacheBuilder withOptions(EnumSet<ConcurrentReferenceHashMap.Option> options) {
        // The set is kept as given, not copied, so changing it before build changes the options
        // used.
        this.options = options;
        return this;
    }

    public CacheBuilder withMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public CacheBuilder withGroup(String group) {
        this.group = group;
        return this;
    }

    public CacheBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public <K, V> BoundedCache<K, V> build() {
        if (logger.isDebugEnabled()) {
            logger.debug(group + '/' + name + ": cache of at most " + maxSize + " entries " + options);
        }
        return new BoundedCache<K, V>(maxSize, ConcurrentReferenceHashMap.ReferenceType.STRONG,
                ConcurrentReferenceHashMap.ReferenceType.STRONG, options);
    }
}
