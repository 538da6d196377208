/*
 * Callbacks for one changed code file, or for a path-to-code map of many files.
 */
package info.quavilor.server.services.listeners;

import java.util.Map;

public interface CodeUpdateListener {

    void codeUpdate(String path, String code);

    void codeUpdates(Map<String, String> files);

}
