// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls.
package com.onesignal;

public class OSNotificationOpenedResult
{
    private final OSNotification m_notification;
    private final OSNotificationAction m_action;

    OSNotificationOpenedResult(OSNotification notification, OSNotificationAction action)
    {
        m_notification = notification;
        m_action = action;
    }

    public OSNotification getNotification()
    {
        return m_notification;
    }

    public OSNotificationAction getAction()
    {
        return m_action;
    }
}
