/*
 * Stand-in for a Starlink or GV57 vehicle tracker (a device, not rebuilt), on Robolectric's
 * Bluetooth shadows. It advertises its service UUID to the phone's LE scanner; on each new GATT
 * connection it serves that service with the RX and TX characteristics and the 0x2902 descriptor,
 * then reports the connection (or GATT status 133 for the first failConnects attempts). It reads
 * each chunk written to RX, and answers each "\r\n"-ended request with JSON notified on TX in
 * 20-byte pieces, once notifications are on. Answers come from state the requests change: the auth
 * package it accepts, doors, immobiliser, seat, keyholder tag and behaviour, stored parameters and
 * AT settings. Error codes: 1 auth refused, 2 not authenticated, 3 unknown command, 4 unknown
 * parameter, 5 request not understood.
 */
package com.elrefen.phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tracker {
  static final UUID RX = UUID.fromString("52d8bc41-5e09-11ea-bc55-0242ac130003");
  static final UUID TX = UUID.fromString("52d8bc42-5e09-11ea-bc55-0242ac130003");
  static final UUID NOTIFICATION_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  static final int AUTH_REFUSED = 1;
  static final int NOT_AUTHENTICATED = 2;
  static final int UNKNOWN_COMMAND = 3;
  static final int UNKNOWN_PARAMETER = 4;
  static final int NOT_UNDERSTOOD = 5;
  private static final Pattern AT_SET = Pattern.compile("AT\\+(\\w+)=(.*)");
  private static final Pattern AT_QUERY = Pattern.compile("AT\\+(\\w+)\\?");

  private final Handler radio = new Handler(Looper.getMainLooper());
  private final UUID serviceUuid;
  private final String authPackage;
  private final String address;
  private int failConnects;
  private boolean silent;

  private BluetoothGatt gatt;
  private BluetoothGattCallback app;
  private BluetoothGattCharacteristic tx;
  private final StringBuilder request = new StringBuilder();
  private String user;
  private boolean doorsLocked = true;
  private boolean immobilised;
  private boolean seatLocked = true;
  private String keyholderTag;
  private String keyholderBehaviour;
  private final Map<Integer, String> parameters = new HashMap<>();
  private final Map<String, String> atSettings = new HashMap<>();

  /** Config: serviceUuid, authPackage, failConnects (optional). */
  public Tracker(BluetoothAdapter adapter, JSONObject config) throws JSONException {
    serviceUuid = UUID.fromString(config.getString("serviceUuid"));
    authPackage = config.getString("authPackage");
    failConnects = config.optInt("failConnects");
    address = String.format("%012X", serviceUuid.getLeastSignificantBits() & 0xFFFFFFFFFFFFL)
        .replaceAll("(..)(?!$)", "$1:");
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

    // Advertising data: one AD structure, the complete list of 128-bit service UUIDs.
    ByteBuffer advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
        .put((byte) 17).put((byte) 0x07)
        .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
    // Every scan result from this tracker reports a fixed RSSI of -60 and carries the single
    // timestamp taken when the tracker is made, unlike a real advertiser, whose signal strength
    // and timestamps change from one advertisement to the next.
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -60,
        SystemClock.elapsedRealtimeNanos());
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    scanner.addScanResult(result);
    // A scan already running sees the tracker come in range.
    for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
      for (ScanFilter filter : scan.scanFilters()) {
        if (filter.matches(result)) {
          // A scan already running gets this result only once, here at creation, while a real
          // advertiser keeps advertising, so a matching scan with CALLBACK_TYPE_ALL_MATCHES would
          // keep receiving results.
          scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
          break;
        }
      }
    }
  }

  /** While silent, the tracker reads requests and answers none. */
  public void setSilent(boolean silent) {
    this.silent = silent;
  }

  private void onNewGattConnection(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
    this.gatt = gatt;
    app = shadowGatt.getGattCallback();
    user = null;
    request.setLength(0);

    BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ);
    tx.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_CONFIG,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(rx);
    service.addCharacteristic(tx);
    shadowGatt.addDiscoverableService(service);
    shadowGatt.allowCharacteristicNotification(tx);
    // Link overrides only onConnectionStateChange, onServicesDiscovered, onDescriptorWrite and
    // onCharacteristicWrite and passes each on to the app's callback. Any other callback the
    // shadow GATT invokes, such as onMtuChanged or onCharacteristicRead, lands on
    // BluetoothGattCallback's empty defaults and never reaches the app, whereas a real connection
    // delivers those to the app's callback.
    shadowGatt.setGattCallback(new Link());

    if (failConnects > 0) {
      failConnects--;
      radio.post(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
    } else {
      radio.post(() -> shadowGatt.notifyConnection(address));
    }
  }

  /** Sits between the shadow GATT and the app's callback, to read each chunk the app writes. */
  private class Link extends BluetoothGattCallback {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (RX.equals(characteristic.getUuid())) {
        request.append(new String(characteristic.getValue(), StandardCharsets.UTF_8));
        for (int end; (end = request.indexOf("\r\n")) >= 0; request.delete(0, end + 2)) {
          answer(request.substring(0, end));
        }
      }
      app.onCharacteristicWrite(gatt, characteristic, status);
    }
  }

  private void answer(String text) {
    if (silent) {
      return;
    }
    String reply;
    try {
      reply = reply(new JSONObject(text)).toString();
    } catch (JSONException e) {
      reply = "{\"cmdctrl\":{\"error\":" + NOT_UNDERSTOOD + "}}";
    }
    sendNotification(reply);
  }

  /** Notifies text on TX in 20-byte pieces, as the tracker's radio does. */
  public void sendNotification(String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < bytes.length; i += 20) {
      byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
      radio.post(() -> {
        byte[] config = tx.getDescriptor(NOTIFICATION_CONFIG).getValue();
        if (shadowOf(gatt).isConnected() && Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
          tx.setValue(piece);
          app.onCharacteristicChanged(gatt, tx, piece);
        }
      });
    }
  }

  private JSONObject reply(JSONObject request) throws JSONException {
    JSONObject command = request.optJSONObject("cmdctrl");
    if (command != null) {
      return wrap("cmdctrl", command(command));
    }
    JSONObject parameter = request.optJSONObject("starparam");
    if (parameter != null) {
      return wrap("starparam", parameter(parameter));
    }
    throw new JSONException("neither cmdctrl nor starparam");
  }

  private JSONObject command(JSONObject command) throws JSONException {
    int code = command.optInt("cmd");
    String data = command.isNull("data") ? null : command.optString("data");
    JSONObject answer = new JSONObject().put("cmd", code);
    if (code == 21) {
      user = authPackage.equals(data) ? command.optString("user") : null;
      return error(answer, user == null ? AUTH_REFUSED : 0);
    }
    if (user == null || !user.equals(command.optString("user"))) {
      return error(answer, NOT_AUTHENTICATED);
    }
    switch (code) {
      case 1: doorsLocked = false; break;
      case 2: doorsLocked = true; break;
      case 5: immobilised = true; break;
      case 6: immobilised = false; break;
      case 7: case 26: break; // reset and clear: acknowledged, no state of theirs is kept here
      case 22: keyholderTag = data; break;
      case 23: answer.put("data", new JSONObject().put("doors", doorsLocked ? "locked" : "unlocked")
          .put("immobilised", immobilised).put("seat", seatLocked ? "locked" : "unlocked")
          .put("keyholderTag", keyholderTag == null ? JSONObject.NULL : keyholderTag)
          .put("keyholderBehaviour", keyholderBehaviour == null ? JSONObject.NULL : keyholderBehaviour));
        break;
      case 24: answer.put("data", keyholderTag != null); break;
      case 25: keyholderBehaviour = data; break;
      case 27: seatLocked = false; break;
      case 28: answer.put("data", new JSONObject()); break; // no CAN bus is wired to the stand-in
      case 29: answer.put("data", atCommand(data == null ? "" : data.trim())); break;
      default: return error(answer, UNKNOWN_COMMAND);
    }
    return error(answer, 0);
  }

  /** AT+NAME=VALUE stores a setting ("OK"); AT+NAME? reads it back ("+NAME: VALUE"). */
  private String atCommand(String text) {
    Matcher set = AT_SET.matcher(text);
    if (set.matches()) {
      atSettings.put(set.group(1), set.group(2));
      return "OK";
    }
    Matcher query = AT_QUERY.matcher(text);
    if (query.matches() && atSettings.containsKey(query.group(1))) {
      return "+" + query.group(1) + ": " + atSettings.get(query.group(1));
    }
    return "ERROR";
  }

  private JSONObject parameter(JSONObject parameter) throws JSONException {
    int id = parameter.optInt("paramid");
    String flag = parameter.optString("flag");
    JSONObject answer = new JSONObject().put("paramid", id).put("flag", flag);
    if (user == null || !user.equals(parameter.optString("user"))) {
      return error(answer, NOT_AUTHENTICATED);
    }
    if ("SET".equals(flag)) {
      parameters.put(id, parameter.optString("data"));
      return error(answer.put("data", parameters.get(id)), 0);
    }
    if ("GET".equals(flag) && parameters.containsKey(id)) {
      return error(answer.put("data", parameters.get(id)), 0);
    }
    return error(answer, "GET".equals(flag) ? UNKNOWN_PARAMETER : NOT_UNDERSTOOD);
  }

  private static JSONObject error(JSONObject answer, int error) throws JSONException {
    return answer.put("error", error);
  }

  private static JSONObject wrap(String name, JSONObject body) throws JSONException {
    return new JSONObject().put(name, body);
  }
}
