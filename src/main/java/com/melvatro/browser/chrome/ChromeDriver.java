package com.melvatro.browser.chrome;

import com.melvatro.browser.BrowserEngine;
import com.melvatro.browser.BrowserJob;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays out a document in Chrome, Chromium or Edge.
 * <p>
 * The executable is the one named by the job or, when the job names none, taken from:
 * <ol>
 *   <li>the environment variable {@code MELVATRO_CHROME},</li>
 *   <li>the usual install locations on Windows and macOS,</li>
 *   <li>a {@code google-chrome}, {@code chromium}, {@code chrome} or {@code microsoft-edge}
 *       executable on the PATH elsewhere.</li>
 * </ol>
 * The browser loads the document together with {@code layout-snapshot.js} and returns the
 * document it produced.
 */
public final class ChromeDriver implements BrowserEngine {

    private static final Pattern LAYOUT_PATTERN =
            Pattern.compile("<meta name=\"melvatro-layout\" content=\"(\\d+)x(\\d+)\"");
    private static final Pattern LAYOUT_ERROR_PATTERN =
            Pattern.compile("<meta name=\"melvatro-layout-error\" content=\"([^\"]*)\"");

    /** Correction added to the requested window width, learned when the browser laid out at a
        different width than it was asked to, so later launches start with it. */
    private static volatile int widthAdjustment;

    public String getName() {
        return "Chrome driver";
    }

    public boolean isAvailable(BrowserJob job) {
        return findChromeExecutable(job) != null;
    }

    /**
     * Script injected into the document: the additional media types of the job and the
     * {@code vectorCanvas} flag, as globals for the snapshot script.
     */
    static String buildMediaScript(BrowserJob job) {
        StringBuilder m = new StringBuilder();
        if (job.additionalMediaTypes != null) {
            for (String medium : job.additionalMediaTypes) {
                if (medium != null && medium.matches("[A-Za-z0-9-]+")) {
                    m.append(m.length() > 0 ? "," : "").append(medium.toLowerCase());
                }
            }
        }
        return (m.length() == 0 ? "" : "window.__melvatroMedia='" + m + "';")
                + (job.vectorCanvas ? "window.__melvatroCanvasVector=true;" : "");
    }

    /** Find a Chrome, Chromium or Edge executable or {@code null}. */
    static File findChromeExecutable(BrowserJob job) {
        List<String> candidates = new ArrayList<String>();
        if (job != null && job.executable != null && job.executable.trim().length() > 0) {
            candidates.add(job.executable.trim());
        } else {
            String fromEnv = System.getenv("MELVATRO_CHROME");
            if (fromEnv != null && fromEnv.trim().length() > 0) {
                candidates.add(fromEnv.trim());
            }
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                String pf = System.getenv("ProgramFiles");
                String pfx86 = System.getenv("ProgramFiles(x86)");
                String local = System.getenv("LOCALAPPDATA");
                for (String base : new String[]{pf, pfx86, local}) {
                    if (base == null) continue;
                    candidates.add(base + "\\Google\\Chrome\\Application\\chrome.exe");
                    candidates.add(base + "\\Chromium\\Application\\chrome.exe");
                    candidates.add(base + "\\Microsoft\\Edge\\Application\\msedge.exe");
                }
            } else if (os.contains("mac")) {
                candidates.add("/Applications/Google Chrome.app/Contents/MacOS/Google Chrome");
                candidates.add("/Applications/Chromium.app/Contents/MacOS/Chromium");
                candidates.add("/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge");
            } else {
                String[] names = {"google-chrome", "google-chrome-stable", "chromium",
                        "chromium-browser", "chrome", "microsoft-edge"};
                String path = System.getenv("PATH");
                if (path == null) path = "/usr/bin:/usr/local/bin:/snap/bin";
                for (String dir : path.split(File.pathSeparator)) {
                    for (String n : names) candidates.add(dir + File.separator + n);
                }
            }
        }
        for (String c : candidates) {
            File f = new File(c);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    public String captureLayout(BrowserJob job) throws IOException {
        File browser = findChromeExecutable(job);
        if (browser == null) {
            throw new IOException("LayoutEngine.chrome: no Chrome, Chromium or Edge found"
                    + (job != null && job.executable != null ? " at " + job.executable : "")
                    + " (name one with the parameter melvatro.chrome.executable or the"
                    + " environment variable MELVATRO_CHROME)");
        }

        String snapshotScript;
        InputStream in = ChromeDriver.class.getResourceAsStream("layout-snapshot.js");
        if (in == null) {
            throw new IOException("LayoutEngine.chrome: layout-snapshot.js is missing in the driver jar");
        }
        try {
            snapshotScript = new String(readStream(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }

        // By default the browser pool renders the document; -Dmelvatro.chrome.reuse=false
        // launches a browser per document.
        if (!"false".equalsIgnoreCase(System.getProperty("melvatro.chrome.reuse"))) {
            String reused = ChromePool.render(browser, job, snapshotScript);
            if (job.dom) {
                // An error meta element in the returned document is reported as a failure.
                Matcher err = LAYOUT_ERROR_PATTERN.matcher(reused);
                if (err.find()) throw new IOException("LayoutEngine.chrome: the document could"
                        + " not be taken from the browser: " + err.group(1));
                return reused;
            }
            int[] size = parseLayoutSize(reused);
            job.layoutWidth = size[0];
            job.layoutHeight = size[1];
            return reused;
        }

        File workDir = Files.createTempDirectory("melvatro-chrome").toFile();
        try {
            File page = new File(workDir, "page.html");
            Files.write(page.toPath(), buildHtmlDocument(job, snapshotScript));

            int width = job.width > 0 ? job.width : 1024;
            int adjustment = widthAdjustment;
            String layout = runBrowser(browser, workDir, page, width + adjustment, job);

            // When the browser laid out at a different width than requested, the correction
            // is remembered and the page is rendered again. It is added to the adjustment this
            // run used, so another thread's correction is neither lost nor added twice.
            int[] size = parseLayoutSize(layout);
            if (size[0] != width && size[0] > 0) {
                adjustment += (width - size[0]);
                widthAdjustment = adjustment;
                layout = runBrowser(browser, workDir, page, width + adjustment, job);
                size = parseLayoutSize(layout);
            }
            job.layoutWidth = size[0];
            job.layoutHeight = size[1];
            return layout;
        } finally {
            deleteRecursively(workDir);
        }
    }

    private static int[] parseLayoutSize(String layout) throws IOException {
        Matcher m = LAYOUT_PATTERN.matcher(layout);
        if (m.find()) {
            return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        // Without a layout meta element an error meta element tells the reason.
        Matcher err = LAYOUT_ERROR_PATTERN.matcher(layout);
        if (err.find()) {
            throw new IOException("LayoutEngine.chrome: the layout snapshot failed: "
                    + err.group(1));
        }
        throw new IOException("LayoutEngine.chrome: the browser returned no layout ("
                + (layout.length() > 200 ? layout.substring(0, 200) + "..." : layout) + ")");
    }

    /**
     * Builds the html document fed to the browser: the page, decoded and with its melvatro tags
     * rewritten, with a head of a charset meta, a base element, a style hiding the melvatro
     * elements and, when a snapshot script is given, the scripts of the snapshot.
     */
    static byte[] buildHtmlDocument(BrowserJob job, String snapshotScript) {
        Charset charset = detectCharset(job.html);
        String html = new String(job.html, charset);
        if (html.startsWith("\ufeff")) {
            html = html.substring(1);
        }

        String head = "<meta style=\"display:none !important\" charset=\"utf-8\">"
                // relative URLs resolve against the base URL unless the page has a base of its own
                + ((job.baseUrl != null && !Pattern.compile("(?i)<base\\s[^>]*href").matcher(html).find())
                ? "<base style=\"display:none !important\" data-melvatro=\"1\""
                + " href=\"" + job.baseUrl.replace("&", "&amp;").replace("\"", "&quot;") + "\">" : "")
                // the melvatro elements must not lay out
                + "<style style=\"display:none !important\" >"
                + "melvatro\\:page\\.header, melvatro\\:page\\.footer, melvatro\\:footnote, melvatro\\:endnote,"
                + " melvatro\\:watermark, melvatro\\:attachment { display: none !important }</style>";
        if (snapshotScript != null) {
            head += "<script style=\"display:none !important\" >window.__melvatroWidth="
                    + (job.width > 0 ? job.width : 1024) + ";"
                    + buildMediaScript(job) + "</script>";
            head += "<script style=\"display:none !important\" >"
                    + snapshotScript.replace("</script", "<\\/script") + "</script>";
        }
        String body = convertHeaderFooterToTemplates(expandSelfClosingMelvatro(expandMelvatroTags(html)));

        // The head goes after an XML declaration and a doctype, so the doctype stays first.
        Matcher dt = Pattern.compile("(?is)^\\s*(?:<\\?xml[^>]*>\\s*)?<!doctype[^>]*>")
                .matcher(body);
        int pos = dt.find() ? dt.end() : 0;
        return (body.substring(0, pos) + head + body.substring(pos)).getBytes(StandardCharsets.UTF_8);
    }

    private static final Pattern MELVATRO_TAG_PATTERN = Pattern.compile(
            "(?i)<(melvatro[:\\-](?:page[.\\-]break|page[.\\-]number|bookmark|toc|include))(\\s[^>]*?)?\\s*/?>");

    /**
     * Turns every melvatro pseudo-tag ({@code melvatro:page.break}, {@code melvatro:page.number},
     * {@code melvatro:bookmark}, {@code melvatro:toc}, {@code melvatro:include}) into an
     * {@code <melvatro:xxx ...></melvatro:xxx>} pair, keeping its attributes.
     */
    static String expandMelvatroTags(String html) {
        Matcher m = MELVATRO_TAG_PATTERN.matcher(html);
        StringBuffer out = null;
        while (m.find()) {
            if (out == null) out = new StringBuffer(html.length() + 64);
            String attrs = m.group(2) == null ? "" : m.group(2);
            m.appendReplacement(out, Matcher.quoteReplacement(
                    "<" + m.group(1) + attrs + "></" + m.group(1) + ">"));
        }
        if (out == null) {
            return html;
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * A self-closing unknown tag ({@code <melvatro:toc/>}) does not exist for the HTML parser, so
     * it behaves as an opening one and everything around becomes its content. It is rewritten
     * into a matched pair.
     */
    private static final Pattern SELF_CLOSING_PATTERN = Pattern.compile(
            "(?i)<(melvatro:[\\w.\\-]+)((?:\"[^\"]*\"|'[^']*'|[^'\">])*?)/\\s*>");

    static String expandSelfClosingMelvatro(String html) {
        Matcher m = SELF_CLOSING_PATTERN.matcher(html);
        StringBuffer out = null;
        while (m.find()) {
            if (out == null) out = new StringBuffer(html.length() + 64);
            m.appendReplacement(out, Matcher.quoteReplacement(
                    "<" + m.group(1) + m.group(2) + "></" + m.group(1) + ">"));
        }
        if (out == null) {
            return html;
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Page-level elements ({@code melvatro:page.header}, {@code melvatro:page.footer},
     * {@code melvatro:watermark}, {@code melvatro:page.background}) are rewritten into
     * {@code <template>} elements, which do not lay out; the {@code data-melvatro-tag} attribute
     * keeps their name.
     */
    private static final Pattern HEADER_FOOTER_PATTERN = Pattern.compile(
            "(?i)<(/?)(melvatro:(?:page\\.header|page\\.footer|watermark|page\\.background))(?=[\\s/>])");

    /**
     * Table and cell tags and {@code melvatro:page.break}: a page break directly inside a table,
     * outside its cells, is rewritten into a template.
     */
    private static final Pattern TABLE_PATTERN = Pattern.compile(
            "(?i)<(/?)(table|td|th|melvatro:page\\.break)(?=[\\s/>])([^>]*)>");

    static String replaceTablePageBreaks(String html) {
        Matcher m = TABLE_PATTERN.matcher(html);
        StringBuffer out = null;
        ArrayDeque<Character> stack = new ArrayDeque<Character>();
        while (m.find()) {
            boolean close = !m.group(1).isEmpty();
            String tag = m.group(2).toLowerCase(Locale.ROOT);
            if (tag.equals("table")) {
                if (close) {
                    while (!stack.isEmpty() && stack.pop() != 'T') { /* drop the cells left open */ }
                } else {
                    stack.push('T');
                }
                continue;
            }
            if (tag.equals("td") || tag.equals("th")) {
                if (close) {
                    if (!stack.isEmpty() && stack.peek() == 'C') stack.pop();
                } else if (!stack.isEmpty()) {
                    if (stack.peek() == 'C') stack.pop();
                    stack.push('C');
                }
                continue;
            }
            // a page break
            if (stack.isEmpty() || stack.peek() != 'T') {
                continue;
            }
            if (out == null) out = new StringBuffer(html.length() + 256);
            String attrs = m.group(3).replaceAll("/\\s*$", "");
            String repl = close
                    ? ""
                    : "<template data-melvatro-tag=\"melvatro:page.break\"" + attrs + "></template>";
            m.appendReplacement(out, Matcher.quoteReplacement(repl));
        }
        if (out == null) {
            return html;
        }
        m.appendTail(out);
        return out.toString();
    }

    static String convertHeaderFooterToTemplates(String html) {
        String fixed = replaceTablePageBreaks(html);
        Matcher m = HEADER_FOOTER_PATTERN.matcher(fixed);
        StringBuffer out = null;
        while (m.find()) {
            if (out == null) out = new StringBuffer(fixed.length() + 256);
            String name = m.group(2).toLowerCase(Locale.ROOT);
            String repl = m.group(1).isEmpty()
                    ? "<template data-melvatro-tag=\"" + name + "\""
                    : "</template";
            m.appendReplacement(out, Matcher.quoteReplacement(repl));
        }
        if (out == null) {
            return fixed;
        }
        m.appendTail(out);
        return out.toString();
    }

    /** A UTF-8 BOM wins over a charset declaration, which is looked for in the first 2 KB; the default is UTF-8. */
    private static Charset detectCharset(byte[] data) {
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        int n = Math.min(data.length, 2048);
        String head = new String(data, 0, n, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([A-Za-z0-9_\\-]+)").matcher(head);
        if (m.find()) {
            try {
                return Charset.forName(m.group(1));
            } catch (RuntimeException ignored) {
                // unknown name - fall through
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * The sandbox is on unless {@code -Dmelvatro.chrome.sandbox=false} or the
     * {@code MELVATRO_CHROME_SANDBOX=false} environment variable turns it off.
     */
    static boolean isSandboxEnabled() {
        String v;
        try {
            v = System.getProperty("melvatro.chrome.sandbox");
            if (v == null) v = System.getenv("MELVATRO_CHROME_SANDBOX");
        } catch (SecurityException ignored) {
            v = null;
        }
        return v == null || !"false".equalsIgnoreCase(v.trim());
    }

    static void addSandboxFlags(List<String> cmd) {
        if (!isSandboxEnabled()) {
            cmd.add("--no-sandbox");
        }
        try {
            File shm = new File("/dev/shm");
            long space = shm.isDirectory() ? shm.getTotalSpace() : 0;
            if (space > 0 && space < 512L * 1024 * 1024) {
                // A /dev/shm smaller than 512 MB is not used by the browser.
                cmd.add("--disable-dev-shm-usage");
            }
        } catch (SecurityException ignored) {
            // /dev/shm is out of reach
        }
    }

    /**
     * The first line of the browser log that is not a D-Bus message or a shell error of the
     * launcher script (such as Debian's {@code /usr/bin/chromium}), without its log prefix,
     * as {@code ": line"} or an empty string; a line about the sandbox gets a hint on how to
     * turn it off.
     */
    static String readSandboxError(File browserLog) {
        String first = "";
        try {
            if (browserLog != null && browserLog.isFile()) {
                for (String line : Files.readAllLines(browserLog.toPath(), StandardCharsets.UTF_8)) {
                    int close = line.indexOf("] ");
                    String msg = line.startsWith("[") && close > 0 ? line.substring(close + 2) : line;
                    msg = msg.trim();
                    if (msg.length() > 0 && msg.indexOf("dbus") < 0
                            && msg.indexOf("Failed to connect to the bus") < 0
                            && !msg.matches("/\\S+: \\d+: .*")) {
                        // at most 300 characters
                        first = msg.length() > 300 ? msg.substring(0, 300) : msg;
                        break;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // the log could not be read - no reason is given
            first = "";
        }
        if (first.indexOf("no-sandbox") >= 0 || first.toLowerCase(Locale.ROOT).indexOf("sandbox") >= 0) {
            first += " - run MELVATRO as a user other than root, or start the browser without its"
                    + " sandbox: -Dmelvatro.chrome.sandbox=false"
                    + " or the environment variable MELVATRO_CHROME_SANDBOX=false";
        }
        return first.length() == 0 ? "" : ": " + first;
    }

    /**
     * Runs the browser once with {@code --dump-dom} and returns the document it printed.
     */
    private static String runBrowser(File browser, File workDir, File page, int width, BrowserJob job)
            throws IOException {
        long timeout = job.timeoutMillis;
        List<String> cmd = new ArrayList<String>();
        cmd.add(browser.getPath());
        cmd.add("--headless=new");
        cmd.add("--disable-gpu");
        cmd.add("--no-first-run");
        cmd.add("--no-default-browser-check");
        cmd.add("--disable-extensions");
        cmd.add("--hide-scrollbars");
        cmd.add("--mute-audio");
        addSandboxFlags(cmd);
        if (job.offline) {
            // No host name resolves, and the background requests of the browser are turned off.
            cmd.add("--host-resolver-rules=MAP * ~NOTFOUND");
            cmd.add("--disable-background-networking");
            cmd.add("--disable-component-update");
        }
        cmd.add("--window-size=" + width + "," + (job.height > 0 ? job.height : 1000));
        cmd.add("--user-data-dir=" + new File(workDir, "profile").getPath());
        cmd.add("--allow-file-access-from-files");
        // The virtual clock gives the page time to load, ends after a fixed budget and does
        // not wait on the real time.
        cmd.add("--virtual-time-budget=10000");
        cmd.add("--dump-dom");
        cmd.add(page.toURI().toString());

        File dump = new File(workDir, "layout.html");
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The printed document goes to a file, the messages of the browser to browser.log.
        pb.redirectOutput(dump);
        pb.redirectError(new File(workDir, "browser.log"));
        Process p = pb.start();
        try {
            if (!p.waitFor(timeout > 0 ? timeout : 60000, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                throw new IOException("LayoutEngine.chrome: the browser did not finish in "
                        + (timeout > 0 ? timeout : 60000) + " ms");
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("LayoutEngine.chrome: interrupted");
        }
        return new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The session limit of the browser pool. */
    public static int getSessionLimit() {
        return ChromePool.sessionLimit();
    }

    /** The launch count of the browser pool. */
    public static int getSessionCount() {
        return ChromePool.launchCount;
    }

    public String getFontDirectory() {
        // The usual system font directory of the host OS, or null when it does not exist.
        String os = System.getProperty("os.name", "").toLowerCase();
        String dir;
        if (os.contains("win")) {
            String windir = System.getenv("SystemRoot");
            if (windir == null) windir = System.getenv("WINDIR");
            dir = (windir != null ? windir : "C:\\Windows") + "\\Fonts";
        } else if (os.contains("mac")) {
            dir = "/System/Library/Fonts";
        } else {
            dir = "/usr/share/fonts";
        }
        return new File(dir).isDirectory() ? dir : null;
    }

    public void shutdown() {
        // Closes the browsers of the pool.
        ChromePool.closeAll();
    }

    static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        f.delete();
    }
}
