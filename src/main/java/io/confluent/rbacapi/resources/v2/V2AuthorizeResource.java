/*
 * Serves the v2 authorize endpoint. A PUT carrying a principal and a list of actions is checked
 * and validated through the shared static helpers of V2Alpha1RbacResource, which answer 400 on a
 * missing body or action list or on an invalid principal, scope, resource type or operation. Only
 * after that does RbacApiApplication.authorize run, with the caller's remote address and the
 * optional X-Request-Id header.
 */
package io.confluent.rbacapi.resources.v2;

import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.resources.v2alpha1.V2Alpha1RbacResource;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The MDS API v2 of the cloud data plane: authorize, one answer per action.
 */
@Path("/v2")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class V2AuthorizeResource {

  private final RbacApiApplication app;

  @Context
  private HttpServletRequest httpRequest;

  public V2AuthorizeResource(RbacApiApplication app) {
    this.app = app;
  }

  @PUT
  @Path("/authorize")
  public List<AuthorizerResponse> authorize(@HeaderParam("X-Request-Id") String requestId,
                                            AuthorizerRequest request) {
    V2Alpha1RbacResource.check(request != null && request.actions() != null,
        "Authorize requires a request body with actions");
    V2Alpha1RbacResource.validateActions(app, request.principal(), request.actions());
    // Each result from app.authorize is wrapped in its own AuthorizerResponse, so the answer keeps
    // the length and order of that result list.
    return app.authorize(SecurityUtils.parseKafkaPrincipal(request.principal()),
        httpRequest.getRemoteAddr(), request.actions(), requestId).stream()
        .map(AuthorizerResponse::new).collect(Collectors.toList());
  }

}
