package net.brineza;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.brineza.helper.NativeUtils;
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
        ((List<?>) ReflectionHelpers.getField(VPlayHelper.getInstance(), "m_pluginActivityListeners")).clear();
        NativeSide.calls.clear();
        NativeSide.jsFunctions.clear();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(VPlayActivity.class).setup().get();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The user grants the permission when the system asks, and the activity gets the result. */
    protected void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(NativeUtils.REQUEST_PERMISSION, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    protected static void assertNative(String name, Object... args) {
        assertArrayEquals(args, NativeSide.last(name));
    }
}
