/*
 * Starts one stub server for the class in the CC_V2_TRANSITIONAL flavor, with BASIC logins and a
 * file user store, and drives it through the v2 cloud clients. setUp writes a fresh PEM key pair
 * and a public key to temporary files and hands the key-pair path to the server as token.key.path.
 * tokensAreIssuedToTheCaller later verifies tokens against that public-key file, so both tests
 * share the one key pair and the one port. The role-binding test places aliceReadsTopic calls
 * between its writes, so each authorize answer reflects the bindings stored just before it.
 */
package functional;

import functional.stubs.StubApplicationUtil;

import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.retrofit.v2.V2CloudAuthorizeRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudAuthorizeRestRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The cloud APIs that the parity suite does not reach: iam/v2 role bindings, the
 * internal listing with deleted bindings, /v2/authorize and tokens.
 */
public class CloudApiTest {

  /**
   * Listed both as a valid login and as the super user, so this caller may create and delete the
   * binding that alice is refused.
   */
  private static final String ADMIN = "flowserviceadmin";
  /**
   * Names the same organization o1 as the scope aliceReadsTopic asks about, so the
   * OrganizationAdmin binding placed here bears on that answer.
   */
  private static final String ORG_CRN = "crn://confluent.cloud/organization=o1";

  private KafkaHttpServerImpl server;
  private int port;
  /**
   * The public half of the key pair is kept so tokensAreIssuedToTheCaller can check tokens without
   * the private key.
   */
  private File publicKey;

  @BeforeClass
  public void setUp() throws Exception {
    // createTempFile gives each run its own unique file names. JwtProvider fills both files before
    // the server is given the key-pair path.
    File keyPair = File.createTempFile("cloud-api-key-pair-", ".pem");
    publicKey = File.createTempFile("cloud-api-public-key-", ".pem");
    JwtProvider.writeKeyPairPem(keyPair.getPath(), publicKey.getPath());
    Map<String, String> params = StubApplicationUtil.getDefaultParams();
    // Selects the cloud API flavor that the v2 cloud clients below talk to.
    params.put("api.flavor", "CC_V2_TRANSITIONAL");
    params.put("authentication.method", "BASIC");
    // Comma-separated logins accepted by the BASIC check: the admin and alice.
    params.put("stub.validusers", ADMIN + ",alice");
    // Uses the principal form User:<name>.
    params.put("super.users", "User:" + ADMIN);
    params.put("user.store", "FILE");
    params.put("token.key.path", keyPair.getPath());
    server = StubApplicationUtil.createStubServer(params);
    StubApplicationUtil.startStubServer(server);
    // Read after startStubServer, once the server is listening, and shared by every client in the
    // class.
    port = server.getPrimaryPort();
  }

  @AfterClass
  public void tearDown() throws Exception {
    StubApplicationUtil.tearDownStubServer(server);
  }

  /**
   * Asks /v2/authorize, logged in as alice, whether User:alice may Read topic orders in
   * organization o1, environment e1. It wraps the single result in a one-element list so it
   * compares directly with singletonList(ALLOWED or DENIED).
   */
  private List<AuthorizeResult> aliceReadsTopic() throws Exception {
    V2CloudAuthorizeRestApi api =
        V2CloudAuthorizeRestRetrofitFactory.buildWithUser("http://localhost", port, "alice");
    Action action = new Action(new Scope.Builder("organization=o1", "environment=e1").build(),
        new ResourceType("Topic"), "orders", new Operation("Read"));
    List<AuthorizerResponse> responses = api.authorize("request-1",
        new AuthorizerRequest("User:alice", Collections.singletonList(action))).execute().body();
    // Only one action was sent, so only index 0 is read. A null or empty body fails here with an
    // exception rather than with an assertion.
    return Collections.singletonList(responses.get(0).result());
  }

  /**
   * Follows one binding from refusal through grant and deletion, and checks authorize after each
   * step.
   */
  @Test
  public void iamRoleBindingsDecideAuthorizeAndStayListedWhenDeleted() throws Exception {
    V2CloudRbacRoleBindingRestApi admin =
        V2CloudRbacRoleBindingRestRetrofitFactory.build("http://localhost", port, ADMIN);
    V2CloudRbacRoleBindingRestApi alice =
        V2CloudRbacRoleBindingRestRetrofitFactory.build("http://localhost", port, "alice");
    // The id is null, and the admin's create below returns the id the binding is stored under.
    V2RoleBinding binding = new V2RoleBinding(null, "User:alice", "OrganizationAdmin", ORG_CRN);
    // alice is not a super user, so her create is refused with 403. The DENIED that follows shows
    // nothing was stored.
    Assert.assertEquals(alice.createRoleBinding(binding).execute().code(), 403);
    Assert.assertEquals(aliceReadsTopic(), Collections.singletonList(AuthorizeResult.DENIED));

    // This id is used for the get, delete and listing checks that follow.
    String id = admin.createRoleBinding(binding).execute().body().data().id();
    Assert.assertEquals(admin.getRoleBinding(id).execute().body().data().roleName(),
        "OrganizationAdmin");
    // A listing by principal finds exactly the one binding just created.
    Assert.assertEquals(admin.listRoleBindings("User:alice", null, null, 10, null).execute()
        .body().data().size(), 1);
    Assert.assertEquals(aliceReadsTopic(), Collections.singletonList(AuthorizeResult.ALLOWED));

    // After the delete, a get returns 404 and authorize is DENIED again.
    Assert.assertTrue(admin.deleteRoleBindingById(id).execute().isSuccessful());
    Assert.assertEquals(admin.getRoleBinding(id).execute().code(), 404);
    Assert.assertEquals(aliceReadsTopic(), Collections.singletonList(AuthorizeResult.DENIED));
    // With false, deleted bindings are left out, so organization o1 shows none. With true they are
    // included, and the first entry is still alice's binding.
    Assert.assertTrue(admin.internalListRoleBindings("o1", false).execute().body().data()
        .isEmpty());
    Assert.assertEquals(admin.internalListRoleBindings("o1", true).execute().body().data().get(0)
        .principal(), "User:alice");
  }

  /**
   * The token goes to whichever login calls issueToken, so the subject read back is alice.
   */
  @Test
  public void tokensAreIssuedToTheCaller() throws Exception {
    V2RbacRestApi api = V2RbacRetrofitFactory.build("http://localhost", port, "alice");
    String token = api.issueToken().execute().body().authToken();
    // Checks the signature with only the public-key file written in setUp. authenticate returns
    // the login the token names.
    Assert.assertEquals(JwtProvider.forPublicKeyOnly(publicKey.getPath()).authenticate(token),
        "alice");
  }
}
