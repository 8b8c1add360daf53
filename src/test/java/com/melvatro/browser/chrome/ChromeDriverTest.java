package com.melvatro.browser.chrome;

import com.melvatro.browser.BrowserJob;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The jobs of the driver, against the real browser, as the converter calls them. */
class ChromeDriverTest {

    private static final ChromeDriver driver = new ChromeDriver();
    private static HttpServer server;
    private static String serverUrl;
    private static final AtomicInteger stylesheetRequests = new AtomicInteger();

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/site/style.css", exchange -> {
            stylesheetRequests.incrementAndGet();
            byte[] css = "#d { height: 3000px }".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/css");
            exchange.sendResponseHeaders(200, css.length);
            exchange.getResponseBody().write(css);
            exchange.close();
        });
        server.createContext("/hang", exchange -> {
            try {
                Thread.sleep(30000);
            } catch (InterruptedException ignored) {
                // the server stops
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        driver.shutdown();
        server.stop(0);
    }

    static BrowserJob job(String html) {
        BrowserJob job = new BrowserJob();
        job.html = html.getBytes(StandardCharsets.UTF_8);
        return job;
    }

    @Test
    void missingBrowserNamesTheParameterAndTheVariable() {
        BrowserJob job = job("<p>x</p>");
        job.executable = "/nonexistent/chromium";
        assertFalse(driver.isAvailable(job));
        IOException e = assertThrows(IOException.class, () -> driver.captureLayout(job));
        assertTrue(e.getMessage().contains("melvatro.chrome.executable"), e.getMessage());
        assertTrue(e.getMessage().contains("MELVATRO_CHROME"), e.getMessage());
    }

    @Test
    void pooledLayoutGivesTheSizeAndTheBoxes() throws IOException {
        BrowserJob job = job("<body style='margin:0'><div style='width:300px;height:2000px'>x</div></body>");
        String layout = driver.captureLayout(job);
        assertEquals(1024, job.layoutWidth);
        assertEquals(2000, job.layoutHeight);
        assertTrue(layout.contains("<div style=\"width:300px;height:2000px\" data-melvatro-box=\"0,0,300,2000\">"), layout);
    }

    @Test
    void domModeKeepsWhatTheScriptsDidAndReportsTheErrorMeta() throws IOException {
        BrowserJob job = job("<p id=x>old</p><script>document.getElementById('x').textContent='new'</script>");
        job.dom = true;
        String dom = driver.captureLayout(job);
        assertTrue(dom.contains("<p id=\"x\">new</p>"), dom);
        assertFalse(dom.contains("data-melvatro-box"), dom);

        BrowserJob failing = job("<meta name=\"melvatro-layout-error\" content=\"no room\"><p>x</p>");
        failing.dom = true;
        IOException e = assertThrows(IOException.class, () -> driver.captureLayout(failing));
        assertTrue(e.getMessage().endsWith(": no room"), e.getMessage());
    }

    @Test
    void oneBrowserPerDocument() throws IOException {
        System.setProperty("melvatro.chrome.reuse", "false");
        try {
            int launched = ChromeDriver.getSessionCount();
            BrowserJob job = job("<body style='margin:0'><div style='height:1500px'>x</div></body>");
            job.width = 800;
            String layout = driver.captureLayout(job);
            assertEquals(800, job.layoutWidth);
            assertEquals(1500, job.layoutHeight);
            assertTrue(layout.contains("data-melvatro-box=\"0,0,800,1500\""), layout);
            assertEquals(launched, ChromeDriver.getSessionCount());

            // the page's scripts read no other origin
            String read = driver.captureLayout(job("<p id=r>unread</p><script>try { var x = new XMLHttpRequest();"
                    + " x.open('GET', '" + serverUrl + "/site/style.css', false); x.send();"
                    + " document.getElementById('r').textContent = x.responseText } catch (e) {}</script>"));
            assertTrue(read.contains(">unread</p>"), read);
        } finally {
            System.clearProperty("melvatro.chrome.reuse");
        }
    }

    @Test
    void documentPreparationRewritesTheMelvatroTags() throws IOException {
        BrowserJob job = new BrowserJob();
        job.html = ("<html><head><meta charset=\"iso-8859-1\"></head><body><p>caf\u00e9</p>"
                + "<melvatro:toc/><melvatro:footnote n=\"1\"/><melvatro:page.break>"
                + "<melvatro:page.header>top</melvatro:page.header><melvatro:page.footer>end</melvatro:page.footer>"
                + "<table><tr><td>1</td></tr><melvatro:page.break/><tr><td>2<melvatro:page.break/></td></tr></table>"
                + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        String layout = driver.captureLayout(job);
        assertTrue(layout.contains(">caf\u00e9</p>"), layout);
        assertTrue(layout.contains("<melvatro:toc data-melvatro-box="), layout);
        assertTrue(layout.contains("</melvatro:toc><melvatro:footnote n=\"1\" data-melvatro-box=\"0,0,0,0\"></melvatro:footnote>"
                + "<melvatro:page.break data-melvatro-box="), layout);
        assertTrue(layout.contains("<template data-melvatro-tag=\"melvatro:page.header\" data-melvatro-box=\"0,0,0,0\">top</template>"), layout);
        assertTrue(layout.contains("<template data-melvatro-tag=\"melvatro:page.footer\""), layout);
        // the break between the rows becomes a template, the one inside a cell stays
        assertTrue(layout.contains("<template data-melvatro-tag=\"melvatro:page.break\""), layout);
        assertTrue(layout.contains("2<melvatro:page.break data-melvatro-box="), layout);

        // a BOM wins over the declaration
        BrowserJob bom = job("\ufeff<meta charset=\"iso-8859-1\"><p>caf\u00e9</p>");
        assertTrue(driver.captureLayout(bom).contains(">caf\u00e9</p>"));
    }

    @Test
    void httpBaseUrlServesThePageAndOfflineKeepsTheNetworkOut() throws IOException {
        BrowserJob job = job("<body style='margin:0'><link rel=stylesheet href='style.css'><div id=d>x</div>"
                + "<p id=u style='position:absolute;top:0;margin:0'></p><script>u.textContent = location.href</script></body>");
        job.baseUrl = serverUrl + "/site/page.html";
        String layout = driver.captureLayout(job);
        assertEquals(3000, job.layoutHeight);
        assertTrue(layout.contains(">" + serverUrl + "/site/page.html</p>"), layout);

        int requests = stylesheetRequests.get();
        BrowserJob offline = job("<body style='margin:0'><link rel=stylesheet href='" + serverUrl
                + "/site/style.css'><div id=d>x</div></body>");
        offline.offline = true;
        driver.captureLayout(offline);
        assertEquals(1000, offline.layoutHeight);
        assertEquals(requests, stylesheetRequests.get());
    }

    @Test
    void fontUsageNamesTheFacesChromeUsed() throws IOException {
        // the child's glyphs are taken off the parent's, so the parent's own face comes first
        BrowserJob job = job("<p style=\"font-family:'DejaVu Sans'\">Hi <b style=\"font-family:'DejaVu Serif'\">wonderful world</b></p>");
        job.fontFaces = new java.util.HashMap<String, String>();
        job.fontFaces.put("DejaVuSans", "DejaVu Sans");
        job.fontFaces.put("DejaVuSerif-Bold", "DejaVu Serif Bold");
        String layout = driver.captureLayout(job);
        assertTrue(layout.contains("<p style=\"font-family:'DejaVu Sans'\" data-melvatro-f=\"DejaVu Sans,DejaVu Serif Bold\""), layout);
        assertTrue(layout.contains("data-melvatro-f=\"DejaVu Serif Bold\""), layout);
    }

    @Test
    void mediaCanvasAndScripts() throws IOException {
        String style = "<style>@media print { #d { height: 2000px } } @media tv { #d { height: 3000px } }</style>";
        BrowserJob print = job("<body style='margin:0'>" + style + "<div id=d>x</div></body>");
        print.mediaType = "print";
        print.width = 600;
        driver.captureLayout(print);
        assertEquals(600, print.layoutWidth);
        assertEquals(2000, print.layoutHeight);

        BrowserJob tv = job("<body style='margin:0'>" + style + "<div id=d>x</div></body>");
        tv.additionalMediaTypes = new String[]{"tv"};
        driver.captureLayout(tv);
        assertEquals(3000, tv.layoutHeight);

        String canvas = "<canvas id=c></canvas><script>document.getElementById('c').getContext('2d').fillRect(1,2,3,4)</script>";
        BrowserJob vector = job(canvas);
        vector.vectorCanvas = true;
        assertTrue(driver.captureLayout(vector).contains("data-melvatro-canvas=\"[[&quot;fillRect&quot;,1,2,3,4]]\""));
        assertTrue(driver.captureLayout(job(canvas)).contains("data-melvatro-canvas=\"data:image/png;base64,"));

        // a scale above 8 is capped
        BrowserJob scaled = job("<p id=r></p><script>r.textContent = devicePixelRatio + ' ' + innerHeight</script>");
        scaled.deviceScale = 12;
        scaled.height = 700;
        assertTrue(driver.captureLayout(scaled).contains(">8 700</p>"));
        assertEquals(700, scaled.layoutHeight);

        BrowserJob noScript = job("<p id=x>old</p><script>document.getElementById('x').textContent='new'</script>");
        noScript.javaScript = false;
        assertTrue(driver.captureLayout(noScript).contains(">old</p>"));
    }

    @Test
    void memoryLimitFailsTheLayout() {
        BrowserJob job = job("<script>var a = [], t = Date.now();"
                + "while (Date.now() - t < 20000) { a.push(new Array(1250000).fill(a.length));"
                + " var p = Date.now(); while (Date.now() - p < 100); }</script>");
        job.maxMemoryBytes = 200L * 1024 * 1024;
        job.timeoutMillis = 40000;
        IOException e = assertThrows(IOException.class, () -> driver.captureLayout(job));
        assertTrue(e.getMessage().contains("the document needs more than 200 MB"), e.getMessage());
    }

    @Test
    void poolReusesOneBrowserAcrossThreadsAndReplacesABrokenOne() throws Exception {
        assertEquals(Runtime.getRuntime().availableProcessors(), ChromeDriver.getSessionLimit());
        driver.shutdown();
        int launched = ChromeDriver.getSessionCount();
        List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread other = new Thread(() -> {
            try {
                driver.captureLayout(job("<p>one</p>"));
            } catch (Throwable e) {
                failures.add(e);
            }
        });
        other.start();
        other.join();
        assertTrue(failures.isEmpty(), failures.toString());
        driver.captureLayout(job("<p>two</p>"));
        assertEquals(launched + 1, ChromeDriver.getSessionCount());

        // a browser that died is dropped and a fresh one launched
        ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("melvatro-chrome"))
                .forEach(ProcessHandle::destroyForcibly);
        Thread.sleep(500);
        driver.captureLayout(job("<p>three</p>"));
        assertEquals(launched + 2, ChromeDriver.getSessionCount());

        driver.shutdown();
        driver.captureLayout(job("<p>four</p>"));
        assertEquals(launched + 3, ChromeDriver.getSessionCount());
    }

    @Test
    void sandboxAsRootGivesTheHint() {
        assumeTrue("root".equals(System.getProperty("user.name")));
        driver.shutdown();
        System.setProperty("melvatro.chrome.sandbox", "true");
        try {
            IOException e = assertThrows(IOException.class, () -> driver.captureLayout(job("<p>x</p>")));
            assertTrue(e.getMessage().contains("the browser ended at once"), e.getMessage());
            assertTrue(e.getMessage().contains("-Dmelvatro.chrome.sandbox=false"), e.getMessage());
            assertTrue(e.getMessage().contains("MELVATRO_CHROME_SANDBOX=false"), e.getMessage());
        } finally {
            System.clearProperty("melvatro.chrome.sandbox");
        }
    }

    @Test
    void fontDirectory() {
        assertEquals(new File("/usr/share/fonts").isDirectory() ? "/usr/share/fonts" : null,
                driver.getFontDirectory());
    }

    /** The trace is read once per JVM, so the example runs in one of its own with it on. */
    @Test
    void exampleWithTraceOnStandardError() throws Exception {
        File page = File.createTempFile("melvatro-example", ".html");
        try {
            java.nio.file.Files.write(page.toPath(), "<p>traced</p>".getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Dmelvatro.chrome.trace=true", "-cp", System.getProperty("java.class.path"),
                    "examples/LayoutExample.java", page.getPath()).start();
            String out = read(p.getInputStream());
            String err = read(p.getErrorStream());
            assertEquals(0, p.waitFor());
            assertTrue(out.contains(page.getPath() + ": 1024 x 1000"), out + err);
            assertTrue(out.contains("browsers launched: 1"), out);
            assertTrue(err.contains("devtools call Target.createTarget "), err);
            assertTrue(err.contains("devtools event Page.loadEventFired "), err);
        } finally {
            page.delete();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void timeLimitOfAPageThatNeverLoads() {
        BrowserJob job = job("<script src='" + serverUrl + "/hang'></script><p>x</p>");
        job.timeoutMillis = 3000;
        long started = System.currentTimeMillis();
        IOException e = assertThrows(IOException.class, () -> driver.captureLayout(job));
        assertTrue(System.currentTimeMillis() - started < 8000);
        assertTrue(e.getMessage().contains("did not load the document in 3000 ms"), e.getMessage());
    }

    @Test
    void documentLargerThanOnePieceComesBackWhole() throws IOException {
        StringBuilder big = new StringBuilder("<!--");
        for (int i = 0; i < 600000; i++) big.append("abcdefgh\u00e9");
        big.append("-->");
        String layout = driver.captureLayout(job(big + "<p>end</p>"));
        assertTrue(layout.contains(big), "the layout has " + layout.length() + " characters");
        assertTrue(layout.endsWith(">end</p></body></html>"), layout.substring(layout.length() - 100));
    }

    @Test
    void preparationKeepsTheDoctypeFirstAndAnOwnBase() {
        BrowserJob job = job("<?xml version=\"1.0\"?>\n<!DOCTYPE html><html><head><base href=\"http://own/\"></head></html>");
        job.baseUrl = "http://other/";
        String html = new String(ChromeDriver.buildHtmlDocument(job, "s()"), StandardCharsets.UTF_8);
        assertTrue(html.startsWith("<?xml version=\"1.0\"?>\n<!DOCTYPE html><meta "), html);
        assertFalse(html.contains("http://other/"), html);
        assertTrue(html.contains("<script style=\"display:none !important\" >s()</script>"), html);
    }
}
