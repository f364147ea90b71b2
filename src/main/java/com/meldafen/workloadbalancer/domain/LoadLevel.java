/*
 * Ranks a worker's load and groups the levels into sets that answer whether a worker is overloaded
 * or may take work.
 */
package com.meldafen.workloadbalancer.domain;

import java.util.Set;

public enum LoadLevel {
    IDLE, NORMAL, OVERLOADED_MODERATE, OVERLOADED_HIGH, NOT_READY;

    public static Set<LoadLevel> CAN_TAKE_WORK_VALUES = Set.of(IDLE, NORMAL, OVERLOADED_MODERATE, OVERLOADED_HIGH);
    /**
     * NOT_READY is counted as overloaded but is left out of CAN_TAKE_WORK_VALUES, so it is the one
     * level that cannot take work.
     */
    public static LoadLevel[] OVERLOADED_VALUES = new LoadLevel[]{NOT_READY, OVERLOADED_HIGH, OVERLOADED_MODERATE};
    public static Set<LoadLevel> NOT_OVERLOADED_VALUES = Set.of(IDLE, NORMAL);
    public static Set<LoadLevel> IS_OVERLOADED = Set.of(OVERLOADED_VALUES);

    public static boolean isOverloaded(LoadLevel loadLevel) {
        return IS_OVERLOADED.contains(loadLevel);
    }

    public static boolean isNotOverloaded(LoadLevel loadLevel) {
        return NOT_OVERLOADED_VALUES.contains(loadLevel);
    }
}
