/*
 * Runs the app's injected script in real headless Chromium rather than Robolectric. A local
 * HttpServer on a free loopback port serves one page: a form, a recording window.eMISApp, the
 * shim, and a script that submits the form and hands a 100000-byte blob to __emisBlob. Any POST to
 * the server completes a future with the page's log. The test waits up to 60 seconds for that log,
 * kills the browser and stops the server either way, then checks two things. The shim must report
 * the sign-in after posted, and the blob must arrive whole through fileBegin, fileChunk and
 * fileEnd.
 */
package ng.bronzebit.emis;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * The injected script, run in headless Chromium on a sign-in page with a recording eMISApp;
 * the page posts its log back when the file has ended or failed.
 */
public class ShimTest {
    @Test
    public void reportsSignInAndSendsBlobWhole() throws Exception {
        // Read from the main assets folder, so the test runs the file the app bundles.
        String shim = new String(Files.readAllBytes(new File("src/main/assets/shim.js").toPath()), StandardCharsets.UTF_8);
        // Script order matters: the recording bridge comes before the shim, so the shim finds
        // eMISApp when it runs, and the driving script comes after, so __emisBlob exists when it
        // is called. fileEnd compares the joined chunks byte by byte with the source array and
        // logs "whole" or "changed". The pattern (i * 7) % 256 covers every byte value, so a lost
        // or shifted chunk fails the comparison. Either fileEnd or fileFailed posts the log.
        final byte[] page = ("<!DOCTYPE html><html><body><pre id=log></pre>"
                + "<form id=f method=post action='javascript:void 0'><input name=account value=user1>"
                + "<input name=label value='Head Teacher'><input type=password name=password value=pw1>"
                + "<button name=go value=1>Sign in</button></form><script>"
                + "function log(s) { document.getElementById('log').textContent += s + '\\n'; }"
                + "var got = '';"
                + "window.eMISApp = { posted: function () { log('posted'); }, savedLogins: function () { return 0; },"
                + " loginSubmitted: function (u, l, p) { log('login ' + u + '|' + l + '|' + p); },"
                + " fileBegin: function (n, m) { log('begin ' + n + '|' + m); return 'id1'; },"
                + " fileChunk: function (id, b) { got += atob(b); },"
                + " fileEnd: function (id) { var same = got.length == bytes.length;"
                + "  for (var i = 0; same && i < bytes.length; i++) same = got.charCodeAt(i) == bytes[i];"
                + "  log('end ' + id + ' ' + got.length + ' ' + (same ? 'whole' : 'changed')); done(); },"
                + " fileFailed: function (id) { log('failed ' + id); done(); } };"
                + "function done() { fetch('/log', { method: 'POST', body: document.getElementById('log').textContent }); }"
                + "</script><script>" + shim + "\n</script><script>"
                + "var f = document.getElementById('f');"
                + "f.addEventListener('submit', function (e) { e.preventDefault(); });"
                + "f.requestSubmit(f.querySelector('button'));"
                + "var bytes = new Uint8Array(100000); for (var i = 0; i < bytes.length; i++) bytes[i] = (i * 7) % 256;"
                + "__emisBlob(URL.createObjectURL(new Blob([bytes])), 'a.bin', 'application/octet-stream');"
                + "</script></body></html>").getBytes(StandardCharsets.UTF_8);
        // Completed by the first POST, which only done() sends.
        final CompletableFuture<String> log = new CompletableFuture<>();
        // Port 0 asks for any free port, and a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                if ("POST".equals(x.getRequestMethod())) log.complete(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Only the root path serves the page; every other request gets an empty body.
                byte[] body = "/".equals(x.getRequestURI().getPath()) ? page : new byte[0];
                // -1 tells HttpServer there is no body; 0 would mean a chunked one.
                x.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                x.getResponseBody().write(body);
                x.close();
            }
        });
        server.start();
        File profile = Files.createTempDirectory("chromium").toFile();
        // A fresh profile and the disable flags keep first-run screens and background traffic
        // away, and all output is discarded.
        Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + profile, "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String got;
        try {
            // Throws TimeoutException after 60 seconds if the page never posts, which fails the
            // test.
            got = log.get(60, TimeUnit.SECONDS);
        } finally {
            // Runs whether or not the log came, so neither the browser nor the server outlives the
            // test.
            p.destroyForcibly().waitFor();
            server.stop(0);
        }
        // The log is the failure message, so a failed check shows the whole log.
        assertTrue(got, got.contains("posted\nlogin user1|Head Teacher|pw1\n"));
        // The name and type must be passed on, and all 100000 bytes must match.
        assertTrue(got, got.contains("begin a.bin|application/octet-stream\nend id1 100000 whole"));
    }
}
