package com.melvatro.browser;

import java.util.Map;

/**
 * One document for the browser to lay out, filled by the converter; the engine sets the layout
 * size when it is done.
 */
public class BrowserJob {

    /** The browser executable, or {@code null} to look for one. */
    public String executable;
    /** The document, in its own encoding. */
    public byte[] html;
    /** The URL relative references resolve against, or {@code null}. */
    public String baseUrl;
    /** The window size in CSS pixels; zero or less for 1024 by 1000. */
    public int width;
    public int height;
    /** Zero or less for 60 seconds. */
    public long timeoutMillis;
    /** No network, and no file URL with a host name. */
    public boolean offline;
    /** The document as the page's scripts left it, instead of the layout. */
    public boolean dom;
    /** Set from the layout. */
    public int layoutWidth;
    public int layoutHeight;
    /** The renderer memory limit; zero or less for none. */
    public long maxMemoryBytes;
    /** PostScript name to CSS name of the faces whose usage is asked for, or {@code null}. */
    public Map<String, String> fontFaces;
    /** Zero or less for 1, at most 8. */
    public double deviceScale;
    /** The emulated media type, or {@code null} for screen. */
    public String mediaType;
    /** Media types whose style rules apply too, or {@code null}. */
    public String[] additionalMediaTypes;
    /** Canvas content goes into the result as drawing calls instead of an image. */
    public boolean vectorCanvas;
    /** The page's scripts run during the load. */
    public boolean javaScript = true;
}
