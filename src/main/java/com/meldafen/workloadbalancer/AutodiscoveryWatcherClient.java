/*
 * Reads a map from worker id to address out of the ZooKeeper child nodes under the autodiscovery
 * path, and caches it for a configured time-to-live. The Curator client must be started with
 * start() before getClusterMembers() is called, and closed with shutdown(). Each
 * getClusterMembers() call checks the cache age. When the cache is stale, the call rebuilds the
 * whole map from the child nodes. A failed rebuild is logged and the previous map is returned
 * unchanged.
 */
package com.meldafen.workloadbalancer;

import com.meldafen.workloadbalancer.config.AutodiscoveryWatcherConfig;
import com.meldafen.workloadbalancer.config.LoadbalancerConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutodiscoveryWatcherClient {

    private final static Logger log = LoggerFactory.getLogger(AutodiscoveryWatcherClient.class);

    private final CuratorFramework curatorFramework;

    private final AutodiscoveryWatcherConfig autodiscoveryWatcherConfig;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Null until the first refresh succeeds, so a caller can get null if the very first fetch
     * fails. Volatile so callers on other threads see the latest map assignment.
     */
    private volatile Map<String, String> clusterMembers;
    /**
     * Milliseconds of the last successful refresh. Starting at 0 makes the first call refresh,
     * unless the TTL reaches past the current clock.
     */
    private volatile long clusterMembersLastRefreshed;

    public AutodiscoveryWatcherClient(AutodiscoveryWatcherConfig autodiscoveryWatcherConfig, CuratorFramework curatorFramework) {
        this.autodiscoveryWatcherConfig = autodiscoveryWatcherConfig;
        this.curatorFramework = curatorFramework;
    }

    /**
     * Builds its own Curator client with up to five retries one second apart. The client does
     * nothing until start() is called.
     */
    public AutodiscoveryWatcherClient(AutodiscoveryWatcherConfig autodiscoveryWatcherConfig) {
        this(
                autodiscoveryWatcherConfig,
                CuratorFrameworkFactory.newClient(
                        autodiscoveryWatcherConfig.zookeeperHosts,
                        new RetryNTimes(5, 1000)
                )
        );
    }

    public void start() {
        try {
            curatorFramework.start();
        } catch (Exception e) {
            throw new RuntimeException(
                    "Failed to start AutodiscoveryWatcherClient",
                    e
            );
        }
    }

    public void shutdown() {
        try {
            curatorFramework.close();
        } catch (Exception e) {
            throw new RuntimeException(
                    "Failed to shutdown AutodiscoveryWatcherClient",
                    e
            );
        }
    }

    public Map<String, String> getClusterMembers() {
        // Stale when lastRefreshed + ttl < now. For example, with a ttl of 5000 and a refresh at
        // 10000, calls up to 15000 reuse the cache and the first call after that refreshes.
        if (clusterMembersLastRefreshed + autodiscoveryWatcherConfig.getCacheTtl() < now()) {
            try {
                clusterMembers = getFreshClusterMembers();
                // The timestamp moves only after a successful fetch, so a failure leaves the cache
                // stale and the next call tries again.
                clusterMembersLastRefreshed = now();
            } catch (Exception e) {
                log.error("Failed to refresh cluster autodiscovery data", e);
            }
        }

        return clusterMembers;
    }

    /**
     * Protected, so a subclass can substitute a fixed clock for the TTL check.
     */
    protected long now() {
        return System.currentTimeMillis();
    }

    private Map<String, String> getFreshClusterMembers() throws Exception {
        String workersNodePath = LoadbalancerConfig.getWorkersNode(autodiscoveryWatcherConfig.getNodeBasePath());
        String baseAutodiscoveryNodePath = WorkerClient.getBaseAutoDiscoveryNodePath(workersNodePath);

        // If listing the children throws, the exception propagates and getClusterMembers keeps the
        // old map.
        List<String> workerStringIds =
                curatorFramework
                        .getChildren()
                        .forPath(baseAutodiscoveryNodePath);

        Map<String, String> newClusterMembers = new HashMap<>();
        for (String workerStringId : workerStringIds) {
            try {
                // Each child node name is taken as a worker id, and its data is parsed as a JSON
                // string address. A worker whose node cannot be read or parsed is skipped with a
                // warning, so one bad node does not fail the whole refresh.
                String workerAddress = objectMapper.readValue(
                        curatorFramework
                                .getData()
                                .forPath(baseAutodiscoveryNodePath + "/" + workerStringId),
                        String.class);
                newClusterMembers.put(workerStringId, workerAddress);
            } catch (Exception e) {
                log.warn(workerStringId + ": worker autodiscovery data fetch failed", e);
            }
        }

        return newClusterMembers;
    }
}
