/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports each outcome through local broadcasts and writes a status name to private shared
 * preferences, which other components poll through readStatus. onHandleIntent dispatches on the
 * action: load reads a file through a PlaylistLoader and checks its age, expand builds a new
 * playlist from string-array resources using the current playlist's metadata and may then save it,
 * and save writes the current playlist. Cancel requests are seen first in onStartCommand on the
 * main thread, which sets flags that the worker checks after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio255878_PlaylistManager extends IntentService {
	// Only one playlist is held at a time
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.dravolia.Radio255878.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.dravolia.Radio255878.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.dravolia.Radio255878.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.dravolia.Radio255878.PlaylistManager.action.EXPAND";

	// Outgoing broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.dravolia.Radio255878.PlaylistManager.broadcast.ERROR";

	// Extras
	static final String EXTRA_FILENAME = "com.dravolia.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.dravolia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dravolia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.dravolia.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.dravolia.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, the max age used when a load intent lacks
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Also used as the prefix that getActionPrefix returns.
	 */
	private static final String PREFS_NAME = "com.dravolia.Radio255878.PlaylistManager";

	public Radio255878_PlaylistManager() {
		super("Radio255878_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i;
		i = new Intent(ACTION_LOAD, null, c, Radio255878_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		SharedPreferences prefs = null;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All outgoing broadcasts go through this manager, so they stay within the app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is left alone; otherwise a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist p = null;
				String filename = null;
				// Set before validation so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; createLoadIntent always supplies 0.
				long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				p = loadPlaylist(filename, age);
				// The expander check also catches an expander from an earlier expand on this same
				// instance.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status was left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				if (p == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				if (p != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending, so a receiver calling getCurrentPlaylist sees the
					// new playlist; the status stays FRESH from loadPlaylist.
					currentPlaylist = p;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				final Playlist oldPlaylist;
				Playlist p = null;
				Resources res = null;
				int filesResID = 0;
				int titlesResID = 0;
				int descsResID = 0;
				int typesResID = 0;
				boolean save = false;
				String filename = null;
				String playlistID = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the shared playlist; if none is held, the error broadcast carries
				// neither filename nor playlist id.
				oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistID = oldPlaylist.id;
				// A missing extra yields 0, which getStringArray rejects with
				// Resources.NotFoundException.
				filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, so the save flag is read; savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					res = getResources();
					if (res != null) {
						// The expander keeps the old id and title, and the lines below copy
						// author, info, description and image URL, so only the tracks change.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descs = res.getStringArray(descsResID);
							final String[] types = res.getStringArray(typesResID);
							expander.author = oldPlaylist.author;
							expander.info = oldPlaylist.info;
							expander.description = oldPlaylist.description;
							expander.imageUrl = oldPlaylist.imageUrl;
							p = expander.expand(files, titles, descs, types).build();
						}
					}
				}
				// A cancel that arrives while expand runs is only noticed here, after the build
				// has finished.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (p != null) {
					// EXPANDED is stored before the save below, which moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving happens after the expanded broadcast, so receivers may get
					// PLAYLIST_EXPANDED before the file is written.
					if (save) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				Playlist p = null;
				String filename = null;
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is held, savePlaylist reports ERROR_SAVING.
				p = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the file and returns a playlist only if it is fresh enough; otherwise it returns null
	 * and leaves the reason in status. Example: now 10,000 and timestamp 4,000 give age 6,000;
	 * with maxAge 5,000 the result is STALE and null, while with maxAge 0 the playlist is
	 * returned. A timestamp later than now gives a negative age, which is rejected unless maxAge
	 * is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long age = 0L;
		long now = 0L;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age does not include time spent reading the file.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null. Only a failed one changes the status.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				age = now - loader.timestamp;
				// A maxAge of zero or less accepts a playlist of any age
				if (maxAge <= 0L || (age >= 0L && age <= maxAge))
					playlist = loader.toPlaylist(this);
				else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Validates the input, then wraps the playlist in a new loader held in the loader field, so a
	 * cancel request arriving now targets this save.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * commit writes synchronously, so the new status is readable through readStatus as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = null;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit(); // Blocking, rather than apply()
			}
		}
	}

	/**
	 * Sends the current status name, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread for every start request before super queues the intent, so a cancel
	 * reaches a request already being handled on the worker. The cancel intent is still queued,
	 * and onHandleIntent ignores it. stopSelf then leads to onDestroy, which cancels any loader or
	 * expander still pending or running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
