/*
 * Keeps role bindings in an AuthCache held only by this process. Each add or remove computes the
 * binding's new resources from the cache and sets them straight back, so a write is visible as
 * soon as the call returns.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Keeps the role bindings in this process only (the stub server's store).
 */
public class InMemoryAuthStore implements AuthStore {

  private final AuthCache authCache = new AuthCache();
  private final String writerUrl;

  /**
   * @param writerUrl the writer's URL when this node is not the writer, else null
   */
  public InMemoryAuthStore(String writerUrl) {
    // A null URL makes this node the writer.
    this.writerUrl = writerUrl;
  }

  @Override
  public AuthCache authCache() {
    return authCache;
  }

  @Override
  public synchronized void addRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                          Collection<ResourcePattern> resources) {
    // Synchronized so that the read in updated and the following set cannot interleave with
    // another write to the same binding. Otherwise two concurrent adds of {A} and {B} could each
    // start from the old set, and one would be lost. A null result from updated removes the
    // binding.
    authCache.set(principal, role, scope,
        authCache.updated(principal, role, scope, resources, true));
  }

  @Override
  public synchronized void removeRoleBinding(KafkaPrincipal principal, String role, Scope scope,
                                             Collection<ResourcePattern> resources) {
    authCache.set(principal, role, scope,
        authCache.updated(principal, role, scope, resources, false));
  }

  @Override
  public boolean isWriter() {
    return writerUrl == null;
  }

  @Override
  public String writerUrl() {
    return writerUrl;
  }
}
