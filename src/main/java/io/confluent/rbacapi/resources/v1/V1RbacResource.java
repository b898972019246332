/*
 * Implements the 1.0 REST endpoints on top of RbacApiApplication: role listings, adding and
 * removing role bindings, resource lookups, authorization checks, cluster visibility, a feature
 * map and the cluster registry. Binding writes follow one order: validate with V1ValidationUtil,
 * resolve the MdsScope to a Scope, check the caller's access through app.checkAccess, then change
 * the auth store. Registry changes require Alter on the metadata cluster. Registry reads filter by
 * what the caller can see.
 */
package io.confluent.rbacapi.resources.v1;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.RoleBinding;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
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

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

import static io.confluent.rbacapi.app.RbacApiApplication.ALTER_ACCESS;
import static io.confluent.rbacapi.app.RbacApiApplication.DESCRIBE_ACCESS;

/**
 * The MDS API 1.0: roles, role bindings, authorize, visibility, features and the cluster
 * registry. Requests are validated before any permission check.
 */
@Path("/1.0")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class V1RbacResource {

  private final RbacApiApplication app;

  @Context
  private SecurityContext securityContext;

  @Context
  private HttpServletRequest httpRequest;

  public V1RbacResource(RbacApiApplication app) {
    this.app = app;
  }

  /**
   * Answers as text/plain, overriding the class-wide JSON type.
   */
  @GET
  @Path("/metadataClusterId")
  @Produces(MediaType.TEXT_PLAIN)
  public String metadataClusterId() {
    return app.metadataClusterId();
  }

  @GET
  @Path("/roles")
  public List<V1Role> roles() {
    // V1Role.of reduces each role to its first access policy. The list keeps the order of
    // rbacRoles().roles().
    return app.rbacRoles().roles().stream().map(V1Role::of).collect(Collectors.toList());
  }

  @GET
  @Path("/roleNames")
  public List<String> roleNames() {
    // Display names are sorted by String order, so capital letters come before lowercase ones.
    return app.rbacRoles().roles().stream().map(Role::displayName).sorted()
        .collect(Collectors.toList());
  }

  @POST
  @Path("/principals/{principal}/roles/{roleName}")
  public void addClusterRoleForPrincipal(@PathParam("principal") String principal,
                                         @PathParam("roleName") String roleName,
                                         MdsScope mdsScope) {
    // The ALTER check is made at the binding's scope with no resources. The binding is then stored
    // with an empty resource list.
    Scope scope = validateBinding(principal, roleName, mdsScope);
    app.checkAccess(securityContext, app.accessActions(scope, null, ALTER_ACCESS));
    app.authStore().addRoleBinding(parsePrincipal(principal), roleName, scope,
        Collections.emptyList());
  }

  @DELETE
  @Path("/principals/{principal}/roles/{roleName}")
  public void deleteRoleForPrincipal(@PathParam("principal") String principal,
                                     @PathParam("roleName") String roleName,
                                     MdsScope mdsScope) {
    Scope scope = validateBinding(principal, roleName, mdsScope);
    app.checkAccess(securityContext, app.accessActions(scope, null, ALTER_ACCESS));
    // Removal passes null as the resource list, where adding passes an empty list.
    app.authStore().removeRoleBinding(parsePrincipal(principal), roleName, scope, null);
  }

  @POST
  @Path("/principals/{principal}/roles/{roleName}/bindings")
  public void addRoleResourcesForPrincipal(@PathParam("principal") String principal,
                                           @PathParam("roleName") String roleName,
                                           ResourcesRequest request) {
    Scope scope = validateResources(principal, roleName, request);
    // Access is checked against the scope together with the listed resource patterns, and the same
    // patterns are then stored.
    app.checkAccess(securityContext,
        app.accessActions(scope, request.resourcePatterns(), ALTER_ACCESS));
    app.authStore().addRoleBinding(parsePrincipal(principal), roleName, scope,
        request.resourcePatterns());
  }

  @DELETE
  @Path("/principals/{principal}/roles/{roleName}/bindings")
  public void removeRoleResourcesForPrincipal(@PathParam("principal") String principal,
                                              @PathParam("roleName") String roleName,
                                              ResourcesRequest request) {
    Scope scope = validateResources(principal, roleName, request);
    app.checkAccess(securityContext,
        app.accessActions(scope, request.resourcePatterns(), ALTER_ACCESS));
    // The same pattern list that passed the access check is removed.
    app.authStore().removeRoleBinding(parsePrincipal(principal), roleName, scope,
        request.resourcePatterns());
  }

  @POST
  @Path("/principals/{principal}/roles/{roleName}/resources")
  public List<ResourcePattern> getRoleResourcesForPrincipal(
      @PathParam("principal") String principal,
      @PathParam("roleName") String roleName,
      MdsScope mdsScope) {
    Scope scope = validateBinding(principal, roleName, mdsScope);
    KafkaPrincipal kafkaPrincipal = parsePrincipal(principal);
    // Callers may read their own binding without a describe check. The comparison is
    // KafkaPrincipal.equals between the parsed path principal and the caller; for example,
    // User:bob asking about User:bob.
    if (!kafkaPrincipal.equals(app.caller(securityContext))) {
      app.checkAccess(securityContext, app.accessActions(scope, null, DESCRIBE_ACCESS));
    }
    RoleBinding binding = app.authStore().authCache().roleBinding(kafkaPrincipal, roleName, scope);
    // A missing binding gives an empty list, not 404. The binding's resources are copied into a
    // new list.
    return binding == null ? Collections.emptyList() : new ArrayList<>(binding.resources());
  }

  @PUT
  @Path("/authorize")
  public List<AuthorizeResult> authorize(AuthorizeRequest request) {
    // A null body or null actions give 400 before any validation runs.
    if (request == null || request.actions() == null) {
      throw new BadRequestException("Authorize requires a request body with actions");
    }
    V1ValidationUtil.validate(new V1ValidationUtil.PrincipalHolder(request.userPrincipal()));
    // Every action is validated before any is authorized, so one bad action fails the whole
    // request.
    for (Action action : request.actions()) {
      V1ValidationUtil.validate(new V1ValidationUtil.ScopeHolder(action.scope()),
          new V1ValidationUtil.ResourceTypeHolder(action.resourceType()),
          new V1ValidationUtil.OperationHolder(action.operation()));
    }
    // Authorizes for the principal named in the body, with the client's remote address as its
    // host.
    return app.authorize(parsePrincipal(request.userPrincipal()),
        httpRequest.getRemoteAddr(), request.actions(), null);
  }

  @POST
  @Path("/principals/{principal}/visibility")
  public List<VisibilityResponse> getVisibilityForPrincipal(
      @PathParam("principal") String principal, List<VisibilityRequest> requests) {
    // Only the path principal is validated. A null body yields an empty list, and each request
    // yields one response in the same order.
    V1ValidationUtil.validate(new V1ValidationUtil.PrincipalHolder(principal));
    KafkaPrincipal kafkaPrincipal = parsePrincipal(principal);
    List<VisibilityResponse> responses = new ArrayList<>();
    for (VisibilityRequest request : requests == null
        ? Collections.<VisibilityRequest>emptyList() : requests) {
      // The Kafka scope is built once per request and reused as the parent of every Connect, ksql
      // and Schema Registry scope in it.
      Scope kafkaScope = Scope.kafkaClusterScope(request.kafkaClusterId());
      responses.add(new VisibilityResponse(
          visibility(kafkaPrincipal, kafkaScope, Scope.KAFKA_CLUSTER_TYPE,
              request.kafkaClusterId()),
          visibilities(kafkaPrincipal, kafkaScope, V1ValidationUtil.CONNECT_CLUSTER,
              request.connectClusterIds()),
          visibilities(kafkaPrincipal, kafkaScope, V1ValidationUtil.KSQL_CLUSTER,
              request.ksqlClusterIds()),
          visibilities(kafkaPrincipal, kafkaScope, V1ValidationUtil.SCHEMA_REGISTRY_CLUSTER,
              request.schemaRegistryClusterIds())));
    }
    return responses;
  }

  @GET
  @Path("/features")
  public FeaturesInfo features() {
    RbacApiAppConfig config = app.config();
    String authMethod = config.getString(RestConfig.AUTHENTICATION_METHOD_CONFIG);
    // TreeMaps keep both maps sorted by feature name. Each feature puts the same key into both
    // maps, so they line up.
    Map<String, Object> features = new TreeMap<>();
    Map<String, Object> legend = new TreeMap<>();
    // The basic and bearer flags both compare against the one configured authentication method, so
    // at most one of them is true.
    feature(features, legend, "basic.auth.1.enabled",
        RestConfig.AUTHENTICATION_METHOD_BASIC.equals(authMethod),
        "The MDS checks HTTP BASIC logins against its user store.");
    feature(features, legend, "bearer.token.1.enabled",
        RestConfig.AUTHENTICATION_METHOD_BEARER.equals(authMethod),
        "The MDS takes the bearer tokens it issues.");
    // This feature, like rbac.role.bindings and secrets.gcm.encryption below, is always reported
    // as enabled.
    feature(features, legend, "cluster.registry.1.enabled", true,
        "Clusters can be named in the cluster registry and used as scopes.");
    feature(features, legend, "openapi.swagger.1.enabled",
        config.getBoolean(RbacApiAppConfig.OPENAPI_ENABLE_CONFIG),
        "The swagger pages of the APIs are served.");
    feature(features, legend, "rbac.role.bindings.1.enabled", true,
        "Roles can be bound to principals at scopes and on resources.");
    feature(features, legend, "secrets.gcm.encryption.1.enabled", true,
        "Secrets are encrypted with AES-GCM.");
    return new FeaturesInfo(features, legend);
  }

  @GET
  @Path("/registry/clusters")
  public List<ClusterInfo> getClusters(@QueryParam("clusterType") ClusterType clusterType) {
    // No permission check is made; the list is narrowed to clusters whose scope the caller can
    // see. A missing clusterType query passes null to clusters().
    KafkaPrincipal caller = app.caller(securityContext);
    return app.clusterRegistryService().clusters(clusterType).stream()
        .filter(cluster -> app.isVisible(caller, cluster.scope()))
        .collect(Collectors.toList());
  }

  @POST
  @Path("/registry/clusters")
  public void updateClusters(List<ClusterInfo> clusters) {
    // A null body is rejected first. Only then is Alter on the metadata cluster required, before
    // anything changes.
    if (clusters == null) {
      throw new BadRequestException("Updating the cluster registry requires a list of clusters");
    }
    checkRegistryAccess();
    try {
      app.clusterRegistryService().addClusters(clusters);
    } catch (IllegalArgumentException e) {
      throw new BadRequestException(e.getMessage());
    }
  }

  @GET
  @Path("/registry/clusters/{clusterName}")
  public ClusterInfo getNamedCluster(@PathParam("clusterName") String clusterName) {
    ClusterInfo cluster = app.clusterRegistryService().cluster(clusterName);
    // A cluster the caller can't see is reported as not found, exactly like a missing one, so the
    // answer doesn't reveal that it exists.
    if (cluster == null || !app.isVisible(app.caller(securityContext), cluster.scope())) {
      throw new NotFoundException("No cluster found for cluster name " + clusterName);
    }
    return cluster;
  }

  @DELETE
  @Path("/registry/clusters/{clusterName}")
  public void deleteNamedCluster(@PathParam("clusterName") String clusterName) {
    // Access is checked before the lookup, so a caller without Alter gets the access error even
    // for an unknown name.
    checkRegistryAccess();
    if (!app.clusterRegistryService().deleteCluster(clusterName)) {
      throw new NotFoundException("No cluster found for cluster name " + clusterName);
    }
  }

  private void checkRegistryAccess() {
    // Every registry change is guarded by Alter on the metadata cluster's own Kafka scope,
    // whichever clusters the change names.
    Scope scope = Scope.kafkaClusterScope(app.metadataClusterId());
    app.checkAccess(securityContext, app.accessActions(scope, null, new Operation("Alter")));
  }

  private Scope validateBinding(String principal, String roleName, MdsScope mdsScope) {
    // The role is looked up by name first, so RoleHolder is given the lookup result rather than
    // the raw name.
    V1ValidationUtil.validate(new V1ValidationUtil.PrincipalHolder(principal),
        new V1ValidationUtil.RoleHolder(app.rbacRoles().role(roleName)),
        new V1ValidationUtil.MdsScopeHolder(mdsScope));
    // Scope resolution runs only after all three checks pass.
    return app.resolveScope(mdsScope);
  }

  private Scope validateResources(String principal, String roleName, ResourcesRequest request) {
    // The checks run in a fixed order: null body, null patterns, principal/role/scope validation,
    // then empty patterns. A client sees the first error in that order.
    if (request == null) {
      throw new BadRequestException(
          "Adding a rolebinding for a resource role requires a Request body");
    }
    if (request.resourcePatterns() == null) {
      throw new BadRequestException(
          "Adding a rolebinding for a resource role requires a Resource Request body");
    }
    Scope scope = validateBinding(principal, roleName, request.scope());
    if (request.resourcePatterns().isEmpty()) {
      throw new BadRequestException("Resources must be specified for role " + roleName);
    }
    for (ResourcePattern pattern : request.resourcePatterns()) {
      // Each pattern's type, pattern type and pattern are checked on their own. The resource type
      // is also checked together with the role name and with the request scope.
      V1ValidationUtil.validate(new V1ValidationUtil.ResourceTypeHolder(pattern.resourceType()),
          new V1ValidationUtil.RoleResourceTypeHolder(roleName, pattern.resourceType().name()),
          new V1ValidationUtil.PatternTypeHolder(pattern.patternType()),
          new V1ValidationUtil.ResourcePatternHolder(pattern),
          new V1ValidationUtil.ScopeResourceTypeHolder(request.scope(), pattern.resourceType()));
    }
    return scope;
  }

  private VisibilityResponse.Visibility visibility(KafkaPrincipal principal, Scope kafkaScope,
                                                   String clusterType, String clusterId) {
    // A Kafka cluster is checked at the Kafka scope itself. Any other type gets a child scope; for
    // example, Connect cluster c1 under Kafka cluster k1 builds a scope with Kafka cluster k1 and
    // a CONNECT_CLUSTER entry c1.
    Scope scope = clusterType.equals(Scope.KAFKA_CLUSTER_TYPE) ? kafkaScope
        : new Scope.Builder().withKafkaCluster(kafkaScope.kafkaClusterId())
            .withCluster(clusterType, clusterId).build();
    return new VisibilityResponse.Visibility(clusterId, app.isVisible(principal, scope));
  }

  private List<VisibilityResponse.Visibility> visibilities(KafkaPrincipal principal,
                                                           Scope kafkaScope, String clusterType,
                                                           List<String> clusterIds) {
    // A null ID list yields an empty list, so the JSON shows [] rather than null.
    return clusterIds == null ? Collections.emptyList() : clusterIds.stream()
        .map(id -> visibility(principal, kafkaScope, clusterType, id))
        .collect(Collectors.toList());
  }

  /**
   * Stores a feature's flag and its description under the same key.
   */
  private static void feature(Map<String, Object> features, Map<String, Object> legend,
                              String name, boolean enabled, String description) {
    features.put(name, enabled);
    legend.put(name, description);
  }

  private static KafkaPrincipal parsePrincipal(String principal) {
    // Parses the "Type:name" form; for example, "User:bob" gives type User and name bob.
    return SecurityUtils.parseKafkaPrincipal(principal);
  }
}
