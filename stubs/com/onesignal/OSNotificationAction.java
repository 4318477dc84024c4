// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls.
package com.onesignal;

public class OSNotificationAction
{
    private final String m_actionId;

    OSNotificationAction(String actionId)
    {
        m_actionId = actionId;
    }

    public String getActionId()
    {
        return m_actionId;
    }
}
