/*
 * Starts one RBAC cluster pair with hashed logins for mds and alice, BEARER authentication, the
 * CP_TRANSITIONAL flavor and a fresh token key pair, then looks up the metadata server's port.
 * roleNamesStatus sends one role-names request with a raw Authorization value and returns only the
 * status code. The test uses it to compare a real token, a token with a changed tail, and no
 * credentials at all.
 */
package integration;

import io.confluent.rbacapi.retrofit.v1.V1RbacRestApi;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.test.utils.RbacClusters;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;

/**
 * Bearer logins of a broker's MDS: a token issued to a BASIC login opens the APIs, a forged
 * one does not.
 */
public class TokenLoginTest {

  private RbacClusters rbacClusters;
  private int port;

  @BeforeClass
  public void setUp() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.justHash("mds", "alice")
        .overrideMetadataBrokerConfig("confluent.metadata.server.authentication.method", "BEARER")
        .overrideMetadataBrokerConfig("confluent.metadata.server.api.flavor", "CP_TRANSITIONAL")
        .overrideMetadataBrokerConfig("confluent.metadata.server.token.key.path",
            KafkaConfigTool.createTokenPemFiles().tokenKeyPair);
    rbacClusters = new RbacClusters(config);
    port = MdsTestUtil.lookupActualMdsPort(rbacClusters);
  }

  @AfterClass
  public void tearDown() {
    rbacClusters.shutdown();
  }

  /**
   * authorization is sent as given, so callers add the Bearer prefix themselves. The test passes
   * null for the case with no credentials.
   */
  private int roleNamesStatus(String authorization) throws Exception {
    V1RbacRestApi api = V1RbacRetrofitFactory.create(V1RbacRestApi.class,
        "http://localhost:" + port, authorization);
    return api.getRoleNames().execute().code();
  }

  @Test
  public void issuedTokensLogIn() throws Exception {
    // Logs in as alice through build and gets a token, which is then used on its own.
    String token = V2RbacRetrofitFactory.build("http://localhost", port, "alice").issueToken()
        .execute().body().authToken();
    Assert.assertEquals(roleNamesStatus("Bearer " + token), 200);
    // The last part of a JWT is its signature, so replacing the final four characters makes the
    // token fail the check and get 401.
    Assert.assertEquals(roleNamesStatus("Bearer " + token.substring(0, token.length() - 4) + "AAAA"),
        401);
    Assert.assertEquals(roleNamesStatus(null), 401);
  }
}
