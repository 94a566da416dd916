/*
 * Exposes CDL's settings as static fields, all filled once when the class is first loaded. The
 * properties come from cdl.properties on the classpath, while the jar and log paths are worked out
 * from the lib and logs folders under the CDC_HOME environment variable. Java runs static
 * initialisers in textual order, so CDC_HOME and SETTINGS must stay above every field that reads
 * them; placed lower, they would still be null when those fields are set. Without CDC_HOME, every
 * path field except SPARK_HOME is null.
 */
package com.huawei.cdc.common.conf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of CDL, loaded once from cdl.properties on the classpath. Places (jars, logs,
 * Spark) come from the environment: CDC_HOME and SPARK_HOME.
 */
public class CommonConfiguration {

  private static final Logger LOG = LoggerFactory.getLogger(CommonConfiguration.class);

  private static final String SETTINGS_FILE = "cdl.properties";
  private static final String SPARK_APP_JAR_PREFIX = "cdl-sparkapp-hudi";
  private static final String REPAIR_SPARK_APP_JAR_PREFIX = "cdl-sparkrepairapp-hudi";
  private static final String CDC_HOME = System.getenv("CDC_HOME");
  /**
   * A RuntimeException from loadSettings during static initialisation surfaces as
   * ExceptionInInitializerError, and the class is then unusable for the life of the JVM.
   */
  private static final Properties SETTINGS = loadSettings();

  public static String SPARK_HOME = System.getenv("SPARK_HOME");
  public static String SPARK_APP_JAR_PATH = findAppJar(SPARK_APP_JAR_PREFIX);
  public static String REPAIR_SPARK_APP_JAR_PATH = findAppJar(REPAIR_SPARK_APP_JAR_PREFIX);
  /**
   * A key absent from cdl.properties leaves its field null.
   */
  public static String SPARK_APP_MAIN_CLASS = SETTINGS.getProperty("spark.app.main.class");
  public static String REPAIR_SPARK_APP_MAIN_CLASS =
      SETTINGS.getProperty("repair.spark.app.main.class");
  public static String SPARK_APP_DEP_JARS = findDepJars();
  public static String SPARK_ERROR_LOG_PATH = logPath("cdl-sparkapp-error.log");
  public static String REPAIR_SPARK_ERROR_LOG_PATH = logPath("cdl-sparkrepairapp-error.log");
  /**
   * parseBoolean gives true only for "true" in any case, so a missing key or any other text leaves
   * security off.
   */
  public static boolean CLUSTER_SECURITY =
      Boolean.parseBoolean(SETTINGS.getProperty("cluster.security"));
  public static String BOOTSTRAP_SERVERS = SETTINGS.getProperty("bootstrap.servers");
  public static String OPERATION_OPT_KEY = SETTINGS.getProperty("operation.opt.key");
  public static String KEY_GENERATOR_CLASS_OPT_KEY =
      SETTINGS.getProperty("key.generator.class.opt.key");
  public static String HIVE_PARTITION_EXTRACTOR_CLASS_OPT_KEY =
      SETTINGS.getProperty("hive.partition.extractor.class.opt.key");
  public static String HISTORY_SCHEMA_TOPIC = SETTINGS.getProperty("history.schema.topic");
  public static String TRANSFORMER_CLASS = SETTINGS.getProperty("transformer.class");
  public static String ENABLE_ROW_WRITER_OPT_KEY =
      SETTINGS.getProperty("enable.row.writer.opt.key");
  public static String INSERT_DROP_DUPS_OPT_KEY = SETTINGS.getProperty("insert.drop.dups.opt.key");
  public static String CDL_PRINCIPAL = SETTINGS.getProperty("cdl.principal");
  public static String CDL_KEYTAB = SETTINGS.getProperty("cdl.keytab");

  private static Properties loadSettings() {
    Properties settings = new Properties();
    try (InputStream in =
        CommonConfiguration.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
      if (in == null) {
        // This is not an IOException, so the catch below neither logs nor wraps it; it propagates
        // as is.
        throw new RuntimeException(SETTINGS_FILE + " is not on the classpath.");
      }
      settings.load(in);
    } catch (IOException e) {
      LOG.error("Error in reading {}", SETTINGS_FILE, e);
      throw new RuntimeException("Error in reading " + SETTINGS_FILE, e);
    }
    return settings;
  }

  private static List<File> libJars() {
    // listFiles gives null when lib is missing or unreadable. Turning that into an empty list
    // makes findAppJar return MISSING and findDepJars an empty string rather than throwing.
    File[] jars = new File(CDC_HOME, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
    return (jars == null) ? Arrays.asList() : Arrays.asList(jars);
  }

  /**
   * @return the path of the one jar in $CDC_HOME/lib whose name starts with the prefix, null
   *     without CDC_HOME, MISSING when there is none, MULTIPLE when there are several
   */
  private static String findAppJar(String prefix) {
    if (CDC_HOME == null) {
      return null;
    }
    // Prefixes are matched from the start of the name, so cdl-sparkapp-hudi-1.0.jar matches only
    // the first prefix. The repair jar never matches it, because the names part after "cdl-spark".
    List<File> jars = libJars().stream().filter(jar -> jar.getName().startsWith(prefix))
        .collect(Collectors.toList());
    if (jars.isEmpty()) {
      return "MISSING";
    }
    return (jars.size() > 1) ? "MULTIPLE" : jars.get(0).getAbsolutePath();
  }

  /**
   * @return the other jars of $CDC_HOME/lib, the apps' dependencies, as Spark's --jars takes them
   */
  private static String findDepJars() {
    // For lib holding cdl-sparkapp-hudi-1.0.jar, a.jar and b.jar, the result is
    // "<lib>/a.jar,<lib>/b.jar", in the order listFiles returns. With no other jars it is empty.
    return (CDC_HOME == null) ? null : libJars().stream()
        .filter(jar -> !jar.getName().startsWith(SPARK_APP_JAR_PREFIX)
            && !jar.getName().startsWith(REPAIR_SPARK_APP_JAR_PREFIX))
        .map(File::getAbsolutePath).collect(Collectors.joining(","));
  }

  private static String logPath(String fileName) {
    // CDC_HOME=/opt/cdl gives /opt/cdl/logs/cdl-sparkapp-error.log. The file itself is not created
    // or checked here.
    return (CDC_HOME == null) ? null : new File(new File(CDC_HOME, "logs"), fileName).getPath();
  }
}
