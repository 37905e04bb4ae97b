/*
 * A single test applied to an intercepted object, given a logger for reporting what it reads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import org.apache.log4j.Logger;

/** A test of an intercepted Scala object, reading its members by reflection (ClassNameChecker). */
interface ObjectCheck {
    boolean matches(Logger logger, Object object);
}
