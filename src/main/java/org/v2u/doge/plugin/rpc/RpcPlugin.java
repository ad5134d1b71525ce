/*
 * Server side of the RPC scheme. Register stores interface implementations, and beforeStart turns
 * every public method of each interface into a route. At request time each route picks an adapter
 * from the request, decodes the positional arguments, invokes the implementation reflectively, and
 * renders an RpcResult. routeName is shared with DogeRpcClient so that client URLs and server
 * routes agree.
 */
package org.v2u.doge.plugin.rpc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.v2u.doge.Doge;
import org.v2u.doge.DogePlugin;

@Slf4j
public class RpcPlugin implements DogePlugin {
  /**
   * Keyed by interface; registering the same interface twice keeps only the last implementation.
   */
  protected final Map<Class<?>, Object> store = new ConcurrentHashMap<>();


  public <I> RpcPlugin register(Class<I> iface, I impl) {
    store.put(iface, impl);
    return this;
  }

  @Override
  public void init(Doge<?> doge) {
    log.info("init doge rpc...");
  }

  @Override
  public void beforeStart(Doge<?> doge) {
    // Routes are created here, not in register, so implementations added after this point get no
    // routes.
    for (var it : store.entrySet()) {
      bindService(doge, it.getKey(), it.getValue());
    }
  }

  protected void bindService(Doge<?> doge, Class<?> iface, Object impl) {
    // getMethods includes public methods inherited from super-interfaces, so those also get
    // routes.
    for (var method : iface.getMethods()) {
      // RPC 基础路由规范：/rpc/{全限定接口名}/{方法名}，重载方法的方法名后附加参数类型
      String path = "/rpc/" + iface.getName() + "/" + routeName(iface, method);


      // Captured once per method so each request reuses the same array to decode its arguments.
      Class<?>[] parameterTypes = method.getParameterTypes();
      doge.route(path, ctx -> {
        // The adapter is chosen per request, so one route can serve JSON and Fory clients alike.
        var adapter = doge.matchSupportAdaptor(ctx);
        try {
          // 1. 反序列化请求参数数组
          var args = adapter.decodeArgs(ctx.bytes(), parameterTypes);

          // 2. 反射调用实现类方法
          var result = method.invoke(impl, args);

          // 3. 包装响应
          ctx.render(RpcResult.success(result));
        } catch (Exception e) {
          // Reflection wraps exceptions thrown by the implementation, so the cause is unwrapped to
          // send the business error's message instead of the wrapper's.
          var cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
          ctx.status(500).render(RpcResult.error(500, cause.getMessage()));
        }
      });
    }
  }

  /**
   * 方法在路由中的名字：重载方法为 name(参数类型,...)，其余为方法名
   */
  static String routeName(Class<?> iface, Method method) {
    // Overloads are detected among the interface's public methods: with save(User) and
    // save(User,boolean) both present, the names become "save(com.x.User)" and
    // "save(com.x.User,boolean)", while a unique method keeps its plain name.
    if (Arrays.stream(iface.getMethods()).filter(m -> m.getName().equals(method.getName())).count() == 1) {
      return method.getName();
    }
    return Arrays.stream(method.getParameterTypes()).map(Class::getTypeName)
      .collect(Collectors.joining(",", method.getName() + "(", ")"));
  }
}
