/*
 * Checks one launch, run by RunningApp before the test: the splash dialog is up and shows the
 * app_name text "Wali", and the name RNBle resolves to an RNBleModule from MainApplication's
 * packages.
 */
package com.elrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import digital.moblab.rnble.RNBleModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends RunningApp {
  @Test
  public void launchShowsTheSplashAndRegistersRNBleFromTheApplicationsPackages() {
    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    assertEquals("Wali", ((TextView) splash.findViewById(R.id.app_name)).getText().toString());
    assertTrue(activity.getReactContext().getNativeModule("RNBle") instanceof RNBleModule);
  }
}
