/*
 * Binary codec built on Apache Fory, answering content types that contain "fory" or "x-fury".
 * Decoding reads the concrete type from the bytes, so the requested class or type is not used.
 * Null and empty bodies map onto each other.
 */
package org.v2u.doge.adapter.impls;

import java.lang.reflect.Type;

import lombok.Getter;

import org.apache.fory.Fory;
import org.apache.fory.ThreadSafeFory;
import org.apache.fory.config.Language;
import org.v2u.doge.adapter.ContentAdapter;

@Getter
public class ForyAdapter implements ContentAdapter {
  /**
   * A single thread-safe Fory instance serves all concurrent requests; Lombok exposes it through a
   * getter.
   */
  private final ThreadSafeFory fory;

  public ForyAdapter(boolean requireClassRegistration) {
    // When the flag is true, Fory only deserializes classes registered on this instance, which
    // callers can reach through the getter.
    this.fory = Fory.builder()
      .withLanguage(Language.JAVA)
      .requireClassRegistration(requireClassRegistration)
      .buildThreadSafeFory();
  }

  @Override
  public boolean supports(String contentType) {
    return contentType != null && (contentType.contains("fory") || contentType.contains("x-fury"));
  }

  @Override
  public String preferredType() {
    return "application/x-fory";
  }

  @Override
  public byte[] encode(Object obj) throws Exception {
    // A null value becomes an empty body, and the decode methods turn an empty body back into
    // null, so null round-trips.
    if (obj == null) return new byte[0];
    return fory.serialize(obj);
  }

  @Override
  public <T> T decode(byte[] data, Class<T> clazz) throws Exception {
    if (data == null || data.length == 0) return null;
    // The cast is unchecked; a payload of another type surfaces as a ClassCastException where the
    // caller uses the result.
    return (T) fory.deserialize(data);
  }

  @Override
  public <T> T decode(byte[] data, Type targetType) throws Exception {
    if (data == null || data.length == 0) return null;
    return (T) fory.deserialize(data);
  }

  @Override
  public Object[] decodeArgs(byte[] data, Class<?>[] targetTypes) throws Exception {
    // The body is expected to hold an Object[] serialized as a whole, as the RPC client sends it;
    // targetTypes are not consulted.
    return (Object[]) fory.deserialize(data);
  }
}
