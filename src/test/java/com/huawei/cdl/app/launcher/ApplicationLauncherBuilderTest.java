package com.huawei.cdl.app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ApplicationLauncherBuilderTest {

  private static ApplicationLauncherImpl launcher(Map<String, Object> configuration) {
    return new ApplicationLauncherBuilder("default").setConfiguration(configuration).build();
  }

  @Test
  public void buildsMRSLauncherForKnownEnvironment() {
    Map<String, Object> configuration = new HashMap<>();
    ApplicationLauncherImpl launcher = launcher(configuration);

    assertTrue(launcher instanceof MRSSparkOnYARNLauncherImpl);
    assertEquals("MRS_Spark_YARN", launcher.getExecutionEnv().getType());
    assertTrue(launcher.getExecutionEnv().getProperties().contains("driver.memory"));
    assertSame(configuration, launcher.getConfiguration());
  }

  @Test
  public void unknownEnvironmentIsUnsupported() {
    try {
      new ApplicationLauncherBuilder("no-such-env").build();
      fail("built a launcher for an unknown environment");
    } catch (RuntimeException e) {
      assertEquals("Unsupported Execution Environment Type = null", e.getMessage());
    }
  }
}
