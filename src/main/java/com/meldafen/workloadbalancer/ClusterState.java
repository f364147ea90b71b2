/*
 * Maps each worker id to its load metric and work set, in a concurrent map.
 */
package com.meldafen.workloadbalancer;

import com.meldafen.workloadbalancer.domain.WorkerId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterState<W> {
    public final Map<WorkerId, WorkerState<W>> workersState = new ConcurrentHashMap<>();
}
