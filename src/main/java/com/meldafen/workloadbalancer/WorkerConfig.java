package com.meldafen.workloadbalancer;

/**
 * Fields keep this default unless assigned after construction.
 */
public class WorkerConfig {

  // Time interval between runs
  public int runIntervalMs = 1000;

}
