/*
 * Locates a work item by its holding worker and item id; equality covers both fields, so addresses
 * act as keys.
 */
package com.meldafen.workloadbalancer;

import com.meldafen.workloadbalancer.domain.WorkerId;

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
