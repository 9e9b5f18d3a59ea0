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

/**
 * An IntentService that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 */
public class Audio595600_PlaylistManager extends IntentService {
  
  /**
   * Action to indicate a request to load a playlist
   */
  private static final String LOAD_ACTION = "com.rennelor.Audio595600.PlaylistManager.action.LOAD";
  private static final String EXPAND_ACTION = "com.rennelor.Audio595600.PlaylistManager.action.EXPAND";
  private static final String SAVE_ACTION = "com.rennelor.Audio595600.PlaylistManager.action.SAVE";
  private static final String STOP_ACTION = "com.rennelor.Audio595600.PlaylistManager.action.CANCEL";
  /**
   * Action to indicate that a playlist has been loaded
   */
  private static final String PLAYLIST_LOADED_ACTION = "com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /**
   * Action to indicate that a playlist has been expanded
   */
  private static final String PLAYLIST_EXPANDED_ACTION = "com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * Action to indicate that a playlist has been saved
   */
  private static final String PLAYLIST_SAVED_ACTION = "com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Action to indicate that playlist not loaded
   */
  private static final String PLAYLIST_NOT_LOADED_ACTION = "com.rennelor.Audio595600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Action to indicate that a playlist operation failed or was cancelled
   */
  private static final String ERROR_ACTION = "com.rennelor.Audio595600.PlaylistManager.broadcast.ERROR";
  
  /**
   * Name of the shared preferences file holding the last status
   */
  private static final String PREFS_NAME = "com.rennelor.Audio595600.PlaylistManager";
  
  /**
   * Playlist loader used to load and save playlist files
   */
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * Playlist builder used to expand a preset playlist
   */
  private volatile Playlist.PlaylistBuilder expander;
  
  /**
   * Current status
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set when a CANCEL action has been received
   */
  private volatile boolean cancelled;
  
  /**
   * Unique file name extra
   */
  private static final String FILENAME_EXTRA = "com.rennelor.PlaylistManager.extra.FILENAME";
  /**
   * Extra for max age of file in milliseconds
   */
  private static final String MAX_AGE_MS_EXTRA = "com.rennelor.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Unique playlist ID extra
   */
  private static final String PLAYLIST_ID_EXTRA = "com.rennelor.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Extra for preset playlist expansion
   */
  private static final String FILES_RES_ID_EXTRA = "com.rennelor.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA = "com.rennelor.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.rennelor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA = "com.rennelor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPAND_EXTRA = "com.rennelor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String STATUS_EXTRA = "com.rennelor.PlaylistManager.extra.STATUS";
  /**
   * Local broadcast manager instance
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Currently loaded playlist
   */
  private static Playlist loadedPlaylist;

  /**
   * creates an intent to load a play list file
   */
  static Intent createLoadIntent(Context context, String playListFileName) {
    // A max age of 0 means any file age is accepted, because loadPlaylist skips the age check when
    // maxAgeMillis <= 0.
    Intent intent = new Intent(LOAD_ACTION, null, context, Audio595600_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, playListFileName);
    intent.putExtra(MAX_AGE_MS_EXTRA, 0L);
    
    return intent;
  }

  /**
   * Saves current load status in shared preferences storage
   */
  private void saveStatus(String key, PlaylistStatus status) {
    // commit() writes synchronously, so the static readers see the new status as soon as setStatus
    // returns.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }    
    }
  }

  /**
   * Reads last load status from shared preferences storage
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    // Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException if
    // the stored text is not a PlaylistStatus name.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return result;
  }
  
  /**
   * Sets the load status cache
   */
  private void setStatus(PlaylistStatus status) {
    // Keeps the field and the stored copy in step. The static helpers have no instance and read
    // only the stored copy.
    this.status = status;
    saveStatus("STATUS", this.status);
  }
  
  /**
   * Creates an IntentService instance.
   * 
   */
  public Audio595600_PlaylistManager() {
    super("Audio595600_PlaylistManager");
  }
  
  /**
   * These reflect the last stored status, not whether a service instance is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = readStatus(wrapper);
    return current == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Gets the currently loaded playlist.
   */
  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }
  
  /**
   * Sets the playlist to be considered currently loaded 
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // The field is static, so the playlist outlives this service instance within the same process.
    loadedPlaylist = playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();    
    // Get the broadcast manager for this instance
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // Cancel a running load unless a save is in progress
    if (status != PlaylistStatus.SAVING) {
      // The loader field is also reused for writing (see savePlaylist), so it is not cancelled
      // while SAVING, to avoid aborting a save.
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
      
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Intent broadcastIntent;
    Playlist playList = null;
    
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);       
        // This default of one day applies only when the extra is absent. createLoadIntent always
        // passes 0.
        final long maxAge = intent.getLongExtra(MAX_AGE_MS_EXTRA, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          playList = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a cancelled load reports an error even
          // if a playlist was read.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null); 
          }
          else if (playList != null) {
            // Broadcast that playlist loaded
            broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast so that receivers calling
            // getCurrentPlaylist get the new one.
            setCurrentPlaylist(playList);
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playList.id);
            // Broadcast the completion
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          else {
            // Declare playlist not loaded
            broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left behind, such as NOT_FOUND or STALE.
            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
            // Broadcast the completion
            broadcastManager.sendBroadcast(broadcastIntent);  
          }
        }
        else {
          // Reached when the file name is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);  
        }
      }
      else if (EXPAND_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String saveFileName = null;
        // Takes a local copy so that a concurrent setCurrentPlaylist cannot change the source
        // mid-expansion.
        Playlist currentlyLoaded = loadedPlaylist;
        String currentId = null;
        if (currentlyLoaded != null) {
          currentId = currentlyLoaded.id;
          Resources res;
          String[] files, titles, descriptions, types;
          // All four ids must name string arrays. The default 0 is not a resource, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
          int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
          saveFileName = intent.getStringExtra(FILENAME_EXTRA);
          // A missing file name passes this test. savePlaylist then rejects it with ERROR_SAVING.
          boolean saveExpanded = !"".equals(saveFileName) && intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);
          if (!cancelled) {
            if (currentlyLoaded != null && (res = getResources()) != null) {
              // Kept in a field so that onStartCommand and onDestroy can cancel it while build()
              // runs.
              expander = new Playlist.PlaylistBuilder(currentlyLoaded.id, currentlyLoaded.name);
              if (expander != null) {
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                types = res.getStringArray(typesResId);
                // The id and name come through the constructor. The rest of the metadata is copied
                // so the expanded playlist matches the loaded one.
                expander.type = currentlyLoaded.type;
                expander.source = currentlyLoaded.source;
                expander.description = currentlyLoaded.description;
                expander.options = currentlyLoaded.options;
                playList = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentlyLoaded != null ? currentlyLoaded.id : null);  
            return;
          }
        
          // A builder cancelled during build() ends as CANCELLED_EXPANDING whatever playList
          // holds.
          if (expander == null || !expander.isCancelled()) {
            if (playList != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.playlistExpanded(playList);
              // Broadcast that playlist expanded
              broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playList);
              broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playList.id);
              // Broadcast the completion
              broadcastManager.sendBroadcast(broadcastIntent);
              // The save runs after the EXPANDED broadcast, so listeners see EXPANDED before SAVED
              // or ERROR.
              if (saveExpanded) {
                savePlaylist(playList, saveFileName);
              } 
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, currentId);  
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (SAVE_ACTION.equals(action)) {
        // Saves whatever playlist is current. If none is loaded or the name is empty, the result
        // is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist currentlyLoaded = getCurrentPlaylist();
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        savePlaylist(currentlyLoaded, filename);
      }
      else if (STOP_ACTION.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * @see android.app.IntentService#onStartCommand()
   * Override onStartCommand to support CANCEL action only
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as each intent arrives, so STOP takes effect at once
    // instead of waiting behind a running job on the worker thread. cancelled is only ever set to
    // true, so later LOAD and EXPAND requests on this instance report cancellation.
    if (intent != null) {
      final String action = intent.getAction();
      if (STOP_ACTION.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the IntentService drops any intents still queued, and onDestroy then cancels
        // the loader and builder again.
        stopSelf();
      }
    }
    // The STOP intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads the play list files for the supplied file name
   * @param filename
   * @param maxAgeMillis  maximum age for the cached play list 
   * @return  Playlist instance containing the loaded files in order
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {      
      try {
        // Load the file
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // A cancel overrides this with CANCELLED_LOADING in onHandleIntent.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          long ageMs = now - loader.timestamp;
          // A negative age, meaning a timestamp in the future, is rejected unless there is no
          // limit. For example, with a limit of 86,400,000 a file aged 90,000,000 ms is STALE.
          if (maxAgeMillis <= 0 || (ageMs >= 0 && ageMs <= maxAgeMillis)) {
            result = loader.readPlaylist(this);
            // FRESH is set only after readPlaylist succeeds. If it throws, the status becomes
            // ERROR_LOADING.
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(result);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }          
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }
  
  /**
   * Saves the supplied play list file using the supplied file name
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any reading loader, so cancellation through the loader field now targets this
      // write.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {      
        try {
          // Save the file
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);  
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Broadcasts that playlist has been saved
   * @param filename name of the saved playlist file
   */
  private void broadcastSaved(String filename) {        
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    // Broadcast the completion
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Broadcasts that a playlist operation failed or was cancelled
   * @param filename name of the playlist file or null
   * @param playlistId id to tie the attempt to UI element waiting on result
   */
  private void broadcastError(String filename, String playlistId) {        
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status set just before this call, giving the reason for the failure.
    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    // Broadcast the completion
    broadcastManager.sendBroadcast(broadcastIntent);  
  }
   
  /**
   * Matches the start of every action and broadcast name above, but not the extra keys, which lack
   * the Audio595600 segment.
   */
  public static String getActionPrefix() {
    return "com.rennelor.Audio595600.PlaylistManager.";
  }

  }
