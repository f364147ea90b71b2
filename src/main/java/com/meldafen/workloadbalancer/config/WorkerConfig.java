/*
 * Sets a worker's cycle interval in milliseconds and an optional discovery address; null disables
 * discovery publishing.
 */
package com.meldafen.workloadbalancer.config;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class WorkerConfig {
    public int runIntervalMs = 1000;
    public String autoDiscoveryAddress;
}
