/*
 * Retrofit description of the cloud IAM roles endpoints. It lists all roles or fetches one role by
 * name, and each form can be narrowed by a namespace query parameter.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.security.rbac.Role;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface V2CloudRolesApi {
  @GET("/security/iam/v2/roles")
  Call<List<Role>> getRoles();

  @GET("/security/iam/v2/roles")
  Call<List<Role>> getRoles(@Query("namespace") String namespace);

  @GET("/security/iam/v2/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName);

  @GET("/security/iam/v2/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String roleName, @Query("namespace") String namespace);

}
