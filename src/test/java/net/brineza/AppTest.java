package net.brineza;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brineza.helper.VPlayActivity;
import net.brineza.helper.VPlayHelper;
import net.brineza.nativeside.NativeSide;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts VPlayActivity as the app does; the native side's calls are read from NativeSide. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected VPlayActivity activity;

    @Before
    public void startApp() {
        // listeners of an earlier test's app must not see this app's results
        pluginListeners().clear();
        NativeSide.calls.clear();
        NativeSide.jsFunctions.clear();
        activity = Robolectric.buildActivity(VPlayActivity.class).setup().get();
    }

    /** The listeners that VPlayHelper hands the activity's results to. */
    protected static List<?> pluginListeners() {
        return ReflectionHelpers.getField(VPlayHelper.getInstance(), "m_pluginActivityListeners");
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The user answers the pending permission request; the system hands the result to the activity. */
    protected void answer(boolean granted, String... permissions) {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    protected void grant(String permission) {
        answer(true, permission);
    }

    protected static void assertNative(String name, Object... args) {
        assertArrayEquals(args, NativeSide.last(name));
    }
}
