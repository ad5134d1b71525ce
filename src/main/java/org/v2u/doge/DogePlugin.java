/*
 * Doge.start and stop call these hooks in order: init, beforeStart, afterStart, then beforeStop
 * and afterStop.
 */
package org.v2u.doge;

@FunctionalInterface
public interface DogePlugin {
    /**
     * The only abstract hook, so a lambda can serve as a plugin.
     */
    void init(Doge<?> doge);

    default void beforeStart(Doge<?> doge) {
    }

    default void afterStart(Doge<?> doge) {
    }

    default void beforeStop(Doge<?> doge) {
    }

    default void afterStop(Doge<?> doge) {
    }
}
