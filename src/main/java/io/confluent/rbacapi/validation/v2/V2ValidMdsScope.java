/*
 * Validates the scope of a v2 request: the v1 scope rules run first, and when a process-wide
 * switch is on, the scope path must also follow the organization, environment, cloud-cluster
 * order. The validator holds no per-instance state, so the switch applies to every validation that
 * runs after it is set.
 */
package io.confluent.rbacapi.validation.v2;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * A well-formed scope of a v2 request; with the cloud check on, its path must also be
 * organization=id[/environment=id[/cloud-cluster=id]].
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.FIELD, ElementType.PARAMETER})
@Constraint(validatedBy = V2ValidMdsScope.MdsScopeValidator.class)
public @interface V2ValidMdsScope {

  String message() default "Invalid Scope";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /** Checks the scope as v1 does, and the cloud path when the cloud check is on. */
  class MdsScopeValidator implements ConstraintValidator<V2ValidMdsScope, MdsScope> {

    public static final String INVALID_CLOUD_PATH = "Invalid Scope : path must be "
        + "organization=<id>[/environment=<id>[/cloud-cluster=<id>]]";
    private static final String[] CLOUD_PATH = {"organization", "environment", "cloud-cluster"};

    /**
     * Static and volatile, so one call to setCloudCheck changes the check for every validator
     * instance and every thread from then on.
     */
    private static volatile boolean cloudCheck = false;

    public static void setCloudCheck(boolean check) {
      cloudCheck = check;
    }

    @Override
    public boolean isValid(MdsScope scope, ConstraintValidatorContext context) {
      String error = V1ValidationUtil.scopeError(scope);
      // The cloud path is only checked once the v1 checks have passed, so a v1 error message
      // always wins over INVALID_CLOUD_PATH.
      if (error == null && cloudCheck && !isCloudPath(scope.path())) {
        error = INVALID_CLOUD_PATH;
      }
      return V1ValidationUtil.report(context, error);
    }

    /**
     * Element i must start with CLOUD_PATH[i] plus "=" and have a non-empty id after it. For
     * example, ["organization=o1", "environment=e1"] passes, ["environment=e1"] fails because
     * index 0 must be organization, "organization=" fails for its empty id, and four elements fail
     * on the size check.
     */
    private static boolean isCloudPath(List<String> path) {
      if (path.isEmpty() || path.size() > CLOUD_PATH.length) {
        return false;
      }
      for (int i = 0; i < path.size(); i++) {
        String prefix = CLOUD_PATH[i] + "=";
        String element = path.get(i);
        if (element == null || !element.startsWith(prefix) || element.length() == prefix.length()) {
          return false;
        }
      }
      return true;
    }
  }
}
