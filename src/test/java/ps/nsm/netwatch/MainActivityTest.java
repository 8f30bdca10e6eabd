package ps.nsm.netwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ps.nsm.netwatch.AlertServiceTest.alarm;
import static ps.nsm.netwatch.AlertServiceTest.idle;
import static ps.nsm.netwatch.AlertServiceTest.ring;
import static ps.nsm.netwatch.AlertServiceTest.spoken;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);

  static ActivityController<MainActivity> launch(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup(); }
  // The WebView's part: the page has finished loading.
  static void pageFinished(MainActivity a) { shadowOf(a.web).getWebViewClient().onPageFinished(a.web, shadowOf(a.web).getLastLoadedUrl()); }
  static MainActivity.Bridge nw(MainActivity a) { return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("NW"); }

  @After public void reset() { AlertService.instance = null; MainActivity.foreground = false; }

  @Test public void launchLoadsTheDashboard() {
    MainActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
    assertEquals("http://localhost:8080/", a.getString(R.string.dashboard_url));
    assertEquals(a.getString(R.string.dashboard_url), shadowOf(a.web).getLastLoadedUrl());
  }

  @Test public void pageStartsTheAlarmAndPostsEventsThroughNW() {
    MainActivity.Bridge nw = nw(launch(new Intent(Intent.ACTION_MAIN)).get());
    nw.alarm("", "");   // nothing rings: nothing to silence
    assertNull(shadowOf(app).getNextStartedService());
    nw.alarm("الخط 3 مقطوع", "Line 3 down");
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(AlertService.class.getName(), start.getComponent().getClassName());
    assertEquals("الخط 3 مقطوع", start.getStringExtra("ar"));
    assertEquals("Line 3 down", start.getStringExtra("en"));
    nw.event("الخط 3 مقطوع", "Line 3 down", "L3", true);
    assertEquals(AlertService.CH_ALERTS, shadowOf(nm).getNotification(AlertServiceTest.lineNote("L3")).getChannelId());
  }

  @Test public void silenceActionStopsTheAlarmAndTheService() {
    ServiceController<AlertService> c = ring(alarm("الخط 3 مقطوع", "Line 3 down"));
    Intent silence = shadowOf(shadowOf(nm).getNotification(AlertService.ID_ONGOING).actions[0].actionIntent).getSavedIntent();
    launch(silence);
    assertNull(shadowOf(nm).getNotification(AlertService.ID_ONGOING));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
    assertTrue(shadowOf(c.get()).isForegroundStopped());
  }

  @Test public void lineTapOpensTheLineOnceThePageHasLoaded() {
    AlertService.post(app, "الخط 5 مقطوع", "", "L5", true);
    Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
    ActivityController<MainActivity> c = launch(tap);
    ShadowWebView w = shadowOf(c.get().web);
    assertNull(w.getLastEvaluatedJavascript());
    pageFinished(c.get());
    assertEquals("openLine(\"L5\")", w.getLastEvaluatedJavascript());
    c.newIntent(tap.putExtra("lineId", "L6"));   // the page is up: at once
    assertEquals("openLine(\"L6\")", w.getLastEvaluatedJavascript());
  }

  @Test public void speakOnlyWithoutAlarmAndArabicVoiceCheck() {
    MainActivity.Bridge nw = nw(launch(new Intent(Intent.ACTION_MAIN)).get());
    assertFalse(nw.hasArabic());   // no service running
    ShadowTextToSpeech.addLanguageAvailability(AlertService.EN);
    ServiceController<AlertService> c = ring(new Intent());
    assertFalse(nw.hasArabic());
    ShadowTextToSpeech.addLanguageAvailability(AlertService.AR);
    assertTrue(nw.hasArabic());
    nw.speak("الخط 4 عاد", "Line 4 up");
    idle(0);
    assertEquals(List.of("Line 4 up"), spoken());
    c.withIntent(alarm("الخط 3 مقطوع", "Line 3 down")).startCommand(0, 2);
    nw.speak("الخط 4 عاد", "Line 4 back");
    idle(900);
    assertEquals(List.of("Line 4 up", "Line 3 down"), spoken());
  }
}
