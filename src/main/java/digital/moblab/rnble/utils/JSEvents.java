/*
 * Builds the map sent to JavaScript as a log event, pairing the given message with the current
 * epoch time in milliseconds.
 */
package digital.moblab.rnble.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class JSEvents {

    public static WritableMap buildLogObject(String message) {
        WritableMap logEvent = Arguments.createMap();
        logEvent.putString("message", message);
        logEvent.putDouble("timestamp", System.currentTimeMillis());
        return logEvent;
    }
}
