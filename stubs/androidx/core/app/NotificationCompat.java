// Stand-in for androidx.core (not served by the registries here): the members this project and the
// push SDK stand-in call, on android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat
{
    public interface Extender
    {
        Builder extend(Builder builder);
    }

    public static class Builder
    {
        private final Notification.Builder m_builder;

        public Builder(Context context, String channelId)
        {
            m_builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon)
        {
            m_builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            m_builder.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText)
        {
            m_builder.setTicker(tickerText);
            return this;
        }

        /**
         * Takes only BigTextStyle here, where the androidx Builder.setStyle takes any
         * NotificationCompat.Style.
         */
        public Builder setStyle(BigTextStyle style)
        {
            m_builder.setStyle(style.m_style);
            return this;
        }

        public Notification build()
        {
            return m_builder.build();
        }
    }

    public static class BigTextStyle
    {
        private final Notification.BigTextStyle m_style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text)
        {
            m_style.bigText(text);
            return this;
        }
    }
}
