// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls.
package com.onesignal;

public class OSDeviceState
{
    private final String m_userId;
    private final String m_pushToken;

    OSDeviceState(String userId, String pushToken)
    {
        m_userId = userId;
        m_pushToken = pushToken;
    }

    public String getUserId()
    {
        return m_userId;
    }

    public String getPushToken()
    {
        return m_pushToken;
    }
}
