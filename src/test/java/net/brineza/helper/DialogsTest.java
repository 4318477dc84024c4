package net.brineza.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.util.GregorianCalendar;

import net.brineza.AppTest;
import net.brineza.nativeside.NativeSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends AppTest {
    private static AlertDialog shown() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void messageBoxReportsOkCancelAndBack() {
        NativeUtils.displayMessageBox(7, "Title", "Message", 2);
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        assertNative("messageBoxCallback", 7L, true);

        NativeUtils.displayMessageBox(8, "Title", "Message", 2);
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertNative("messageBoxCallback", 8L, false);

        NativeUtils.displayMessageBox(9, "", "Message", 1);
        AlertDialog single = shown();
        assertEquals(View.GONE, single.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        single.cancel();
        idle();
        assertNative("messageBoxCallback", 9L, false);
    }

    @Test
    public void alertDialogUsesButtonTitlesAndReportsCancel() {
        NativeUtils.displayAlertDialog(1, "Title", "Text", "Yes", "No");
        AlertDialog dialog = shown();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNative("alertDialogCallback", 1L, false);

        NativeUtils.displayAlertDialog(2, "Title", "Text", "", "");
        dialog = shown();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNative("alertDialogCallback", 2L, true);

        NativeUtils.displayAlertDialog(3, "Title", "Text", "", "No");
        shown().cancel();
        idle();
        assertNative("alertDialogCallback", 3L, false);
        assertNull(NativeSide.last("messageBoxCallback"));
    }

    @Test
    public void textInputReportsTypedTextOrNull() {
        NativeUtils.displayTextInput(1, "Title", "Text", "Your name", "Ann", "", "");
        AlertDialog dialog = shown();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("Your name", input.getHint().toString());
        assertEquals("Ann", input.getText().toString());
        input.setText("Bob");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNative("textInputCallback", 1L, true, "Bob");

        NativeUtils.displayTextInput(2, "", "", "", "", "Send", "Drop");
        dialog = shown();
        assertEquals("Drop", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNative("textInputCallback", 2L, false, null);

        NativeUtils.displayTextInput(3, "", "", "", "", "", "");
        shown().cancel();
        idle();
        assertNative("textInputCallback", 3L, false, null);
    }

    @Test
    public void alertSheetReportsIndexOrCancel() {
        NativeUtils.displayAlertSheet(1, "Pick", new String[]{"a", "b", "c"}, true);
        shadowOf(shown()).clickOnItem(2);
        idle();
        assertNative("alertSheetCallback", 1L, 2);

        NativeUtils.displayAlertSheet(2, "Pick", new String[]{"a"}, true);
        shown().onBackPressed();
        idle();
        assertNative("alertSheetCallback", 2L, -1);

        NativeUtils.displayAlertSheet(3, "Pick", new String[]{"a"}, false);
        AlertDialog sheet = shown();
        sheet.onBackPressed();
        idle();
        assertTrue(sheet.isShowing());
        assertNative("alertSheetCallback", 2L, -1);
    }

    @Test
    public void datePickerReportsChosenDateOrCancel() {
        GregorianCalendar min = new GregorianCalendar(2020, 0, 1);
        GregorianCalendar max = new GregorianCalendar(2030, 11, 31);
        NativeUtils.displayDatePicker(1, new GregorianCalendar(2024, 5, 10).getTime(), min.getTime(), max.getTime());
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2024, dialog.getDatePicker().getYear());
        assertEquals(min.getTimeInMillis(), dialog.getDatePicker().getMinDate());
        assertEquals(max.getTimeInMillis(), dialog.getDatePicker().getMaxDate());
        dialog.getDatePicker().updateDate(2025, 1, 28);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNative("datePickerCallback", 1L, true, 2025, 1, 28);

        NativeUtils.displayDatePicker(2, null, null, null);
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNative("datePickerCallback", 2L, false, 0, 0, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
