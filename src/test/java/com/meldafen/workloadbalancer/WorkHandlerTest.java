/*
 * Checks that accept, given whole work sets one after another, reports only the differences: after
 * {1,2} then {2,3}, added holds 1 to 3, removed holds 1, and the current set is {2,3}.
 */
package com.meldafen.workloadbalancer;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkHandlerTest {

    @Test
    void reportsOnlyTheItemsThatChanged() {
        var handler = new WorkLoadBalancerTest.RecordingHandler();

        handler.accept(Set.of(1L, 2L));
        handler.accept(Set.of(2L, 3L));

        assertEquals(Set.of(1L, 2L, 3L), handler.added);
        assertEquals(Set.of(1L), handler.removed);
        assertEquals(Set.of(2L, 3L), handler.getCurrentWorkSet());
    }
}
