/*
 * Lets a holder take extra fields in batches through addExtraFields and give them back through
 * getExtraFields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExtraField;

import java.util.List;

/** Something that carries extra named fields for the snapshot it ends up in. */
public interface ExtraFieldsHolder {

    void addExtraFields(List<ExtraField> fields);

    List<ExtraField> getExtraFields();
}
