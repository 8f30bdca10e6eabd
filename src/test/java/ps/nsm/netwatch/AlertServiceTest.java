package ps.nsm.netwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

  @After public void reset() { AlertService.instance = null; }

  // Android's part: start the service, and the TTS engine reports ready.
  static ServiceController<AlertService> ring(Intent start) {
    ServiceController<AlertService> c = Robolectric.buildService(AlertService.class, start).create();
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return c.startCommand(0, 1);
  }
  static Intent alarm(String ar, String en) {
    return new Intent(RuntimeEnvironment.getApplication(), AlertService.class).putExtra("ar", ar).putExtra("en", en);
  }
  // The id a line's notification has: the same line always gets the same one.
  static int lineNote(String lineId) { return 1000 + (lineId.hashCode() & 0xFFFF); }
  static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
  static List<String> spoken() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList(); }

  @Test public void alarmRingsSpeaksAndRepeatsTwoMinutesAfterSpeech() {
    ShadowTextToSpeech.addLanguageAvailability(AlertService.EN);
    ServiceController<AlertService> c = ring(alarm("الخط 3 مقطوع", "Line 3 down"));
    assertEquals(AlertService.ID_ONGOING, shadowOf(c.get()).getLastForegroundNotificationId());
    Notification n = shadowOf(nm).getNotification(AlertService.ID_ONGOING);
    assertEquals("⚠ الخط 3 مقطوع", n.extras.getString(Notification.EXTRA_TEXT));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("إسكات", n.actions[0].title);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    idle(900);   // the tone ends, then the English text is spoken, and it ends at once here
    assertEquals(List.of("Line 3 down"), spoken());
    c.startCommand(0, 2);   // the same text again leaves the round alone
    idle(119_999);
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    idle(1);
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
  }

  @Test public void alarmWithNoEnglishVoicePlaysTheSecondToneAndRepeats() {
    ShadowTextToSpeech.addLanguageAvailability(AlertService.AR);   // Arabic only: nothing can be spoken
    ring(alarm("الخط 3 مقطوع", "Line 3 down"));
    idle(700);
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    assertTrue(spoken().isEmpty());
    idle(119_300);   // the next round starts 120 s after the first
    assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
  }

  @Test public void lineEventsGetOneNotificationPerLineWithOrWithoutTheService() {
    AlertService.post(ctx, "الخط 1 مقطوع", "Line 1 down", "L1", true);
    AlertService.post(ctx, "", "Line 1 up", "L1", false);
    assertEquals(1, shadowOf(nm).size());
    Notification n = shadowOf(nm).getNotification(lineNote("L1"));
    assertEquals(AlertService.CH_ALERTS, n.getChannelId());
    assertEquals("Line 1 up", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(0xFF22C55E, n.color);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals("ps.nsm.netwatch.LINE", tap.getAction());
    assertEquals("L1", tap.getStringExtra("lineId"));

    Robolectric.buildService(AlertService.class).create();
    AlertService.post(ctx, "الخط 2 مقطوع", "Line 2 down", "L2", true);
    n = shadowOf(nm).getNotification(lineNote("L2"));
    assertEquals("الخط 2 مقطوع\nLine 2 down", n.extras.getString(Notification.EXTRA_BIG_TEXT));
    assertEquals(0xFFE5484D, n.color);
    assertEquals(3, shadowOf(nm).size());   // the ongoing one and one per line
  }
}
