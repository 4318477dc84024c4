// Stand-in for Qt for Android's Java side (the host app's library, not served by any registry):
// only the members that this project calls.
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application
{
    public static Object m_delegateObject = null;
}
