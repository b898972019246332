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

  /**
   * Copy-on-write lists let readers iterate without the lock while the synchronized set and
   * replaceAll write.
   */
  private final List<RoleBinding> roleBindings = new CopyOnWriteArrayList<>();
  private final List<RoleBinding> deletedRoleBindings = new CopyOnWriteArrayList<>();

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
   * The resources of the binding after adding the given ones (add) or removing them (the
   * whole binding when resources is null); null when the binding is then gone. A binding
   * without resources stays without them.
   */
  public Set<ResourcePattern> updated(KafkaPrincipal principal, String role, Scope scope,
                                      Collection<ResourcePattern> resources, boolean add) {
    RoleBinding existing = roleBinding(principal, role, scope);
    Set<ResourcePattern> result = new LinkedHashSet<>();
    if (existing != null) {
      result.addAll(existing.resources());
    }
    // Adding to a missing binding gives a binding with just the given resources.
    if (add) {
      result.addAll(resources);
      return result;
    }
    if (existing == null || resources == null) {
      return null;
    }
    result.removeAll(resources);
    // For example, removing {A,B} from {A,B} gives null, so the binding is gone. Removing X from a
    // binding without resources gives an empty set, so it stays.
    return result.isEmpty() && !existing.resources().isEmpty() ? null : result;
  }

  /**
   * The bindings (or the resources of bindings) removed since this cache started.
   */
  public List<RoleBinding> deletedRoleBindings() {
    return new ArrayList<>(deletedRoleBindings);
  }

  /**
   * Sets the resources of a binding, removing the binding when resources is null.
   */
  public synchronized void set(KafkaPrincipal principal, String role, Scope scope,
                               Collection<ResourcePattern> resources) {
    RoleBinding old = roleBinding(principal, role, scope);
    if (old != null) {
      // Only resources actually dropped are recorded. For example, old {A,B} and new {B,C} record
      // a deletion of {A}. A pure addition records nothing.
      Set<ResourcePattern> removed = new LinkedHashSet<>(old.resources());
      if (resources != null) {
        removed.removeAll(resources);
      }
      if (resources == null || !removed.isEmpty()) {
        deletedRoleBindings.add(new RoleBinding(principal, role, scope, removed));
      }
    }
    // Removed before adding so a key never has two bindings.
    roleBindings.removeIf(binding -> binding.sameKey(principal, role, scope));
    if (resources != null) {
      roleBindings.add(new RoleBinding(principal, role, scope, resources));
    }
  }

  /**
   * Replaces the role bindings with the given ones (a store's reload) through set, so that
   * removals are remembered as deleted; unchanged bindings stay in place.
   */
  public synchronized void replaceAll(Collection<RoleBinding> bindings) {
    // Iterates a snapshot of the copy-on-write list, so the set calls below do not disturb the
    // loop. This first pass drops keys missing from the new bindings.
    for (RoleBinding old : roleBindings) {
      if (bindings.stream().noneMatch(b -> b.sameKey(old.principal(), old.role(), old.scope()))) {
        set(old.principal(), old.role(), old.scope(), null);
      }
    }
    for (RoleBinding binding : bindings) {
      // A binding equal to one already held is left in place and records no deletion.
      if (!roleBindings.contains(binding)) {
        set(binding.principal(), binding.role(), binding.scope(), binding.resources());
      }
    }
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
