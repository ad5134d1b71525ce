/*
 * Tests RPC proxies against a live server that serves UserApi. The same calls run once with a JSON
 * client and once with a Fory client. They check overloaded methods, generic list results with a
 * bean element type, a server exception coming back as a RuntimeException, and the proxy's
 * toString and equals.
 */
package org.v2u.doge.plugin.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.Test;
import org.v2u.doge.Doge;
import org.v2u.doge.DogeTestSupport;
import org.v2u.doge.adapter.ContentAdapter;
import org.v2u.doge.adapter.impls.ForyAdapter;
import org.v2u.doge.adapter.impls.JacksonAdapter;
import org.v2u.doge.plugin.ForyPlugin;
import org.v2u.doge.plugin.H2CPlugin;

class RpcTest extends DogeTestSupport {

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class User {
    private String name;
    private int age;
  }

  public interface UserApi {
    /**
     * add is overloaded on int and String, so each call must reach the overload that matches its
     * argument types.
     */
    int add(int a, int b);

    String add(String a, String b);

    List<User> older(User user, int years);

    String fail(String why);
  }

  static class UserService implements UserApi {
    public int add(int a, int b) {
      return a + b;
    }

    public String add(String a, String b) {
      return a + b;
    }

    public List<User> older(User user, int years) {
      return List.of(user, new User(user.getName(), user.getAge() + years));
    }

    public String fail(String why) {
      throw new IllegalStateException(why);
    }
  }

  @Test
  void proxiesCallTheServiceWithJsonAndFory() throws Exception {
    // Fory and Jackson are both registered, so the server can answer either client adapter.
    int port = start(Doge.create().install(new H2CPlugin(0)).install(new ForyPlugin(false))
        .registerAdapter(new JacksonAdapter())
        .install(new RpcPlugin().register(UserApi.class, new UserService())));

    for (ContentAdapter adapter : List.of(new JacksonAdapter(), new ForyAdapter(false))) {
      UserApi api = DogeRpcClient.create(UserApi.class, "http://localhost:" + port, adapter);
      assertEquals(5, api.add(2, 3));
      assertEquals("ab", api.add("a", "b"));
      List<User> older = api.older(new User("ann", 30), 2);
      assertEquals(List.of(new User("ann", 30), new User("ann", 32)), older);
      // The second element must come back as a User, not a map, so the element type is taken from
      // List<User>.
      assertEquals(User.class, older.get(1).getClass());
      // The IllegalStateException thrown in the service reaches the caller as a RuntimeException.
      assertThrows(RuntimeException.class, () -> api.fail("boom"));
      assertTrue(api.toString().startsWith("DogeRpcProxy[" + UserApi.class.getName()));
      assertEquals(api, api);
      // A proxy for a different base URL must not equal this one.
      assertNotEquals(api, DogeRpcClient.create(UserApi.class, "http://localhost:1", adapter));
    }
  }
}
