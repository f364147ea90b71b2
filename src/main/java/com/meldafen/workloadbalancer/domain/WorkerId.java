package com.meldafen.workloadbalancer.domain;

import java.util.UUID;

import lombok.EqualsAndHashCode;

/**
 * Names a worker. toString() gives the bare id, which is also the worker's node name, so
 * new WorkerId(nodeName) equals the id the node was written under.
 */
@EqualsAndHashCode
public class WorkerId {

    final public String id;

    public WorkerId(String id) {
        this.id = id;
    }

    public static WorkerId newWorkerId() {
        return new WorkerId(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return id;
    }
}
