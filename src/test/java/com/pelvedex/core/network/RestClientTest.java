/*
 * Checks RestClient against a local HttpServer that logs each request it gets (method, URI, the p
 * and pn headers, Content-Type and body) in requests and answers with a fixed body. Each test
 * sends its requests through call, which turns the listener callbacks into a string by pumping the
 * Robolectric main looper until one arrives. The test then compares that string and the whole
 * request log. One test installs a URL handler for a made-up protocol to fake a connection that
 * drops while the body is being read.
 */
package com.pelvedex.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before replying, and each request is logged as one line, so
            // a test can check the whole sequence at once with requests.toString().
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " p=" + exchange.getRequestHeaders().getFirst("p")
                    + " pn=" + exchange.getRequestHeaders().getFirst("pn")
                    + " type=" + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            final String path = exchange.getRequestURI().getPath();
            // /array gets a JSON array and every other path a JSON object, which lets a test tell
            // apart a 200 whose body isn't an object.
            final byte[] out = (path.equals("/array") ? "[1]" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            // Only /missing answers 404; the length passed must match the bytes written next.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Returns the JSON that onSuccess got on the main thread, or onFailure's code.
     */
    private static String call(final Consumer<RestClient.OnResponseListener> request) throws Exception {
        // A one-element array lets the anonymous listener hand its result back to this method.
        final String[] result = new String[1];
        request.accept(new RestClient.OnResponseListener() {
            @Override
            public void onSuccess(final JSONObject response) {
                // Any success delivered off the main looper gets an "off main " prefix, so the
                // exact-JSON assertions also check which thread the callback ran on.
                result[0] = (Looper.myLooper() == Looper.getMainLooper() ? "" : "off main ") + response;
            }

            @Override
            public void onFailure(final int errorCode) {
                result[0] = String.valueOf(errorCode);
            }
        });
        // Sleeping gives the request's worker time to finish, and idle runs whatever it posted to
        // the main looper. After about 1000 rounds of 10 ms this gives up and returns null, so the
        // test fails instead of hanging.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void getSendsEncodedQueryAndHeaders() throws Exception {
        // A LinkedHashMap keeps insertion order, so the query string is id first and then q, in
        // the order the assertion expects.
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("id", "7");
        params.put("q", "a b&c");
        assertEquals("{\"ok\":true}", call(listener -> RestClient.execute(base + "/items", params, listener)));
        // The space is encoded as + and the & as %26, so the value stays one parameter. A GET
        // carries no Content-Type and an empty body.
        assertEquals("[GET /items?id=7&q=a+b%26c p=1 pn=com.pelvedex type=null ]", requests.toString());
    }

    @Test
    public void postsJsonBodiesAndSendsGivenMethod() throws Exception {
        final JSONObject object = new JSONObject().put("a", 1);
        call(listener -> RestClient.execute(base + "/o", object, listener));
        call(listener -> RestClient.execute(base + "/a", new JSONArray().put(2), listener));
        call(listener -> RestClient.execute(RestClient.METHOD_DELETE, base + "/d", object, listener));
        // A DELETE with a null body is still sent, but without a Content-Type, as the last logged
        // line shows.
        assertEquals("{\"ok\":true}", call(listener ->
                RestClient.execute(RestClient.METHOD_DELETE, base + "/e", null, listener)));
        assertEquals("[POST /o p=1 pn=com.pelvedex type=application/json {\"a\":1}, "
                + "POST /a p=1 pn=com.pelvedex type=application/json [2], "
                + "DELETE /d p=1 pn=com.pelvedex type=application/json {\"a\":1}, "
                + "DELETE /e p=1 pn=com.pelvedex type=null ]", requests.toString());
    }

    @Test
    public void failuresReach400() throws Exception {
        // A 404, a 200 whose body is a JSON array rather than an object, and a refused connection
        // after the server stops are all expected to reach onFailure as 400.
        assertEquals("400", call(listener -> RestClient.execute(base + "/missing", (Map<String, String>) null, listener)));
        assertEquals("400", call(listener -> RestClient.execute(base + "/array", (Map<String, String>) null, listener)));
        server.stop(0);
        assertEquals("400", call(listener -> RestClient.execute(base + "/gone", (Map<String, String>) null, listener)));
    }

    @Test
    public void readFailureStillClosesReaderAndConnection() throws Exception {
        final boolean[] closed = new boolean[2];
        // A 200 whose body fails mid-read, as a dropped network would.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("dropped") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(final URL url) {
                // connect does nothing, the response code is always 200 and the first read throws,
                // so the failure happens only after a successful response.
                return new HttpURLConnection(url) {
                    @Override
                    public void connect() { }

                    @Override
                    public int getResponseCode() {
                        return HTTP_OK;
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new InputStream() {
                            @Override
                            public int read() throws IOException {
                                throw new IOException("connection reset");
                            }

                            @Override
                            public void close() {
                                closed[0] = true;
                            }
                        };
                    }

                    @Override
                    public void disconnect() {
                        closed[1] = true;
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
        // Even though the read fails, the listener must get 400, the stream must be closed and
        // disconnect must be called.
        assertEquals("400", call(listener -> RestClient.execute("dropped://host/x", (Map<String, String>) null, listener)));
        assertTrue("reader closed", closed[0]);
        assertTrue("disconnected", closed[1]);
    }
}
