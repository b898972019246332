/*
 * Serves the v2alpha1 MDS endpoints over JAX-RS: token issue, authorize, roles by namespace,
 * role-binding changes and lookups, cloud lifecycle bulk changes, and health probes. Most handlers
 * follow one order. They validate the path and body (400 through check or V1ValidationUtil),
 * resolve a Scope, check the caller's access through RbacApiApplication (ALTER_ACCESS for changes,
 * DESCRIBE_ACCESS for reads), and then read bindings from the auth store's authCache or write them
 * through addRoleBinding and removeRoleBinding. The injected SecurityContext and
 * HttpServletRequest supply the caller and request details. The public static helpers take the
 * application as an argument, so other resources can reuse them without an instance.
 */
package io.confluent.rbacapi.resources.v2alpha1;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.DuplicateRequest;
import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.rbacapi.validation.v2.V2ValidMdsScope;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.RoleBinding;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;
import io.confluent.tokenapi.entities.AuthenticationResponse;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

import static io.confluent.rbacapi.app.RbacApiApplication.ALTER_ACCESS;
import static io.confluent.rbacapi.app.RbacApiApplication.DESCRIBE_ACCESS;

/**
 * The MDS API v2alpha1: tokens, authorize, roles by namespace, role bindings, lookups, the
 * cloud lifecycle and monitoring. Requests are validated before any permission check; the
 * static helpers are shared with the other cloud APIs.
 */
@Path("/v2alpha1")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class V2Alpha1RbacResource {

  /**
   * One hour in milliseconds; authenticate divides it by 1000 and reports the lifetime as 3600
   * seconds.
   */
  private static final long TOKEN_LIFETIME_MS = 3_600_000L;

  private final RbacApiApplication app;

  /**
   * Injected per request; it is handed to app.caller, checkAccess and isAllowed so that they act
   * for the calling user.
   */
  @Context
  private SecurityContext securityContext;

  /**
   * Supplies the remote address passed to authorize, and the scheme, server name and local port
   * used by activeNodes.
   */
  @Context
  private HttpServletRequest httpRequest;

  public V2Alpha1RbacResource(RbacApiApplication app) {
    this.app = app;
  }

  @GET
  @Path("/authenticate")
  public AuthenticationResponse authenticate() {
    JwtProvider jwtProvider = app.jwtProvider();
    KafkaPrincipal caller = app.caller(securityContext);
    // Both failures answer 400 through check: a provider that is absent or cannot issue, and a
    // request with no authenticated caller.
    check(jwtProvider != null && jwtProvider.canIssue(),
        "Tokens are not enabled: this MDS has no token key pair");
    check(caller != null, "Tokens are issued to authenticated users only");
    // The token is issued for the caller's name; the third argument is TOKEN_LIFETIME_MS / 1000 =
    // 3600, the lifetime in seconds.
    return new AuthenticationResponse(jwtProvider.issueToken(caller.getName(), TOKEN_LIFETIME_MS),
        "Bearer", TOKEN_LIFETIME_MS / 1000);
  }

  @GET
  @Path("/token/refresh")
  public AuthenticationResponse refreshToken() {
    // Refresh issues a new token with the same checks as authenticate; no earlier token is read.
    return authenticate();
  }

  @GET
  @Path("/token/clear")
  public AuthenticationResponse clearToken() {
    // Answers with a zero lifetime and the Bearer type; nothing is stored or revoked here.
    return new AuthenticationResponse("", "Bearer", 0);
  }

  @PUT
  @Path("/authorize")
  public List<AuthorizeResult> authorize(@HeaderParam("X-Request-Id") String requestId,
                                         AuthorizeRequest request) {
    // A missing body or action list is rejected before validateActions, whose loop over the
    // actions would otherwise throw a NullPointerException.
    check(request != null && request.actions() != null,
        "Authorize requires a request body with actions");
    validateActions(app, request.userPrincipal(), request.actions());
    // The principal string is parsed in Kafka's "Type:name" form (for example "User:alice") only
    // after validation has passed.
    return app.authorize(parse(request.userPrincipal()), httpRequest.getRemoteAddr(),
        request.actions(), requestId);
  }


  @GET
  @Path("/activenodes/{protocol}")
  public List<String> activeNodes(@PathParam("protocol") String protocol) {
    // Only http and https are accepted, in any letter case; anything else is a 400.
    check(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"),
        "Invalid protocol: " + protocol);
    String scheme = httpRequest.getScheme();
    return !protocol.equalsIgnoreCase(scheme) ? Collections.emptyList()
        : Collections.singletonList(
            scheme + "://" + httpRequest.getServerName() + ":" + httpRequest.getLocalPort());
  }

  @GET
  @Path("/metadataClusterId")
  @Produces(MediaType.TEXT_PLAIN)
  public String metadataClusterId() {
    // Served as plain text, because the method-level Produces overrides the class's JSON.
    return app.metadataClusterId();
  }

  @GET
  @Path("/roles")
  public List<Role> roles(@QueryParam("namespace") String namespace) {
    return roles(app, namespace);
  }

  @GET
  @Path("/roles/{roleName}")
  public Role role(@PathParam("roleName") String roleName,
                   @QueryParam("namespace") String namespace) {
    return role(app, roleName, namespace);
  }

  @GET
  @Path("/roleNames")
  public List<String> roleNames(@QueryParam("namespace") String namespace) {
    // Several roles may share a display name; distinct keeps the first of each and preserves the
    // order of the role definitions.
    return roles(app, namespace).stream().map(Role::displayName).distinct()
        .collect(Collectors.toList());
  }

  @POST
  @Path("/principals/{principal}/roles/{roleName}")
  public void addClusterRoleForPrincipal(@PathParam("principal") String principal,
                                         @PathParam("roleName") String roleName,
                                         MdsScope mdsScope) {
    // Validation runs before the access check, so a bad principal, unknown role or bad scope
    // answers 400 rather than 403. The binding is then added with an empty pattern list.
    Scope scope = validateBinding(app, principal, roleName, mdsScope);
    // The caller needs ALTER_ACCESS on the target scope itself (no patterns passed).
    app.checkAccess(securityContext, app.accessActions(scope, null, ALTER_ACCESS));
    app.authStore().addRoleBinding(parse(principal), roleName, scope, Collections.emptyList());
  }

  @DELETE
  @Path("/principals/{principal}/roles/{roleName}")
  public void removeRoleForPrincipal(@PathParam("principal") String principal,
                                     @PathParam("roleName") String roleName,
                                     MdsScope mdsScope) {
    Scope scope = validateBinding(app, principal, roleName, mdsScope);
    app.checkAccess(securityContext, app.accessActions(scope, null, ALTER_ACCESS));
    app.authStore().removeRoleBinding(parse(principal), roleName, scope, null);
  }

  @DELETE
  @Path("/principals/{principal}/roles")
  public void removeAllRolesForPrincipal(@PathParam("principal") String principal,
                                         MdsScope mdsScope) {
    // Uses rootAllowed true, so an empty scope body skips scope validation and goes straight to
    // app.resolveScope; no role name is involved.
    Scope scope = validatePrincipalScope(principal, mdsScope);
    app.checkAccess(securityContext, app.accessActions(scope, null, ALTER_ACCESS));
    // Only the principal's bindings at exactly this scope are removed, each with all its patterns
    // (null). Bindings at nested scopes stay.
    for (RoleBinding binding : bindings(parse(principal), scope, true)) {
      app.authStore().removeRoleBinding(binding.principal(), binding.role(), scope, null);
    }
  }

  @POST
  @Path("/principals/{principal}/roles/{roleName}/resources")
  public List<ResourcePattern> getRoleResourcesForPrincipal(
      @PathParam("principal") String principal,
      @PathParam("roleName") String roleName,
      MdsScope mdsScope) {
    Scope scope = validateBinding(app, principal, roleName, mdsScope);
    // Principals may read their own resources; anyone else needs DESCRIBE_ACCESS at the scope.
    checkDescribe(parse(principal), scope);
    RoleBinding binding =
        app.authStore().authCache().roleBinding(parse(principal), roleName, scope);
    // When no binding exists for that principal, role and scope, the answer is an empty list
    // rather than 404; otherwise the patterns are copied into a new list.
    return binding == null ? Collections.emptyList() : new ArrayList<>(binding.resources());
  }

  @POST
  @Path("/principals/{principal}/roles/{roleName}/bindings")
  public void addRoleResourcesForPrincipal(@PathParam("principal") String principal,
                                           @PathParam("roleName") String roleName,
                                           ResourcesRequest request) {
    // validateResources rejects a missing body, a missing or empty pattern list, and any pattern
    // the role cannot bind, all before the access check.
    Scope scope = validateResources(principal, roleName, request);
    // The requested patterns go into the access actions together with the scope, so the check
    // covers exactly what is being granted.
    app.checkAccess(securityContext,
        app.accessActions(scope, request.resourcePatterns(), ALTER_ACCESS));
    app.authStore().addRoleBinding(parse(principal), roleName, scope, request.resourcePatterns());
  }

  @DELETE
  @Path("/principals/{principal}/roles/{roleName}/bindings")
  public void removeRoleResourcesForPrincipal(@PathParam("principal") String principal,
                                              @PathParam("roleName") String roleName,
                                              ResourcesRequest request) {
    Scope scope = validateResources(principal, roleName, request);
    app.checkAccess(securityContext,
        app.accessActions(scope, request.resourcePatterns(), ALTER_ACCESS));
    app.authStore().removeRoleBinding(parse(principal), roleName, scope,
        request.resourcePatterns());
  }

  @POST
  @Path("/lookup/principals/{principal}/roleNames")
  public List<String> getRoleNamesForPrincipal(@PathParam("principal") String principal,
                                               MdsScope mdsScope) {
    Scope scope = validatePrincipalScope(principal, mdsScope);
    checkDescribe(parse(principal), scope);
    // Role names of exact-scope bindings only, sorted alphabetically.
    return bindings(parse(principal), scope, true).stream().map(RoleBinding::role).sorted()
        .collect(Collectors.toList());
  }

  @POST
  @Path("/lookup/role/{roleName}")
  public List<String> getPrincipalsWithRole(@PathParam("roleName") String roleName,
                                            MdsScope mdsScope) {
    Scope scope = validateRoleScope(app, roleName, mdsScope);
    // With no principal given, checkDescribe always requires DESCRIBE_ACCESS at the scope.
    checkDescribe(null, scope);
    // Matches bindings of any principal whose scope equals the requested one exactly; principals()
    // then removes duplicate names and sorts them.
    return principals(binding -> binding.role().equals(roleName) && binding.scope().equals(scope));
  }

  @POST
  @Path("/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  public List<String> getPrincipalsWithRoleOnResource(
      @PathParam("roleName") String roleName,
      @PathParam("resourceType") String resourceType,
      @PathParam("resourceName") String resourceName,
      MdsScope mdsScope) {
    Scope scope = validateRoleScope(app, roleName, mdsScope);
    // The resource type is validated (400 if unknown) before the access check.
    ResourceType type = resourceType(app, resourceType);
    checkDescribe(null, scope);
    // A binding qualifies only if one of its patterns matches the type and name under
    // ResourcePattern.matches. A binding with no patterns has nothing for anyMatch to find, so it
    // never qualifies here.
    return principals(binding -> binding.role().equals(roleName) && binding.scope().equals(scope)
        && binding.resources().stream().anyMatch(pattern -> pattern.matches(type, resourceName)));
  }

  @POST
  @Path("/lookup/principal/{principal}/resources")
  public Map<String, Map<String, List<ResourcePattern>>> getResourcesForPrincipal(
      @PathParam("principal") String principal, MdsScope mdsScope) {
    Scope scope = validatePrincipalScope(principal, mdsScope);
    checkDescribe(parse(principal), scope);
    // The result is keyed by principal string, then by role name, both sorted through TreeMap,
    // with the patterns as values.
    return byPrincipal(bindings(parse(principal), scope, true));
  }

  @GET
  @Path("/lookup/rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindingsForKnownClusters(
      @PathParam("principal") String principal,
      @QueryParam("clusterType") ClusterType clusterType) {
    // Only the principal is validated; the scopes come from the cluster registry, and clusterType
    // is passed to clusters() as given, including null.
    V1ValidationUtil.validate(new V1ValidationUtil.PrincipalHolder(principal));
    List<ScopeRoleBindingMapping> mappings = new ArrayList<>();
    // Each cluster adds the exact-scope mappings the caller may describe. A cluster the caller
    // cannot describe just adds nothing, so this lookup never answers 403.
    for (ClusterInfo cluster : app.clusterRegistryService().clusters(clusterType)) {
      mappings.addAll(mappings(parse(principal), cluster.scope(), true));
    }
    return mappings;
  }

  @POST
  @Path("/lookup/rolebindings/principal/{principal}")
  public List<ScopeRoleBindingMapping> rolebindingsForPrincipalInScope(
      @PathParam("principal") String principal, MdsScope mdsScope) {
    Scope scope = validatePrincipalScope(principal, mdsScope);
    // Non-exact lookup: bindings at the scope and at scopes it contains are grouped per scope.
    // Scopes the caller cannot describe are dropped rather than answering 403.
    return mappings(parse(principal), scope, false);
  }

  @POST
  @Path("/lookup/managed/rolebindings")
  public List<ManagedRoleBinding> managedRoleBindingsAtScope(
      MdsScope mdsScope, @QueryParam("resourceType") String resourceType) {
    // Root is allowed here, so an empty scope body is resolved without validation.
    Scope scope = validateScope(app, mdsScope, true);
    if (resourceType != null) {
      // The type name is only validated here; the filter below compares it by name.
      resourceType(app, resourceType);
    }
    List<ManagedRoleBinding> managed = new ArrayList<>();
    for (RoleBinding binding : app.authStore().authCache().roleBindings()) {
      Scope at = binding.scope();
      // Bindings whose scope the requested scope does not contain (per containsScope) are skipped,
      // so nested scopes are included.
      if (!scope.containsScope(at)) {
        continue;
      }
      // Keeps a pattern only if it has the requested type (when one is given) and the caller may
      // alter access for that single pattern at the binding's own scope.
      List<ResourcePattern> patterns = binding.resources().stream()
          .filter(p -> resourceType == null || p.resourceType().name().equals(resourceType))
          .filter(p -> app.isAllowed(securityContext,
              app.accessActions(at, List.of(p), ALTER_ACCESS)))
          .collect(Collectors.toList());
      boolean bare = binding.resources().isEmpty();
      // A binding without patterns is listed only when no resourceType is given and the caller may
      // alter access at its scope. A binding with patterns is listed when at least one pattern
      // survived, and it carries only the survivors. Example: a binding with two Topic patterns,
      // one of them alterable by the caller, queried with resourceType "Topic", yields one entry
      // holding that one pattern.
      if (bare ? resourceType == null
          && app.isAllowed(securityContext, app.accessActions(at, null, ALTER_ACCESS))
          : !patterns.isEmpty()) {
        managed.add(new ManagedRoleBinding(binding.principal().toString(), binding.role(), at,
            bare ? null : patterns));
      }
    }
    return managed;
  }

  @POST
  @Path("/lookup/resources/{resourceType}/operation/{operation}")
  public List<ResourcePattern> allowedResourcePatternsForSelf(
      @PathParam("resourceType") String resourceType,
      @PathParam("operation") String operation,
      MdsScope mdsScope) {
    Scope scope = validateScope(app, mdsScope, true);
    ResourceType type = resourceType(app, resourceType);
    // The operation must be one that the role definitions know; otherwise 400.
    check(app.rbacRoles().operations().contains(operation), "Invalid operation");
    Operation op = new Operation(operation);
    KafkaPrincipal caller = app.caller(securityContext);
    // The literal wildcard pattern stands for every resource of the type.
    ResourcePattern all = new ResourcePattern(type, ResourcePattern.WILDCARD_RESOURCE,
        PatternType.LITERAL);
    // When the caller is allowed the operation on the wildcard at this scope, the whole type is
    // answered with that single wildcard pattern.
    if (caller == null || isAllowed(caller, new Action(scope, all, op))) {
      return Collections.singletonList(all);
    }
    // Otherwise the answer gathers patterns of the type from the caller's bindings whose scope
    // contains the requested one. It keeps each pattern the authorizer allows for the operation at
    // the requested scope and removes duplicates.
    return app.authStore().authCache().roleBindings(caller).stream()
        .filter(binding -> binding.scope().containsScope(scope))
        .flatMap(binding -> binding.resources().stream())
        .filter(p -> p.resourceType().equals(type) && isAllowed(caller, new Action(scope, p, op)))
        .distinct().collect(Collectors.toList());
  }

  @DELETE
  @Path("/cloudlifecycle/rolebindings")
  public void removeAllRoleBindingsForScope(@QueryParam("transactionId") String transactionId,
                                            Scope scope) {
    // An absent or empty transactionId is a 400.
    check(transactionId != null && !transactionId.isEmpty(), "A transactionId is required");
    // The scope is validated before the root-access check, so a bad body answers 400 even to a
    // caller without root access.
    V1ValidationUtil.validate(new V1ValidationUtil.ScopeHolder(scope));
    checkRootAccess();
    // Every binding whose scope the given scope contains (per containsScope) is removed with all
    // its patterns (null).
    for (RoleBinding binding : app.authStore().authCache().roleBindings()) {
      if (scope.containsScope(binding.scope())) {
        app.authStore().removeRoleBinding(binding.principal(), binding.role(), binding.scope(),
            null);
      }
    }
  }

  @POST
  @Path("/cloudlifecycle/rolebindings/{sourceOrgId}/copy")
  public void duplicateRolesForOrg(@PathParam("sourceOrgId") String sourceOrgId,
                                   DuplicateRequest request) {
    check(request != null && request.transactionId() != null
        && !request.transactionId().isEmpty(), "A transactionId is required");
    // Only the destination id has its format checked: 8-4-4-4-12 hexadecimal digits, for example
    // 123e4567-e89b-12d3-a456-426614174000. A null value fails the check.
    check(isUuid(request.destOrganizationId()), "destOrganizationId must be a UUID");
    checkRootAccess();
    // A binding is copied when the first element of its scope path is exactly "organization="
    // followed by sourceOrgId.
    String source = "organization=" + sourceOrgId;
    for (RoleBinding binding : app.authStore().authCache().roleBindings()) {
      List<String> path = new ArrayList<>(binding.scope().path());
      // Only the first path element is swapped. Example: ["organization=a", "environment=e1"]
      // becomes ["organization=<dest>", "environment=e1"]. The clusters and resource patterns are
      // copied unchanged into a new binding, and the source bindings stay.
      if (!path.isEmpty() && path.get(0).equals(source)) {
        path.set(0, "organization=" + request.destOrganizationId());
        app.authStore().addRoleBinding(binding.principal(), binding.role(),
            new Scope(path, binding.scope().clusters()), binding.resources());
      }
    }
  }

  @GET
  @Path("/monitor/healthcheck")
  public AuthCache.Result healthcheck() {
    // Health is whatever the auth cache reports about itself.
    return app.authStore().authCache().health();
  }

  @GET
  @Path("/monitor/live")
  public AuthCache.Result live() {
    // Liveness reports true without consulting the auth cache, whatever the cache's health.
    return new AuthCache.Result(true, "live");
  }

  /**
   * The roles of the comma-separated namespaces ("public" when none), in the order of the
   * role definitions.
   */
  public static List<Role> roles(RbacApiApplication app, String namespace) {
    // A null or blank namespace means the public namespace. Otherwise the text is split on commas,
    // dropping spaces around them, so "public, cloud" gives [public, cloud].
    List<String> namespaces = Arrays.asList((namespace == null || namespace.isBlank()
        ? Role.PUBLIC_NAMESPACE : namespace).split("\\s*,\\s*"));
    // A role is kept when it is in any of the namespaces; the order follows
    // app.rbacRoles().roles().
    return app.rbacRoles().roles().stream()
        .filter(role -> namespaces.stream().anyMatch(role::isInNamespace))
        .collect(Collectors.toList());
  }

  /**
   * The role of the namespaces with the name, or else with the display name; 404 if none.
   */
  public static Role role(RbacApiApplication app, String roleName, String namespace) {
    List<Role> roles = roles(app, namespace);
    // A match on the name wins over a match on the display name, even when the display-name match
    // comes earlier in the list.
    return roles.stream().filter(role -> role.name().equals(roleName)).findFirst()
        .or(() -> roles.stream().filter(role -> role.displayName().equals(roleName)).findFirst())
        .orElseThrow(() -> new NotFoundException("No role " + roleName));
  }

  /**
   * Validates a binding's principal, role and scope (the root scope only for a role with a
   * root policy) and returns the scope.
   */
  public static Scope validateBinding(RbacApiApplication app, String principal, String roleName,
                                      MdsScope mdsScope) {
    V1ValidationUtil.validate(new V1ValidationUtil.PrincipalHolder(principal));
    return validateRoleScope(app, roleName, mdsScope);
  }

  private static Scope validateRoleScope(RbacApiApplication app, String roleName,
                                         MdsScope mdsScope) {
    // An unknown role is a 400. Root may skip scope validation only when the role's access
    // policies have a ROOT_BINDING_SCOPE key.
    Role role = app.rbacRoles().role(roleName);
    check(role != null, "Invalid role name");
    return validateScope(app, mdsScope,
        role.accessPolicies().containsKey(Scope.ROOT_BINDING_SCOPE));
  }

  /**
   * Validates a resource pattern that a role binding at the scope would hold.
   */
  public static void validatePattern(RbacApiApplication app, String roleName,
                                     ResourcePattern pattern, MdsScope scope) {
    // The type must be known, and the role must allow at least one operation on that type or on
    // RbacRoles.ALL; otherwise 400.
    String type = resourceType(app, pattern.resourceType().name()).name();
    // The role is looked up without a null check; validateResources runs validateBinding first,
    // and that rejects unknown roles.
    check(app.rbacRoles().role(roleName).flatAccessPolicies().stream()
        .flatMap(policy -> policy.allowedOperations().stream())
        .anyMatch(ops -> ops.resourceType().equals(type)
            || ops.resourceType().equals(RbacRoles.ALL)),
        "Invalid role resource type binding");
    // Pattern type, the pattern itself, and the pattern's type against the raw scope are checked
    // together by V1ValidationUtil.
    V1ValidationUtil.validate(new V1ValidationUtil.PatternTypeHolder(pattern.patternType()),
        new V1ValidationUtil.ResourcePatternHolder(pattern),
        new V1ValidationUtil.ScopeResourceTypeHolder(scope, pattern.resourceType()));
  }

  /**
   * Validates the principal and the actions of an authorize request.
   */
  public static void validateActions(RbacApiApplication app, String principal,
                                     List<Action> actions) {
    V1ValidationUtil.validate(new V1ValidationUtil.PrincipalHolder(principal));
    for (Action action : actions) {
      // Root-scope actions skip scope validation; every other scope goes through the ScopeHolder
      // checks.
      if (!action.scope().equals(Scope.ROOT_SCOPE)) {
        V1ValidationUtil.validate(new V1ValidationUtil.ScopeHolder(action.scope()));
      }
      // Each action's resource type and operation must be known; the first invalid action stops
      // the loop with a 400.
      resourceType(app, action.resourceType().name());
      check(app.rbacRoles().operations().contains(action.operation().name()),
          "Invalid operation");
    }
  }

  /** Answers 400 with the message unless the condition holds. */
  public static void check(boolean condition, String message) {
    if (!condition) {
      throw new BadRequestException(message);
    }
  }

  private static ResourceType resourceType(RbacApiApplication app, String name) {
    // Checks the name against the resource types of the role definitions, then wraps the same
    // string.
    check(app.rbacRoles().resourceTypes().contains(name), "Invalid resource type");
    return new ResourceType(name);
  }

  private static Scope validateScope(RbacApiApplication app, MdsScope mdsScope,
                                     boolean rootAllowed) {
    // Validation is skipped only when root is allowed and the body is present but empty. A null
    // body is always validated, and so is any scope when root is not allowed. Example: rootAllowed
    // true with an empty MdsScope goes straight to resolveScope.
    if (!rootAllowed || mdsScope == null || !mdsScope.isEmpty()) {
      V1ValidationUtil.validate(new ScopeHolder(mdsScope));
    }
    return app.resolveScope(mdsScope);
  }

  private Scope validatePrincipalScope(String principal, MdsScope mdsScope) {
    V1ValidationUtil.validate(new V1ValidationUtil.PrincipalHolder(principal));
    return validateScope(app, mdsScope, true);
  }

  private Scope validateResources(String principal, String roleName, ResourcesRequest request) {
    check(request != null, "Adding a rolebinding for a resource role requires a Request body");
    check(request.resourcePatterns() != null,
        "Adding a rolebinding for a resource role requires a Resource Request body");
    Scope scope = validateBinding(app, principal, roleName, request.scope());
    // Emptiness is checked after validateBinding, so an unknown role or a bad scope is reported
    // first.
    check(!request.resourcePatterns().isEmpty(),
        "Resources must be specified for role " + roleName);
    // Each pattern is validated against the request's raw MdsScope, not the resolved Scope.
    for (ResourcePattern pattern : request.resourcePatterns()) {
      validatePattern(app, roleName, pattern, request.scope());
    }
    return scope;
  }

  /** 403 unless the caller may alter access at the root scope (cloud lifecycle). */
  private void checkRootAccess() {
    app.checkAccess(securityContext, app.accessActions(Scope.ROOT_SCOPE, null, ALTER_ACCESS));
  }

  /** 403 unless the caller is the principal or may describe access at the scope. */
  private void checkDescribe(KafkaPrincipal principal, Scope scope) {
    // Self-lookup skips the check only when the principal equals app.caller; a null principal or a
    // null caller always leads to the access check.
    if (principal == null || !principal.equals(app.caller(securityContext))) {
      app.checkAccess(securityContext, app.accessActions(scope, null, DESCRIBE_ACCESS));
    }
  }

  private boolean isAllowed(KafkaPrincipal principal, Action action) {
    // Asks the authorizer about a single action and reads its one result; any result other than
    // ALLOWED gives false.
    return app.authorizer().authorize(principal, "", Collections.singletonList(action)).get(0)
        == AuthorizeResult.ALLOWED;
  }

  /** The principal's bindings at the scope (exact) or at and within it. */
  private List<RoleBinding> bindings(KafkaPrincipal principal, Scope scope, boolean exact) {
    // With exact set, the binding's scope must equal the given scope; otherwise any scope the
    // given scope contains qualifies.
    return app.authStore().authCache().roleBindings(principal).stream()
        .filter(b -> exact ? b.scope().equals(scope) : scope.containsScope(b.scope()))
        .collect(Collectors.toList());
  }

  private List<String> principals(Predicate<RoleBinding> filter) {
    // Principal strings across all bindings that pass the filter, with duplicates removed and then
    // sorted.
    return app.authStore().authCache().roleBindings().stream().filter(filter)
        .map(binding -> binding.principal().toString()).distinct().sorted()
        .collect(Collectors.toList());
  }

  /** The principal's bindings by scope, at the scopes the caller may describe. */
  private List<ScopeRoleBindingMapping> mappings(KafkaPrincipal principal, Scope scope,
                                                 boolean exact) {
    // LinkedHashMap keeps the scopes in the order in which each first appears among the bindings.
    Map<Scope, List<RoleBinding>> byScope = new LinkedHashMap<>();
    for (RoleBinding binding : bindings(principal, scope, exact)) {
      byScope.computeIfAbsent(binding.scope(), s -> new ArrayList<>()).add(binding);
    }
    // Filtering after grouping makes one access check per scope rather than per binding.
    // Principals looking at their own bindings see every scope.
    return byScope.entrySet().stream()
        .filter(e -> principal.equals(app.caller(securityContext))
            || app.isAllowed(securityContext, app.accessActions(e.getKey(), null, DESCRIBE_ACCESS)))
        .map(e -> new ScopeRoleBindingMapping(e.getKey(), byPrincipal(e.getValue())))
        .collect(Collectors.toList());
  }

  private static Map<String, Map<String, List<ResourcePattern>>> byPrincipal(
      List<RoleBinding> bindings) {
    // TreeMaps sort principals and then roles. A second binding of the same principal and role
    // replaces the patterns of the first.
    Map<String, Map<String, List<ResourcePattern>>> result = new TreeMap<>();
    for (RoleBinding binding : bindings) {
      result.computeIfAbsent(binding.principal().toString(), p -> new TreeMap<>())
          .put(binding.role(), new ArrayList<>(binding.resources()));
    }
    return result;
  }

  private static boolean isUuid(String value) {
    return value != null && value.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}");
  }

  private static KafkaPrincipal parse(String principal) {
    return SecurityUtils.parseKafkaPrincipal(principal);
  }

  /** A request's scope, checked by V2ValidMdsScope. */
  private static class ScopeHolder {
    /**
     * V1ValidationUtil.validate checks this annotation in validateScope; the holder carries only
     * this field.
     */
    @V2ValidMdsScope
    private final MdsScope scope;

    ScopeHolder(MdsScope scope) {
      this.scope = scope;
    }
  }
}
