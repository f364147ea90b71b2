/*
 * Pairs a work item with the worker that holds it; the Lombok-generated equality compares both
 * fields.
 */
package com.meldafen.workloadbalancer.domain;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class WorkItemAddress<W> {

    final public WorkerId workerId;
    final public W workItemId;

    public WorkItemAddress(WorkerId workerId, W workItemId) {
        this.workerId = workerId;
        this.workItemId = workItemId;
    }
}
