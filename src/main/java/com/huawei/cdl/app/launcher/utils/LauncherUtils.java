package com.huawei.cdl.app.launcher.utils;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minidev.json.JSONObject;

/**
 * Builds the JSON configuration strings passed to Spark jobs, plus the Kafka client JAAS text.
 */
public class LauncherUtils {
  public static final String LINK_CONFIG_VALUES = "link-config-values";

  /**
   * Mutates the caller's map in place: keys are removed, defaulted and added before the whole map
   * is serialized.
   */
  public static String prepareSparkConfigJson(Map<String, Object> toConfigValues, String keytab,
      String principal) {
    Map<String, String> kafkaConfig = new HashMap<>();
    kafkaConfig.put("bootstrap.servers", CommonConfiguration.BOOTSTRAP_SERVERS);
    // Read group.id before it is removed from the map below; it moves into the nested kafka
    // object.
    kafkaConfig.put("group.id", (String) toConfigValues.get("group.id"));
    kafkaConfig.put("kerberos.domain.name", System.getenv("KERBEROS_DOMAIN_NAME"));
    // Kerberos keys are added only on a secured cluster; otherwise the kafka object has just the
    // servers, group and domain.
    if (CommonConfiguration.CLUSTER_SECURITY) {
      kafkaConfig.put("security.protocol",
          (String) toConfigValues.get("security.protocol"));
      kafkaConfig.put("sasl.kerberos.service.name",
          (String) toConfigValues.get("sasl.kerberos.service.name"));
      kafkaConfig.put("auth.principal", principal);
      kafkaConfig.put("auth.keytabFile", keytab);
    }
    toConfigValues.remove("master");
    toConfigValues.remove("group.id");
    String kafkaConfigJson = prepareJson(kafkaConfig);
    // Stored as ready-made JSON text; prepareJson writes the "kafka" key unquoted, so it nests as
    // an object.
    toConfigValues.put("kafka", kafkaConfigJson);
    toConfigValues.put("operation.opt.key",
        CommonConfiguration.OPERATION_OPT_KEY);

    String keyGeneratorClass = CommonConfiguration.KEY_GENERATOR_CLASS_OPT_KEY;
    if (keyGeneratorClass != null) {
      toConfigValues.put("key.generator.class.opt.key", keyGeneratorClass);
    }

    toConfigValues.put("hive.partition.extractor.class.opt.key",
        CommonConfiguration.HIVE_PARTITION_EXTRACTOR_CLASS_OPT_KEY);

    String schemaHistoryTopic = CommonConfiguration.HISTORY_SCHEMA_TOPIC;
    if (schemaHistoryTopic != null) {
      toConfigValues.put("history.schema.topic", schemaHistoryTopic);
    }
    toConfigValues.put("transformer.class", CommonConfiguration.TRANSFORMER_CLASS);

    toConfigValues.put("enable.row.writer.opt.key",
        CommonConfiguration.ENABLE_ROW_WRITER_OPT_KEY);

    toConfigValues.put("insert.drop.dups.opt.key",
        CommonConfiguration.INSERT_DROP_DUPS_OPT_KEY);

    String tableType = (String) toConfigValues.get("table.type.opt.key");
    // An absent table type defaults to COPY_ON_WRITE.
    tableType = (tableType == null) ? "COPY_ON_WRITE" : tableType;
    toConfigValues.put("table.type.opt.key", tableType);

    String tableHudiPartitionMapping =
        (String) toConfigValues.get("table.hudi.partition.mapping");
    if (tableHudiPartitionMapping != null) {
      toConfigValues.put("table.hudi.partition.mapping",
          tableHudiPartitionMapping);
    }

    String targetBasePath = (String) toConfigValues.get("target.base.path");
    // An absent base path defaults to "/cdl/".
    targetBasePath = (targetBasePath != null) ? targetBasePath : "/cdl/";
    toConfigValues.put("target.base.path", targetBasePath);

    String hiveTableNameMapping =
        (String) toConfigValues.get("hive.table.name.mapping");
    if (hiveTableNameMapping != null) {
      toConfigValues.put("hive.table.name.mapping", hiveTableNameMapping);
    }

    String transformerSqlMapping = (String) toConfigValues.get("transformer.sql.mapping");
    if (transformerSqlMapping != null) {
      toConfigValues.put("transformer.sql.mapping", transformerSqlMapping);
    }
    return prepareJson(toConfigValues);
  }

  /**
   * Repair variant: same in-place mutation and defaults, but no kafka block.
   */
  public static String prepareSparkRepairConfigJson(Map<String, Object> toConfigValues) {
    toConfigValues.remove("master");
    toConfigValues.remove("group.id");
    String repairInfo = (String) toConfigValues.get("repair.data.path");
    toConfigValues.put("repair.data.path", repairInfo);
    String keyGeneratorClass = CommonConfiguration.KEY_GENERATOR_CLASS_OPT_KEY;
    if (keyGeneratorClass != null) {
      toConfigValues.put("key.generator.class.opt.key", keyGeneratorClass);
    }
    toConfigValues.put("hive.partition.extractor.class.opt.key",
        CommonConfiguration.HIVE_PARTITION_EXTRACTOR_CLASS_OPT_KEY);

    String tableType = (String) toConfigValues.get("table.type.opt.key");
    tableType = (tableType == null) ? "COPY_ON_WRITE" : tableType;
    toConfigValues.put("table.type.opt.key", tableType);

    String targetBasePath = (String) toConfigValues.get("target.base.path");
    targetBasePath = (targetBasePath != null) ? targetBasePath : "/cdl/";
    toConfigValues.put("target.base.path", targetBasePath);

    return prepareJson(toConfigValues);
  }

  /**
   * Hand-built JSON object in the map's iteration order; an empty map gives "{}". Listed keys are
   * written raw and must already hold valid JSON. Any other value is stringified and quoted, so 5
   * becomes "5" and null becomes "null".
   */
  private static String prepareJson(Map<String, ?> configMap) {
    return configMap.keySet().stream().map(param -> {
      String key = JSONObject.escape(param);
      if (isSkipDoubleQuotesInValue(param)) {
        return "\"" + key + "\"" + ":" + configMap.get(param);
      } else {
        return "\"" + key + "\"" + ":" + "\""
            + JSONObject.escape(String.valueOf(configMap.get(param))) + "\"";
      }
    }).collect(Collectors.joining(",", "{", "}"));
  }

  /**
   * Keys whose values already hold JSON text and must not be quoted.
   */
  private static boolean isSkipDoubleQuotesInValue(String param) {
    switch (param) {
      case "kafka":
      case "topic.table.mapping":
      case "table.hudi.partition.mapping":
      case "hive.table.name.mapping":
      case "transformer.sql.mapping":
      case LINK_CONFIG_VALUES:
      case "table.primarykey.mapping":
      case "hudi.custom.config":
        return true;
      default:
        return false;
    }
  }

  /**
   * Only the keytab's file name is written, not its path, so the reader resolves it relative to
   * its own working directory.
   */
  public static String generateJaasConf(File copiedKeytab, String principal) {
    return "KafkaClient {\n" + "com.sun.security.auth.module.Krb5LoginModule required\n"
        + "useKeyTab=true\n" + "keyTab=\"" + copiedKeytab.getName() + "\"" + "\n" + "debug=true\n"
        + "principal=" + "\"" + principal + "\"" + "\n" + "storeKey=true\n"
        + "useTicketCache=false;\n" + "};";
  }
}
