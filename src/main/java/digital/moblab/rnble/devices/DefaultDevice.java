/*
 * Base GATT callback for a single BLE device. It owns the GATT client, the service and the RX/TX
 * characteristics that subclasses fill in, and one pending JavaScript callback shared by every
 * request. connect stores the session parameters and opens the client; onConnectionStateChange
 * starts service discovery when the link comes up, and when the link drops it closes the client
 * and either retries or answers the pending callback. Request methods here only record their
 * callback and advance transactionId, leaving payloads to subclasses, which parse replies with
 * getCharacteristicResponseObject and buildResultObject and answer through invokeCallback.
 */
package digital.moblab.rnble.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;

import digital.moblab.rnble.RNBleModule;
import digital.moblab.rnble.interfaces.Constants.ErrorCodes;
import digital.moblab.rnble.utils.Response;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultDevice extends BluetoothGattCallback {
    protected final BluetoothDevice bleDevice;
    protected BluetoothGatt bleGatt;
    protected BluetoothGattService bleGattService;
    protected BluetoothGattCharacteristic bleCharacteristicRX;
    protected BluetoothGattCharacteristic bleCharacteristicTX;
    protected final RNBleModule baseModule;
    protected String bleUuid;
    protected String authPackage;
    protected String userId;
    protected int hwType;
    protected Callback currentCallback;
    protected boolean isConnected = false;
    /**
     * Advanced by connect, disconnect and every request method. Subclass timers compare it with
     * the value they captured when armed, so a timer ignores any request that has since been
     * superseded.
     */
    protected int transactionId;
    private final Context context;
    private int reconnectAttempts = 0;

    public DefaultDevice(Context context, BluetoothDevice bleDevice, RNBleModule baseModule) {
        this.bleDevice = bleDevice;
        this.context = context;
        this.baseModule = baseModule;
    }

    protected void log(String message) {
        this.baseModule.log(message);
    }

    protected void log(String message, boolean sendEvent) {
        this.baseModule.log(message, sendEvent);
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public BluetoothDevice getBleDevice() {
        return this.bleDevice;
    }

    /**
     * Ignored while connected, in which case the callback is neither stored nor answered. The
     * parameters are kept so the retry in onConnectionStateChange can call connect again with the
     * same values.
     */
    public void connect(String bleUuid, String authPackage, String userId, int hwType, Callback callback) {
        if (!this.isConnected) {
            transactionId++;

            this.bleUuid = bleUuid;
            this.authPackage = authPackage;
            this.userId = userId;
            this.hwType = hwType;
            this.currentCallback = callback;

            this.bleGatt = getBleDevice().connectGatt(this.context, false, this);
        }
    }

    /**
     * The callback is answered by onConnectionStateChange once the link goes down, at once when no
     * client is left because the link is already down, or right away with 3000 if disconnect throws.
     */
    public void disconnect(Callback callback) {
        this.currentCallback = callback;
        transactionId++;
        // Runs before the client is touched, so the module is given null even if disconnect throws
        // or no client exists.
        this.baseModule.setBleDevice(null);
        if (this.bleGatt != null) {
            try {
                this.bleGatt.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                this.invokeCallback(Response.asJS(null, ErrorCodes.BLE_STACK_ERROR));
            }
        } else {
            this.invokeCallback(Response.asJS());
        }
    }

    /**
     * Subclasses call this first and then build and write their payload. Advancing transactionId
     * here makes any timer armed by an earlier request stale.
     */
    public void sendCommand(int command, String message, Callback callback) {
        this.currentCallback = callback;
        transactionId++;
    }

    public void sendRawCommand(String message, Callback callback) {
        this.currentCallback = callback;
        transactionId++;
    }

    public void readAddress(int address, Callback callback) {
        this.currentCallback = callback;
        transactionId++;
    }

    public void writeAddress(int address, String message, Callback callback) {
        this.currentCallback = callback;
        transactionId++;
    }

    /**
     * Returns null for a null update and for text that is not JSON. In the second case the
     * callback has already been answered with RESPONSE_PARSING_ERROR and cleared, which callers
     * detect by finding currentCallback null.
     */
    protected JSONObject getCharacteristicResponseObject(String update) {
        JSONObject responseObject = null;

        if (update != null) {
            try {
                responseObject = new JSONObject(update);
            } catch (JSONException e) {
                e.printStackTrace();
                invokeCallback(Response.asJS(null, ErrorCodes.RESPONSE_PARSING_ERROR));
            }
        }

        return responseObject;
    }

    /**
     * The two keys are checked in turn, so starparam wins when both are present, and null comes
     * back when neither is. A missing error reads as 0 through optInt, and data of any JSON type
     * is passed on as text: for example, {"cmdctrl":{"data":7}} gives data "7" and error 0.
     */
    protected WritableMap buildResultObject(final JSONObject responseObject) {
        WritableMap resultObj = null;

        try {
            if (responseObject.optJSONObject("cmdctrl") != null) {
                JSONObject subResponseObject = responseObject.getJSONObject("cmdctrl");

                Object respDataObj = subResponseObject.opt("data");
                String respData = respDataObj != null ? respDataObj.toString() : null;
                Integer error = subResponseObject.optInt("error");

                resultObj = Response.asJS(respData, error);
            }

            if (responseObject.optJSONObject("starparam") != null) {
                JSONObject subResponseObject = responseObject.getJSONObject("starparam");

                Object respDataObj = subResponseObject.opt("data");
                String respData = respDataObj != null ? respDataObj.toString() : null;
                Integer error = subResponseObject.optInt("error");

                resultObj = Response.asJS(respData, error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            invokeCallback(Response.asJS(null, ErrorCodes.RESPONSE_PARSING_ERROR));
        }

        return resultObj;
    }

    /**
     * Emptying the slot makes each callback one-shot, so a reply or timer that arrives afterwards
     * finds nothing to invoke.
     */
    protected void invokeCallback(WritableMap message) {
        if (this.currentCallback != null) {
            this.currentCallback.invoke(message);
        }
        this.currentCallback = null;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        log("Ble connection state changed to state = " + newState + ", status = " + status);

        this.bleGatt = gatt;

        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            this.isConnected = true;
            this.reconnectAttempts = 0;

            // Discovery runs from the main looper, and its result reaches the subclass's
            // onServicesDiscovered. A NullPointerException here answers the pending callback with
            // BLE_STACK_ERROR.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    gatt.discoverServices();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    this.invokeCallback(Response.asJS(null, ErrorCodes.BLE_STACK_ERROR));
                }
            });
        }

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.bleGatt.close();
            this.bleGatt = null;
            this.isConnected = false;

            // Status 133 is a generic GATT error; retry the connection a few times
            if (status == 133 && this.reconnectAttempts < 3) {
                // Counts 0, 1 and 2 lead to a retry, so a link failing with 133 is tried at most
                // three more times. Each retry carries the pending callback over, so it is
                // answered only after the retries end.
                this.log("Reconnect, attempt nº " + (this.reconnectAttempts+1));
                this.reconnectAttempts++;
                this.connect(this.bleUuid, this.authPackage, this.userId, this.hwType, currentCallback);
            } else {
                // Without a retry, the pending callback, whether it came from connect or
                // disconnect, gets a plain success response before the DeviceDisconnected event is
                // sent.
                invokeCallback(Response.asJS());
                this.baseModule.sendEvent("DeviceDisconnected", null);
            }
        }
    }

    // UUID of the Client Characteristic Configuration descriptor (0x2902)
    protected UUID clientCharacteristicConfigUuid() {
        final long MSB = 0x0000290200001000L;
        final long LSB = 0x800000805F9B34FBL;
        return new UUID(MSB, LSB);
    }
}
