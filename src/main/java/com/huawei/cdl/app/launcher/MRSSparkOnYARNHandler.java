/*
 * Wraps a Spark launcher handle and the file that received the application's redirected output,
 * and exposes both through the generic handler interface. Status queries translate Spark's state
 * by name into the handler enum. Kill also asks YARN to stop the application by its ID, and logs
 * come from the output file and from the handle's error.
 */
package com.huawei.cdl.app.launcher;

import com.huawei.cdl.app.launcher.utils.YarnClientUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.spark.launcher.SparkAppHandle;

public class MRSSparkOnYARNHandler implements ApplicationHandler {

  private final SparkAppHandle appHandler;
  private final File outputLog;

  public MRSSparkOnYARNHandler(SparkAppHandle appHandler, File outputLog) {
    this.appHandler = appHandler;
    this.outputLog = outputLog;
  }

  @Override
  public String getAppId() {
    return appHandler.getAppId();
  }

  @Override
  public String getAppURL() {
    return YarnClientUtil.getTrackUrl(getAppId());
  }

  @Override
  public ApplicationHandler.State killJob() {
    // Stops the application through YARN by ID before killing the local handle. The returned state
    // is read right after kill, so it is whatever the handle reports at that moment.
    YarnClientUtil.stopJob(getAppId());
    appHandler.kill();
    return getState(appHandler);
  }

  /**
   * Matches on the Spark state's name; any name not listed yields UNKNOWN, and NA is never
   * returned here.
   */
  private ApplicationHandler.State getState(SparkAppHandle appHandler) {
    ApplicationHandler.State state = ApplicationHandler.State.UNKNOWN;

    switch (appHandler.getState().name()) {
      case "CONNECTED":
        state = ApplicationHandler.State.CONNECTED;
        break;
      case "SUBMITTED":
        state = ApplicationHandler.State.SUBMITTED;
        break;
      case "RUNNING":
        state = ApplicationHandler.State.RUNNING;
        break;
      case "FINISHED":
        state = ApplicationHandler.State.FINISHED;
        break;
      case "FAILED":
        state = ApplicationHandler.State.FAILED;
        break;
      case "KILLED":
        state = ApplicationHandler.State.KILLED;
        break;
      default:
        break;
    }

    return state;
  }

  @Override
  public String getOutputLogs() {
    try {
      // Reads the whole output file as UTF-8 on each call; an unreadable file becomes a
      // RuntimeException.
      return FileUtils.readFileToString(outputLog, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException("Error in reading the output log " + outputLog, e);
    }
  }

  @Override
  public String getErrorLogs() {
    return appHandler.getError().toString();
  }

  @Override
  public State stopJob() {
    appHandler.stop();
    return getState(appHandler);
  }

  @Override
  public State getStatus() {
    return getState(appHandler);
  }

  @Override
  public void disconnect() {
    appHandler.disconnect();   
  }

}
