/*
 * Provides per-class setup shared by the parity tests: it makes sure the suite stack is running,
 * then builds flow-service-admin REST clients and an LDAP helper from the port parameters. It also
 * offers helpers that derive child scopes for building test hierarchies.
 */
package parity.coop;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;

import utils.MdsTestUtil;

/**
 * Base class for the parity tests. Starts the suite if needed and provides clients for the
 * flow service admin user and an LDAP helper.
 */
public abstract class ParityTestBase {

  // services
  protected int actualMdsPort;
  protected LdapCrud ldapCrud;
  protected V2RbacRestApi suClient;
  protected V2CloudRbacRoleBindingRestApi suCloudClient;

  @BeforeClass
  @Parameters({"mdsPort", "ldapPort"})
  public final void setupTestBase(
      @Optional(ParitySuite.DEFAULT_PARITY_MDS_PORT) String mdsPortStr,
      @Optional(ParitySuite.DEFAULT_PARITY_LDAP_PORT) String ldapPortStr
  ) throws Exception {

    // connect to everything as the flow service admin user
    ParitySuite.startIfNeeded();
    // Taken from the parameter rather than from the suite, so it relies on MDS running on this
    // port; ParitySuite asserts that for the db and topic backends.
    actualMdsPort = Integer.parseInt(mdsPortStr);

    suClient = V2RbacRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort,
        ParitySuite.U_FLOW_SERVICE_ADMIN
    );
    suCloudClient =
        V2CloudRbacRoleBindingRestRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort,
            ParitySuite.U_FLOW_SERVICE_ADMIN
        );
    // Likewise built on the requested LDAP port, which ParitySuite asserts matches the bound port
    // on the db and topic backends.
    ldapCrud = new ExampleComLdapCrud(Integer.parseInt(ldapPortStr));
  }

  /**
   * Copies the parent path so the parent is untouched, appends one element and drops any clusters.
   * For example, [organization=acme, environment=stg] plus cloud-cluster=lkc gives a three-element
   * path.
   */
  public static Scope childScope(Scope parent, String pathElement) {
    List<String> path = new ArrayList<>(parent.path());
    path.add(pathElement);
    return new Scope(path, Collections.emptyMap());
  }
  /**
   * Unlike childScope, this keeps the path unchanged and sets kafka-cluster as the only cluster
   * entry, replacing any clusters the parent had.
   */
  public static Scope childKafkaScope(Scope parent, String kafkaClusterId) {
    return new Scope(parent.path(), Collections.singletonMap("kafka-cluster", kafkaClusterId));
  }

  /**
   * Same path logic as the Scope overload, reading the parent's path and wrapping the result in an
   * MdsScope.
   */
  public static MdsScope childScope(MdsScope parent, String pathElement) {
    List<String> path = new ArrayList<>(parent.path());
    path.add(pathElement);
    return new MdsScope(new Scope(path, Collections.emptyMap()));
  }

}
