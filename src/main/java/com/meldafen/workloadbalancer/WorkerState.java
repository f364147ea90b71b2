/*
 * Bundles one worker's load metric with the set of work items it holds.
 */
package com.meldafen.workloadbalancer;

import java.util.Set;

public class WorkerState<W> {

    public final LoadMetric loadMetric;
    public final Set<W> workSet;

    public WorkerState(LoadMetric loadMetric, Set<W> workSet) {
        this.loadMetric = loadMetric;
        this.workSet = workSet;
    }
}
