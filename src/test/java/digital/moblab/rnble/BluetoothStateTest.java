/*
 * Drives RNBle's Bluetooth state handling through calls lines: checkState answers, the
 * BluetoothStateUpdated events that follow adapter broadcasts, connect refused while the adapter
 * is off or missing, and the disconnect forced when the adapter switches off.
 */
package digital.moblab.rnble;

import static org.junit.Assert.assertEquals;

import com.elrefen.RunningApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

public class BluetoothStateTest extends RunningApp {
  private static final String UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";

  @Test
  public void startCheckStateAndStateEvents() throws Exception {
    assertEquals("[]", answer("['RNBle','start']"));
    assertEquals(json("[{'state':'POWERED_ON'}]"), answer("['RNBle','checkState']"));

    answer("['bluetooth','off']");
    assertEquals(json("[{'state':'POWERED_OFF'}]"), answer("['RNBle','checkState']"));
    // With the adapter off, connect is answered within the same play with 1010, and no tracker is
    // in range at all.
    assertEquals(json("[{'data':null,'error':1010}]"), connect(UUID, "k1", 5));
    answer("['bluetooth','on']");
    // Off and then on sends two broadcasts each, so there are four events in order, each adapter
    // state given in its POWERING or POWERED form.
    assertEquals(Arrays.asList(json("{'state':'POWERING_OFF'}"), json("{'state':'POWERED_OFF'}"),
        json("{'state':'POWERING_ON'}"), json("{'state':'POWERED_ON'}")), events("BluetoothStateUpdated"));

    // The adapter is still on here, so UNSUPPORTED comes from the missing BLE feature alone.
    phone.setBlePresent(false);
    assertEquals(json("[{'state':'UNSUPPORTED'}]"), answer("['RNBle','checkState']"));
  }

  @Test
  public void turningBluetoothOffDisconnectsTheTracker() throws Exception {
    answer("['RNBle','start']");
    tracker(UUID, 0);
    connect(UUID, "k1", 5);

    answer("['bluetooth','off']");
    assertEquals(Arrays.asList("null"), events("DeviceDisconnected"));
    assertEquals("[false]", answer("['RNBle','isDeviceConnected',null]"));
  }

  @Test
  public void withoutAnAdapterStartAndConnectAnswer3000() throws Exception {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    assertEquals(json("[{'data':null,'error':3000}]"), answer("['RNBle','start']"));
    assertEquals(json("[{'data':null,'error':3000}]"), connect(UUID, "k1", 5));
  }
}
