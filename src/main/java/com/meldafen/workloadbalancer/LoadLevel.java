/*
 * Grades how loaded a worker is, with NOT_READY for a worker that cannot take work, plus preset
 * groups of levels.
 */
package com.meldafen.workloadbalancer;

import java.util.Set;

public enum LoadLevel {

    IDLE,
    NORMAL,
    OVERLOADED_MODERATE,
    OVERLOADED_HIGH,
    NOT_READY;

    /**
     * NOT_READY is the only level left out of this set.
     */
    public static Set<LoadLevel> CAN_TAKE_WORK_VALUES = Set.of(IDLE, NORMAL, OVERLOADED_MODERATE, OVERLOADED_HIGH);
    //sorted from high overload to moderate overload
    public static LoadLevel[] OVERLOADED_VALUES = new LoadLevel[]{NOT_READY, OVERLOADED_HIGH, OVERLOADED_MODERATE};
    public static Set<LoadLevel> NOT_OVERLOADED_VALUES = Set.of(IDLE, NORMAL);

}
