package com.meldafen.workloadbalancer.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Settings for watching discovery nodes. nodeBasePath should be the same one that the balancer and
 * workers use.
 */
@Data
@AllArgsConstructor
@Builder
public class AutodiscoveryWatcherConfig {
    /**
     * The hosts of the zookeeper in format like "zookeeper1.default.svc.cluster.local:2181"
     */
    public String zookeeperHosts;
    /**
     * The workload balancer's base node path which is common end for workers and leader
     */
    private String nodeBasePath;
    private int cacheTtl;
}
