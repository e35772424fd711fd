// Stand-in for Cordova's native-to-JS message queue.
package org.apache.cordova;

public class NativeToJsMessageQueue {
    /** The next queued script, or null when the queue is empty (it always is here). */
    public String popAndEncodeAsJs() {
        return null;
    }
}
