/*
 * Builds the JSON text for commands. Control and authentication commands go under a "cmdctrl" key;
 * parameter reads and writes go under "starparam" with a GET or SET flag and a paramid. Each
 * method fills an inner object, nests it under one top-level key and returns the result as a
 * string. If JSONObject throws, it returns null instead.
 */
package digital.moblab.rnble.utils;

import org.json.JSONException;
import org.json.JSONObject;

/* Format Commands */
public class Protocol {

    /**
     * The data field is optional, so a null data leaves the "data" key out of the inner object
     * entirely.
     */
    public static String cmdCtrlCommand(int cmd, String data, String user) {
        JSONObject cmdCtrlObj = new JSONObject();
        JSONObject cmdCtrlData = new JSONObject();

        try {
            cmdCtrlData.put("user", user);
            cmdCtrlData.put("cmd", cmd);

            if (data != null) {
                cmdCtrlData.put("data", data);
            }
            cmdCtrlObj.put("cmdctrl", cmdCtrlData);
        } catch (JSONException e) {
            // The stack trace is printed and null is returned, so callers must null-check before
            // writing the result.
            e.printStackTrace();
            return null;
        }

        return cmdCtrlObj.toString();
    }

    public static String readCommand(int paramId, String user) {
        JSONObject starParamObj = new JSONObject();
        JSONObject starParamData = new JSONObject();

        try {
            starParamData.put("user", user);
            starParamData.put("flag", "GET");
            starParamData.put("paramid", paramId);
            starParamObj.put("starparam", starParamData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return starParamObj.toString();
    }

    public static String writeCommand(int paramId, String data, String user) {
        JSONObject starParamObj = new JSONObject();
        JSONObject starParamData = new JSONObject();

        try {
            starParamData.put("user", user);
            starParamData.put("flag", "SET");
            starParamData.put("paramid", paramId);
            // This put is unconditional, unlike in cmdCtrlCommand; with org.json, putting null
            // removes the key, so a null data still gives no "data" field.
            starParamData.put("data", data);
            starParamObj.put("starparam", starParamData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return starParamObj.toString();
    }

    public static String authenticateCommand(String data, String user) {
        JSONObject authenticationObj = new JSONObject();
        JSONObject authenticationData = new JSONObject();

        try {
            // 21 is the AUTHENTICATE code in BleCommands, so the output has the same fields as
            // cmdCtrlCommand(21, data, user).
            authenticationData.put("cmd", 21);
            authenticationData.put("data", data);
            authenticationData.put("user", user);
            authenticationObj.put("cmdctrl", authenticationData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return authenticationObj.toString();
    }
}
