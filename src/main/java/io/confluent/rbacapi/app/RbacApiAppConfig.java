/*
 * Adds the MDS keys to the REST server's config definition and reads them through the inherited
 * getters, with apiFlavor and isCloud derived from api.flavor.
 */
package io.confluent.rbacapi.app;

import io.confluent.rest.RestConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * The MDS configuration. Keys come unprefixed: a broker strips "confluent.metadata.server."
 * before it hands its MDS keys on.
 */
public class RbacApiAppConfig extends RestConfig {

  /**
   * Joined with CLUSTER_REGISTRY_CONFIG, this gives
   * "confluent.metadata.server.cluster.registry.clusters", the key as a broker carries it.
   */
  public static final String METADATA_SERVER_PREFIX = "confluent.metadata.server.";

  public static final String API_FLAVOR_CONFIG = "api.flavor";
  public static final List<String> API_FLAVORS = Arrays.asList(
      "CP", "CC", "CP_TRANSITIONAL", "CC_V2", "CC_V2_TRANSITIONAL", "CC_V2_DP");
  /**
   * Only these exact strings pass, and case counts: "cp" is rejected while "CP" passes.
   */
  public static final ConfigDef.Validator MDS_API_FLAVOR_VALIDATOR =
      ConfigDef.ValidString.in(API_FLAVORS.toArray(new String[0]));

  public static final String OPENAPI_ENABLE_CONFIG = "openapi.enable";
  public static final String SUPER_USERS_CONFIG = "super.users";
  public static final String USER_STORE_CONFIG = "user.store";
  public static final String USER_STORE_FILE_PATH_CONFIG = "user.store.file.path";
  public static final String TOKEN_KEY_PATH_CONFIG = "token.key.path";
  public static final String CLUSTER_REGISTRY_CONFIG = "cluster.registry.clusters";
  public static final String CLUSTER_REGISTRY_FULL_CONFIG =
      METADATA_SERVER_PREFIX + CLUSTER_REGISTRY_CONFIG;

  /**
   * Built once from the REST base definition. The defaults are flavor CP, OpenAPI off, no super
   * users, user store NONE, empty file paths, and "[]" (an empty JSON list) for the registry.
   */
  private static final ConfigDef CONFIG_DEF = baseConfigDef()
      .define(API_FLAVOR_CONFIG, ConfigDef.Type.STRING, "CP", MDS_API_FLAVOR_VALIDATOR,
          ConfigDef.Importance.HIGH, "The APIs and role definitions the MDS serves.")
      .define(OPENAPI_ENABLE_CONFIG, ConfigDef.Type.BOOLEAN, false,
          ConfigDef.Importance.LOW, "Serve the swagger pages.")
      .define(SUPER_USERS_CONFIG, ConfigDef.Type.STRING, "",
          ConfigDef.Importance.HIGH, "Principals allowed everything, separated by ';'.")
      .define(USER_STORE_CONFIG, ConfigDef.Type.STRING, "NONE",
          ConfigDef.ValidString.in("NONE", "LDAP", "FILE"),
          ConfigDef.Importance.HIGH, "Where BASIC logins are checked.")
      .define(USER_STORE_FILE_PATH_CONFIG, ConfigDef.Type.STRING, "",
          ConfigDef.Importance.MEDIUM, "The 'name: password' file of the FILE user store.")
      .define(TOKEN_KEY_PATH_CONFIG, ConfigDef.Type.STRING, "",
          ConfigDef.Importance.MEDIUM, "PEM file of the token key pair, or of its public key.")
      .define(CLUSTER_REGISTRY_CONFIG, ConfigDef.Type.STRING, "[]",
          ConfigDef.Importance.MEDIUM, "The cluster registry, a JSON list of clusters.");

  public RbacApiAppConfig(Map<?, ?> props) {
    super(CONFIG_DEF, props);
  }

  public String apiFlavor() {
    return getString(API_FLAVOR_CONFIG);
  }

  /**
   * Every flavor starting with "CC" counts as cloud (CC, CC_V2, CC_V2_TRANSITIONAL, CC_V2_DP); CP
   * and CP_TRANSITIONAL do not.
   */
  public boolean isCloud() {
    return apiFlavor().startsWith("CC");
  }
}
