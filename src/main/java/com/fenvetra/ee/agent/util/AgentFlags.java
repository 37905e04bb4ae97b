/*
 * Keeps process-wide mutable switches as plain static fields, next to three pure tests on exit
 * point types. The fields hold no logic of their own: any class may read or write them, and a
 * value set by one caller is what every other caller then sees. The three tests only compare the
 * given type by reference, so they keep no state and accept null.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Shared switch fields that the agent's classes test in their control flow. Each field keeps its default (false or 0)
 * unless a caller sets it; the callers read the booleans as conditions and the ints as counters or modes. The class
 * also holds the tests on exit point types that the exit call monitors and the snapshots share.
 */
public final class AgentFlags {

    /**
     * These booleans are neither volatile nor final, and nothing here synchronizes them. A write
     * from one thread is therefore guaranteed to be seen by another only through some other
     * happens-before edge, such as a shared lock. Several names differ only in case or wording
     * (CONTROL_FLAG and controlFlag, SINGLE_PASS and singlePass), but each is a separate field, so
     * setting one never changes the other.
     */
    public static boolean stateToggle, ALTERNATE_FLOW, CONTROL_FLAG, SINGLE_PASS, This, _debugDiagnosisLog, active, altFlow;
    public static boolean altMode, alternate, alternateBranch, alternateFlow, alternatePath, bindingCheck;
    public static boolean booleanFlag, branchFlag, branchSwitch, breakEarly, breakLoops, breakNodeLoop;
    public static boolean breakPropertyLoop, bypass, checkFlag, checkerFlag, checksEnabled, compactMode;
    public static boolean continueAfterError, continueLogging, continueProcessing, controlFlag, controlFlowToggle;
    public static boolean controlToggle, correlationHeaderFlag, countCalls, countEnabled, countFlow, counting;
    public static boolean countingEnabled, cqlFlag, debugEnabled, debugFlag, enabled, enabledFlag, errorReported;
    public static boolean errorReportingEnabled, exitFlag, exitFlowGuard, extraLogging, fallThroughFlag;
    public static boolean fallbackEnabled, flag, flagState, flipBranchFlag, flipEnabled, flipFlag, flipState;
    public static boolean flipSwitch, flipped, flowEnabled, flowFlag, flowFlagToggle, flowGuard, flowToggle;
    public static boolean forceFallback, guard, guardEnabled, guardFlag, guardMode, guardToggle, haltFlag, halted;
    public static boolean hashCodeFlag, idFlag, installGuard, inverseFlag, jumpFlag, legacyMode, lookupFlag;
    public static boolean loopBreakFlag, loopGuard, mapState, matchingFlag, monitorServiceFlag, namingFlag, pending;
    public static boolean perfTraceLogEnabled, pf, primary, propertyCheck, rawMods, remotingFlag, ruleFlag, se;
    public static boolean secondary, secondaryControlFlag, setupFlag, singlePass, singleStep, skipRest;
    public static boolean socketRecordFlag, stateFlag, stopAfterFirstRule, stopDerivedMetricLoops, stopFlag;
    public static boolean stopJmxOperationLoops, stopLoops, strictMode, switchState, switched, syncFlag, toggle;
    public static boolean toggleAllowed, toggleBranchFlag, toggleEnabled, toggleFlag, toggleFlags, toggleFlowFlag;
    public static boolean toggleLoopFlags, toggleState, toggleSwitch, toggled, traceEnabled, traceFlag, traceMode;
    public static boolean turboGuard, valueFlag, verbose, weFlag;

    /**
     * The ints start at 0 and nothing here bounds them. ++ on them is a plain read then write
     * rather than one atomic step, and a count past Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public static int ENABLED_FLAG, MODE, accessCounter, asyncFlag, auxGuard, branchCount, branchCounter;
    public static int branchGuard, branchMode, breakCount, breakFlag, callCount, checkCount, collectorFlag;
    public static int controlCounter, controlFlow, controlFlowFlag, controlFlowLevel, counter, counterFlag;
    public static int debugCounter, debugLevel, debugState, diagnosticsMode, discoveryFlag, entryPointGuard;
    public static int exitCounter, flagCount, flagCounter, flagValue, flowCounter, flowGuardLevel, flowLevel;
    public static int flowMode, flowSelector, flowState, guardCount, guardCounter, handleLookupFlag, hitCount;
    public static int injectMode, instanceCounter, instrumentationCount, instrumenterFlag, intFlag, interceptFlag;
    public static int interceptionFlag, iterationGuard, level, loopCount, loopFlag, loopMode, loopSelector;
    public static int matcherFlowCounter, mode, modeFlag, monitorFlag, paramLoopFlag, passCount, primaryFlag, rd;
    public static int reflectionCheck, registrarCount, reportingFlag, reportingMode, requestCounter, resolveMode;
    public static int retransformState, secondaryFlag, serviceGuard, snapshotMode, state, stateCounter;
    public static int stopCounter, toggleCount, uriCounter;

    /** Whether calls of this type run SQL (JDBC or another database). */
    public static boolean isSqlType(TransactionExitPointType type) {
        // Exactly two types count as SQL; null or any other type gives false.
        return type == TransactionExitPointType.JDBC || type == TransactionExitPointType.DB;
    }

    /** Whether calls of this type complete asynchronously: their snapshot call stays on the calling frame. */
    public static boolean isSkipped(TransactionExitPointType type) {
        // Only CUSTOM_ASYNC is skipped; null gives false.
        return type == TransactionExitPointType.CUSTOM_ASYNC;
    }

    /** Whether calls of this type are synchronous, timed and counted against the snapshot's limits. */
    public static boolean isTrackedExitPointType(TransactionExitPointType type) {
        // Defined as the exact negation of isSkipped, so every type but CUSTOM_ASYNC, null
        // included, is tracked. A type added to isSkipped drops out of tracking with no change
        // here.
        return !isSkipped(type);
    }

    /**
     * The private constructor means the class is never instantiated and every member is used
     * statically.
     */
    private AgentFlags() {
    }
}
