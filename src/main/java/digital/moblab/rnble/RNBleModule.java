/*
 * Exposes Bluetooth LE control to JavaScript as the module RNBle. Start registers a receiver for
 * adapter state changes, and connect validates its parameters and stores them in fields. Scan then
 * looks for a device advertising the stored service UUID, and the first result stops the scan. The
 * found device is wrapped in a StarlinkDevice or GV57Device, which receives the stored parameters
 * and the pending connect callback. The pending connect callback lives in one field, which is
 * cleared when it is handed on or answered so the timeout can tell whether it is still waiting.
 * Command, memory and disconnect calls reach bleDevice only while isDeviceConnected holds.
 */
package digital.moblab.rnble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import digital.moblab.rnble.devices.DefaultDevice;
import digital.moblab.rnble.devices.GV57Device;
import digital.moblab.rnble.devices.StarlinkDevice;
import digital.moblab.rnble.interfaces.Constants;
import digital.moblab.rnble.interfaces.Constants.ErrorCodes;
import digital.moblab.rnble.interfaces.Constants.HwTypes;
import digital.moblab.rnble.utils.JSEvents;
import digital.moblab.rnble.utils.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public class RNBleModule extends ReactContextBaseJavaModule {

  // CONFIG
  public static final String LOG_TAG = "RNBleManager";
  // INITIALIZATION
  private final ReactApplicationContext reactContext;
  /**
   * Same object as reactContext; used for system services, the package manager and receiver
   * registration.
   */
  private final Context context;
  /**
   * Filled lazily by the getters below. The scan callback reads bluetoothManager directly, so
   * getBluetoothAdapter must have run before a scan starts.
   */
  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothLeScanner bluetoothLeScanner;

  // BLE PARAMS
  private String bleUuid;
  /**
   * Set only by connect, after every check passes. They are read later to build the scan filter,
   * to match a UUID in isDeviceConnected, and when processScanResult hands them to the device.
   */
  private String userId;
  private String authPackage;
  private int hwType;

  // BLE DEVICE
  private Callback connectCallback;
  /**
   * connectCallback is held from the start of a scan until the scan fails, times out or a device
   * takes it. disconnectionCallback is held only until disconnectDevice passes it on.
   */
  private Callback disconnectionCallback;
  /**
   * Null when no device has been found. Any caller can replace it through setBleDevice.
   */
  private DefaultDevice bleDevice;

  /**
   * Logs only to Logcat here; no Logs event is sent to JavaScript.
   */
  public RNBleModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.context = reactContext;
    log("BleManager created", false);
  }

  /**
   * Caches the adapter on first use; it stays null on hardware without Bluetooth, which start,
   * scan and checkState each check for.
   */
  private BluetoothAdapter getBluetoothAdapter() {
    if (bluetoothAdapter == null) {
      bluetoothAdapter = getBluetoothManager().getAdapter();
    }
    return bluetoothAdapter;
  }

  private BluetoothManager getBluetoothManager() {
    if (bluetoothManager == null) {
      bluetoothManager = context.getSystemService(BluetoothManager.class);
    }
    return bluetoothManager;
  }

  /**
   * Uses the cached adapter field, so it returns null until getBluetoothAdapter has run or while
   * the adapter is off. Once a scanner is obtained it is kept.
   */
  private BluetoothLeScanner getBluetoothLeScanner() {
    if (bluetoothLeScanner == null) {
      if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
      }
    }
    return bluetoothLeScanner;
  }

  @Nonnull
  @Override
  public String getName() {
    return "RNBle";
  }

  /**
   * Sends an event to JavaScript through the device event emitter; log and the state receiver use
   * this path.
   */
  public void sendEvent(String eventName, WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  public void log(String log) {
    Log.d(LOG_TAG, log);
    sendEvent("Logs", JSEvents.buildLogObject(log));
  }
  /**
   * Same as log(String), except the Logs event is sent only when sendEvent is true.
   */
  public void log(String log, boolean sendEvent) {
    Log.d(LOG_TAG, log);
    if(sendEvent)
      sendEvent("Logs", JSEvents.buildLogObject(log));
  }

  /**
   * Answers BLE_STACK_ERROR when there is no adapter. Otherwise it registers mReceiver and invokes
   * the callback with no arguments as success.
   */
  @ReactMethod
  public void start(Callback callback) {
    log("Initializing RNBleModule...");
    BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
    if (bluetoothAdapter == null) {
      callback.invoke(Response.asJS(null, ErrorCodes.BLE_STACK_ERROR));
      return;
    }
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    // A repeated start replaces the earlier registration instead of adding a second one.
    try {
      context.unregisterReceiver(mReceiver);
    } catch (IllegalArgumentException e) {
      // Not registered yet.
    }
    // The export flag is passed only when both the device and the app's target are Android 14 or
    // later; every other combination uses the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(mReceiver, filter);
    }
    callback.invoke();
  }

  /**
   * With a null uuid, this reports whether any device is connected. Otherwise it reports true only
   * for a connected device whose UUID equals the argument, e.g. stored "A" with argument "B" gives
   * false.
   */
  @ReactMethod
  public void isDeviceConnected(String uuid, Callback callback) {
    if (uuid == null) {
      callback.invoke(isDeviceConnected());
      return;
    }

    if (bleDevice == null || !bleDevice.isConnected()) {
      callback.invoke(false);
      return;
    }

    callback.invoke(bleUuid.equals(uuid));
  }

  /**
   * Called by JavaScript's NativeEventEmitter; events are emitted whether or not listeners are
   * counted, so nothing is stored.
   */
  @ReactMethod
  public void addListener(String type) {}

  @ReactMethod
  public void removeListeners(Integer count) {}

  /**
   * The checks run in order: already connected, then bleUuid, userId and authPackage present, then
   * hwType. The first failure answers with its error code and stops.
   */
  @ReactMethod
  public void connect(ReadableMap data, Callback connectCallback) {
    if (isDeviceConnected()) {
      connectCallback.invoke(Response.asJS(null, ErrorCodes.DEVICE_ALREADY_CONNECTED));
      return;
    }
    String bleUuid = data.getString("bleUuid");
    String userId = data.getString("userId");
    String authPackage = data.getString("authPackage");
    int hwType = data.getInt("hwType");

    if (bleUuid == null) {
      connectCallback.invoke(Response.asJS(null, ErrorCodes.EMPTY_BLE_UUID));
      return;
    }

    if (userId == null) {
      connectCallback.invoke(Response.asJS(null, ErrorCodes.EMPTY_USER_ID));
      return;
    }

    if (authPackage == null) {
      connectCallback.invoke(Response.asJS(null, ErrorCodes.EMPTY_AUTH_PACKAGE));
      return;
    }

    // Only the two hardware types handled in processScanResult are accepted.
    if (hwType != HwTypes.STARLINK && hwType != HwTypes.GV57) {
      connectCallback.invoke(Response.asJS(null, ErrorCodes.INVALID_HW_TYPE));
      return;
    }

    // Stored only after every check passes, so a rejected call leaves the previous values in
    // place.
    this.bleUuid = bleUuid;
    this.userId = userId;
    this.authPackage = authPackage;
    this.hwType = hwType;

    this.scan(connectCallback);
  }

  @ReactMethod
  public void disconnect(Callback disconnectionCallback) {
    log("Disconnecting");
    if (!isDeviceConnected()) {
      disconnectionCallback.invoke(Response.asJS(null, ErrorCodes.NO_DEVICE_CONNECTED));
      return;
    }
    // Kept so that disconnectDevice can pass it to the device, which answers it.
    this.disconnectionCallback = disconnectionCallback;
    this.disconnectDevice();
  }

  @ReactMethod
  public void sendCommand(int commandCode, String command, Callback callback) {
    if (!isDeviceConnected()) {
      callback.invoke(Response.asJS(null, ErrorCodes.NO_DEVICE_CONNECTED));
      return;
    }
    bleDevice.sendCommand(commandCode, command, callback);
  }

  @ReactMethod
  public void sendRawCommand(String command, Callback callback) {
    if (!isDeviceConnected()) {
      callback.invoke(Response.asJS(null, ErrorCodes.NO_DEVICE_CONNECTED));
      return;
    }
    if (command == null) {
      callback.invoke(Response.asJS(null, ErrorCodes.INVALID_COMMAND));
      return;
    }
    bleDevice.sendRawCommand(command, callback);
  }

  @ReactMethod
  public void writeOnMemory(int param, String data, Callback callback) {
    log("Writing param " + param + ", data = " + data);
    if (!isDeviceConnected()) {
      callback.invoke(Response.asJS(null, ErrorCodes.NO_DEVICE_CONNECTED));
      return;
    }
    // Addresses must be positive: 0 or -3 is answered with INVALID_MEMORY_ADDRESS, while 5 goes to
    // the device.
    if (param <= 0) {
      callback.invoke(Response.asJS(null, ErrorCodes.INVALID_MEMORY_ADDRESS));
      return;
    }
    bleDevice.writeAddress(param, data, callback);
  }

  @ReactMethod
  public void readMemory(int param, Callback callback) {
    log("Reading param " + param);
    if (!isDeviceConnected()) {
      callback.invoke(Response.asJS(null, ErrorCodes.NO_DEVICE_CONNECTED));
      return;
    }
    if (param <= 0) {
      callback.invoke(Response.asJS(null, ErrorCodes.INVALID_MEMORY_ADDRESS));
      return;
    }
    bleDevice.readAddress(param, callback);
  }

  /**
   * UNSUPPORTED takes precedence over the adapter state. Only STATE_ON gives POWERED_ON; any other
   * state, or a missing adapter, leaves POWERED_OFF.
   */
  @ReactMethod
  public void checkState(Callback callback) {
    BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

    boolean isBleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

    String state = "POWERED_OFF";
    if(!isBleSupported) {
      state = "UNSUPPORTED";
    } else if (bluetoothAdapter != null) {
      switch (bluetoothAdapter.getState()) {
        case BluetoothAdapter.STATE_ON:
          state = "POWERED_ON";
          break;
        case BluetoothAdapter.STATE_OFF:
        case BluetoothAdapter.STATE_TURNING_OFF:
        case BluetoothAdapter.STATE_TURNING_ON:
      }
    }
    log("Bluetooth state = " + state);
    WritableMap params = Arguments.createMap();
    params.putString("state", state);
    callback.invoke(params);
  }

  /**
   * Scanning is filtered by service UUID, and the first result stops the scan, so at most one
   * device is processed per scan.
   */
  private final ScanCallback leScanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);
      try {
        bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(leScanCallback);
        processScanResult(result.getDevice());
      } catch (SecurityException e) {
        e.printStackTrace();
      }
    }
    @Override
    public void onScanFailed(int errorCode) {
      super.onScanFailed(errorCode);
      // Answers the pending connect with SCANNING_FAILED and clears the field, so the timeout then
      // does nothing.
      connectCallback.invoke(Response.asJS(null, ErrorCodes.SCANNING_FAILED));
      connectCallback = null;
    }
  };

  /**
   * Picks the device class from the hwType stored by connect. The pending callback goes to the
   * device, and clearing the field afterwards keeps the timeout from also answering
   * DEVICE_NOT_FOUND.
   */
  private void processScanResult(BluetoothDevice device) {
    log("Found device = " + device.getAddress());
    if (this.hwType == HwTypes.STARLINK) {
      bleDevice = new StarlinkDevice(context, device, this);
    }
    if (this.hwType == HwTypes.GV57) {
      bleDevice = new GV57Device(context, device, this);
    }

    bleDevice.connect(this.bleUuid, this.authPackage, this.userId, this.hwType, this.connectCallback);
    this.connectCallback = null;
  }

  /**
   * Answers BLE_STACK_ERROR, BLUETOOTH_DISABLED or SCANNING_IN_PROGRESS before any scan state is
   * set.
   */
  public void scan(Callback connectCallback) {
    try {
      BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
      if (bluetoothAdapter == null) {
        connectCallback.invoke(Response.asJS(null, ErrorCodes.BLE_STACK_ERROR));
        return;
      }
      if (!getBluetoothAdapter().isEnabled()) {
        connectCallback.invoke(Response.asJS(null, ErrorCodes.BLUETOOTH_DISABLED));
        return;
      }
      if (getBluetoothAdapter().isDiscovering()) {
        connectCallback.invoke(Response.asJS(null, ErrorCodes.SCANNING_IN_PROGRESS));
        return;
      }

      // Stored before the scan starts so that the result, failure and timeout handlers all find
      // it.
      this.connectCallback = connectCallback;

      BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();


      ScanSettings scanSettings = new ScanSettings.Builder()
              .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
              .build();

      List<ScanFilter> scanFilters = new ArrayList<>();
      // UUID.fromString throws on anything but a UUID string, which is answered with 1000 below.
      ScanFilter filter = new ScanFilter.Builder()
              .setServiceUuid(new ParcelUuid(UUID.fromString(this.bleUuid)))
              .build();
      scanFilters.add(filter);

      // Stop the scan after 10 seconds, unless it already ended: a later connect has its own timer.
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        // The identity check means the timer acts only if this same callback is still pending. If
        // a device took it, the field is null; if a later connect replaced it, the field holds a
        // different callback. In either case the timer does nothing.
        if (this.connectCallback == connectCallback && getBluetoothAdapter().getState() == BluetoothAdapter.STATE_ON) {
          log("Stopping scan");
          bluetoothLeScanner.stopScan(leScanCallback);
        }
        if (this.connectCallback == connectCallback) {
          this.connectCallback.invoke(Response.asJS(null, ErrorCodes.DEVICE_NOT_FOUND));
          this.connectCallback = null;
        }
      }, Constants.BLE_SCAN_TIMEOUT);

      log("Scanning for device = " + this.bleUuid);
      bluetoothLeScanner.startScan(scanFilters, scanSettings, leScanCallback);
    } catch (SecurityException e) {
      e.printStackTrace();
      connectCallback.invoke(Response.asJS(null, ErrorCodes.PERMISSIONS_NOT_GRANTED));
    } catch (IllegalArgumentException e) {
      // A malformed bleUuid makes filter building throw before the timer is posted. The field is
      // cleared and the caller gets EMPTY_BLE_UUID.
      this.connectCallback = null;
      connectCallback.invoke(Response.asJS(null, ErrorCodes.EMPTY_BLE_UUID));
    }
  }

  /**
   * Maps each adapter state to a string and emits BluetoothStateUpdated; an unlisted state gives
   * an empty string. When turning off it asks the device to disconnect, while fully off it only
   * drops the device reference.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        String stateString = "";
        switch (state) {
          case BluetoothAdapter.STATE_OFF:
            stateString = "POWERED_OFF";
            RNBleModule.this.clearDevice();
            break;
          case BluetoothAdapter.STATE_TURNING_OFF:
            stateString = "POWERING_OFF";
            RNBleModule.this.disconnectDevice();
            break;
          case BluetoothAdapter.STATE_ON:
            stateString = "POWERED_ON";
            break;
          case BluetoothAdapter.STATE_TURNING_ON:
            stateString = "POWERING_ON";
            break;
        }

        RNBleModule.this.log("Bluetooth state changed to " + stateString);
        WritableMap params = Arguments.createMap();
        params.putString("state", stateString);
        sendEvent("BluetoothStateUpdated", params);
      }
    }
  };

  /**
   * True only when a device exists and reports itself connected; the command, memory, disconnect
   * and connect guards all use this.
   */
  public boolean isDeviceConnected() {
    return bleDevice != null && bleDevice.isConnected();
  }

  public void setBleDevice(DefaultDevice device) {
    bleDevice = device;
  }

  private void clearDevice() {
    if (bleDevice != null)
      bleDevice = null;
  }

  /**
   * Does nothing unless a device is connected. When triggered by the state receiver, the passed
   * callback may be null. Both the callback and the device are cleared afterwards, so a later
   * connect starts fresh.
   */
  private void disconnectDevice() {
    if (isDeviceConnected()) {
      bleDevice.disconnect(disconnectionCallback);
      disconnectionCallback = null;
      bleDevice = null;
    }
  }

}
