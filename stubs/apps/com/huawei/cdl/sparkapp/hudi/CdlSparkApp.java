/*
 * Stand-in for the CDL sync Spark app (cdl-sparkapp-hudi), another part of the CDL product:
 * prints each setting of its one argument, the JSON from cdl-app-launcher, then runs, as a
 * streaming job does, until it is stopped.
 */
package com.huawei.cdl.sparkapp.hudi;

import com.fasterxml.jackson.databind.ObjectMapper;

public class CdlSparkApp {

  public static void main(String[] args) throws Exception {
    new ObjectMapper().readTree(args[0]).fields()
        .forEachRemaining(setting -> System.out.println(setting.getKey() + "=" + setting.getValue()));
    Thread.currentThread().join();
  }
}
