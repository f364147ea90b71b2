package com.meldafen.workloadbalancer.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
public class WorkManagerConfig {
    /**
     * These defaults come from the no-arg constructor. Lombok's builder ignores field initializers
     * and leaves unset fields at zero.
     */
    public int runIntervalMs = 2000;
    public int maxRebalanceTransfersPerRun = 5;
    public float maxRebalanceTransfersPartPerRun = 0.01f;
}
