package net.brineza.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import net.brineza.nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @Before
    public void start() {
        Robolectric.buildActivity(VPlayActivity.class).setup();
    }

    private static AlertDialog shown() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void messageBoxReportsOkCancelAndBack() {
        NativeUtils.displayMessageBox(7, "Title", "Message", 2);
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new Object[]{7L, true}, NativeSide.last("messageBoxCallback"));

        NativeUtils.displayMessageBox(8, "Title", "Message", 2);
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new Object[]{8L, false}, NativeSide.last("messageBoxCallback"));

        NativeUtils.displayMessageBox(9, "", "Message", 1);
        AlertDialog single = shown();
        assertEquals(View.GONE, single.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        single.cancel();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new Object[]{9L, false}, NativeSide.last("messageBoxCallback"));
    }
}
