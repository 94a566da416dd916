package com.huawei.cdl.app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdl.app.launcher.ApplicationHandler.State;
import com.huawei.cdl.app.launcher.stubs.YarnStandIn;
import com.huawei.cdl.app.launcher.utils.YarnClientUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the CDL Spark apps through stubs/spark on the YARN stand-in (MiniYARNCluster). */
public class MRSSparkOnYARNLauncherTest {

  /**
   * The cluster is started once and stopped once for the whole class, so apps from earlier tests
   * may still be known to it.
   */
  private static MiniYARNCluster yarn;

  @BeforeClass
  public static void startYarn() {
    yarn = YarnStandIn.start();
  }

  @AfterClass
  public static void stopYarn() {
    yarn.stop();
  }

  /**
   * Adds the settings every test needs into the caller's map, which is the same map the launcher
   * then holds.
   */
  private static ApplicationHandler start(Map<String, Object> configuration) {
    configuration.put("master", "yarn");
    configuration.put("group.id", "cdl-orders");
    configuration.put("topic.table.mapping", "[{\"topicName\":\"t1\",\"tableName\":\"orders\"}]");
    ApplicationLauncherImpl launcher =
        new ApplicationLauncherBuilder("default").setConfiguration(configuration).build();
    launcher.setAppName("cdl-test");
    return launcher.startApplication();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 100 ms for at most 600 tries, about 60 seconds, and returns quietly on timeout,
    // so the assertion that follows is what reports a failure.
    for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
  }

  private static State awaitEnd(ApplicationHandler handler) throws InterruptedException {
    await(() -> handler.getStatus() == State.FINISHED || handler.getStatus() == State.FAILED
        || handler.getStatus() == State.KILLED);
    // Returns whatever state holds when waiting stops, which can still be RUNNING if the wait
    // timed out.
    return handler.getStatus();
  }

  @Test
  public void syncAppRunsOnYarnUntilStopped() throws Exception {
    ApplicationHandler handler = start(new HashMap<>());

    await(() -> handler.getOutputLogs().contains("\nkafka="));
    assertEquals(State.RUNNING, handler.getStatus());
    String appId = handler.getAppId();
    assertEquals(State.RUNNING, YarnClientUtil.getStatus(appId));
    assertNotNull(handler.getAppURL());
    String output = handler.getOutputLogs();
    // The expected text puts each argument on its own line, so "--class" and its value are joined
    // by a newline.
    assertTrue(output, output.contains("--class\n" + CommonConfiguration.SPARK_APP_MAIN_CLASS));
    assertTrue(output, output.contains(
        "\"bootstrap.servers\":\"" + CommonConfiguration.BOOTSTRAP_SERVERS + "\""));
    assertTrue(output, output.contains("table.type.opt.key=\"COPY_ON_WRITE\""));

    handler.stopJob();
    assertEquals(State.KILLED, awaitEnd(handler));
    // YARN may report the kill later than the handler does, so the test polls YarnClientUtil
    // before asserting.
    await(() -> YarnClientUtil.getStatus(appId) == State.KILLED);
    assertEquals(State.KILLED, YarnClientUtil.getStatus(appId));
  }

  @Test
  public void killJobKillsAtOnce() throws Exception {
    ApplicationHandler handler = start(new HashMap<>());

    await(() -> handler.getStatus() == State.RUNNING);
    // killJob returns the resulting state, and YARN already reports KILLED right after it, with no
    // polling.
    assertEquals(State.KILLED, handler.killJob());
    assertEquals(State.KILLED, YarnClientUtil.getStatus(handler.getAppId()));
  }

  @Test
  public void repairAppFinishes() throws Exception {
    Map<String, Object> configuration = new HashMap<>();
    configuration.put("repair.data.path", "/cdl/repair/orders");
    ApplicationHandler handler = start(configuration);

    assertEquals(State.FINISHED, awaitEnd(handler));
    assertEquals(State.FINISHED, YarnClientUtil.getStatus(handler.getAppId()));
    String output = handler.getOutputLogs();
    assertTrue(output, output.contains(CommonConfiguration.REPAIR_SPARK_APP_MAIN_CLASS));
    assertTrue(output, output.contains("repair.data.path=\"/cdl/repair/orders\""));
  }

  @Test
  public void secureStartShipsKeytabAndJaasConfAndIsKilledFromYarn() throws Exception {
    File keytab = File.createTempFile("cdl", ".keytab");
    Map<String, Object> configuration = new HashMap<>();
    configuration.put("link-config-values", "[{\"name\":\"auth.keytabFile\",\"value\":\""
        + keytab + "\"},{\"name\":\"auth.principal\",\"value\":\"cdl@HADOOP.COM\"}]");
    configuration.put("security.protocol", "SASL_PLAINTEXT");
    configuration.put("sasl.kerberos.service.name", "kafka");
    ApplicationHandler handler;
    // The flag is static and read during start. Resetting it in finally keeps the other tests on
    // the non-secure path even if start throws.
    CommonConfiguration.CLUSTER_SECURITY = true;
    try {
      handler = start(configuration);
    } finally {
      CommonConfiguration.CLUSTER_SECURITY = false;
    }

    await(() -> handler.getStatus() == State.RUNNING);
    // Reads CDC_HOME from the process environment, so it must be set when these tests run.
    File conf = new File(System.getenv("CDC_HOME"), "cdl-app-launcher/conf");
    File keytabCopy = new File(conf, keytab.getName() + "_yarn");
    File jaasConf = new File(conf, "jaas.conf");
    assertTrue(keytabCopy.isFile());
    String jaas = new String(Files.readAllBytes(jaasConf.toPath()), StandardCharsets.UTF_8);
    assertTrue(jaas, jaas.contains("principal=\"cdl@HADOOP.COM\""));
    // The kill is sent through YARN rather than the handler, to check that the handler still
    // notices it and ends as KILLED.
    YarnClientUtil.stopJob(handler.getAppId());
    assertEquals(State.KILLED, awaitEnd(handler));
    String output = handler.getOutputLogs();
    // --files lists the "_yarn" keytab copy and then jaas.conf, separated by a comma, while
    // --keytab below gets the original path.
    assertTrue(output, output.contains("--files\n" + keytabCopy + "," + jaasConf));
    assertTrue(output, output.contains("--keytab\n" + keytab + "\n--principal\ncdl@HADOOP.COM"));
    assertTrue(output, output.contains("\"auth.principal\":\"cdl@HADOOP.COM\""));
    assertTrue(output, output.contains("\"security.protocol\":\"SASL_PLAINTEXT\""));
  }

  @Test
  public void yarnClientUtilAnswersForEmptyId() {
    // An empty id yields NA rather than an exception, and a null id yields a null tracking URL.
    assertEquals(State.NA, YarnClientUtil.getStatus(""));
    assertNull(YarnClientUtil.getTrackUrl(null));
  }
}
