package com.meldafen.workloadbalancer.config;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LoadbalancerConfig {
    /**
     * The hosts of the zookeeper in format like "zookeeper1.default.svc.cluster.local:2181"
     */
    public String zookeeperHosts;
    /**
     * The workload balancer's base node path which is common end for workers and leader
     */
    private String nodeBasePath;
    public WorkManagerConfig workManagerConfig;
    public WorkerConfig workerConfig;

    /**
     * For example, the base path "/lb" gives "/lb/leaderlatch".
     */
    public String getLeadLatchNode() {
        return nodeBasePath + "/leaderlatch";
    }

    public String getWorkersNode() {
        return nodeBasePath + "/workers";
    }
    /**
     * This must build the same path as the instance method. It serves callers that have no config
     * object.
     */
    public static String getWorkersNode(String nodeBasePath) {
        return nodeBasePath + "/workers";
    }
}
