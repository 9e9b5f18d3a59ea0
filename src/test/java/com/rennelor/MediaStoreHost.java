/*
 * Stands in for the media store with an in-memory table of inserted rows. insert keeps a copy of
 * the values under a new numeric id and returns a URI with that id under the external audio
 * content URI. getType and openFile find the row by that trailing id to return its MIME type or
 * open its DATA path read-only. Query, update and delete change nothing.
 */
package com.rennelor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** The device's media store, for the rows the app inserts: their type and their file. */
public class MediaStoreHost extends ContentProvider {
    final Map<Long, ContentValues> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids follow the row count, so the first row is 1 and the third is 3; delete removes
        // nothing, so ids never repeat.
        long id = rows.size() + 1;
        // The copy keeps the stored row from changing if the caller edits its values afterwards.
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private ContentValues row(Uri uri) {
        // parseId reads the trailing number of the URI; an id never inserted gives null.
        return rows.get(ContentUris.parseId(uri));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        // A row without a MIME_TYPE value, or an unknown id, gives a null type.
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
