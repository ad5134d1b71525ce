/*
 * Client side of the RPC scheme: builds a JDK dynamic proxy for an interface and turns each call
 * into a synchronous HTTP POST. The arguments are encoded as one Object[], sent to a path derived
 * from the interface and RpcPlugin.routeName, and the reply is decoded as an RpcResult. A zero
 * code returns the data, and anything else throws. All proxies share one static HttpClient.
 */
package org.v2u.doge.plugin.rpc;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.v2u.doge.adapter.ContentAdapter;

/**
 * 基于 Java 原生 HttpClient 的轻量级 RPC 客户端
 */
public class DogeRpcClient {

  // 客户端使用 HTTP/2
  @Setter
  private static HttpClient HTTP_CLIENT;

  static {
    // Lombok generates a static setter for this field; proxies read the field on every call, so a
    // replacement takes effect immediately.
    HTTP_CLIENT = HttpClient.newBuilder()
      .version(HttpClient.Version.HTTP_2)
      .build();
  }

  /**
   * 创建接口代理
   *
   * @param iface 接口类
   * @param baseUrl 服务端地址
   * @param adapter 序列化/反序列化实现
   */
  @SuppressWarnings("unchecked")
  public static <T> T create(Class<T> iface, String baseUrl, ContentAdapter adapter) {
    // Each call builds a URL-encoded route; an overload find(long) becomes "find%28long%29", which
    // matches the server's route for the same method. A null args array (a no-argument method) is
    // sent as an empty array.
    return (T) Proxy.newProxyInstance(
      iface.getClassLoader(),
      new Class[]{iface},
      (proxy, method, args) -> {
        // 1. 本地处理 Object 类的方法（如 toString, hashCode, equals）
        if (method.getDeclaringClass() == Object.class) {
          // Object methods are answered locally from the proxy's identity and never go over the
          // network.
          switch (method.getName()) {
            case "toString":
              return "DogeRpcProxy[" + iface.getName() + "]@"
                + Integer.toHexString(System.identityHashCode(proxy));
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              // Equality is reference identity, so two proxies for the same interface and URL are
              // not equal.
              return proxy == args[0];
            default:
              return method.invoke(proxy, args);
          }
        }

        // 2. 构造 RPC 请求路径
        String url = baseUrl + "/rpc/" + iface.getName() + "/"
          + URLEncoder.encode(RpcPlugin.routeName(iface, method), StandardCharsets.UTF_8);

        // 3. 序列化请求参数
        byte[] requestBody = adapter.encode(args == null ? new Object[0] : args);

        // 4. 构建并发起请求
        HttpRequest request = HttpRequest.newBuilder()
          .uri(URI.create(url))
          .header("Content-Type", adapter.preferredType())
          .header("Accept", adapter.preferredType())
          .POST(HttpRequest.BodyPublishers.ofByteArray(requestBody))
          .build();

        // 同步调用
        HttpResponse<byte[]> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());

        // 5. 反序列化响应
        // 注意：此处用 ParameterizedTypeImpl 保留泛型信息（如 RpcResult<List<User>>）
        Type rpcResultType = new ParameterizedTypeImpl(RpcResult.class, new Type[]{method.getGenericReturnType()});
        // The method's generic return type is wrapped as RpcResult<T>, so adapters that use type
        // information can rebuild nested generics such as RpcResult<List<User>>.
        RpcResult<?> rpcResult = adapter.decode(response.body(), rpcResultType);

        // A nonzero code, including the 500 the server sets on failure, becomes a RuntimeException
        // carrying the server's message.
        if (rpcResult.getCode() != 0) {
          throw new RuntimeException("RPC Business Error: " + rpcResult.getMessage());
        }

        return rpcResult.getData();
      });
  }

  /**
   * Helper class to resolve generic return types
   */
  @Data
  @Accessors(fluent = true, chain = true)
  private static class ParameterizedTypeImpl implements ParameterizedType {
    /**
     * Mutable only through the Lombok fluent setters; the proxy passes values once through the
     * constructor.
     */
    private Type rawType;
    private Type[] actualTypeArguments;

    public ParameterizedTypeImpl(Type rawType, Type[] actualTypeArguments) {
      this.rawType = rawType;
      this.actualTypeArguments = actualTypeArguments;
    }

    @Override
    public Type[] getActualTypeArguments() {
      return actualTypeArguments;
    }

    @Override
    public Type getRawType() {
      return rawType;
    }

    @Override
    public Type getOwnerType() {
      // A null owner marks the type as top-level rather than nested.
      return null;
    }
  }
}
