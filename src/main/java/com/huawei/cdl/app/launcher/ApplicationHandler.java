package com.huawei.cdl.app.launcher;

public interface ApplicationHandler {

  /**
   * Launcher-neutral job states. The YARN handler maps any handle state it does not name here to
   * UNKNOWN and never returns NA.
   */
  public enum State {
    UNKNOWN,
    CONNECTED,
    SUBMITTED,
    RUNNING,
    FINISHED,
    FAILED,
    KILLED,
    NA;
  }

  /**
   * @return the Application ID of the submitted job.
   *
   */
    String getAppId();

  /**
   * @return the details of the Job Tracking URL
   */
    String getAppURL();

  /**
   * @return kills the Application
   */
  State killJob();

  /**
   * @return all the Output logs for this job
   */
    String getOutputLogs();

  /**
   * @return all the Error logs for this job
   */
    String getErrorLogs();

  /**
   * @return stops the Application
   */
  State stopJob();

  /**
   * @return returns the current Application Status
   */
  State getStatus();

  /**
   * Disconnects the handle from the application, without stopping it. After this method is called,
   * the application will keep running, but Spark Launcher will not be able to get logs.
   */
  void disconnect();
  
}
