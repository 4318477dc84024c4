// Stand-in for the Qt app's native side (its C++ code behind JNI, not part of this code): Robolectric
// shadow that hands the native callbacks of NativeUtils to NativeSide.
package net.brineza.nativeside;

import net.brineza.helper.NativeUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of NativeUtils in which each native callback only passes its own name and all
 * its arguments to NativeSide.record, which appends them to NativeSide.calls and prints them, so a
 * test can read what the Java side reported with NativeSide.last; none of these methods returns a
 * value or does anything else.
 */
@Implements(NativeUtils.class)
public class ShadowNativeUtils
{
    @Implementation protected static void messageBoxCallback(long reference, boolean ok) { NativeSide.record("messageBoxCallback", reference, ok); }
    @Implementation protected static void alertDialogCallback(long reference, boolean ok) { NativeSide.record("alertDialogCallback", reference, ok); }
    @Implementation protected static void textInputCallback(long reference, boolean ok, String text) { NativeSide.record("textInputCallback", reference, ok, text); }
    @Implementation protected static void alertSheetCallback(long reference, int index) { NativeSide.record("alertSheetCallback", reference, index); }
    @Implementation protected static void datePickerCallback(long reference, boolean success, int year, int month, int dayOfMonth) { NativeSide.record("datePickerCallback", reference, success, year, month, dayOfMonth); }
    @Implementation protected static void edgeInsetsChanged(long reference) { NativeSide.record("edgeInsetsChanged", reference); }
    @Implementation protected static void photosPermissionGranted(long reference) { NativeSide.record("photosPermissionGranted", reference); }
    @Implementation protected static void storeContactsFinished(long reference) { NativeSide.record("storeContactsFinished", reference); }
    @Implementation protected static void contactsPermissionGranted(long reference) { NativeSide.record("contactsPermissionGranted", reference); }
    @Implementation protected static void phoneNumberPermissionGranted(long reference) { NativeSide.record("phoneNumberPermissionGranted", reference); }
    @Implementation protected static void cameraImageCallback(long reference, boolean success, String filePath) { NativeSide.record("cameraImageCallback", reference, success, filePath); }
    @Implementation protected static void nfcNdefPayloadDetectedCallback(long reference, String payload, String tagId) { NativeSide.record("nfcNdefPayloadDetectedCallback", reference, payload, tagId); }
    @Implementation protected static void nfcNdefErrorCallback(long reference, String errorString) { NativeSide.record("nfcNdefErrorCallback", reference, errorString); }
    @Implementation protected static void nfcNdefActiveCallback(long reference, boolean state) { NativeSide.record("nfcNdefActiveCallback", reference, state); }
    @Implementation protected static void networkServiceDiscovered(long reference, Object service) { NativeSide.record("networkServiceDiscovered", reference, service); }
    @Implementation protected static void networkServiceRemoved(long reference, Object service) { NativeSide.record("networkServiceRemoved", reference, service); }
    @Implementation protected static void networkServiceDiscoveryFailed(long reference, Object errorCode) { NativeSide.record("networkServiceDiscoveryFailed", reference, errorCode); }
    @Implementation protected static void networkServiceDiscoveryActiveChanged(long reference, boolean state) { NativeSide.record("networkServiceDiscoveryActiveChanged", reference, state); }
    @Implementation protected static void connectionTypeChanged(long reference, String connectionType) { NativeSide.record("connectionTypeChanged", reference, connectionType); }
    @Implementation protected static void speechToTextError(long reference, String error) { NativeSide.record("speechToTextError", reference, error); }
    @Implementation protected static void speechToTextRecognitionActiveChanged(long reference, boolean working) { NativeSide.record("speechToTextRecognitionActiveChanged", reference, working); }
    @Implementation protected static void speechToTextResult(long reference, String result, boolean finalValue) { NativeSide.record("speechToTextResult", reference, result, finalValue); }
}
