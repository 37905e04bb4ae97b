/*
 * Builds, per instance, five fixed groups of JDBC method signatures from RuleFactory and from
 * local lists of methods with no arguments. join combines the SQL-first statement group with any
 * other group. Each Group keeps an unmodifiable view of its list and turns it into a MatcherBase
 * through MethodDescriptorFactory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatcherBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptorFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.RuleFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The groups of JDBC methods the dynamic monitor's rule sets bind on a statement class they discover: each group as
 * method signatures (for a rule on one class) or as a method matcher (for a rule on any class).
 */
public final class JdbcRuleGroups {

    private static final String RESULT_SET = "java.sql.ResultSet";

    /** One group of JDBC methods. */
    public static final class Group {

        private final List<MethodSignature> signatures;

        Group(List<MethodSignature> signatures) {
            // Wraps the list without copying it, so the given list must not change afterwards; the
            // lists built in this class are never changed.
            this.signatures = Collections.unmodifiableList(signatures);
        }

        public List<MethodSignature> signatures() {
            return signatures;
        }

        public MatcherBase matcher() {
            // Builds a new matcher on every call, so callers that use it often should keep the
            // result.
            return MethodDescriptorFactory.create(signatures);
        }
    }

    /**
     * Twelve signatures: the four SQL-first overloads each of execute, executeQuery and
     * executeUpdate.
     */
    private final Group statements = new Group(sqlFirst());
    /**
     * Names and return types are paired by index: execute returns boolean, executeQuery returns
     * ResultSet and executeUpdate returns int.
     */
    private final Group preparedStatements = new Group(noArgs(new String[]{"execute", "executeQuery", "executeUpdate"},
            new String[]{"boolean", RESULT_SET, "int"}));
    /**
     * The same two signatures as RuleFactory.createReturnRule: getResultSet and getGeneratedKeys.
     */
    private final Group calls = new Group(RuleFactory.createReturnRule());
    private final Group batches = new Group(noArgs(new String[]{"executeBatch"}, new String[]{"int[]"}));
    /**
     * Only addBatch with no arguments; addBatch(String) is not in this group.
     */
    private final Group exitCalls = new Group(noArgs(new String[]{"addBatch"}, new String[]{"void"}));

    /** Statement methods that take the SQL first. */
    public Group statements() {
        return statements;
    }

    /** The execution of a prepared statement (its SQL was given when it was prepared). */
    public Group preparedStatements() {
        return preparedStatements;
    }

    /** The methods that hand out a result set of an executed statement. */
    public Group calls() {
        return calls;
    }

    /** Running a statement's batch. */
    public Group batches() {
        return batches;
    }

    /** Adding a prepared statement's current binds to its batch. */
    public Group exitCalls() {
        return exitCalls;
    }

    /** The statement methods that take the SQL first, together with the methods of the other group. */
    public Group join(Group other) {
        // Works on a copy of the statement signatures, so joining never changes the shared group;
        // e.g. joining batches gives 13 signatures.
        List<MethodSignature> all = new ArrayList<MethodSignature>(statements.signatures());
        all.addAll(other.signatures());
        return new Group(all);
    }

    private static List<MethodSignature> sqlFirst() {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>(RuleFactory.createCallRules("execute", "boolean"));
        signatures.addAll(RuleFactory.createCallRules("executeQuery", RESULT_SET));
        signatures.addAll(RuleFactory.createCallRules("executeUpdate", "int"));
        return signatures;
    }

    private static List<MethodSignature> noArgs(String[] names, String[] returnTypes) {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>();
        // Both arrays must have the same length; a shorter returnTypes array makes this loop throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < names.length; i++) {
            signatures.add(new MethodSignature(names[i], returnTypes[i], new String[0]));
        }
        return signatures;
    }
}
