package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.V2ListRoleBindingResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Rest API about Role Bindings
 */
public interface V2CloudRbacRoleBindingRestApi {

  /**
   * Create a V2RoleBinding, details in the V2RoleBinding.
   *
   * V2RoleBinding schema
   * {
   *   "principal": String
   *   "role_name": String
   *   "crn_pattern": String
   * }
   *
   * @param binding - V2RoleBinding
   */
  @POST("/security/iam/v2/role-bindings")
  Call<V2SingleRoleBindingResponse> createRoleBinding(@Body V2RoleBinding binding);

  /**
   * Removes role bindings matching principal, role name, and crn_pattern.
   *
   * V2RoleBinding schema
   * {
   *   "principal": String
   *   "role_name": String
   *   "crn_pattern": String
   * }
   *
   * @param binding - V2RoleBinding
   */
  @HTTP(method = "DELETE", path = "/security/iam/v2/role-bindings", hasBody = true)
  Call<V2SingleRoleBindingResponse> deleteRoleBinding(@Body V2RoleBinding binding);

  /**
   * Removes role binding matching role binding ID.
   *
   * Response schema:
   * {
   *   "data": V2RoleBinding
   * }
   *
   * @param id - ID of the specified binding
   */
  @DELETE("/security/iam/v2/role-bindings/{id}")
  Call<V2SingleRoleBindingResponse> deleteRoleBindingById(@Path("id") String id);

  /**
   * List all IAM Role Bindings matching a filter.
   *
   * Parameter principal: Optional; filter by principal.
   * Parameter role_name: Optional; filter by role_name.
   * Parameter crn_pattern: Optional; filter by crn_pattern.
   *
   * Response schema:
   * {
   *   "data": [
   *     V2RoleBinding1,
   *     V2RoleBinding2,
   *     V2RoleBinding3,
   *   ]
   * }
   */
  @GET("/security/iam/v2/role-bindings")
  Call<V2ListRoleBindingResponse> listRoleBindings(@Query("principal") String principal,
                                                   @Query("role_name") String role_name,
                                                   @Query("crn_pattern") String crn_pattern,
                                                   @Query("page_size") int page_size,
                                                   @Query("page_token") String page_token);


  /**
   * For getting single binding by role-binding-id
   */
  @GET("/security/iam/v2/role-bindings/{id}")
  Call<V2SingleRoleBindingResponse> getRoleBinding(@Path("id") String id);

  /**
   * Lists the role bindings of an organization through the internal endpoint.
   *
   * Parameter get_deleted_rolebindings: if true, the deleted role bindings are listed.
   */
  @GET("security/internal/v1/rolebindings/organization/{organization}")
  Call<V2ListRoleBindingResponse> internalListRoleBindings(
      @Path("organization") String org_id,
      @Query("get_deleted_rolebindings") boolean get_deleted_rolebindings);
}
