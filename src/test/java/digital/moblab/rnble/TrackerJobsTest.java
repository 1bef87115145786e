/*
 * Plays RNBle calls against trackers that answer over GATT and checks each callback's exact error
 * code: connect's checks, auth, GATT retries, the 10-second scan timeout, commands, raw AT and
 * memory calls per hwType, and the 6-second reply timeout. RunningApp.tracker makes trackers that
 * accept auth package k1. answer returns only the last RNBle callback printed during one play, so
 * null means the call is still pending.
 */
package digital.moblab.rnble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrefen.RunningApp;
import com.elrefen.phone.Tracker;

import org.junit.Test;

import java.util.Arrays;

public class TrackerJobsTest extends RunningApp {
  private static final String STARLINK = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
  private static final String GV57 = "0000abcd-0000-1000-8000-00805f9b34fb";
  private static final String ABSENT = "0000ffff-0000-1000-8000-00805f9b34fb";
  private static final String OK = json("[{'data':null,'error':0}]");

  private static String error(int code) {
    return json("[{'data':null,'error':" + code + "}]");
  }

  @Test
  public void connectAnswersWithTheTrackersReplyToAuthForEachHwType() throws Exception {
    tracker(STARLINK, 0);
    tracker(GV57, 0);
    assertEquals(OK, connect(STARLINK, "k1", 5));
    answer("['RNBle','disconnect']");
    // The disconnect is needed first, since a connect while a link is up answers 1005; hwType 6
    // goes with the GV57 advertiser as 5 goes with STARLINK.
    assertEquals(OK, connect(GV57, "k1", 6));
    assertTrue(events("Logs").toString().contains("Initialized Starlink device"));
    assertTrue(events("Logs").toString().contains("Initialized GV57 device"));
  }

  @Test
  public void isDeviceConnected() throws Exception {
    tracker(STARLINK, 0);
    assertEquals("[false]", answer("['RNBle','isDeviceConnected',null]"));
    connect(STARLINK, "k1", 5);
    assertEquals("[true]", answer("['RNBle','isDeviceConnected',null]"));
    assertEquals("[true]", answer("['RNBle','isDeviceConnected','" + STARLINK + "']"));
    assertEquals("[false]", answer("['RNBle','isDeviceConnected','" + GV57 + "']"));
  }

  @Test
  public void sendCommandChangesStateAndGetCurrentStatusReportsIt() throws Exception {
    tracker(STARLINK, 0);
    connect(STARLINK, "k1", 5);
    assertEquals(OK, answer("['RNBle','sendCommand',1,null]"));
    assertEquals(OK, answer("['RNBle','sendCommand',22,'TAG-7']"));
    String status = answer("['RNBle','sendCommand',23,null]");
    // Status arrives as a JSON string inside data, so its quotes print backslash-escaped, and the
    // expected text is escaped to match.
    assertTrue(status, status.contains(json("\\'doors\\':\\'unlocked\\'")));
    assertTrue(status, status.contains(json("\\'keyholderTag\\':\\'TAG-7\\'")));
  }

  @Test
  public void sendRawCommandOnGV57() throws Exception {
    tracker(GV57, 0);
    connect(GV57, "k1", 6);
    assertEquals(json("[{'data':'OK','error':0}]"), answer("['RNBle','sendRawCommand','AT+GTRTO=gv57,1']"));
    assertEquals(json("[{'data':'+GTRTO: gv57,1','error':0}]"), answer("['RNBle','sendRawCommand','AT+GTRTO?']"));
  }

  @Test
  public void writeOnMemoryThenReadMemoryOnStarlink() throws Exception {
    tracker(STARLINK, 0);
    connect(STARLINK, "k1", 5);
    assertEquals(json("[{'data':'60','error':0}]"), answer("['RNBle','writeOnMemory',101,'60']"));
    assertEquals(json("[{'data':'60','error':0}]"), answer("['RNBle','readMemory',101]"));
    // Parameter 102 was never written, so the tracker itself answers error 4, its
    // unknown-parameter code, and the module passes it through.
    assertEquals(json("[{'data':null,'error':4}]"), answer("['RNBle','readMemory',102]"));
  }

  @Test
  public void disconnectAnswersThenEmitsDeviceDisconnected() throws Exception {
    tracker(STARLINK, 0);
    connect(STARLINK, "k1", 5);
    // Disconnect answers with a null error rather than the 0 in OK, and a DeviceDisconnected event
    // with a null payload follows.
    assertEquals(json("[{'data':null,'error':null}]"), answer("['RNBle','disconnect']"));
    assertEquals(Arrays.asList("null"), events("DeviceDisconnected"));
    assertEquals("[false]", answer("['RNBle','isDeviceConnected',null]"));
  }

  @Test
  public void connectRefusesBadParametersAndASecondConnection() throws Exception {
    // Each missing field has its own code: bleUuid 1000, userId 1003, authPackage 1002. hwType 0
    // gets 1001 and the bleUuid 'tracker-1' also gets 1000, all answered with no tracker in range.
    assertEquals(error(1000), answer("['RNBle','connect',{'userId':'u1','authPackage':'k1','hwType':5}]"));
    assertEquals(error(1003), answer("['RNBle','connect',{'bleUuid':'" + STARLINK + "','authPackage':'k1','hwType':5}]"));
    assertEquals(error(1002), answer("['RNBle','connect',{'bleUuid':'" + STARLINK + "','userId':'u1','hwType':5}]"));
    assertEquals(error(1001), connect(STARLINK, "k1", 0));
    assertEquals(error(1000), connect("tracker-1", "k1", 5));
    tracker(STARLINK, 0);
    assertEquals(error(1001), connect(STARLINK, "k1", 7));
    connect(STARLINK, "k1", 5);
    assertEquals(error(1005), connect(STARLINK, "k1", 5));
  }

  @Test
  public void connectAnswers1009WhenNoTrackerIsFoundIn10Seconds() throws Exception {
    // No tracker advertises yet, so connect stays unanswered: nothing after 9999 ms, and the 1 ms
    // more that reaches 10000 ms brings 1009.
    assertNull(connect(STARLINK, "k1", 5));
    assertNull(answer("['wait',9999]"));
    assertEquals(error(1009), answer("['wait',1]"));

    // An earlier connect's timer neither ends this scan nor answers it.
    tracker(STARLINK, 0);
    connect(STARLINK, "k1", 5);
    answer("['RNBle','disconnect']");
    answer("['wait',5000]");
    // This scan starts 5000 ms after the earlier connect; had that connect's timer still been live
    // it would fire 5000 ms in, yet the answer comes only at this scan's own 10000 ms.
    assertNull(connect(ABSENT, "k1", 5));
    assertNull(answer("['wait',9999]"));
    assertEquals(error(1009), answer("['wait',1]"));

    // Nor does the device left behind by a link that failed for good.
    tracker(GV57, 4);
    // With four forced failures this connect fails for good, and its answer is not checked here.
    connect(GV57, "k1", 6);
    assertNull(connect(ABSENT, "k1", 6));
    assertEquals(error(1009), answer("['wait',10000]"));
  }

  @Test
  public void aRefusedAuthIsAnsweredAndLeavesCommandsRefused() throws Exception {
    tracker(STARLINK, 0);
    assertEquals(error(1), connect(STARLINK, "wrong", 5));
    // The tracker, not the module, answers 2, so the link is still up after the refused auth
    // instead of the call giving 1006.
    assertEquals(json("[{'data':null,'error':2}]"), answer("['RNBle','sendCommand',23,null]"));
  }

  @Test
  public void gattStatus133IsRetriedThreeTimes() throws Exception {
    tracker(STARLINK, 3);
    // Three 133 failures still end in OK, but four end with a null error, so the module makes
    // exactly four attempts; the two DeviceDisconnected events come from the disconnect below and
    // the failed GV57 link.
    assertEquals(OK, connect(STARLINK, "k1", 5));
    answer("['RNBle','disconnect']");
    tracker(GV57, 4);
    assertEquals(json("[{'data':null,'error':null}]"), connect(GV57, "k1", 6));
    assertEquals(Arrays.asList("null", "null"), events("DeviceDisconnected"));
  }

  @Test
  public void callsThatNeedATrackerAnswer1006WithoutOne() throws Exception {
    assertEquals(error(1006), answer("['RNBle','sendCommand',23,null]"));
    assertEquals(error(1006), answer("['RNBle','sendRawCommand','AT+GTRTO?']"));
    assertEquals(error(1006), answer("['RNBle','readMemory',101]"));
    assertEquals(error(1006), answer("['RNBle','writeOnMemory',101,'60']"));
    assertEquals(error(1006), answer("['RNBle','disconnect']"));
  }

  @Test
  public void starlinkAnswers1012And1013And1011() throws Exception {
    tracker(STARLINK, 0);
    connect(STARLINK, "k1", 5);
    assertEquals(error(1012), answer("['RNBle','sendCommand',99,null]"));
    // On hwType 5 the raw AT path answers 1013 whether sent as command 29 or through
    // sendRawCommand, while unknown command 99 and a null raw command answer 1012.
    assertEquals(error(1013), answer("['RNBle','sendCommand',29,'AT+GTRTO?']"));
    assertEquals(error(1013), answer("['RNBle','sendRawCommand','AT+GTRTO?']"));
    assertEquals(error(1012), answer("['RNBle','sendRawCommand',null]"));
    assertEquals(error(1011), answer("['RNBle','readMemory',0]"));
    assertEquals(error(1011), answer("['RNBle','writeOnMemory',-1,'60']"));
  }

  @Test
  public void gv57Answers1012And1013() throws Exception {
    tracker(GV57, 0);
    connect(GV57, "k1", 6);
    assertEquals(error(1012), answer("['RNBle','sendCommand',99,null]"));
    assertEquals(error(1013), answer("['RNBle','sendCommand',1,null]"));
    assertEquals(error(1013), answer("['RNBle','readMemory',101]"));
    assertEquals(error(1013), answer("['RNBle','writeOnMemory',101,'60']"));
  }

  @Test
  public void aCommandAnswers2001WithoutReplyIn6SecondsAnd2000ForAReplyThatIsNotJson() throws Exception {
    Tracker tracker = tracker(STARLINK, 0);
    connect(STARLINK, "k1", 5);
    tracker.setSilent(true);
    // The silent tracker answers nothing, so the call is still pending at 5999 ms and answers 2001
    // at exactly 6000 ms.
    assertNull(answer("['RNBle','sendCommand',23,null]"));
    assertNull(answer("['wait',5999]"));
    assertEquals(error(2001), answer("['wait',1]"));

    answer("['RNBle','sendCommand',23,null]");
    // The tracker is still silent, so only this 10-byte text reaches the app, as a single
    // notification piece delivered when the next wait runs the looper.
    tracker.sendNotification("not json}}");
    assertEquals(error(2000), answer("['wait',0]"));
  }
}
