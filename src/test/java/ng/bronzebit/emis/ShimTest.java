package ng.bronzebit.emis;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The injected script, run in headless Chromium on a sign-in page with a recording eMISApp. */
public class ShimTest {
    @Test
    public void reportsSignInAndSendsBlobWhole() throws Exception {
        String shim = new String(Files.readAllBytes(new File("src/main/assets/shim.js").toPath()), StandardCharsets.UTF_8);
        File page = new File("target/shim-test.html");
        Files.write(page.toPath(), ("<!DOCTYPE html><html><body><pre id=log></pre>"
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
                + "  log('end ' + id + ' ' + got.length + ' ' + (same ? 'whole' : 'changed')); },"
                + " fileFailed: function (id) { log('failed ' + id); } };"
                + "</script><script>" + shim + "\n</script><script>"
                + "var f = document.getElementById('f');"
                + "f.addEventListener('submit', function (e) { e.preventDefault(); });"
                + "f.requestSubmit(f.querySelector('button'));"
                + "var bytes = new Uint8Array(100000); for (var i = 0; i < bytes.length; i++) bytes[i] = (i * 7) % 256;"
                + "__emisBlob(URL.createObjectURL(new Blob([bytes])), 'a.bin', 'application/octet-stream');"
                + "</script></body></html>").getBytes(StandardCharsets.UTF_8));
        File profile = Files.createTempDirectory("chromium").toFile();
        Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + profile, "--virtual-time-budget=10000", "--dump-dom",
                page.getAbsoluteFile().toURI().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String dom = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        assertTrue(dom, dom.contains("posted\nlogin user1|Head Teacher|pw1\n"));
        assertTrue(dom, dom.contains("begin a.bin|application/octet-stream\nend id1 100000 whole"));
    }
}
