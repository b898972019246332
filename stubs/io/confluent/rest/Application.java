// Stand-in for Application of Confluent's rest-utils, written for this project.
package io.confluent.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Configurable;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.ExceptionMapper;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A JAX-RS application mounted by the HTTP server at a context path. */
public abstract class Application<T extends RestConfig> {

  private static final Logger log = LoggerFactory.getLogger(Application.class);

  private final T config;
  private final String path;

  protected Application(T config, String path) {
    this.config = config;
    this.path = path;
  }

  public T getConfiguration() {
    return config;
  }

  public String getPath() {
    return path;
  }

  /**
   * This stub passes the configuration to setupResources as a plain RestConfig, whereas
   * rest-utils' Application passes it as the application's own config type T.
   */
  public abstract void setupResources(Configurable<?> config, RestConfig appConfig);

  /** Hook to add servlets or filters to the context before Jersey handles requests. */
  protected void configurePreResourceHandling(ServletContextHandler context) {
  }

  /** Hook to set a security handler on the context. */
  protected void configureSecurityHandler(ServletContextHandler context) {
  }

  protected ObjectMapper getJsonMapper() {
    return new ObjectMapper();
  }

  /** Requires authentication everywhere except on authentication.skip.paths. */
  protected ConstraintSecurityHandler createSecurityHandler() {
    ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
    Constraint constraint = new Constraint();
    constraint.setAuthenticate(true);
    constraint.setRoles(new String[] {Constraint.ANY_AUTH});
    securityHandler.addConstraintMapping(mapping("/*", constraint));
    for (String skipPath : config.getList(RestConfig.AUTHENTICATION_SKIP_PATHS)) {
      Constraint open = new Constraint();
      open.setAuthenticate(false);
      securityHandler.addConstraintMapping(mapping(skipPath, open));
    }
    return securityHandler;
  }

  public ServletContextHandler createContextHandler() {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath(getPath());

    ResourceConfig resourceConfig = new ResourceConfig();
    resourceConfig.register(JacksonFeature.withoutExceptionMappers());
    resourceConfig.register(new ObjectMapperResolver(getJsonMapper()));
    resourceConfig.register(new WebApplicationExceptionMapper());
    resourceConfig.register(new JsonProcessingExceptionMapper());
    resourceConfig.register(new JsonMappingExceptionMapper());
    resourceConfig.register(new ConstraintViolationExceptionMapper());
    resourceConfig.register(new GenericExceptionMapper());
    setupResources(resourceConfig, getConfiguration());
    context.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");

    configurePreResourceHandling(context);
    configureSecurityHandler(context);
    context.setErrorHandler(new JsonErrorHandler());
    return context;
  }

  private static ConstraintMapping mapping(String pathSpec, Constraint constraint) {
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setPathSpec(pathSpec);
    mapping.setConstraint(constraint);
    return mapping;
  }

  private static Response error(int status, String message) {
    return Response.status(status)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ErrorMessage(status, message))
        .build();
  }

  /** Standard reason phrase, e.g. "Internal Server Error" (Jetty's own says "Server Error"). */
  private static String reasonPhrase(int status) {
    Response.StatusType known = Response.Status.fromStatusCode(status);
    return known != null ? known.getReasonPhrase() : HttpStatus.getMessage(status);
  }

  /** The JSON body of every error response. */
  @JsonPropertyOrder({"error_code", "message"})
  public static class ErrorMessage {
    private final int errorCode;
    private final String message;

    public ErrorMessage(int errorCode, String message) {
      this.errorCode = errorCode;
      this.message = message;
    }

    @JsonProperty("error_code")
    public int getErrorCode() {
      return errorCode;
    }

    @JsonProperty("message")
    public String getMessage() {
      return message;
    }
  }

  private static class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
    private final ObjectMapper mapper;

    ObjectMapperResolver(ObjectMapper mapper) {
      this.mapper = mapper;
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
      return mapper;
    }
  }

  @Priority(1)
  private static class WebApplicationExceptionMapper
      implements ExceptionMapper<WebApplicationException> {
    @Override
    public Response toResponse(WebApplicationException e) {
      Response response = e.getResponse();
      if (response.hasEntity()) {
        return response;
      }
      return Response.fromResponse(response)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new ErrorMessage(response.getStatus(), e.getMessage()))
          .build();
    }
  }

  @Priority(1)
  private static class JsonProcessingExceptionMapper
      implements ExceptionMapper<JsonProcessingException> {
    @Override
    public Response toResponse(JsonProcessingException e) {
      return error(400, e.getOriginalMessage());
    }
  }

  @Priority(1)
  private static class JsonMappingExceptionMapper
      implements ExceptionMapper<JsonMappingException> {
    @Override
    public Response toResponse(JsonMappingException e) {
      return error(400, e.getOriginalMessage());
    }
  }

  @Priority(1)
  private static class ConstraintViolationExceptionMapper
      implements ExceptionMapper<ConstraintViolationException> {
    @Override
    public Response toResponse(ConstraintViolationException e) {
      String message = e.getConstraintViolations().stream()
          .map(ConstraintViolation::getMessage)
          .collect(Collectors.joining("; "));
      return error(400, message);
    }
  }

  @Priority(1)
  private static class GenericExceptionMapper implements ExceptionMapper<Throwable> {
    @Override
    public Response toResponse(Throwable e) {
      log.error("Unhandled exception while processing a request", e);
      return error(500, reasonPhrase(500));
    }
  }

  /** Answers errors raised outside Jersey with the JSON body, without any exception detail. */
  public static class JsonErrorHandler extends ErrorHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void doError(String target, Request baseRequest, HttpServletRequest request,
        HttpServletResponse response) throws IOException {
      baseRequest.setHandled(true);
      int status = response.getStatus();
      byte[] body = MAPPER.writeValueAsBytes(new ErrorMessage(status, reasonPhrase(status)));
      response.setContentType(MediaType.APPLICATION_JSON);
      response.setContentLength(body.length);
      response.getOutputStream().write(body);
    }
  }
}
