package com.elrefen;

import com.elrefen.phone.Phone;
import com.elrefen.phone.Tracker;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Launches the app on the phone stand-in; calls are calls-file lines written with single quotes. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
  protected final Phone phone = new Phone();
  protected MainActivity activity;

  @Before
  public void launch() {
    activity = phone.launch();
  }

  /** Plays the line and returns the arguments its callback got, or null when none came yet. */
  protected String answer(String line) throws JSONException {
    int from = phone.output.size();
    phone.play(json(line));
    String answer = null;
    for (String printed : phone.output.subList(from, phone.output.size())) {
      if (printed.startsWith("RNBle.")) {
        answer = printed.substring(printed.indexOf(" -> ") + 4);
      }
    }
    return answer;
  }

  /** JSON text written with single quotes. */
  protected static String json(String singleQuoted) {
    return singleQuoted.replace('\'', '"');
  }

  protected List<String> events(String name) {
    List<String> events = new ArrayList<>();
    for (String printed : phone.output) {
      if (printed.startsWith("event " + name + " ")) {
        events.add(printed.substring(name.length() + 7));
      }
    }
    return events;
  }

  protected Tracker tracker(String serviceUuid, int failConnects) throws JSONException {
    return phone.tracker(new JSONObject("{'serviceUuid':'" + serviceUuid + "','authPackage':'k1','failConnects':"
        + failConnects + "}"));
  }

  protected String connect(String bleUuid, String authPackage, int hwType) throws JSONException {
    return answer("['RNBle','connect',{'bleUuid':'" + bleUuid + "','userId':'u1','authPackage':'" + authPackage
        + "','hwType':" + hwType + "}]");
  }
}
