// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls.
package com.onesignal;

public class OSNotificationReceivedEvent
{
    private final OSNotification m_notification;
    // the will-show handler that a completed notification goes to before it is shown, or null
    private final OneSignal.OSNotificationWillShowInForegroundHandler m_foregroundHandler;

    OSNotificationReceivedEvent(OSNotification notification, OneSignal.OSNotificationWillShowInForegroundHandler foregroundHandler)
    {
        m_notification = notification;
        m_foregroundHandler = foregroundHandler;
    }

    public OSNotification getNotification()
    {
        return m_notification;
    }

    /** Shows the notification (with its extender applied); null shows nothing. */
    public void complete(OSNotification notification)
    {
        if (notification == null) {
            return;
        }
        if (m_foregroundHandler != null) {
            m_foregroundHandler.notificationWillShowInForeground(new OSNotificationReceivedEvent(notification, null));
        } else {
            OneSignal.display(notification);
        }
    }
}
