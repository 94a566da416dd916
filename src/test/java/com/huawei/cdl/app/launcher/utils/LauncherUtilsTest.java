/*
 * Checks the JSON text that LauncherUtils builds for the sync and repair Spark apps from one
 * launcher configuration map. Each test parses the text with Jackson and checks four things:
 * defaults that are filled in, values that pass through unchanged, launcher-only keys that are
 * dropped, and the kafka block.
 */
package com.huawei.cdl.app.launcher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.conf.CommonConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LauncherUtilsTest {

  /**
   * "interval" holds quotes so the tests show that values are escaped into the JSON.
   * topic.table.mapping is JSON text that comes out as an array.
   */
  private static Map<String, Object> configuration() {
    Map<String, Object> configuration = new HashMap<>();
    configuration.put("master", "yarn");
    configuration.put("group.id", "cdl-orders");
    configuration.put("topic.table.mapping", "[{\"topicName\":\"t1\",\"tableName\":\"orders\"}]");
    configuration.put("interval", "say \"10\"");
    return configuration;
  }

  @Test
  public void syncJsonHasDefaultsRawValuesKafkaAndSettings() throws Exception {
    JsonNode json = new ObjectMapper()
        .readTree(LauncherUtils.prepareSparkConfigJson(configuration(), null, null));

    // The map sets neither key, so the defaults COPY_ON_WRITE and /cdl/ appear.
    assertEquals("COPY_ON_WRITE", json.get("table.type.opt.key").asText());
    assertEquals("/cdl/", json.get("target.base.path").asText());
    assertEquals("orders", json.get("topic.table.mapping").get(0).get("tableName").asText());
    assertEquals("say \"10\"", json.get("interval").asText());
    // master is dropped, and group.id moves out of the top level into the kafka object.
    assertFalse(json.has("master"));
    assertFalse(json.has("group.id"));
    JsonNode kafka = json.get("kafka");
    assertEquals(CommonConfiguration.BOOTSTRAP_SERVERS, kafka.get("bootstrap.servers").asText());
    assertEquals("cdl-orders", kafka.get("group.id").asText());
    assertNull(kafka.get("auth.principal"));
    assertEquals(CommonConfiguration.OPERATION_OPT_KEY, json.get("operation.opt.key").asText());
    assertEquals(CommonConfiguration.TRANSFORMER_CLASS, json.get("transformer.class").asText());
    assertEquals(CommonConfiguration.HIVE_PARTITION_EXTRACTOR_CLASS_OPT_KEY,
        json.get("hive.partition.extractor.class.opt.key").asText());
  }

  @Test
  public void repairJsonKeepsGivenValuesAndRepairPath() throws Exception {
    Map<String, Object> configuration = configuration();
    configuration.put("repair.data.path", "/cdl/repair/orders");
    // These override the defaults that the sync test expects.
    configuration.put("table.type.opt.key", "MERGE_ON_READ");
    configuration.put("target.base.path", "/data/");

    JsonNode json =
        new ObjectMapper().readTree(LauncherUtils.prepareSparkRepairConfigJson(configuration));

    assertEquals("/cdl/repair/orders", json.get("repair.data.path").asText());
    assertEquals("MERGE_ON_READ", json.get("table.type.opt.key").asText());
    assertEquals("/data/", json.get("target.base.path").asText());
    assertEquals("t1", json.get("topic.table.mapping").get(0).get("topicName").asText());
    assertFalse(json.has("master"));
    // The repair JSON has no kafka block at all.
    assertFalse(json.has("kafka"));
    assertEquals(CommonConfiguration.KEY_GENERATOR_CLASS_OPT_KEY,
        json.get("key.generator.class.opt.key").asText());
  }
}
