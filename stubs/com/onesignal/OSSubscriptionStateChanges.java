// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls.
package com.onesignal;

public class OSSubscriptionStateChanges
{
    private final OSSubscriptionState m_to;

    OSSubscriptionStateChanges(OSSubscriptionState to)
    {
        m_to = to;
    }

    public OSSubscriptionState getTo()
    {
        return m_to;
    }
}
