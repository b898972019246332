/*
 * Validates a holder whose MdsScope field carries @V2ValidMdsScope, using the default Bean
 * Validation validator. setCloudCheck is static, so after each test the check is turned off again
 * so other tests do not see it on. With the check off, an environment-before-organization path
 * passes. With it on, an organization, environment, cloud-cluster path passes, while a reversed
 * path, an empty organization, no path and a Kafka-cluster scope each give one violation.
 */
package io.confluent.rbacapi.validation;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.validation.v2.V2ValidMdsScope;
import io.confluent.security.authorizer.Scope;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class CloudScopeValidationTest {

  private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

  static class Request {
    @V2ValidMdsScope
    final MdsScope scope;

    Request(String... path) {
      scope = new MdsScope(new Scope.Builder(path).build());
    }
  }

  private int violations(String... path) {
    Set<ConstraintViolation<Request>> found = validator.validate(new Request(path));
    found.forEach(v -> Assert.assertTrue(v.getMessage().startsWith("Invalid Scope : ")));
    return found.size();
  }

  @AfterMethod
  public void resetCloudCheck() {
    V2ValidMdsScope.MdsScopeValidator.setCloudCheck(false);
  }

  @Test
  public void theCloudCheckWantsOrganizationEnvironmentCloudClusterPaths() {
    Assert.assertEquals(violations("environment=e1", "organization=o1"), 0);
    V2ValidMdsScope.MdsScopeValidator.setCloudCheck(true);
    Assert.assertEquals(violations("organization=o1", "environment=e1", "cloud-cluster=c1"), 0);
    Assert.assertEquals(violations("environment=e1", "organization=o1"), 1);
    Assert.assertEquals(violations("organization="), 1);
    Assert.assertEquals(violations(), 1);
    Assert.assertEquals(validator.validateValue(Request.class, "scope",
        new MdsScope(Scope.kafkaClusterScope("k"))).size(), 1);
  }
}
