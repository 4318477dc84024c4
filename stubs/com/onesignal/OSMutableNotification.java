// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls.
package com.onesignal;

import androidx.core.app.NotificationCompat;

public class OSMutableNotification extends OSNotification
{
    NotificationCompat.Extender extender;

    OSMutableNotification(OSNotification notification)
    {
        super(notification.getBody(), notification.getAdditionalData(), notification.getActionButtons());
    }

    public void setExtender(NotificationCompat.Extender extender)
    {
        this.extender = extender;
    }
}
