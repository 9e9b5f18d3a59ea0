/*
 * Runs playlist loading, tree expansion from string-array resources, and saving on the
 * IntentService worker thread, and reports each outcome to the app through local broadcasts.
 * Callers build intents (LOAD through createLoadIntent, and EXPAND, SAVE or CANCEL), and
 * onHandleIntent processes them one at a time. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can query progress through
 * the static helpers without a service instance. The latest loaded or expanded playlist is kept in
 * a static field that the SAVE and EXPAND actions read. CANCEL is intercepted in onStartCommand,
 * which runs on the main thread, so it takes effect while a queued job is still working.
 */
package com.rennelor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio595831_PlaylistManager extends IntentService {	
	
	private static final String ACTION_PREFIX = "com.rennelor.Audio595831.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";    
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "com.rennelor.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Preferences file holding only the persisted status, which getStatus reads from outside the
     * service.
     */
    private static final String PREFS_NAME = "com.rennelor.Audio595831.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Mirrors the persisted status so the error and not-loaded broadcasts can attach it without
     * rereading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field, not a local, so that onStartCommand and onDestroy on the main thread can
     * mark an in-progress load or save as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared for this instance; it stops later LOAD and EXPAND
     * work handled by the same instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance; it is replaced just before the loaded and
     * expanded broadcasts are sent.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The stored string always comes from
     * PlaylistStatus.name() in putStatus, so valueOf turns it back into the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio595831_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.EXPANDING);
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio595831_PlaylistManager() {
        super("Audio595831_PlaylistManager");
    }

    /**
     * Creates an intent for action LOAD that loads the playlist from the given
     * file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio595831_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        // A max age of 0 turns off the staleness check in load, so the file is read however old it
        // is. Intents without this extra fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                // A null or empty path skips loading and reports ERROR_LOADING; the error
                // broadcast then has no filename extra when the path was null.
                if (path != null && ! "".equals(path)) {
                    loadedPlaylist = load(path, maxAgeMillisecs);
                    // A cancel can arrive through the flag, the loader's state or the expander
                    // while load runs, so all three are checked before reporting success or
                    // failure.
                    if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(path, loadedPlaylist);
                        }
                        else {
                        	// The status left by load (STALE, NOT_FOUND or ERROR_LOADING)
                        	// travels in the broadcast.
                        	broadcastPlaylistNotLoaded(path);
                        }
                    }
                    else {
                    	// The status is set before broadcastError because that method reads the
                    	// status field into the broadcast.
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a LOAD or earlier EXPAND
                // must have set it first; otherwise the action reports ERROR_EXPANDING with no
                // playlist id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    // Each of these four ids must name a string array resource, because they are
                    // passed straight to getStringArray.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String path = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the caller asked for it and the path is not empty;
                    // a null path still passes this test, and save then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(path)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that was received before expansion began returns at once, and the
                    // expander is never built.
                    if (cancelled) {
                    	// Prevent the expansion from taking place
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the expander field before the tracks are added so that a
                            // CANCEL or onDestroy on the main thread can cancel the build while it
                            // runs.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResID);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The new builder keeps the original id and name and copies the
                                // title, creator, description and image; only the track list comes
                                // from the resources.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.title = originalPlaylist.title;
                                builder.creator = originalPlaylist.creator;
                                builder.description = originalPlaylist.description;
                                builder.image = originalPlaylist.image;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over a non-null result, so a partly
                    // built playlist is never published.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then broadcastPlaylistExpanded replaces the
                        // current playlist, and only after that is the optional save run with the
                        // expanded playlist.
                        AudioService.playlistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(path, expandedPlaylist);
                        if (saveAfterExpanding) {
                            save(expandedPlaylist, path);
                        }
                    }
                    else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled; save itself
                // reports ERROR_SAVING for a null playlist or empty path.
                Playlist playlist = currentPlaylist;
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, path);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Loads the playlist from the given file unless it is older than maxAgeMillisecs
    private Playlist load(String path, long maxAgeMillisecs) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	        	// The time is taken before open so the age is measured against when the load
	        	// began.
	        	long now = System.currentTimeMillis();
	
	    		loader.open(this, path);
	    		
	            // If the load is cancelled or fails after open, this returns null with the status
	            // ERROR_LOADING, which onHandleIntent turns into CANCELLED_LOADING for a cancel.
	            if (! loader.isCancelled() && ! loader.hasFailed()) {
	                long lastModified = loader.timestamp;
	                long age = now - lastModified;
	
	                // Any positive max age turns on the check, and a timestamp in the future
	                // counts as stale too. Example: now 10,000, timestamp 4,000, max age 5,000
	                // gives an age of 6,000, which exceeds 5,000, so the status is STALE and null
	                // is returned.
	                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	                	// Playlist is too old
	                	setStatus(PlaylistStatus.STALE);
	                	return result;
	                }
	    			
	    			result = loader.readPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
		        	// AudioService learns of the playlist here, before onHandleIntent broadcasts
		        	// it and sets it as current.
		        	AudioService.playlistLoaded(result);
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
	    	} catch (FileNotFoundException fnfe) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
		        e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
      
    	return result;
    }

    // Saves the playlist to the given file and broadcasts the result
    private void save(Playlist playlistToSave, String path) {
    	if (playlistToSave != null) {
    		if (path != null && ! "".equals(path)) {
		    	// SAVING is set again because the EXPAND path reaches here with the status
		    	// EXPANDED, and onDestroy leaves the loader alone while the status is SAVING.
		    	setStatus(PlaylistStatus.SAVING);
	    		// The loader field is reused for the save so that cancellation from the main
	    		// thread can reach it as well.
	    		loader = new Playlist.PlaylistLoader(playlistToSave);
	    		if (loader == null) {
	    			return;
	    		}
		    	try {
					loader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(path);
					// Returns straight after success; every other path, including an IOException,
					// falls through to the single error report below.
					return;
	    		} catch (IOException e) {
			        e.printStackTrace();
	    		}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
    }

	private void broadcastError(String path, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell a cancel from a failure, and the path
        // and playlist id are attached only when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (path != null) {
            intent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistLoaded(String path, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before sending so receivers that call
            // getCurrentPlaylist get the one just loaded.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, path);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
            broadcastManager.sendBroadcast(intent);
        }		
	}

    private void broadcastPlaylistSaved(String path) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
        
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistNotLoaded(String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status left by load tells receivers whether the file was STALE, NOT_FOUND or failed
        // to load.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, path);
        
        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistExpanded(String path, Playlist playlist) {
		if (playlist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	
	        // Set before sending for the same reason as in broadcastPlaylistLoaded; this broadcast
	        // carries only the playlist id, not a filename.
	        currentPlaylist = playlist;
	
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
	        broadcastManager.sendBroadcast(intent);
		}
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Get the LocalBroadcastManager instance
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can flag work the
            // worker thread is doing right now; the CANCEL intent itself still reaches
            // onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled  = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stops the service once the queued intents are done, so work that has not started
            	// yet is also stopped by the cancelled flag.
            	stopSelf();
            }
        }
       	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish, and only a load still running or pending is
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Written to preferences on every change so that the static query methods, called from
        // other components, see the same value.
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Uses commit, which writes synchronously, so a caller reading the status just
                // after setStatus returns gets the new value.
                editor.commit();
            }
        }
    }
}
