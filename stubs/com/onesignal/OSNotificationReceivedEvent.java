// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls.
package com.onesignal;

public class OSNotificationReceivedEvent
{
    private final OSNotification m_notification;
    // the will-show handler that a completed notification goes to before it is shown, or null
    private final OneSignal.OSNotificationWillShowInForegroundHandler m_foregroundHandler;
    private boolean m_completed;

    OSNotificationReceivedEvent(OSNotification notification, OneSignal.OSNotificationWillShowInForegroundHandler foregroundHandler)
    {
        m_notification = notification;
        m_foregroundHandler = foregroundHandler;
    }

    public OSNotification getNotification()
    {
        return m_notification;
    }

    /**
     * Shows the notification (with its extender applied); null shows nothing. A will-show event
     * that its handler never completes times out, and the notification is shown.
     */
    public void complete(OSNotification notification)
    {
        m_completed = true;
        if (notification == null) {
            return;
        }
        if (m_foregroundHandler != null) {
            OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification, null);
            m_foregroundHandler.notificationWillShowInForeground(event);
            if (!event.m_completed) {
                OneSignal.display(notification);
            }
        } else {
            OneSignal.display(notification);
        }
    }
}
