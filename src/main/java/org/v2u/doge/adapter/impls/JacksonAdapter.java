/*
 * JSON codec over Jackson, answering any content type containing "application/json". It reuses the
 * shared mapper from JacksonMapper, so that mapper's settings also apply here. RPC arguments
 * travel as a JSON array and are read back by position, each element converted to the declared
 * parameter type.
 */
package org.v2u.doge.adapter.impls;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.v2u.doge.adapter.ContentAdapter;
import org.v2u.doge.json.impls.JacksonMapper;

public class JacksonAdapter implements ContentAdapter {
  /**
   * Shared static instance, so unknown properties are ignored and single values are accepted as
   * arrays here too.
   */
  private final ObjectMapper mapper = JacksonMapper.MAPPER;

  @Override
  public boolean supports(String contentType) {
    return contentType != null && contentType.contains("application/json");
  }


  @Override
  public String preferredType() {
    return "application/json";
  }

  @Override
  public byte[] encode(Object obj) throws Exception {
    return mapper.writeValueAsBytes(obj);
  }

  @Override
  public <T> T decode(byte[] data, Class<T> clazz) throws Exception {
    // Decodes through a UTF-8 string, while the Type overload below reads the bytes directly.
    return mapper.readValue(new String(data, StandardCharsets.UTF_8), clazz);
  }

  @Override
  public <T> T decode(byte[] data, Type targetType) throws Exception {
    JavaType javaType = mapper.getTypeFactory().constructType(targetType);
    return mapper.readValue(data, javaType);
  }

  @Override
  public Object[] decodeArgs(byte[] data, Class<?>[] targetTypes) throws Exception {
    // The body is parsed once as a tree, then element i becomes parameter i; for [1,"a"] and (int,
    // String) this yields {1, "a"}.
    JsonNode argsNode = mapper.readTree(data);
    var result = new Object[targetTypes.length];
    for (int i = 0; i < targetTypes.length; i++) {
      result[i] = mapper.treeToValue(argsNode.get(i), targetTypes[i]);
    }
    return result;
  }
}
