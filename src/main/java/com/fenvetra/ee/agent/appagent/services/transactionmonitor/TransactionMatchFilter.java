/*
 * Acts as a class filter for bytecode weaving whose decision is handed to its
 * TransactionDefinitionSet, which receives this filter and can read its four include and exclude
 * lists. Equality and hashing use only those four lists, not the definition set. Two filters built
 * from different sets with the same lists therefore compare equal and collide in hash-based
 * collections.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciClassContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;
import java.util.Objects;

/**
 * The include and exclude lists of a {@link TransactionDefinitionSet}, as the parent criterion of its bindings: a
 * class is woven only when the set's rules accept it against these lists.
 */
public class TransactionMatchFilter extends AbstractClassFilter {

    /**
     * Package-private fields stored as given, with no copy, so a caller that keeps and mutates one
     * of these lists changes this filter's equals and hashCode results.
     */
    final List<StringMatch> includes;
    final List<StringMatch> includeMethods;
    final List<StringMatch> excludes;
    final List<StringMatch> excludeMethods;
    private final TransactionDefinitionSet definitions;

    TransactionMatchFilter(TransactionDefinitionSet definitions, List<StringMatch> includes, List<StringMatch> includeMethods,
                           List<StringMatch> excludes, List<StringMatch> excludeMethods, AbstractClassFilter parent) {
        this.definitions = definitions;
        this.includes = includes;
        this.includeMethods = includeMethods;
        this.excludes = excludes;
        this.excludeMethods = excludeMethods;
        setParent(parent);
    }

    @Override
    public boolean matches(BciClassContext context) {
        return definitions.matches(context, this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TransactionMatchFilter)) {
            return false;
        }
        TransactionMatchFilter f = (TransactionMatchFilter) o;
        return Objects.equals(includes, f.includes) && Objects.equals(includeMethods, f.includeMethods)
                && Objects.equals(excludes, f.excludes) && Objects.equals(excludeMethods, f.excludeMethods);
    }

    @Override
    public int hashCode() {
        // Objects.hash runs over the same four lists that equals compares, so equal filters always
        // give equal hashes.
        return Objects.hash(includes, includeMethods, excludes, excludeMethods);
    }

    @Override
    public String toString() {
        return "includes " + includes + ' ' + includeMethods + ", excludes " + excludes + ' ' + excludeMethods;
    }
}
