package org.v2u.doge;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import org.eclipse.jetty.http.BadMessageException;
import org.eclipse.jetty.http.HttpStatus;
import org.v2u.doge.adapter.ContentAdapter;

/**
 * The context of one HTTP request, shared by the filters and the route that handle it.
 */
@Getter
@Accessors(fluent = true, chain = true)
public class Context {

    // The request being handled.
    private final HttpServletRequest request;

    // The response being written.
    private final HttpServletResponse response;

    // The Doge instance that created this context.
    @Setter
    private Doge<?> doge;

    // The largest request body, in bytes, that bytes() returns.
    @Setter
    private int maxRequestBodySize;

    /**
     * Creates a context for the given HTTP request and response.
     *
     * @param request  the HTTP request
     * @param response the HTTP response
     */
    public Context(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /**
     * Returns the HTTP method of the request.
     *
     * @return the HTTP method, such as GET or POST
     */
    public String method() {
        return request.getMethod();
    }

    /**
     * Reads the whole request body.
     *
     * @return the bytes of the request body
     * @throws BadMessageException with status 413 if the body is longer than maxRequestBodySize
     */
    @SneakyThrows
    public byte[] bytes() {
        InputStream in = request.getInputStream();
        byte[] data = in.readNBytes(maxRequestBodySize);
        // A body that still has bytes after the limit is refused, whatever length it declares.
        if (in.read() != -1) {
            throw new BadMessageException(HttpStatus.PAYLOAD_TOO_LARGE_413, "Request body too large");
        }
        return data;
    }

    /**
     * Sets the HTTP status of the response.
     *
     * @param status the HTTP status code
     * @return this context, for method chaining
     */
    public Context status(int status) {
        response.setStatus(status);
        return this;
    }

    /**
     * Encodes an object with the content adapter that matches the request and writes it to the
     * response, with the adapter's preferred type as Content-Type.
     *
     * @param obj the object to render
     */
    @SneakyThrows
    public void render(Object obj) {
        ContentAdapter adapter = doge.matchSupportAdaptor(this);
        byte[] data = adapter.encode(obj);
        response.setContentType(adapter.preferredType());
        response.getOutputStream().write(data);
    }
}
