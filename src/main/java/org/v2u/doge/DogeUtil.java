package org.v2u.doge;

import java.lang.reflect.Method;

/**
 * Static helpers for route paths.
 */
public final class DogeUtil {

    private DogeUtil() {
    }

    /**
     * Normalizes a path to one leading slash, no doubled slashes and no trailing slash.
     *
     * @param path the path to normalize
     * @return the normalized path; "/" for an empty path
     */
    public static String normalizePath(String path) {
        String normalized = ("/" + path).replaceAll("/{2,}", "/");
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * The default route strategy: maps UserController.list to /user/list.
     *
     * @param controller the controller class
     * @param method     the controller method
     * @return the route path, or null for methods declared by Object
     */
    public static String controllerActionRouteStrategy(Class<?> controller, Method method) {
        if (method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = controller.getSimpleName();
        if (name.endsWith("Controller")) {
            name = name.substring(0, name.length() - "Controller".length());
        }
        if (!name.isEmpty()) {
            name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
        return "/" + name + "/" + method.getName();
    }
}
