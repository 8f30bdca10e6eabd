/*
 * Runs as a foreground service that keeps one ongoing notification, repeats an alarm of tones and
 * English speech until the alarm text is cleared, and posts a separate notification for each line
 * event. Other code reaches the running service through the static instance. setAlarm and
 * speakOnce post their work to the main looper, and text-to-speech callbacks are reposted there,
 * so the alarm state, the generation counter and the completion callback are only touched on the
 * main thread. Each alarm change raises the generation, so delayed cycles left over from the
 * previous alarm return without making sound.
 */
package ps.nsm.netwatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

// خدمة أمامية: إشعار دائم، وتنبيه متكرر بنغمة وكلام حتى الإسكات، وإشعارات أحداث الخطوط.
public class AlertService extends Service {
  static final String CH_ALERTS = "alerts";  // HIGH، بلا صوت نظام
  static final String CH_MONITOR = "monitor";
  static final int ID_ONGOING = 1;
  /**
   * Pause between alarm cycles, which is two minutes. It is counted from the end of the speech, or
   * from the tick start when only tones play.
   */
  private static final long REPEAT_MS = 120_000;
  /**
   * Volatile so that the static post method sees the value set in onCreate or cleared in
   * onDestroy, even when it is called from another thread.
   */
  volatile static AlertService instance;     // النسخة الجارية، أو null
  static final Locale AR = new Locale("ar"), EN = Locale.US;

  private final Handler main = new Handler(Looper.getMainLooper());
  private TextToSpeech tts;
  private ToneGenerator tone;
  private PowerManager.WakeLock wake;
  private volatile boolean ttsReady;
  /**
   * Utterance ids take the form nw<seq>: plus a language suffix, and nextPart compares them
   * against the current seq.
   */
  private int seq;          // توكن فريد لكل رسالة كاملة (يمنع تداخل onDone بين التنبيهات)
  private int alarmGen;     // كل تبديل تنبيه يرفع الرقم فتموت الدورات القديمة
  private String alarmAr = "", alarmEn = "";
  private String pendingEn = "", pendingPre = "";  // الجزء الإنجليزي المعلّق خلف العربي
  /**
   * Runs once when the current message ends, then is cleared. setAlarm also clears it, so speech
   * that was cut off does not schedule a cycle of the old alarm.
   */
  private Runnable afterSpeech;

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Created on every onCreate; creating a channel whose id already exists does not reset the
    // user's settings for it.
    NotificationChannel mon = new NotificationChannel(CH_MONITOR, "إنذار الانقطاع", NotificationManager.IMPORTANCE_HIGH);
    mon.setShowBadge(false);
    nm.createNotificationChannel(mon);
    NotificationChannel al = new NotificationChannel(CH_ALERTS, "تنبيهات الانقطاع", NotificationManager.IMPORTANCE_HIGH);
    al.setSound(null, null);               // الصوت يأتي من TTS ونغمة
    al.enableVibration(true);
    al.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 800});
    al.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(al);

    Notification n = ongoing(null);
    // From Android 14 a foreground service must give its type when it starts; older releases use
    // the two-argument call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(ID_ONGOING, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(ID_ONGOING, n);

    // Construction can fail with a runtime error, which leaves tone null, and every tone call
    // checks for null first.
    try { tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME); } catch (RuntimeException ignored) {}
    wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "netwatch:alarm");
    // Not reference counted, so each acquire in setAlarm replaces the timeout and a single release
    // frees the lock.
    wake.setReferenceCounted(false);

    tts = new TextToSpeech(this, s -> {
      // Initialisation finishes asynchronously, and until then speak skips straight to its
      // completion callback.
      ttsReady = s == TextToSpeech.SUCCESS;
      if (!ttsReady) return;
      tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String id) {}
        // Progress callbacks arrive on a speech thread; posting keeps nextPart on the thread that
        // owns seq and afterSpeech.
        @Override public void onDone(String id) { main.post(() -> nextPart(id)); }
        @Override public void onError(String id) { main.post(() -> nextPart(id)); }
      });
    });
  }

  @Override public int onStartCommand(Intent i, int f, int id) {
    // Only intents that carry an ar extra change the alarm; other intents just keep the service
    // started.
    if (i != null && i.hasExtra("ar")) setAlarm(String.valueOf(i.getStringExtra("ar")),
        String.valueOf(i.getStringExtra("en")));
    return START_NOT_STICKY;
  }
  @Override public IBinder onBind(Intent i) { return null; }   // أمر فقط

  /**
   * Removing the app's task from recents ends the service together with any alarm.
   */
  @Override public void onTaskRemoved(Intent r) { stopSelf(); }
  @Override public void onDestroy() {
    instance = null;
    // Drops pending ticks, delayed tones and delayed speech for every generation.
    main.removeCallbacksAndMessages(null);
    if (tts != null) tts.shutdown();
    if (tone != null) tone.release();
    if (wake.isHeld()) wake.release();
    super.onDestroy();
  }

  /**
   * A negative result from isLanguageAvailable means the Arabic language is missing or not
   * supported.
   */
  boolean hasArabic() { return ttsReady && tts.isLanguageAvailable(AR) >= 0; }

  /**
   * Skipped while an alarm text is set, so a one-off message does not flush the alarm speech; it
   * runs with no completion callback.
   */
  void speakOnce(String ar, String en) { main.post(() -> { if (alarmAr.isEmpty()) speak(ar, en, null); }); }

  // نبضة تنبيه متكررة حتى الإسكات. نص فارغ يلغي التنبيه ويوقف الخدمة.
  void setAlarm(String ar, String en) {
    main.post(() -> {
      // Setting the same pair again does nothing, so the running cycle is not restarted.
      if (ar.equals(alarmAr) && en.equals(alarmEn)) return;
      alarmAr = ar; alarmEn = en;
      // Example: ticks scheduled under generation 3 are pending; a new text makes the generation
      // 4, and those ticks return at their check.
      int g = ++alarmGen;
      if (ttsReady) tts.stop();
      afterSpeech = null;   // لا يُعاد التنبيه بعد الإسكات
      getSystemService(NotificationManager.class).notify(ID_ONGOING, ongoing(ar.isEmpty() ? null : ar));
      // An empty text releases the lock, removes the ongoing notification and stops the service;
      // onDestroy then releases the speech engine and the tone generator.
      if (ar.isEmpty()) { if (wake.isHeld()) wake.release(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return; }
      // One hour is 3,600,000 ms; if setAlarm is not called again, the lock lapses on its own
      // after that.
      wake.acquire(60 * 60 * 1000L);   // سقف ساعة — يُجدَّد مع كل تبديل
      alarmTick(g);
    });
  }

  // إشعار حدث؛ إن لم تكن الخدمة جارية تُنشأ القناة هنا ويُعرض الإشعار بلا صوت
  static void post(Context ctx, String ar, String en, String lineId, boolean down) {
    // Read once into a local, so a concurrent onDestroy cannot null it between the check and the
    // call.
    AlertService s = instance;
    if (s != null) { s.notifyEvent(ar, en, lineId, down); return; }
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    NotificationChannel al = new NotificationChannel(CH_ALERTS, "تنبيهات الانقطاع", NotificationManager.IMPORTANCE_HIGH);
    al.setSound(null, null);
    al.enableVibration(true);
    al.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 800});
    al.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(al);
    Intent open = new Intent(ctx, MainActivity.class).setAction("ps.nsm.netwatch.LINE")
        .putExtra("lineId", lineId).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Masking to 16 bits keeps the code in 1000..66535, clear of ID_ONGOING (1); the same lineId
    // always gives the same code, so a newer event replaces the earlier one.
    int code = 1000 + (lineId.hashCode() & 0xFFFF);
    PendingIntent pi = PendingIntent.getActivity(ctx, code, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Example: ar "A" and en "B" give "A\nB"; when either is empty, no newline is added.
    String text = (ar.isEmpty() ? "" : ar + (en.isEmpty() ? "" : "\n")) + en;
    nm.notify(code, new Notification.Builder(ctx, CH_ALERTS)
        .setSmallIcon(R.drawable.ic_stat).setContentTitle("مراقب الشبكة").setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text)).setCategory(Notification.CATEGORY_ALARM)
        .setColor(down ? 0xFFE5484D : 0xFF22C55E).setContentIntent(pi).setAutoCancel(true).build());
  }

  // إشعار منفصل لكل خط
  void notifyEvent(String ar, String en, String lineId, boolean down) {
    Intent open = new Intent(this, MainActivity.class).setAction("ps.nsm.netwatch.LINE")
        .putExtra("lineId", lineId).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int code = 1000 + (lineId.hashCode() & 0xFFFF);  // ثابت لكل خط: تحديث الإشعار بدلاً من تكديسه
    PendingIntent pi = PendingIntent.getActivity(this, code, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    String text = (ar.isEmpty() ? "" : ar + (en.isEmpty() ? "" : "\n")) + en;
    Notification n = new Notification.Builder(this, CH_ALERTS)
        .setSmallIcon(R.drawable.ic_stat).setContentTitle("مراقب الشبكة").setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text)).setCategory(Notification.CATEGORY_ALARM)
        .setColor(down ? 0xFFE5484D : 0xFF22C55E)   // لون الحدث، لا لون الحالة الحالية
        .setContentIntent(pi).setAutoCancel(true).setShowWhen(true).build();
    getSystemService(NotificationManager.class).notify(code, n);
  }

  // دورة الصوت: نغمة قصيرة ثم كلام، ولا جولة تالية إلا بعد اكتمال الكلام (طول صوتي غير معروف)
  private void alarmTick(int g) {
    // Returns if the alarm has changed or been cleared since this tick was scheduled.
    if (g != alarmGen || alarmAr.isEmpty()) return;
    if (tone != null) tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 600);
    // No speech when TTS is not ready, or the English text is empty or unavailable (only English is
    // spoken). The cycle falls back to tones only.
    if (!ttsReady || alarmEn.isEmpty() || tts.isLanguageAvailable(EN) < 0) {
      // بلا نطق: نغمة ثانية لتستمر النبضة
      main.postDelayed(() -> { if (g == alarmGen && tone != null) tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 2000); }, 700);
    } else {
      // Speech begins 900 ms in, after the 600 ms tone; the next tick is scheduled only by the
      // speech completion callback, and the generation is checked again first.
      main.postDelayed(() -> { if (g == alarmGen) speak(alarmAr, alarmEn, () -> main.postDelayed(() -> alarmTick(g), REPEAT_MS)); }, 900);
      return;  // لا إعادة جدولة؛ ستُعاد بعد اكتمال الكلام، ولا تداخل مع onDone
    }
    // The tone-only path repeats on a fixed schedule from the start of the tick.
    main.postDelayed(() -> alarmTick(g), REPEAT_MS);
  }

  private void speak(String ar, String en, Runnable done) {
    // Without speech the completion runs at once, so an alarm cycle still reschedules itself.
    if (!ttsReady) { if (done != null) done.run(); return; }
    afterSpeech = done;
    // Example: when seq is 4, it becomes 5, the tag is nw5:, and the utterance id is nw5:en.
    String tag = "nw" + (++seq) + ":";
    if (!en.isEmpty() && tts.setLanguage(EN) >= 0) {
      // QUEUE_FLUSH drops any speech that is queued or already playing.
      tts.speak(en, TextToSpeech.QUEUE_FLUSH, null, tag + "en");
    } else {
      finishSpeech();  // لا نطق ممكن
    }
  }

  // بعد انتهاء مقطع أو فشله: يُنطق الجزء الإنجليزي المعلّق إن وُجد، وإلا تُنهى الرسالة الحالية فقط
  private void nextPart(String utterId) {
    // Matches only the Arabic part of the message tagged with pendingPre.
    if (utterId.equals(pendingPre + "ar")) {
      String en = pendingEn; pendingEn = "";
      if (!en.isEmpty() && tts.setLanguage(EN) >= 0) { tts.speak(en, TextToSpeech.QUEUE_FLUSH, null, pendingPre + "en"); return; }
    }
    // Utterances from an earlier seq are ignored, so a late callback cannot end the current
    // message.
    if (utterId.startsWith("nw" + seq + ":")) finishSpeech();
  }
  /**
   * Cleared before it runs, so the callback fires at most once even if it starts new speech.
   */
  private void finishSpeech() { Runnable r = afterSpeech; afterSpeech = null; if (r != null) r.run(); }

  /**
   * A null argument builds the plain monitoring notification; a text adds a warning line, a red
   * colour and a silence action.
   */
  private Notification ongoing(String alarmAr) {
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 here and 1 for the silence action keep the two PendingIntents from replacing
    // each other.
    PendingIntent po = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = new Notification.Builder(this, CH_MONITOR)
        .setSmallIcon(R.drawable.ic_stat).setContentTitle("مراقب الشبكة")
        .setContentText(alarmAr == null ? "" : "⚠ " + alarmAr)
        .setStyle(new Notification.BigTextStyle().bigText(alarmAr == null ? "" : "⚠ " + alarmAr))
        .setOngoing(true).setContentIntent(po);
    if (alarmAr != null) {
      PendingIntent ps = PendingIntent.getActivity(this, 1,
          new Intent(this, MainActivity.class).setAction("ps.nsm.netwatch.SILENCE").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      b.addAction(new Notification.Action.Builder(null, "إسكات", ps).build()).setColor(0xFFE5484D);
    }
    return b.build();
  }
}
