/*
 * Applies each new complete work set by diffing it against the stored one. It calls
 * onWorkItemRemoved for dropped items, then onWorkItemAdded for new ones, then replaces the stored
 * set, all under a lock on that set.
 */
package com.meldafen.workloadbalancer;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public abstract class WorkHandler<W> implements Consumer<Set<W>>{
    public final Set<W> currentWorkSet = new HashSet<>();

    public Set<W> getCurrentWorkSet() {
        return currentWorkSet;
    }

    abstract public void onWorkItemAdded(W workItem);

    abstract public void onWorkItemRemoved(W workItem);

    @Override
    public void accept(Set<W> newWorkSet) {
        synchronized (currentWorkSet) {
            // The Guava views are lazy, so they must be walked before currentWorkSet is cleared.
            // For example, a current set {1,2} and a new set {2,3} calls remove(1), then add(3),
            // and leaves 2 alone.
            Sets.SetView<W> toLeaveUntouched = Sets.intersection(currentWorkSet, newWorkSet);

            Sets
                    .difference(currentWorkSet, toLeaveUntouched)
                    .forEach(this::onWorkItemRemoved);

            Sets
                    .difference(newWorkSet, toLeaveUntouched)
                    .forEach(this::onWorkItemAdded);

            currentWorkSet.clear();
            currentWorkSet.addAll(newWorkSet);
        }
    }
}
