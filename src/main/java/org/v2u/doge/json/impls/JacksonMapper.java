/*
 * Jackson implementation of the JSON facade, backed by one static ObjectMapper that JacksonAdapter
 * also uses. Settings are applied once in the static initializer before any use.
 */
package org.v2u.doge.json.impls;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

import org.v2u.doge.json.JsonMapper;

public class JacksonMapper implements JsonMapper {

  /**
   * Public and shared across the program; changing its configuration affects every user.
   */
  public static final ObjectMapper MAPPER = new ObjectMapper();

  static {
    // A lone value is read as a one-element array or collection, and unknown JSON fields are
    // skipped.
    MAPPER.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
    MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
  }

  /**
   * Lombok rethrows Jackson's checked exceptions without declaring them; convertValue needs none
   * because its failures are unchecked.
   */
  @SneakyThrows
  @Override
  public String encode(Object obj) {
    return MAPPER.writeValueAsString(obj);
  }

  @SneakyThrows
  @Override
  public <T> T decode(String json, Class<T> tClass) {
    return MAPPER.readValue(json, tClass);
  }

  @Override
  public <T> T convertValue(Object obj, Class<T> tClass) {
    return MAPPER.convertValue(obj, tClass);
  }
}
