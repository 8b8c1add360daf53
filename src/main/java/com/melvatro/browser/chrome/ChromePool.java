/*
 * The browsers kept open across documents and threads: a render takes an idle session of its
 * executable, or launches one while fewer than sessionLimit are open, else waits for one to come
 * back. A broken session is closed and dropped, so the next render launches a fresh one.
 */
package com.melvatro.browser.chrome;

import com.melvatro.browser.BrowserJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ChromePool {

    /** The sessions launched so far. */
    static volatile int launchCount;

    private static final Object lock = new Object();
    /** Every open session, idle or rendering; closeAll closes them all. */
    private static final List<ChromeSession> open = new ArrayList<ChromeSession>();
    private static final List<ChromeSession> idle = new ArrayList<ChromeSession>();
    /** Launches under way, counted against the limit before their session exists. */
    private static int launching;

    private ChromePool() {
    }

    static int sessionLimit() {
        return Runtime.getRuntime().availableProcessors();
    }

    static String render(final File browser, final BrowserJob job, final String snapshotScript) throws IOException {
        final ChromeSession session = take(browser);
        try {
            return session.render(job, snapshotScript);
        } finally {
            final boolean keep;
            synchronized (lock) {
                // a session closed by closeAll meanwhile is no longer open and not taken back
                keep = !session.isBroken() && open.contains(session);
                if (keep) idle.add(session); else open.remove(session);
                lock.notifyAll();
            }
            if (!keep) session.close();
        }
    }

    /** An idle session of the executable that is not broken, or a new one. */
    private static ChromeSession take(final File browser) throws IOException {
        final List<ChromeSession> broken = new ArrayList<ChromeSession>();
        try {
            synchronized (lock) {
                for (;;) {
                    for (final ChromeSession s : new ArrayList<ChromeSession>(idle)) {
                        if (s.isBroken()) {
                            idle.remove(s);
                            open.remove(s);
                            broken.add(s);
                        } else if (s.executable.equals(browser)) {
                            idle.remove(s);
                            return s;
                        }
                    }
                    // at the limit an idle session of another executable makes room
                    if (open.size() + launching >= sessionLimit() && !idle.isEmpty()) {
                        final ChromeSession other = idle.remove(0);
                        open.remove(other);
                        broken.add(other);
                    }
                    if (open.size() + launching < sessionLimit()) {
                        launching++;
                        break;
                    }
                    try {
                        lock.wait();
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("LayoutEngine.chrome: interrupted");
                    }
                }
            }
        } finally {
            for (final ChromeSession s : broken) s.close();
        }
        ChromeSession session = null;
        try {
            session = new ChromeSession(browser);
            return session;
        } finally {
            synchronized (lock) {
                launching--;
                if (session != null) {
                    open.add(session);
                    launchCount++;
                }
                lock.notifyAll();
            }
        }
    }

    /** Closes every session of the pool; renders still running on them fail. */
    static void closeAll() {
        final List<ChromeSession> all;
        synchronized (lock) {
            all = new ArrayList<ChromeSession>(open);
            open.clear();
            idle.clear();
            lock.notifyAll();
        }
        for (final ChromeSession s : all) s.close();
    }
}
