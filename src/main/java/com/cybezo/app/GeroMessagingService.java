/*
 * Turns incoming push messages into system notifications and passes refreshed push tokens to
 * PushRegistrar.sync. onMessageReceived takes a title and body from the notification block or the
 * data map and derives a replace-key tag. Messages whose data type is "order_status" go to
 * showOrder, and all others go to showSimple. Both paths first call ensureChannel so the shared
 * channel exists before posting, and both build their tap intents through deeplinkIntent.
 * showOrder works out an order step from the data and renders custom progress layouts through
 * buildOrderViews. It uses isFemale, with normalizeName and the FEMALE set, to choose a customer
 * image.
 */
package com.cybezo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Receives FCM messages. Title/body come from the notification block or the data block
 * (`deeplink / tag / order_id / status_key / step / customer_first_name`). Order status
 * messages get a high-priority notification with the order-status progress icons and a
 * "Contact Gero" action; other messages get a simple notification.
 */
public class GeroMessagingService extends FirebaseMessagingService {

    /**
     * Channel id used by every notification built here; ensureChannel creates the channel under
     * this id.
     */
    public static final String CHANNEL_ID = "gero_orders";
    private static final String PHONE = "01000000000";
    private static final int ORANGE = 0xFFF26A20;  // progress line: reached
    private static final int GRAY = 0xFFCDD7E6;    // progress line: not reached yet

    /**
     * Channels exist only from API 26, so older versions return at once. On newer ones the channel
     * is created only when getNotificationChannel finds none, so repeated calls leave an existing
     * channel as it is.
     */
    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel c = new NotificationChannel(CHANNEL_ID, "طلبات جيرو",
                    NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("تحديثات حالة طلبك من جيرو للمجمدات");
            c.enableVibration(true);
            nm.createNotificationChannel(c);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        // Any failure during Firebase setup is swallowed, so the service still starts and can
        // receive messages.
        try { MainActivity.ensureFirebase(getApplicationContext()); } catch (Throwable t) { /* startup must not crash */ }
    }

    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        // Each new token goes to PushRegistrar.sync with this service as the context.
        PushRegistrar.sync(this, token);
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        // Never let an exception escape from here; an uncaught one would crash the service.
        try {
            // The data map feeds the fallbacks, routing and order details; any lookup below yields
            // null when its key is absent.
            Map<String, String> d = msg.getData();

            // Extract title/body: prefer a notification block, fall back to data fields
            String title = msg.getNotification() != null ? msg.getNotification().getTitle() : null;
            String body = msg.getNotification() != null ? msg.getNotification().getBody() : null;
            // A blank notification title or body counts as missing, so the data field is used
            // instead; for example, notification title "" with data title "X" gives "X".
            if (title == null || title.length() == 0) title = d.get("title");
            if (body == null || body.length() == 0) body = d.get("body");
            // These fallbacks make sure the builders never get null text: a fixed app title and an
            // empty body.
            if (title == null) title = "جيرو للمجمدات";
            if (body == null) body = "";

            String deeplink = d.get("deeplink");
            String orderId = d.get("order_id");
            String tag = d.get("tag");
            // An explicit tag wins; otherwise order_id "42" gives tag "order-42", so every update
            // for that order replaces the same notification instead of stacking.
            if (tag == null && orderId != null) tag = "order-" + orderId;

            // Only the data field "type" picks the path, and a missing type goes to the simple
            // notification.
            if ("order_status".equals(d.get("type"))) {
                showOrder(title, body, tag, deeplink, d);
            } else {
                showSimple(title, body, tag, deeplink);
            }
        } catch (Throwable t) { /* never crash on a malformed message */ }
    }

    /**
     * Builds the tap target that opens MainActivity, reusing an existing instance through
     * CLEAR_TOP and SINGLE_TOP. A non-empty deeplink is attached both as the gero_deeplink extra
     * and as the intent data. The request code keeps PendingIntents built from the same intent
     * apart, which is why showOrder passes 100 for the content tap and 101 for the action.
     */
    private PendingIntent deeplinkIntent(String deeplink, int code) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (deeplink != null && deeplink.length() > 0) {
            open.putExtra("gero_deeplink", deeplink);
            open.setData(Uri.parse(deeplink));
        }
        // FLAG_UPDATE_CURRENT updates the extras of a matching PendingIntent with the latest
        // deeplink; FLAG_IMMUTABLE exists only from API 23, so it is added only there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(this, code, open, flags);
    }

    private PendingIntent dialIntent() {
        // Opens the dialer with PHONE filled in; ACTION_DIAL leaves placing the call to the user.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PHONE));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The fixed request code 102 keeps this separate from the deeplink PendingIntents that use
        // 100 and 101.
        return PendingIntent.getActivity(this, 102, dial, flags);
    }

    /** Order status notification, ongoing until the order is done, with the progress bar icons. */
    private void showOrder(String title, String body, String tag, String deeplink, Map<String, String> d) {
        ensureChannel(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The numeric step field wins. A missing or unparseable value leaves step at 0, and only
        // then does status_key map preparing, on_the_way and delivered to 1, 2 and 3; for example,
        // step "2" with key "preparing" stays 2.
        String key = d.get("status_key");
        int step = 0;
        try { String stepText = d.get("step"); if (stepText != null) step = Integer.parseInt(stepText.trim()); } catch (Throwable ignored) {}
        if (step == 0 && key != null) {
            if ("preparing".equals(key)) step = 1;
            else if ("on_the_way".equals(key)) step = 2;
            else if ("delivered".equals(key)) step = 3;
        }
        // The order counts as finished when it is cancelled, delivered, or at step 3 or more. For
        // example, key "on_the_way" with no step gives step 2, which is not done, so the
        // notification stays ongoing and alerts only the first time it is posted.
        boolean done = "cancelled".equals(key) || "delivered".equals(key) || step >= 3;
        boolean ongoing = !done;
        // The cancelled label takes priority over any step label; step 0 with any other key gives
        // an empty status.
        String status = "cancelled".equals(key) ? "تم الإلغاء"
                : step == 1 ? "قيد التجهيز"
                : step == 2 ? "في الطريق"
                : step >= 3 ? "تم التسليم" : "";
        boolean female = isFemale(d.get("customer_first_name"));

        // An ongoing notification cannot be swiped away; a finished one becomes dismissible and
        // cancels itself when tapped.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_gero)
                .setColor(0xFF04214D)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(ongoing)
                .setAutoCancel(!ongoing)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(deeplinkIntent(deeplink, 100))
                .addAction(0, "افتح الطلب", deeplinkIntent(deeplink, 101))
                .addAction(0, "اتصل بجيرو", dialIntent());
        // A failed large-icon decode is ignored, so the notification still posts without it.
        try {
            b.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_large_gero));
        } catch (Throwable ignored) {}
        // Custom collapsed/expanded views; plain big text if they can't be built
        try {
            // Both layouts are filled by the same routine; if either fails, neither custom view is
            // set and the body is shown as expandable big text instead.
            RemoteViews col = buildOrderViews(R.layout.notification_order_collapsed, title, body, status, step, done, female);
            RemoteViews exp = buildOrderViews(R.layout.notification_order_expanded, title, body, status, step, done, female);
            b.setCustomContentView(col);
            b.setCustomBigContentView(exp);
        } catch (Throwable ignored) {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }
        // The tag's hash is the id, so a tagged order updates in place; without a tag, the fixed
        // id 1001 makes untagged order notifications replace each other.
        nm.notify(tag, tag != null ? tag.hashCode() : 1001, b.build());
    }

    /**
     * Fills one order layout with the text, logo, customer image and the three-stage progress
     * track. The rider icons use INVISIBLE so they keep their space in the track, while the check
     * mark uses GONE when the order is not done.
     */
    private RemoteViews buildOrderViews(int layout, String title, String body, String status,
                                        int step, boolean done, boolean female) {
        RemoteViews v = new RemoteViews(getPackageName(), layout);
        v.setTextViewText(R.id.notif_title, title);
        v.setTextViewText(R.id.notif_body, body);
        v.setTextViewText(R.id.notif_status, status != null ? status : "");
        v.setImageViewResource(R.id.notif_logo, R.drawable.ic_large_gero);
        // customer face picked by the first name's gender
        v.setImageViewResource(R.id.notif_customer,
                female ? R.drawable.customer_female : R.drawable.customer_male);
        // progress bar: rider at the current step, check mark once done
        v.setImageViewResource(R.id.rider_left, R.drawable.rider_scooter);
        v.setImageViewResource(R.id.rider_mid, R.drawable.rider_scooter);
        v.setImageViewResource(R.id.check_end, R.drawable.ic_stat_check);
        // Step 1 shows only the left rider and step 2 only the middle one; step 0 or 3 shows
        // neither.
        v.setViewVisibility(R.id.rider_left, step == 1 ? View.VISIBLE : View.INVISIBLE);
        v.setViewVisibility(R.id.rider_mid, step == 2 ? View.VISIBLE : View.INVISIBLE);
        v.setViewVisibility(R.id.check_end, done ? View.VISIBLE : View.GONE);
        // the first line turns orange as soon as delivery begins (step 2)
        v.setInt(R.id.line1, "setBackgroundColor",
                (step >= 2 || done) ? ORANGE : GRAY);
        // line2 turns ORANGE only when the order is done; for example, step 1 leaves both lines
        // GRAY, step 2 gives ORANGE then GRAY, and delivered gives both ORANGE.
        v.setInt(R.id.line2, "setBackgroundColor",
                done ? ORANGE : GRAY);
        return v;
    }

    // ---- gender from the customer's (Arabic) FIRST NAME ----
    private static String normalizeName(String s) {
        // Null gives an empty string, which isFemale treats as not female.
        if (s == null) return "";
        s = s.trim();
        // Strips the listed marks so spellings with and without them compare equal.
        s = s.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED\\u0640\\u0621]", ""); // diacritics + tatweel + hamza
        // Letter variants collapse to a single form, matching how the FEMALE entries are stored,
        // so a variant spelling still finds its entry.
        s = s.replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627') // أ إ آ → ا
             .replace('\u0649', '\u064A') // ى → ي
             .replace('\u0629', '\u0647') // ة → ه
             .replace('\u0624', '\u0648') // ؤ → و
             .replace('\u0626', '\u064A'); // ئ → ي
        // Only the first word is kept: "Sara Ahmed" becomes "Sara" here and "sara" after
        // lowercasing; Locale.US keeps lowercasing independent of the device language.
        int sp = s.indexOf(' ');
        if (sp > 0) s = s.substring(0, sp);
        return s.toLowerCase(Locale.US).trim();
    }

    /**
     * Entries are already in normalizeName's output form, either lowercase Latin or normalized
     * Arabic; an entry in any other form could never match.
     */
    private static final Set<String> FEMALE = new HashSet<>(Arrays.asList(
        // --- Arabic female first names (already normalized) ---
        "مريم","فاطمه","خديجه","عايشه","ساره","سلمي","مني","هبه","هدي","نور","ياسمين","دعا","ايمان","امل",
        "رانيا","شيما","مي","نهي","ندي","رنا","ريم","دينا","هند","سعاد","سميه","اسما","بسمه","غاده","لميا",
        "لبني","ناديه","سوزان","مروه","اسرا","ايه","بسنت","جني","حبيبه","رقيه","زينب","سمر","شروق","صفا",
        "علا","عليا","فرح","كريمه","نسرين","هاجر","شهد","ملك","نورهان","روان","داليا","مرفت","سلوي",
        "امنيه","رحمه","جميله","سهام","وفا","هاله","عبير","سنا","اروي","نهله","ماجده","سعيده","عزه",
        "نفيسه","زهرا","مليكه","شمس","قمر","سوسن","نعمه","ابتسام","ايات","رودي","تقي",
        // --- transliterated female names ---
        "maryam","mariam","fatma","fatima","khadija","khadiga","aisha","aya","sara","salma","mona",
        "muna","heba","hiba","hoda","huda","nour","noor","yasmin","yasmine","doaa","eman","iman",
        "amal","rania","shaimaa","shaima","mai","may","noha","nada","rana","reem","rima","dina",
        "hend","souad","soad","asmaa","basma","ghada","lamia","lobna","lubna","nadia","mervat",
        "esraa","basant","gana","jana","habiba","rokaya","roqaya","zeinab","zaynab","samar","shorouk",
        "safaa","ola","olya","farah","karima","nesma","nesreen","hager","hajar","shahd","malak",
        "nourhan","rawan","dalia","salwa","omnia","rahma","taqwa","gamila","jamila","siham","wafaa",
        "hala","abeer","sanaa","arwa","nahla","magda","saida","azza","nafisa","zahra","roqia","malika",
        "sally","sandy","nancy","mirna","marina","christine","verena","irene","menna","nesma"));

    /** true = female → use the female customer icon; anything else (male OR not found) → male icon. */
    private static boolean isFemale(String firstName) {
        // For example, "  Sara Ahmed" normalizes to "sara", which is in FEMALE, so the result is
        // true.
        String n = normalizeName(firstName);
        if (n.length() == 0) return false;       // not found → male image
        return FEMALE.contains(n);               // listed female → female icon, otherwise male
    }

    /** Simple notification for non-order messages. */
    private void showSimple(String title, String body, String tag, String deeplink) {
        ensureChannel(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The notification is dismissible and auto-cancels; the full body appears as big text when
        // expanded.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_gero)
                .setColor(0xFF04214D)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(deeplinkIntent(deeplink, 100));
        try {
            b.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_large_gero));
        } catch (Throwable ignored) {}
        // A tag's hash replaces earlier notifications with that tag. Otherwise, the current time
        // masked to 28 bits gives a non-negative id that usually differs between messages, so
        // untagged messages stack.
        int id = tag != null ? tag.hashCode() : (int) (System.currentTimeMillis() & 0x0FFFFFFF);
        nm.notify(tag, id, b.build());
    }
}
