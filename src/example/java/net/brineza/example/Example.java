package net.brineza.example;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.brineza.helper.NativeUtils;
import net.brineza.helper.VPlayActivity;
import net.brineza.nativeqml.dynamic.NativeObjectBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example start (mvn -B test -Pexample): it starts VPlayActivity and calls the Java side as the
 * Qt app's native side would. The native-side stand-in prints each callback as "native side <- ...".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Robolectric.buildActivity(VPlayActivity.class).setup();

        NativeUtils.displayMessageBox(1, "Hello", "A message box from the native side", 2);
        ShadowLooper.idleMainLooper();
        // the user answers with OK
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        System.out.println("getConnectionType() -> " + NativeUtils.getConnectionType());
        System.out.println("deviceModel() -> " + NativeUtils.deviceModel());

        NativeObjectBridge bridge = new NativeObjectBridge(2, new StringBuilder("Hello"));
        bridge.invokeMethod("append", ", native side", 0, 3, false);
    }
}
