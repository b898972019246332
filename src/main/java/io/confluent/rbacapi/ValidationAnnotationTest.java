/*
 * Tests that Bean Validation constraints reject or accept scopes, operations, resource types,
 * roles, principals, pattern types and resource patterns. Each test wraps a value in a
 * V1ValidationUtil holder, runs the shared validator on it, and asserts how many violations come
 * back. Some values are built by deserializing single-quoted JSON with
 * MdsJsonUtil.deserializeJavason. Two TestNG data providers feed rows into the parameterized
 * tests, which run once per row.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.kafka.common.resource.PatternType;
import org.hamcrest.MatcherAssert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@SuppressWarnings("unchecked")
public class ValidationAnnotationTest {

  /**
   * One validator from the default factory serves every test; each call validates a freshly built
   * holder, so no result carries over from one test to the next.
   */
  private Validator validator =
      Validation.buildDefaultValidatorFactory().getValidator();

  @Test
  public void testManualScopeValidation() throws IOException {
    // The single-quoted JSON must still parse as a Scope, so deserializeJavason is expected to
    // accept single quotes; the parsed scope has a two-element path and only a ksql-cluster entry.
    String invalidScope = "{ 'path' : [ 'a', 'b' ], 'clusters' : { 'ksql-cluster': 'aaa' } }";
    Scope scope = MdsJsonUtil.deserializeJavason(invalidScope, new TypeReference<Scope>() {});
    Set<ConstraintViolation<V1ValidationUtil.ScopeHolder>> cvs =
        validator.validate(new V1ValidationUtil.ScopeHolder(scope));
    // The scope parses without error, but validating it must yield exactly one violation.
    assertEquals(1L, cvs.size());
  }

  @Test
  public void testManualOperationValidation() {
    Set<ConstraintViolation<V1ValidationUtil.OperationHolder>> cvs =
        validator.validate(new V1ValidationUtil.OperationHolder(new Operation("None")));
    assertEquals(1L, cvs.size());
  }

  @Test
  public void testManualResourceTypeValidation() {
    Set<ConstraintViolation<V1ValidationUtil.ResourceTypeHolder>> cvs =
        validator.validate(new V1ValidationUtil.ResourceTypeHolder(new ResourceType("None")));
    assertEquals(1L, cvs.size());
  }

  @Test
  public void testManualRoleValidation() {
    // The role is named "None" and carries a "cluster" access policy with an empty operation list;
    // validating it must yield a single violation.
    Role role = new Role("None", null, null,
        false, new AccessPolicy("cluster", false, Collections.emptyList()), null);
    Set<ConstraintViolation<V1ValidationUtil.RoleHolder>> cvs =
        validator.validate(new V1ValidationUtil.RoleHolder(role));
    assertEquals(1L, cvs.size());
  }

  @Test
  public void testManualPrincipalValidation() {
    // The same holder type passes for "User:Bob" and fails once for "Bob", which has no "User:"
    // style prefix.
    Set<ConstraintViolation<V1ValidationUtil.PrincipalHolder>> cvs =
        validator.validate(new V1ValidationUtil.PrincipalHolder("User:Bob"));
    assertEquals(0L, cvs.size());
    cvs = validator.validate(new V1ValidationUtil.PrincipalHolder("Bob"));
    assertEquals(1L, cvs.size());
  }

  @Test
  public void testManualRoleResourceValidation() {
    Set<ConstraintViolation<V1ValidationUtil.RoleResourceTypeHolder>> cvs =
        validator.validate(new V1ValidationUtil.RoleResourceTypeHolder(
            "None", "ResourceType"));
    // The pair ("None", "ResourceType") must fail exactly once.
    assertEquals(1L, cvs.size());
  }

  @Test
  public void testManualPatternTypeValidation() {
    Set<ConstraintViolation<V1ValidationUtil.PatternTypeHolder>> cvs =
        validator.validate(new V1ValidationUtil.PatternTypeHolder(PatternType.LITERAL));
    assertEquals(0L, cvs.size());
    cvs = validator.validate(new V1ValidationUtil.PatternTypeHolder(PatternType.ANY));
    assertEquals(1L, cvs.size());
    assertEquals(1L, cvs.size());
  }

  @Test
  public void testManualScopeResourceTypeValidation() {
    // The scope holds only a Kafka cluster id. A Topic passes under it and a KsqlCluster fails,
    // while ConnectCluster passes once the scope also names a connect-cluster.
    Scope scope = Scope.kafkaClusterScope("clusterId");
    Set<ConstraintViolation<V1ValidationUtil.ScopeResourceTypeHolder>> cvs =
        validator.validate(
            new V1ValidationUtil.ScopeResourceTypeHolder(
                new MdsScope(scope),
                new ResourceType("Topic")
            )
        );
    assertEquals(0L, cvs.size());
    cvs = validator.validate(
        new V1ValidationUtil.ScopeResourceTypeHolder(
            new MdsScope(scope),
            new ResourceType("KsqlCluster")
        )
    );
    assertEquals(1L, cvs.size());
    cvs = validator.validate(
        new V1ValidationUtil.ScopeResourceTypeHolder(
            new MdsScope(new Scope.Builder().withKafkaCluster("clusterId")
                .withCluster("connect-cluster", "c1").build()),
            new ResourceType("ConnectCluster")
        )
    );
    assertEquals(0L, cvs.size());
  }

  /**
   * Both rows give clusterName "pants" together with clusters that include kafka-cluster "KGUID"
   * and connect-cluster "shoes". One row uses the three-argument constructor with a map, and the
   * other uses a built Scope.
   */
  @DataProvider
  public Object[][] mdsScopeConstructors() {
    return new Object[][]{
        {new MdsScope(
            "pants",
            null,
            ImmutableMap.of(
                "kafka-cluster", "KGUID",
                "connect-cluster", "shoes"
            )
        )},
        {new MdsScope(
            "pants",
            new Scope.Builder().withKafkaCluster("KGUID").withCluster("connect-cluster", "shoes").build()
        )},
    };
  }

  @Test(dataProvider = "mdsScopeConstructors")
  public void clustersAndClusterName_MdsScopeConstructorTest(MdsScope unit) {
    Set<ConstraintViolation<V1ValidationUtil.MdsScopeHolder>> cvs =
        validator.validate(new V1ValidationUtil.MdsScopeHolder(unit));
    // Supplying both clusterName and clusters must yield one violation, whose message names that
    // conflict.
    assertEquals(1L, cvs.size());
    String errorMessage = cvs.iterator().next().getMessage();
    MatcherAssert.assertThat(
        errorMessage,
        containsString("Invalid Scope : either 'clusters' map or 'clusterName' should be specified but not both. Check format.")
    );
  }

  @Test
  public void clustersAndClusterName_MdsScope_JsonConstructorTest() throws IOException {
    // build the MdsScope instance through JSON deserialization
    String badMdsScopeJson =
        "{ 'clusterName' : 'pants', 'clusters': { 'kafka-cluster' : 'KGUID' } }";
    // The JSON has no path, yet after parsing the path is non-null and empty; these checks confirm
    // parsing kept both fields before validation runs.
    MdsScope unit = MdsJsonUtil.deserializeJavason(badMdsScopeJson, new TypeReference<MdsScope>() {});
    assertEquals("pants", unit.clusterName());
    assertNotNull(unit.path());
    assertTrue(unit.path().isEmpty());
    assertEquals("KGUID", unit.clusters().get("kafka-cluster"));

    // do Validation
    Set<ConstraintViolation<V1ValidationUtil.MdsScopeHolder>> cvs =
        validator.validate(new V1ValidationUtil.MdsScopeHolder(unit));
    assertEquals(1L, cvs.size());
    String errorMessage = cvs.iterator().next().getMessage();
    MatcherAssert.assertThat(
        errorMessage,
        containsString("Invalid Scope : either 'clusters' map or 'clusterName' should be specified but not both. Check format.")
    );
  }

  /**
   * Each row gives a resource type, a name, a pattern type and the expected violation count.
   * Cluster passes only as "kafka-cluster" LITERAL, and KsqlCluster only as "ksql-cluster"
   * LITERAL. Topic names made of ASCII letters, digits, '.', '-' and '_', or the single "*", pass.
   * Empty names, symbols such as '&' and '%', and non-ASCII characters fail.
   */
  @DataProvider
  public static Object[][] resourcePatternTests() {
    return new Object[][] {
        {"Cluster", "kafka-cluster", PatternType.LITERAL, 0},
        {"Cluster", "kafka-cluster", PatternType.PREFIXED, 1},
        {"Cluster", "cluster1", PatternType.LITERAL, 1},
        {"KsqlCluster", "ksql-cluster", PatternType.LITERAL, 0},
        {"KsqlCluster", "ksql-cluster", PatternType.PREFIXED, 1},
        {"KsqlCluster", "ksql", PatternType.LITERAL, 1},
        {"Cluster", "", PatternType.LITERAL, 1},
        {"Topic", "5oGDIbn15NBHHEyMcqNDxQKiLMUF5JBDPCboAUbcC3IWhLcg4IzjEQ5B4vgaMpjX7ogGcXyK2HeRoUPhBVCbEa1tlYMUHb2daN3qKQfmgoZAXmfC8EmLu6aNTbDxKzcYwAJ48Bvf549gxhaHmEnhrsLF4AWQjWLq36CYssGCN9AjqvOWuifuflfDwvVRSGhAlYMteLumopjquhONiipXfwZ6yLpiMufzSpToOaopoH0yzrlheOBfATvJKoskIGRO2sO", PatternType.LITERAL, 1},
        {"Cluster", "kafka-cluster", PatternType.LITERAL, 0},
        {"Topic", "*&^%#topic-$$$$", PatternType.LITERAL, 1},
        {"Topic", "", PatternType.LITERAL, 1},
        {"Topic", "valid.topic-90", PatternType.LITERAL, 0},
        {"Topic", "*", PatternType.LITERAL, 0},
        {"Topic", "kafka_cluster", PatternType.LITERAL, 0},
        {"Topic", "KAFKA_CLUSTER", PatternType.LITERAL, 0},
        {"Topic", "KAFKA_CLUSTER_π", PatternType.LITERAL, 1},
        {"Topic", "ョンと申します", PatternType.LITERAL, 1}
    };
  }

  @Test(dataProvider = "resourcePatternTests")
  public void testManualScopeResourcePatternValidation(String resourceType, String name,
      PatternType patternType, int expectedErrorCount) {
    Set<ConstraintViolation<V1ValidationUtil.ResourcePatternHolder>> cvs =
        validator.validate(new V1ValidationUtil.ResourcePatternHolder(new ResourcePattern(resourceType, name, patternType)));
    assertEquals(expectedErrorCount, cvs.size());
  }
}
