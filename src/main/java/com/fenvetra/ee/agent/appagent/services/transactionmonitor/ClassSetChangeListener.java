/*
 * Callback interface that receives a group's name together with its set of class names after that
 * group changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Set;

/**
 * Told when a named group of classes (for instance the servlet classes an application declares) changes.
 */
public interface ClassSetChangeListener {

    void onClassSetChanged(String groupName, Set<String> classNames);
}
