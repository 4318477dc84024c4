/*
 * Checks how NativeUtils copies, rotates and names images picked from the MediaStore, and how its
 * key-value store keeps values encrypted. Images are inserted into the Robolectric MediaStore with
 * a chosen display name, orientation and bytes, then passed to NativeUtils by URI. The keychain
 * methods are reached through reflection with String arguments.
 */
package net.brineza.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import net.brineza.AppTest;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PhotoFilesAndKeychainTest extends AppTest {
    /**
     * Stores content under a new MediaStore image row; the MIME type is always image/png, which
     * decides the extension that getFileNameForUri adds.
     */
    private Uri insertImage(String displayName, int orientation, byte[] content) throws Exception {
        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        Uri uri = cr.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
        try (OutputStream out = cr.openOutputStream(uri)) {
            out.write(content);
        }
        return uri;
    }

    /**
     * Encodes a blank width by height bitmap as JPEG at quality 90, so the bytes can be compared
     * after copying or decoded after rotation.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void resolvePhotoUriCopiesOrRotates() throws Exception {
        File target = new File(activity.getCacheDir(), "photo.jpg");
        byte[] upright = jpeg(40, 20);
        Uri plain = insertImage("a.jpg", 0, upright);
        // With orientation 0 the image is copied byte for byte and the target path is returned.
        assertEquals(target.getPath(), NativeUtils.resolvePhotoUri(plain, target.getPath()));
        assertArrayEquals(upright, Files.readAllBytes(target.toPath()));

        // An id with no MediaStore row gives orientation -1.
        Uri unknown = Uri.parse("content://media/external/images/media/999");
        assertEquals(-1, NativeUtils.getImageOrientation(unknown));

        // With orientation 90 the 40 by 20 image is written rotated, so it decodes 20 wide and 40
        // high.
        Uri turned = insertImage("b.jpg", 90, upright);
        assertEquals(90, NativeUtils.getImageOrientation(turned));
        NativeUtils.resolvePhotoUri(turned, target.getPath());
        Bitmap rotated = BitmapFactory.decodeFile(target.getPath());
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());

        // A bare relative URI yields "" instead of a path.
        assertEquals("", NativeUtils.resolvePhotoUri(Uri.parse("photo.jpg"), target.getPath()));
    }

    @Test
    public void fileNameForUri() throws Exception {
        // A name already ending in an extension is kept, a bare name gets the extension of its
        // MIME type, and a null display name falls back to temp_file.png.
        assertEquals("a.b.png", NativeUtils.getFileNameForUri(insertImage("a.b.png", 0, new byte[1]).toString()));
        assertEquals("holiday.png", NativeUtils.getFileNameForUri(insertImage("holiday", 0, new byte[1]).toString()));
        Uri nameless = insertImage("x", 0, new byte[1]);
        ContentValues noName = new ContentValues();
        noName.putNull(MediaStore.Images.Media.DISPLAY_NAME);
        activity.getContentResolver().update(nameless, noName, null, null);
        assertEquals("temp_file.png", NativeUtils.getFileNameForUri(nameless.toString()));
    }

    /**
     * Calls a static NativeUtils method by name through reflection, declaring every argument as a
     * String.
     */
    private static Object keychain(String method, String... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ClassParameter.from(String.class, args[i]);
        }
        return ReflectionHelpers.callStaticMethod(NativeUtils.class, method, params);
    }

    @Test
    public void keychainKeepsValuesEncrypted() throws Exception {
        keychain("setKeychainValue", "token", "s3cret-value");
        assertEquals("s3cret-value", keychain("getKeychainValue", "token"));
        // The raw preference stored under the same key must be non-empty and must not contain the
        // plain text.
        String stored = activity.getSharedPreferences("net.brineza.app_encrypted_preferences", 0).getString("token", "");
        assertFalse(stored.isEmpty() || stored.contains("s3cret"));

        // After clearing, a read returns "" rather than null.
        keychain("clearKeychainValue", "token");
        assertEquals("", keychain("getKeychainValue", "token"));
    }
}
