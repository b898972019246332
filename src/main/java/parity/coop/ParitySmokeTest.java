/*
 * Walks one principal through granting, using and revoking an environment-level admin role, and
 * checks that each step changes what that principal can do in a cluster scope one level below the
 * environment. The base class supplies the MDS port and LDAP helper that setup and testFlow rely
 * on. testFlow builds two REST clients: the flow service admin grants and revokes, and bob makes
 * the attempts. Each of its three phases repeats the same three probes: bob's role count at the
 * environment scope, a role grant by bob one level down, and an authorize call for one topic read.
 */
package parity.coop;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.util.Collections;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import utils.MdsTestUtil;

/**
 * Smoke test that grants and revokes an environment admin role and checks the effect on
 * role listing, role granting and authorization.
 */
@Test
public class ParitySmokeTest extends ParityTestBase {

  private final String acme = TestIndependenceUtil.uniquify("acme");
  private final String bob = TestIndependenceUtil.uniquify("bob");
  /**
   * The role and authorize calls below take this "User:"-prefixed form, while LDAP and client
   * construction take the bare name.
   */
  private final String bobPrincipal = "User:" + bob;

  private final String lkc = TestIndependenceUtil.uniquify("acme-lkc");

  private final MdsScope acmeStg = new MdsScope(
      new Scope.Builder()
          .addPath("organization=" + acme)
          .addPath("environment=stg")
          .build()
  );
  /**
   * Resolves to the MdsScope overload of childScope, giving the path organization,
   * environment=stg, cloud-cluster, so this scope sits directly below acmeStg.
   */
  private final MdsScope acmeStgLkc1 = childScope(acmeStg, "cloud-cluster=" + lkc);

  /**
   * Holds a single action, so every authorize response in testFlow is read with get(0).
   */
  private final List<Action> readTopicLkc1 = Collections.singletonList(new Action(
      acmeStgLkc1.scope(), new ResourceType("Topic"),
      "sushi",
      new Operation("Read")
  ));

  @BeforeClass
  public void setup() {
    // Runs after the base class @BeforeClass, which is what sets ldapCrud.
    ldapCrud.createUsers(bob);
  }

  @Test
  public void testFlow() throws Exception {

    final V2RbacRestApi suApi = V2RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, ParitySuite.U_FLOW_SERVICE_ADMIN);
    final V2RbacRestApi bobApi = V2RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, bob);

    // Bob has no access
    Assert.assertEquals(suApi.getRoleNamesForPrincipal(bobPrincipal, acmeStg).execute().body().size(), 0);
    // Bob tries to grant a cluster-level role under acmeStg; a 403 shows he has no rights there
    // before any binding exists.
    Assert.assertEquals(bobApi.addClusterRoleForPrincipal("User:Dave", "CloudClusterAdmin", acmeStgLkc1).execute().code(), 403);
    AuthorizeRequest authorizeRequest = new AuthorizeRequest(bobPrincipal, readTopicLkc1);
    Assert.assertEquals(
        bobApi.authorize(authorizeRequest).execute().body().get(0),
        AuthorizeResult.DENIED
    );

    // we add an environment admin, which should give him rights
    Assert.assertEquals(
        suApi.addClusterRoleForPrincipal(bobPrincipal, "EnvironmentAdmin", acmeStg).execute().code(),
        204
    );
    Assert.assertEquals(suApi.getRoleNamesForPrincipal(bobPrincipal, acmeStg).execute().body().size(), 1);
    // The same grant now returns 204, showing that the EnvironmentAdmin binding on the parent
    // scope reaches the child cluster scope.
    Assert.assertEquals(bobApi.addClusterRoleForPrincipal("User:Dave", "CloudClusterAdmin", acmeStgLkc1).execute().code(), 204);

    authorizeRequest = new AuthorizeRequest(bobPrincipal, readTopicLkc1);
    Assert.assertEquals(
        bobApi.authorize(authorizeRequest).execute().body().get(0),
        AuthorizeResult.ALLOWED
    );

    // we remove it, he should have no access
    Assert.assertEquals(
        suApi.removeRoleForPrincipal(bobPrincipal, "EnvironmentAdmin", acmeStg).execute().code(),
        204
    );
    // After removal the count is back to 0, and the next two probes must revert to 403 and DENIED.
    Assert.assertEquals(suApi.getRoleNamesForPrincipal(bobPrincipal, acmeStg).execute().body().size(), 0);
    Assert.assertEquals(bobApi.addClusterRoleForPrincipal("User:Dave", "CloudClusterAdmin", acmeStgLkc1).execute().code(), 403);

    authorizeRequest = new AuthorizeRequest(bobPrincipal, readTopicLkc1);
    Assert.assertEquals(
        bobApi.authorize(authorizeRequest).execute().body().get(0),
        AuthorizeResult.DENIED
    );
  }
}
