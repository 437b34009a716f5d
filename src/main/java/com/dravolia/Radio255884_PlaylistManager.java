/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the current playlist to a file.
 * Each step records its progress in a SharedPreferences-backed status, which the static helpers
 * read from any context, and reports results through local broadcasts. The static currentPlaylist
 * links the steps: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so a LOAD
 * or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main thread,
 * so it can reach a loader or expander that is already running.
 */
package com.dravolia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Radio255884_PlaylistManager extends IntentService
{
  /**
   * Serves three purposes: it prefixes the action names, it prefixes the broadcast action names,
   * and it names the SharedPreferences file that holds the status.
   */
  private static final String ACTION_PREFIX_TOKEN = "com.dravolia.Radio255884.PlaylistManager";
  
  // Intent extras use a prefix without the station number
  private static final String EXTRA_PREFIX_TOKEN = "com.dravolia.PlaylistManager";
  
  /**
   * Assigned in onCreate, which runs before any intent is handled, so every broadcast below goes
   * through it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Kept in memory for broadcastError and the not-loaded broadcast; setStatus also persists it for
   * the static readers.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Both fields are volatile because onStartCommand and onDestroy run on the main thread and
   * cancel the objects while the worker thread is using them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Set only by a CANCEL intent and never cleared afterwards, so it stays true for the rest of
   * this service instance.
   */
  private volatile boolean cancelled;
  
  /**
   * Shared by all instances and by static callers; onHandleIntent runs one intent at a time, so
   * the steps that change it never overlap.
   */
  private static Playlist currentPlaylist;
  
  public Radio255884_PlaylistManager()
  {
    // The string names the worker thread that IntentService creates.
    super( "Radio255884_PlaylistManager" );
  }
  
  /**
   * Builds a LOAD intent with a maximum age of 0, and loadPlaylist skips the staleness check when
   * the age is not positive. A LOAD intent without this extra gets 86400000 ms (one day) instead.
   */
  static Intent createLoadIntent( Context context, String path )
  {
    Intent intent = new Intent( ACTION_PREFIX_TOKEN + ".action.LOAD", null, context,
        Radio255884_PlaylistManager.class );
    intent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.FILENAME", path );
    intent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.MAX_AGE_MILLISECS", 0L );
    return(intent);
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed, and the status
   * records which. A cancelled read leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMillis )
  {
    Playlist playlist = null;
    
    // Stored in the field before the load starts so that CANCEL and onDestroy can mark it
    // cancelled.
    loader = new Playlist.PlaylistLoader();
    
    if ( loader != null )
    {
      try
      {
        // The time is taken before the read, so the file's age is measured from the moment the
        // load began.
        long now = System.currentTimeMillis();
        
        loader.load( this, filename );
        
        if ( !loader.isCancelled() && !loader.isFailed() ) // neither cancelled nor failed
        {
          long age = now - loader.timestamp;
          
          // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before now, the
          // age exceeds the limit and the status becomes STALE. A negative age, meaning a
          // timestamp later than now, also counts as stale.
          if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
          {
            setStatus( PlaylistStatus.STALE );
          }
          else
          {
            playlist = loader.toPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService hears about the new playlist here, before onHandleIntent sends the
            // PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded( playlist );
          }
        }
        else if ( loader.isFailed() )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
        }
      }
      catch ( FileNotFoundException e )
      {
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    
    return(playlist);
  }
  
  /**
   * Reads the persisted status, so any context can ask for it, even when no service instance
   * exists. valueOf throws if the stored string is not a constant name; setStatus only ever writes
   * name().
   */
  static PlaylistStatus getStatus( ContextWrapper context )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context
        .getSharedPreferences( ACTION_PREFIX_TOKEN, MODE_PRIVATE );
    if ( prefs != null && prefs.contains( "STATUS" ) )
    {
      String statusStr = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
      status = PlaylistStatus.valueOf( statusStr );
    }
    return(status);
  }
  
  /**
   * Returns the prefix with a trailing dot, so callers can build the same action and broadcast
   * names used here.
   */
  public static String getActionPrefix()
  {
    return(ACTION_PREFIX_TOKEN + ".");
  }
  
  /**
   * Lets callers set the playlist that EXPAND and SAVE work on without running a LOAD.
   */
  static void setCurrentPlaylist( Playlist playlist )
  {
    Radio255884_PlaylistManager.currentPlaylist = playlist;
  }
  
  private void savePlaylist( Playlist playlist, String filename )
  {
    // Starts as true, so every path that does not reach the success broadcast ends as ERROR_SAVING
    // with an error broadcast: a null playlist, a null or empty filename, or an IOException.
    boolean saveFailed = true;
    
    if ( playlist != null && filename != null && !"".equals( filename ) )
    {
      setStatus( PlaylistStatus.SAVING );
      
      // Replacing the field means CANCEL now targets this save loader; onDestroy leaves it alone
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader( playlist );
      
      if ( loader != null )
      {
        try
        {
          loader.save( this, filename );
          
          setStatus( PlaylistStatus.SAVED );
          
          Intent savedIntent = new Intent();
          savedIntent.setAction( ACTION_PREFIX_TOKEN
              + ".broadcast.PLAYLIST_SAVED" );
          savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
          savedIntent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.FILENAME", filename );
          broadcastManager.sendBroadcast( savedIntent );
          
          saveFailed = false;
        }
        catch ( IOException e )
        {
          e.printStackTrace();
        }
      }
    }
    
    if ( saveFailed )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
    }
  } // savePlaylist()
  
  /**
   * Uses commit rather than apply, so the new status is already stored before the caller sends any
   * broadcast, and a receiver that calls getStatus sees it.
   */
  private void setStatus( PlaylistStatus status )
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences( ACTION_PREFIX_TOKEN, MODE_PRIVATE );
    if ( prefs != null )
    {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null )
      {
        editor.putString( "STATUS", status.name() );
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the in-memory status name, so receivers can tell the failure kinds apart. The filename
   * and playlist id are added only when they are non-null.
   */
  private void broadcastError( String filename, String playlistId )
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction( ACTION_PREFIX_TOKEN + ".broadcast.ERROR" );
    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
    errorIntent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.STATUS", status.name() );
    
    if ( filename != null )
    {
      errorIntent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.FILENAME", filename );
    }
    if ( playlistId != null )
    {
      errorIntent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.PLAYLIST_ID", playlistId );
    }
    
    broadcastManager.sendBroadcast( errorIntent );
  } // broadcastError()
  
  static Playlist getCurrentPlaylist()
  {
    return(currentPlaylist);
  }
  
  /**
   * All three helpers below read the persisted status, not the field, so they work from any
   * ContextWrapper.
   */
  static boolean isExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getStatus( context );
    return(status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getStatus( context );
    return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getStatus( context );
    return(status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
  }
  
  /**
   * While the status is SAVING the loader is not cancelled, so a save in progress is not marked
   * cancelled. A pending or running expansion is cancelled in every case.
   */
  public void onDestroy()
  {
    if ( status != PlaylistStatus.SAVING )
    {
      // Interrupt a running load
      if ( loader != null && ( loader.isPending() || loader.isRunning() ) )
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    // Interrupt a running expansion
    if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
    {
      expander.cancel();
    }
    
    super.onDestroy();
  } // onDestroy()
  
  protected void onHandleIntent( Intent intent )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      
      if ( ( ACTION_PREFIX_TOKEN + ".action.LOAD" ).equals( action ) )
      {
        // Set before the extras are read, so isLoadingOrExpanding reports true for the whole load.
        setStatus( PlaylistStatus.LOADING );
        
        final String filename = intent.getStringExtra( EXTRA_PREFIX_TOKEN + ".extra.FILENAME" );
        final long maxageInMillisecs = intent.getLongExtra( EXTRA_PREFIX_TOKEN
            + ".extra.MAX_AGE_MILLISECS", 86400000L );
        
        if ( filename != null && !"".equals( filename ) )
        {
          final Playlist playlist = loadPlaylist( filename, maxageInMillisecs );
          
          // Checked before the result. A CANCEL that arrives during the load turns any outcome,
          // even a loaded playlist, into CANCELLED_LOADING.
          if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
          {
            // Cancelled loading the Playlist before it was loaded
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( filename, null );
            return;
          }
          
          if ( playlist != null )
          {
            if ( playlist != null )
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction( ACTION_PREFIX_TOKEN
                  + ".broadcast.PLAYLIST_LOADED" );
              loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // The static field is replaced before the broadcast, so a receiver that calls
              // getCurrentPlaylist gets the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.FILENAME",
                  filename );
              loadedIntent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.PLAYLIST_ID",
                  playlist.id );
              broadcastManager.sendBroadcast( loadedIntent );
            }
          }
          else
          {
            // Carries the status that loadPlaylist left behind, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers know why no playlist arrived.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction( ACTION_PREFIX_TOKEN
                + ".broadcast.PLAYLIST_NOT_LOADED" );
            notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            notLoadedIntent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.STATUS",
                status.name() );
            notLoadedIntent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.FILENAME", filename );
            
            broadcastManager.sendBroadcast( notLoadedIntent );
          }
        }
        else
        {
          // A missing or empty filename is reported as a load error without touching the file
          // system.
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
        }
      } // ACTION_LOAD
      else if ( ( ACTION_PREFIX_TOKEN + ".action.EXPAND" ).equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );
        
        // Stays true unless an expanded playlist is produced. A missing current playlist or a null
        // build result therefore ends as ERROR_EXPANDING.
        boolean expandingFailed = true;
        
        // Created by the expander
        Playlist expandedPlaylist = null;
        
        // Takes a snapshot of the static field, so the expansion works on one playlist even if the
        // field is replaced meanwhile.
        final Playlist sourcePlaylist = currentPlaylist;
        String playlistId = null;
        
        if ( sourcePlaylist != null )
        {
          playlistId = sourcePlaylist.id;
          
          // A missing extra gives resource id 0, which getStringArray cannot resolve; it throws
          // Resources.NotFoundException.
          final int fileResId = intent.getIntExtra(
              EXTRA_PREFIX_TOKEN + ".extra.FILES_RES_ID", 0 );
          final int titleResId = intent.getIntExtra( EXTRA_PREFIX_TOKEN
              + ".extra.TITLES_RES_ID", 0 );
          final int descriptionsResId = intent
              .getIntExtra( EXTRA_PREFIX_TOKEN + ".extra.DESCRIPTIONS_RES_ID",
                  0 );
          final int trackTypesResId = intent.getIntExtra( EXTRA_PREFIX_TOKEN
              + ".extra.TRACK_TYPES_RES_ID", 0 );
          
          final String filename = intent
              .getStringExtra( EXTRA_PREFIX_TOKEN + ".extra.FILENAME" );
          // The empty-string test does not exclude a null filename. In that case savePlaylist
          // later reports ERROR_SAVING.
          final boolean saveAfterExpanding = ( !"".equals( filename ) && intent
              .getBooleanExtra( EXTRA_PREFIX_TOKEN + ".extra.SAVE_AFTER_EXPANDING", false ) );
          
          if ( cancelled )
          {
            // Cancelled expanding the Playlist before it was started
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, sourcePlaylist.id );
            return;
          }
          else if ( sourcePlaylist != null )
          {
            final Resources res = getResources();
            if ( res != null )
            {
              // Stored in the field so that CANCEL or onDestroy can call cancel() while expand
              // runs.
              expander = new Playlist.PlaylistExpander( sourcePlaylist.id,
                  sourcePlaylist.title );
              
              if ( expander != null )
              {
                final String[] files = res.getStringArray( fileResId );
                final String[] titles = res.getStringArray( titleResId );
                final String[] descriptions = res
                    .getStringArray( descriptionsResId );
                final String[] trackTypes = res
                    .getStringArray( trackTypesResId );
                
                expander.title = sourcePlaylist.title;
                expander.author = sourcePlaylist.author;
                expander.description = sourcePlaylist.description;
                expander.imageUrl = sourcePlaylist.imageUrl;
                
                // The four arrays are passed side by side, and the result of build() becomes the
                // expanded playlist.
                expandedPlaylist = expander.expand( files, titles,
                    descriptions, trackTypes ).build();
              }
            }
          }
          
          // A cancel during expansion overrides the result, even when a playlist was built.
          if ( expander != null && expander.isCancelled() )
          {
            // Cancelled expanding the Playlist before it was expanded
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
            return;
          }
          
          if ( expandedPlaylist != null )
          {
            expandingFailed = false;
            setStatus( PlaylistStatus.EXPANDED );
            // AudioService is told first; then currentPlaylist is replaced and the broadcast goes
            // out.
            AudioService.onPlaylistExpanded( expandedPlaylist );
            
            if ( expandedPlaylist != null )
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction( ACTION_PREFIX_TOKEN
                  + ".broadcast.PLAYLIST_EXPANDED" );
              expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra( EXTRA_PREFIX_TOKEN + ".extra.PLAYLIST_ID",
                  expandedPlaylist.id );
              broadcastManager.sendBroadcast( expandedIntent );
            }
            
            if ( saveAfterExpanding )
            {
              // Saving happens after the EXPANDED broadcast. If the save fails, the status becomes
              // ERROR_SAVING, but expandingFailed stays false, so no expansion error follows.
              savePlaylist( expandedPlaylist, filename );
            }
          }
          
        } // if ( sourcePlaylist != null )
        
        if ( expandingFailed )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, playlistId );
        }
      } // ACTION_EXPAND
      else if ( ( ACTION_PREFIX_TOKEN + ".action.SAVE" ).equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );
        
        final String filename = intent
            .getStringExtra( EXTRA_PREFIX_TOKEN + ".extra.FILENAME" );
        
        // A null currentPlaylist leads savePlaylist to ERROR_SAVING.
        savePlaylist( currentPlaylist, filename );
      } // ACTION_SAVE
      else if ( ( ACTION_PREFIX_TOKEN + ".action.CANCEL" ).equals( action ) )
      {
        // Handled in onStartCommand()
      }
    }
  } // onHandleIntent()
  
  /**
   * Runs on the main thread as each intent arrives, before it joins the worker queue. A CANCEL can
   * therefore stop a load or expansion that is already running. super still queues the intent, and
   * onHandleIntent then ignores it.
   */
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if ( intent != null && ( ACTION_PREFIX_TOKEN + ".action.CANCEL" ).equals( intent.getAction() ) )
    {
      cancelled = true;
      
      if ( loader != null )
      {
        // The LOAD path also tests the cancelled flag, so a cancel counts even if the loader was
        // replaced in the meantime.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if ( expander != null )
      {
        expander.cancel();
      }
      
      stopSelf();
    }
    
    return(super.onStartCommand( intent, flags, startId ));
  }
} // class Radio255884_PlaylistManager
