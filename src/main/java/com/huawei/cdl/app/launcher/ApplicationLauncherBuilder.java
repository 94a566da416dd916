/*
 * Builds a launcher for a named execution environment. The constructor looks up the environment
 * and keeps its type. build then picks the implementation from that type and hands it the
 * configuration set earlier and a second lookup of the environment.
 */
package com.huawei.cdl.app.launcher;

import com.huawei.cdc.metadata.execution.env.CdcExecutionEnvManagement;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;

import java.util.Map;

public class ApplicationLauncherBuilder {

  private Map<String, Object> configuration;
  private String executionEnvType;
  private String envName;

  /**
   * If no environment is found for the name, the type stays null and build will throw.
   */
  public ApplicationLauncherBuilder(String executionEnv) {
    this.envName = executionEnv;
    CdcExecutionEnv cdcExecutionEnv = getExecutionEnv();
    this.executionEnvType = (cdcExecutionEnv != null) ? cdcExecutionEnv.getType() : null;
  }

  /**
   * @return the instance of the Application Launcher
   */
  public ApplicationLauncherImpl build() {

    // Only the MRS_Spark_YARN type is supported; a null type or any other type reaches the
    // exception below.
    if (executionEnvType != null && executionEnvType.equals("MRS_Spark_YARN")) {

      ApplicationLauncherImpl applicationLauncherImpl = new MRSSparkOnYARNLauncherImpl();
      applicationLauncherImpl.setConfiguration(this.configuration);
      applicationLauncherImpl.setExecutionEnv(getExecutionEnv());
      return applicationLauncherImpl;

    } else {
      throw new RuntimeException("Unsupported Execution Environment Type = " + executionEnvType);
    }
  }

  private CdcExecutionEnv getExecutionEnv() {
    CdcExecutionEnvManagement cdcExecutionEnvManagement = new CdcExecutionEnvManagement();
    return cdcExecutionEnvManagement.getExecutionEnv(envName);
  }

  public ApplicationLauncherBuilder setConfiguration(Map<String, Object> configuration) {
    this.configuration = configuration;
    return this;
  }
}
