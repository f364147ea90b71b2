/*
 * Runs real balancer instances against one in-process ZooKeeper server and waits, by polling,
 * until the work scope is spread exactly once over the workers, including after scope changes,
 * overload, leader loss and zero capacity. The server starts once for the class, while each test
 * gets its own base path so nodes left by earlier tests stay out of its way. startInstance records
 * every balancer in running and handlers, and shutdownAll stops each one still running after every
 * test. Two tests write worker nodes directly with a plain Curator client and call a single
 * WorkManager run. Others check the config builder and the discovery watcher's address map and
 * cache.
 */
package com.meldafen.workloadbalancer;

import com.meldafen.workloadbalancer.config.AutodiscoveryWatcherConfig;
import com.meldafen.workloadbalancer.config.LoadbalancerConfig;
import com.meldafen.workloadbalancer.config.WorkManagerConfig;
import com.meldafen.workloadbalancer.config.WorkerConfig;
import com.meldafen.workloadbalancer.domain.ClusterState;
import com.meldafen.workloadbalancer.domain.LoadLevel;
import com.meldafen.workloadbalancer.domain.LoadMetric;
import com.meldafen.workloadbalancer.domain.WorkerId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Several instances on one real ZooKeeper (curator-test's TestingServer), each on its own base path.
 */
class WorkLoadBalancerTest {

    static TestingServer server;
    static int basePathCount;

    /**
     * Instances still to be shut down after the test; stopInstance takes a balancer out of here
     * before stopping it.
     */
    final List<WorkLoadBalancer<Long>> running = new ArrayList<>();
    /**
     * Maps each started balancer to the handler it was given, so tests can compare a balancer's
     * work set with what its handler was told.
     */
    final Map<WorkLoadBalancer<Long>, RecordingHandler> handlers = new ConcurrentHashMap<>();
    /**
     * JUnit makes a new test object per test method, so the pre-incremented static counter gives
     * each test a fresh path such as /lb1, then /lb2.
     */
    String basePath = "/lb" + ++basePathCount;

    /**
     * Keeps every item it has ever been told about; the sets only grow, so removed is the full
     * history of items taken away, not the current state.
     */
    static class RecordingHandler extends WorkHandler<Long> {
        final Set<Long> added = ConcurrentHashMap.newKeySet();
        final Set<Long> removed = ConcurrentHashMap.newKeySet();

        @Override
        public void onWorkItemAdded(Long workItem) {
            added.add(workItem);
        }

        @Override
        public void onWorkItemRemoved(Long workItem) {
            removed.add(workItem);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @AfterEach
    void shutdownAll() {
        running.forEach(WorkLoadBalancer::shutdown);
    }

    WorkLoadBalancer<Long> startInstance(Supplier<LoadMetric> loadMetric, Supplier<Set<Long>> scope, String address) {
        // A run interval of 100 ms keeps leader runs frequent enough for the polling waits; the
        // discovery test expects an instance started with a null address to be absent from the
        // watcher's members.
        var config = LoadbalancerConfig.builder()
                .zookeeperHosts(server.getConnectString())
                .nodeBasePath(basePath)
                .workManagerConfig(WorkManagerConfig.builder().runIntervalMs(100).build())
                .workerConfig(new WorkerConfig(50, address))
                .build();
        var handler = new RecordingHandler();
        var balancer = new WorkLoadBalancer<>(config, handler, loadMetric, scope);
        balancer.start();
        running.add(balancer);
        handlers.put(balancer, handler);
        return balancer;
    }

    List<WorkLoadBalancer<Long>> startInstances(int count, Supplier<Set<Long>> scope) {
        List<WorkLoadBalancer<Long>> started = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Every instance from here reports the same NORMAL load with capacity 1, so none is
            // favoured by its load.
            started.add(startInstance(() -> new LoadMetric(LoadLevel.NORMAL, 1f), scope, null));
        }
        return started;
    }

    void stopInstance(WorkLoadBalancer<Long> balancer) {
        running.remove(balancer);
        balancer.shutdown();
    }

    static Set<Long> items(long from, long to) {
        return LongStream.rangeClosed(from, to).boxed().collect(Collectors.toSet());
    }

    /** True when every item of the scope is on exactly one of the instances. */
    static boolean spreadExactly(List<WorkLoadBalancer<Long>> instances, Set<Long> scope) {
        Set<Long> union = new HashSet<>();
        int total = 0;
        for (var instance : instances) {
            union.addAll(instance.getWorkset());
            total += instance.getWorkset().size();
        }
        return union.equals(scope) && total == scope.size();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails with an AssertionError naming the awaited condition after 20
        // seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }

    @Test
    void spreadsTheWorkScopeOverAllInstances() throws Exception {
        var scope = items(1, 30);
        // The scope stays empty until the leader sees all three workers, so no item can be handed
        // out before every instance has joined; the final check that none is left empty relies on
        // this.
        var suppliedScope = new AtomicReference<Set<Long>>(Set.of());
        var instances = startInstances(3, suppliedScope::get);
        await("the leader sees all three workers", () -> instances.stream()
                .anyMatch(instance -> instance.isLeader() && instance.getClusterState().workersState.size() == 3));

        suppliedScope.set(scope);

        // Because added only grows, a work set equal to its handler's added set also means no item
        // was given to that instance and later taken away again.
        await("each item is on exactly one worker and handed to its handler", () -> spreadExactly(instances, scope)
                && instances.stream().allMatch(instance -> instance.getWorkset().equals(handlers.get(instance).added)));

        instances.forEach(instance -> assertFalse(instance.getWorkset().isEmpty()));
    }

    @Test
    void dropsWorkThatLeftTheScope() throws Exception {
        var scope = new AtomicReference<>(items(1, 10));
        var instances = startInstances(2, scope::get);
        await("all items are assigned", () -> spreadExactly(instances, scope.get()));

        scope.set(items(1, 6));

        Set<Long> removed = ConcurrentHashMap.newKeySet();
        // The removed sets are collected again on every poll, and the union must be exactly 7 to
        // 10, so an item from 1 to 6 reported as removed makes the wait time out.
        await("items 7..10 are dropped and handed to onWorkItemRemoved", () -> {
            instances.forEach(instance -> removed.addAll(handlers.get(instance).removed));
            return spreadExactly(instances, items(1, 6)) && removed.equals(items(7, 10));
        });
    }

    @Test
    void movesWorkOffAnOverloadedWorker() throws Exception {
        var scope = items(1, 20);
        var instances = startInstances(2, () -> scope);
        await("all items are assigned", () -> spreadExactly(instances, scope));
        // After sorting by work set size the second instance holds at least as many items, and
        // that one is made overloaded.
        instances.sort(Comparator.comparing(instance -> instance.getWorkset().size()));
        var other = instances.get(0);
        var overloaded = instances.get(1);

        // The supplier is swapped on the running instance, so the next load report it publishes
        // becomes OVERLOADED_HIGH.
        overloaded.setLoadMetricSupplier(() -> new LoadMetric(LoadLevel.OVERLOADED_HIGH, 1f));

        await("the overloaded worker's items move to the other",
                () -> other.getWorkset().equals(scope) && overloaded.getWorkset().isEmpty());
    }

    @Test
    void anotherInstanceLeadsAndTakesOverTheWorkOfOneThatLeft() throws Exception {
        var scope = items(1, 15);
        var instances = startInstances(3, () -> scope);
        await("all items are assigned", () -> spreadExactly(instances, scope));
        // Exactly one of the three must lead before the leader is picked and stopped.
        assertEquals(1, instances.stream().filter(WorkLoadBalancer::isLeader).count());
        var leader = instances.stream().filter(WorkLoadBalancer::isLeader).findFirst().orElseThrow();

        // stopInstance takes it out of running so shutdownAll does not shut it down a second time;
        // removing it from instances keeps it out of the leader count and the spread check.
        stopInstance(leader);
        instances.remove(leader);

        await("one of the others leads", () -> instances.stream().filter(WorkLoadBalancer::isLeader).count() == 1);
        await("the remaining instances hold all items", () -> spreadExactly(instances, scope));
    }

    @Test
    void aWorkerWithNoCapacityGetsNoWork() throws Exception {
        var scope = items(1, 10);
        // Both report IDLE, so only the capacity differs: 0 against 1.
        var empty = startInstance(() -> new LoadMetric(LoadLevel.IDLE, 0f), () -> scope, null);
        var able = startInstance(() -> new LoadMetric(LoadLevel.IDLE, 1f), () -> scope, null);

        await("the worker with capacity holds all items", () -> able.getWorkset().equals(scope));
        assertTrue(empty.getWorkset().isEmpty());
    }

    /** Writes a worker's load metric and work set nodes as WorkerClient would; pathFormat takes the node kind. */
    static void writeWorker(CuratorFramework client, String pathFormat, String loadLevel, Set<Long> workSet, List<ACL> workSetAcl) throws Exception {
        client.create().creatingParentsIfNeeded().forPath(String.format(pathFormat, "load_metrics"),
                ("{\"loadLevel\":\"" + loadLevel + "\",\"availableResourcesCapacity\":1.0}").getBytes());
        client.create().creatingParentsIfNeeded().withACL(workSetAcl)
                .forPath(String.format(pathFormat, "workset"), workSet.toString().getBytes());
    }

    @Test
    void oneRebalanceRunMovesAtMostTheLargerOfCountAndPartOfTheSmallerSide() throws Exception {
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryNTimes(5, 100))) {
            client.start();
            String workers = basePath + "/workers";
            // Worker busy is overloaded with 20 items and free has the other 10, so the run should
            // move items from busy to free.
            writeWorker(client, workers + "/%s/busy", "OVERLOADED_MODERATE", items(1, 20), ZooDefs.Ids.OPEN_ACL_UNSAFE);
            writeWorker(client, workers + "/%s/free", "NORMAL", items(21, 30), ZooDefs.Ids.OPEN_ACL_UNSAFE);
            var config = WorkManagerConfig.builder().maxRebalanceTransfersPerRun(2).maxRebalanceTransfersPartPerRun(0.5f).build();

            // A single run is made directly under the worker id "leader", on an empty
            // ClusterState, so only one run's transfer limit applies.
            new WorkManager<>(new WorkerId("leader"), workers, config, () -> items(1, 30), new ClusterState<>(), client).run();

            // max(2, (int)(0.5 * min(20, 10))) = 5
            assertEquals(15, new String(client.getData().forPath(workers + "/workset/busy")).split(",").length);
            assertEquals(15, new String(client.getData().forPath(workers + "/workset/free")).split(",").length);
        }
    }

    @Test
    void anItemThatCannotBeTakenOffItsOverloadedWorkerIsNotGivenToAnother() throws Exception {
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryNTimes(5, 100))) {
            client.start();
            String workers = basePath + "/workers";
            // The busy work set node can be read by anyone but not written, so taking items 1 and
            // 2 off busy fails.
            writeWorker(client, workers + "/%s/busy", "OVERLOADED_HIGH", Set.of(1L, 2L), ZooDefs.Ids.READ_ACL_UNSAFE);
            writeWorker(client, workers + "/%s/free", "NORMAL", Set.of(3L), ZooDefs.Ids.OPEN_ACL_UNSAFE);

            new WorkManager<>(new WorkerId("leader"), workers, new WorkManagerConfig(), () -> items(1, 3), new ClusterState<>(), client).run();

            // Free must still hold only item 3, so the items that could not be taken off busy were
            // not given to free either.
            assertEquals("[3]", new String(client.getData().forPath(workers + "/workset/free")));
        }
    }

    @Test
    void theBuilderKeepsTheDefaultsOfUnsetFields() {
        // Only the transfer count is set; the other fields must match what the no-argument
        // constructor gives, a run interval of 2000 ms among them.
        var built = WorkManagerConfig.builder().maxRebalanceTransfersPerRun(3).build();
        var constructed = new WorkManagerConfig();

        assertEquals(constructed.runIntervalMs, built.runIntervalMs);
        assertEquals(constructed.maxRebalanceTransfersPartPerRun, built.maxRebalanceTransfersPartPerRun);
        assertEquals(2000, built.runIntervalMs);
    }

    @Test
    void discoveryReturnsThePublishedAddressesAndCachesThemForTheirTtl() throws Exception {
        var first = startInstance(() -> new LoadMetric(LoadLevel.NORMAL, 1f), Set::of, "host-a:8080");
        var second = startInstance(() -> new LoadMetric(LoadLevel.NORMAL, 1f), Set::of, "host-b:8080");
        // The third instance publishes no address, so it must not show up in either watcher's map.
        startInstance(() -> new LoadMetric(LoadLevel.NORMAL, 1f), Set::of, null);
        // With a time to live of 0 this watcher shows the current nodes; with 60 seconds the other
        // keeps its first result for the rest of the test.
        var fresh = startWatcher(0);
        var cached = startWatcher(60_000);
        var both = Map.of(first.getWorkerId().toString(), "host-a:8080",
                second.getWorkerId().toString(), "host-b:8080");
        try {
            await("both addresses are published", () -> both.equals(fresh.getClusterMembers()));
            // The cached watcher is first asked only after both addresses are published, so its
            // cached map holds both.
            assertEquals(both, cached.getClusterMembers());

            stopInstance(second);

            await("the address of the worker that left is gone", () -> Map.of(first.getWorkerId().toString(), "host-a:8080").equals(fresh.getClusterMembers()));
            // Still within its time to live, the cached watcher keeps returning the worker that
            // has left.
            assertEquals(both, cached.getClusterMembers());
        } finally {
            fresh.shutdown();
            cached.shutdown();
        }
    }

    @Test
    void discoveryLeavesOutANodeThatCannotBeParsed() throws Exception {
        var worker = startInstance(() -> new LoadMetric(LoadLevel.NORMAL, 1f), Set::of, "host-a:8080");
        var watcher = startWatcher(0);
        var published = Map.of(worker.getWorkerId().toString(), "host-a:8080");
        try {
            await("the address is published", () -> published.equals(watcher.getClusterMembers()));
            try (CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryNTimes(5, 100))) {
                client.start();
                // A node whose data is not JSON sits next to the real discovery node.
                client.create().forPath(basePath + "/workers/auto_discovery/broken", "not json".getBytes());

                // The watcher must still return the one parsed address and leave the broken node
                // out, rather than failing.
                assertEquals(published, watcher.getClusterMembers());
            }
        } finally {
            watcher.shutdown();
        }
    }

    /**
     * The watcher uses the same server and base path as the instances of the test; callers shut it
     * down themselves.
     */
    AutodiscoveryWatcherClient startWatcher(int cacheTtl) {
        var watcher = new AutodiscoveryWatcherClient(AutodiscoveryWatcherConfig.builder()
                .zookeeperHosts(server.getConnectString())
                .nodeBasePath(basePath)
                .cacheTtl(cacheTtl)
                .build());
        watcher.start();
        return watcher;
    }
}
