package com.melvatro.browser.chrome;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Watches the resident memory of the renderer processes of a browser session and kills a
 * renderer that grows over the threshold.
 * <p>
 * The pids come from the {@link PidSource}; on Windows the memory is read only for processes
 * with the name of the session's executable.
 */
final class MemoryWatcher {

    private final PidSource pidSource;
    private final long threshold;
    // Image name for the tasklist filter on Windows.
    private final String processName;
    private volatile boolean stopped;
    private Thread thread;

    MemoryWatcher(PidSource pidSource, long threshold, File executable) {
        this.pidSource = pidSource;
        this.threshold = threshold;
        this.processName = executable == null ? "chrome.exe" : executable.getName();
    }

    /** Starts the watching daemon thread; the callback hears of every killed renderer. */
    void start(MemoryCallback callback) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                monitor(callback);
            }
        }, "melvatro-chrome-memory");
        thread.setDaemon(true);
        thread.start();
    }

    private void monitor(MemoryCallback callback) {
        while (!stopped) {
            try {
                Set<Long> pids = pidSource.rendererPids();
                if (!pids.isEmpty()) {
                    Map<Long, Long> memory = readMemory(pids);
                    for (Map.Entry<Long, Long> e : memory.entrySet()) {
                        if (e.getValue() > threshold && !stopped) {
                            // The renderer is killed before it is reported.
                            kill(e.getKey());
                            callback.report(e.getKey(), e.getValue());
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // The next probe will try again - one failed probe must not stop the monitoring.
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void stop() {
        stopped = true;
        if (thread != null) thread.interrupt();
    }

    long getThreshold() {
        return threshold;
    }

    // --- platform specific reading ---

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Resident set size in bytes of each of the given pids: from {@code /proc} where it
     * exists, else from {@code tasklist} on Windows, else from {@code ps}.
     */
    Map<Long, Long> readMemory(Set<Long> pids) throws IOException {
        Map<Long, Long> result = new HashMap<Long, Long>();
        // /proc needs no extra process.
        if (new File("/proc/self/statm").isFile()) {
            for (Long pid : pids) {
                File statm = new File("/proc/" + pid + "/statm");
                try {
                    String[] fields = new String(Files.readAllBytes(statm.toPath()),
                            StandardCharsets.US_ASCII).trim().split("\\s+");
                    // statm reports pages: size resident shared ...
                    if (fields.length > 1) {
                        result.put(pid, Long.parseLong(fields[1]) * 4096L);
                    }
                } catch (IOException gone) {
                    // the renderer exited between the probe and the read - nothing to count
                }
            }
            return result;
        }
        if (isWindows()) {
            // Filtered to the executable name of this session; the pid is the second and the
            // memory the fifth CSV field.
            List<String> rows = runProcess("tasklist", "/FO", "CSV", "/NH", "/FI",
                    "IMAGENAME eq " + processName);
            for (String row : rows) {
                String[] f = row.split("\",\"");
                if (f.length < 5) continue;
                try {
                    // digits only, so a thousands separator of the locale does not matter
                    long pid = Long.parseLong(f[1].replaceAll("[^0-9]", ""));
                    String kb = f[4].replaceAll("[^0-9]", "");
                    if (pids.contains(pid) && !kb.isEmpty()) {
                        result.put(pid, Long.parseLong(kb) * 1024L);
                    }
                } catch (NumberFormatException skip) {
                    // not a process line
                }
            }
            return result;
        }
        StringBuilder all = new StringBuilder();
        for (Long pid : pids) {
            all.append(all.length() == 0 ? "" : ",").append(pid);
        }
        List<String> lines = runProcess("ps", "-o", "pid=,rss=", "-p", all.toString());
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && f[0].matches("[0-9]+") && f[1].matches("[0-9]+")) {
                // ps reports KB
                result.put(Long.valueOf(f[0]), Long.parseLong(f[1]) * 1024L);
            }
        }
        return result;
    }

    private static void kill(long pid) {
        try {
            if (isWindows()) {
                runProcess("taskkill", "/F", "/PID", Long.toString(pid));
            } else {
                runProcess("kill", "-9", Long.toString(pid));
            }
        } catch (IOException ignored) {
            // the kill command could not run
        }
    }

    private static List<String> runProcess(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                p.getInputStream(), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            in.close();
        }
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return lines;
    }

    /**
     * The ids of the entries of type {@code renderer} in the {@code processInfo} list of the
     * given map.
     */
    @SuppressWarnings("unchecked")
    static Set<Long> extractRendererIds(Map<String, Object> getProcessInfoResult) {
        Set<Long> ids = new HashSet<Long>();
        Object info = getProcessInfoResult == null ? null : getProcessInfoResult.get("processInfo");
        if (!(info instanceof List)) {
            return ids;
        }
        for (Object o : (List<Object>) info) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> entry = (Map<String, Object>) o;
            Object id = entry.get("id");
            if ("renderer".equals(entry.get("type")) && id instanceof Number) {
                ids.add(((Number) id).longValue());
            }
        }
        return ids;
    }

    /** Supplies the renderer pids to watch. */
    interface PidSource {
        Set<Long> rendererPids() throws IOException;
    }

    /** Called when a renderer passed the threshold; by then the process is already killed. */
    interface MemoryCallback {
        void report(long pid, long bytes);
    }
}
