/*
 * Builds a V2CloudRolesApi client for host:port that sends HTTP Basic credentials made from the
 * given user and password.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;

import okhttp3.Credentials;

public class V2CloudRolesRetrofitFactory {

  public static V2CloudRolesApi build(String host, int port, String user, String password) {
    return V1RbacRetrofitFactory.create(V2CloudRolesApi.class, host + ":" + port,
        Credentials.basic(user, password));
  }
}
