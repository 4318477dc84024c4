package net.brineza.helper;

import android.content.Intent;

import net.brineza.plugins.IPluginActivity;

/**
 * Empty listener to override in part; removeSelf() ends the registration with VPlayHelper.
 */
public class IPluginActivityAdapter implements IPluginActivity {
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void removeSelf() {
        VPlayHelper.getInstance().removePluginActivityListener(this);
    }
}
