package io.confluent.security.rbac;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.RoleBinding;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;
import org.apache.kafka.server.authorizer.AclCreateResult;
import org.apache.kafka.server.authorizer.AclDeleteResult;
import org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import org.apache.kafka.server.authorizer.AuthorizationResult;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

/**
 * Decides actions from the role definitions and the role bindings of the AuthCache.
 * A binding at scope S applies each policy of its role: a policy of S's own binding scope
 * at S and within it; a policy of an ancestor's binding scope at that ancestor only; a policy
 * of a binding scope below S at every scope of that binding scope within S. Super users may
 * do everything.
 */
public class RbacAuthorizer implements Authorizer, org.apache.kafka.server.authorizer.Authorizer {

  public static final String MDS_LISTENERS_CONFIG = "confluent.metadata.server.listeners";
  public static final String MDS_BOOTSTRAP_CONFIG = "confluent.metadata.bootstrap.servers";

  private volatile RbacRoles rbacRoles;
  private volatile AuthCache authCache;
  private Set<KafkaPrincipal> superUsers;
  private String clusterId;

  public RbacAuthorizer(RbacRoles rbacRoles, AuthCache authCache, Set<KafkaPrincipal> superUsers) {
    this.rbacRoles = rbacRoles;
    this.authCache = authCache;
    this.superUsers = superUsers;
  }

  /**
   * The broker's authorizer: it decides from the MDS of its broker once the broker hands
   * it over (configureMds), and allows only super users before.
   */
  public RbacAuthorizer() {
    this(null, null, Collections.emptySet());
  }

  /**
   * Super users from "super.users"; a broker needs an MDS of its own or the bootstrap
   * servers of the metadata cluster.
   */
  @Override
  public void configure(Map<String, ?> configs) {
    superUsers = parsePrincipals((String) configs.get("super.users"));
    if (isEmpty(configs.get(MDS_LISTENERS_CONFIG)) && isEmpty(configs.get(MDS_BOOTSTRAP_CONFIG))) {
      throw new ConfigException("The RBAC authorizer needs " + MDS_LISTENERS_CONFIG + " or "
          + MDS_BOOTSTRAP_CONFIG);
    }
  }

  public void configureMds(RbacRoles rbacRoles, AuthCache authCache) {
    this.rbacRoles = rbacRoles;
    this.authCache = authCache;
  }

  public static Set<KafkaPrincipal> parsePrincipals(String value) {
    Set<KafkaPrincipal> principals = new HashSet<>();
    for (String principal : value == null ? new String[0] : value.split(";")) {
      if (!principal.trim().isEmpty()) {
        principals.add(SecurityUtils.parseKafkaPrincipal(principal.trim()));
      }
    }
    return principals;
  }

  private static boolean isEmpty(Object value) {
    return value == null || value.toString().trim().isEmpty();
  }

  @Override
  public Map<Endpoint, ? extends CompletionStage<Void>> start(AuthorizerServerInfo serverInfo) {
    clusterId = serverInfo.clusterResource().clusterId();
    Map<Endpoint, CompletableFuture<Void>> started = new HashMap<>();
    for (Endpoint endpoint : serverInfo.endpoints()) {
      started.put(endpoint, CompletableFuture.completedFuture(null));
    }
    return started;
  }

  /**
   * Decides a Kafka request as the action of the same resource type and operation (in the
   * role definitions' spelling, e.g. TRANSACTIONAL_ID as TransactionalId) in the broker's
   * Kafka cluster.
   */
  @Override
  public List<AuthorizationResult> authorize(AuthorizableRequestContext context,
      List<org.apache.kafka.server.authorizer.Action> actions) {
    List<Action> rbacActions = new ArrayList<>();
    for (org.apache.kafka.server.authorizer.Action action : actions) {
      org.apache.kafka.common.resource.ResourcePattern pattern = action.resourcePattern();
      rbacActions.add(kafkaAction(action.operation(), pattern.resourceType(), pattern.name()));
    }
    List<AuthorizationResult> results = new ArrayList<>();
    for (AuthorizeResult result : authorize(context.principal(), "", rbacActions)) {
      results.add(result == AuthorizeResult.ALLOWED
          ? AuthorizationResult.ALLOWED : AuthorizationResult.DENIED);
    }
    return results;
  }

  /**
   * Allowed when the principal may do the operation on some resource of the type in the
   * broker's Kafka cluster: a super user, or a binding whose role allows it (on one of the
   * binding's resources of that type, for roles bound with resources).
   */
  @Override
  public AuthorizationResult authorizeByResourceType(AuthorizableRequestContext context,
      AclOperation op, org.apache.kafka.common.resource.ResourceType resourceType) {
    if (isSuperUser(context.principal())) {
      return AuthorizationResult.ALLOWED;
    }
    for (RoleBinding binding : roleBindings(context.principal())) {
      List<String> names = new ArrayList<>(Collections.singletonList(""));
      for (ResourcePattern pattern : binding.resources()) {
        names.add(pattern.name());
      }
      for (String name : names) {
        if (allows(binding, kafkaAction(op, resourceType, name))) {
          return AuthorizationResult.ALLOWED;
        }
      }
    }
    return AuthorizationResult.DENIED;
  }

  private Action kafkaAction(AclOperation op,
      org.apache.kafka.common.resource.ResourceType resourceType, String name) {
    return new Action(Scope.kafkaClusterScope(clusterId),
        new ResourceType(pascalCase(resourceType.name())), name,
        new Operation(pascalCase(op.name())));
  }

  private static String pascalCase(String name) {
    StringBuilder result = new StringBuilder();
    for (String word : name.toLowerCase(Locale.ROOT).split("_")) {
      result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return result.toString();
  }

  @Override
  public List<? extends CompletionStage<AclCreateResult>> createAcls(
      AuthorizableRequestContext context, List<AclBinding> aclBindings) {
    throw new UnsupportedOperationException("The RBAC authorizer keeps no ACLs");
  }

  @Override
  public List<? extends CompletionStage<AclDeleteResult>> deleteAcls(
      AuthorizableRequestContext context, List<AclBindingFilter> filters) {
    throw new UnsupportedOperationException("The RBAC authorizer keeps no ACLs");
  }

  @Override
  public Iterable<AclBinding> acls(AclBindingFilter filter) {
    return Collections.emptyList();
  }

  @Override
  public void close() {
  }

  private boolean isSuperUser(KafkaPrincipal principal) {
    return superUsers.contains(principal);
  }

  @Override
  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                         List<Action> actions) {
    List<RoleBinding> bindings = roleBindings(principal);
    List<AuthorizeResult> results = new ArrayList<>(actions.size());
    for (Action action : actions) {
      boolean allowed = isSuperUser(principal)
          || bindings.stream().anyMatch(binding -> allows(binding, action));
      results.add(allowed ? AuthorizeResult.ALLOWED : AuthorizeResult.DENIED);
    }
    return results;
  }

  private List<RoleBinding> roleBindings(KafkaPrincipal principal) {
    return authCache == null ? Collections.emptyList() : authCache.roleBindings(principal);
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
