/*
 * An IntentService that loads a playlist file, expands the loaded playlist from string-array
 * resources and saves playlists, handling one intent at a time on its worker thread.
 * onHandleIntent dispatches on the action to loadPlaylist, the expand branch or savePlaylist, and
 * each step records a PlaylistStatus through setStatus, both in a field and in shared preferences,
 * so the static readStatus helpers can query progress from other components. Results go out as
 * local broadcasts through the LocalBroadcastManager created in onCreate. A static field holds the
 * playlist shared by load, expand and save. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the running loader and expander before the worker checks them.
 */
package com.dravolia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists. Its current status is kept
 * in shared preferences and results and errors are sent as local broadcasts.
 */public class Radio255882_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD 
	= "com.dravolia.Radio255882.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND 
	= "com.dravolia.Radio255882.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE 
	= "com.dravolia.Radio255882.PlaylistManager.action.SAVE";		
	private static final String ACTION_CANCEL
	= "com.dravolia.Radio255882.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_ERROR
	= "com.dravolia.Radio255882.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_LOADED
	= "com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED
	= "com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_EXPANDED
	= "com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_SAVED
	= "com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME 
	= "com.dravolia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID 
	= "com.dravolia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 
	= "com.dravolia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 
	= "com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 
	= "com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 
	= "com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS 
	= "com.dravolia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID 
	= "com.dravolia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS 
	= "com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000L;
	
	private final static String STATUS_PREFS 
	= "com.dravolia.Radio255882.PlaylistManager";
	private final static String STATUS 
	= "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives service instances; load and expand replace it, SAVE writes it out,
	 * and EXPAND requires it to be non-null.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates a "LOAD" intent for the playlist with the given filename.
	 * @param ctx application context
	 * @param filename filename of the playlist to load
	 * @return a new "LOAD" intent
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null,
				ctx, Radio255882_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
		// the value is above zero.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}	

	public Radio255882_PlaylistManager() {
		super("Radio255882_PlaylistManager");
	}
	
	/**
	 * Returns null when loading is cancelled or stopped, the file is stale, missing or unreadable.
	 * The status records which case happened (ERROR_LOADING for a failed load), except for cancel,
	 * where the caller checks the loader itself.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMillis) {
		Playlist retval = null;
		// A new loader per call is stored in the field so onStartCommand and onDestroy can mark
		// this exact load as cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return retval;
		}
		try {
			// The clock is read before loading, so the age is measured from when the request
			// started rather than after a slow read.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				// loading was cancelled or stopped
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return retval;
			}
			// Example: a timestamp 25 hours old gives an age of 90,000,000 ms, above the
			// 86,400,000 ms default, so the result is STALE; a timestamp in the future gives a
			// negative age, which is also treated as stale.
			final long age = now - playlistLoader.timestamp;
			if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return retval;
			}
			retval = playlistLoader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the new playlist before onHandleIntent stores it and
			// broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(retval);
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException one, since FileNotFoundException is its
			// subclass; it maps a missing file to NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return retval;
	}

	/**
	 * @return last status of the playlist manager stored in the preferences
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;		
		final SharedPreferences prefs = ctx.getSharedPreferences(
				STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// the stored values are written by setStatus from name().
			retval = PlaylistStatus.valueOf(prefs
					.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	/**
	 * @return prefix of this service's intent actions
	 */
	public static String getActionPrefix() {
		return "com.dravolia.Radio255882.PlaylistManager.";
	}
	
	/**
	 * Sets the playlist held as loaded by this service.
	 * @param loadedPlaylist the playlist to set as loaded
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Radio255882_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Saves through a loader wrapping the playlist and reports success as SAVED plus a
	 * PLAYLIST_SAVED broadcast carrying the filename, or failure as ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist p, 
			final String filename) {
		if (p == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader is stored, so onDestroy leaves this loader alone and a
		// save in progress is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(p);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction(ACTION_BROADCAST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Stores the current status in this service and in the shared preferences.
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(STATUS, status.name());
				// commit writes synchronously, so the new status is stored before the following
				// broadcast goes out and readers in other components see it.
				e.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status; the filename and
	 * playlistId are added only when given.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(final String filename, 
			final String playlistId) { 
		final Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so every caller sets the status first; the error
		// intent then says which failure occurred.
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
		
	/**
	 * @return the loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}	

	/**
	 * @return whether we're currently expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return whether we're currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING 
		|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return whether we're currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING 
		|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so onCreate must run before
		// any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so a save in progress is allowed to complete;
		// a running or pending expander is cancelled regardless.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistLoader != null
				&& (this.playlistLoader.isRunning()
						|| this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null 
				&& (this.playlistExpander.isRunning()
						|| this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra a 24-hour limit applies, whereas createLoadIntent passes 0 to
			// accept a file of any age.
			final long maxAgeMillis = intent
				.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}			
			
			final Playlist p = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a cancel arriving during the load
			// reports CANCELLED_LOADING even if a playlist came back, and loadedPlaylist keeps its
			// old value.
			if (cancelled
					|| ((playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null 
									&& playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (p != null) {
				if (p != null) {
					final Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = p;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcaster.sendBroadcast(i);
				}
				return;
			} else {
				// The NOT_LOADED broadcast carries the status left by loadPlaylist (STALE,
				// NOT_FOUND or ERROR_LOADING), so receivers can tell why nothing was loaded.
				final Intent i = new Intent();
				i.setAction(ACTION_BROADCAST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, this.status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works only on the playlist already held in loadedPlaylist; with none, the
			// branch ends in ERROR_EXPANDING with no playlist id.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist loaded = loadedPlaylist;
			Playlist p = loaded;
			String playlistId = null;
			if (p != null) {
				playlistId = p.id;
				// Missing resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				final int filesResId = intent
					.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename and the flag; a null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// The expander is seeded with the loaded playlist's id, title and
						// metadata, so the built playlist keeps them alongside the expanded
						// tracks.
						this.playlistExpander = new Playlist.PlaylistExpander(p.id, 
								p.title);
						if (this.playlistExpander != null) {
							final String[] filesArrays = res.getStringArray(filesResId);
							final String[] titlesArrays = res.getStringArray(titlesResId);
							final String[] descriptionsArrays = res.getStringArray(descriptionsResId);
							final String[] trackTypesArrays = res.getStringArray(trackTypesResId);							
							this.playlistExpander.author = p.author;
							this.playlistExpander.genre = p.genre;
							this.playlistExpander.description = p.description;
							this.playlistExpander.imageUrl = p.imageUrl;
							p = this
							.playlistExpander
							.expand(filesArrays, titlesArrays, descriptionsArrays, 
							trackTypesArrays)
							.build();
						} else {
							p = null;
						}
					} else {
						p = null;
					}
				}

				// Cancellation is checked after expansion, so a cancel arriving mid-expansion
				// discards the built playlist and reports CANCELLED_EXPANDING with the original
				// id.
				if (this.playlistExpander != null &&
						this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which also goes to
					// loadedPlaylist and the broadcast.
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						final Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						loadedPlaylist = p;
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(i);
					}
					// Saving runs only after the EXPANDED broadcast, so the status moves EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVE writes whatever loadedPlaylist holds at this moment under the filename from the
			// intent.
			setStatus(PlaylistStatus.SAVING);
			final Playlist p = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The superclass still queues every intent, including cancels, for onHandleIntent, and
		// returns the start mode.
		return super.onStartCommand(intent, flags, startId);
	}	
}
