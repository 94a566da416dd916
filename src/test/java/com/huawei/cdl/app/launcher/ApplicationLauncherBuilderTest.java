/*
 * Checks that ApplicationLauncherBuilder turns an execution environment name into a launcher, and
 * that startApplication rejects bad setups. Each rejection is caught as a RuntimeException and its
 * message compared word for word. The tests swap static jar paths in CommonConfiguration and
 * restore them in finally blocks, because those fields are shared by every test in the JVM.
 */
package com.huawei.cdl.app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ApplicationLauncherBuilderTest {

  /**
   * The builder is handed the caller's own map, so later puts on it still reach this launcher.
   */
  private static ApplicationLauncherImpl launcher(Map<String, Object> configuration) {
    ApplicationLauncherImpl launcher =
        new ApplicationLauncherBuilder("default").setConfiguration(configuration).build();
    launcher.setAppName("cdl-test");
    return launcher;
  }

  /**
   * Returns the message of the RuntimeException from startApplication and fails the test if the
   * start returns normally; the final return null is never reached.
   */
  private static String startError(ApplicationLauncherImpl launcher) {
    try {
      launcher.startApplication();
    } catch (RuntimeException e) {
      return e.getMessage();
    }
    fail("startApplication did not fail");
    return null;
  }

  @Test
  public void buildsMRSLauncherForKnownEnvironment() {
    Map<String, Object> configuration = new HashMap<>();
    ApplicationLauncherImpl launcher = launcher(configuration);

    assertTrue(launcher instanceof MRSSparkOnYARNLauncherImpl);
    assertEquals("MRS_Spark_YARN", launcher.getExecutionEnv().getType());
    assertTrue(launcher.getExecutionEnv().getProperties().contains("driver.memory"));
    // assertSame shows that the builder keeps the caller's map itself, not a copy.
    assertSame(configuration, launcher.getConfiguration());
  }

  @Test
  public void unknownEnvironmentIsUnsupported() {
    try {
      new ApplicationLauncherBuilder("no-such-env").build();
      fail("built a launcher for an unknown environment");
    } catch (RuntimeException e) {
      // An unknown name resolves to no environment, so the type in the message is printed as null.
      assertEquals("Unsupported Execution Environment Type = null", e.getMessage());
    }
  }

  @Test
  public void startFailsWithoutAppJarOrWithBadEnvironmentProperties() {
    Map<String, Object> configuration = new HashMap<>();
    configuration.put("master", "yarn");
    String appJar = CommonConfiguration.SPARK_APP_JAR_PATH;
    try {
      // The two bad values give different messages: "MISSING" reports an absent jar, while null
      // points at CDC_HOME.
      CommonConfiguration.SPARK_APP_JAR_PATH = "MISSING";
      assertEquals("cdl-sparkapp-hudi Jar is missing.", startError(launcher(configuration)));
      CommonConfiguration.SPARK_APP_JAR_PATH = null;
      assertEquals("Could not load cdl-sparkapp-hudi Jar. Please check if CDC_HOME is null.",
          startError(launcher(configuration)));
    } finally {
      CommonConfiguration.SPARK_APP_JAR_PATH = appJar;
    }
    // With repair.data.path set, start checks REPAIR_SPARK_APP_JAR_PATH instead, as the repair-jar
    // message below shows.
    configuration.put("repair.data.path", "/cdl/repair");
    String repairJar = CommonConfiguration.REPAIR_SPARK_APP_JAR_PATH;
    try {
      CommonConfiguration.REPAIR_SPARK_APP_JAR_PATH = "MULTIPLE";
      assertEquals("Multiple cdl-sparkrepairapp-hudi Jar(s) are present.",
          startError(launcher(configuration)));
    } finally {
      CommonConfiguration.REPAIR_SPARK_APP_JAR_PATH = repairJar;
    }

    ApplicationLauncherImpl launcher = launcher(configuration);
    CdcExecutionEnv env = new CdcExecutionEnv();
    env.setProperties("driver.memory=1g");
    launcher.setExecutionEnv(env);
    // The properties are "key=value" text, not JSON, so start fails when it parses them.
    assertEquals("Error in parsing JSON", startError(launcher));
  }
}
