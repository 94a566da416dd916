/*
 * The YARN of tests and tries: Hadoop's own MiniYARNCluster (a real ResourceManager and one
 * NodeManager) on fixed ports, so that a client with the default configuration reaches it (the
 * ResourceManager at port 8032). Tests call start(); stubs/yarn runs main() until it is stopped.
 */
package com.huawei.cdl.app.launcher.stubs;

import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;

public class YarnStandIn {

  public static MiniYARNCluster start() {
    YarnConfiguration conf = new YarnConfiguration();
    conf.setBoolean(YarnConfiguration.YARN_MINICLUSTER_FIXED_PORTS, true);
    MiniYARNCluster cluster = new MiniYARNCluster("cdl-yarn", 1, 1, 1);
    cluster.init(conf);
    cluster.start();
    return cluster;
  }

  public static void main(String[] args) throws InterruptedException {
    MiniYARNCluster cluster = start();
    Runtime.getRuntime().addShutdownHook(new Thread(cluster::stop));
    System.out.println("YARN is ready: ResourceManager at "
        + cluster.getConfig().get(YarnConfiguration.RM_ADDRESS) + ". Ctrl-C stops it.");
    Thread.currentThread().join();
  }
}
