package net.brineza.plugins;

import android.content.Intent;

/**
 * Receives the activity and permission results that VPlayActivity hands on through VPlayHelper.
 */
public interface IPluginActivity {
    void onPluginActivityResult(int requestCode, int resultCode, Intent data);
    void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
