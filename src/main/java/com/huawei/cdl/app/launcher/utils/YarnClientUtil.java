/*
 * Wraps one lazily started, shared YARN client that looks up an application's state, kills an
 * application or reads its tracking URL, given an application ID string. getStatus, stopJob and
 * getTrackUrl each call tryInit first, which runs init under the class lock until a client reaches
 * STARTED. When the cluster is secured, init logs in from the keytab once and schedules a periodic
 * TGT re-login before building the client with shortened ResourceManager retry settings. Failed
 * setup leaves initSuccess false, so the next call tries again, and query errors are logged and
 * turned into UNKNOWN or null rather than thrown.
 */
package com.huawei.cdl.app.launcher.utils;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdl.app.launcher.ApplicationHandler;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.service.Service;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnClientUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(YarnClientUtil.class);

  private static final String YARN_CONF_RM_MAX_WAIT_MS = "yarn.resourcemanager.connect.max-wait.ms";
  private static final int YARN_CONF_RM_MAX_WAIT_MS_VALUE = 8000;
  private static final String YARN_CONF_RM_RETRY_INTERVAL_MS =
      "yarn.resourcemanager.connect.retry-interval.ms";
  private static final int YARN_CONF_RM_RETRY_INTERVAL_MS_VALUE = 2000;
  private static final String YARN_CONF_CLIENT_SLEEP_MS = "yarn.client.failover-sleep-base-ms";
  private static final int YARN_CONF_CLIENT_SLEEP_MS_VALUE = 2000;

  private static YarnClient yarnClient;
  /**
   * Set true only once the client reports STARTED; while false, every public query re-runs init.
   */
  private static volatile boolean initSuccess = false;
  /**
   * Keeps a later init retry from logging in again and scheduling a second TGT task once the first
   * login has worked.
   */
  private static volatile boolean loginSuccess = false;
  private static ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

  private static void init() {
    try {
      Configuration yarnConfig = new Configuration();
      if (CommonConfiguration.CLUSTER_SECURITY) {
        UserGroupInformation.setConfiguration(yarnConfig);
        try {
          if (!loginSuccess) {
            LOGGER.info("Begin to loginUserFromKeytab");
            UserGroupInformation.loginUserFromKeytab(CommonConfiguration.CDL_PRINCIPAL,
                CommonConfiguration.CDL_KEYTAB);
            loginSuccess = true;
            LOGGER.info("LoginUserFromKeytab successfully.");
            checkTGTAndReLoginFromKeytab();
          } else {
            LOGGER.warn("Already logined, no need to login again");
          }
        } catch (IOException e) {
          LOGGER.error("Yarn client try to login failed !", e);
          // Returning here skips client creation and leaves initSuccess false, so the next tryInit
          // repeats the login.
          return;
        }
      }

      // Retry settings for connecting to the ResourceManager
      yarnConfig.setInt(YARN_CONF_CLIENT_SLEEP_MS, YARN_CONF_CLIENT_SLEEP_MS_VALUE);
      // Retry every 2000 ms for at most 8000 ms, which allows about four connection attempts
      // before a call fails.
      yarnConfig.setInt(YARN_CONF_RM_RETRY_INTERVAL_MS, YARN_CONF_RM_RETRY_INTERVAL_MS_VALUE);
      yarnConfig.setInt(YARN_CONF_RM_MAX_WAIT_MS, YARN_CONF_RM_MAX_WAIT_MS_VALUE);
      yarnClient = YarnClient.createYarnClient();
      yarnClient.init(yarnConfig);
      yarnClient.start();

      Service.STATE state = yarnClient.getServiceState();
      LOGGER.info("Yarn client state.value:{}, state.statename:{}", state.getValue(),
          state.toString());
      // Any state other than STARTED leaves initSuccess false, so a later call builds a new
      // client.
      if (Service.STATE.STARTED.equals(state)) {
        initSuccess = true;
      }
    } catch (Throwable e) {
      LOGGER.error("init yarn client failed.", e);
      initSuccess = false;
    }
  }

  /**
   * Synchronized so that concurrent first calls cannot run init at the same time and overwrite
   * yarnClient.
   */
  public synchronized static boolean tryInit() {
    if (!initSuccess) {
      init();
    }
    return initSuccess;
  }

  /*
   * Schedules a periodic task that checks the TGT and re-logins from the keytab.
   */
  private static void checkTGTAndReLoginFromKeytab() {
    LOGGER.info("Start checkTGT task.");
    // The unit is hours, so the first check runs two hours after login and then every two hours.
    int checkTGTInterval = 2;
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        try {
          LOGGER.info("Get current user:" + UserGroupInformation.getCurrentUser().toString());
          UserGroupInformation.getCurrentUser().checkTGTAndReloginFromKeytab();
          LOGGER.info("Check TGT and login from keytab successfully.");
        } catch (Exception e) {
          // The exception is caught so it never leaves run, because a task that throws would stop
          // being rescheduled by the executor.
          LOGGER.warn("Check TGT and login from keytab failed.");
        }
      }
    };
    timer.scheduleAtFixedRate(timerTask, checkTGTInterval, checkTGTInterval, TimeUnit.HOURS);
  }

  /**
   * Returns NA for a null or empty ID, and UNKNOWN when setup fails or the report lookup throws.
   */
  public static ApplicationHandler.State getStatus(String appIdStr) {
    if (StringUtils.isEmpty(appIdStr)) {
      LOGGER.warn("No need get app status, appIdStr is null.");
      return ApplicationHandler.State.NA;
    }
    try {
      if (tryInit()) {
        ApplicationReport report = yarnClient.getApplicationReport(getAppId(appIdStr));
        YarnApplicationState yarnApplicationState = report.getYarnApplicationState();
        return getState(yarnApplicationState);
      }
    } catch (Exception e) {
      LOGGER.error("Get application [{}] report failed.", appIdStr, e);
    }
    return ApplicationHandler.State.UNKNOWN;
  }

  /**
   * NEW, NEW_SAVING and ACCEPTED all map to CONNECTED, so an ACCEPTED application reports
   * CONNECTED; states not listed fall through to UNKNOWN.
   */
  private static ApplicationHandler.State getState(YarnApplicationState applicationState) {
    ApplicationHandler.State state = null;
    switch (applicationState) {
      case RUNNING:
        state = ApplicationHandler.State.RUNNING;
        break;
      case FAILED:
        state = ApplicationHandler.State.FAILED;
        break;
      case KILLED:
        state = ApplicationHandler.State.KILLED;
        break;
      case FINISHED:
        state = ApplicationHandler.State.FINISHED;
        break;
      case NEW:
      case NEW_SAVING:
      case ACCEPTED:
        state = ApplicationHandler.State.CONNECTED;
        break;
      case SUBMITTED:
        state = ApplicationHandler.State.SUBMITTED;
        break;
      default:
        state = ApplicationHandler.State.UNKNOWN;
        break;
    }
    return state;
  }

  /**
   * Best effort: a failed kill is only logged, and the caller gets no signal.
   */
  public static void stopJob(String appIdStr) {
    if (StringUtils.isEmpty(appIdStr)) {
      LOGGER.warn("No need stop app, appIdStr is null.");
      return;
    }
    try {
      if (tryInit()) {
        yarnClient.killApplication(getAppId(appIdStr));
      }
    } catch (Exception e) {
      LOGGER.error("Stop application [{}] failed.", appIdStr, e);
    }
  }

  /**
   * A malformed string raises an exception here, which the public callers catch and log.
   */
  public static ApplicationId getAppId(String appIdStr) {
    return ApplicationId.fromString(appIdStr);
  }

  /**
   * Returns null for an empty ID, when setup fails, or when the report lookup throws.
   */
  public static String getTrackUrl(String appIdStr) {
    if (StringUtils.isEmpty(appIdStr)) {
      LOGGER.warn("No need get app track url, appIdStr is null.");
      return null;
    }
    try {
      if (tryInit()) {
        return yarnClient.getApplicationReport(getAppId(appIdStr)).getTrackingUrl();
      }
    } catch (Exception e) {
      LOGGER.error("Get tracking url of application [{}] failed.", appIdStr, e);
    }
    return null;
  }
}
