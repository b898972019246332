/*
 * Holds one immutable role binding: principal, role name, scope and a resource set. Null resources
 * become an empty set; otherwise they are copied into an insertion-ordered, duplicate-free
 * unmodifiable set, so a caller's collection cannot change the binding afterwards.
 */
package io.confluent.security.auth.metadata;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * A role given to a principal at a scope, with the resources it applies to when the role is
 * bound with resources.
 */
public class RoleBinding {

  private final KafkaPrincipal principal;
  private final String role;
  private final Scope scope;
  private final Set<ResourcePattern> resources;

  public RoleBinding(KafkaPrincipal principal, String role, Scope scope,
                     Collection<ResourcePattern> resources) {
    this.principal = principal;
    this.role = role;
    this.scope = scope;
    this.resources = resources == null ? Collections.emptySet()
        : Collections.unmodifiableSet(new LinkedHashSet<>(resources));
  }

  public KafkaPrincipal principal() {
    return principal;
  }

  public String role() {
    return role;
  }

  public Scope scope() {
    return scope;
  }

  public Set<ResourcePattern> resources() {
    return resources;
  }

  /**
   * Returns true if this binding is for the same principal, role and scope.
   */
  public boolean sameKey(KafkaPrincipal principal, String role, Scope scope) {
    // Ignores resources; this triple is the same identity that DbAuthStore upserts on.
    return this.principal.equals(principal) && this.role.equals(role) && this.scope.equals(scope);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleBinding)) {
      return false;
    }
    RoleBinding that = (RoleBinding) o;
    // Resources compare as sets, so bindings listing [a, b] and [b, a] are equal; hashCode hashes
    // the same four fields to stay consistent with this.
    return sameKey(that.principal, that.role, that.scope) && resources.equals(that.resources);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principal, role, scope, resources);
  }

  @Override
  public String toString() {
    return "RoleBinding(" + principal + ", " + role + ", " + scope + ", " + resources + ")";
  }
}
