/*
 * Plugin that adds a Fory binary adapter to the server during init, so requests with a Fory
 * content type can be decoded and answered in that format.
 */
package org.v2u.doge.plugin;

import org.v2u.doge.Doge;
import org.v2u.doge.DogePlugin;
import org.v2u.doge.adapter.impls.ForyAdapter;

public class ForyPlugin implements DogePlugin {
  private final boolean requireClassRegistration;

  /**
   * The flag is passed unchanged to the ForyAdapter built in init.
   */
  public ForyPlugin(boolean requireClassRegistration) {
    this.requireClassRegistration = requireClassRegistration;
  }

  @Override
  public void init(Doge<?> doge) {
    doge.registerAdapter(new ForyAdapter(requireClassRegistration));
  }
}
