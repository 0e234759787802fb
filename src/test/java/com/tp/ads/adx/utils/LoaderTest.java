/*
 * Checks how Loader's verification-script fetch reports results, by pointing it through the
 * "adx.verification.url" system property at a throwaway local HTTP server. Each test starts a
 * server with a fixed body and passes its port to load(). load() then collects whichever listener
 * callback fires and checks that no second callback had arrived by then.
 */
package com.tp.ads.adx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Clears the property so a later test cannot reach a server that has already been stopped.
        System.clearProperty("adx.verification.url");
    }

    private int serve(final String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // A length of -1 tells HttpServer to send no body at all, so the empty-body case gets
            // a true empty response rather than a chunked one.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** Returns the body handed to onSuccess, or "failed" for onFailed. */
    private String load(int port) throws InterruptedException {
        System.setProperty("adx.verification.url", "http://127.0.0.1:" + port + "/");
        // Capacity 2 lets a stray second callback be added without throwing, so the emptiness
        // check below can catch it.
        final BlockingQueue<String> result = new ArrayBlockingQueue<>(2);
        new Loader().getVerificationScript(new Loader.OnVerificationScriptListener() {
            @Override
            public void onFailed() {
                result.add("failed");
            }

            @Override
            public void onSuccess(String responseString) {
                result.add(responseString);
            }
        });
        // Returns null if neither callback fires within 10 seconds, so a hang fails the caller's
        // assertEquals instead of blocking forever.
        String first = result.poll(10, TimeUnit.SECONDS);
        assertTrue(result.isEmpty());
        return first;
    }

    @Test
    public void bodyReachesOnSuccessWithEachLineEnded() throws Exception {
        // "a\nb" comes back as "a\nb\n", so the last line gets a newline even when the server sent
        // none.
        assertEquals("a\nb\n", load(serve("a\nb")));
    }

    @Test
    public void emptyBodyOrUnreachableServerFails() throws Exception {
        assertEquals("failed", load(serve("")));
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        assertEquals("failed", load(closedPort));
    }
}
