package io.confluent.rbacapi.retrofit.v1;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.MdsJacksonModule;
import io.confluent.security.authorizer.jackson.KafkaModule;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds clients of the 1.0 API. {@link #create} is shared with the v2 factories.
 */
public class V1RbacRetrofitFactory {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
      .registerModule(new MdsJacksonModule())
      .registerModule(new KafkaModule())
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * The mapper the clients use: MdsJacksonModule and KafkaModule, unknown properties ignored.
   */
  public static ObjectMapper objectMapper() {
    return OBJECT_MAPPER;
  }

  /**
   * A client without an Authorization header, for a base URL such as "http://localhost:8090".
   */
  public static V1RbacRestApi build(String baseUrlWithPort) {
    return create(V1RbacRestApi.class, baseUrlWithPort, null);
  }

  public static V1RbacRestApi build(String host, int port) {
    return build(host + ":" + port);
  }

  /**
   * A client of a user whose password is the user name.
   */
  public static V1RbacRestApi build(String host, int port, String user) {
    return build(host, port, user, user);
  }

  public static V1RbacRestApi build(String host, int port, String user, String password) {
    return create(V1RbacRestApi.class, host + ":" + port, Credentials.basic(user, password));
  }

  /**
   * Builds a Retrofit client of the given API that sends the given Authorization header
   * (none if null).
   */
  public static <T> T create(Class<T> api, String baseUrl, String authHeader) {
    OkHttpClient.Builder client = new OkHttpClient.Builder()
        .readTimeout(1, TimeUnit.MINUTES)
        .writeTimeout(1, TimeUnit.MINUTES)
        .connectTimeout(1, TimeUnit.MINUTES);
    if (authHeader != null) {
      client.addInterceptor(chain -> chain.proceed(
          chain.request().newBuilder().addHeader("Authorization", authHeader).build()));
    }
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(JacksonConverterFactory.create(OBJECT_MAPPER))
        .client(client.build())
        .build();
    return retrofit.create(api);
  }
}
