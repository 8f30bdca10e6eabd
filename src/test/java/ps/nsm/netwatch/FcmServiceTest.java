package ps.nsm.netwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private final FcmService fcm = Robolectric.buildService(FcmService.class).create().get();

  private static RemoteMessage msg(String title, String body, String url, String tag) {
    return new RemoteMessage.Builder("netwatch@fcm").setData(Map.of("title", title, "body", body, "url", url, "tag", tag)).build();
  }

  @After public void reset() { AlertService.instance = null; MainActivity.foreground = false; }

  @Test public void newTokenIsSavedAndInjectedIntoThePage() {
    fcm.onNewToken("tok-1");   // no page yet
    assertEquals("tok-1", app.getSharedPreferences("nw", Context.MODE_PRIVATE).getString("fcmToken", null));
    ActivityController<MainActivity> c = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN));
    ShadowWebView w = shadowOf(c.get().web);
    assertNull(w.getLastEvaluatedJavascript());
    MainActivityTest.pageFinished(c.get());
    assertEquals("onFcmToken(\"tok-1\")", w.getLastEvaluatedJavascript());
    fcm.onNewToken("tok-2");
    assertEquals("onFcmToken(\"tok-2\")", w.getLastEvaluatedJavascript());
  }

  @Test public void companyMessageNotifiesUnlessEmptyOrAppInFront() {
    fcm.onMessageReceived(msg("صيانة", "انقطاع مجدول", "https://nsm.example/1", "maint"));
    fcm.onMessageReceived(msg("صيانة", "تم التأجيل", "https://nsm.example/2", "maint"));
    fcm.onMessageReceived(msg("", "", "https://nsm.example/3", "x"));
    assertEquals(1, shadowOf(nm).size());
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals(FcmService.CH_MSGS, n.getChannelId());
    assertEquals("صيانة", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("تم التأجيل", n.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals("ps.nsm.netwatch.MSG", tap.getAction());

    ActivityController<MainActivity> c = MainActivityTest.launch(tap);
    assertEquals("https://nsm.example/2", shadowOf(c.get().web).getLastLoadedUrl());
    fcm.onMessageReceived(msg("تنبيه", "", "", "other"));   // in front: none
    assertEquals(1, shadowOf(nm).size());
  }
}
