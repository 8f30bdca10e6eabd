/*
 * Turns FCM data messages into notifications on a channel of their own, but only while the app is
 * not in the foreground, and stores each new registration token before passing it to the activity.
 * A message whose title and body are both absent or empty is dropped. A tag gives the notification
 * a fixed id, so a later message with the same tag replaces it; untagged messages get ids derived
 * from the clock.
 */
package ps.nsm.netwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// رسائل الشركة عبر FCM، على قناة منفصلة عن التنبيهات.
public class FcmService extends FirebaseMessagingService {
  static final String CH_MSGS = "nsm_msgs";

  /**
   * Called when a registration token is issued or rotated; the token is kept under fcmToken in the
   * nw preferences.
   */
  @Override public void onNewToken(String token) {
    // The token is also pushed to the running activity.
    getSharedPreferences("nw", MODE_PRIVATE).edit().putString("fcmToken", token).apply();
    MainActivity.injectFcmToken(token);
  }

  @Override public void onMessageReceived(RemoteMessage m) {
    Map<String, String> d = m.getData();
    // nz turns absent keys into empty strings, so the checks below need no null tests.
    String title = nz(d.get("title")), body = nz(d.get("body")), url = nz(d.get("url")), tag = nz(d.get("tag"));
    if (title.isEmpty() && body.isEmpty()) return;
    if (MainActivity.foreground) return;   // التطبيق في المقدمة: لا إشعار
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Created for each shown message; a channel whose id already exists keeps its settings.
    NotificationChannel ch = new NotificationChannel(CH_MSGS, "رسائل الشركة", NotificationManager.IMPORTANCE_HIGH);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    ch.enableVibration(true);
    nm.createNotificationChannel(ch);
    Intent open = new Intent(this, MainActivity.class).setAction("ps.nsm.netwatch.MSG")
        .putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Tagged messages get ids 2000..67535 from the tag hash; untagged ones take a non-negative id
    // from System.nanoTime, so each usually gets a notification of its own.
    int code = tag.isEmpty() ? (int) (System.nanoTime() & 0x7FFFFFFF) : 2000 + (tag.hashCode() & 0xFFFF);
    PendingIntent pi = PendingIntent.getActivity(this, code, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Title and body are joined with a newline only when both are present, and the result is used
    // for the expanded view.
    String text = (title.isEmpty() ? "" : title + (body.isEmpty() ? "" : "\n")) + body;
    nm.notify(code, new Notification.Builder(this, CH_MSGS)
        .setSmallIcon(R.drawable.ic_stat).setContentTitle(title.isEmpty() ? "مراقب الشبكة" : title)
        .setContentText(body.isEmpty() ? title : body)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setColor(0xFF22C55E).setContentIntent(pi).setAutoCancel(true).build());
  }

  private static String nz(String s) { return s == null ? "" : s; }
}
