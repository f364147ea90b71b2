/*
 * Joins one process to the cluster. It creates a new worker id, a WorkerClient given this worker's
 * load supplier and work handler, and a WorkManager that assigns work across all workers. All
 * three share one Curator client and one ClusterState instance. A leader latch decides which
 * process runs the WorkManager: gaining leadership starts its schedule and losing leadership stops
 * it. start() must run first. shutdown() stops the manager if this process leads, then closes the
 * latch, the worker client and the Curator client, in that order.
 */
package com.meldafen.workloadbalancer;

import com.meldafen.workloadbalancer.config.LoadbalancerConfig;
import com.meldafen.workloadbalancer.domain.ClusterState;
import com.meldafen.workloadbalancer.domain.LoadMetric;
import com.meldafen.workloadbalancer.domain.WorkerId;

import java.util.Set;
import java.util.function.Supplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkLoadBalancer<W> {

    private static final Logger log = LoggerFactory.getLogger(WorkLoadBalancer.class);

    private final WorkerClient<W> workerClient;
    private final String workersNodePath;
    private final WorkManager<W> workManager;
    private final WorkerId workerId;
    /**
     * The same instance is passed to the WorkManager, which reloads it on every leader run.
     * getClusterState exposes it, so it only holds data while this process leads.
     */
    private final ClusterState<W> clusterState = new ClusterState<>();

    private final CuratorFramework curatorFramework;

    private final LeaderLatch leaderLatch;

    private final LoadbalancerConfig loadbalancerConfig;

    private final Supplier<LoadMetric> loadMetricSupplier;

    /**
     * The Curator client passed in is not started here; start() starts it.
     */
    public WorkLoadBalancer(
            LoadbalancerConfig loadbalancerConfig,
            WorkHandler<W> workClientJobProcessor,
            Supplier<LoadMetric> loadMetricSupplier,
            Supplier<Set<W>> workScopeSupplier,
            CuratorFramework curatorFramework) {

        this.workerId = WorkerId.newWorkerId();
        this.loadbalancerConfig = loadbalancerConfig;
        this.curatorFramework = curatorFramework;

        workersNodePath = this.loadbalancerConfig.getWorkersNode();

        // The latch participant id is the worker id string, so the leader can be matched to a
        // worker.
        leaderLatch = new LeaderLatch(
                curatorFramework,
                this.loadbalancerConfig.getLeadLatchNode(),
                this.workerId.toString()
        );

        this.loadMetricSupplier = loadMetricSupplier;

        workManager = new WorkManager<>(
                this.workerId,
                this.loadbalancerConfig.getWorkersNode(),
                loadbalancerConfig.workManagerConfig,
                workScopeSupplier,
                clusterState,
                curatorFramework
        );

        workerClient = new WorkerClient<>(
                this.workerId,
                workersNodePath,
                loadbalancerConfig.workerConfig,
                this.loadMetricSupplier,
                curatorFramework,
                workClientJobProcessor
        );
    }

    public WorkLoadBalancer(
            LoadbalancerConfig loadbalancerConfig,
            WorkHandler<W> workClientJobProcessor,
            Supplier<LoadMetric> loadMetricSupplier,
            Supplier<Set<W>> workScopeSupplier
    ) {
        // Uses the same retry policy as AutodiscoveryWatcherClient: five retries, one second
        // apart.
        this(
                loadbalancerConfig,
                workClientJobProcessor,
                loadMetricSupplier,
                workScopeSupplier,
                CuratorFrameworkFactory.newClient(
                        loadbalancerConfig.zookeeperHosts,
                        new RetryNTimes(5, 1000)
                )
        );
    }

    public void start() {
        try {
            curatorFramework.start();

            // The parent paths are created as container nodes before the worker client and the
            // latch start, since those nodes hold the workers' and the latch's children. ZooKeeper
            // may delete a container node once its last child is gone, which is why the existence
            // check runs on every start.
            createContainerNodeIfMissing(workersNodePath);
            createContainerNodeIfMissing(loadbalancerConfig.getLeadLatchNode());

            workerClient.start();

            // The listener is registered before leaderLatch.start(), so a leadership gained
            // immediately still reaches workManager.start().
            leaderLatch.addListener(new LeaderLatchListener() {
                @Override
                public void isLeader() {
                    log.info("Leader elected: " + workerId);

                    workManager.start();
                }

                @Override
                public void notLeader() {
                    log.info("Not leader anymore: " + workerId);

                    workManager.finish();
                }
            });

            leaderLatch.start();

        } catch (Exception e) {
            // Any failure, including Curator's checked exceptions, is rethrown unchecked and
            // tagged with the worker id.
            throw new RuntimeException(workerId.toString() + ": Failed to start WorkLoadBalancer", e);
        }
    }

    private void createContainerNodeIfMissing(String path) throws Exception {
        if (curatorFramework.checkExists().forPath(path) == null) {
            curatorFramework.create().creatingParentContainersIfNeeded()
                    .withMode(CreateMode.CONTAINER).forPath(path);
        }
    }

    public void shutdown() {
        try {
            // The manager is finished only when this instance leads, because WorkManager.finish()
            // needs the executor that only its start() creates.
            if (isLeader()) {
                workManager.finish();
            }

            leaderLatch.close();
            workerClient.finish();
            curatorFramework.close();
        } catch (Exception e) {
            throw new RuntimeException(workerId.toString() + ": Failed to shutdown WorkLoadBalancer", e);
        }
    }

    public boolean isLeader() {
        if (leaderLatch != null) {
            // hasLeadership is false before the latch is started and after it is closed, so
            // isLeader is false outside start()..shutdown().
            return leaderLatch.hasLeadership();
        } else {
            return false;
        }
    }

    /**
     * Delegates to the worker client, so this is this worker's own work set, not the cluster-wide
     * assignment.
     */
    public Set<W> getWorkset() {
        return workerClient.getWorkset();
    }

    public Supplier<LoadMetric> getLoadMetricSupplier() {
        return workerClient.getLoadMetricSupplier();
    }

    public void setLoadMetricSupplier(Supplier<LoadMetric> loadMetricSupplier) {
        workerClient.setLoadMetricSupplier(loadMetricSupplier);
    }

    public WorkerId getWorkerId() {
        return workerId;
    }

    public ClusterState<W> getClusterState() {
        return clusterState;
    }
}
