// Stand-in for the Crosswalk web runtime (a renderer, not rebuilt here): the console callback
// that XWalkView passes on from its WebChromeClient.
package org.xwalk.core;

public class XWalkUIClient {
    /** The levels of android.webkit.ConsoleMessage.MessageLevel, under the same names. */
    public enum ConsoleMessageType {
        TIP, LOG, WARNING, ERROR, DEBUG
    }

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
        return false;
    }
}
