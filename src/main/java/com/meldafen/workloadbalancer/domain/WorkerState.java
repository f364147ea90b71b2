/*
 * Bundles a worker's load metric with the set of items it works on, storing the given set
 * reference.
 */
package com.meldafen.workloadbalancer.domain;

import java.util.Set;

public class WorkerState<W> {

    final public LoadMetric loadMetric;
    final public Set<W> workSet;

    public WorkerState(LoadMetric loadMetric, Set<W> workSet) {
        this.loadMetric = loadMetric;
        this.workSet = workSet;
    }
}
