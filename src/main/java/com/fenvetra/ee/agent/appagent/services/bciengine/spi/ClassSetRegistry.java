/*
 * Maps a group name to listeners; InterceptorBinding.setDynamicPropertyName names the group whose
 * listeners hear of a binding's classes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ClassSetChangeListener;

/** Named groups of classes (the servlet classes an application declares...) and who is told when one changes. */
public interface ClassSetRegistry {

    void addListener(String groupName, ClassSetChangeListener listener);
}
