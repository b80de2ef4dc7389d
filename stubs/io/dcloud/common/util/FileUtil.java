// Stand-in for the uni-app host's file helper: file and content URIs to paths, and paths to URIs.
package io.dcloud.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Gives file URIs' path, content URIs' DATA column, else null; makes file URIs from paths.
 */
public class FileUtil {
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    public static Uri getImageFileUri(Context context, String path) {
        return Uri.fromFile(new File(path));
    }
}
