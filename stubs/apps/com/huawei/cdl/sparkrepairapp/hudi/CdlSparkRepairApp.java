/*
 * Stand-in for the CDL repair Spark app (cdl-sparkrepairapp-hudi), another part of the CDL
 * product: prints each setting of its one argument, the JSON from cdl-app-launcher, and returns,
 * as a batch job does.
 */
package com.huawei.cdl.sparkrepairapp.hudi;

import com.fasterxml.jackson.databind.ObjectMapper;

public class CdlSparkRepairApp {

  public static void main(String[] args) throws Exception {
    new ObjectMapper().readTree(args[0]).fields()
        .forEachRemaining(setting -> System.out.println(setting.getKey() + "=" + setting.getValue()));
  }
}
