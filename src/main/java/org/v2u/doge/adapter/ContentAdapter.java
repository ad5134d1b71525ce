/*
 * Contract for a body codec: chosen by content type, it encodes objects to bytes and decodes bytes
 * back, including positional RPC argument arrays.
 */
package org.v2u.doge.adapter;

import java.lang.reflect.Type;

public interface ContentAdapter {
  boolean supports(String contentType);
  String preferredType();

  byte[] encode(Object obj) throws Exception;

  <T> T decode(byte[] data, Class<T> clazz) throws Exception;
  <T> T decode(byte[] data, Type targetType) throws Exception;
  Object[] decodeArgs(byte[] data, Class<?>[] targetTypes) throws Exception;
}
