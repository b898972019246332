/*
 * Retrofit description of the cloud authorization endpoint. Both overloads PUT an
 * AuthorizerRequest and expect a list of AuthorizerResponse, and the second also sends a
 * correlation ID as X-Request-Id.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;

public interface V2CloudAuthorizeRestApi {
  @PUT("/security/v2/authorize")
  Call<List<AuthorizerResponse>> authorize(@Body AuthorizerRequest request);

  @PUT("/security/v2/authorize")
  Call<List<AuthorizerResponse>> authorize(
      @Header("X-Request-Id") String correlationId, @Body AuthorizerRequest request);

}
