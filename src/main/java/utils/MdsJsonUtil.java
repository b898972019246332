package utils;

import com.bazaarvoice.jolt.JsonUtil;
import com.bazaarvoice.jolt.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.retrofit.v1.V1RbacRetrofitFactory;

import java.io.IOException;

/**
 * Reads JSON with the mapper of the MDS clients.
 */
public class MdsJsonUtil {

  private static final ObjectMapper MAPPER = V1RbacRetrofitFactory.objectMapper();

  /**
   * Jolt's JsonUtil over a copy of the mapper (Jolt configures the mapper it is given).
   */
  public static JsonUtil joltJsonUtil = JsonUtils.customJsonUtil(MAPPER.copy());

  public static <T> T deserializeJson(String json, TypeReference<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  /**
   * Reads "javason": JSON written with ' in place of ".
   */
  public static <T> T deserializeJavason(String javason, TypeReference<T> type) throws IOException {
    return deserializeJson(javason.replace('\'', '"'), type);
  }
}
