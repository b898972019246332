package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The features of the MDS ("name.N.enabled" to a Boolean) and a legend of them (the same
 * keys to a description). Keys are kept in alphabetical order.
 */
@JsonPropertyOrder({"features", "legend"})
public class FeaturesInfo {

  private final Map<String, Object> features;
  private final Map<String, Object> legend;

  @JsonCreator
  public FeaturesInfo(@JsonProperty("features") Map<String, Object> features,
                      @JsonProperty("legend") Map<String, Object> legend) {
    this.features = features == null ? Collections.emptyMap() : new TreeMap<>(features);
    this.legend = legend == null ? Collections.emptyMap() : new TreeMap<>(legend);
  }

  public Map<String, Object> getFeatures() {
    return features;
  }

  public Map<String, Object> getLegend() {
    return legend;
  }
}
