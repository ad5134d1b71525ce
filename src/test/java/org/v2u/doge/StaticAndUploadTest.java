/*
 * Tests static file serving and multipart upload over HTTP. One server serves a temporary folder
 * and a classpath folder, each with its own Cache-Control value. A missing file gives 404. A route
 * reads the parts of a hand-built multipart body and reports each part's name and size.
 */
package org.v2u.doge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.servlet.http.Part;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaticAndUploadTest extends DogeTestSupport {

    @Test
    void staticDirServesAFolderAndTheClasspath(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("app.js"), "let a = 1;");
        // The "/cp/" prefix has a trailing slash, and its options map sets cacheControl, which
        // replaces the default header for that mount only.
        int port = start(Doge.create().port(0)
                .staticDir("/assets", dir.toString())
                .staticDir("/cp/", "classpath:static", Map.of("cacheControl", "no-store")));

        HttpResponse<String> res = get(port, "/assets/app.js");
        assertEquals("let a = 1;", res.body());
        // With no options, the folder mount sends the default max-age=3600,public.
        assertEquals("max-age=3600,public", res.headers().firstValue("Cache-Control").orElse(""));
        res = get(port, "/cp/hello.txt");
        // The classpath mount serves static/hello.txt from the test resources.
        assertEquals("hello\n", res.body());
        assertEquals("no-store", res.headers().firstValue("Cache-Control").orElse(""));
        assertEquals(404, get(port, "/assets/missing.js").statusCode());
    }

    @Test
    void routeReadsMultipartParts() throws Exception {
        int port = start(Doge.create().port(0).route("/upload", ctx -> {
            try {
                StringBuilder names = new StringBuilder();
                // Each part adds name=size; to the list, in the order the parts were sent.
                for (Part part : ctx.request().getParts()) {
                    names.append(part.getName()).append('=').append(part.getSize()).append(';');
                }
                ctx.render(names.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // The boundary is XyZ. The file part holds "hello upload", which is 12 bytes, and the
        // title part holds "hi", which is 2 bytes. The CRLF before each boundary is not part of a
        // part's content.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello upload\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nhi\r\n--XyZ--\r\n";

        HttpResponse<String> res = CLIENT.send(request(port, "/upload")
                .header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // The report is a String, so the default adapter renders it as a quoted JSON string.
        assertEquals("\"file=12;title=2;\"", res.body());
    }
}
