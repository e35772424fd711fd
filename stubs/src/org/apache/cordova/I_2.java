// Stand-in for Cordova's native-to-JS message queue.
package org.apache.cordova;

import java.util.ArrayDeque;

public class I_2 {
    private final ArrayDeque<String> scripts = new ArrayDeque<>();

    public synchronized void addJavaScript(String statement) {
        scripts.add(statement);
    }

    /** The next queued script, or null when the queue is empty. */
    public synchronized String popAndEncodeAsJs() {
        return scripts.poll();
    }
}
