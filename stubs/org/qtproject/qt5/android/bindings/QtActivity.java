// Stand-in for Qt for Android's Java side (the host app's library, not served by any registry):
// on create the activity becomes QtNative's activity and gets its delegate; no Qt runtime is loaded.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtApplication.m_delegateObject = new QtActivityDelegate();
        QtNative.setActivity(this);
    }
}
