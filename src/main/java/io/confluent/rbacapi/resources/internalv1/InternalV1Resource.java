/*
 * Answers GET /internal/v1/rolebindings/organization/{organization}. It checks describe access on
 * the organization scope, reads the auth cache's current role bindings and adds the deleted ones
 * if asked. It keeps the bindings whose scope lies within the organization, converts each to IAM
 * v2 bindings, and removes duplicates.
 */
package io.confluent.rbacapi.resources.internalv1;

import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.V2ListRoleBindingResponse;
import io.confluent.rbacapi.resources.iamv2.IamV2Resource;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.RoleBinding;
import io.confluent.security.authorizer.Scope;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

/**
 * The internal API of Confluent Cloud services: an organization's role bindings as IAM v2
 * bindings, with those deleted since this node started when asked.
 */
@Path("/internal/v1")
@Produces(MediaType.APPLICATION_JSON)
public class InternalV1Resource {

  private final RbacApiApplication app;

  @Context
  private SecurityContext securityContext;

  public InternalV1Resource(RbacApiApplication app) {
    this.app = app;
  }

  @GET
  @Path("/rolebindings/organization/{organization}")
  public V2ListRoleBindingResponse organizationRoleBindings(
      @PathParam("organization") String organization,
      @QueryParam("get_deleted_rolebindings") boolean getDeleted) {
    // A scope with the single path element "organization=<id>" and no clusters; for example,
    // organization=o1. Bindings at this scope or nested under it pass the later filter.
    Scope scope = new Scope(Collections.singletonList("organization=" + organization), null);
    app.checkAccess(securityContext,
        app.accessActions(scope, null, RbacApiApplication.DESCRIBE_ACCESS));
    AuthCache cache = app.authStore().authCache();
    List<RoleBinding> bindings = cache.roleBindings();
    // Deleted bindings come from the same cache and are appended to the live ones before
    // filtering.
    if (getDeleted) {
      bindings.addAll(cache.deletedRoleBindings());
    }
    // distinct drops equal v2 bindings; for example, one that appears both live and deleted, or
    // two bindings that convert to the same v2 form.
    return new V2ListRoleBindingResponse(bindings.stream()
        .filter(binding -> scope.containsScope(binding.scope()))
        .flatMap(binding -> IamV2Resource.v2Bindings(binding).stream())
        .distinct().collect(Collectors.toList()), null);
  }
}
