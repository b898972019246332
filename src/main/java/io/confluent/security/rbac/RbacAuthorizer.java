package io.confluent.security.rbac;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.RoleBinding;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides actions from the role definitions and the role bindings of the AuthCache.
 * A binding at scope S applies each policy of its role: a policy of S's own binding scope
 * at S and within it; a policy of an ancestor's binding scope at that ancestor only; a policy
 * of a binding scope below S at every scope of that binding scope within S. Super users may
 * do everything.
 */
public class RbacAuthorizer implements Authorizer {

  private final RbacRoles rbacRoles;
  private final AuthCache authCache;
  private final Set<KafkaPrincipal> superUsers;

  public RbacAuthorizer(RbacRoles rbacRoles, AuthCache authCache, Set<KafkaPrincipal> superUsers) {
    this.rbacRoles = rbacRoles;
    this.authCache = authCache;
    this.superUsers = superUsers;
  }

  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  public boolean isSuperUser(KafkaPrincipal principal) {
    return superUsers.contains(principal);
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                         List<Action> actions) {
    List<RoleBinding> bindings = authCache.roleBindings(principal);
    List<AuthorizeResult> results = new ArrayList<>(actions.size());
    for (Action action : actions) {
      boolean allowed = isSuperUser(principal)
          || bindings.stream().anyMatch(binding -> allows(binding, action));
      results.add(allowed ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED);
    }
    return results;
  }

  public boolean isAllowed(KafkaPrincipal principal, Action action) {
    return authorize(principal, "", Collections.singletonList(action)).get(0)
        == AuthorizeResult.ALLOWED;
  }

  private boolean allows(RoleBinding binding, Action action) {
    Role role = rbacRoles.role(binding.role());
    if (role == null) {
      return false;
    }
    for (AccessPolicy policy : role.flatAccessPolicies()) {
      if (appliesAt(policy.bindingScope(), binding.scope(), action.scope())
          && allowsOperation(policy, action)
          && (!policy.bindWithResource() || matchesResource(binding.resources(), action))) {
        return true;
      }
    }
    return false;
  }

  static boolean appliesAt(String policyScope, Scope bindingScope, Scope actionScope) {
    if (policyScope.equals(bindingScope.bindingScope())) {
      return bindingScope.containsScope(actionScope);
    }
    Scope ancestor = bindingScope.ancestorWithBindingScope(policyScope);
    if (ancestor != null) {
      return ancestor.equals(actionScope);
    }
    return bindingScope.containsScope(actionScope)
        && policyScope.equals(actionScope.bindingScope());
  }

  private static boolean allowsOperation(AccessPolicy policy, Action action) {
    for (AccessPolicy.ResourceOperations ops : policy.allowedOperations()) {
      if (matches(ops.resourceType(), action.resourceType().name())
          && (ops.operations().contains(RbacRoles.ALL)
              || ops.operations().contains(action.operation().name()))) {
        return true;
      }
    }
    return false;
  }

  private static boolean matches(String policyValue, String value) {
    return RbacRoles.ALL.equals(policyValue) || policyValue.equals(value);
  }

  private static boolean matchesResource(Collection<ResourcePattern> patterns, Action action) {
    for (ResourcePattern pattern : patterns) {
      if (pattern.matches(action.resourceType(), action.resourceName())) {
        return true;
      }
    }
    return false;
  }
}
