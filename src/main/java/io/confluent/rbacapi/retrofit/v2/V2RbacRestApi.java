/*
 * Retrofit description of the v2alpha1 security REST endpoints: token issue, clear and refresh,
 * authorization checks, cluster metadata, role definitions, role bindings per principal, lookups,
 * cloud lifecycle operations and a health check. The methods only describe requests, and a Call
 * sends nothing until it is executed or enqueued. Most operations take the target scope as an
 * MdsScope body, which is why many read-only lookups are POSTs. Call<Void> means the response body
 * is not converted.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.DuplicateRequest;
import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface V2RbacRestApi {

  /**
   * The token endpoints take no parameters, so whatever credentials they need must come from
   * headers added by the HTTP client.
   */
  @GET("/security/v2alpha1/authenticate")
  Call<AuthenticationResponse> issueToken();

  @GET("/security/v2alpha1/token/clear")
  Call<AuthenticationResponse> clearToken();

  @GET("/security/v2alpha1/token/refresh")
  Call<AuthenticationResponse> refreshToken();

  @PUT("/security/v2alpha1/authorize")
  Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest request);

  /**
   * Same request as the overload above, but it also sends correlationId in the X-Request-Id
   * header.
   */
  @PUT("/security/v2alpha1/authorize")
  Call<List<AuthorizeResult>> authorize(
      @Header("X-Request-Id") String correlationId, @Body AuthorizeRequest request);

  @GET("/security/v2alpha1/activenodes/{protocol}")
  Call<List<String>> activeNodes(@Path("protocol") String protocol);

  @GET("/security/v2alpha1/metadataClusterId")
  Call<String> getMetadataClusterId();

  @GET("/security/v2alpha1/roles")
  Call<List<Role>> getRoles();

  /**
   * When namespace is null, Retrofit leaves the query parameter out, which gives the same request
   * as the no-argument overload.
   */
  @GET("/security/v2alpha1/roles")
  Call<List<Role>> getRoles(@Query("namespace") String namespace);

  @GET("/security/v2alpha1/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName);

  @GET("/security/v2alpha1/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName, @Query("namespace") String namespace);

  @GET("/security/v2alpha1/roleNames")
  Call<List<String>> getRoleNames();

  @GET("/security/v2alpha1/roleNames")
  Call<List<String>> getRoleNames(@Query("namespace") String namespace);

  @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}")
  Call<Void> addClusterRoleForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body MdsScope scope);

  @HTTP(method = "DELETE", path = "/security/v2alpha1/principals/{principal}/roles/{roleName}", hasBody = true)
  Call<Void> removeRoleForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body MdsScope scope);

  /**
   * Unlike the call above, the path has no role name, so the request covers all of the principal's
   * roles in the given scope.
   */
  @HTTP(method = "DELETE", path = "/security/v2alpha1/principals/{principal}/roles", hasBody = true)
  Call<Void> removeAllRolesForPrincipal(
      @Path("principal") String principal,
      @Body MdsScope scope);

  @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}/resources")
  Call<List<ResourcePattern>> getRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body MdsScope scope) ;

  /**
   * Takes a ResourcesRequest body instead of an MdsScope, and the DELETE below uses the same path
   * and body type.
   */
  @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> addRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body ResourcesRequest resources);

  @HTTP(method = "DELETE", path = "/security/v2alpha1/principals/{principal}/roles/{roleName}/bindings", hasBody = true)
  Call<Void> removeRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body ResourcesRequest resources);

  @POST("/security/v2alpha1/lookup/principals/{principal}/roleNames")
  Call<List<String>> getRoleNamesForPrincipal(
      @Path("principal") String principal,
      @Body MdsScope scope);

  @POST("/security/v2alpha1/lookup/role/{roleName}")
  Call<List<String>> getPrincipalsWithRole(
      @Path("roleName") String roleName,
      @Body MdsScope scope);

  @POST("/security/v2alpha1/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  Call<List<String>> getPrincipalsWithRoleOnResource(
      @Path("roleName") String roleName,
      @Path("resourceType") String resourceType,
      @Path("resourceName") String resourceName,
      @Body MdsScope scope);

  /**
   * The response nests two string-keyed maps that end in lists of ResourcePattern.
   */
  @POST("/security/v2alpha1/lookup/principal/{principal}/resources")
  Call<Map<String, Map<String, List<ResourcePattern>>>> getResourcesForPrincipal(
      @Path("principal") String principal,
      @Body MdsScope scope);

  /**
   * The only GET among the lookups: it sends no scope body and filters by the clusterType query
   * parameter instead.
   */
  @GET("/security/v2alpha1/lookup/rolebindings/principal/{principal}")
  Call<List<ScopeRoleBindingMapping>> rolebindingsForKnownClusters(
      @Path("principal") String principal,
      @Query("clusterType") ClusterType clusterType);

  @POST("/security/v2alpha1/lookup/rolebindings/principal/{principal}")
  Call<List<ScopeRoleBindingMapping>> rolebindingsForPrincipalInScope(
      @Path("principal") String principal,
      @Body MdsScope scope);

  @POST("/security/v2alpha1/lookup/managed/rolebindings")
  Call<List<ManagedRoleBinding>> managedRoleBindingsAtScope(@Body MdsScope scope);

  /**
   * Same request as the overload above, with an added resourceType query parameter.
   */
  @POST("/security/v2alpha1/lookup/managed/rolebindings")
  Call<List<ManagedRoleBinding>> managedRoleBindingsAtScope(
      @Body MdsScope scope, @Query("resourceType") String resourceType);

  @POST("/security/v2alpha1/lookup/resources/{resourceType}/operation/{operation}")
  Call<List<ResourcePattern>> allowedResourcePatternsForSelf(
      @Path("resourceType") String resourceType,
      @Path("operation") String operation,
      @Body MdsScope scope);

  /**
   * Takes the authorizer's Scope directly rather than an MdsScope, plus a transactionId query
   * parameter.
   */
  @HTTP(method = "DELETE", path = "/security/v2alpha1/cloudlifecycle/rolebindings", hasBody = true)
  Call<Void> removeAllRoleBindingsForScope(@Query("transactionId") String transactionId, @Body Scope scope);

  /**
   * The source organization goes in the path, and everything else about the copy goes in the
   * DuplicateRequest body.
   */
  @POST("/security/v2alpha1/cloudlifecycle/rolebindings/{sourceOrgId}/copy")
  Call<Void> duplicateRolesForOrg(
      @Path("sourceOrgId") String sourceOrgId,
      @Body DuplicateRequest request);

  @GET("/security/v2alpha1/monitor/healthcheck")
  Call<AuthCache.Result> healthcheck();

}
