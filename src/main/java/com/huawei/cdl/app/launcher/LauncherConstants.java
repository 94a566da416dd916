/*
 * Gathers the string keys used to look up launch options in configuration maps, along with two
 * default values: the copy-on-write table type and the base target path.
 */
package com.huawei.cdl.app.launcher;

public interface LauncherConstants {

  public static final String EXECUTION_ENV = "execution.env";
  public static final String HIVE_EXECUTION_ENV = "hive.execution.env";
  /**
   * Read by the YARN launcher as the Spark master.
   */
  public static final String MASTER = "master";
  public static final String TABLE_TYPE_OPT_KEY = "table.type.opt.key";
  public static final String INTERVAL = "interval";
  public static final String MAX_RATE_PER_PARTITION = "max.rate.per.partition";
  public static final String PARALLELISM = "parallelism";
  public static final String IS_HUDI_ENABLED = "isHudiEnabled";
  public static final String GROUP_ID = "group.id";
  /**
   * Default value for the table type key; MERGE_ON_READ below is the other table type named here.
   */
  public static final String TABLE_TYPE_OPT_KEY_DEFAULT = "COPY_ON_WRITE";
  public static final String MERGE_ON_READ = "MERGE_ON_READ";
  public static final String TABLE_HUDI_PARTITION_MAPPING = "table.hudi.partition.mapping";
  public static final String HIVE_TABLE_NAME_MAPPING = "hive.table.name.mapping";
  public static final String TRANSFORMER_SQL_MAPPING = "transformer.sql.mapping";
  public static final String TABLE_PRIMARYKEY_MAPPING = "table.primarykey.mapping";
  public static final String HUDI_CUSTOM_CONFIG = "hudi.custom.config";
  public static final String TARGET_BASE_PATH = "target.base.path";
  /**
   * Default base path, ending with a slash.
   */
  public static final String TARGET_BASE_PATH_DEFAULT = "/cdl/";

}
