package com.meldafen.workloadbalancer;

/**
 * Fields keep these defaults unless assigned after construction.
 */
public class WorkManagerConfig {

  // Normal run - default 2 sec
  public int runIntervalMs = 2000;

  public int maxRebalanceTransfersPerRun = 5;

}
