/*
 * Looks up an execution environment by name. Each call reads execution-env.json from the classpath
 * again and parses it as a JSON array of CdcExecutionEnv objects, so nothing is cached between
 * calls.
 */
package com.huawei.cdc.metadata.execution.env;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The execution environments' metadata: execution-env.json on the classpath.
 */
public class CdcExecutionEnvManagement {

  private static final Logger LOG = LoggerFactory.getLogger(CdcExecutionEnvManagement.class);

  private static final String EXECUTION_ENV_FILE = "execution-env.json";

  /**
   * @return the execution environment of that name, or null where there is none
   */
  public CdcExecutionEnv getExecutionEnv(String name) {
    try (InputStream in =
        CdcExecutionEnvManagement.class.getClassLoader().getResourceAsStream(EXECUTION_ENV_FILE)) {
      if (in == null) {
        throw new RuntimeException(EXECUTION_ENV_FILE + " is not on the classpath.");
      }
      List<CdcExecutionEnv> executionEnvs =
          new ObjectMapper().readValue(in, new TypeReference<List<CdcExecutionEnv>>() {});
      // On duplicate names the first entry wins. An entry without a name makes getName() null, so
      // equals throws NullPointerException. A null argument matches nothing and gives null.
      return executionEnvs.stream().filter(env -> env.getName().equals(name)).findFirst()
          .orElse(null);
    } catch (IOException e) {
      LOG.error("Error in reading {}", EXECUTION_ENV_FILE, e);
      throw new RuntimeException("Error in reading " + EXECUTION_ENV_FILE, e);
    }
  }
}
