/*
 * Checks GeroMessagingService under Robolectric by calling its onMessageReceived and onNewToken
 * hooks directly, then reading what it posted to the shadow NotificationManager or what
 * PushRegistrar sent to a local ShopPushServer. Messages are built from a flat key/value list plus
 * an optional title and body, and each posted notification is looked up by the exact tag and id
 * the service is expected to choose, so a wrong choice shows up as a null notification. Order
 * notifications are inflated from their RemoteViews to check the status label, title, rider
 * position, end check mark and customer image. The token test shares PushRegistrar's static
 * lastResult through PushRegistrarTest's helpers, so it awaits each sync before starting the next.
 */
package com.cybezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import shop.ShopPushServer;

@RunWith(RobolectricTestRunner.class)
public class GeroMessagingServiceTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own service, built
     * through Robolectric so that onCreate has already run.
     */
    private final GeroMessagingService service = Robolectric.buildService(GeroMessagingService.class).create().get();

    /**
     * Pairs are read as key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key, and a repeated key keeps its later value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> d = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) d.put(pairs[i], pairs[i + 1]);
        return d;
    }

    /**
     * The shadow exposes the posted notifications by tag and id, plus their total count.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a message as the push platform does and returns what was posted under tag and id. */
    private Notification receive(String tag, int id, String title, String body, String... pairs) {
        // The RemoteMessage constructor builds a notification block unless both title and body are
        // null, so passing null for both sends a data-only message.
        service.onMessageReceived(new RemoteMessage(data(pairs), title, body));
        // Returns null when nothing was posted under exactly this tag and id, so most callers fail
        // with a NullPointerException when the service picks another tag or id.
        return notifications().getNotification(tag, id);
    }

    /**
     * Appends type=order_status and order_id=7 after the caller's pairs, so these win over a
     * repeated key, and expects the tag "order-7" with that string's hashCode as the id.
     */
    private Notification order(String... pairs) {
        // Four extra slots for the two appended pairs.
        String[] all = new String[pairs.length + 4];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        all[pairs.length] = "type";
        all[pairs.length + 1] = "order_status";
        all[pairs.length + 2] = "order_id";
        all[pairs.length + 3] = "7";
        return receive("order-7", "order-7".hashCode(), "Order", "On its way", all);
    }

    /**
     * Inflates the expanded RemoteViews into a throwaway parent so its child views can be found by
     * id.
     */
    private View expanded(Notification n) {
        return n.bigContentView.apply(service, new FrameLayout(service));
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void simpleMessagePostsNotificationThatOpensTheDeeplink() {
        // The data's tag becomes the notification tag and its hashCode the id, which is why
        // receive is given "promo".hashCode().
        Notification n = receive("promo", "promo".hashCode(), "Sale", "Half price",
                "tag", "promo", "deeplink", "https://shop.example/sale");
        assertEquals("gero_orders", n.getChannelId());
        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // getSavedIntent returns the Intent wrapped inside the PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://shop.example/sale", tap.getStringExtra("gero_deeplink"));
        // The link travels both as the extra and as the data, and MainActivity.deeplink accepts
        // either.
        assertEquals("https://shop.example/sale", tap.getDataString());
        // CLEAR_TOP with SINGLE_TOP, compared exactly, makes a running MainActivity receive the
        // tap through onNewIntent instead of a new instance.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
    }

    @Test
    public void orderStatusPostsOngoingProgressNotificationWithActions() {
        Notification n = order("status_key", "on_the_way", "deeplink", "https://shop.example/orders/7");
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The first action reopens the order's deeplink and the second dials the fixed number
        // asserted below.
        assertEquals(2, n.actions.length);
        assertEquals("https://shop.example/orders/7",
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("gero_deeplink"));
        Intent dial = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01000000000", dial.getDataString());

        // The collapsed view shows the same status label as the expanded one.
        View collapsed = n.contentView.apply(service, new FrameLayout(service));
        assertEquals("في الطريق", text(collapsed, R.id.notif_status));
        View big = expanded(n);
        assertEquals("في الطريق", text(big, R.id.notif_status));
        assertEquals("Order", text(big, R.id.notif_title));
        // For this status the rider sits in the middle slot, the left slot keeps its space but is
        // hidden, and the end check mark is removed from layout.
        assertEquals(View.INVISIBLE, big.findViewById(R.id.rider_left).getVisibility());
        assertEquals(View.VISIBLE, big.findViewById(R.id.rider_mid).getVisibility());
        assertEquals(View.GONE, big.findViewById(R.id.check_end).getVisibility());
    }

    @Test
    public void newTokenReplacesTheOldOneAtTheShop() throws Exception {
        // Sets gero.server to this server and clears lastResult before any sync runs.
        ShopPushServer server = PushRegistrarTest.startShop();
        try {
            service.onNewToken("token-a");
            // lastResult is a single static field, so awaiting after each token keeps the two
            // results from overwriting each other.
            assertEquals("تم 200", PushRegistrarTest.awaitResult());
            service.onNewToken("token-b");
            assertEquals("تم 200", PushRegistrarTest.awaitResult());

            // Only token-b is left, so the second sync also removed token-a at the shop.
            assertEquals(1, server.tokens().size());
            Map<String, String> device = server.tokens().get("token-b");
            // The version sent with the token is asserted literally, so this line must change with
            // the app version.
            assertEquals("0.9.6", device.get("app_version"));
            assertTrue(device.get("os").startsWith("Android "));
            assertEquals("token-b", PushRegistrar.savedToken(service));
            assertTrue(PushRegistrar.confirmed(service));
        } finally {
            // Runs even when an assertion fails, so later tests never post to a stopped port.
            PushRegistrarTest.stopShop(server);
        }
    }

    @Test
    public void stepWinsOverStatusKeyAndDoneOrdersAreDismissible() {
        // With step 2 the label equals the on_the_way label even though status_key says preparing,
        // while preparing alone gives its own label.
        assertEquals("في الطريق", text(expanded(order("step", "2", "status_key", "preparing")), R.id.notif_status));
        assertEquals("قيد التجهيز", text(expanded(order("status_key", "preparing")), R.id.notif_status));
        // An unknown status_key with no step gives an empty label rather than a fallback.
        assertEquals("", text(expanded(order("status_key", "unknown")), R.id.notif_status));

        // A delivered order is no longer ongoing, can be swiped away, shows the end check mark and
        // hides the middle rider.
        Notification delivered = order("status_key", "delivered");
        assertEquals("تم التسليم", text(expanded(delivered), R.id.notif_status));
        assertFalse((delivered.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((delivered.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(View.VISIBLE, expanded(delivered).findViewById(R.id.check_end).getVisibility());
        assertEquals(View.INVISIBLE, expanded(delivered).findViewById(R.id.rider_mid).getVisibility());

        // The cancelled label is shown even though a step is given, so cancelled is not overridden
        // by step.
        Notification cancelled = order("step", "1", "status_key", "cancelled");
        assertEquals("تم الإلغاء", text(expanded(cancelled), R.id.notif_status));
        assertFalse((cancelled.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void tagAndIdDecideWhichNotificationIsReplaced() {
        // an explicit tag wins over the order id
        assertNotNull(receive("mine", "mine".hashCode(), "T", "B", "tag", "mine", "order_id", "9"));
        // an order without tag or id replaces the previous untagged order under id 1001
        assertNotNull(receive(null, 1001, "T", "B", "type", "order_status"));
        // A second untagged order lands under the same null tag and id 1001 and replaces the
        // first.
        receive(null, 1001, "T2", "B2", "type", "order_status");
        // Two in total: the one tagged "mine" and the single untagged order; a third would mean
        // the untagged order was not replaced.
        assertEquals(2, notifications().size());
    }

    @Test
    public void blankOrMissingNotificationTextFallsBackToData() {
        // An empty notification title and a null body both count as missing, so the data's title
        // and body are used.
        Notification fromData = receive("a", "a".hashCode(), "", null, "tag", "a", "title", "X", "body", "Y");
        assertEquals("X", fromData.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Y", fromData.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With no title anywhere a fixed default title is used, and some body text is still set.
        Notification none = receive("b", "b".hashCode(), null, null, "tag", "b");
        assertEquals("جيرو للمجمدات", none.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(none.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void customerImageFollowsTheFirstName() {
        // The name carries leading spaces and a second word, and the female image must still be
        // chosen; an Arabic-script name maps to it as well.
        ImageView female = expanded(order("step", "1", "customer_first_name", "  Sara Ahmed")).findViewById(R.id.notif_customer);
        // getCreatedFromResId tells which drawable resource the ImageView was given.
        assertEquals(R.drawable.customer_female, shadowOf(female.getDrawable()).getCreatedFromResId());
        ImageView arabic = expanded(order("step", "1", "customer_first_name", "فاطمة")).findViewById(R.id.notif_customer);
        assertEquals(R.drawable.customer_female, shadowOf(arabic.getDrawable()).getCreatedFromResId());
        ImageView male = expanded(order("step", "1", "customer_first_name", "Ahmed")).findViewById(R.id.notif_customer);
        assertEquals(R.drawable.customer_male, shadowOf(male.getDrawable()).getCreatedFromResId());
    }
}
