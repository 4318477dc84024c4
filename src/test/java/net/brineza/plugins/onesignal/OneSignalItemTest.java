package net.brineza.plugins.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import java.util.Collections;
import java.util.List;

import net.brineza.AppTest;
import net.brineza.nativeside.NativeSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class OneSignalItemTest extends AppTest {
    private OneSignalItem item;

    @Before
    public void newSdk() {
        // OneSignal.state is static, so without a fresh State the handlers, tags and subscription
        // of one test would carry into the next.
        OneSignal.state = new OneSignal.State();
    }

    private void start(boolean notificationWhenActive) {
        // 50 is the id every assertNative here expects first. The fourth argument decides whether
        // a notification arriving while the app is in focus is shown.
        item = new OneSignalItem(50, "App", "app-id", notificationWhenActive, false);
        idle(100);
    }

    private List<Notification> shown() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void assertIds() {
        assertNative("idsAvailable", 50L, OneSignal.state.subscription.getUserId(), OneSignal.state.subscription.getPushToken());
    }

    @Test
    public void startsTheSdkAndAsksForNotifications() {
        start(false);
        assertEquals("app-id", OneSignal.state.appId);
        assertSame(item, OneSignal.state.openedHandler);
        assertSame(item, OneSignal.state.foregroundHandler);
        assertIds();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(true, Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(pluginListeners().isEmpty());
    }

    @Test
    public void settings() {
        start(false);
        // Levels follow the enum order NONE, FATAL, ERROR, and so on, so 2 gives ERROR. Values out
        // of range clamp: -3 gives NONE and 9 gives VERBOSE. The visual level stays NONE.
        OneSignalItem.updateLogLevel(2);
        assertEquals(OneSignal.LOG_LEVEL.ERROR, OneSignal.state.logLevel);
        OneSignalItem.updateLogLevel(-3);
        assertEquals(OneSignal.LOG_LEVEL.NONE, OneSignal.state.logLevel);
        OneSignalItem.updateLogLevel(9);
        assertEquals(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.state.logLevel);
        assertEquals(OneSignal.LOG_LEVEL.NONE, OneSignal.state.visualLogLevel);

        // After true then false, sharing ends off and promptLocation has run once.
        item.updateLocationShared(true);
        item.updateLocationShared(false);
        assertFalse(OneSignal.state.locationShared);
        assertEquals(1, OneSignal.state.locationPrompts);

        // The calls are cleared first, so the idsAvailable that assertIds finds must come from the
        // subscription change that disablePush reports.
        NativeSide.calls.clear();
        item.setSubscription(false);
        assertTrue(OneSignal.state.pushDisabled);
        assertIds();

        OneSignal.receiveNotification(new OSNotification("Hello", null, null), false);
        assertEquals(1, shown().size());
        item.clearNotifications();
        assertEquals(0, shown().size());
    }

    @Test
    public void tags() throws Exception {
        start(false);
        // Traced: a=1, b=2 and c=3 are set, then a and b are deleted, so getTags reports only c.
        item.sendTag("a", "1");
        item.sendTags("{\"b\":\"2\",\"c\":\"3\"}");
        item.deleteTag("a");
        item.deleteTags("[\"b\"]");
        item.getTags();
        assertNative("tagsReceived", 50L, "{\"c\":\"3\"}");

        item.updateChannels(new String[]{"news", "sport"});
        // Exactly two keys remain, so the channel update dropped c=3 and set each channel to 1.
        JSONObject tags = OneSignal.state.tags;
        assertEquals(2, tags.length());
        assertEquals(1, tags.getInt("news"));
        assertEquals(1, tags.getInt("sport"));
    }

    @Test
    public void idsAndPostedNotifications() throws Exception {
        start(false);
        NativeSide.calls.clear();
        item.idsAvailable();
        assertIds();

        item.postNotification("{\"contents\":{\"en\":\"Hi\"},\"include_player_ids\":[\"p1\"]}");
        // sent[1] is the success flag and sent[2] is the response as JSON text. One player id
        // gives recipients 1, and text that is not JSON gives false.
        Object[] sent = NativeSide.last("postNotificationSent");
        assertEquals(true, sent[1]);
        JSONObject response = new JSONObject((String) sent[2]);
        assertTrue(response.has("id"));
        assertEquals(1, response.getInt("recipients"));
        item.postNotification("not json");
        assertEquals(false, NativeSide.last("postNotificationSent")[1]);

        // A fresh State has no subscription, so getDeviceState gives null and idsAvailable sends
        // nothing.
        OneSignal.state = new OneSignal.State();
        NativeSide.calls.clear();
        item.idsAvailable();
        assertNull(NativeSide.last("idsAvailable"));
    }

    @Test
    public void openedAndForegroundNotifications() throws Exception {
        start(true);
        OSNotification withButton = new OSNotification("Body", new JSONObject("{\"k\":\"v\"}"),
                Collections.singletonList(new OSNotification.ActionButton("reply", "Reply")));
        OneSignal.openNotification(withButton, "reply");
        // The values are body, additional data as JSON text, action id, buttons as a JSON array,
        // and a flag. The flag is false here because withButton was never received.
        assertNative("pushNotificationReceived", 50L, "Body", "{\"k\":\"v\"}", "reply", "[{\"id\":\"reply\",\"text\":\"Reply\"}]", false);

        OSNotification plain = new OSNotification("Plain", null, null);
        // With notificationWhenActive true, an in-focus notification is shown, and opening it
        // reports the flag true. After an out-of-focus receipt, the flag is false.
        OneSignal.receiveNotification(plain, true);
        assertEquals(1, shown().size());
        OneSignal.openNotification(plain, null);
        assertNative("pushNotificationReceived", 50L, "Plain", null, null, "[]", true);
        OneSignal.receiveNotification(plain, false);
        OneSignal.openNotification(plain, null);
        assertNative("pushNotificationReceived", 50L, "Plain", null, null, "[]", false);

        // A second item over the same state. With notificationWhenActive false, an in-focus
        // notification is reported at once, with an empty action id.
        start(false);
        OneSignal.receiveNotification(plain, true);
        assertNative("pushNotificationReceived", 50L, "Plain", null, "", "[]", true);
        assertEquals(2, shown().size()); // the two shown above, none new
    }

    @Test
    public void remoteNotificationsAreLocalized() {
        start(false);
        // A JSON body with loc-key becomes the app string new_photos filled with loc-args in
        // order, as both content text and ticker. A body that is not JSON is shown unchanged.
        OneSignal.receiveNotification(new OSNotification("{\"loc-key\":\"new_photos\",\"loc-args\":[\"Ann\",\"3\"]}", null, null), false);
        OneSignal.receiveNotification(new OSNotification("not json", null, null), false);
        assertEquals("Ann shared 3 photos", shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ann shared 3 photos", shown().get(0).tickerText.toString());
        assertEquals("not json", shown().get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
