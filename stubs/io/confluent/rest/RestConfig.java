// Stand-in for RestConfig of Confluent's rest-utils, written for this project.
package io.confluent.rest;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.ValidString;

/** Base configuration of a REST application: listeners and authentication. */
public class RestConfig extends AbstractConfig {

  public static final String LISTENERS_CONFIG = "listeners";
  public static final String AUTHENTICATION_METHOD_CONFIG = "authentication.method";
  public static final String AUTHENTICATION_METHOD_NONE = "NONE";
  public static final String AUTHENTICATION_METHOD_BASIC = "BASIC";
  public static final String AUTHENTICATION_METHOD_BEARER = "BEARER";
  public static final String AUTHENTICATION_REALM_CONFIG = "authentication.realm";
  public static final String AUTHENTICATION_SKIP_PATHS = "authentication.skip.paths";

  public RestConfig(ConfigDef definition, Map<?, ?> originals) {
    super(definition, originals);
  }

  public RestConfig(Map<?, ?> originals) {
    this(baseConfigDef(), originals);
  }

  /**
   * Defines only four keys, whereas the rest-utils base definition also covers SSL, metrics and
   * other server settings, so reading those keys from this config throws a ConfigException.
   */
  public static ConfigDef baseConfigDef() {
    return new ConfigDef()
        .define(LISTENERS_CONFIG, Type.LIST, "http://0.0.0.0:8080", Importance.HIGH,
            "Comma-separated list of listener URLs, e.g. http://0.0.0.0:8080.")
        .define(AUTHENTICATION_METHOD_CONFIG, Type.STRING, AUTHENTICATION_METHOD_NONE,
            ValidString.in(AUTHENTICATION_METHOD_NONE, AUTHENTICATION_METHOD_BASIC,
                AUTHENTICATION_METHOD_BEARER),
            Importance.LOW, "How clients authenticate: NONE, BASIC or BEARER.")
        .define(AUTHENTICATION_REALM_CONFIG, Type.STRING, "", Importance.LOW,
            "Security realm used by the authenticator.")
        .define(AUTHENTICATION_SKIP_PATHS, Type.LIST, "", Importance.LOW,
            "Path specs that do not require authentication.");
  }
}
