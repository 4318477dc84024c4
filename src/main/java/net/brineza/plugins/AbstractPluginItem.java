package net.brineza.plugins;

import android.app.Activity;

/**
 * Base of the plugin items that native code creates; nativeRef identifies the native object that
 * receives the callbacks.
 */
public abstract class AbstractPluginItem {
    protected final long m_nativeRef;

    protected AbstractPluginItem(long nativeRef) {
        m_nativeRef = nativeRef;
    }

    protected void log(String message) {
        Utils.log(getClass().getSimpleName(), message);
    }

    protected Activity getActivity() {
        return net.brineza.helper.Utils.getQtActivity();
    }
}
