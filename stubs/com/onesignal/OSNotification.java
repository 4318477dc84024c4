// Stand-in for the push SDK com.onesignal (not served by the registries here): a plain replacement with
// the members this project calls.
package com.onesignal;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotification
{
    private final String m_body;
    private final JSONObject m_additionalData;
    private final List<ActionButton> m_actionButtons;

    public OSNotification(String body, JSONObject additionalData, List<ActionButton> actionButtons)
    {
        m_body = body;
        m_additionalData = additionalData;
        m_actionButtons = actionButtons;
    }

    public String getBody()
    {
        return m_body;
    }

    public JSONObject getAdditionalData()
    {
        return m_additionalData;
    }

    public List<ActionButton> getActionButtons()
    {
        return m_actionButtons;
    }

    public OSMutableNotification mutableCopy()
    {
        return new OSMutableNotification(this);
    }

    public static class ActionButton
    {
        private final String m_id;
        private final String m_text;

        public ActionButton(String id, String text)
        {
            m_id = id;
            m_text = text;
        }

        /**
         * Writes id and text only, whereas the SDK's ActionButton also carries an icon and puts it
         * in this object.
         */
        public JSONObject toJSONObject()
        {
            JSONObject json = new JSONObject();
            try {
                json.put("id", m_id);
                json.put("text", m_text);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }
    }
}
