package net.brineza.helper;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.brineza.plugins.IPluginActivity;

/**
 * Hands the activity's results on to the registered listeners. Listeners may remove themselves or
 * add new ones while a result is handed on; those added then get the next result.
 */
public class VPlayHelper {
    private static final VPlayHelper s_instance = new VPlayHelper();

    private final List<IPluginActivity> m_pluginActivityListeners = new CopyOnWriteArrayList<IPluginActivity>();

    public static VPlayHelper getInstance() {
        return s_instance;
    }

    public void addPluginActivityListener(IPluginActivity listener) {
        m_pluginActivityListeners.add(listener);
    }

    public void removePluginActivityListener(IPluginActivity listener) {
        m_pluginActivityListeners.remove(listener);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IPluginActivity listener : m_pluginActivityListeners) {
            listener.onPluginActivityResult(requestCode, resultCode, data);
        }
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IPluginActivity listener : m_pluginActivityListeners) {
            listener.onPluginRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
