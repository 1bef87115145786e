/*
 * Stand-in for the phone and for the JavaScript side of the app (host code, not a test): the start
 * command runs it under Robolectric as a phone would run the app. Bluetooth is on, BLE is present
 * and the Bluetooth permissions are granted; MainActivity is launched; then each line of a calls
 * file (a JSON array) is played:
 *   ["RNBle","connect",{...}]  calls the method through the bridge stand-in, appending a Callback;
 *   ["tracker",{...}]          a tracker comes in range (see Tracker);
 *   ["bluetooth","off"|"on"]   the adapter switches, with the state broadcasts Android sends;
 *   ["wait",7000]              the clock moves on 7000 ms, running what falls due.
 * Callbacks print as "RNBle.METHOD -> [args]" and emitted events as "event NAME {json}".
 */
package com.elrefen.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.elrefen.MainActivity;
import com.elrefen.R;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Phone {
  /** Every line printed, in order. */
  public final List<String> output = new ArrayList<>();
  private Application application;
  private BluetoothAdapter adapter;
  private ReactApplicationContext reactContext;

  /** The start command: mvn -q test -Dtest=Phone -Dcalls=FILE */
  @Test
  public void run() throws Exception {
    launch();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/jobs.calls")))) {
      if (!line.isBlank()) {
        play(line);
      }
    }
  }

  public MainActivity launch() {
    application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    setBlePresent(true);
    adapter = application.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Dialog splash = ShadowDialog.getLatestDialog();
    TextView splashName = splash == null ? null : splash.findViewById(R.id.app_name);
    print("splash " + (splash != null && splash.isShowing() ? "showing" : "not showing")
        + (splashName == null ? "" : " launch_screen \"" + splashName.getText() + "\""));
    reactContext = activity.getReactContext();
    reactContext.setJavaScript((eventName, data) -> print("event " + eventName + " " + data));
    List<String> names = new ArrayList<>();
    for (NativeModule module : reactContext.getNativeModules()) {
      names.add(module.getName());
    }
    print("modules registered " + names);
    return activity;
  }

  public void setBlePresent(boolean present) {
    shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, present);
  }

  /** Plays one line of a calls file, then runs what is due now. */
  public void play(String line) throws JSONException {
    JSONArray call = new JSONArray(line);
    String target = call.getString(0);
    switch (target) {
      case "wait":
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(call.getLong(1)));
        break;
      case "bluetooth":
        switchBluetooth("on".equals(call.getString(1)));
        break;
      case "tracker":
        tracker(call.getJSONObject(1));
        break;
      default:
        String method = call.getString(1);
        JSONArray arguments = new JSONArray();
        for (int i = 2; i < call.length(); i++) {
          arguments.put(call.get(i));
        }
        reactContext.callNativeMethod(target, method, arguments, args -> {
          JSONArray values = new JSONArray();
          for (Object arg : args) {
            values.put(arg instanceof JavaOnlyMap ? ((JavaOnlyMap) arg).toJSON() : arg);
          }
          print(target + "." + method + " -> " + values);
        });
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public Tracker tracker(JSONObject config) throws JSONException {
    return new Tracker(adapter, config);
  }

  private void switchBluetooth(boolean on) {
    int previous = adapter.getState();
    int[] states = on
        ? new int[] {BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
        : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
    for (int state : states) {
      shadowOf(adapter).setState(state);
      application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
          .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
          .putExtra(BluetoothAdapter.EXTRA_STATE, state));
      shadowOf(Looper.getMainLooper()).idle();
      previous = state;
    }
  }

  private void print(String line) {
    output.add(line);
    System.out.println(line);
  }
}
