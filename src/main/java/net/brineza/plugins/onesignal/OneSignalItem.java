/*
 * Connects the OneSignal push SDK to a native counterpart identified by m_nativeRef: native code
 * drives SDK calls through the public methods, and SDK callbacks are forwarded back through the
 * static native methods. The constructor registers this object as subscription observer, opened
 * handler and foreground handler, initialises the SDK with the activity and app id, and on Android
 * 13 or later requests the notification permission. Foreground and opened notifications both pass
 * through callPushNotificationReceived, with m_notificationsFromForeground carrying the foreground
 * state from the foreground handler to the later open. RemoteNotificationHandler is a separate
 * static handler that rewrites incoming notification text from string resources before display.
 */
package net.brineza.plugins.onesignal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.onesignal.OSDeviceState;
import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionState;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

import net.brineza.helper.IPluginActivityAdapter;
import net.brineza.helper.NativeUtils;
import net.brineza.helper.Utils;
import net.brineza.plugins.AbstractPluginItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalItem extends AbstractPluginItem
        implements OneSignal.OSNotificationOpenedHandler, OneSignal.OSNotificationWillShowInForegroundHandler, OSSubscriptionObserver
{
    /**
     * Set when a foreground notification is shown because of m_notificationWhenActive; the next
     * notificationOpened reads and clears it, so that open is reported as foreground.
     */
    private boolean m_notificationsFromForeground = false;
    private boolean m_notificationWhenActive = false;
    private boolean m_inAppAlertNotification = false;

    public OneSignalItem(long nativeRef, String appName, String appId, boolean notificationWhenActive, boolean inAppAlertNotification)
    {
        super(nativeRef);
        m_notificationWhenActive = notificationWhenActive;
        m_inAppAlertNotification = inAppAlertNotification;

        log("Init Java OneSignal item...");

        OneSignal.addSubscriptionObserver(this);
        // OneSignal Initialization
        OneSignal.initWithContext(getActivity());
        OneSignal.setAppId(appId);
        OneSignal.setNotificationOpenedHandler(this);
        OneSignal.setNotificationWillShowInForegroundHandler(this);

        // From Android 13 (TIRAMISU), posting notifications needs a runtime permission; the
        // manifest check only warns, and the request is made regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!Utils.hasPermissionInManifest(Manifest.permission.POST_NOTIFICATIONS)) {
                Log.w("OneSignal", "OneSignal Plugin requires <uses-permission android:name=\"android.permission.POST_NOTIFICATIONS\"/> in AndroidManifest.xml.");
            }
            // The request result arrives in the adapter callback, which handles only
            // REQUEST_PERMISSION and then removes itself; the debug log below runs when this call
            // returns false.
            if (!NativeUtils.checkAndRequestPermission(new String[]{Manifest.permission.POST_NOTIFICATIONS}, new IPluginActivityAdapter() {
                @Override
                public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (requestCode == NativeUtils.REQUEST_PERMISSION) {
                        if (ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            Log.d("OneSignal", "Notification permission now granted.");
                        } else {
                            Log.w("OneSignal", "Notification permission denied. Notifications will not work.");
                        }
                        removeSelf();
                    }
                }
            })) {
                Log.d("OneSignal", "Notification permission not yet granted, requesting now.");
            }
        }
    }

    /**
     * Only the first level follows the argument; the second is fixed at NONE.
     */
    public static void updateLogLevel(int level)
    {
        OneSignal.setLogLevel(getLogLevel(level), OneSignal.LOG_LEVEL.NONE);
    }

    /**
     * Levels 0 to 6 map in order from NONE to VERBOSE, and values outside that range clamp, so -3
     * gives NONE and 9 gives VERBOSE.
     */
    private static OneSignal.LOG_LEVEL getLogLevel(int level)
    {
        switch (level) {
            case 0:
                return OneSignal.LOG_LEVEL.NONE;
            case 1:
                return OneSignal.LOG_LEVEL.FATAL;
            case 2:
                return OneSignal.LOG_LEVEL.ERROR;
            case 3:
                return OneSignal.LOG_LEVEL.WARN;
            case 4:
                return OneSignal.LOG_LEVEL.INFO;
            case 5:
                return OneSignal.LOG_LEVEL.DEBUG;
            case 6:
                return OneSignal.LOG_LEVEL.VERBOSE;
        }
        if (level < 0) {
            return OneSignal.LOG_LEVEL.NONE;
        }
        return OneSignal.LOG_LEVEL.VERBOSE;
    }

    /**
     * Enabling sharing also triggers the SDK's location prompt; disabling only turns sharing off.
     */
    public void updateLocationShared(boolean shared)
    {
        log("OneSignal.setLocationShared(" + shared + ")");
        OneSignal.setLocationShared(shared);
        if (shared) {
            OneSignal.promptLocation();
        }
    }

    public void clearNotifications() {
        OneSignal.clearOneSignalNotifications();
    }

    public void sendTag(final String key, final String value)
    {
        OneSignal.sendTag(key, value);
    }

    public void sendTags(final String jsonString)
    {
        OneSignal.sendTags(jsonString);
    }

    /**
     * Tags arrive asynchronously in the handler; a null result is sent to native code as "{}", so
     * it always receives a JSON object string.
     */
    public void getTags()
    {
        OneSignal.getTags(new OneSignal.OSGetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                tagsReceived(m_nativeRef, tags == null ? "{}" : tags.toString());
            }
        });
    }

    public void deleteTag(String key)
    {
        OneSignal.deleteTag(key);
    }

    public void deleteTags(String keys)
    {
        OneSignal.deleteTags(keys);
    }

    /**
     * Replaces all tags with one tag per channel. Existing tag names are fetched and deleted
     * first, then each channel is sent with value 1, e.g. channels {"news","sports"} become
     * {"news":1,"sports":1}. Deletion is skipped when there are no tags, and an empty channels
     * array sends an empty object.
     */
    public void updateChannels(final String[] channels)
    {
        OneSignal.getTags(new OneSignal.OSGetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                if ((tags != null) && (tags.length() > 0)) {
                    JSONArray array = tags.names();
                    OneSignal.deleteTags(array.toString());
                }

                JSONObject tagsToSet = new JSONObject();
                for (String key: channels) {
                    try {
                        tagsToSet.put(key, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                OneSignal.sendTags(tagsToSet);
            }
        });
    }

    /**
     * Reports the current user id and push token on demand; when the SDK has no device state,
     * nothing is sent.
     */
    public void idsAvailable()
    {
        OSDeviceState deviceState = OneSignal.getDeviceState();
        if (deviceState != null) {
            idsAvailable(m_nativeRef, deviceState.getUserId(), deviceState.getPushToken());
        }
    }

    /**
     * Fires on each subscription change and reports the new state's ids through the same native
     * callback as idsAvailable().
     */
    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        OSSubscriptionState state = stateChanges.getTo();
        idsAvailable(m_nativeRef, state.getUserId(), state.getPushToken());
    }

    /**
     * The SDK takes a disable flag, hence the negation: enabled true passes false.
     */
    public void setSubscription(boolean enabled)
    {
        OneSignal.disablePush(!enabled);
    }

    /**
     * The outcome arrives asynchronously; both paths forward the SDK's JSON response as a string
     * together with a success flag.
     */
    public void postNotification(String jsonString) {
        OneSignal.postNotification(jsonString, new OneSignal.PostNotificationResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                postNotificationSent(m_nativeRef, true, response.toString());
            }

            @Override
            public void onFailure(JSONObject response) {
                postNotificationSent(m_nativeRef, false, response.toString());
            }
        });
    }

    public void promptLocation()
    {
        OneSignal.promptLocation();
    }

    /**
     * Reports the opened notification with its action; foreground is true only if the foreground
     * handler displayed a notification since the last open.
     */
    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        callPushNotificationReceived(result.getNotification(), result, m_notificationsFromForeground);
        m_notificationsFromForeground = false; // a later notification may arrive in the background
    }

    @Override
    public void notificationWillShowInForeground(OSNotificationReceivedEvent osNotificationReceivedEvent) {
        OSNotification notification = osNotificationReceivedEvent.getNotification();
        // With notificationWhenActive the notification is completed so it is shown, and the flag
        // is set until it is opened. Otherwise it is completed with null so it is not shown, and
        // goes straight to native code as foreground with an empty action id.
        if (m_notificationWhenActive) {
            m_notificationsFromForeground = true;
            osNotificationReceivedEvent.complete(notification);
        } else {
            osNotificationReceivedEvent.complete(null);
            callPushNotificationReceived(notification, null, true);
        }
    }

    /**
     * Looks up a string resource by name in the app package; a null context yields the name
     * unchanged, and a name with no matching resource (id 0) yields null.
     */
    private static String getLocalizedString(Context context, String name)
    {
        if (context == null) {
            return name;
        }
        String packageName = context.getPackageName();
        int stringId = context.getResources().getIdentifier(name, "string", packageName);
        if (stringId != 0) {
            return context.getString(stringId);
        }
        return null;
    }

    /**
     * Flattens the notification into strings for native code: additional data as JSON text or
     * null, an empty action id when there is no open result, and the action buttons as a JSON
     * array, "[]" when there are none.
     */
    private void callPushNotificationReceived(OSNotification notification, OSNotificationOpenedResult result, boolean foreground)
    {
        String body = notification.getBody();
        String dataStr = notification.getAdditionalData() == null ? null : notification.getAdditionalData().toString();
        String actionId = result == null ? "" : result.getAction().getActionId();

        JSONArray jsonActionArray = new JSONArray();
        if (notification.getActionButtons() != null) {
            for (OSNotification.ActionButton button: notification.getActionButtons()) {
                jsonActionArray.put(button.toJSONObject());
            }
        }
        String buttons = jsonActionArray.toString();

        pushNotificationReceived(m_nativeRef, body, dataStr, actionId, buttons, foreground);
    }

    public static native void idsAvailable(long nativeRef, String userId, String registrationId);
    public static native void tagsReceived(long nativeRef, String tags);
    public static native void pushNotificationReceived(long nativeRef, String body, String additionalData, String action, String buttons, boolean foreground);
    public static native void postNotificationSent(long nativeRef, boolean success, String response);

    /**
     * Static and holding no native ref, so it works without any OneSignalItem instance.
     */
    public static class RemoteNotificationHandler implements OneSignal.OSRemoteNotificationReceivedHandler
    {
        /**
         * This is an opportunity to format the notification to show to the user.
         * Parse the arguments and replace the languages strings with localized versions.
         */
        @Override
        public void remoteNotificationReceived(final Context context, OSNotificationReceivedEvent receivedEvent)
        {
            // The body itself is treated as the JSON payload carrying loc-key and loc-args.
            String dataStr = receivedEvent.getNotification().getBody();
            final OSMutableNotification notification = receivedEvent.getNotification().mutableCopy();
            if ((dataStr != null) && (dataStr.length() > 0)) {
                try {
                    JSONObject data = new JSONObject(dataStr);

                    if (data.has("loc-key")) {
                        final String message = data.getString("loc-key");
                        JSONArray args = null;
                        // loc-args is optional; each entry is read as a string, and a failing read
                        // is caught like a parse error.
                        if (data.has("loc-args")) {
                            args = data.getJSONArray("loc-args");
                        }

                        final List<String> params = new ArrayList<String>();
                        if (args != null) {
                            for (int i = 0; i < args.length(); ++i) {
                                params.add(args.getString(i));
                            }
                        }

                        // The extender replaces ticker, content text and big-text style with the
                        // localised text; when no resource matches, the builder is returned
                        // unchanged and the original content stays.
                        notification.setExtender(new NotificationCompat.Extender() {
                            @Override
                            public NotificationCompat.Builder extend(NotificationCompat.Builder builder)
                            {
                                if ((message != null) && (message.length() > 0)) {
                                    String text = getLocalizedString(context, message);
                                    if (text != null) {
                                        // Arguments are inserted with String.format, e.g. a
                                        // resource "%1$s new messages" with loc-args ["3"] gives
                                        // "3 new messages"; with no args the resource text is used
                                        // as is.
                                        if (params.size() > 0) {
                                            text = String.format(text, params.toArray());
                                        }
                                        builder.setTicker(text);
                                        builder.setContentText(text);
                                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                                    }
                                }
                                return builder;
                            }
                        });
                    }
                } catch (JSONException ex) {
                    // No data or data not in JSON. Ignore it and display the notification normally.
                }
            }
            // Completing with the mutable copy displays the notification on every path, localised
            // or not.
            receivedEvent.complete(notification);
        }
    }
}
