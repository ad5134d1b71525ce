/*
 * Minimal JSON facade: encode to a string, decode a string, convert between object shapes.
 */
package org.v2u.doge.json;

public interface JsonMapper {
  String encode(Object obj);
  <T> T decode(String json, Class<T> tClass);
  <T> T convertValue(Object obj, Class<T> tClass);
}
