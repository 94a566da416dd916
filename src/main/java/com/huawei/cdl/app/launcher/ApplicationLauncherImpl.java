/*
 * Holds the launch settings shared by launcher implementations as plain fields. The getters and
 * setters store and return the given references unchanged, and subclasses read these settings back
 * in startApplication to build and start the job.
 */
package com.huawei.cdl.app.launcher;

import com.huawei.cdc.metadata.models.CdcExecutionEnv;

import java.util.Map;

/**
 * Subclasses implement startApplication. Every field is null until its setter is called, so a
 * subclass has to handle or require whichever fields it reads.
 */
public abstract class ApplicationLauncherImpl implements ApplicationLauncher {

  private String appName;
  private String[] args;
  private CdcExecutionEnv executionEnv;
  private String[] jars;
  private String mainClass;
  private String home;
  private String javaHome;
  /**
   * Free-form launch options; the YARN launcher reads values such as the master and the optional
   * repair path from this map by key.
   */
  private Map<String, Object> configuration;

  @Override
  public String getAppName() {
    return appName;
  }

  @Override
  public String[] getArgs() {
    return args;
  }

  @Override
  public CdcExecutionEnv getExecutionEnv() {
    return executionEnv;
  }

  @Override
  public String[] getJars() {
    return jars;
  }

  @Override
  public String getMainClass() {
    return mainClass;
  }

  @Override
  public String getHome() {
    return home;
  }

  @Override
  public String getJavaHome() {
    return javaHome;
  }

  @Override
  public Map<String, Object> getConfiguration() {
    return configuration;
  }

  @Override
  public void setAppName(String appName) {
    this.appName = appName;
  }

  @Override
  public void setArgs(String[] args) {
    this.args = args;
  }

  @Override
  public void setExecutionEnv(CdcExecutionEnv executionEnv) {
    this.executionEnv = executionEnv;
  }

  @Override
  public void setJars(String[] jars) {
    this.jars = jars;
  }

  @Override
  public void setMainClass(String mainClass) {
    this.mainClass = mainClass;
  }

  @Override
  public void setHome(String home) {
    this.home = home;
  }

  @Override
  public void setJavaHome(String javaHome) {
    this.javaHome = javaHome;
  }

  @Override
  public void setConfiguration(Map<String, Object> configuration) {
    this.configuration = configuration;
  }

  /**
   * @return the details of the Application Handler
   */
  public abstract ApplicationHandler startApplication();

}
