package com.meldafen.workloadbalancer.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class WorkManagerConfig {
    /**
     * These defaults hold for both the no-arg constructor and the builder's unset fields.
     */
    @Builder.Default
    public int runIntervalMs = 2000;
    @Builder.Default
    public int maxRebalanceTransfersPerRun = 5;
    @Builder.Default
    public float maxRebalanceTransfersPartPerRun = 0.01f;
}
