package utils;

import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The order in which the cloud roles endpoints list roles: the public roles first, from the widest
 * scope to the narrowest, then the data plane and data governance roles. Roles are compared by the
 * name they are shown under (displayName()).
 */
public class ConfluentCloudRoles {

  public static List<String> ORDERED_ROLES = Collections.unmodifiableList(Arrays.asList(
      "OrganizationAdmin",
      "EnvironmentAdmin",
      "CloudClusterAdmin",
      "MetricsViewer",
      "Operator",
      "ResourceOwner",
      "DeveloperManage",
      "DeveloperRead",
      "DeveloperWrite",
      "DataSteward",
      "DataDiscovery"));

  /**
   * Known roles in the order of ORDERED_ROLES, unknown roles after them, by name. Returns -1, 0 or 1.
   */
  public static Comparator<Role> comparator = (role1, role2) -> {
    String name1 = role1.displayName();
    String name2 = role2.displayName();
    int index1 = ORDERED_ROLES.indexOf(name1);
    int index2 = ORDERED_ROLES.indexOf(name2);
    int result;
    if (index1 >= 0 && index2 >= 0) {
      result = Integer.compare(index1, index2);
    } else if (index1 >= 0) {
      result = -1;
    } else if (index2 >= 0) {
      result = 1;
    } else {
      result = name1.compareTo(name2);
    }
    if (result == 0) {
      // roles shown under the same name (such as the ksql variants) keep a stable order
      result = role1.name().compareTo(role2.name());
    }
    return Integer.signum(result);
  };
}
