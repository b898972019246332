package io.confluent.rbacapi.swagger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Serves the swagger pages: our own pages and OpenAPI specs from the classpath folder "swagger/",
 * the rest of swagger-ui from its webjar. Mounted under /security, so the pages are
 * /security/openapi/swagger-ui/index.html (1.0 API), v2alpha1.html and v2.html.
 */
@Path("/openapi")
public class SwaggerFilesResource {

  private static final String OWN_FOLDER = "swagger/";
  private static final Set<String> OWN_PAGES = Set.of("index.html", "v2alpha1.html", "v2.html");
  private static final String WEBJAR_POM =
      "META-INF/maven/org.webjars/swagger-ui/pom.properties";
  private static final String WEBJAR_DEFAULT_VERSION = "5.17.14";
  private static final String WEBJAR_FOLDER =
      "META-INF/resources/webjars/swagger-ui/" + webjarVersion() + "/";

  public SwaggerFilesResource() {
  }

  /** A swagger-ui file: one of our pages, or a file of the webjar. */
  @GET
  @Path("swagger-ui/{file: .+}")
  public Response swaggerUiFile(@PathParam("file") String file) {
    String folder = OWN_PAGES.contains(file) ? OWN_FOLDER : WEBJAR_FOLDER;
    return serve(folder + file);
  }

  /** An OpenAPI spec: v1.yaml, v2alpha1.yaml or v2.yaml. */
  @GET
  @Path("{spec: [a-z0-9.]+\\.yaml}")
  public Response spec(@PathParam("spec") String spec) {
    return serve(OWN_FOLDER + spec);
  }

  private Response serve(String resource) {
    InputStream in = resource.contains("..") ? null : loader().getResourceAsStream(resource);
    if (in == null) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    return Response.ok(in, contentType(resource)).build();
  }

  private static String contentType(String name) {
    String extension = name.substring(name.lastIndexOf('.') + 1);
    switch (extension) {
      case "html":
        return "text/html; charset=UTF-8";
      case "js":
        return "application/javascript; charset=UTF-8";
      case "css":
        return "text/css; charset=UTF-8";
      case "png":
        return "image/png";
      case "json":
      case "map":
        return "application/json; charset=UTF-8";
      case "yaml":
      case "yml":
        return "application/yaml; charset=UTF-8";
      default:
        return "application/octet-stream";
    }
  }

  /** The webjar's version, from its pom.properties. */
  private static String webjarVersion() {
    try (InputStream in = loader().getResourceAsStream(WEBJAR_POM)) {
      if (in == null) {
        return WEBJAR_DEFAULT_VERSION;
      }
      Properties properties = new Properties();
      properties.load(in);
      return properties.getProperty("version", WEBJAR_DEFAULT_VERSION);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static ClassLoader loader() {
    return SwaggerFilesResource.class.getClassLoader();
  }
}
