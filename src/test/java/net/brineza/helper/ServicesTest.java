/*
 * Checks the NativeUtils service helpers that report back through NativeSide calls: PDF page
 * rendering, NFC NDEF reading, connection type and its monitoring, network service discovery and
 * speech to text. Each test drives Robolectric shadows for the connectivity manager, NFC adapter,
 * NSD manager or speech recognizer to play the system side. It then asserts the callback name, the
 * reference long given at start and the reported values. Session features follow a start, events,
 * stop order, and both the monitoring and the discovery tests expect a second start during an
 * active session to be ignored.
 */
package net.brineza.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.brineza.AppTest;
import net.brineza.nativeside.NativeSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ServicesTest extends AppTest {
    /**
     * Writing as ISO-8859-1 turns each character into exactly one byte, so the PDF text stays a
     * plain byte stream.
     */
    private File pdf(String content) throws Exception {
        File file = new File(activity.getCacheDir(), "doc.pdf");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    @Test
    public void pdfPageSizes() throws Exception {
        String path = pdf("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").getPath();
        // With both sizes given the page is stretched to 200 by 100. With one size the other
        // follows the 612 by 792 media box: width 306 is half of 612, so the height is 792 / 2 =
        // 396, and height 396 gives width 306. With neither size the page renders at 612 by 792.
        Bitmap stretched = NativeUtils.getPdfBitmap(path, 0, 200, 100);
        assertEquals(200, stretched.getWidth());
        assertEquals(100, stretched.getHeight());
        Bitmap byWidth = NativeUtils.getPdfBitmap(path, 0, 306, 0);
        assertEquals(396, byWidth.getHeight());
        Bitmap byHeight = NativeUtils.getPdfBitmap(path, 0, 0, 396);
        assertEquals(306, byHeight.getWidth());
        Bitmap natural = NativeUtils.getPdfBitmap(path, 0, 0, 0);
        assertEquals(612, natural.getWidth());
        assertEquals(792, natural.getHeight());
        // A page index past the single page, or a file that is not a PDF, returns null.
        assertNull(NativeUtils.getPdfBitmap(path, 1, 0, 0));
        assertNull(NativeUtils.getPdfBitmap(pdf("not a pdf").getPath(), 0, 0, 0));
    }

    /** The NFC session methods are private: JNI calls them. */
    private static void startNfc(long reference) {
        // Starts a session with the given reference and the string "scan", then idles so any
        // posted work runs before the assertions.
        ReflectionHelpers.callStaticMethod(NativeUtils.class, "startNfcNdefSession",
                ClassParameter.from(long.class, reference), ClassParameter.from(String.class, "scan"));
        idle();
    }

    private static void stopNfc(long reference) {
        ReflectionHelpers.callStaticMethod(NativeUtils.class, "stopNfcNdefSession", ClassParameter.from(long.class, reference));
        idle();
    }

    @Test
    public void nfcWithoutHardware() {
        // Without NFC hardware the session reports an error instead of starting.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        startNfc(1L);
        assertNative("nfcNdefErrorCallback", 1L, "NFC not supported on this device");
    }

    @Test
    public void nfcSessionReadsNdefTags() {
        // The NFC feature is present but the adapter is off, which gives a different error
        // message.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(false);
        startNfc(2L);
        assertNative("nfcNdefErrorCallback", 2L, "NFC disabled on this device");

        shadowOf(adapter).setEnabled(true);
        // With the adapter on, reader mode is enabled and the session reports itself active.
        startNfc(2L);
        assertTrue(shadowOf(adapter).isInReaderMode());
        assertNative("nfcNdefActiveCallback", 2L, true);

        // The mock tag carries an NDEF message with two records; only the first record's payload
        // is reported, together with the tag id as uppercase hex, bytes 04 A1 2B becoming
        // "04A12B".
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createMime("text/plain", "hello".getBytes()),
                NdefRecord.createMime("text/plain", "second".getBytes())));
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 64);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        int ndefTechnology = 6; // TagTechnology.NDEF
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x2B}, new int[]{ndefTechnology}, new Bundle[]{extras}, 0);
        shadowOf(adapter).dispatchTagDiscovered(tag);
        assertNative("nfcNdefPayloadDetectedCallback", 2L, "hello", "04A12B");

        // Stopping leaves reader mode and reports the session inactive.
        stopNfc(2L);
        assertFalse(shadowOf(adapter).isInReaderMode());
        assertNative("nfcNdefActiveCallback", 2L, false);
    }

    /**
     * Sets the active network info; a negative type means there is no active network.
     */
    private void network(int type, int subtype) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void connectionTypes() {
        // Mobile subtypes map by generation: LTE to 4g, EDGE to 2g, UMTS to 3g, NR to 5g, and an
        // unknown subtype to plain cellular.
        String[] expected = {"4g", "2g", "3g", "5g", "cellular"};
        int[] subtypes = {TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_NR, TelephonyManager.NETWORK_TYPE_UNKNOWN};
        for (int i = 0; i < subtypes.length; i++) {
            network(ConnectivityManager.TYPE_MOBILE, subtypes[i]);
            assertEquals(expected[i], NativeUtils.getConnectionType());
        }
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("wifi", NativeUtils.getConnectionType());
        // A type other than mobile or Wi-Fi, such as Ethernet, reports unknown, and no active
        // network reports none.
        network(ConnectivityManager.TYPE_ETHERNET, 0);
        assertEquals("unknown", NativeUtils.getConnectionType());
        network(-1, 0);
        assertEquals("none", NativeUtils.getConnectionType());
    }

    @Test
    public void networkStateMonitoring() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        network(ConnectivityManager.TYPE_WIFI, 0);
        // Enabling reports the current type at once under the given reference.
        NativeUtils.enableNetworkStateMonitoring(3);
        assertNative("connectionTypeChanged", 3L, "wifi");
        // A second enable while monitoring registers no extra callback, and later reports still
        // carry reference 3.
        NativeUtils.enableNetworkStateMonitoring(4);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        network(-1, 0);
        // The report follows the active network info set just before, which is now empty, so none
        // is sent.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(ShadowNetwork.newInstance(1));
        assertNative("connectionTypeChanged", 3L, "none");

        // Disabling unregisters the callback.
        NativeUtils.disableNetworkStateMonitoring();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void networkServiceDiscovery() throws Exception {
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getApplicationContext().getSystemService(Context.NSD_SERVICE));
        // A start failure reports the error code in a map and leaves discovery inactive.
        NativeUtils.startNetworkServiceDiscovery(5, "_ipp._tcp");
        NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners("_ipp._tcp").get(0);
        listener.onStartDiscoveryFailed("_ipp._tcp", 3);
        assertNative("networkServiceDiscoveryFailed", 5L, Collections.singletonMap("errorCode", 3));
        assertFalse(NativeUtils.isNetworkServiceDiscoveryActive());

        // Discovery starts again; a further start with reference 6 while active adds no listener,
        // and events keep using reference 5.
        NativeUtils.startNetworkServiceDiscovery(5, "_ipp._tcp");
        int listeners = nsd.getDiscoveryListeners("_ipp._tcp").size();
        listener = nsd.getDiscoveryListeners("_ipp._tcp").get(listeners - 1);
        NativeUtils.startNetworkServiceDiscovery(6, "_ipp._tcp");
        assertEquals(listeners, nsd.getDiscoveryListeners("_ipp._tcp").size());
        // Activity is reported when the system confirms that discovery started, not when start is
        // called.
        listener.onDiscoveryStarted("_ipp._tcp");
        assertNative("networkServiceDiscoveryActiveChanged", 5L, true);

        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Printer");
        found.setServiceType("_ipp._tcp");
        // A found service is resolved, and the reported map combines the found name and type with
        // host name, port, address strings, TXT attributes and resolved true.
        listener.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setHost(InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1}));
        resolved.setPort(631);
        resolved.setAttribute("rp", "ipp/print");
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        Map<?, ?> service = (Map<?, ?>) NativeSide.last("networkServiceDiscovered")[1];
        assertEquals("Printer", service.get("name"));
        assertEquals("_ipp._tcp", service.get("type"));
        assertEquals("localhost", service.get("hostName"));
        assertEquals(631, service.get("port"));
        assertTrue(((java.util.List<?>) service.get("addresses")).contains("127.0.0.1"));
        assertEquals(Collections.singletonMap("rp", "ipp/print"), service.get("attributes"));
        assertEquals(true, service.get("resolved"));

        found = new NsdServiceInfo();
        found.setServiceName("Scanner");
        found.setServiceType("_ipp._tcp");
        listener.onServiceFound(found);
        // When resolving fails the service is still reported, with only name, type and resolved
        // false.
        nsd.getResolveListeners(found).get(0).onResolveFailed(found, NsdManager.FAILURE_INTERNAL_ERROR);
        Map<String, Object> failed = new HashMap<>();
        failed.put("name", "Scanner");
        failed.put("type", "_ipp._tcp");
        failed.put("resolved", false);
        assertNative("networkServiceDiscovered", 5L, failed);

        // A lost service is reported by name under networkServiceRemoved.
        listener.onServiceLost(found);
        assertEquals("Scanner", ((Map<?, ?>) NativeSide.last("networkServiceRemoved")[1]).get("name"));

        // Stopping marks discovery inactive at once, while the inactive callback waits for
        // onDiscoveryStopped.
        NativeUtils.stopNetworkServiceDiscovery();
        assertFalse(NativeUtils.isNetworkServiceDiscoveryActive());
        listener.onDiscoveryStopped("_ipp._tcp");
        assertNative("networkServiceDiscoveryActiveChanged", 5L, false);
    }

    /**
     * Wraps texts in a bundle under RESULTS_RECOGNITION, the form SpeechRecognizer uses for
     * results.
     */
    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void speechToText() {
        // With no recognition service installed, the start fails at once with not_supported.
        NativeUtils.startSpeechToText(7, "en-US", false, true);
        assertNative("speechToTextError", 7L, "not_supported");

        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.example.speech";
        service.serviceInfo.name = "Recognizer";
        // Registering a service makes recognition available, so the start now asks for
        // RECORD_AUDIO, and a denial reports permission_error.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        NativeUtils.startSpeechToText(7, "en-US", false, true);
        idle(100);
        answer(false, Manifest.permission.RECORD_AUDIO);
        assertNative("speechToTextError", 7L, "permission_error");

        NativeUtils.startSpeechToText(8, "en-US", false, true);
        idle(100);
        grant(Manifest.permission.RECORD_AUDIO);
        idle();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The locale passed at start reaches the recognizer intent as EXTRA_LANGUAGE.
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertNative("speechToTextRecognitionActiveChanged", 8L, true);
        // Partial texts are joined with spaces and the first letter is capitalized: "hello world"
        // becomes "Hello world", an empty partial adds nothing, and "again" extends it to "Hello
        // world again". Partial reports carry false.
        recognizer.triggerOnPartialResults(results("hello world"));
        assertNative("speechToTextResult", 8L, "Hello world", false);
        recognizer.triggerOnPartialResults(results(""));
        recognizer.triggerOnPartialResults(results("again"));
        assertNative("speechToTextResult", 8L, "Hello world again", false);
        // A recognizer error is reported as a text code, here no_match, and the accumulated text
        // is kept.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertNative("speechToTextError", 8L, "no_match");
        // Stopping reports the accumulated text as final and then the inactive state.
        NativeUtils.stopSpeechToText(8);
        idle();
        assertNative("speechToTextResult", 8L, "Hello world again", true);
        assertNative("speechToTextRecognitionActiveChanged", 8L, false);

        // Started with false as the last flag, this session ends on the recognizer's own results:
        // "morgen" is appended to "Guten tag" and reported as final, together with inactive.
        NativeUtils.startSpeechToText(9, "de-DE", false, false);
        idle();
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnPartialResults(results("guten tag"));
        recognizer.triggerOnPartialResults(results(""));
        recognizer.triggerOnResults(results("morgen"));
        assertNative("speechToTextResult", 9L, "Guten tag morgen", true);
        assertNative("speechToTextRecognitionActiveChanged", 9L, false);

        NativeUtils.startSpeechToText(10, "de-DE", false, false);
        idle();
        // Cancelling destroys the recognizer and reports inactive.
        NativeUtils.cancelSpeechToText(10);
        idle();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertNative("speechToTextRecognitionActiveChanged", 10L, false);
    }
}
