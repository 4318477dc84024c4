package net.brineza.helper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * The app's activity. It hands activity and permission results on to VPlayHelper's listeners.
 */
public class VPlayActivity extends QtActivity {
    /**
     * The screen orientation that the manifest declares for this activity.
     */
    public int getDefaultOrientation() {
        try {
            return getPackageManager().getActivityInfo(getComponentName(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VPlayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        VPlayHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
