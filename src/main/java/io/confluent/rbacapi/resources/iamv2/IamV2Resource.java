/*
 * Serves roles and role bindings in IAM form, where each binding is a principal, a role name and
 * one CRN that encodes the scope and at most one resource pattern. Stored bindings are read from
 * the auth cache and split into one per resource. Each is then turned into a V2RoleBinding whose
 * id is a hash of principal, role and CRN, so an id is resolved only by recomputing it for every
 * binding. Writes parse the request into a RoleBinding, check the caller's access for its scope
 * and resource through the application, and then change the auth store.
 */
package io.confluent.rbacapi.resources.iamv2;

import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.crn.CrnSyntaxException;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.V2ListRoleBindingResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.resources.v2alpha1.V2Alpha1RbacResource;
import io.confluent.security.auth.metadata.RoleBinding;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.rbac.Role;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.utils.SecurityUtils;

import static io.confluent.rbacapi.app.RbacApiApplication.ALTER_ACCESS;
import static io.confluent.rbacapi.app.RbacApiApplication.DESCRIBE_ACCESS;

/**
 * The IAM v2 API: roles by namespace, and role bindings written as CRNs (the scope, and the
 * resource when there is one). A role binding with several resources is listed as one IAM
 * binding per resource; ids derive from principal, role and CRN, so nothing stores them.
 */
@Path("/iam/v2")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IamV2Resource {

  /**
   * Shared by the request handlers and the static helpers, so responses, list filters and parsed
   * requests all build CRNs the same way.
   */
  public static final ConfluentCloudCrnAuthority CRN_AUTHORITY = new ConfluentCloudCrnAuthority(0);
  /**
   * Used when page_size is missing, which arrives as 0 for this int parameter, or when it is
   * negative.
   */
  private static final int DEFAULT_PAGE_SIZE = 100;

  private final RbacApiApplication app;

  /**
   * Injected by JAX-RS for each request; every access check and the list filter ask the
   * application about this caller.
   */
  @Context
  private SecurityContext securityContext;

  public IamV2Resource(RbacApiApplication app) {
    this.app = app;
  }

  @GET
  @Path("/roles")
  public List<Role> roles(@QueryParam("namespace") String namespace) {
    return V2Alpha1RbacResource.roles(app, namespace);
  }

  @GET
  @Path("/roles/{roleName}")
  public Role role(@PathParam("roleName") String roleName,
                   @QueryParam("namespace") String namespace) {
    return V2Alpha1RbacResource.role(app, roleName, namespace);
  }

  @POST
  @Path("/role-bindings")
  public Response createRoleBinding(V2RoleBinding request) {
    RoleBinding binding = parse(request);
    // The access check runs before the store is changed, using the scope and the single resource
    // of the parsed binding.
    checkAccess(binding, ALTER_ACCESS);
    app.authStore().addRoleBinding(binding.principal(), binding.role(), binding.scope(),
        binding.resources());
    // Returns 201 with the binding in IAM form; its id is computed from the request, not read back
    // from the store.
    return Response.status(Response.Status.CREATED)
        .entity(new V2SingleRoleBindingResponse(v2(binding))).build();
  }

  @DELETE
  @Path("/role-bindings")
  public V2SingleRoleBindingResponse deleteRoleBinding(V2RoleBinding request) {
    RoleBinding binding = parse(request);
    // Existence is tested against the split stored bindings before any access check, so an unknown
    // binding gives 404 naming its CRN.
    if (allBindings().noneMatch(binding::equals)) {
      throw new NotFoundException("No role binding " + v2(binding).crnPattern());
    }
    return delete(binding);
  }

  @DELETE
  @Path("/role-bindings/{id}")
  public V2SingleRoleBindingResponse deleteRoleBindingById(@PathParam("id") String id) {
    // byId resolves the id or throws 404; delete then checks alter access before removing.
    return delete(byId(id));
  }

  @GET
  @Path("/role-bindings/{id}")
  public V2SingleRoleBindingResponse getRoleBinding(@PathParam("id") String id) {
    RoleBinding binding = byId(id);
    // The binding is looked up first, so an unknown id gives 404 before access is checked.
    checkAccess(binding, DESCRIBE_ACCESS);
    return new V2SingleRoleBindingResponse(v2(binding));
  }

  /**
   * The bindings the caller may see, filtered by principal, role name and CRN (the CRN itself
   * or any below it), by id, a page at a time; page_token is the offset of the page.
   */
  @GET
  @Path("/role-bindings")
  public V2ListRoleBindingResponse listRoleBindings(@QueryParam("principal") String principal,
                                                    @QueryParam("role_name") String roleName,
                                                    @QueryParam("crn_pattern") String crnPattern,
                                                    @QueryParam("page_size") int pageSize,
                                                    @QueryParam("page_token") String pageToken) {
    // An empty crn_pattern counts as missing; any other value must parse as a CRN, or the request
    // fails with 400.
    ConfluentCloudCrnAuthority.ScopedResourcePattern filter =
        crnPattern == null || crnPattern.isEmpty() ? null : scoped(crnPattern);
    // The filter is put into the same canonical form as binding CRNs, so the prefix test below
    // compares like with like.
    String crn = filter == null ? null
        : CRN_AUTHORITY.canonicalCrn(filter.scope(), filter.resourcePattern()).toString();
    int start;
    try {
      // A non-numeric token becomes -1, so the same check that rejects negative offsets rejects
      // it.
      start = pageToken == null || pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken);
    } catch (NumberFormatException e) {
      start = -1;
    }
    V2Alpha1RbacResource.check(start >= 0, "Invalid page_token");
    int size = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
    List<V2RoleBinding> matching = allBindings()
        .filter(b -> principal == null || b.principal().toString().equals(principal))
        .filter(b -> roleName == null || b.role().equals(roleName))
        .filter(b -> app.isAllowed(securityContext,
            app.accessActions(b.scope(), b.resources(), DESCRIBE_ACCESS)))
        .map(IamV2Resource::v2)
        .filter(b -> crn == null || b.crnPattern().equals(crn)
            || b.crnPattern().startsWith(crn + "/"))
        .sorted(Comparator.comparing(V2RoleBinding::id))
        .collect(Collectors.toList());
    // Widening to long keeps start plus size from overflowing. With 250 matches and size 100,
    // token "100" gives end 200 and next token "200". Token "200" gives end 250 and no metadata. A
    // start past the end is clamped, giving an empty page.
    int end = (int) Math.min(matching.size(), (long) start + size);
    return new V2ListRoleBindingResponse(matching.subList(Math.min(start, end), end),
        end < matching.size() ? new V2ListRoleBindingResponse.Metadata(String.valueOf(end)) : null);
  }

  /**
   * The IAM bindings of a role binding: one per resource, or one for a binding without.
   */
  public static List<V2RoleBinding> v2Bindings(RoleBinding binding) {
    return split(binding).map(IamV2Resource::v2).collect(Collectors.toList());
  }

  private static Stream<RoleBinding> split(RoleBinding binding) {
    // Each piece keeps principal, role and scope with a single resource, so v2 below sees exactly
    // one pattern or none.
    return binding.resources().isEmpty() ? Stream.of(binding) : binding.resources().stream()
        .map(pattern -> new RoleBinding(binding.principal(), binding.role(), binding.scope(),
            Collections.singletonList(pattern)));
  }

  private static V2RoleBinding v2(RoleBinding binding) {
    // Only the first resource is read; callers pass split bindings. With no resource the CRN names
    // the scope alone.
    ResourcePattern pattern = binding.resources().stream().findFirst().orElse(null);
    String crn = CRN_AUTHORITY.canonicalCrn(binding.scope(), pattern).toString();
    // Principal, role and CRN joined by newlines form the hash key, so the same binding always
    // gets the same id.
    return new V2RoleBinding(id(binding.principal() + "\n" + binding.role() + "\n" + crn),
        binding.principal().toString(), binding.role(), crn);
  }

  private static String id(String key) {
    try {
      // The id is "rb-" followed by the first 8 bytes of the SHA-256 digest as 16 lowercase hex
      // digits.
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest(key.getBytes(StandardCharsets.UTF_8));
      return "rb-" + HexFormat.of().formatHex(hash, 0, 8);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected.
      throw new IllegalStateException(e);
    }
  }

  private Stream<RoleBinding> allBindings() {
    return app.authStore().authCache().roleBindings().stream().flatMap(IamV2Resource::split);
  }

  private RoleBinding byId(String id) {
    // A linear scan that hashes each split binding until one matches.
    return allBindings().filter(binding -> v2(binding).id().equals(id)).findFirst()
        .orElseThrow(() -> new NotFoundException("No role binding " + id));
  }

  private V2SingleRoleBindingResponse delete(RoleBinding binding) {
    checkAccess(binding, ALTER_ACCESS);
    // A binding without resources is passed with null rather than an empty list.
    app.authStore().removeRoleBinding(binding.principal(), binding.role(), binding.scope(),
        binding.resources().isEmpty() ? null : binding.resources());
    return new V2SingleRoleBindingResponse(v2(binding));
  }

  /** Validates a request and returns it as a role binding with at most one resource. */
  private RoleBinding parse(V2RoleBinding request) {
    // Checked first because the request is dereferenced right after.
    V2Alpha1RbacResource.check(request != null, "A role binding is required");
    ConfluentCloudCrnAuthority.ScopedResourcePattern scoped = scoped(request.crnPattern());
    MdsScope scope = new MdsScope(scoped.scope());
    // Principal, role and scope are validated first; the resource is checked against role and
    // scope only when the CRN has one.
    V2Alpha1RbacResource.validateBinding(app, request.principal(), request.roleName(), scope);
    ResourcePattern pattern = scoped.resourcePattern();
    if (pattern != null) {
      V2Alpha1RbacResource.validatePattern(app, request.roleName(), pattern, scope);
    }
    return new RoleBinding(SecurityUtils.parseKafkaPrincipal(request.principal()),
        request.roleName(), scoped.scope(),
        pattern == null ? null : Collections.singletonList(pattern));
  }

  private static ConfluentCloudCrnAuthority.ScopedResourcePattern scoped(String crn) {
    try {
      // The CRN is canonicalized before it is resolved; a syntax error becomes 400 with the
      // parser's message.
      return CRN_AUTHORITY.resolveScopePattern(CRN_AUTHORITY.canonicalCrn(crn));
    } catch (CrnSyntaxException e) {
      throw new BadRequestException(e.getMessage());
    }
  }

  private void checkAccess(RoleBinding binding, Operation operation) {
    app.checkAccess(securityContext, app.accessActions(binding.scope(),
        binding.resources(), operation));
  }
}
