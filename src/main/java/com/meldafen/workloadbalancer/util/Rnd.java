/*
 * Wraps a Random, optionally seeded for repeatable draws, to pick bounded numbers, a uniform list
 * element, or a map key drawn with probability proportional to its weight.
 */
package com.meldafen.workloadbalancer.util;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class Rnd {

    private final Random rnd;

    protected Rnd(Random rnd) {
        this.rnd = rnd;
    }

    public Rnd() {
        this(new Random());
    }

    public Rnd(long seed) {
        this(new Random(seed));
    }

    public int nextInt(int max) {
        return getRnd().nextInt(max);
    }

    public float nextFloat(float max) {
        return getRnd().nextFloat() * max;
    }

    public <T> T fromList(List<T> list) {
        // An empty list returns null rather than calling nextInt(0).
        return list.isEmpty() ? null : list.get(nextInt(list.size()));
    }

    public <T, N extends Number> T fromWeightMap(Map<T, N> map) {
        var total = 0f;
        for (var e : map.entrySet()) {
            total += e.getValue().floatValue();
        }
        // An empty map or weights summing to zero return null.
        if (total == 0f) return null;
        var v = nextFloat(total);
        var runningTotal = 0f;
        for (var e : map.entrySet()) {
            runningTotal += e.getValue().floatValue();
            // With weights a=1 and b=3, the total is 4: a v in [0,1) picks a, and a v in [1,4)
            // picks b.
            if (v < runningTotal) return e.getKey();
        }
        throw new IllegalStateException("Should never reach here");
    }

    protected Random getRnd() {
        return rnd;
    }

    public Rnd setSeed(long seed) {
        rnd.setSeed(seed);
        return this;
    }
}
