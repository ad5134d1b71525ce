/*
 * Checks that JacksonMapper writes compact JSON and reads leniently: a single value is accepted
 * where a list is expected, and unknown fields are ignored.
 */
package org.v2u.doge.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.v2u.doge.json.impls.JacksonMapper;

class JacksonMapperTest {

  public record Team(String name, List<String> members) {
  }

  @Test
  void encodesDecodesAndConvertsLeniently() {
    JsonMapper json = new JacksonMapper();

    assertEquals("{\"name\":\"a\",\"members\":[\"x\"]}", json.encode(new Team("a", List.of("x"))));
    // The string "x" becomes the list ["x"], and "extra" is dropped without an error.
    assertEquals(new Team("a", List.of("x")), json.decode("{\"name\":\"a\",\"members\":\"x\",\"extra\":1}", Team.class));
    assertEquals(new Team("b", List.of("y", "z")),
        json.convertValue(Map.of("name", "b", "members", List.of("y", "z")), Team.class));
  }
}
