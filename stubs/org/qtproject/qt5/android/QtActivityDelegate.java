// Stand-in for Qt for Android's Java side (the host app's library, not served by any registry):
// only the members that this project calls.
package org.qtproject.qt5.android;

public class QtActivityDelegate
{
    // the soft input mode Qt applies to the window; NativeUtils.setSoftInputMode writes it through reflection
    public int m_softInputMode = 0;
}
