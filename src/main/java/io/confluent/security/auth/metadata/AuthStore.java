package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Where the role bindings of an MDS are kept. Writes return once the node's AuthCache
 * shows them. Only the writer node writes; the others forward writes to its URL.
 */
public interface AuthStore {

  AuthCache authCache();

  /**
   * Adds resources to a role binding, creating it if needed (empty resources for a role
   * bound without resources).
   */
  void addRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                      Collection<ResourcePattern> resources);

  /**
   * Removes resources from a role binding, or the whole binding when resources is null.
   */
  void removeRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                         Collection<ResourcePattern> resources);

  default boolean isWriter() {
    return true;
  }

  /**
   * The URL of the writer node's MDS, null on the writer itself.
   */
  default String writerUrl() {
    return null;
  }

  default void close() {
  }
}
