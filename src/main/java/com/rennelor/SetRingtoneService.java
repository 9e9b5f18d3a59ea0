/*
 * Handles each intent on IntentService's single worker thread, one at a time. onHandleIntent reads
 * the item, folder and type extras. copy then writes the track into a public folder, register
 * turns that file into a MediaStore row, and RingtoneManager makes the row's URI the default for
 * the type. The result broadcast carries the type whether the steps succeed or fail.
 */
package com.rennelor;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification or alarm sound: it copies the track (a bundled asset
 * relative to the playlist's folder, a file or a remote file) into the matching public folder of
 * external storage, registers the copy with the MediaStore and makes it the default sound of that
 * type. It broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.rennelor.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone. The same type chooses the folder, the MediaStore
        // flags and which default is set.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // The steps run in order inside one try, so a failure while copying, registering or
            // setting the default skips the rest and turns the broadcast into ERROR; a missing
            // item extra fails the same way, through a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(copy(item, folder, type), item, type));
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The broadcast goes through LocalBroadcastManager, so only receivers in this app's
        // process get it; the type extra tells them which sound the result is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_ALL included, goes to the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.uri.substring(item.uri.lastIndexOf('/') + 1));
        target.getParentFile().mkdirs();
        // Assets are opened relative to the playlist folder when one is given: folder tones and
        // URI bell.ogg open tones/bell.ogg. Other items are read from a local file or streamed
        // from the URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                : item.type == AudioItem.Type.FILE ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
        // Both streams are closed when the copy ends, whether it finishes or throws.
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return target;
    }

    /** The copy's MediaStore entry, marked as a sound of the type only. */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName(), extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Any earlier row for the same path is removed first, so setting the same file twice
        // leaves one entry rather than two.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        // insert returns null when the provider does not take the row. Turning that into an
        // IOException makes onHandleIntent broadcast ERROR.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
