// Stand-in for androidx.core (not served by the registries here): builds content URIs for files from
// the provider's FILE_PROVIDER_PATHS meta-data (files-path and cache-path entries). As a provider it
// tells a file's type but serves no contents: only other apps would read through it.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * androidx's FileProvider.attachInfo throws SecurityException for a provider that is exported or
 * does not grant URI permissions. This stub accepts any manifest entry.
 */
public class FileProvider extends ContentProvider
{
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /**
     * Gives content://authority/name/relative-path for the configured root that holds the file.
     * IllegalArgumentException when no root holds it, IllegalStateException when no provider has
     * the authority.
     */
    public static Uri getUriForFile(Context context, String authority, File file)
    {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalStateException("No provider with authority " + authority);
        }
        XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS);
        if (parser == null) {
            throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
        }
        try {
            String path = file.getCanonicalPath();
            String bestName = null;
            String bestRoot = null;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = "files-path".equals(parser.getName()) ? context.getFilesDir()
                        : "cache-path".equals(parser.getName()) ? context.getCacheDir() : null;
                if (base == null) {
                    continue;
                }
                String subPath = parser.getAttributeValue(null, "path");
                String root = new File(base, subPath == null ? "" : subPath).getCanonicalPath();
                if ((path.equals(root) || path.startsWith(root + "/")) && (bestRoot == null || root.length() > bestRoot.length())) {
                    bestRoot = root;
                    bestName = parser.getAttributeValue(null, "name");
                }
            }
            if (bestRoot == null) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            String relative = path.substring(Math.min(path.length(), bestRoot.length() + 1));
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(bestName) + '/' + Uri.encode(relative, "/")).build();
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Cannot read the paths of " + authority, e);
        } finally {
            parser.close();
        }
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    /**
     * androidx answers here with a cursor holding the file's display name and size; this stub
     * throws.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        throw new UnsupportedOperationException("The stand-in serves no files");
    }

    /** The MIME type from the file name's extension, as an intent with this URI needs it. */
    @Override
    public String getType(Uri uri)
    {
        String name = uri.getLastPathSegment();
        int dot = name.lastIndexOf('.');
        String type = (dot < 0) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return (type != null) ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("The stand-in serves no files");
    }

    /**
     * androidx deletes the file here and returns 1 or 0; this stub throws.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("The stand-in serves no files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("The stand-in serves no files");
    }
}
