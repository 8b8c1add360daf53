/*
 * Starts a headless Chrome with a private profile in a temporary directory, connects to its
 * DevTools port and lays documents out in it, one fresh browser context per render. A single
 * daemon reader thread takes every incoming message: answers with an id wake the PendingCall
 * registered under that id, and events are routed by sessionId into the queue that layout
 * registered for its tab. render wraps layout with an optional memory watcher. layout creates a
 * context and tab, sets them up, navigates, and drives an event loop until the page has loaded and
 * signalled readiness; it then reads the serialized result back in pieces and disposes the
 * context. When the connection ends, closed is set, waiting calls are released and every queue
 * gets the end marker, so callers on other threads fail with closeReason instead of hanging.
 */
package com.melvatro.browser.chrome;

import com.melvatro.browser.BrowserJob;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One Chrome browser process, kept open and driven over the DevTools
 * protocol. Every render runs in a fresh browser context of its own.
 * Several threads share the process: the pending calls are matched to
 * the answers by their ids, and every attached target keeps an event
 * queue of its own.
 */
final class ChromeSession {

    /**
     * Read once when the class loads; when on, the duration of each call and the method and first
     * 160 characters of each event's params are printed to standard error.
     */
    private static final boolean traceEnabled =
            "true".equalsIgnoreCase(System.getProperty("melvatro.chrome.trace"));

    final File executable;
    /**
     * Holds the profile, the browser's output and log files and the per-render document files;
     * close deletes it as a whole.
     */
    private final File tempDir;
    private Process process;
    private DevToolsSocket devTools;

    /**
     * Shared by call, post and startCall, so every message sent on this connection has a distinct
     * id; answers to posted commands find no pending entry and are dropped by the reader.
     */
    private final AtomicInteger requestIds = new AtomicInteger();
    /**
     * A slot is put here by the sending thread before its message goes out, so the reader cannot
     * see an answer before its slot exists; the sender removes it in finally blocks, or the reader
     * removes it when the answer arrives.
     */
    private final Map<Integer, PendingCall> pendingCalls = new ConcurrentHashMap<Integer, PendingCall>();
    /** The event queue of every attached target; the end marker ends them all. */
    private final Map<String, LinkedBlockingQueue<Map<String, Object>>> sessionQueues =
            new ConcurrentHashMap<String, LinkedBlockingQueue<Map<String, Object>>>();
    /**
     * Compared by identity in the event loop, so only this instance signals the end of the
     * connection, never an event that happens to be empty.
     */
    private static final Map<String, Object> endMarker = new HashMap<String, Object>();
    /**
     * Set by the reader thread, by failed sends and by close, and read by other threads before
     * each send, hence volatile.
     */
    private volatile boolean closed;
    /**
     * Replaced with the concrete cause before closed is set, so the errors thrown afterwards tell
     * why the session ended.
     */
    private volatile String closeReason = "the browser is gone";
    /**
     * Gives each render's document file a distinct name, doc1.html, doc2.html and so on, since
     * renders on several threads share tempDir.
     */
    private final AtomicInteger fileCounter = new AtomicInteger();

    int loadCount;
    int lastStatus;
    boolean ready;
    long startTime = System.currentTimeMillis();

    /** Answer substituted for the result of a call cut off by a crashed tab. */
    private static final Map<String, Object> crashResult = new HashMap<String, Object>();

    static {
        // Shaped like a protocol error answer, so call throws a ProtocolException whose message
        // contains the tab crashed, which render later recognizes by that text.
        final Map<String, Object> error = new HashMap<String, Object>();
        error.put("message", "the tab crashed");
        crashResult.put("error", error);
    }

    /**
     * The temporary directory is created first, then the browser launched; a failure during launch
     * runs close, so neither the process nor the directory is left behind, and the original
     * exception is rethrown.
     */
    ChromeSession(final File executable) throws IOException {
        this.executable = executable;
        tempDir = Files.createTempDirectory("melvatro-chrome").toFile();
        try {
            launch();
        } catch (final IOException e) {
            close();
            throw e;
        } catch (final RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Also true when the browser process has exited before the reader thread has noticed the
     * closed connection.
     */
    boolean isBroken() {
        return closed || (process != null && !process.isAlive());
    }

    /**
     * Port 0 lets the browser pick a free port and write it to DevToolsActivePort in the profile
     * directory; the file is polled every 20 ms for up to 30 seconds, failing early if the process
     * exits, and then the socket is opened and the reader thread started.
     */
    private void launch() throws IOException {
        final File userDir = new File(tempDir, "profile");
        final List<String> cmd = new ArrayList<String>();
        cmd.add(executable.getPath());
        cmd.add("--headless=new");
        cmd.add("--disable-gpu");
        cmd.add("--no-first-run");
        cmd.add("--no-default-browser-check");
        cmd.add("--disable-extensions");
        cmd.add("--disable-background-networking");
        cmd.add("--disable-component-update");
        cmd.add("--disable-sync");
        cmd.add("--hide-scrollbars");
        cmd.add("--mute-audio");
        ChromeDriver.addSandboxFlags(cmd);
        cmd.add("--allow-file-access-from-files");
        cmd.add("--remote-debugging-port=0");
        cmd.add("--user-data-dir=" + userDir.getPath());
        cmd.add("about:blank");

        final ProcessBuilder pb = new ProcessBuilder(cmd);
        // Output goes to files in tempDir, so the child process never blocks on an unread pipe;
        // browser.log is read back for a sandbox hint when the process ends at once.
        pb.redirectOutput(new File(tempDir, "browser.out"));
        pb.redirectError(new File(tempDir, "browser.log"));
        process = pb.start();

        // the port file gains its two lines only once the browser listens
        final File portFile = new File(userDir, "DevToolsActivePort");
        final long deadline = System.currentTimeMillis() + 30000L;
        List<String> lines = null;
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive()) {
                throw new IOException("LayoutEngine.chrome: the browser ended at once (" + executable + ")"
                        + ChromeDriver.readSandboxError(new File(tempDir, "browser.log")));
            }
            if (portFile.isFile()) {
                try {
                    // The browser may still be writing the file; a failed or short read counts as
                    // not ready, and the loop tries again after the pause.
                    lines = Files.readAllLines(portFile.toPath(), StandardCharsets.UTF_8);
                } catch (final IOException race) {
                    lines = null;
                }
                // The first line is taken as the port and the second as the socket path; both must
                // be there before connecting.
                if (lines != null && lines.size() >= 2 && lines.get(1).trim().length() > 0) {
                    break;
                }
                lines = null;
            }
            pause(20);
        }
        // lines stays null only when the 30 seconds passed without a complete file.
        if (lines == null) {
            throw new IOException("LayoutEngine.chrome: the browser opened no DevTools port ("
                    + executable + ")");
        }
        devTools = new DevToolsSocket(Integer.parseInt(lines.get(0).trim()), lines.get(1).trim());

        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readMessages();
            }
        }, "melvatro-chrome-devtools");
        // A daemon thread, so an open session does not keep the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Turns an interrupt into an IOException after restoring the interrupt flag, so a thread
     * waiting on the browser stops promptly.
     */
    private static void pause(final long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("LayoutEngine.chrome: interrupted");
        }
    }

    /**
     * Runs on the reader thread until the connection ends or a message fails to be read, parsed or
     * routed; any Throwable ends the loop and its text becomes closeReason.
     */
    private void readMessages() {
        try {
            for (;;) {
                final String line = devTools.receiveText();
                if (line == null) {
                    closeReason = "the browser closed the DevTools connection";
                    break;
                }
                final Map<String, Object> msg = (Map<String, Object>) JsonUtil.parse(line);
                final Object id = msg.get("id");
                // Messages with a numeric id are answers; the slot is removed before being
                // released, so each answer wakes at most one waiter, and answers nobody waits for
                // are dropped.
                if (id instanceof Number) {
                    final PendingCall call = pendingCalls.remove(((Number) id).intValue());
                    if (call != null) {
                        // The reply is written before the latch is counted down, so the waiter
                        // released by await reads it.
                        call.reply = msg;
                        call.done.countDown();
                    }
                } else {
                    final String sessionId = JsonUtil.getString(msg, "sessionId");
                    final LinkedBlockingQueue<Map<String, Object>> queue = sessionId == null ? null
                            : sessionQueues.get(sessionId);
                    // Events without a sessionId, or for a session whose queue is already removed,
                    // are dropped.
                    if (queue != null) queue.add(msg);
                    // a crashed tab will never answer the calls still waiting
                    // for it: answer them in its stead at once
                    if (sessionId != null
                            && "Inspector.targetCrashed".equals(JsonUtil.getString(msg, "method"))) {
                        for (PendingCall call : pendingCalls.values()) {
                            if (sessionId.equals(call.sessionId)) {
                                call.reply = crashResult;
                                call.done.countDown();
                            }
                        }
                    }
                }
            }
        } catch (final Throwable error) {
            closeReason = "the DevTools connection failed: " + error;
        }
        // From here every new call fails at once; waiting calls wake with a null reply, which call
        // turns into an IOException carrying closeReason, and every event loop wakes on the end
        // marker.
        closed = true;
        for (final PendingCall call : pendingCalls.values()) call.done.countDown();
        for (final LinkedBlockingQueue<Map<String, Object>> queue : sessionQueues.values()) {
            queue.add(endMarker);
        }
    }

    /** Calls a method and waits for its result, timing the call when tracing is on. */
    private Map<String, Object> callTimed(final String sessionId, final String method, final String paramsJson,
                                          final long deadline) throws IOException {
        // Checked before sending, so a dead session fails with its reason instead of waiting out
        // the deadline.
        if (closed) throw new IOException("LayoutEngine.chrome: " + closeReason);
        final long started = traceEnabled ? System.nanoTime() : 0;
        try {
            return call(sessionId, method, paramsJson, deadline);
        } finally {
            if (traceEnabled) {
                System.err.println("devtools call " + method + " "
                        + ((System.nanoTime() - started) / 1000000L) + " ms");
            }
        }
    }

    /**
     * Registers the slot, sends, and waits until the deadline but never less than one second: a
     * call made 200 ms past the deadline still waits 1000 ms. A timeout throws without closing the
     * session, and the slot is removed in finally on every path.
     */
    private Map<String, Object> call(final String sessionId, final String method,
                                     final String paramsJson, final long timeoutAt) throws IOException {
        final int id = requestIds.incrementAndGet();
        final PendingCall slot = new PendingCall();
        slot.sessionId = sessionId;
        pendingCalls.put(id, slot);
        try {
            // The method name is inserted as given and paramsJson verbatim, so callers pass ready
            // JSON fragments; only the session id is quoted here.
            final StringBuilder msg = new StringBuilder("{\"id\":").append(id)
                    .append(",\"method\":\"").append(method).append('"');
            if (paramsJson != null) msg.append(",\"params\":").append(paramsJson);
            if (sessionId != null) msg.append(",\"sessionId\":").append(JsonUtil.quote(sessionId));
            msg.append('}');
            devTools.sendText(msg.toString());
            final long wait = Math.max(1000L, timeoutAt - System.currentTimeMillis());
            if (!slot.done.await(wait, TimeUnit.MILLISECONDS)) {
                throw new IOException("LayoutEngine.chrome: no answer to " + method + " in time");
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("LayoutEngine.chrome: interrupted");
        } catch (final IOException e) {
            // Exceptions raised by this class carry the LayoutEngine.chrome prefix; any other
            // IOException here comes from sendText and means the socket is unusable, so the whole
            // session is marked closed.
            if (!e.getMessage().startsWith("LayoutEngine.chrome")) {
                closed = true;
                closeReason = "the DevTools connection failed: " + e;
            }
            throw e;
        } finally {
            pendingCalls.remove(id);
        }
        final Map<String, Object> reply = slot.reply;
        // A null reply means the reader released the slot at shutdown without an answer.
        if (reply == null) throw new IOException("LayoutEngine.chrome: " + closeReason);
        // An error answer becomes a ProtocolException, which callers catch to skip optional
        // features while connection failures still pass through.
        if (reply.get("error") != null) {
            throw new ProtocolException(method + ": " + JsonUtil.getString(reply, "error", "message"));
        }
        final Object result = reply.get("result");
        // A missing or non-object result gives an empty map, so callers reading its fields just
        // get null.
        return result instanceof Map ? (Map<String, Object>) result : new HashMap<String, Object>();
    }

    /** Sends a command without waiting for its answer. */
    private void post(final String sessionId, final String method, final String paramsJson) throws IOException {
        if (closed) throw new IOException("LayoutEngine.chrome: " + closeReason);
        try {
            // The id comes from the shared counter but no slot is registered, so the answer is
            // discarded by the reader; this is for commands whose answer would block, such as
            // navigation under request interception.
            devTools.sendText("{\"id\":" + requestIds.incrementAndGet()
                    + ",\"method\":\"" + method + "\""
                    + (paramsJson != null ? ",\"params\":" + paramsJson : "")
                    + ",\"sessionId\":" + JsonUtil.quote(sessionId) + "}");
        } catch (final IOException e) {
            closed = true;
            closeReason = "the DevTools connection failed: " + e;
            throw e;
        }
    }

    /**
     * Set by the memory watcher's report callback; render uses it to tell whether a crash followed
     * a memory report closely enough to be blamed on memory.
     */
    private volatile long lastReportTime;

    /**
     * The document laid out by Chrome, in serialized form.
     */
    String render(final BrowserJob job, final String content) throws IOException {
        // A timeout of zero or less means 60000 ms; the deadline computed here bounds every call
        // made for this render.
        final long timeout = job.timeoutMillis > 0 ? job.timeoutMillis : 60000L;
        final long deadline = System.currentTimeMillis() + timeout;
        final MemoryWatcher watcher;
        if (job.maxMemoryBytes > 0) {
            // Renderer process ids are asked from the browser itself, each query capped at five
            // seconds and never past the render deadline.
            watcher = new MemoryWatcher(new MemoryWatcher.PidSource() {
                @Override public Set<Long> rendererPids() throws IOException {
                    final Map<String, Object> info = callTimed(null,
                            "SystemInfo.getProcessInfo", null,
                            Math.min(deadline, System.currentTimeMillis() + 5000L));
                    return MemoryWatcher.extractRendererIds(info);
                }
            }, job.maxMemoryBytes, executable);
        } else {
            watcher = null;
        }
        if (watcher != null) watcher.start(new MemoryWatcher.MemoryCallback() {
            @Override public void report(final long pid, final long bytes) {
                lastReportTime = System.currentTimeMillis();
            }
        });
        try {
            return layout(job, content, timeout, deadline, watcher);
        } catch (final IOException e) {
            // A crash within 15 seconds after the watcher last reported is taken as the memory
            // limit being hit; the threshold is shifted right by 20 bits, a division by 1048576,
            // for the message.
            if (watcher != null && e.getMessage() != null
                    && e.getMessage().contains("the tab crashed")
                    && System.currentTimeMillis() - lastReportTime < 15000L) {
                throw new IOException("LayoutEngine.chrome: the document needs more than "
                        + (watcher.getThreshold() >> 20)
                        + " MB to be laid out by the browser (melvatro.chrome.maxMemory)");
            }
            throw e;
        } finally {
            // Stopped on every path, failures included, so no sampling goes on after the render.
            if (watcher != null) watcher.stop();
        }
    }

    /** Lays the document out in a fresh browser context and reads the result back. */
    private String layout(final BrowserJob job, final String content, final long timeout,
                          final long deadline, final MemoryWatcher watcher) throws IOException {
        // Defaults of 1024 by 1000 apply when the job gives no positive size; the same size is
        // used for the new tab and for the device metrics.
        final int width = job.width > 0 ? job.width : 1024;
        final int height = job.height > 0 ? job.height : 1000;
        // A base URL starting with http in any case, https included, makes the page be served
        // under that URL through request interception, so its relative references resolve against
        // it; otherwise the page is written to a local file.
        final boolean serveHttp = job.baseUrl != null
                && job.baseUrl.regionMatches(true, 0, "http", 0, 4);
        File docFile = null;
        String contextId = null;
        String session = null;
        try {
            // disposeOnDetach lets the browser drop the context when this client detaches; the
            // finally block also disposes it explicitly.
            contextId = JsonUtil.getString(callTimed(null,
                    "Target.createBrowserContext", "{\"disposeOnDetach\":true}", deadline),
                    "browserContextId");
            // The tab opens blank in the new context and is attached in flat mode, so its commands
            // and events travel over this same socket tagged with the session id.
            final Map<String, Object> target = callTimed(null, "Target.createTarget",
                    "{\"url\":\"about:blank\",\"browserContextId\":" + JsonUtil.quote(contextId)
                            + ",\"width\":" + width + ",\"height\":" + height + "}", deadline);
            final String targetId = JsonUtil.getString(target, "targetId");
            final Map<String, Object> attach = callTimed(null, "Target.attachToTarget",
                    "{\"targetId\":" + JsonUtil.quote(targetId) + ",\"flatten\":true}", deadline);
            session = JsonUtil.getString(attach, "sessionId");
            // the reader thread puts the events of this session here
            final LinkedBlockingQueue<Map<String, Object>> events =
                    new LinkedBlockingQueue<Map<String, Object>>();
            // Registered before any domain is enabled, so no event of this session is missed; the
            // finally block removes it.
            sessionQueues.put(session, events);

            callTimed(session, "Page.enable", null, deadline);
            // the Inspector domain is optional
            try {
                // This domain delivers Inspector.targetCrashed, which both the reader and the
                // event loop watch for.
                callTimed(session, "Inspector.enable", null, deadline);
            } catch (final ProtocolException ignore) {
            }
            // DOM and CSS are needed for the font usage only
            if (job.fontFaces != null && !job.fontFaces.isEmpty()) {
                try {
                    callTimed(session, "DOM.enable", null, deadline);
                    callTimed(session, "CSS.enable", null, deadline);
                } catch (final ProtocolException ignore) {
                    // then there is no usage data
                }
            }
            // A deviceScale above 8 is capped, so 12 becomes 8.0, and a value of zero or less
            // becomes 1.
            callTimed(session, "Emulation.setDeviceMetricsOverride",
                    "{\"width\":" + width + ",\"height\":" + height
                            + ",\"deviceScaleFactor\":"
                            + (job.deviceScale > 0 ? String.valueOf(Math.min(8.0, job.deviceScale)) : "1")
                            + ",\"mobile\":false}", deadline);
            if (job.offline) {
                // Offline emulation fails network requests, while file requests are checked
                // through the Fetch interception set up below.
                callTimed(session, "Network.enable", null, deadline);
                callTimed(session, "Network.emulateNetworkConditions",
                        "{\"offline\":true,\"latency\":0,\"downloadThroughput\":-1,"
                                + "\"uploadThroughput\":-1}", deadline);
            }
            // The pattern admits only letters and hyphens, so the value can go inside JSON quotes
            // without escaping; screen needs no emulation and is skipped.
            if (job.mediaType != null && !"screen".equals(job.mediaType)
                    && job.mediaType.matches("[A-Za-z-]+")) {
                try {
                    callTimed(session, "Emulation.setEmulatedMedia",
                            "{\"media\":\"" + job.mediaType + "\"}", deadline);
                } catch (final ProtocolException ignore) {
                    // an unsupported media type is ignored
                }
            }

            // installed before the document's own scripts, or run after the
            // load when scripts are disabled
            final String installedScript = "window.__melvatroWidth=" + width + ";"
                    + "window.__melvatroDriver=true;"
                    + (job.javaScript ? "" : "window.__melvatroNoScript=true;")
                    + ChromeDriver.buildMediaScript(job) + "\n" + content;
            // With scripts on, the installed code runs before any script of the document; with
            // them off, execution stays disabled until the load event, where this script is
            // evaluated once.
            if (job.javaScript) {
                callTimed(session, "Page.addScriptToEvaluateOnNewDocument",
                        "{\"source\":" + JsonUtil.quote(installedScript) + "}", deadline);
            } else {
                // scripts stay off until the document has loaded
                callTimed(session, "Emulation.setScriptExecutionDisabled", "{\"value\":true}", deadline);
            }
            final byte[] page = ChromeDriver.buildHtmlDocument(job, null);

            final String documentUrl;
            if (serveHttp) {
                documentUrl = job.baseUrl;
                callTimed(session, "Fetch.enable",
                        "{\"patterns\":[{\"urlPattern\":\"*\",\"resourceType\":\"Document\"}]}", deadline);
            } else {
                // Each render gets its own numbered file, which the finally block deletes.
                docFile = new File(tempDir, "doc" + fileCounter.incrementAndGet() + ".html");
                Files.write(docFile.toPath(), page);
                documentUrl = docFile.toURI().toString();
                if (job.offline) {
                    // file requests are paused and checked
                    callTimed(session, "Fetch.enable",
                            "{\"patterns\":[{\"urlPattern\":\"file://*\"}]}", deadline);
                }
            }
            // with request interception on, the navigation answers only after
            // the paused requests are handled, so it is posted without waiting
            if (!serveHttp && !job.offline) {
                // Without interception the navigation answer comes back directly, and its
                // errorText reports a document that failed to load.
                final Map<String, Object> nav = callTimed(session, "Page.navigate",
                        "{\"url\":" + JsonUtil.quote(documentUrl) + "}", deadline);
                final String navError = JsonUtil.getString(nav, "errorText");
                if (navError != null) {
                    throw new IOException("LayoutEngine.chrome: the browser cannot load the document: " + navError);
                }
            } else {
                // With interception on, waiting here would block the very thread that must answer
                // the paused requests.
                post(session, "Page.navigate", "{\"url\":" + JsonUtil.quote(documentUrl) + "}");
            }

            // Only the HTTP case has a document still to hand over; a local file counts as served
            // from the start.
            boolean docServed = !serveHttp;
            boolean loadEventFired = false;
            PendingCall pendingEval = null;
            int readyWaits = 0;
            // finishAt bounds the wait for the ready signal after the load; stopAt is when loading
            // gets stopped if the load event is still missing. Both stay at Long.MAX_VALUE until
            // set.
            long finishAt = Long.MAX_VALUE;
            long stopAt = Long.MAX_VALUE;
            boolean stopSent = false;
            for (;;) {
                // At stopAt the first time, Page.stopLoading is posted and three more seconds are
                // given; if the load event still has not come by then, the loop ends and the page
                // is read as far as it loaded.
                if (!loadEventFired && System.currentTimeMillis() >= stopAt) {
                    if (stopSent) break;
                    stopSent = true;
                    // cuts the dangling requests off at a fixed point in time
                    post(session, "Page.stopLoading", null);
                    stopAt = System.currentTimeMillis() + 3000L;
                }
                final long wait = deadline - System.currentTimeMillis();
                // Past the deadline a missing load is an error, while a loaded page goes on to be
                // read without waiting further for the ready signal.
                if (wait <= 0) {
                    if (!loadEventFired) {
                        throw new IOException("LayoutEngine.chrome: the browser did not load the document in "
                                + timeout + " ms");
                    }
                    break;
                }
                final Map<String, Object> event;
                try {
                    // Before the load the poll also wakes at stopAt, after at least 1 ms; after
                    // the load only the deadline limits the wait.
                    event = events.poll(loadEventFired ? wait
                            : Math.max(1L, Math.min(wait, stopAt - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("LayoutEngine.chrome: interrupted");
                }
                // A null means the poll timed out; the loop checks the times again.
                if (event == null) continue;
                if (event == endMarker) {
                    throw new IOException("LayoutEngine.chrome: " + closeReason);
                }
                // Checked here as well as in the reader, since a crash may come while no call is
                // waiting.
                if ("Inspector.targetCrashed".equals(JsonUtil.getString(event, "method"))) {
                    throw new IOException("LayoutEngine.chrome: the tab crashed");
                }
                final String eventMethod = JsonUtil.getString(event, "method");
                if (traceEnabled) {
                    final String params = String.valueOf(event.get("params"));
                    System.err.println("devtools event " + eventMethod + " "
                            + params.substring(0, Math.min(160, params.length())));
                }
                if ("Fetch.requestPaused".equals(eventMethod)) {
                    // The request id is quoted once and reused in whichever answer is sent.
                    final String requestId = JsonUtil.quote(JsonUtil.getString(event, "params", "requestId"));
                    if (!serveHttp) {
                        // a file URL with a host name is blocked, the rest goes on
                        final String url = JsonUtil.getString(event, "params", "request", "url");
                        final boolean internalFile = url != null
                                && url.length() > 7
                                && url.regionMatches(true, 0, "file://", 0, 7)
                                && url.charAt(7) != '/';
                        post(session, internalFile ? "Fetch.failRequest" : "Fetch.continueRequest",
                                "{\"requestId\":" + requestId
                            + (internalFile ? ",\"errorReason\":\"BlockedByClient\"}" : "}"));
                        continue;
                    }
                    // In HTTP mode only Document requests are paused; the first is the navigation
                    // and gets the built page as a base64 body, and later ones, such as frames,
                    // continue to the network.
                    if (!docServed) {
                        docServed = true;
                        callTimed(session, "Fetch.fulfillRequest",
                                "{\"requestId\":" + requestId + ",\"responseCode\":200,"
                                        + "\"responseHeaders\":[{\"name\":\"Content-Type\",\"value\":\"text/html; charset=utf-8\"}],"
                                        + "\"body\":\"" + Base64.getEncoder().encodeToString(page) + "\"}", deadline);
                    } else {
                        callTimed(session, "Fetch.continueRequest",
                                "{\"requestId\":" + requestId + "}", deadline);
                    }
                } else if ("Page.javascriptDialogOpening".equals(eventMethod)) {
                    // Dialogs are accepted at once, since an open dialog would hold the page's
                    // scripts.
                    post(session, "Page.handleJavaScriptDialog", "{\"accept\":true}");
                } else if ("Page.domContentEventFired".equals(eventMethod)) {
                    // the load event may never come when subresources hang:
                    // stop loading some time after the DOM content is there
                    if (!loadEventFired && stopAt == Long.MAX_VALUE) {
                        // With 60 seconds left the stop comes 15 seconds after DOM content; with
                        // 12 seconds left it comes after 7, keeping 5 seconds before the deadline.
                        stopAt = Math.min(deadline - 5000L, System.currentTimeMillis() + 15000L);
                    }
                } else if ("Page.loadEventFired".equals(eventMethod)) {
                    // A second load event is ignored, so the setup below runs once.
                    if (loadEventFired) continue;
                    loadEventFired = true;
                    // the ready signal gets at most five more seconds
                    finishAt = Math.min(deadline, System.currentTimeMillis() + 5000L);
                    if (!job.javaScript) {
                        callTimed(session, "Emulation.setScriptExecutionDisabled", "{\"value\":false}", deadline);
                        // scripts were off during the load: run the installed script now
                        callTimed(session, "Runtime.evaluate",
                                "{\"expression\":" + JsonUtil.quote(installedScript)
                                        + ",\"returnByValue\":true}", deadline);
                    }
                    // the page's own ready signal, awaited while the virtual time runs
                    pendingEval = startCall(session, "Runtime.evaluate",
                            "{\"expression\":\"typeof window.__melvatroReady === 'function' ? window.__melvatroReady() : 0\""
                                    + ",\"awaitPromise\":true,\"returnByValue\":true}");
                    try {
                        // Grants 10000 virtual ms; when they run out the browser sends
                        // virtualTimeBudgetExpired, handled below.
                        callTimed(session, "Emulation.setVirtualTimePolicy",
                                "{\"policy\":\"pauseIfNetworkFetchesPending\",\"budget\":10000}", deadline);
                    } catch (final ProtocolException noVirtualTime) {
                        // no virtual time: give the scripts a short real pause and finish
                        pause(400);
                        break;
                    }
                } else if (loadEventFired && "Emulation.virtualTimeBudgetExpired".equals(eventMethod)) {
                    // the ready signal gets short virtual stretches until it
                    // comes or its waits run out
                    if (pendingEval != null && pendingEval.done.getCount() > 0
                            && readyWaits < 400 && System.currentTimeMillis() < finishAt) {
                        readyWaits++;
                        try {
                            pendingEval.done.await(15, TimeUnit.MILLISECONDS);
                        } catch (final InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("LayoutEngine.chrome: interrupted");
                        }
                        if (pendingEval.done.getCount() == 0) break;
                        // a short virtual stretch, so that the timers can move
                        // while the ready signal keeps being watched for
                        callTimed(session, "Emulation.setVirtualTimePolicy",
                                "{\"policy\":\"pauseIfNetworkFetchesPending\",\"budget\":250}", deadline);
                        continue;
                    }
                    // Reached when the signal has come, its waits or time are used up, or no ready
                    // call was started.
                    break;
                }
            }
            // The ready call may still be unanswered; removing its slot takes it out of the table,
            // and a late answer is then dropped by the reader.
            if (pendingEval != null) pendingCalls.remove(pendingEval.id);
            // Interception is turned off before reading back, so requests made by the finishing
            // script are not paused with nobody left to answer them.
            if (serveHttp || job.offline) {
                try {
                    callTimed(session, "Fetch.disable", null, deadline);
                } catch (final ProtocolException ignore) {
                    // the document is already loaded
                }
            }
            // the fonts Chrome used for the marked elements, passed to the
            // finishing script
            final String usedFaces = job.dom || job.fontFaces == null || job.fontFaces.isEmpty()
                    ? "" : fontUsage(session, job.fontFaces, deadline);
            // The finishing call returns only the length of the serialized result; the text itself
            // is then read with __melvatroPiece.
            final Map<String, Object> frozen = callTimed(session, "Runtime.evaluate",
                    "{\"expression\":"
                            + JsonUtil.quote(job.dom
                            ? "typeof window.__melvatroDom === 'function' ? window.__melvatroDom() : null"
                            : "typeof window.__melvatroFinish === 'function' ? window.__melvatroFinish("
                                    + (usedFaces.isEmpty() ? "null" : usedFaces)
                                    + ", true) : null")
                            + ",\"returnByValue\":true}", deadline);
            final Object count = JsonUtil.getValue(frozen, "result", "value");
            if (!(count instanceof Number)) {
                // the script failed: report its exception when there is one
                final String fault = JsonUtil.getString(frozen, "exceptionDetails",
                        "exception", "description");
                throw new IOException("LayoutEngine.chrome: the browser returned no layout"
                        + (fault == null ? "" : " (" + fault + ")"));
            }
            final int total = ((Number) count).intValue();
            // the layout is read in pieces of at most 4 MB
            final int piece = 4 * 1048576;
            // Capacity is the total plus room for the html wrapper added around a non-DOM result.
            final StringBuilder serialized = new StringBuilder(total + 16)
                    .append(job.dom ? "" : "<html>");
            String piecePart;
            for (int from = 0; from < total; from += piecePart.length()) {
                final Map<String, Object> part = callTimed(session, "Runtime.evaluate",
                        "{\"expression\":\"window.__melvatroPiece(" + from + "," + piece
                                + ")\",\"returnByValue\":true}", deadline);
                piecePart = JsonUtil.getString(part, "result", "value");
                // An empty or missing piece before the total is reached would loop forever, so it
                // fails the render.
                if (piecePart == null || piecePart.isEmpty()) {
                    throw new IOException("LayoutEngine.chrome: the browser returned no layout"
                            + " (a part of it is missing at " + from + " of " + total + ")");
                }
                serialized.append(piecePart);
            }
            serialized.append(job.dom ? "" : "</html>");
            return serialized.toString();
        } finally {
            // Runs on success and failure alike; the context is not disposed once the connection
            // is closed, since no call could be sent.
            if (session != null) sessionQueues.remove(session);
            if (contextId != null && !closed) {
                try {
                    callTimed(null, "Target.disposeBrowserContext",
                            "{\"browserContextId\":" + JsonUtil.quote(contextId) + "}",
                            System.currentTimeMillis() + 5000L);
                } catch (final IOException ignore) {
                    // the page is discarded either way
                }
            }
            // the document file is not kept
            if (docFile != null) docFile.delete();
        }
    }

    /**
     * The fonts Chrome used for each marked element, as a JSON object from
     * the element's index to the CSS names of its faces, most used first;
     * empty when there are none.
     */
    private String fontUsage(final String session, final Map<String, String> byPostScript, final long deadline) {
        // Any IOException, protocol errors included, makes the usage empty rather than failing the
        // render.
        try {
            // marks the elements to be asked for
            final Object marked = JsonUtil.getValue(callTimed(session, "Runtime.evaluate",
                    "{\"expression\":\"typeof window.__melvatroMark === 'function' ? window.__melvatroMark() : 0\","
                            + "\"returnByValue\":true}", deadline), "result", "value");
            // Zero marked elements, or no marking function in the page, means there is nothing to
            // ask.
            if (!(marked instanceof Number) || ((Number) marked).intValue() == 0) return "";
            final Object rootId = JsonUtil.getValue(callTimed(session, "DOM.getDocument",
                    "{\"depth\":0}", deadline), "root", "nodeId");
            if (!(rootId instanceof Number)) return "";
            final Map<String, Object> queried = callTimed(session, "DOM.querySelectorAll",
                    "{\"nodeId\":" + ((Number) rootId).intValue()
                            + ",\"selector\":\"[data-melvatro-f]\"}", deadline);
            final Object found = queried.get("nodeIds");
            if (!(found instanceof List)) return "";
            final List<Object> nodeIds = (List<Object>) found;
            final List<PendingCall> asked = new ArrayList<PendingCall>(nodeIds.size());
            // All font queries are sent before any answer is awaited, so the browser handles them
            // back to back instead of one round trip each.
            for (final Object nodeId : nodeIds) {
                asked.add(startCall(session, "CSS.getPlatformFontsForNode",
                        "{\"nodeId\":" + ((Number) nodeId).intValue() + "}"));
            }
            // the index of the nearest marked ancestor of every marked
            // element, -1 for none
            final int[] nearestOpen = new int[nodeIds.size()];
            Arrays.fill(nearestOpen, -1);
            try {
                // The same selector is used as in querySelectorAll above, so index i is taken to
                // name the same element in both lists; the script gives, per element, its nearest
                // marked ancestor's index, so three elements where the last two sit inside the
                // first give -1,0,0.
                final Object order = JsonUtil.getValue(callTimed(session, "Runtime.evaluate",
                        "{\"expression\":" + JsonUtil.quote(
                                "(function(){var m=document.querySelectorAll('[data-melvatro-f]'),x=new Map(),"
                                        + "p=[],i,a;for(i=0;i<m.length;i++)x.set(m[i],i);"
                                        + "for(i=0;i<m.length;i++){a=m[i].parentElement;"
                                        + "while(a&&!x.has(a))a=a.parentElement;"
                                        + "p.push(a?x.get(a):-1);}return p.join(',');})()")
                                + ",\"returnByValue\":true}", deadline), "result", "value");
                if (order instanceof String && !((String) order).isEmpty()) {
                    final String[] parts = ((String) order).split(",");
                    // Extra entries are ignored and missing ones stay -1; a parse error falls into
                    // the catch with the entries parsed so far kept.
                    for (int i = 0; i < parts.length && i < nearestOpen.length; i++) {
                        nearestOpen[i] = Integer.parseInt(parts[i].trim());
                    }
                }
            } catch (final RuntimeException ignore) {
                // without the order the usage stays per node
            }
            final List<List<Object>> lists = new ArrayList<List<Object>>(asked.size());
            // the glyph counts per face of every element
            final List<Map<String, Double>> ownChars = new ArrayList<Map<String, Double>>(asked.size());
            for (int i = 0; i < asked.size(); i++) {
                // A timed-out reply is null and an error reply has no fonts; either leaves a null
                // list for that element, which is skipped in the output.
                final Map<String, Object> result = awaitReply(asked.get(i), deadline);
                final Object fontsValue = result == null ? null : JsonUtil.getValue(result, "result", "fonts");
                if (traceEnabled) {
                    System.err.println("devtools fonts of " + i + ": "
                            + (result == null ? null : result.get("result") + " " + result.get("error")));
                }
                final List<Object> fonts = fontsValue instanceof List ? (List<Object>) fontsValue : null;
                lists.add(fonts);
                final Map<String, Double> mine = new HashMap<String, Double>();
                if (fonts != null) for (final Object font : fonts) {
                    final Object chars = JsonUtil.getValue(font, "glyphCount");
                    // Faces are keyed by PostScript name and custom flag, so the same name as a
                    // web font and as a platform font are counted apart; repeated entries are
                    // summed.
                    final String key = JsonUtil.getString(font, "postScriptName")
                                    + "/" + JsonUtil.getValue(font, "isCustomFont");
                    mine.put(key, (mine.containsKey(key) ? mine.get(key) : 0.0)
                            + (chars instanceof Number ? ((Number) chars).doubleValue() : 0.0));
                }
                ownChars.add(mine);
            }
            // the counts of every marked child are taken off its parent's
            final List<Map<String, Double>> remaining = new ArrayList<Map<String, Double>>(ownChars.size());
            // Each child subtracts its original counts, copied here, so a reduction already made
            // to a parent does not change what that parent later takes off its own ancestor.
            for (final Map<String, Double> own : ownChars) remaining.add(new HashMap<String, Double>(own));
            // A parent with 100 glyphs of one face whose marked child has 30 of it ends with 70;
            // faces the parent does not list are left alone.
            for (int i = 0; i < nearestOpen.length; i++) {
                if (nearestOpen[i] < 0 || nearestOpen[i] >= ownChars.size()) continue;
                final Map<String, Double> parent = ownChars.get(nearestOpen[i]);
                for (final Map.Entry<String, Double> own : remaining.get(i).entrySet()) {
                    if (parent.containsKey(own.getKey())) {
                        parent.put(own.getKey(), parent.get(own.getKey()) - own.getValue());
                    }
                }
            }
            final StringBuilder usage = new StringBuilder("{");
            for (int i = 0; i < asked.size(); i++) {
                final List<Object> fonts = lists.get(i);
                if (fonts == null) continue;
                // the faces ordered by their glyph count, most used first
                final Map<String, Double> mine = ownChars.get(i);
                final List<Object> order = new ArrayList<Object>(fonts);
                // Sorted by the remaining count, largest first; Collections.sort is stable, so
                // ties keep the browser's order.
                Collections.sort(order, new Comparator<Object>() {
                    private double weight(final Object font) {
                        final Double chars = mine.get(JsonUtil.getString(font, "postScriptName")
                                + "/" + JsonUtil.getValue(font, "isCustomFont"));
                        return chars == null ? 0.0 : chars;
                    }
                    @Override public int compare(final Object one, final Object another) {
                        return Double.compare(weight(another), weight(one));
                    }
                });
                final StringBuilder cssNames = new StringBuilder();
                for (final Object font : order) {
                    // custom fonts are left out; only faces with a known CSS
                    // name are listed
                    final String postScript = Boolean.TRUE.equals(JsonUtil.getValue(font, "isCustomFont"))
                            ? null : JsonUtil.getString(font, "postScriptName");
                    final String cssName = postScript == null ? null : byPostScript.get(postScript);
                    if (cssName != null) {
                        cssNames.append(cssNames.length() > 0 ? "," : "").append(JsonUtil.quote(cssName));
                    }
                }
                // Elements with no face of known CSS name are left out, so the keys may have gaps,
                // such as 0 and 2 without 1.
                if (cssNames.length() > 0) {
                    usage.append(usage.length() > 1 ? "," : "")
                            .append('"').append(i).append("\":[").append(cssNames).append(']');
                }
            }
            // Just the opening brace means nothing was found, and the empty string makes layout
            // pass null to the finishing script.
            return usage.length() > 1 ? usage.append('}').toString() : "";
        } catch (final IOException noFontUsage) {
            return "";
        }
    }

    /** Sends a command and returns at once, the answer awaited later. */
    private PendingCall startCall(final String sessionId, final String method,
                                  final String paramsJson) throws IOException {
        // Unlike call, the slot records its id so awaitReply and layout can remove it later; a
        // failed send removes it at once and closes the session.
        if (closed) throw new IOException("LayoutEngine.chrome: " + closeReason);
        final int id = requestIds.incrementAndGet();
        final PendingCall slot = new PendingCall();
        slot.id = id;
        slot.sessionId = sessionId;
        pendingCalls.put(id, slot);
        try {
            devTools.sendText("{\"id\":" + id
                    + ",\"method\":\"" + method + "\",\"params\":" + paramsJson
                    + ",\"sessionId\":" + JsonUtil.quote(sessionId) + "}");
        } catch (final IOException e) {
            pendingCalls.remove(id);
            closed = true;
            closeReason = "the DevTools connection failed: " + e;
            throw e;
        }
        return slot;
    }

    /**
     * Waits at least one second, as call does, but a timeout returns the reply as it stands, null
     * if none came, instead of throwing; the slot is removed either way.
     */
    private Map<String, Object> awaitReply(final PendingCall slot, final long timeoutAt) throws IOException {
        try {
            slot.done.await(Math.max(1000L, timeoutAt - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("LayoutEngine.chrome: interrupted");
        } finally {
            pendingCalls.remove(slot.id);
        }
        return slot.reply;
    }

    /**
     * Asks for a clean quit while the connection works, then waits up to three seconds for the
     * process, killing it forcibly and waiting three more if needed; the socket is closed and the
     * temporary directory deleted only after that wait.
     */
    void close() {
        if (devTools != null && !closed) {
            try {
                // ask the browser to quit first
                callTimed(null, "Browser.close", null, System.currentTimeMillis() + 2000L);
            } catch (final IOException ignore) {
                // the hard stop below follows either way
            }
        }
        // Set after Browser.close was sent, so that call is not refused by its own check; from
        // here every new call fails.
        closed = true;
        if (process != null) {
            try {
                if (!process.waitFor(3, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    process.waitFor(3, TimeUnit.SECONDS);
                }
            } catch (final InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        if (devTools != null) devTools.close();
        ChromeDriver.deleteRecursively(tempDir);
    }

    /**
     * Marks an error answered by the browser, as opposed to a failed connection; its message keeps
     * the common prefix.
     */
    static final class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        ProtocolException(final String message) {
            super("LayoutEngine.chrome: " + message);
        }
    }

    /**
     * One waiting request: the reader sets reply and then counts done down once, and reply stays
     * null when the slot is released at shutdown. id is set only by startCall, and sessionId lets
     * a tab crash release exactly that tab's calls.
     */
    private static final class PendingCall {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Map<String, Object> reply;
        Integer id;
        String sessionId;
    }
}
