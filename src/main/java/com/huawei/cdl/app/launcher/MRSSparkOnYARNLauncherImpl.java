/*
 * Starts a Spark application on YARN through Spark's launcher and returns a handler for it.
 * startApplication reads sizing and queue settings from the execution environment's JSON
 * properties and the master from the configuration. It then picks either the regular or the repair
 * application, with its main class, jar and output log, depending on whether a repair path is
 * configured. On a secured cluster it adds the keytab and principal, and ships a keytab copy and a
 * generated JAAS file with the job. All settings are then passed as one JSON argument, and this
 * object listens to state changes, which it only logs.
 */
package com.huawei.cdl.app.launcher;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdl.app.launcher.utils.LauncherUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.spark.launcher.SparkAppHandle;
import org.apache.spark.launcher.SparkLauncher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keytab and principal are kept as fields because addSecurityDetails fills them and the config
 * JSON step in startApplication reads them afterward.
 */
public class MRSSparkOnYARNLauncherImpl extends ApplicationLauncherImpl implements SparkAppHandle.Listener {

  private static final Logger LOG = LoggerFactory.getLogger(MRSSparkOnYARNLauncherImpl.class);

  private String keytab;
  private String principal;

  @Override
  public ApplicationHandler startApplication() {

    Map<String, Object> configValues = getConfiguration();
    // The environment's properties must be a JSON object of string values, e.g.
    // {"driver.memory":"2g","queue":"q1"}; a missing key is passed on as null.
    String envProps = getExecutionEnv().getProperties();
    
    Map<String, String> params = null;
    
    try{
    params = new ObjectMapper()
    .readValue(envProps, new TypeReference<Map<String, String>>() {});
     }
    catch (JsonProcessingException e) {
      LOG.error("Error is parsing JSON {}", envProps, e);
      throw new RuntimeException("Error in parsing JSON", e);
    }

    
    SparkLauncher sparkLauncher = new SparkLauncher().setAppName(getAppName());

    sparkLauncher
        .setMaster((String) configValues.get(LauncherConstants.MASTER))
        .setConf(SparkLauncher.DRIVER_MEMORY, params.get("driver.memory"))
        .setConf(SparkLauncher.EXECUTOR_MEMORY, params.get("executor.memory"))
        .setConf(SparkLauncher.EXECUTOR_CORES, params.get("executor.cores"))
        .setConf("spark.executor.instances", params.get("number.executors"));
    
    String queue = params.get("queue");

    //If queue is not blank put it in configuration
    if(StringUtils.isNotBlank(queue)){
      sparkLauncher.setConf("spark.yarn.queue", queue);
    }
        
    // The presence of a repair path alone selects the repair application; its value is not
    // otherwise used in this method.
    String repairPath = (String)  configValues.get("repair.data.path");
    File outputLog;

    if (repairPath == null) {
      setAppResource(sparkLauncher);
      outputLog = new File(CommonConfiguration.SPARK_ERROR_LOG_PATH);
      sparkLauncher.setMainClass(CommonConfiguration.SPARK_APP_MAIN_CLASS)
      .addJar(CommonConfiguration.SPARK_APP_DEP_JARS)
          .setSparkHome(CommonConfiguration.SPARK_HOME)
          .redirectOutput(outputLog);
    }
    else {
      setRepairAppResource(sparkLauncher);
      outputLog = new File(CommonConfiguration.REPAIR_SPARK_ERROR_LOG_PATH);
      sparkLauncher.setMainClass(CommonConfiguration.REPAIR_SPARK_APP_MAIN_CLASS)
      .addJar(CommonConfiguration.SPARK_APP_DEP_JARS)
            .setSparkHome(CommonConfiguration.SPARK_HOME)
          .redirectOutput(outputLog);
      
    }

    // Must run before the config JSON is prepared, because it sets the keytab and principal passed
    // to prepareSparkConfigJson. On an unsecured cluster they stay null on a new instance.
    if (CommonConfiguration.CLUSTER_SECURITY) {
      addSecurityDetails(configValues, sparkLauncher);
    }

    String sparkConfigValuesJsonString = null;

    if (repairPath == null) {
      sparkConfigValuesJsonString = LauncherUtils
          .prepareSparkConfigJson(configValues, keytab, principal);
    } else {
      sparkConfigValuesJsonString = LauncherUtils
      .prepareSparkRepairConfigJson(configValues);
    }
        
    // The whole configuration travels as a single application argument.
    sparkLauncher.addAppArgs(sparkConfigValuesJsonString);

    try {
      // Passing this registers it as the listener, so state and info changes are logged below; the
      // output log file goes to the handler for later reading.
      SparkAppHandle handle = sparkLauncher.startApplication(this);
      return new MRSSparkOnYARNHandler(handle, outputLog);
    } catch (IOException e) {
      LOG.error("Error in starting Spark App", e);
      throw new RuntimeException("Error in starting spark app.", e);
    }

  }

  private void addSecurityDetails(Map<String, Object> configValues, SparkLauncher sparkLauncher) {

    // Expects a JSON array of name/value objects, from which the keytab file path and the
    // principal are read.
    String linkConfigValuesJsonString = (String) configValues.get("link-config-values");

    Map<String, String> linkConfigValues = deserialize(linkConfigValuesJsonString);

    keytab = linkConfigValues.get("auth.keytabFile");
    principal = linkConfigValues.get("auth.principal");

    sparkLauncher.addSparkArg("--keytab", keytab).addSparkArg("--principal", principal);
    
    // Copies the keytab into the launcher's conf directory under CDC_HOME with a _yarn suffix,
    // e.g. user.keytab becomes user.keytab_yarn, and ships that copy with the job.
    String appLauncherConfDir = System.getenv("CDC_HOME") + "/cdl-app-launcher/conf/";

    File origKeytab = new File(keytab);
    File tempKeytab = new File(appLauncherConfDir + '/'
        + origKeytab.getName() + "_yarn");

    try {
      FileUtils.copyFile(origKeytab, tempKeytab);
    } catch (IOException e) {
      LOG.error("Error creating a copy of keytab {}", keytab, e);
      throw new RuntimeException("Error creating a copy of keytab "+ keytab, e);
    } 
    
    sparkLauncher.addFile(tempKeytab.getPath());
    
    // Writes jaas.conf into the same directory, replacing any earlier one, with content built from
    // the copied keytab and the principal, then ships it too.
    String conf = appLauncherConfDir+"jaas.conf";
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(conf))) {    
      writer.write(LauncherUtils.generateJaasConf(tempKeytab,principal));
        } catch (IOException e) {
      LOG.error("Error creating a jaas.conf file", e);
      throw new RuntimeException("Error creating a jaas.conf file", e);
    }
    sparkLauncher.addFile(conf);
  }

  private Map<String, String> deserialize(String linkConfigValuesJsonString) {
    List<Map<String, String>> linkConfigValues;
    try {
      linkConfigValues = new ObjectMapper().readValue(
          linkConfigValuesJsonString, new TypeReference<List<Map<String, String>>>() {});
    } catch (JsonProcessingException e) {
      LOG.error("Error is parsing JSON {}", linkConfigValuesJsonString, e);
      throw new RuntimeException("Error in parsing JSON", e);
    }

    // Folds the array into a map keyed by each entry's name; a repeated name keeps the last value.
    Map<String, String> configsMap = new HashMap<>();

    for (Map<String, String> config : linkConfigValues) {
      configsMap.put(config.get("name"), config.get("value"));
    }
    return configsMap;
  }

  /**
   * The configured jar path may hold the sentinel strings MISSING or MULTIPLE instead of a path. A
   * null or either sentinel stops the launch with a message; otherwise the path becomes the app
   * resource.
   */
  private void setAppResource(SparkLauncher sparkLauncher) {
    String appJar = CommonConfiguration.SPARK_APP_JAR_PATH;
    String errorMsg = "";

    if (appJar == null) {
      errorMsg = "Could not load cdl-sparkapp-hudi Jar. Please check if CDC_HOME is null.";
    } else if (appJar.equals("MISSING")) {
      errorMsg = "cdl-sparkapp-hudi Jar is missing.";
    } else if (appJar.equals("MULTIPLE")) {
      errorMsg = "Multiple cdl-sparkapp-hudi Jar(s) are present.";
    }

    if (errorMsg.equals("")) {
      sparkLauncher.setAppResource(appJar);
    } else {
      LOG.error(errorMsg);
      throw new RuntimeException(errorMsg);
    }
  }

  /**
   * Applies the same checks as setAppResource to the repair application's jar.
   */
  private void setRepairAppResource(SparkLauncher sparkLauncher) {
    String appJar = CommonConfiguration.REPAIR_SPARK_APP_JAR_PATH;
    String errorMsg = "";

    if (appJar == null) {
      errorMsg = "Could not load cdl-sparkrepairapp-hudi Jar. Please check if CDC_HOME is null.";
    } else if (appJar.equals("MISSING")) {
      errorMsg = "cdl-sparkrepairapp-hudi Jar is missing.";
    } else if (appJar.equals("MULTIPLE")) {
      errorMsg = "Multiple cdl-sparkrepairapp-hudi Jar(s) are present.";
    }

    if (errorMsg.equals("")) {
      sparkLauncher.setAppResource(appJar);
    } else {
      LOG.error(errorMsg);
      throw new RuntimeException(errorMsg);
    }
  }

  /**
   * Only logs; the state itself is read through the handler returned by startApplication.
   */
  @Override
  public void stateChanged(SparkAppHandle sparkAppHandle) {
    LOG.info("Spark App Id ["+sparkAppHandle.getAppId()+"] State Changed. State ["
        + sparkAppHandle.getState()+"]");
  }

  @Override
  public void infoChanged(SparkAppHandle sparkAppHandle) {
    LOG.info("Spark App Id ["+sparkAppHandle.getAppId()+"] Info Changed. State ["
        + sparkAppHandle.getState()+"]");
  }

}
