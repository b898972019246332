/*
 * Writes values with the mapper the 1.0 clients use and reads each back as the same class,
 * expecting an equal value. The values are a scope with a Kafka cluster and a named cluster, its
 * MdsScope, a role with two access policies, and a resources request. The test also checks that a
 * resource pattern read without patternType comes back LITERAL.
 */
package io.confluent.rbacapi;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.Collections;

import org.apache.kafka.common.resource.PatternType;
import org.testng.Assert;
import org.testng.annotations.Test;

public class JsonRoundTripTest {

  private final ObjectMapper mapper = V1RbacRetrofitFactory.objectMapper();

  /**
   * Reads back as value.getClass(), the runtime class, so the check relies on that class's equals
   * covering every field written.
   */
  private <T> void assertRoundTrip(T value) throws Exception {
    Assert.assertEquals(mapper.readValue(mapper.writeValueAsString(value), value.getClass()), value);
  }

  @Test
  public void clientsAndServerReadBackWhatTheyWrite() throws Exception {
    Scope scope = new Scope.Builder("organization=o1").withKafkaCluster("K1")
        .withCluster("ksql-cluster", "q1").build();
    assertRoundTrip(scope);
    assertRoundTrip(new MdsScope(scope));
    assertRoundTrip(new Role("EnvironmentAdmin", null, "public", false, null, Arrays.asList(
        new AccessPolicy("environment", false, Collections.singletonList(
            new AccessPolicy.ResourceOperations("Topic", Arrays.asList("Read", "Write")))),
        new AccessPolicy("organization", true, Collections.emptyList()))));
    assertRoundTrip(new ResourcesRequest(new MdsScope(scope), Collections.singletonList(
        new ResourcePattern("Topic", "orders", PatternType.PREFIXED))));
    // a pattern without a pattern type is literal
    Assert.assertEquals(mapper.readValue("{\"resourceType\":\"Topic\",\"name\":\"t\"}",
        ResourcePattern.class).patternType(), PatternType.LITERAL);
  }
}
