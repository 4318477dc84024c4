package net.brineza.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;

import java.util.Arrays;

import net.brineza.support.AlertDialogBuilderAdapter;

import org.qtproject.qt5.android.QtNative;

public class Utils {
    public static Activity getQtActivity() {
        return QtNative.activity();
    }

    /**
     * The activity with the device's default theme, for dialogs and their views.
     */
    public static Context getThemedContext() {
        return new ContextThemeWrapper(getQtActivity(), android.R.style.Theme_DeviceDefault_Light);
    }

    public static AlertDialogBuilderAdapter getAlertDialogBuilder() {
        return new AlertDialogBuilderAdapter(getThemedContext());
    }

    /**
     * True when the app's manifest requests the permission.
     */
    public static boolean hasPermissionInManifest(String permission) {
        Activity activity = getQtActivity();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
