/*
 * Wraps a result for JavaScript as a map with "data" and "error" keys; the no-argument form sets
 * both keys to null.
 */
package digital.moblab.rnble.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class Response {

    public static WritableMap asJS(String data, Integer error) {
        WritableMap responseObj = Arguments.createMap();

        responseObj.putString("data", data);
        // putInt takes a primitive int, so a null error is unboxed and throws
        // NullPointerException; use asJS() when both fields should be null.
        responseObj.putInt("error", error);

        return responseObj;
    }

    public static WritableMap asJS() {
        WritableMap responseObj = Arguments.createMap();

        responseObj.putNull("data");
        responseObj.putNull("error");

        return responseObj;
    }
}
