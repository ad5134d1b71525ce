/*
 * Holds one RPC answer; success keeps code at its default 0 and sets only data, while error sets
 * code and message and leaves data null.
 */
package org.v2u.doge.plugin.rpc;

import lombok.Data;

/**
 * The answer of an RPC call; code 0 means success.
 */
@Data
public class RpcResult<T> {
  private int code;
  private String message;
  private T data;

  public static <T> RpcResult<T> success(T data) {
    var result = new RpcResult<T>();
    result.setData(data);
    return result;
  }

  public static <T> RpcResult<T> error(int code, String message) {
    var result = new RpcResult<T>();
    result.setCode(code);
    result.setMessage(message);
    return result;
  }
}
