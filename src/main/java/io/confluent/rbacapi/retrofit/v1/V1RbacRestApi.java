/*
 * Declares a Retrofit client interface for the MDS 1.0 REST endpoints under /security/1.0:
 * metadata cluster id, roles and role names, role bindings and their resources, authorize,
 * visibility, features, and the cluster registry. Each method returns a Retrofit Call that the
 * caller executes or enqueues. The interface holds no state; Retrofit builds the implementation
 * from the annotations.
 */
package io.confluent.rbacapi.retrofit.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.FeaturesInfo;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.VisibilityRequest;
import io.confluent.rbacapi.entities.VisibilityResponse;
import io.confluent.rbacapi.jackson.V1Role;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Confluent Platform 1.0 API of the MDS, under /security/1.0.
 */
public interface V1RbacRestApi {

  /**
   * Plain text, read as a String by the scalars converter that the factory registers ahead of
   * Jackson.
   */
  @GET("/security/1.0/metadataClusterId")
  Call<String> getMetadataClusterId();

  @GET("/security/1.0/roles")
  Call<List<V1Role>> getRoles();

  @GET("/security/1.0/roleNames")
  Call<List<String>> getRoleNames();

  /**
   * Retrofit URL-encodes the principal and roleName path values; the MdsScope body names the
   * binding's scope.
   */
  @POST("/security/1.0/principals/{principal}/roles/{roleName}")
  Call<Void> addClusterRoleForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body MdsScope scope);

  /**
   * Uses the generic HTTP annotation with hasBody = true because Retrofit's DELETE annotation
   * cannot carry a request body, and the scope must be sent.
   */
  @HTTP(method = "DELETE", path = "/security/1.0/principals/{principal}/roles/{roleName}", hasBody = true)
  Call<Void> deleteRoleForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body MdsScope scope);

  @POST("/security/1.0/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> addRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body ResourcesRequest resources);

  /**
   * Same body-carrying DELETE form, here sending the patterns to remove.
   */
  @HTTP(method = "DELETE", path = "/security/1.0/principals/{principal}/roles/{roleName}/bindings", hasBody = true)
  Call<Void> removeRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body ResourcesRequest resources);

  /**
   * A POST rather than a GET, because the scope travels in the request body.
   */
  @POST("/security/1.0/principals/{principal}/roles/{roleName}/resources")
  Call<List<ResourcePattern>> getRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String roleName,
      @Body MdsScope scope);

  @PUT("/security/1.0/authorize")
  Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest request);

  /**
   * All visibility requests go in one call, and the answer is a list of responses.
   */
  @POST("/security/1.0/principals/{principal}/visibility")
  Call<List<VisibilityResponse>> getVisibilityForPrincipal(
      @Path("principal") String principal,
      @Body List<VisibilityRequest> requests);

  @GET("/security/1.0/features")
  Call<FeaturesInfo> getFeaturesInfo();

  /**
   * Lists the registered clusters, of one type if clusterType is not null.
   */
  @GET("/security/1.0/registry/clusters")
  Call<List<ClusterInfo>> getClusters(@Query("clusterType") ClusterType clusterType);

  /**
   * Sends the whole cluster list in one POST.
   */
  @POST("/security/1.0/registry/clusters")
  Call<Void> updateClusters(@Body List<ClusterInfo> clusters);

  @GET("/security/1.0/registry/clusters/{clusterName}")
  Call<ClusterInfo> getNamedCluster(@Path("clusterName") String clusterName);

  @DELETE("/security/1.0/registry/clusters/{clusterName}")
  Call<Void> deleteNamedCluster(@Path("clusterName") String clusterName);
}
