/*
 * Declares the settable properties a launcher carries before it starts an application: name,
 * arguments, execution environment, jars, main class, home and Java home directories, and a
 * free-form configuration map keyed by strings.
 */
package com.huawei.cdl.app.launcher;

import com.huawei.cdc.metadata.models.CdcExecutionEnv;

import java.util.Map;

public interface ApplicationLauncher {

  public void setAppName(String appName);

  public String getAppName();

  public void setArgs(String[] args);

  public String[] getArgs();

  public CdcExecutionEnv getExecutionEnv();

  public void setExecutionEnv(CdcExecutionEnv executionEnv);

  public void setJars(String[] jars);

  public String[] getJars();

  public void setMainClass(String mainClass);

  public String getMainClass();

  public void setHome(String home);

  public String getHome();

  public void setJavaHome(String javaHome);

  public String getJavaHome();

  public void setConfiguration(Map<String, Object> configuration);

  public Map<String, Object> getConfiguration();

}
