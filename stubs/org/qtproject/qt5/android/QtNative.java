// Stand-in for Qt for Android's Java side (the host app's library, not served by any registry):
// only the members that this project calls.
package org.qtproject.qt5.android;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;

public class QtNative
{
    private static Activity m_activity = null;
    // content URIs that Qt may open; filled by NativeUtils.fetchGalleryPhotos through reflection
    public static final HashMap<String, Uri> m_cachedUris = new HashMap<String, Uri>();

    public static Activity activity()
    {
        return m_activity;
    }

    public static void setActivity(Activity qtMainActivity)
    {
        m_activity = qtMainActivity;
    }
}
