/*
 * Exercises the permission-driven helpers in NativeUtils under Robolectric: batching of runtime
 * permission requests, gallery photo listing, contact reading, vCard export and camera capture.
 * Each flow first calls a NativeUtils entry point and lets queued work run through the inherited
 * idle helper. It then answers the activity's permission request through answer or grant, and
 * checks the native callback with assertNative. Media rows come from the Robolectric MediaStore,
 * and contact rows come from a fake provider registered under the contacts authority. The long
 * passed into each entry point, such as 4, 5 or 6, must come back as the first argument of the
 * matching native callback.
 */
package net.brineza.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.brineza.AppTest;

import org.junit.Test;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PermissionFlowsTest extends AppTest {
    /**
     * Permission listener that counts the results reaching it; with removeSelf set it calls
     * removeSelf from inside the callback, and the test expects such a listener to receive no
     * later results.
     */
    private static class Counter extends IPluginActivityAdapter {
        int results;
        final boolean removeSelf;

        Counter(boolean removeSelf) {
            this.removeSelf = removeSelf;
        }

        @Override
        public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            results++;
            if (removeSelf) {
                removeSelf();
            }
        }
    }

    @Test
    public void requestsWithin100MsGoOutTogetherAndReachListeners() {
        Counter once = new Counter(true);
        Counter always = new Counter(false);
        // False means the permission is not held yet, so a request is queued for the listener
        // rather than sent to the activity at once.
        assertFalse(NativeUtils.checkAndRequestPermission(new String[]{Manifest.permission.CAMERA}, once));
        // Only 40 ms of the 100 ms batching window have passed, so the activity must not have been
        // asked for anything yet.
        idle(40);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // A second request inside the same window joins the first; after 60 ms more the window has
        // elapsed and one request carries both permissions under REQUEST_PERMISSION.
        assertFalse(NativeUtils.checkAndRequestPermission(new String[]{Manifest.permission.RECORD_AUDIO}, always));
        idle(60);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NativeUtils.REQUEST_PERMISSION, request.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)),
                new HashSet<>(Arrays.asList(request.requestedPermissions)));
        // Idling again must not send the pending request a second time: the activity still holds
        // the very same request object.
        idle(100);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // Granting both reaches both listeners, and once removes itself; the later READ_CONTACTS
        // request has no listener of its own, yet its denial reaches always again, giving once 1
        // result and always 2.
        answer(true, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertFalse(NativeUtils.checkAndRequestPermission(new String[]{Manifest.permission.READ_CONTACTS}, null));
        idle(100);
        answer(false, Manifest.permission.READ_CONTACTS);
        assertEquals(1, once.results);
        assertEquals(2, always.results);
        // Both permissions are now held, so the check returns true without queuing a request.
        assertTrue(NativeUtils.checkAndRequestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, null));
    }

    /**
     * Inserts one MediaStore row with a single column set; the value is stored as its string form,
     * so a date taken or an image id goes in as text.
     */
    private Uri insertImage(Uri collection, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, value.toString());
        return activity.getContentResolver().insert(collection, values);
    }

    /**
     * Returns the DATA column of the first row for uri; the row is expected to exist.
     */
    private String dataOf(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void galleryPhotosAfterGrant() {
        // Without the media permission the call returns no photos and queues a READ_MEDIA_IMAGES
        // request; granting it reports photosPermissionGranted with the same limit 4.
        assertEquals(0, NativeUtils.fetchGalleryPhotos(4).length);
        idle(100);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        assertNative("photosPermissionGranted", 4L);

        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        Uri newer = insertImage(images, MediaStore.Images.Media.DATE_TAKEN, 2000);
        Uri older = insertImage(images, MediaStore.Images.Media.DATE_TAKEN, 1000);
        // The thumbnail row points at the newer image through its numeric id, so only that photo
        // should get a thumbnail path.
        Uri thumb = insertImage(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID, newer.getLastPathSegment());

        List<String> ids = new ArrayList<>();
        Map<String, NativeUtils.Photo> photos = new HashMap<>();
        for (NativeUtils.Photo photo : NativeUtils.fetchGalleryPhotos(4)) {
            ids.add(photo.id);
            photos.put(photo.photoUri, photo);
        }
        // The older image (date taken 1000) must come before the newer one (2000) in the returned
        // order.
        assertTrue(ids.indexOf(older.getLastPathSegment()) < ids.indexOf(newer.getLastPathSegment()));
        NativeUtils.Photo photo = photos.get(newer.toString());
        assertEquals(newer.getLastPathSegment(), photo.id);
        // photo holds the image row's DATA path and photoThumbnail the thumbnail row's DATA path;
        // an image without a thumbnail row keeps null.
        assertEquals(dataOf(newer), photo.photo);
        assertEquals(dataOf(thumb), photo.photoThumbnail);
        assertNull(photos.get(older.toString()).photoThumbnail);
        // Fetching also caches each photo's content URI in QtNative.m_cachedUris, keyed by its
        // string form.
        assertEquals(newer, QtNative.m_cachedUris.get(newer.toString()));
    }

    /** The device's contacts: rows of the contacts table and of the data table. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Rows returned for the contacts table URI, in insertion order.
         */
        final List<Map<String, Object>> contacts = new ArrayList<>();
        /**
         * Detail rows; each needs contact_id stored as a String plus a mimetype, because query
         * filters them by its selection arguments.
         */
        final List<Map<String, Object>> data = new ArrayList<>();

        /**
         * Builds one row from alternating key and value arguments; an odd count throws
         * ArrayIndexOutOfBoundsException on the missing value.
         */
        void add(List<Map<String, Object>> table, Object... keyValues) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) {
                row.put((String) keyValues[i], keyValues[i + 1]);
            }
            table.add(row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection and sort order are ignored, so the same eleven columns are
            // always returned. The contacts URI yields every contact row. The phone and email URIs
            // filter detail rows by the contact id in args[0] and a fixed mimetype, and any other
            // URI takes its mimetype from args[1].
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number",
                    "data1", "data2", "data3", "data4", "data7", "data8", "data9", "data10"});
            boolean all = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            String mimeType = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE
                    : uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : all ? null : args[1];
            for (Map<String, Object> row : all ? contacts : data) {
                // The match uses equals on args[0], so contact_id must be the string "1", not the
                // integer 1, or no detail row matches.
                if (all || (row.get("contact_id").equals(args[0]) && row.get("mimetype").equals(mimeType))) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    // RowBuilder.add by column name fills only columns the cursor has, so keys
                    // such as contact_id and mimetype are dropped from the result.
                    row.forEach(builder::add);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsWithAndWithoutDetails() {
        // Registering the fake provider under the contacts authority routes the contact queries
        // made by NativeUtils to it.
        ContactsProvider p = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Contacts come back in this order: the first has the phone flag and every kind of detail,
        // the second has no details, and the third has email, company and address but no phone
        // flag.
        p.add(p.contacts, "_id", 1, "display_name", "Ann", "has_phone_number", 1);
        p.add(p.contacts, "_id", 2, "display_name", "Bob", "has_phone_number", 0);
        p.add(p.contacts, "_id", 3, "display_name", "Mo", "has_phone_number", 0);
        p.add(p.data, "contact_id", "3", "mimetype", Email.CONTENT_ITEM_TYPE, "data1", "mo@example.org", "data2", Email.TYPE_WORK);
        p.add(p.data, "contact_id", "3", "mimetype", Organization.CONTENT_ITEM_TYPE, "data1", "Mo Ltd");
        p.add(p.data, "contact_id", "3", "mimetype", StructuredPostal.CONTENT_ITEM_TYPE, "data7", "Leeds");
        p.add(p.data, "contact_id", "1", "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "111", "data2", Phone.TYPE_MOBILE);
        p.add(p.data, "contact_id", "1", "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "222", "data2", Phone.TYPE_CUSTOM, "data3", "Boat");
        p.add(p.data, "contact_id", "1", "mimetype", Email.CONTENT_ITEM_TYPE, "data1", "ann@example.org", "data2", Email.TYPE_HOME);
        p.add(p.data, "contact_id", "1", "mimetype", Organization.CONTENT_ITEM_TYPE, "data1", "Acme");
        p.add(p.data, "contact_id", "1", "mimetype", StructuredPostal.CONTENT_ITEM_TYPE,
                "data4", "Main St 1", "data7", "Springfield", "data8", "IL", "data9", "62701", "data10", "USA");

        // Before READ_CONTACTS is granted the call returns an empty array and queues the request;
        // the grant then reports contactsPermissionGranted with 5.
        assertEquals(0, NativeUtils.getContacts(5, false).length);
        idle(100);
        grant(Manifest.permission.READ_CONTACTS);
        assertNative("contactsPermissionGranted", 5L);

        // Without details a contact keeps only its first number, "111", in phoneNumber and has
        // empty phone and email arrays, yet company and address are still filled; a contact
        // without an organization row gets "" as company.
        NativeUtils.Contact[] plain = NativeUtils.getContacts(5, false);
        assertEquals("111", plain[0].phoneNumber);
        assertEquals(0, plain[0].phoneNumbers.length);
        assertEquals(0, plain[0].emailAddresses.length);
        assertEquals("Acme", plain[0].company);
        assertEquals("Bob", plain[1].name);
        assertEquals("", plain[1].company);
        assertEquals("Mo Ltd", plain[2].company);
        assertEquals("Leeds", plain[2].addresses[0].city);

        // With details phoneNumber becomes "" and every number moves to phoneNumbers with its
        // label: TYPE_MOBILE gives "Mobile" and TYPE_CUSTOM takes the data3 text.
        NativeUtils.Contact[] detailed = NativeUtils.getContacts(5, true);
        assertArrayEquals(new String[]{"mo@example.org"}, detailed[2].emailAddresses);
        assertEquals("Mo Ltd", detailed[2].company);
        assertEquals("Leeds", detailed[2].addresses[0].city);
        NativeUtils.Contact ann = detailed[0];
        assertEquals("", ann.phoneNumber);
        assertArrayEquals(new String[]{"111", "222"}, ann.phoneNumbers);
        assertArrayEquals(new String[]{"Mobile", "Boat"}, ann.phoneNumberTypes);
        assertArrayEquals(new String[]{"ann@example.org"}, ann.emailAddresses);
        NativeUtils.Address address = ann.addresses[0];
        // Postal columns map as data4 street, data7 city, data8 region, data9 zip and data10
        // country.
        assertArrayEquals(new String[]{"Main St 1", "Springfield", "IL", "62701", "USA"},
                new String[]{address.street, address.city, address.region, address.zip, address.country});
    }

    @Test
    public void storeContactsOpensTheVCardAndReportsItsReturn() throws Exception {
        // The non-ASCII name checks that the vCard reaches cache/contacts.vcf encoded as UTF-8.
        assertTrue(NativeUtils.storeContacts(6, "BEGIN:VCARD\nFN:José Núñez\nEND:VCARD\n"));
        File file = new File(activity.getCacheDir(), "contacts.vcf");
        assertEquals("BEGIN:VCARD\nFN:José Núñez\nEND:VCARD\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The vCard is opened for viewing through the app's file provider, with request code 236
        // and type text/vcard.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(236, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(Uri.parse("content://net.brineza.app.fileprovider/cache/contacts.vcf"), started.intent.getData());
        assertEquals("text/vcard", started.intent.getType());
        // Nothing is reported while the viewer is open; even a cancelled result then reports
        // storeContactsFinished with 6.
        assertNull(net.brineza.nativeside.NativeSide.last("storeContactsFinished"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNative("storeContactsFinished", 6L);
    }

    @Test
    public void cameraPictureAfterPermissionAnswer() {
        // Denying the camera permission reports failure with an empty path.
        NativeUtils.startCameraPicture(6);
        idle(100);
        answer(false, Manifest.permission.CAMERA);
        assertNative("cameraImageCallback", 6L, false, "");

        // After a grant the capture intent writes to a JPEG_*.jpg file under files/, exposed
        // through the file provider, and that file already exists before the camera returns.
        NativeUtils.startCameraPicture(7);
        idle(100);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.CAMERA);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://net.brineza.app.fileprovider/files/", output.toString().replaceFirst("JPEG_[^/]*\\.jpg$", ""));
        File picture = new File(activity.getFilesDir(), output.getLastPathSegment());
        assertTrue(picture.exists());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // A successful result reports the same picture as a file: URI.
        assertNative("cameraImageCallback", 7L, true, Uri.fromFile(picture).toString());

        // The permission is already held, so the capture starts without idling; cancelling reports
        // failure with an empty path.
        NativeUtils.startCameraPicture(8);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNative("cameraImageCallback", 8L, false, "");
    }
}
