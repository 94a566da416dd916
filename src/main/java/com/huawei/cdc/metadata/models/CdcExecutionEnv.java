package com.huawei.cdc.metadata.models;

/**
 * An execution environment of CDL: its name, its type (e.g. MRS_Spark_YARN) and its properties,
 * the JSON text of its Spark settings.
 */
public class CdcExecutionEnv {

  private String name;
  private String type;
  private String properties;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getProperties() {
    return properties;
  }

  public void setProperties(String properties) {
    this.properties = properties;
  }
}
