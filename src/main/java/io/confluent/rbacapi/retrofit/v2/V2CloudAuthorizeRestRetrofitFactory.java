/*
 * Builds a Retrofit client for V2CloudAuthorizeRestApi from a host, a port and credentials. Each
 * public method turns its credentials into an Authorization header value. It then passes that
 * value, with the base URL joined to the port, to one private builder. That builder wires a
 * Jackson mapper, an OkHttp client with one-minute timeouts, and an interceptor that stamps the
 * header on every outgoing request.
 */
package io.confluent.rbacapi.retrofit.v2;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.MdsJacksonModule;
import io.confluent.security.authorizer.jackson.KafkaModule;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class V2CloudAuthorizeRestRetrofitFactory {

    public static V2CloudAuthorizeRestApi buildWithKeySecret(
            String baseUrl,
            int port,
            final String key,
            final String secret) {
        String authToken = Credentials.basic(key, secret);
        return build(baseUrl + ":" + port, authToken);
    }

    public static V2CloudAuthorizeRestApi buildWithToken(
            String baseUrl,
            int port,
            final String token) {
        String authToken = "Bearer " + token;
        return build(baseUrl + ":" + port, authToken);
    }

    public static V2CloudAuthorizeRestApi buildWithUser(
            String baseUrl,
            int port,
            final String user) {
        // The user name is sent as both the Basic user name and the password.
        String authToken = Credentials.basic(user, user);
        return build(baseUrl + ":" + port, authToken);
    }

    private static V2CloudAuthorizeRestApi build(String baseUrl, String authToken) {
        final ObjectMapper objectMapper = new ObjectMapper();

        objectMapper.registerModule(new MdsJacksonModule());
        objectMapper.registerModule(new KafkaModule());
        Interceptor headerAuthorizationInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // add appends rather than replaces, so a request that already had an Authorization
                // header would carry two of them.
                Headers headers = request.headers().newBuilder()
                        .add("Authorization", authToken).build();

                request = request.newBuilder().headers(headers).build();
                return chain.proceed(request);
            }

        };

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(new OkHttpClient.Builder()
                        .readTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .addInterceptor(headerAuthorizationInterceptor)
                        .build())
                .build();
        return retrofit.create(V2CloudAuthorizeRestApi.class);
    }
}
