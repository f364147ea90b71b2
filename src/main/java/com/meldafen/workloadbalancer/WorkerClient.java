/*
 * Keeps one worker's state in ZooKeeper in step with the balancer on a repeating cycle: start
 * schedules run on a single-thread executor, and each run makes sure the metrics and workset
 * parent nodes exist, then publishes the current load, then reads the assigned work set and hands
 * it to the consumer, then refreshes the auto-discovery node. Each step of a cycle has its own
 * exception handler, so a failure in one still lets the later steps run. The worker's own nodes
 * are ephemeral and sit under workersNodePath plus a node name plus workerId. workSet is replaced
 * on every cycle and exposed read-only.
 */
package com.meldafen.workloadbalancer;

import com.meldafen.workloadbalancer.config.WorkerConfig;
import com.meldafen.workloadbalancer.domain.LoadMetric;
import com.meldafen.workloadbalancer.domain.WorkerId;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

@Slf4j
public class WorkerClient<W> implements Runnable {
    /**
     * Also used by the static getBaseAutoDiscoveryNodePath(String), so code without a client
     * instance can build the same base path.
     */
    public static final String AUTO_DISCOVERY_NODE_NAME = "auto_discovery";

    private final String workersNodePath;
    /**
     * One thread means cycles never overlap; with scheduleAtFixedRate, a run that overruns only
     * delays the next one.
     */
    private final ScheduledExecutorService executor;
    private final WorkerConfig workerConfig;
    private final ObjectMapper objectMapper = new ObjectMapper();

    private Supplier<LoadMetric> loadMetricSupplier;
    private CuratorFramework curatorFramework;
    /**
     * Starts empty, so getWorkset before the first successful cycle returns an empty view.
     */
    private Set<W> workSet = new HashSet<>();
    private Consumer<Set<W>> workDoer;
    private WorkerId workerId;

    public WorkerClient(WorkerId workerId,
                        String workersNodePath,
                        WorkerConfig workerConfig,
                        Supplier<LoadMetric> loadMetricSupplier,
                        CuratorFramework curatorFramework,
                        Consumer<Set<W>> workClientJobProcessor) {
        this.workerId = workerId;
        this.workDoer = workClientJobProcessor;
        this.workersNodePath = workersNodePath;
        this.loadMetricSupplier = loadMetricSupplier;
        this.curatorFramework = curatorFramework;
        this.workerConfig = workerConfig;
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Failures are logged at info and swallowed, so run goes on. Any later step that creates a
     * child under a missing parent then fails inside its own handler.
     */
    private void createPathIfNotCreated(String path) {
        try {
            // Check and create are separate calls. If another worker creates the node in between,
            // create throws, and the exception lands in the catch below.
            if (curatorFramework
                    .checkExists()
                    .forPath(path) == null) {

                curatorFramework
                        .create()
                        .creatingParentContainersIfNeeded()
                        .withMode(CreateMode.CONTAINER)
                        .forPath(path);
            }
        } catch (Exception ex) {
            log.info("Failed to create missing node in zookeeper: " + path, ex);
        }
    }

    @Override
    public void run() {

        createPathIfNotCreated(getBaseMetricNodePath());
        createPathIfNotCreated(getBaseWorksetNodePath());

        try {
            sendLoadMetrics();
        } catch (Exception ex) {
            log.warn(workerId.toString() + ": WorkerClient cycle failed at sendLoadMetrics", ex);
        }
        try {
            downloadWorkSet();
            // The consumer runs on the executor thread and only after a successful download. If
            // the download throws, it is skipped for this cycle and workSet keeps its previous
            // value.
            workDoer.accept(workSet);
        } catch (Exception ex) {
            log.warn(workerId.toString() + ": WorkerClient cycle failed at loadWorkSet", ex);
        }

        try {
            recreateAutoDiscoveryNode();
        } catch (Exception ex) {
            log.warn(workerId.toString() + ": WorkerClient cycle failed at recreateAutoDiscoveryNode", ex);
        }
    }

    /**
     * If the node is absent it is created holding an empty JSON list, then read back and
     * deserialized, replacing workSet. Being ephemeral, it disappears when this client's ZooKeeper
     * session ends.
     */
    private void downloadWorkSet() throws Exception {
        var worksetPath = getWorksetNodePath();
        if (curatorFramework
                .checkExists()
                .forPath(worksetPath) == null) {

            curatorFramework
                    .create()
                    .withMode(CreateMode.EPHEMERAL)
                    .forPath(worksetPath,
                            objectMapper.writeValueAsBytes(List.of())
                    );
        }
        workSet = objectMapper.readValue(
                curatorFramework
                        .getData()
                        .forPath(worksetPath), new TypeReference<Set<Long>>() {
                });
    }

    public void sendLoadMetrics() {
        var metricNode = getMetricNodePath();
        // The supplier is called outside the try, so an exception from it escapes to run's handler
        // rather than the log below.
        var load = this.loadMetricSupplier.get();
        try {
            // The first call creates the ephemeral node and later calls overwrite its data. After
            // a session loss removes the node, the next call creates it again.
            if (curatorFramework
                    .checkExists()
                    .forPath(metricNode) == null) {

                curatorFramework
                        .create()
                        .withMode(CreateMode.EPHEMERAL)
                        .forPath(metricNode,
                                objectMapper.writeValueAsBytes(load)
                        );
            } else {
                curatorFramework
                        .setData()
                        .forPath(metricNode,
                                objectMapper.writeValueAsBytes(load)
                        );
            }

        } catch (Exception ex) {
            log.warn(workerId.toString() + ": sendLoadMetrics failed", ex);
        }
    }

    public void start() {
        // The initial delay is 0, so the first cycle starts at once; after that a cycle runs every
        // runIntervalMs (1000 by default).
        this.executor.scheduleAtFixedRate(this, 0, workerConfig.runIntervalMs, TimeUnit.MILLISECONDS);
    }

    private void recreateAutoDiscoveryNode() throws Exception {
        // Without an address no discovery node is written, and the base discovery path is not
        // created.
        if (workerConfig.autoDiscoveryAddress != null) {
            createPathIfNotCreated(getBaseAutoDiscoveryNodePath());
            var discoveryNodePath = getAutoDiscoveryNodePath();
            if (curatorFramework
                    .checkExists()
                    .forPath(discoveryNodePath) == null) {

                curatorFramework
                        .create()
                        .withMode(CreateMode.EPHEMERAL)
                        .forPath(discoveryNodePath,
                                objectMapper.writeValueAsBytes(workerConfig.autoDiscoveryAddress)
                        );
            } else {
                curatorFramework
                        .setData()
                        .forPath(discoveryNodePath,
                                objectMapper.writeValueAsBytes(workerConfig.autoDiscoveryAddress)
                        );
            }
        }
    }

    private String getAutoDiscoveryNodePath() {
        // For example, with workersNodePath "/lb/workers" and a workerId that prints as "w1", this
        // gives "/lb/workers/auto_discovery/w1".
        return getBaseAutoDiscoveryNodePath() + "/" + workerId;
    }

    private String getBaseAutoDiscoveryNodePath() {
        return getBaseAutoDiscoveryNodePath(this.workersNodePath);
    }

    /**
     * @return base path of auto discovery nodes, under which a worker writes its own node
     * when an auto discovery address is set
     */
    public static String getBaseAutoDiscoveryNodePath(String workersNodePath) {
        return workersNodePath + "/" + AUTO_DISCOVERY_NODE_NAME;
    }

    private String getBaseMetricNodePath() {
        return workersNodePath + "/" + WorkManager.LOAD_METRICS_NODE_NAME;
    }

    private String getMetricNodePath() {
        return getBaseMetricNodePath() + "/" + workerId;
    }

    private String getBaseWorksetNodePath() {
        return workersNodePath + "/" + WorkManager.WORKSET_NODE_NAME;
    }

    private String getWorksetNodePath() {
        return getBaseWorksetNodePath() + "/" + workerId;
    }

    public void finish() throws IOException {
        // Lets a cycle already running finish but starts no new ones. The ephemeral nodes remain
        // until the ZooKeeper session ends.
        this.executor.shutdown();
    }

    public Set<W> getWorkset() {
        // Wraps the set held at call time. Because the next cycle replaces the field instead of
        // mutating it, an earlier view keeps showing the old set.
        return Collections.unmodifiableSet(workSet);
    }

    public Supplier<LoadMetric> getLoadMetricSupplier() {
        return loadMetricSupplier;
    }

    public void setLoadMetricSupplier(Supplier<LoadMetric> loadMetricSupplier) {
        this.loadMetricSupplier = loadMetricSupplier;
    }
}
