/*
 * Runs one balancer and one discovery watcher against the given ZooKeeper under the base path
 * /example, with a fixed scope of ids 1 to N and a fixed load metric taken from the arguments. Its
 * handler prints each item added or removed, and every three seconds the main loop prints the
 * worker id, whether it leads, its sorted work set and the discovered members. A shutdown hook
 * stops both clients when the JVM exits, since the loop itself never ends.
 */
package com.meldafen.workloadbalancer.example;

import com.meldafen.workloadbalancer.AutodiscoveryWatcherClient;
import com.meldafen.workloadbalancer.WorkHandler;
import com.meldafen.workloadbalancer.WorkLoadBalancer;
import com.meldafen.workloadbalancer.config.AutodiscoveryWatcherConfig;
import com.meldafen.workloadbalancer.config.LoadbalancerConfig;
import com.meldafen.workloadbalancer.config.WorkManagerConfig;
import com.meldafen.workloadbalancer.config.WorkerConfig;
import com.meldafen.workloadbalancer.domain.LoadLevel;
import com.meldafen.workloadbalancer.domain.LoadMetric;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

/**
 * A service that embeds WorkLoadBalancer: its work scope is the ids 1..N, and it prints what it
 * is given. Start several against one ZooKeeper to see the work spread (see README).
 */
public class ExampleService {

    public static void main(String[] args) throws InterruptedException {
        // Four arguments are required; the discovery address is optional.
        if (args.length < 4) {
            System.err.println("usage: ExampleService <zookeeperHosts> <workItemCount> <loadLevel> <availableCapacity> [discoveryAddress]");
            System.exit(1);
        }
        String zookeeperHosts = args[0];
        // The scope is built once, so the supplier below hands back the same set on every call.
        Set<Long> scope = LongStream.rangeClosed(1, Long.parseLong(args[1])).boxed().collect(Collectors.toSet());
        // LoadLevel.valueOf throws IllegalArgumentException for a name that is not a constant, and
        // Float.parseFloat throws NumberFormatException for text that is not a number.
        LoadMetric loadMetric = new LoadMetric(LoadLevel.valueOf(args[2]), Float.parseFloat(args[3]));
        // Without a fifth argument the address is null, and the worker publishes no discovery
        // address.
        String address = args.length > 4 ? args[4] : null;

        var balancer = new WorkLoadBalancer<Long>(
                LoadbalancerConfig.builder()
                        .zookeeperHosts(zookeeperHosts)
                        .nodeBasePath("/example")
                        .workManagerConfig(WorkManagerConfig.builder().build())
                        .workerConfig(new WorkerConfig(1000, address))
                        .build(),
                new WorkHandler<>() {
                    @Override
                    public void onWorkItemAdded(Long workItem) {
                        System.out.println("added " + workItem);
                    }

                    @Override
                    public void onWorkItemRemoved(Long workItem) {
                        System.out.println("removed " + workItem);
                    }
                },
                () -> loadMetric,
                () -> scope);
        var watcher = new AutodiscoveryWatcherClient(AutodiscoveryWatcherConfig.builder()
                .zookeeperHosts(zookeeperHosts)
                .nodeBasePath("/example")
                .cacheTtl(5000)
                .build());

        balancer.start();
        watcher.start();
        // Runs on JVM exit, for example on Ctrl-C, because the loop below never returns.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            balancer.shutdown();
            watcher.shutdown();
        }));

        while (true) {
            System.out.println("worker " + balancer.getWorkerId()
                    + (balancer.isLeader() ? " (leader)" : "")
                    + " works on " + new TreeSet<>(balancer.getWorkset())
                    + "; cluster members " + watcher.getClusterMembers());
            Thread.sleep(3000);
        }
    }
}
