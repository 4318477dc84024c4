// Stand-in for the Qt app's native side (its C++ code behind JNI, not part of this code): Robolectric
// shadow that hands the native callbacks of OneSignalItem to NativeSide.
package net.brineza.nativeside;

import net.brineza.plugins.onesignal.OneSignalItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OneSignalItem.class)
public class ShadowOneSignalItem
{
    @Implementation protected static void idsAvailable(long nativeRef, String userId, String registrationId) { NativeSide.record("idsAvailable", nativeRef, userId, registrationId); }
    @Implementation protected static void tagsReceived(long nativeRef, String tags) { NativeSide.record("tagsReceived", nativeRef, tags); }
    @Implementation protected static void pushNotificationReceived(long nativeRef, String body, String additionalData, String action, String buttons, boolean foreground) { NativeSide.record("pushNotificationReceived", nativeRef, body, additionalData, action, buttons, foreground); }
    @Implementation protected static void postNotificationSent(long nativeRef, boolean success, String response) { NativeSide.record("postNotificationSent", nativeRef, success, response); }
}
