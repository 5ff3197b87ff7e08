package com.dalrinor.koleksilagubugis;

import static com.dalrinor.koleksilagubugis.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrinor.koleksilagubugis.Playlist.PlaylistExpander;
import com.dalrinor.koleksilagubugis.Playlist.PlaylistLoader;
import com.dalrinor.koleksilagubugis.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs on one worker thread, handling one intent at a time, so a queued load waits for a running
 * expand. Status is stored in shared preferences so the static getters work without a service
 * instance. Fields touched from the main thread in onStartCommand and onDestroy are volatile.
 */
public class Audio364971_PlaylistManager extends IntentService {
  
  // Actions for Intents
  final static String ACTION_CANCEL = "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.action.CANCEL";
  final static String ACTION_LOAD = "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.action.LOAD";
  final static String ACTION_EXPAND = "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.action.EXPAND";
  final static String ACTION_SAVE = "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.action.SAVE";

  // Extras for Intents
  final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  final static String EXTRA_FILENAME = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILENAME";
  final static String EXTRA_FILES_RES_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.FILES_RES_ID";
  final static String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
  final static String EXTRA_PLAYLIST_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.PLAYLIST_ID";
  final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  final static String EXTRA_STATUS = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.STATUS";
  final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  final static String EXTRA_TITLES_RES_ID = "com.dalrinor.koleksilagubugis.PlaylistManager.extra.TITLES_RES_ID";
  
  // Broadcasts
  final static String BROADCAST_ERROR = "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.ERROR";
  final static String BROADCAST_PLAYLIST_EXPANDED = "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  final static String BROADCAST_PLAYLIST_LOADED = "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_LOADED";
  final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  final static String BROADCAST_PLAYLIST_SAVED = "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  // Default maximum age if age not set in Intent
  static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours in
                                                                     // milliseconds
  
  // async-tasks
  private volatile PlaylistExpander expander;
  /**
   * Each load and each save replaces this field, so cancelling always targets the most recent
   * loader or saver.
   */
  private volatile PlaylistLoader loader;
  
  // flag set when a cancel action is received - then cancel things
  private volatile boolean cancelled;
  
  // current in-memory playlist
  private static Playlist currentPlaylist = null;
  
  // local broadcast manager
  private LocalBroadcastManager broadcaster;
  
  // playlist status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Convenience method returning Intent to start PlaylistManager service to load a playlist
   * from a file, without an age limit.
   * 
   * @param context context from which the Intent is launched
   * @param filename filename of playlist file
   * @return Intent to start "load" action for playlist
   */
  static Intent createLoadIntent( final Context context, final String filename ) {
    Intent intent = new Intent( ACTION_LOAD, null, context, Audio364971_PlaylistManager.class );
    // Without this extra, onHandleIntent uses the 24-hour default. An explicit 0L is what removes
    // the age check.
    intent.putExtra( EXTRA_FILENAME, filename );
    // zero means no age limit
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
    return intent;
  }
  
  /**
   * @return preference name prefix for PlaylistManager
   */
  public static String getActionPrefix() {
    return "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager.";

  }

  /**
   * @return current playlist (static)
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Get current playlist manager status from shared preferences.
   * 
   * @param context to get preferences.
   * @return current status
   */
  static PlaylistStatus getStatus( final ContextWrapper context ) {
    // UNKNOWN is returned when no status has been stored yet.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    // The file name and the "STATUS" key must match setStatus, which writes the value this reads.
    SharedPreferences prefs = context.getSharedPreferences(
        "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager", MODE_PRIVATE );
    if( prefs != null && prefs.contains( "STATUS" ) ) {
      // valueOf throws IllegalArgumentException for a string that is not a constant name.
      // setStatus only writes name() values.
      result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );        
    }
    return result;
  }
  
  /**
   * Convenience method to return if expanding.
   * 
   * @param context to get preferences
   * @return true if the playlist manager is expanding
   */
  static boolean isExpanding( final ContextWrapper context ) {
    return getStatus( context ) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Convenience method to return if loading or expanding.
   * 
   * @param context to get preferences
   * @return true if the playlist manager is loading or expanding
   */
  static boolean isLoadingOrExpanding( final ContextWrapper context ) {
    final PlaylistStatus status = getStatus( context );
    // The preferences are read once, so both comparisons see the same value.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Convenience method to return if saving or expanding.
   * Calls {@link #getStatus(ContextWrapper)}.
   * 
   * @param context to get preferences
   * @return true if the playlist manager is saving or expanding
   */
  static boolean isSavingOrExpanding( final ContextWrapper context ) {
    final PlaylistStatus status = getStatus( context );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
  }
  
  /**
   * Static setter to set current playlist.
   * @param playlist value to set
   */
  static void setCurrentPlaylist( final Playlist playlist ) {
    // Static, so the playlist is shared with other components and outlives any one service
    // instance while the process lives.
    currentPlaylist = playlist;
  }

  /**
   * Default constructor - see docs on {@link IntentService}.
   */
  public Audio364971_PlaylistManager() {
    // This name is given to the worker thread.
    super( Audio364971_PlaylistManager.class.getSimpleName() );
  }
  
  /**
   * Utility method to load playlist from file.  Checks if previous save is too 
   * old if maxAgeMilliSecs set.
   * 
   * @param filename filename to load from
   * @param maxAgeMilliSecs save is OK if newer than this many milli seconds
   *    ago, set to zero to ignore
   * @return the playlist or null
   */
  private Playlist loadPlaylist( final String filename, 
      final long maxAgeMilliSecs ) {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if( null != loader ) {
      try {
        // Taken before loading, so time spent reading the file does not count towards the age.
        final long now = System.currentTimeMillis();
        loader.load( Audio364971_PlaylistManager.this, filename );
        // If the loader is cancelled, no status is set here; an error is ERROR_LOADING. Null is
        // returned.
        if( !loader.isCancelled() ) { // if not cancelled
          if( !loader.isFailed() ) { // if no exception
            // age of last save returned from loader
            long age = now - loader.timestamp;
            // Example: with maxAge 86,400,000 and a save 90,000,000 ms ago, the playlist is STALE.
            // A negative age (a save time after now) is also stale. A maxAge of zero or less skips
            // the check.
            if( maxAgeMilliSecs > 0 && ( age < 0 || age > maxAgeMilliSecs ) ) {
              setStatus( STALE );
            } else {
              playlist = loader.getPlaylist( this );
              setStatus( FRESH );
              // AudioService is told before the caller sends the LOADED broadcast.
              AudioService.onPlaylistLoaded( playlist );
            }
          } else {
            setStatus( ERROR_LOADING );
          }
        }
      } catch( FileNotFoundException fnfe ) {
        // This catch must stay before the IOException catch, because FileNotFoundException is a
        // subclass of it.
        setStatus( NOT_FOUND );
      } catch( IOException ioe ) {
        ioe.printStackTrace();
        setStatus( ERROR_LOADING );
      }
    }
    // Null for stale, missing, failed, cancelled or errored loads.
    return playlist;
  }

  /**
   * Save playlist to file, broadcasting the result.
   * 
   * @param playlist playlist to save
   * @param filename filename to save to
   */
  private void savePlaylist( final Playlist playlist, final String filename ) {
    // A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
    // broadcast.
    if( null != playlist && null != filename && !"".equals( filename ) ) {
      setStatus( SAVING );
      // Replaces the loader field, so a cancel during a save reaches this saver. onDestroy leaves
      // it alone while the status is SAVING.
      loader = new PlaylistLoader( playlist );
      if( null != loader ) {
        try {
          loader.save( this, filename );
          setStatus( SAVED );
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
          broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
          broadcastIntent.putExtra( EXTRA_FILENAME, filename );
          broadcaster.sendBroadcast( broadcastIntent );
          // Only a successful save skips the ERROR_SAVING path below.
          return;
        } catch( IOException ioe ) {
          ioe.printStackTrace();
        }

      }
    }
    setStatus( ERROR_SAVING );
    broadcastError( filename, null );
  }

  /**
   * Save status to shared preferences
   * 
   * @param status status to save.
   */
  private void setStatus( final PlaylistStatus status ) {
    // The field is set first because broadcastError reports this.status. commit() writes
    // synchronously, so a later getStatus sees the value.
    this.status = status;
    
    // now persist in shared preferences
    SharedPreferences prefs = getSharedPreferences(
        "com.dalrinor.koleksilagubugis.Audio364971.PlaylistManager", MODE_PRIVATE );
    if( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if( editor != null ) {
        editor.putString( "STATUS", status.name() );
        editor.commit();
      }
    }
  }
  
  /**
   * Broadcast an error with the current status.
   */
  private void broadcastError( final String filename, final String playlistId ) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction( BROADCAST_ERROR );
    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    // Callers must call setStatus before this, since the broadcast carries the current field.
    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
    if( null != filename ) {
      broadcastIntent.putExtra( EXTRA_FILENAME, filename );
    }
    if( null != playlistId ) {
      broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    }
    broadcaster.sendBroadcast( broadcastIntent );     
  }

  /* (non-Javadoc)
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts reach only receivers in this app's process.
    this.broadcaster = LocalBroadcastManager.getInstance( this );    
  }

  /* (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    
    // cancel tasks if DONT want to save
    if( status != SAVING ) {
      // While SAVING, the loader is not cancelled, so an in-progress save can finish. The expander
      // is cancelled in every case.
      if( null != loader && ( loader.isPending() || loader.isRunning() ) ) {
        loader.state = LoaderState.CANCELLED;
      }
    }
    if( null != expander && ( expander.isPending() || expander.isRunning() ) ) {
      expander.cancel();
    }
    
    // call super
    super.onDestroy();
  }

  /* (non-Javadoc)
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent( final Intent intent ) {
    
    if( null != intent ) {
      
      final String action = intent.getAction();
      
      // =======================================================
      // Load playlist, broadcasting result status
      if( ACTION_LOAD.equals( action ) ) {
      
        // save status
        setStatus( LOADING );
        
        // get params
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        // A missing extra means a 24-hour limit. createLoadIntent sends 0 to disable it.
        final long maxAgeMilliSecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
        
        Playlist playlist = null;
        
        // check params
        if( null != filename && !"".equals( filename ) ) {
        
          // loadPlaylist leaves the status (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
          // cancelled) that the not-loaded broadcast reports.
          playlist = loadPlaylist( filename, maxAgeMilliSecs );

          // unless cancelled, broadcast the result
          if( !cancelled && ( null == loader || !loader.isCancelled() )
              && ( null == expander || !expander.isCancelled() ) ) {

            // send broadcast if not null
            if( null != playlist ) {
              // send broadcast
              if( null != playlist ) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // The current playlist is replaced only after a successful, uncancelled load.
                currentPlaylist = playlist;
                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                broadcaster.sendBroadcast( broadcastIntent );
              }
            } else { 
              // send not-loaded broadcast with the status
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
              broadcastIntent.putExtra( EXTRA_FILENAME, filename );
              broadcaster.sendBroadcast( broadcastIntent );
            }
          } else {
            // Cancel is checked after the load returns. The flag is set on the main thread in
            // onStartCommand.
            setStatus( CANCELLED_LOADING );
            broadcastError( filename, null );
          }
        } else {
          // A missing or empty filename is a load error.
          setStatus( ERROR_LOADING );
          broadcastError( filename, null );
        }

      // ============================================================
      // Expand currently loaded playlist
      } else if( ACTION_EXPAND.equals( action ) ) {
        
        // save status
        setStatus( EXPANDING );
        
        Playlist expanded = null;
        
        // ensure playlist currently loaded
        if( null != currentPlaylist ) {
          
          // save id of playlist to expand, as will be overwritten by
          // expanded version
          final String playlistId = currentPlaylist.id;
          
          // get resources ids
          int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
          int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
          int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
          int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
          
          // Get save extras
          final String filename = intent.getStringExtra( EXTRA_FILENAME );
          // An empty filename disables saving. A null filename passes this check, but savePlaylist
          // then rejects it with ERROR_SAVING.
          final boolean saveAfterExpand = !"".equals( filename ) &&
              intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
          if( cancelled ) {
            setStatus( CANCELLED_EXPANDING );      
            // Reports the id of the still-unexpanded current playlist.
            broadcastError( null, currentPlaylist.id );
            return;
          } else if( null != currentPlaylist ) {
            final Resources res = getResources();
            if( null != res ) {
              // The expander takes the current id and name, so the expanded playlist keeps the
              // same id. Assigning the field lets cancel reach it.
              expander = new PlaylistExpander( currentPlaylist.id, 
                  currentPlaylist.name );
              if( null != expander ) {
                String[] files = res.getStringArray( filesResId );
                String[] titles = res.getStringArray( titlesResId );
                String[] descriptions = res.getStringArray( descriptionsResId );
                String[] trackTypes = res.getStringArray( trackTypesResId );
                expander.ownerName = currentPlaylist.ownerName;
                expander.description = currentPlaylist.description;
                expander.artwork = currentPlaylist.artwork;
                expander.category = currentPlaylist.category;
                expander.repeat = currentPlaylist.repeat;
                expanded = expander.addTracks( files, titles, descriptions, trackTypes ).build();
              }
            }
          }
      
          // if not cancelled save updates
          if( null != expander && expander.isCancelled() ) {
            // Checked before success, so a cancelled expansion never replaces currentPlaylist,
            // even if build returned a playlist.
            setStatus( CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
          } else if( null != expanded ) {
            setStatus( EXPANDED );
            
            AudioService.onPlaylistExpanded( expanded );

            // send broadcast
            if( null != expanded ) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              currentPlaylist = expanded;
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
              broadcaster.sendBroadcast( broadcastIntent );
            }
            
            // check if want to save
            if( saveAfterExpand ) {
              // Runs on the same worker thread before the next queued intent. The status moves
              // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
              savePlaylist( expanded, filename );              
            }
          } else {
            // Reached when build returned null or resources were unavailable.
            setStatus( ERROR_EXPANDING );
            broadcastError( null, playlistId );
          }
        
        // no current playlist???
        } else {
          // Nothing is loaded, so no playlist id is sent.
          setStatus( ERROR_EXPANDING );
          broadcastError( null, null );
        }

      // ============================================================
      // Save currently loaded playlist
      } else if( ACTION_SAVE.equals( action ) ) {

        // save status
        setStatus( SAVING );

        // get the filename
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        
        // now save it
        savePlaylist( currentPlaylist, filename );
        
      // ===========================================================
      // Cancel current task (load, expand or save)
      } else if( ACTION_CANCEL.equals( action ) ) {
        // nothing to do - done in onStartCommand()
      }
    }
  }

  /**
   * Override {@link #onStartCommand(Intent, int, int)} so we can cancel the task 
   * asynchronous, even if the queue is full.
   * 
   * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand( final Intent intent, final int flags, 
      final int startId ) {
    // This runs on the main thread before the intent is queued, so cancel takes effect while a
    // long task is still running on the worker.
    if( null != intent && ACTION_CANCEL.equals( intent.getAction() ) ) {
      cancelled = true;
      if( null != loader ) {
        loader.state = LoaderState.CANCELLED;
      }
      if( null != expander ) {
        expander.cancel();
      }
      // When the service stops, queued intents not yet handled are dropped. onDestroy also cancels
      // the expander.
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent then does nothing with it.
    return super.onStartCommand( intent, flags, startId );
  }
}
