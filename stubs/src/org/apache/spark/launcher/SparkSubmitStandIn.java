/*
 * Stand-in for Spark's spark-submit in client mode on YARN, run by stubs/spark/bin/spark-submit.
 * It is not Spark: it does for cdl-app-launcher what Spark does, no more. It reports to the
 * launcher's SparkAppHandle as Spark's LauncherBackend does (hence this package), submits the app
 * to YARN as an unmanaged ApplicationMaster, runs the app's main class in this JVM, and ends with
 * the app, on the launcher's Stop, or when the YARN app is killed.
 */
package org.apache.spark.launcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.AMRMClient;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier;
import org.apache.hadoop.yarn.util.Records;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkSubmitStandIn {

  private static final Logger LOG = LoggerFactory.getLogger(SparkSubmitStandIn.class);

  private static final YarnClient YARN_CLIENT = YarnClient.createYarnClient();
  private static final AMRMClient<AMRMClient.ContainerRequest> AMRM_CLIENT =
      AMRMClient.createAMRMClient();
  private static ApplicationId appId;
  private static LauncherConnection connection;

  public static void main(String[] args) throws Exception {
    Arrays.stream(args).forEach(System.out::println);

    Map<String, String> options = new HashMap<>();
    Map<String, String> sparkConf = new HashMap<>();
    int i = 0;
    for (; i < args.length && args[i].startsWith("--"); i += 2) {
      if (args[i].equals("--conf")) {
        String[] keyValue = args[i + 1].split("=", 2);
        sparkConf.put(keyValue[0], keyValue[1]);
      } else {
        options.put(args[i], args[i + 1]);
      }
    }
    String appResource = args[i];
    String[] appArgs = Arrays.copyOfRange(args, i + 1, args.length);
    // Any master other than yarn fails here, unlike spark-submit, which also accepts local,
    // standalone and other masters.
    if (!"yarn".equals(options.get("--master"))) {
      throw new IllegalArgumentException("Only master yarn is supported: " + options.get("--master"));
    }
    List<String> files = new ArrayList<>(splitList(options.get("--files")));
    files.addAll(splitList(options.get("--keytab")));
    for (String file : files) {
      if (!new File(file).isFile()) {
        throw new FileNotFoundException("File " + file + " does not exist");
      }
    }

    connection = new LauncherConnection(new Socket(InetAddress.getLoopbackAddress(),
        Integer.parseInt(System.getenv(LauncherProtocol.ENV_LAUNCHER_PORT)))) {
      @Override
      protected void handle(LauncherProtocol.Message message) throws IOException {
        if (message instanceof LauncherProtocol.Stop) {
          try {
            YARN_CLIENT.killApplication(appId);
          } catch (Exception e) {
            LOG.error("Error in killing the YARN app {}", appId, e);
          }
          end(SparkAppHandle.State.KILLED, 0);
        }
      }
    };
    startDaemon(connection);
    // The version sent is fixed at 3.5, whereas Spark's LauncherBackend sends the version of the
    // Spark that is running.
    connection.send(new LauncherProtocol.Hello(
        System.getenv(LauncherProtocol.ENV_LAUNCHER_SECRET), "3.5"));

    YarnConfiguration conf = new YarnConfiguration();
    if (options.containsKey("--principal")) {
      UserGroupInformation.loginUserFromKeytab(options.get("--principal"), options.get("--keytab"));
    }
    YARN_CLIENT.init(conf);
    YARN_CLIENT.start();
    ApplicationSubmissionContext context =
        YARN_CLIENT.createApplication().getApplicationSubmissionContext();
    appId = context.getApplicationId();
    context.setApplicationName(options.get("--name"));
    context.setApplicationType("SPARK");
    context.setQueue(sparkConf.getOrDefault("spark.yarn.queue", "default"));
    // The app is registered as an unmanaged ApplicationMaster with a fixed 1024 MB, one-vcore
    // resource, so YARN starts no container. Spark's client mode instead launches an
    // ApplicationMaster container sized from its settings and requests executors.
    context.setUnmanagedAM(true);
    context.setAMContainerSpec(Records.newRecord(ContainerLaunchContext.class));
    context.setResource(Resource.newInstance(1024, 1));
    YARN_CLIENT.submitApplication(context);
    connection.send(new LauncherProtocol.SetAppId(appId.toString()));
    connection.send(new LauncherProtocol.SetState(SparkAppHandle.State.SUBMITTED));

    Token<AMRMTokenIdentifier> amrmToken;
    while ((amrmToken = YARN_CLIENT.getAMRMToken(appId)) == null) {
      Thread.sleep(100);
    }
    UserGroupInformation.getCurrentUser().addToken(amrmToken);
    AMRM_CLIENT.init(conf);
    AMRM_CLIENT.start();
    AMRM_CLIENT.registerApplicationMaster(InetAddress.getLocalHost().getHostName(), 0, "");
    connection.send(new LauncherProtocol.SetState(SparkAppHandle.State.RUNNING));
    startDaemon(SparkSubmitStandIn::followYarnApp);

    List<URL> jars = new ArrayList<>();
    jars.add(new File(appResource).toURI().toURL());
    for (String jar : splitList(options.get("--jars"))) {
      jars.add(new File(jar).toURI().toURL());
    }
    ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]),
        SparkSubmitStandIn.class.getClassLoader());
    Thread.currentThread().setContextClassLoader(loader);
    try {
      loader.loadClass(options.get("--class")).getMethod("main", String[].class)
          .invoke(null, (Object) appArgs);
    } catch (InvocationTargetException e) {
      e.getCause().printStackTrace();
      AMRM_CLIENT.unregisterApplicationMaster(FinalApplicationStatus.FAILED,
          e.getCause().toString(), null);
      end(SparkAppHandle.State.FAILED, 1);
    }
    AMRM_CLIENT.unregisterApplicationMaster(FinalApplicationStatus.SUCCEEDED, "", null);
    end(SparkAppHandle.State.FINISHED, 0);
  }

  private static List<String> splitList(String list) {
    return (list == null || list.isEmpty()) ? new ArrayList<>() : Arrays.asList(list.split(","));
  }

  private static void startDaemon(Runnable task) {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.start();
  }

  /** Heartbeats to the ResourceManager as an ApplicationMaster until the app is killed. */
  private static void followYarnApp() {
    while (true) {
      try {
        Thread.sleep(1000);
        if (YARN_CLIENT.getApplicationReport(appId).getYarnApplicationState()
            == YarnApplicationState.KILLED) {
          end(SparkAppHandle.State.KILLED, 0);
        }
        AMRM_CLIENT.allocate(0.5f);
      } catch (Exception e) {
        LOG.warn("Error in following the YARN app {}", appId, e);
      }
    }
  }

  private static synchronized void end(SparkAppHandle.State state, int exitCode) {
    try {
      connection.send(new LauncherProtocol.SetState(state));
      connection.close();
    } catch (IOException e) {
      LOG.error("Error in reporting {} to the launcher", state, e);
    }
    System.exit(exitCode);
  }
}
