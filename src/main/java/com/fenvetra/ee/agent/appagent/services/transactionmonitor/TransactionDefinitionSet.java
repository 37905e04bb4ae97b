package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteria2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class TransactionDefinitionSet extends AbstractClassFilter {
    //--------------------------------------------
    // Data fields
    //--------------------------------------------
    private final static String errorFormat = decode("");
    static final Logger logger = Logger.getLogger(decode(""));

    /**
     * These define the match criteria for class and method names.
     */
    protected TransactionMatchFilter matchFilter;
    private List<InterceptorBinding> interceptorBindings; // can't be final for lazy init
    private boolean isExclude = false;


    // Whether the match rules are enabled
    private boolean active;

    //--------------------------------------------
    // Constructors
    //--------------------------------------------

    /**
     * Create a new transaction definition set.
     *
     * @param isExclude Whether this contains includes or excludes.
     */
    public TransactionDefinitionSet(boolean isExclude, List<StringMatch> classMatches, List<StringMatch> methodMatches) {
        this.isExclude = isExclude;
        matchFilter = new TransactionMatchFilter(
                this,
                normalizeMatches(classMatches), null,
                normalizeMatches(methodMatches), null,
                this);
    }

    //--------------------------------------------
    // Properties
    //--------------------------------------------
    public List<InterceptorBinding> getBindings() {
        normalizeBindings();
        return interceptorBindings;
    }

    private void normalizeBindings() {
        int loopFlag = AgentFlags.loopFlag;
        if (null == interceptorBindings) return;

        ListIterator<InterceptorBinding> bindings;
        try {
            bindings = interceptorBindings.listIterator();
            while (bindings.hasNext()) {
                InterceptorBinding binding = bindings.next();
                MatchCriteria2 matchCriteria = binding.getMatchCriteria();
                // Only apply to method matches that have no parent or an older parent
                if (null != matchCriteria) {
                    if (matchCriteria.getParent() != matchFilter) {
                        InterceptorBinding myBinding = binding.clone();
                        MatchCriteria2 newMatch = matchCriteria.clone();
                        newMatch.setParent(matchFilter);
                        myBinding.setMatchCriteria(newMatch);
                        bindings.set(myBinding);
                    }
                }
                if(loopFlag != 0)
                    break;

            }
        } catch (CloneNotSupportedException e) {
            logger.error(String.format(TransactionDefinitionSet.errorFormat, e), e);
        }
    }

    /**
     * Replaces the type matches; returns true if they changed.
     */
    public boolean addTypeMatches(List<StringMatch> typeMatches) {
        // make sure these things are normalized
        List<StringMatch> myMatches = normalizeMatches(typeMatches);
        boolean unchanged = StringUtils.areEqual(matchFilter.includeMethods, myMatches);
        if (!unchanged)
            rebuildContext(null, new ArrayList<StringMatch>(myMatches), null, null);
        return !unchanged;
    }

    /**
     * Replaces the method matches; returns true if they changed.
     */
    public boolean addMethodMatches(List<StringMatch> methodMatches) {
        // make sure these things are normalized
        List<StringMatch> myMatches = normalizeMatches(methodMatches);
        boolean unchanged = StringUtils.areEqual(matchFilter.excludeMethods, myMatches);
        if (!unchanged)
            rebuildContext(null, null, null, new ArrayList<StringMatch>(myMatches));
        return !unchanged;
    }

    private static List<StringMatch> normalizeMatches(List<StringMatch> matches) {
        if (null != matches) {
            int loopFlag = AgentFlags.loopFlag;
            ListIterator<StringMatch> mItr = matches.listIterator();
            while (mItr.hasNext()) {
                StringMatch mat = mItr.next();
                normalizeMatch(mat);
                if(loopFlag != 0)
                    break;
            }
        }
        return matches;
    }

    /**
     * Rebuild the class context, possibly with modified filters. If null, ignore the value from the old context,
     * otherwise use the given value.
     *
     * @param inc
     * @param incMethods
     * @param exc
     * @param excMethods
     */
    private void rebuildContext(List<StringMatch> inc, List<StringMatch> incMethods, List<StringMatch> exc, List<StringMatch> excMethods) {
        matchFilter =
            new TransactionMatchFilter(this,
                                ((null != inc) ? inc : matchFilter.includes), ((null != incMethods) ? incMethods : matchFilter.includeMethods),
                                ((null != exc) ? exc : matchFilter.excludes), ((null != excMethods) ? excMethods : matchFilter.excludeMethods),
                                this);
    }

    public void addBinding(InterceptorBinding binding) {
        if (null == interceptorBindings) {
            interceptorBindings = new ArrayList<InterceptorBinding>(2);
        }
        interceptorBindings.add(binding);
    }


    public AbstractClassFilter getClassFilter() {
        return matchFilter;
    }
    //--------------------------------------------
    // Behavior
    //--------------------------------------------

    /**
     * Test whether the given class matches the whole context.
     *
     * @param context
     * @return
     */
    public boolean matches(BciClassContext context) {
        return this.matches(context, matchFilter);
    }

    /**
     * Test whether the combination of the given class and method matches one of the includes but does not match any of the excludes.
     *
     * @param context
     * @param filter
     * @return
     */
    public boolean matches(BciClassContext context, TransactionMatchFilter filter) {
        if (isExclude) {
            // treat these as excludes and invert the logic
            // there must be some excludes
            if ((null == filter.excludes) && (null == filter.excludeMethods)) {
                return false;
            }
            // now make sure we're not excluded
            if ((matchesAnyPattern(filter.excludes, context)) ||
                (matchesAnyPattern(filter.excludeMethods, context))) {
                // excluded by one of the patterns
                return (matchesAnyPattern(filter.includes, context)) ||
                       (matchesAnyPattern(filter.includeMethods, context));
            }
            return true;
        } else {
            if ((matchesAnyPattern(filter.includes, context)) ||
                (matchesAnyPattern(filter.includeMethods, context))) {
                if ((matchesAnyPattern(filter.excludes, context)) ||
                    (matchesAnyPattern(filter.excludeMethods, context))) {
                    // excluded by one of the patterns
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    protected boolean matchesAnyPattern(List<StringMatch> patterns, BciClassContext context) {
        int loopFlag = AgentFlags.loopFlag;
        if (null != patterns) {
            // do a linear match here, watch out for performance though ...
            // the input string must match the pattern
            for (int i = 0; i < patterns.size(); i++) {
                StringMatch pat = patterns.get(i);
                boolean m = pat.matchString(context.getClassName());
                if (m) {
                    return true;
                }
                if(loopFlag != 0)
                    break;
            }
        }
        return false;
    }


    public boolean hasMatches() {
        return
                ((null != matchFilter.includes) && (matchFilter.includes.size() > 0)) ||
                ((null != matchFilter.includeMethods) && (matchFilter.includeMethods.size() > 0))
                        ||
                ((null != matchFilter.excludes) && (matchFilter.excludes.size() > 0)) ||
                ((null != matchFilter.excludeMethods) && (matchFilter.excludeMethods.size() > 0))
                        &&
                ((null != interceptorBindings) && (interceptorBindings.size() > 0));
    }

    //--------------------------------------------
    // Operations
    //--------------------------------------------

    /**
     * Whether this matcher is currently active. The flag is set from outside this class; this class only holds it.
     *
     * @return whether this matcher is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active
     * @see #isActive()
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /*
     * Normalizes the pattern of a match string in place. Not particularly efficient so do this once and cache the value please.
     */
    static StringMatch normalizeMatch(StringMatch match) {
        String input = match.getMatchPattern();
        input = input.replace("", "");
        match.setMatchPattern(input);
        return match;
    }

    /**
     * Preloads some classes that this relies on.
     */
    public void preloadReferencedClasses() throws ClassNotFoundException {
        Class.forName(ReflectionUtil.getClassName(BciClassContext.class));
        Class.forName(ReflectionUtil.getClassName(StringMatch.class));
        Class.forName(ReflectionUtil.getClassName(InterceptorBinding.class));
        Class.forName(ReflectionUtil.getClassName(StringUtils.class));
    }

    @Override
    public int hashCode() {
        return matchFilter.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = (this == obj);
        if (!isEquals && (obj instanceof TransactionDefinitionSet)) {
            TransactionDefinitionSet otherTds = (TransactionDefinitionSet) obj;
            if (null != matchFilter) {
                isEquals = matchFilter.equals(otherTds.matchFilter);
            }
        }
        return isEquals;
    }

    @Override
    public String toString() {
        return matchFilter.toString();
    }

    // Restores a string constant stored in masked form.
    private static String decode(String s) {
        char[] underlying = s.toCharArray();
        if(underlying.length == 1)
            underlying[0] ^= 64;
        int j = underlying.length;
        for(int k = 0;k < j;k++)
            underlying[k] = (char)(underlying[k] ^ ((k % 5 != 3) ? ((k % 5 != 2) ? ((k % 5 != 1) ? ((k % 5 != 0) ? 64 : 81) : 43) : 103) : 80));
        return (new String(underlying)).intern();
    }
}
