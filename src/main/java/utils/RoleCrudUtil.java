/*
 * Turns user names into Kafka "User" principals, as KafkaPrincipal objects or as "User:name"
 * strings.
 */
package utils;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class RoleCrudUtil {

  private static final String USER_PREFIX = KafkaPrincipal.USER_TYPE + ":";

  public static KafkaPrincipal userPrincipal(String name) {
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, name);
  }

  /**
   * "User:" + name, unless the name already starts with "User:".
   */
  public static String kafkaPrincipalString(String name) {
    // The check is case-sensitive: "user:bob" becomes "User:user:bob". A null name throws
    // NullPointerException.
    return name.startsWith(USER_PREFIX) ? name : USER_PREFIX + name;
  }
}
