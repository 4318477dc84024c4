// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls. It keeps its state in OneSignal.state, registers a user id and a push
// token on setAppId, and answers on this device alone: no push server is reached.
// receiveNotification and openNotification stand for the device's push service and the user.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal
{
    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public interface OSNotificationOpenedHandler
    {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSNotificationWillShowInForegroundHandler
    {
        void notificationWillShowInForeground(OSNotificationReceivedEvent event);
    }

    public interface OSRemoteNotificationReceivedHandler
    {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event);
    }

    public interface OSGetTagsHandler
    {
        void tagsAvailable(JSONObject tags);
    }

    public interface PostNotificationResponseHandler
    {
        void onSuccess(JSONObject response);
        void onFailure(JSONObject response);
    }

    /** What the SDK keeps. A new State starts it anew. */
    public static class State
    {
        public Context context;
        public String appId;
        public LOG_LEVEL logLevel = LOG_LEVEL.WARN;
        public LOG_LEVEL visualLogLevel = LOG_LEVEL.NONE;
        public boolean locationShared = false;
        public int locationPrompts = 0;
        public boolean pushDisabled = false;
        public final JSONObject tags = new JSONObject();
        public OSSubscriptionState subscription;
        public final List<OSSubscriptionObserver> observers = new ArrayList<OSSubscriptionObserver>();
        public OSNotificationOpenedHandler openedHandler;
        public OSNotificationWillShowInForegroundHandler foregroundHandler;
        int lastNotificationId = 0;
    }

    public static State state = new State();

    private static final String CHANNEL_ID = "onesignal_default";
    private static final String SERVICE_EXTENSION = "com.onesignal.NotificationServiceExtension";

    public static void initWithContext(Context context)
    {
        state.context = context.getApplicationContext();
        notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Registers the device: a user id and a push token, reported to the subscription observers. */
    public static void setAppId(String appId)
    {
        state.appId = appId;
        if (state.subscription == null) {
            changeSubscription(new OSSubscriptionState(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
        }
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer)
    {
        state.observers.add(observer);
    }

    private static void changeSubscription(OSSubscriptionState to)
    {
        state.subscription = to;
        OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(to);
        for (OSSubscriptionObserver observer : new ArrayList<OSSubscriptionObserver>(state.observers)) {
            observer.onOSSubscriptionChanged(changes);
        }
    }

    public static OSDeviceState getDeviceState()
    {
        OSSubscriptionState s = state.subscription;
        return s == null ? null : new OSDeviceState(s.getUserId(), s.getPushToken());
    }

    public static void disablePush(boolean disable)
    {
        if (state.pushDisabled == disable) {
            return;
        }
        state.pushDisabled = disable;
        if (state.subscription != null) {
            changeSubscription(new OSSubscriptionState(state.subscription.getUserId(), state.subscription.getPushToken()));
        }
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler)
    {
        state.openedHandler = handler;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler)
    {
        state.foregroundHandler = handler;
    }

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel)
    {
        state.logLevel = logCatLevel;
        state.visualLogLevel = visualLevel;
    }

    public static void setLocationShared(boolean enable)
    {
        state.locationShared = enable;
    }

    /**
     * Only counts the call, whereas the SDK asks the user for location permission here.
     */
    public static void promptLocation()
    {
        state.locationPrompts++;
    }

    public static void sendTag(String key, String value)
    {
        try {
            // Stores an empty value as given, whereas the SDK deletes a tag whose value is an
            // empty string.
            state.tags.put(key, value);
        } catch (JSONException e) {
            Log.w("OneSignal", "Tag not sent: " + key, e);
        }
    }

    public static void sendTags(String jsonString)
    {
        try {
            sendTags(new JSONObject(jsonString));
        } catch (JSONException e) {
            Log.w("OneSignal", "Tags are not a JSON object: " + jsonString, e);
        }
    }

    public static void sendTags(JSONObject keyValues)
    {
        for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sendTag(key, keyValues.optString(key));
        }
    }

    public static void deleteTag(String key)
    {
        state.tags.remove(key);
    }

    public static void deleteTags(String jsonArrayString)
    {
        try {
            JSONArray keys = new JSONArray(jsonArrayString);
            for (int i = 0; i < keys.length(); i++) {
                deleteTag(keys.getString(i));
            }
        } catch (JSONException e) {
            Log.w("OneSignal", "Tag keys are not a JSON array: " + jsonArrayString, e);
        }
    }

    /**
     * The handler runs before getTags returns, with a copy of the local tags, whereas the SDK
     * fetches the tags and answers later.
     */
    public static void getTags(OSGetTagsHandler handler)
    {
        try {
            handler.tagsAvailable(new JSONObject(state.tags.toString()));
        } catch (JSONException e) {
            handler.tagsAvailable(null);
        }
    }

    /** Answers a notification given as JSON with its new id and the number of player ids it names. */
    public static void postNotification(String json, PostNotificationResponseHandler handler)
    {
        try {
            JSONArray players = new JSONObject(json).optJSONArray("include_player_ids");
            JSONObject response = new JSONObject();
            response.put("id", UUID.randomUUID().toString());
            response.put("recipients", players == null ? 0 : players.length());
            handler.onSuccess(response);
        } catch (JSONException e) {
            handler.onFailure(new JSONObject(Collections.singletonMap("errors", e.getMessage())));
        }
    }

    public static void clearOneSignalNotifications()
    {
        // Cancels every notification of the app, whereas the SDK clears only the notifications it
        // posted.
        notificationManager().cancelAll();
    }

    /**
     * A push message reaches the device. The service extension that the app's manifest names sees
     * it first; shown while the app is in focus, the will-show handler decides.
     */
    public static void receiveNotification(OSNotification notification, boolean appInFocus)
    {
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification, appInFocus ? state.foregroundHandler : null);
        OSRemoteNotificationReceivedHandler extension = serviceExtension();
        if (extension != null) {
            extension.remoteNotificationReceived(state.context, event);
        } else {
            event.complete(notification);
        }
    }

    /** The user opens a shown notification, through one of its buttons when actionId names one. */
    public static void openNotification(OSNotification notification, String actionId)
    {
        if (state.openedHandler != null) {
            state.openedHandler.notificationOpened(new OSNotificationOpenedResult(notification, new OSNotificationAction(actionId)));
        }
    }

    private static OSRemoteNotificationReceivedHandler serviceExtension()
    {
        try {
            ApplicationInfo info = state.context.getPackageManager().getApplicationInfo(state.context.getPackageName(), PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString(SERVICE_EXTENSION);
            return name == null ? null : (OSRemoteNotificationReceivedHandler)Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.w("OneSignal", "Service extension not loaded", e);
            return null;
        }
    }

    static void display(OSNotification notification)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(state.context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentText(notification.getBody());
        if (notification instanceof OSMutableNotification && ((OSMutableNotification)notification).extender != null) {
            builder = ((OSMutableNotification)notification).extender.extend(builder);
        }
        notificationManager().notify(++state.lastNotificationId, builder.build());
    }

    private static NotificationManager notificationManager()
    {
        return (NotificationManager)state.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
