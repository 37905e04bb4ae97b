/*
 * A method filter that decides which methods qualify for instrumentation. A method qualifies when
 * its descriptor has the expected prefix and it passes ExcludedClassFilter, the exact exclusion
 * list and the regex exclusion list. Both lists live in AtomicReferences shared with the creator.
 * Each check therefore reads whatever lists are installed at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciInstrumentationPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodFilter;
import com.fenvetra.ee.agent.util.AgentFlags;

class BackendMatchFilter extends MethodFilter {
    /**
     * The holders are supplied by the constructor's caller. This filter only reads them, through
     * get(), on every call to isEligible.
     */
    private final AtomicReference<List<String>> excludedNames;
    private final AtomicReference<List<String>> excludedTypes;
    private final ExcludedClassFilter nameFilter;
    final TransactionMonitorService4 owner;
    
    public BackendMatchFilter(TransactionMonitorService4 monitor, AtomicReference names, AtomicReference types) {
        super();
    	owner = monitor;
        // The name filter is built from the same owning service that is stored in owner.
        nameFilter = new ExcludedClassFilter(owner);
        excludedNames = names;
        excludedTypes = types;
    }
    
    private static final String key;
    
    static {
    	final String decoded = ( "" ).intern();
    	key = decoded;
    }
    
    /**
     * Checks run from cheapest to most costly: descriptor prefix, then nameFilter, then exact
     * matches in excludedTypes, then regex matches in excludedNames. For example, with
     * excludedTypes ["close"] the name "close" returns false at the third step, before any regex
     * is compiled.
     */
    public boolean isEligible(String name, String descriptor) {
    	final int guard = AgentFlags.loopMode;
        if (!descriptor.startsWith(key)) {
            return false;
        }
        if (!nameFilter.acceptsName(name)) {
            return false;
        }
        if (excludedTypes.get().size() > 0) {
            Iterator iterator = excludedTypes.get().iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                String excludedType = (String) iterator.next();
                if (excludedType.equals(name)) {
                    return false;
                }
            } while (guard == 0);
        }
        if (excludedNames.get().size() > 0) {
            Iterator iterator = excludedNames.get().iterator();
            String pattern;
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                pattern = (String) iterator.next();
                // String.matches compiles the pattern on every call and must match the whole name,
                // not a substring. A malformed pattern throws PatternSyntaxException out of
                // isEligible.
                if (name.matches(pattern)) {
                    return false;
                }
            } while (guard == 0);

        }

        return true;
    }
    
    /**
     * The access flags are ignored, so eligibility depends only on name and descriptor.
     */
    @Override
    public boolean matchesMethod(String name, String descriptor, int access) {
        return isEligible(name, descriptor);
    }
    
    /**
     * Class.forName loads and initializes both BCI SPI classes. It throws ClassNotFoundException
     * if either cannot be found from this class's loader.
     */
    public void loadTypes() throws ClassNotFoundException {
        Class.forName(BciClassContext.class.getName());
        Class.forName(BciInstrumentationPoint.class.getName());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendMatchFilter that = (BackendMatchFilter) o;

        // AtomicReference keeps Object's identity equals. Two filters are therefore equal only
        // when they share the very same holder objects, whatever lists those hold. owner and
        // nameFilter are not compared.
        if (excludedNames != null ? !excludedNames.equals(that.excludedNames) : that.excludedNames != null)
            return false;
        if (excludedTypes != null ? !excludedTypes.equals(that.excludedTypes) : that.excludedTypes != null)
            return false;

        return true;
    }

    
    @Override
    public int hashCode() {
        // Uses the holders' identity hash codes, which keeps hashCode consistent with equals.
        int result = excludedNames != null ? excludedNames.hashCode() : 0;
        result = 31 * result + (excludedTypes != null ? excludedTypes.hashCode() : 0);
        return result;
    }
}
