package io.confluent.security.auth.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The role bindings an MDS node knows, kept up to date by its AuthStore.
 */
public class AuthCache {

  private final List<RoleBinding> roleBindings = new CopyOnWriteArrayList<>();

  public List<RoleBinding> roleBindings() {
    return new ArrayList<>(roleBindings);
  }

  public List<RoleBinding> roleBindings(KafkaPrincipal principal) {
    List<RoleBinding> result = new ArrayList<>();
    for (RoleBinding binding : roleBindings) {
      if (binding.principal().equals(principal)) {
        result.add(binding);
      }
    }
    return result;
  }

  public RoleBinding roleBinding(KafkaPrincipal principal, String role, Scope scope) {
    for (RoleBinding binding : roleBindings) {
      if (binding.sameKey(principal, role, scope)) {
        return binding;
      }
    }
    return null;
  }

  /**
   * Adds resources to the binding of the principal, role and scope, creating it if needed;
   * a binding without resources stays without them.
   */
  public synchronized void add(KafkaPrincipal principal, String role, Scope scope,
                               Collection<ResourcePattern> resources) {
    RoleBinding existing = roleBinding(principal, role, scope);
    Set<ResourcePattern> all = new LinkedHashSet<>();
    if (existing != null) {
      all.addAll(existing.resources());
      roleBindings.remove(existing);
    }
    all.addAll(resources);
    roleBindings.add(new RoleBinding(principal, role, scope, all));
  }

  /**
   * Removes the given resources from the binding, or the whole binding when resources is null.
   * A resource binding left without resources is removed.
   */
  public synchronized void remove(KafkaPrincipal principal, String role, Scope scope,
                                  Collection<ResourcePattern> resources) {
    RoleBinding existing = roleBinding(principal, role, scope);
    if (existing == null) {
      return;
    }
    roleBindings.remove(existing);
    if (resources != null) {
      Set<ResourcePattern> left = new LinkedHashSet<>(existing.resources());
      left.removeAll(resources);
      if (!left.isEmpty()) {
        roleBindings.add(new RoleBinding(principal, role, scope, left));
      }
    }
  }

  public synchronized void clear() {
    roleBindings.clear();
  }

  public Result health() {
    return new Result(true, roleBindings.size() + " role bindings");
  }

  /**
   * The health of the cache, as the healthcheck endpoint reports it.
   */
  public static class Result {
    private final boolean healthy;
    private final String message;

    @JsonCreator
    public Result(@JsonProperty("healthy") boolean healthy,
                  @JsonProperty("message") String message) {
      this.healthy = healthy;
      this.message = message;
    }

    @JsonProperty("healthy")
    public boolean isHealthy() {
      return healthy;
    }

    @JsonProperty("message")
    public String message() {
      return message;
    }
  }
}
