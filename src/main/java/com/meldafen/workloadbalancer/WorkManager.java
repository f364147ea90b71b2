/*
 * Runs on the leader as a periodic task that keeps the work assignment stored in ZooKeeper in step
 * with the supplied work scope. Each run reloads every worker's load metric and work set into the
 * shared ClusterState. It then drops items no longer in scope, assigns new items to workers chosen
 * through a weight map of spare capacity, and finally moves a bounded number of items off
 * overloaded workers. Every write rereads a worker's JSON work-set node, changes it and writes the
 * whole set back; load metrics are only read. start() schedules the runs and finish() cancels
 * them, so finish needs start first.
 */
package com.meldafen.workloadbalancer;

import com.meldafen.workloadbalancer.config.WorkManagerConfig;
import com.meldafen.workloadbalancer.domain.ClusterState;
import com.meldafen.workloadbalancer.domain.LoadLevel;
import com.meldafen.workloadbalancer.domain.LoadMetric;
import com.meldafen.workloadbalancer.domain.WorkItemAddress;
import com.meldafen.workloadbalancer.domain.WorkerId;
import com.meldafen.workloadbalancer.domain.WorkerState;
import com.meldafen.workloadbalancer.util.Rnd;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.curator.framework.CuratorFramework;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkManager<W> implements Runnable {
    private final static Logger log = LoggerFactory.getLogger(WorkManager.class);


    /**
     * Each worker has one child node under each of these names, named by its worker id. Only ids
     * present under both count as live workers.
     */
    public static final String LOAD_METRICS_NODE_NAME = "load_metrics";
    public static final String WORKSET_NODE_NAME = "workset";

    private final String baseWorkersNodePath;

    private final WorkManagerConfig workManagerConfig;

    private final Supplier<Set<W>> workSupplier;

    private final ClusterState<W> clusterState;

    private final Rnd rnd = new Rnd();

    private final WorkerId workerId;

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final CuratorFramework curatorFramework;

    /**
     * Both fields are set by start() and dereferenced by finish(); volatile so finish sees them
     * even when called from another thread.
     */
    private volatile ScheduledExecutorService executor;
    private volatile ScheduledFuture<?> scheduledTaskFuture;

    public WorkManager(
            WorkerId workerId,
            String baseWorkersNodePath,
            WorkManagerConfig workManagerConfig,
            Supplier<Set<W>> workSupplier,
            ClusterState<W> clusterState,
            CuratorFramework curatorFramework) {
        this.workerId = workerId;
        this.baseWorkersNodePath = baseWorkersNodePath;
        this.workManagerConfig = workManagerConfig;
        this.workSupplier = workSupplier;
        this.clusterState = clusterState;
        this.curatorFramework = curatorFramework;
    }

    @Override
    public void run() {
        // Any failure in a cycle is caught and logged, because an exception escaping a
        // scheduleAtFixedRate task would suppress all later runs.
        try {
            refreshClusterState();

            Set<W> newWorkSet = workSupplier.get();
            // Taken from the state just reloaded, so it reflects the work sets as stored in
            // ZooKeeper at the start of this run.
            Set<W> itemsInWork = clusterState.getItemsInWork();

            // For example, in-work items {1,2,3} and a scope of {2,3,4}: item 1 is removed from
            // whichever worker holds it, item 4 is assigned, and items 2 and 3 stay where they
            // are.
            Set<W> toLeaveUntouched = Sets.intersection(newWorkSet, itemsInWork);

            Set<W> itemsToRemoveFromTracking = Sets.difference(itemsInWork, toLeaveUntouched);
            removeWorkItemEntriesFromCluster(itemsToRemoveFromTracking);

            Set<W> unassignedWork = Sets.difference(newWorkSet, toLeaveUntouched);

            assignUnassignedWorkToInstances(unassignedWork);

            doLoadReBalance();

        } catch (Exception e) {
            log.error(workerId.toString() + ": WorkManager cycle failed", e);
        }
    }

    /**
     * Keeps the workers whose current load level is in the given set and uses each one's available
     * capacity as its weight. Returns null when no worker qualifies, so callers skip the item. The
     * capacities come from the cached state, so every pick in one run sees the same values,
     * whatever work was already sent.
     */
    private WorkerId selectWorkerFromLoadLevels(Set<LoadLevel> workerLevels) {
        Map<WorkerId, Float> workerTakeWorkWeight =
                clusterState
                        .workersState
                        .entrySet()
                        .stream()
                        .filter(
                                entry -> workerLevels.contains(
                                        entry.getValue().loadMetric.getLoadLevel()
                                )
                        )
                        .collect(
                                Collectors.toMap(
                                        Map.Entry::getKey,
                                        o -> o.getValue().loadMetric.getAvailableResourcesCapacity()
                                )

                        );

        if (workerTakeWorkWeight.size() > 0) {
            return rnd.fromWeightMap(workerTakeWorkWeight);
        } else {
            return null;
        }
    }

    private void assignUnassignedWorkToInstances(Set<W> unassignedWork) {
        // Each item is placed on its own. If no worker can take work, the item is left unassigned
        // and shows up as unassigned again in a later run.
        for (W workItem : unassignedWork) {
            WorkerId selectedWorker = selectWorkerFromLoadLevels(LoadLevel.CAN_TAKE_WORK_VALUES);

            if (selectedWorker != null) {
                sendWorkToService(new WorkItemAddress<>(selectedWorker, workItem));
            }
        }
    }

    private void refreshClusterState() throws Exception {
        // A failure to list either child path propagates out of run() and ends the cycle before
        // any write.
        List<String> clientsListMetrics =
                curatorFramework
                        .getChildren()
                        .forPath(baseWorkersNodePath + "/" + LOAD_METRICS_NODE_NAME);

        List<String> clientsListWorkset =
                curatorFramework
                        .getChildren()
                        .forPath(baseWorkersNodePath + "/" + WORKSET_NODE_NAME);

        // A worker counts only if it has both nodes. For example, metrics children {a,b} and
        // workset children {b,c} give only b.
        Set<WorkerId> workerIds =
                Sets.intersection(new HashSet<>(clientsListMetrics), new HashSet<>(clientsListWorkset))
                    .stream()
                    .map(WorkerId::new)
                    .collect(Collectors.toSet());

        Set<WorkerId> workersToRemove = Sets.difference(clusterState.workersState.keySet(), workerIds);

        workersToRemove
                .forEach(clusterState.workersState::remove);

        for (WorkerId workerId: workerIds) {
            try {
                Set<W> workingSet = getNodeWorkset(getWorksetNodeName(workerId));
                LoadMetric loadMetric = getNodeLoadMetric(getMetricsNodeName(workerId));

                WorkerState<W> workerState =
                        new WorkerState<>(
                                loadMetric,
                                workingSet
                        );

                clusterState
                        .workersState
                        .put(
                                workerId,
                                workerState
                        );

            } catch (Exception e) {
                // A worker whose nodes cannot be read or parsed is dropped from the state for this
                // run, so no work is assigned to it or moved from it based on stale data.
                clusterState.workersState.remove(workerId);
                log.warn(workerId + ": worker state reload failed", e);
            }
        }
    }

    private String getMetricsNodeName(WorkerId workerId) {
        return baseWorkersNodePath + "/" + LOAD_METRICS_NODE_NAME + "/" + workerId;
    }

    private String getWorksetNodeName(WorkerId workerId) {
        return baseWorkersNodePath + "/" + WORKSET_NODE_NAME + "/" + workerId;
    }

    private void sendWorkToService(WorkItemAddress<W> workItemAddress) {
        // Rereads the worker's set from its node rather than from ClusterState, adds the item and
        // writes the whole set back. A failed read is logged and the item stays unassigned.
        String dataNodePath = getWorksetNodeName(workItemAddress.workerId);

        try {
            Set<W> currentServiceWorkset = getNodeWorkset(dataNodePath);
            currentServiceWorkset.add(workItemAddress.workItemId);
            setNodeWorkset(dataNodePath, currentServiceWorkset);
        } catch (Exception e) {
            log.error(workerId.toString() + ": Failed to assign new work item to service", e);
        }
    }

    private boolean removeWorkFromService(WorkItemAddress<W> workItemAddress) {
        // Returns whether the shrunk set was written. Removing an item the node no longer holds
        // still writes the set and returns true.
        String dataNodePath = getWorksetNodeName(workItemAddress.workerId);

        try {
            Set<W> currentServiceWorkset = getNodeWorkset(dataNodePath);
            currentServiceWorkset.remove(workItemAddress.workItemId);
            return setNodeWorkset(dataNodePath, currentServiceWorkset);
        } catch (Exception e) {
            log.error(workerId.toString() + ": Failed to remove work from service", e);
            return false;
        }
    }

    private Set<W> getNodeWorkset(String nodePath) throws Exception {
        // The node data is decoded as a JSON set of Long and cast unchecked to Set<W>. Callers
        // then add and remove W values in that set.
        return (Set) objectMapper.readValue(
                curatorFramework.getData().forPath(nodePath),
                new TypeReference<Set<Long>>() {}
        );
    }

    private LoadMetric getNodeLoadMetric(String nodePath) throws Exception {
        return objectMapper.readValue(
                curatorFramework.getData().forPath(nodePath),
                LoadMetric.class
        );
    }

    /**
     * Write failures are logged and not rethrown; the result tells whether the write happened.
     */
    private boolean setNodeWorkset(String nodePath, Set<W> workSet) {
        try {
            curatorFramework.setData().forPath(
                    nodePath,
                    objectMapper.writeValueAsBytes(workSet)
            );
            return true;
        } catch (Exception e) {
            log.error(workerId.toString() + ": Failed to set node workset ", e);
            return false;
        }
    }

    /**
     * Removes before adding, so the item is never in two work sets at once. A failed remove skips
     * the send; a failed send leaves it in neither.
     */
    protected void transferWorkToService(WorkerId targetWorkerId, W workItem, WorkerId originWorkerId) {
        if (removeWorkFromService(new WorkItemAddress<>(originWorkerId, workItem))) {
            sendWorkToService(new WorkItemAddress<>(targetWorkerId, workItem));
        }
    }

    private void removeWorkItemEntriesFromCluster(Set<W> itemsToRemove) {
        itemsToRemove
                .forEach(
                        item -> {
                            // Items are located through the cached work sets; an item found in
                            // none is skipped.
                            WorkItemAddress<W> workItemAddress = getWorkItemAddressByWorkItem(item);

                            if (workItemAddress != null) {
                                removeWorkFromService(workItemAddress);
                            }
                        }
                );
    }

    /**
     * Returns the first worker, in the map's iteration order, whose cached set holds the item, or
     * null if none does.
     */
    private WorkItemAddress<W> getWorkItemAddressByWorkItem(W workItem) {
        for (Map.Entry<WorkerId, WorkerState<W>> workerIdWorkerStateEntry : clusterState.workersState.entrySet()) {
            if (workerIdWorkerStateEntry.getValue().workSet.contains(workItem)) {
                return new WorkItemAddress<>(workerIdWorkerStateEntry.getKey(), workItem);
            }
        }
        return null;
    }

    void doLoadReBalance() {

        // Counts transfers tried, successful or not, toward the cap computed below.
        int transfersCount = 0;

        long workItemsCountOnOverloadedWorkers =
                clusterState
                        .workersState
                        .values()
                        .stream()
                        .filter(
                                workerState -> LoadLevel.isOverloaded(workerState.loadMetric.getLoadLevel())
                        )
                        .mapToInt(value -> value.workSet.size())
                        .sum();

        long workItemsCountOnNotOverloadedWorkers =
                clusterState
                        .workersState
                        .values()
                        .stream()
                        .filter(
                                workerState -> LoadLevel.isNotOverloaded(workerState.loadMetric.getLoadLevel())
                        )
                        .mapToInt(value -> value.workSet.size())
                        .sum();

        // The cap is the larger of the fixed count and a fraction of the smaller side. For
        // example, a fixed count of 5, a part of 0.1, 200 items on overloaded workers and 80 on
        // the others give max(5, (int)(0.1*80)=8) = 8 transfers. The cap is checked only after a
        // transfer, so a cap of 0 still allows one.
        long maxRebalanceTransfersPerRun =
                Math.max(
                        workManagerConfig.maxRebalanceTransfersPerRun,
                        (int)(
                                workManagerConfig.maxRebalanceTransfersPartPerRun *
                                        Math.min(
                                                workItemsCountOnOverloadedWorkers,
                                                workItemsCountOnNotOverloadedWorkers
                                        )
                        )
                );

        // Levels are handled in OVERLOADED_VALUES order. Each level's items are collected from the
        // cached state into one list.
        for (LoadLevel loadLevel : LoadLevel.OVERLOADED_VALUES) {
            List<WorkItemAddress<W>> levelItems = new ArrayList<>();
            for (Map.Entry<WorkerId, WorkerState<W>> workerIdWorkerStateEntry : clusterState.workersState.entrySet()) {
                if (workerIdWorkerStateEntry.getValue().loadMetric.getLoadLevel() == loadLevel) {
                    levelItems.addAll(
                            workerIdWorkerStateEntry
                                    .getValue()
                                    .workSet
                                    .stream()
                                    .map(workItem -> new WorkItemAddress<>(workerIdWorkerStateEntry.getKey(), workItem))
                                    .collect(Collectors.toSet())
                    );
                }
            }

            // The cached load levels are not updated after a transfer, so the same workers stay
            // sources and targets for the whole run. The loop ends when the list empties or no
            // target exists (the next level is then tried), or when the cap is reached (the whole
            // method then returns).
            while (!levelItems.isEmpty()) {
                WorkItemAddress<W> itemToMove = rnd.fromList(levelItems);

                WorkerId selectedWorker = selectWorkerFromLoadLevels(LoadLevel.NOT_OVERLOADED_VALUES);

                if (selectedWorker != null) {
                    transferWorkToService(selectedWorker, itemToMove.workItemId, itemToMove.workerId);
                    // The item leaves the list even if the transfer failed, so each item is tried
                    // at most once per run.
                    levelItems.remove(itemToMove);

                    transfersCount++;

                    if (transfersCount >= maxRebalanceTransfersPerRun) {
                        return;
                    }
                } else {
                    break;
                }
            }
        }
    }

    public void start() {
        executor = Executors.newSingleThreadScheduledExecutor();

        // The first run starts after 100 ms, then one run every runIntervalMs. A fixed-rate task
        // never runs concurrently with itself, so an overlong run delays the next one.
        scheduledTaskFuture =
                executor.scheduleAtFixedRate(
                        this,
                        100,
                        workManagerConfig.runIntervalMs,
                        TimeUnit.MILLISECONDS
                );
    }

    public void finish() {
        // cancel(false) lets a run in progress finish. shutdown() then ends the thread without
        // waiting for it.
        scheduledTaskFuture.cancel(false);

        executor.shutdown();
    }

}
