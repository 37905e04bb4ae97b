/*
 * Names one entity by its type and numeric id; a caller can give the type alone, which leaves the
 * id at 0, or give both, and the setters can fill either one later. There are no getters.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;

public class EntityDefinition {

    private long entityId;
    private EntityType entityType;

    public EntityDefinition() {
    }

    public EntityDefinition(EntityType entityType) {
        this.entityType = entityType;
    }

    public EntityDefinition(EntityType entityType, long entityId) {
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }
}
