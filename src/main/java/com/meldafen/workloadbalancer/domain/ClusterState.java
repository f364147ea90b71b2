/*
 * Keeps each worker's state in a concurrent map keyed by worker id, and merges every worker's work
 * set into one set of items in work.
 */
package com.meldafen.workloadbalancer.domain;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterState<W> {

    public final Map<WorkerId, WorkerState<W>> workersState = new ConcurrentHashMap<>();

    /**
     * Builds a new set on each call, so an item held by several workers appears once.
     */
    public Set<W> getItemsInWork() {
        Set<W> itemsInWork = new HashSet<>();
        workersState.values().forEach(workerState -> itemsInWork.addAll(workerState.workSet));
        return itemsInWork;
    }
}
