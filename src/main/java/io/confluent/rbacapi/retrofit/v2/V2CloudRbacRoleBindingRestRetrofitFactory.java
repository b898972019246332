package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;

import okhttp3.Credentials;

public class V2CloudRbacRoleBindingRestRetrofitFactory {

  /**
   * A client of a user whose password is the user name.
   */
  public static V2CloudRbacRoleBindingRestApi build(String host, int port, String user) {
    return V1RbacRetrofitFactory.create(V2CloudRbacRoleBindingRestApi.class, host + ":" + port,
        Credentials.basic(user, user));
  }
}
