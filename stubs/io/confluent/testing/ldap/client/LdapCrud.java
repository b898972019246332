// Stand-in for Confluent's test library (io.confluent.testing), written for this project.
package io.confluent.testing.ldap.client;

import java.util.Arrays;
import java.util.List;

/** Creates users in a test LDAP directory. */
public interface LdapCrud {

  /** Creates a user whose password is its name. */
  default void createUser(String name) {
    createUser(name, name);
  }

  /** Creates a user; an existing user of that name is left as it is. */
  void createUser(String name, String password);

  /** Creates each user, with its name as password. */
  default void createUsers(String... names) {
    createUsers(Arrays.asList(names));
  }

  /** Creates each user, with its name as password. */
  default void createUsers(List<String> names) {
    for (String name : names) {
      createUser(name);
    }
  }
}
