/*
 * Checks that tryInit returns false, rather than throwing, when the Kerberos login cannot use its
 * keytab.
 */
package com.huawei.cdl.app.launcher.utils;

import static org.junit.Assert.assertFalse;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/** YarnClientUtil on a secure cluster; Kerberos is on for this test's whole JVM. */
public class YarnClientUtilTest {

  @Test
  public void failedKeytabLoginLeavesClientUninitialized() {
    System.setProperty("java.security.krb5.realm", "HADOOP.COM");
    System.setProperty("java.security.krb5.kdc", "localhost");
    Configuration.addDefaultResource("kerberos-site.xml");
    CommonConfiguration.CLUSTER_SECURITY = true;
    // The keytab path under target is expected not to exist, so the login fails.
    CommonConfiguration.CDL_KEYTAB = new File("target/missing.keytab").getAbsolutePath();

    assertFalse(YarnClientUtil.tryInit());
  }
}
