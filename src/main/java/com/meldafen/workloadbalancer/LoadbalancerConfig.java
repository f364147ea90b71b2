/*
 * Builder-made settings: ZooKeeper hosts, a base node path, and the manager and worker configs.
 */
package com.meldafen.workloadbalancer;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LoadbalancerConfig {

  //  ZK
  public String zookeeperHosts;
  private String nodeBasePath;

    /**
     * Child paths are nodeBasePath plus a suffix, so base /lb gives /lb/leaderlatch.
     */
    public String getLeadLatchNode() {
        return nodeBasePath + "/leaderlatch";
    }

    public String getWorkersNode() {
        return nodeBasePath + "/workers";
    }

  WorkManagerConfig workManagerConfig;
  WorkerConfig workerConfig;
}
