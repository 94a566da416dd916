package com.huawei.cdl.app.launcher.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdl.app.launcher.ApplicationHandler;
import com.huawei.cdl.app.launcher.ApplicationHandler.State;
import com.huawei.cdl.app.launcher.ApplicationLauncherBuilder;
import com.huawei.cdl.app.launcher.ApplicationLauncherImpl;
import com.huawei.cdl.app.launcher.utils.YarnClientUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Does what a caller of this library, the CDL service, does: starts a CDL Spark app, follows it,
 * stops it when it runs, and prints what it learns.
 * Arguments: an execution environment name, an app name, a JSON file with the launcher's
 * configuration.
 */
public class LauncherExample {

  public static void main(String[] args) {
    try {
      Map<String, Object> configuration = new ObjectMapper()
          .readValue(new File(args[2]), new TypeReference<Map<String, Object>>() {});
      ApplicationLauncherImpl launcher =
          new ApplicationLauncherBuilder(args[0]).setConfiguration(configuration).build();
      launcher.setAppName(args[1]);
      ApplicationHandler handler = launcher.startApplication();

      State state = waitFor(handler, State.RUNNING, State.FINISHED, State.FAILED, State.KILLED);
      System.out.println("App id: " + handler.getAppId());
      System.out.println("Status: " + state);
      System.out.println("Tracking URL: " + handler.getAppURL());
      System.out.println("YARN status: " + YarnClientUtil.getStatus(handler.getAppId()));
      if (handler.getStatus() == State.RUNNING) {
        handler.stopJob();
      }
      System.out.println("Final status: "
          + waitFor(handler, State.FINISHED, State.FAILED, State.KILLED));
      System.out.println("Output logs:\n" + handler.getOutputLogs());
      System.out.println("Error logs: " + handler.getErrorLogs());
    } catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      System.exit(1);
    }
    System.exit(0);
  }

  /** Waits up to two minutes for one of the states. */
  private static State waitFor(ApplicationHandler handler, State... states)
      throws InterruptedException {
    List<State> wanted = Arrays.asList(states);
    for (int i = 0; i < 1200 && !wanted.contains(handler.getStatus()); i++) {
      Thread.sleep(100);
    }
    return handler.getStatus();
  }
}
