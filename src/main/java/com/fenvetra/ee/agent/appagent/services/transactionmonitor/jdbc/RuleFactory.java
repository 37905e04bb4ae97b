/*
 * Static factory for the method-matching rules of the JDBC instrumentation. Some methods return a
 * name match, either exact or by prefix. Others return lists of exact MethodSignature entries.
 * Each list is built fresh on every call, so a caller can change its copy without affecting
 * others.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.ArrayList;
import java.util.List;

/**
 * The JDBC methods the interceptors are bound to, as method matches of the engine.
 */
public final class RuleFactory {
    /**
     * Types are written as Java source names such as java.lang.String, not as descriptors.
     */
    private static final String SQL = "java.lang.String";
    private static final String RESULT_SET = "java.sql.ResultSet";

    private RuleFactory() {
    }

    /** DataSource.getConnection, with or without credentials. */
    static StringMatch createClassRule() {
        // An exact name match covers every overload of getConnection, whatever its parameters.
        return new StringMatch(StringMatchType.EQUALS, "getConnection");
    }

    /** The overloads of a statement method that take the SQL first: (sql), (sql, int), (sql, int[]), (sql, String[]). */
    public static List<MethodSignature> createCallRules(String name, String returnType) {
        // For name execute and return type boolean, this yields four signatures that all take a
        // String first, e.g. execute(String, int) returning boolean.
        List<MethodSignature> rules = new ArrayList<MethodSignature>(4);
        rules.add(new MethodSignature(name, returnType, new String[]{SQL}));
        rules.add(new MethodSignature(name, returnType, new String[]{SQL, "int"}));
        rules.add(new MethodSignature(name, returnType, new String[]{SQL, "int[]"}));
        rules.add(new MethodSignature(name, returnType, new String[]{SQL, "java.lang.String[]"}));
        return rules;
    }

    /** The bind setters of a prepared statement. */
    static StringMatch createQueryRule() {
        // A prefix match: every method whose name starts with set matches, including ones that do
        // not take a bind value, e.g. setFetchSize.
        return new StringMatch(StringMatchType.STARTSWITH, "set");
    }

    /** The methods of a statement that hand out a result set. */
    public static List<MethodSignature> createReturnRule() {
        List<MethodSignature> rules = new ArrayList<MethodSignature>(2);
        // Both take no arguments, which is expressed by the empty type array.
        rules.add(new MethodSignature("getResultSet", RESULT_SET, new String[0]));
        rules.add(new MethodSignature("getGeneratedKeys", RESULT_SET, new String[0]));
        return rules;
    }

    /** Adding to a statement's batch. */
    static StringMatch createStartRule() {
        return new StringMatch(StringMatchType.EQUALS, "addBatch");
    }

    /** Running a statement's batch. */
    static StringMatch createEndRule() {
        return new StringMatch(StringMatchType.EQUALS, "executeBatch");
    }

    /** Ending a connection's transaction with its work kept. */
    static StringMatch transactionMethods() {
        return new StringMatch(StringMatchType.EQUALS, "commit");
    }

    /** Ending a connection's transaction with its work undone. */
    static StringMatch transactionEndMethods() {
        // An exact name match also covers the rollback overload that takes a Savepoint.
        return new StringMatch(StringMatchType.EQUALS, "rollback");
    }
}
