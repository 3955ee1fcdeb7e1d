/*
 * Content provider that serves image files read-only from the callImages folder under the app's
 * external files dir, for URIs with authority PROVIDER_NAME and path callImages/<name>. openFile
 * maps the URI path onto that directory and returns a descriptor only for files directly inside
 * callImages. getType guesses the MIME type from the file extension. Query, insert, delete and
 * update all throw UnsupportedOperationException.
 */
package com.ralbetra.x1.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class InternalStorageImageProvider extends ContentProvider {
    private static final String TAG = InternalStorageImageProvider.class.getSimpleName();

    private static final String PROVIDER_NAME = "gira.mobileDcs.provider.images";


    private static final UriMatcher uriMatcher = getUriMatcher();

    private static final int CALL_IMAGE = 1;

    private String callImagesPath;

    @Override
    public boolean onCreate() {
        try {
            // If the external files dir cannot be resolved, the error is only logged and
            // callImagesPath stays null; returning true still marks the provider as loaded.
            callImagesPath = getContext().getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception exc) {
            Log.e(TAG, "onCreate" , exc);
        }
        return true;
    }

    private static UriMatcher getUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The * wildcard matches a single path segment, so only names directly below callImages
        // match.
        matcher.addURI(PROVIDER_NAME,  "callImages/*",  CALL_IMAGE);
        return  matcher;
    }


    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) {
        ParcelFileDescriptor pfd = null;
        switch (uriMatcher.match(uri)){
            case CALL_IMAGE :
                // The URI path is appended to the base directory, e.g. /callImages/a.jpg gives
                // <external files dir>/callImages/a.jpg.
                String fileName = callImagesPath + uri.getPath();
                URI filePath = URI.create("file://" + fileName);
                File file = new File(filePath);
                if (file.exists()) {
                    try {
                        // The canonical parent must equal the canonical callImages directory, so a
                        // path that resolves elsewhere through ".." or links gets no descriptor.
                        if (file.getCanonicalFile().getParentFile().equals(new File(callImagesPath, "callImages").getCanonicalFile()))
                            pfd = ParcelFileDescriptor.open(file,  ParcelFileDescriptor.MODE_READ_ONLY);
                    } catch (IOException exc) {
                        Log.e(TAG, "uri " + uri.toString() , exc);
                    }
                }
                break;
            default:
                break;
        }

        // Returns null for unmatched URIs, missing files and files outside callImages.
        return pfd;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] strings, @Nullable String s, @Nullable String[] strings1, @Nullable String s1) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // This method does not use the matcher, so any URI gets a type; e.g. "a.jpg" gives
        // "image/jpeg", while a name with no dot or an unknown extension keeps
        // application/octet-stream.
        String type = "application/octet-stream";
        URI filePath = URI.create("file://" + callImagesPath + uri.getPath());
        File file = new File(filePath);
        final int lastDot = file.getName().lastIndexOf('.');
        if (lastDot >= 0) {
            final String extension = file.getName().substring(lastDot + 1);
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                type = mime;
            }
        }

        return type;
    }
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
