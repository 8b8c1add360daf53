package com.melvatro.browser;

import java.io.IOException;

/**
 * A browser that lays out the documents of the converter.
 */
public interface BrowserEngine {

    String getName();

    boolean isAvailable(BrowserJob job);

    /** The laid-out document; the layout size is set on the job. */
    String captureLayout(BrowserJob job) throws IOException;

    /** The system font folder, or {@code null} where it does not exist. */
    String getFontDirectory();

    void shutdown();
}
