// Stand-in for Confluent's ConfluentAdmin (Confluent's kafka-clients), written for this project.
package org.apache.kafka.clients.admin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/** The admin client the MDS uses internally; here it adds nothing to Kafka's {@link Admin}. */
public interface ConfluentAdmin extends Admin {

  /**
   * Returns a ConfluentAdmin that forwards every call, default methods included, to the given
   * Admin (for example a real Kafka AdminClient).
   */
  static ConfluentAdmin wrap(Admin admin) {
    if (admin instanceof ConfluentAdmin) {
      return (ConfluentAdmin) admin;
    }
    return (ConfluentAdmin) Proxy.newProxyInstance(ConfluentAdmin.class.getClassLoader(),
        new Class<?>[] {ConfluentAdmin.class},
        (proxy, method, args) -> {
          try {
            return method.invoke(admin, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }
}
