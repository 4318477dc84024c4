package net.brineza.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import net.brineza.AppTest;
import net.brineza.nativeside.NativeSide;

import org.junit.Test;
import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.bindings.QtApplication;
import org.robolectric.shadows.ShadowBuild;

public class DeviceTest extends AppTest {
    @Test
    public void windowSettings() {
        Window window = activity.getWindow();
        NativeUtils.setDisplaySleepEnabled(false);
        idle();
        assertTrue(window.getDecorView().getKeepScreenOn());

        NativeUtils.setSoftInputMode(1);
        idle();
        int mode = window.getAttributes().softInputMode;
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, mode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertEquals(mode, ((QtActivityDelegate) QtApplication.m_delegateObject).m_softInputMode);

        NativeUtils.setStatusBarOpacity(0.5f);
        idle();
        assertEquals(127, Color.alpha(window.getStatusBarColor()));

        NativeUtils.setPreferredScreenOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        NativeUtils.setPreferredScreenOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(activity.getResources().getDimensionPixelSize(id), NativeUtils.getStatusBarHeight());
    }

    @Test
    public void statusBarStyleAndEdgeInsets() {
        NativeUtils.setStatusBarStyle(4, 0);
        idle();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertNull(NativeSide.last("edgeInsetsChanged"));
        idle(500);
        assertNative("edgeInsetsChanged", 4L);

        NativeUtils.setStatusBarStyle(5, 3);
        idle();
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS));
        assertEquals(new Rect(0, 0, 0, 0), NativeUtils.getEdgeInsets());
        idle(500);
        NativeUtils.setStatusBarStyle(6, 1);
        assertEquals(activity.getWindow().getDecorView().getRootWindowInsets().getStableInsetBottom(), NativeUtils.getEdgeInsets().bottom);
        idle(500);
    }

    @Test
    public void vibratesFor300Ms() {
        NativeUtils.vibrate();
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void sharesAndOpensFilesAndApps() throws Exception {
        NativeUtils.share("message", "link");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("message link", sent.getStringExtra(Intent.EXTRA_TEXT));

        File file = new File(activity.getCacheDir(), "notes.txt");
        assertTrue(file.createNewFile());
        Uri uri = Uri.parse("content://net.brineza.app.fileprovider/cache/notes.txt");
        NativeUtils.shareFile("Notes", file.getPath(), "text/plain");
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("text/plain", sent.getType());
        assertEquals("Notes", sent.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(NativeUtils.openFile(file.getPath()));
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(uri, sent.getData());

        assertTrue(NativeUtils.openApp(activity.getPackageName()));
        assertEquals(VPlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(NativeUtils.openApp("org.example.missing"));
    }

    @Test
    public void deviceFactsAndPhoneNumberAfterGrant() {
        ShadowBuild.setManufacturer("Acme");
        assertEquals("Acme", NativeUtils.deviceManufacturer());
        assertEquals("robolectric", NativeUtils.deviceModel());
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimCountryIso("de");
        assertEquals("de", NativeUtils.getPhoneCountryIso());

        shadowOf(telephony).setLine1Number("+4930123");
        assertEquals("", NativeUtils.getPhoneNumber(3));
        idle(100);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.READ_PHONE_STATE);
        assertNative("phoneNumberPermissionGranted", 3L);
        assertEquals("+4930123", NativeUtils.getPhoneNumber(3));
    }
}
