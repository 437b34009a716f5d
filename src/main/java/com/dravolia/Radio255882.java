/*
 * Runs a radio playlist screen: it builds or loads a playlist, lists it in a RecyclerView and
 * sends play, pause, stop, previous and next requests to a bound AudioService as start intents.
 * onStart binds the player service and registers local broadcast receivers. When the service
 * connects, its playlist and the activity's are reconciled and a track may be auto-played once.
 * After that, receivers keep the title, time, buttons and rows in step with player and
 * playlist-manager events, and onStop saves, unbinds and unregisters. Context-menu actions set
 * ringtone, notification or alarm sounds after permission checks, share a track, fetch track info
 * in a background task shown through dialogs 3 and 2, and drive cache downloads.
 */
package com.dravolia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener of the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and row menus are built in
 * onCreateItemContextMenu.
 */
public class Radio255882 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent can be reached,
	 * passing "material".
	 */
	private static AndromoActivity.AppChecker navigationHelper = new AndromoActivity.AppChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set and cleared by cacheConnection together with cacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched for dialog 3. onSaveInstanceState stores it under
	 * "GettingTrackInfo" and onCreate restores it, and showTrackInfo clears it once a result
	 * arrives.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch returned TrackInfo2.empty(); onPrepareDialog
	 * skips the network fetch for that URI and shows empty info at once.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; refreshList or
	 * onServiceConnected clears it after the first chance to play track 0.
	 */
	private boolean autoPlayPending;
	private boolean activityRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can apply it later; it is also kept across recreation under "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheCallbacks cacheCallback;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate resolves it; share actions use it to fall back to the app name.
	 */
	int appNameResId = -1;
	/**
	 * Sound action waiting on a permission, with the codes from requestSetSound: 1 ringtone, 2
	 * notification, 3 alarm. Both pending fields are reset to -1 once the action runs or is
	 * refused.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyToolbarColors, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls with the title color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding turns true as soon as bindService is issued, so onStart does not bind a
	 * second time before the connection arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean textBlinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row index from the launch intent's "AutoPlayTrack" extra, read only on fresh creation; -1
	 * means none was requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the player service binding started in onStart or playTrack, then reconciles
	 * playlists and runs the one-time auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Unwraps the service from the binder; each use below tests audioService for null
			// first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Draws title, time and buttons from the service's current state before any playlist
			// is exchanged.
			refreshPlaybackUi();
			// A track of this list that is already paused on connect makes the time text start
			// blinking at once.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty list that is the same playlist, the activity
				// adopts the service's instance so both share one current index and state. If the
				// service's list is empty, the activity's list is handed over. A different
				// non-empty list is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setCacheEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCacheEnabled(false);
				}

				// An explicit track from the launch intent takes precedence over the default auto
				// play of track 0. Both flags are cleared, so playback starts only once. As in
				// refreshList, neither interrupts playback or a paused track of this list.
				boolean canPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// Operator precedence makes canPlay true when the player is stopped, or when it is
				// paused on another list. The early return keeps the default play of track 0 below
				// from running after an explicit track.
				if (autoPlayTrack >= 0) {
					if (canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					if (canPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service binding. It selects the shared "audio_cache.dat" file first, then
	 * merges and deletes this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio255882_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the cache callback together with the binding.
			cacheCallback = null;
		}
	};

	// Toggles the current time view on and off while paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick sets visibility from the old flag and then flips it. A tick with
			// textBlinkOn false hides the time and the next tick shows it, so the text blinks
			// while the flag alternates.
			if (timeCurrentView != null) {
				if (textBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				textBlinkOn = !textBlinkOn;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so it stops by itself
	 * on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						// When no seek bar is found, the branch below updates only the time text
						// and reposts through the time view.
						progressBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						progressBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". Album only gives "Song (B)". With no title the item URI is used. A
	 * shareable item gets a space and its URI appended. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The details are added in the order artist, album, year, separated by ", ", and
				// only when at least one is non-empty.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the pending action, then either runs it or asks for storage write access. The request
	 * code equals permissionType, so onRequestPermissionsResult can map 1, 2 and 3 back to
	 * ringtone, notification and alarm.
	 */
	private void requestSetSound(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the dialog asks first; its OK button requests the
			// permission, and Cancel or dismissal drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Radio255882.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
						}
						else {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// Returns without clearing the pending fields, because onRequestPermissionsResult
			// reads pendingTrackIndex and then clears both.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
			return;
		}

		// Storage access is already granted, so the sound is set directly; an unknown type does
		// nothing.
		switch (permissionType) {
			case 1:
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dravolia.Radio255882.PlaylistManager.action.LOAD", null, this, Radio255882_PlaylistManager.class);
		intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255882_playlist.json");
		intent.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called by the info task callback with the fetched info. The task and pending item are
	 * cleared at once. The dialog work is posted to the handler, where it closes progress dialog
	 * 3, fills the info fields, resets the saved scroll and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// An empty result is detected with == against TrackInfo2.empty(); the URI is
					// then remembered so the next request for it skips the fetch.
					if (info == TrackInfo2.empty() && isNotLastBadUrl(item.uri)) {
						lastBadUrl = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Applies the order to the activity's and the service's playlist, which after adoption can be
	 * the same object. It persists the order under PLAYLIST_MODE with a synchronous commit. Menu
	 * callers pass a null message and so show no toast.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode. The service gets the mode through setRepeatMode, the
	 * activity's playlist directly, and the name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows in dialog 2. Real info appends the stream title
	 * after a blank line; for example "Station" with stream title "Song" becomes "Station", an
	 * empty line, then "Song". Real info also builds the status, listener and bitrate block.
	 * Artist, album and year are always cleared, so their sections stay hidden.
	 */
	private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
			// A status of 0 reads as offline and any other value as online.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One click listener serves both buttons; callers tell them apart by the which argument, where
	 * only BUTTON_POSITIVE proceeds.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the player is playing and the list it plays is this one;
	 * otherwise play shows. Both views are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * the resolved cache path on disk.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * A null URL counts as bad, so callers skip fetching and show empty info.
	 */
	private boolean isNotLastBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Stores the pending action and offers the system screen for writing settings with request
	 * code 50; onActivityResult resumes or drops the action when that screen returns.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dravolia"));
					startActivityForResult(intent, 50);
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the new playlist to the audio service, keeping its current track and state.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// At both call sites the playlist field already refers to newPlaylist, so the matches test
		// compares the service's list with the new one. An unrelated list in the service makes the
		// method return early and leaves the service's list untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The old index is kept only if it still points at the service's current item.
					// Otherwise the item is looked up in the new list by identity and then by URI,
					// and -1 results when it is found by neither.
					int oldIndex = oldPlaylist.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							oldIndex = newPlaylist.indexOf(oldItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// The player state is carried over whenever the service held a list, even when the
				// index is not.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast, so a later message updates and re-shows the same toast rather than
	 * creating another.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the text color is derived from the toolbar theme; if that theme attribute is
	 * missing, primaryColor keeps its previous value. secondaryColor is a tint derived from
	 * primaryColor. SRC_IN paints the icons in primaryColor while keeping their shape.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeRes), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, the device has a phone. Each failed check
	 * shows a toast. When all pass it starts SetRingtoneService with the item, folder and sound
	 * type.
	 */
	private void setSoundFromTrack(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up lazily and ignores the call when the layout has no such view.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the current index first, even when nothing is played. Play starts only if the adapter
	 * has that row and a service reference exists. Clearing trackTitleView makes refreshPlaybackUi
	 * read the now-playing text again. Without a live binding it binds with the same intent, and
	 * onServiceConnected then refreshes the screen.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCacheEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dravolia.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Keeps the text in statusText, which is saved in instance state and compared against no_track
	 * by the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns the mode saved under REPEAT_MODE, or OFF when none is saved.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException if the stored name is no RepeatMode constant.
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int nameRes;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else {
			nameRes = R.string.alarm_sound;
		}

		return getString(nameRes);
	}

	/**
	 * Hands an empty descriptor to the manager through its static setLoadedPlaylist. It then
	 * starts EXPAND with the resource array ids and asks the manager to save afterwards. The
	 * result arrives as PLAYLIST_EXPANDED, and the repeat mode set here is replaced with the saved
	 * one by the receiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dravolia.Radio255882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio255882_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio255882/radio_playlist_953146_700909_255882";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio255882_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.dravolia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255882_track_files);
		intent.putExtra("com.dravolia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255882_track_titles);
		intent.putExtra("com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255882_track_descriptions);
		intent.putExtra("com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255882_track_types);
		intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255882_playlist.json");
		intent.putExtra("com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the
	 * row saved by savePlaybackState and runs the same one-time auto-play rule as
	 * onServiceConnected. Example: autoPlayTrack 2 with a stopped player plays row 2 and clears
	 * both flags. Without a service both flags stay for the connection callback.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255882));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Keeps shuffle and repeat modes in a private preference file under a fixed name, separate
	 * from the activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dravolia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the order saved under PLAYLIST_MODE. The fallback branch runs only when none is saved.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		// valueOf throws for a stored name that is no PlaylistOrder constant. Without a stored
		// value the order comes from the activity's playlist, then from the service, then defaults
		// to SEQUENTIAL.
		String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.PlaylistOrder order = stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null;
		if (order == null) {
			if (playlist != null) {
				return playlist.order;
			}

			if (audioService != null) {
				return audioService.getPlaylistOrder();
			}

			order = Playlist.PlaylistOrder.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), for refreshList to
	 * restore. It also saves the player state and current track into the activity's private
	 * preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either side is missing or the service holds another list; most UI updates and
	 * broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stopping the blinker alone could leave the time hidden, so the view is made visible again.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * From Android 6.0 writing system settings needs a separate user grant; below that it is
	 * always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the spinner on the refresh item if it exists; otherwise progressPending records the
	 * request so onCreateOptionsMenu applies it.
	 */
	private void updateRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		}
		else {
			pending = true;
		}

		progressPending = pending;
	}

	/**
	 * Resets the seek bar, found lazily, and the time text to zero.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (progressBar != null) {
			progressBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Removes the spinner and clears any deferred request.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		progressPending = false;
	}

	/**
	 * Acts only when the service plays this list. The title is read only when trackTitleView is
	 * null, which playTrack and onStop arrange. Then the time is drawn, the progress updater is
	 * scheduled one second later while playing, and the buttons are set.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Passes the current playlist through the manager's static slot and asks it to write the JSON
	 * file; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dravolia.Radio255882.PlaylistManager.action.SAVE", null, this, Radio255882_PlaylistManager.class);
		intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255882_playlist.json");
		Radio255882_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices, such as a row with no adapter position, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's item id carries the row index and its group id selects the action in
		// onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Sound
		// entries appear only when allowed, and ringtone also needs a phone.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.NONE + 6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhone()) {
				menu.add(Menu.NONE + 1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(Menu.NONE + 2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(Menu.NONE + 3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(Menu.NONE + 4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio255882_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// Request code 50 comes back from the write-settings screen.
			case 50:
				if (canWriteSettings()) {
					// Carry out the action that was waiting for the permission.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						// Resuming goes through requestSetSound, which may still ask for storage
						// access.
						requestSetSound(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Plays the playlist's current index, or 0 when there is no playlist, after
				// handing the playlist to the service.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.dravolia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
						startService(intent);
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// The service moves to the previous track only when it plays this list;
					// otherwise the local cursor moves and the rows are redrawn.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Radio255882.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Radio255882.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// Any order other than SEQUENTIAL counts as on, so a tap switches it to
					// SEQUENTIAL.
					if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
						setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;

				case R.id.indicator_repeat:
					// Each tap cycles the saved mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
					switch (getRepeatMode()) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}

					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index set when the menu was built; -1 leaves the event to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case Menu.NONE + 1:
					// Each sound action rechecks its flag. It then either asks for storage access
					// and sets the sound, or first asks for the right to write system settings.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSetSound(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}

					break;

				case Menu.NONE + 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSetSound(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}

					break;

				case Menu.NONE + 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSetSound(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}

					break;

				case Menu.NONE + 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String title = buildNowPlayingText(selectedItem);
								// Falls back to naming the app when the text is empty.
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;

				case Menu.NONE + 6:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							pendingItem = selectedItem;
							showDialog(3);
						}
					}

					break;

				// Download then play. The play intent carries the row, player type, playlist id,
				// manager prefix, title and a PendingIntent that reloads the playlist. It is
				// wrapped in a PendingIntent that the cache service fires after the download.
				// Fresh request codes keep these PendingIntents from matching earlier ones, since
				// extras don't count in that match.
				case 11:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						boolean isValid = selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
						if (isValid) {
							// Play intent sent by the cache service once the download finishes.
							int playIntentId = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent("com.dravolia.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dravolia.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.dravolia.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.dravolia.extra.PLAYLIST_MANAGER_PREFIX", Radio255882_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dravolia.extra.TITLE", title);
							}

							// Lets the service reload the playlist before playing.
							Intent loadIntent = Radio255882_PlaylistManager.createLoadIntent(this, "Radio255882_playlist.json");
							int loadIntentId = IdGenerator.next();
							PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentId, loadIntent, 0);
							playIntent.putExtra("com.dravolia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
							if (pendingIntent != null) {
								// With a live binding the cache service is called directly;
								// otherwise an explicit DOWNLOAD intent carries the URI, autoplay
								// flag and play intent.
								if (cacheService != null) {
									// Let the service download it, and send the play intent
									// when it's done.
									cacheService.download(selectedItem.uri, false, true, pendingIntent);
								}
								else {
									// Call the service to download the track.
									Intent cacheIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dravolia.extra.FROM_URI", selectedItem.uri);
									cacheIntent.putExtra("com.dravolia.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.dravolia.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								// A missing PendingIntent shows an error and consumes the event.
								return true;
							}
						}
					}

					break;

				// Queues a download without playing, under the same downloadable, not-live rule as
				// above.
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(selectedItem.uri);
								return true;
							}

							Intent cacheIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dravolia.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.dravolia.extra.AUTOPLAY", false);
							startService(cacheIntent);
							return true;
						}
					}

					break;

				// Cancelling needs the live cache binding; without it the event is still consumed.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
							return true;
						}
					}

					break;

				case 14:
				case 15:
					playTrack(index);
					break;

				case 16:
					// Pause and stop act only when the row is the current track of the list the
					// service plays.
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.playerType = 3;
						audioService.setCacheEnabled(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}

					break;

				case 17:
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.playerType = 3;
						audioService.setCacheEnabled(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}

					break;

				case 18: {
					// Rewinds the saved progress of the row to 0. If the row is the track now
					// playing, the player is also reset. The rows are redrawn only when something
					// changed and an adapter exists.
					if (audioService != null && playlist != null) {
						boolean cacheChanged = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setCacheEnabled(false);
							audioService.resetPlayer();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(index), 0);
							}

							cacheChanged = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							cacheChanged = true;
						}

						if (cacheChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}

					break;
				}

				case 19:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (cacheService != null) {
								// Deletes the cached file through the binding, or else through an
								// explicit DELETE intent to the cache service.
								cacheService.deleteCached(selectedItem.uri);
								return true;
							}

							// Call the service to delete the file.
							Intent cacheIntent = new Intent("com.dravolia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dravolia.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
							return true;
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		// Every handled group that breaks out of the switch also reports the event as consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio255882_activity_title);
		// Inflate the radio controls into the stub; hide the stub if that fails.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Try for the buttons but they might not be there.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// autoPlay is true when the saved state had the info dialog open or a pending info
		// request, and it forces a fresh load below.
		boolean autoPlay = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			autoPlay = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				autoPlay = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on fresh creation, so recreation does not replay the
		// requested track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null
				&& !fromNotification;
		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will deliver the list, and an ongoing expansion shows the spinner.
		if (Radio255882_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio255882_track_types, R.array.Radio255882_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio255882_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio255882_track_types, R.array.Radio255882_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A restored info dialog asks for a load with maximum age 0. Otherwise the saved
				// file may be up to 86,400,000 ms old, which is 24 hours.
				loadPlaylist(showingTrackInfo || autoPlay ? 0L : 86400000L);
			}
			else {
				// Build the playlist from the bundled resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio255882/radio_playlist_953146_700909_255882";
				builder = builder.fromResources(this, R.array.Radio255882_track_files, R.array.Radio255882_track_titles, R.array.Radio255882_track_descriptions, R.array.Radio255882_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.order = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// Lets the volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load the content ad, if any.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Sets the control colors from the toolbar theme until onToolbarSwatchReady supplies real
		// colors.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll.
				trackInfoView = view;
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(view);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the running task. Removing dialog 3 makes the next request
				// build a fresh dialog and start a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

				}
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon, or removed when sharing there
		// is off.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a deferred spinner request is
		// applied now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch so its callback does not post into a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean done;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Radio255882.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;

			case R.id.refresh:
				// Refresh saves the list position, then rebuilds the playlist through the manager.
				savePlaybackState();
				expandPlaylist();
				done = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
					break;
				}

				done = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
					break;
				}

				done = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
					break;
				}

				done = false;
				break;

			case R.id.share: {
				String title = "";
				// While the service is active, the service's now-playing text is shared unless it
				// is the no_track placeholder, plus the station URI when shareable. Otherwise the
				// playlist's current item is used, with the app name as a last fallback.
				if (audioService != null && audioService.isActive()) {
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, songTitle);
					}

					// Add the station URL if known.
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isShareable()) {
						if (title.length() > 0) {
							title = title + " ";
						}

						title = title + item.uri;
					}

				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					title = buildNowPlayingText(item);
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				done = true;
				break;

			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				// The shuffle items update the mode but report not done, so the superclass also
				// gets the event.
				done = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				done = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				done = true;
				break;

			default:
				done = false;
				break;
		}

		return !done? super.onOptionsItemSelected(menuItem) : true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state whenever the screen leaves the foreground.
		savePlaybackState();
		activityRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section is shown with its heading and divider only when its text is
				// non-empty; otherwise all three views are hidden. The title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// Restore the saved scroll position once the view is laid out.
							if (scrollView != null) {
								// Posting defers the scroll until after layout, so the saved
								// offset applies to the filled content.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}

				break;

			case 3: {
				// Chooses the info source. A live stream uses StreamInfoTask, unless it matches
				// lastBadUrl, in which case empty info shows at once. An asset uses AssetInfoTask,
				// and anything else uses HttpInfoTask; all report through showTrackInfo.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNotLastBadUrl(item.uri)) {
							pendingItem = item;
							TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
								@Override
								public void onTrackInfo(TrackInfo2 info) {
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
							return;
						}

						showTrackInfo(item, TrackInfo2.empty());
						return;
					}

					pendingItem = item;
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfo(item, info);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String trackUrl = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty; for example, folder "music" and URI "a.mp3" give
							// "music/a.mp3".
							String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + trackUrl : trackUrl;
							task.execute(getAssets().openFd(assetPath));
							return;
						} catch (IOException e) {
							// A missing asset is reported as empty info, posted to the handler so
							// it runs after this method returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}

							return;
						}
					}

					HttpInfoTask task = new HttpInfoTask(callback);
					trackInfoTask = task;
					task.execute(item.uri);
					return;
				}

				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on the next loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}

				break;
				}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the sound types sent by requestSetSound. Only a grant runs the
		// action, and the pending fields are cleared whatever the result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload. An EXPANDED status expands again and SAVED loads the
		// file up to 24 hours old; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio255882_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 3. The connection callback then reconciles
		// playlists and auto-plays.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dravolia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so registrations stay paired.
		if (audioReceiver == null) {
			// Listen for state changes of the audio service.
			IntentFilter filter = new IntentFilter("com.dravolia.broadcast.STATE_CHANGED");
			filter.addAction("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dravolia.broadcast.POSITION_CHANGED");
			filter.addAction("com.dravolia.broadcast.TRACK_CHANGED");
			filter.addAction("com.dravolia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dravolia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dravolia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set a broadcast receiver to get playlist state.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dravolia.Radio255882.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Redraws from any service reference still held from an earlier binding.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable list unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio255882_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		stopBlinking();

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next lookups find them again, and a null
		// trackTitleView makes refreshPlaybackUi re-read the title.
		trackTitleView = null;
		progressBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// A swatch of -1 leaves the control background unchanged, but the title color is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Player events are ignored unless the service plays this list. For STATE_CHANGED,
			// valueOf throws for a missing or unknown state name.
			String action = intent.getAction();
			// Only react to changes of this activity's playlist.
			if (!isPlayingThisPlaylist()) return;
			if ("com.dravolia.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.dravolia.extra.STATE");
				// Change button states to match
				switch (AudioService.PlayerState.valueOf(playerState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// On stop the progress resets. The title clears unless it already shows the
					// no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dravolia.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dravolia.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, non-empty text clears the title
				// instead, unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.dravolia.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dravolia.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies playlists delivered by the playlist manager. Loaded and expanded lists get the
		 * saved repeat and shuffle modes and are reconciled with the service. A missing saved file
		 * triggers an expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playNow = false;
			if ("com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playNow is computed before the field is replaced, so it compares the service's
				// list with the previous activity list. It can be true only with a service, which
				// the later use of audioService relies on.
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					playNow = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist newPlaylist = Radio255882_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.order = order;
					syncPlaylistWithService(playlist);
					refreshList();
					// Save the expanded playlist for later re-creations.
					savePlaylist();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved -- download and expand a new list
				expandPlaylist();
			}
			else if ("com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case but without saving, since the expand request already
				// asked the manager to save, and the spinner stops.
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					playNow = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist newPlaylist = Radio255882_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.order = order;
					syncPlaylistWithService(playlist);
					refreshList();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.dravolia.Radio255882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dravolia.Radio255882.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dravolia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING needs
					// action, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dravolia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dravolia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the player state, in the
	 * background. The activity field must be set before execute, because doInBackground reads it.
	 * The result says whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio255882 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				// If audioService == null, treat as Stopped and Not Playing
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, playingItem is AudioItem.empty(), and no row
					// is treated as the playing track.
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String itemUri = item.uri;
						boolean isPlayingItem = item.isSameTrack(playingItem);
						if (activity.cacheService.isTracked(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							// A record marked downloaded loses the mark if caching is off or its
							// file is gone. A DOWNLOADED state without the mark gains the mark if
							// the file exists, and otherwise drops to NONE.
							if (cacheItem.downloaded) {
								if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(itemUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(itemUri, true);
								}
								else {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are queued again when auto-download is on. A PLAYING or
							// STREAMING record for a track that is not playing now is set to
							// STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
								activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The playing track gets STREAMING, PLAYING or PAUSED; when it is neither
						// playing nor paused, its record is left alone.
						if (playingThisPlaylist && isPlayingItem) {
							CacheItem.CacheState playingState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playingState = CacheItem.CacheState.STREAMING;
								}
								else {
									playingState = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}

								playingState = CacheItem.CacheState.PAUSED;
							}

							activity.cacheService.setStatus(itemUri, playingState);
							changed = true;
						}
					}
				}
				else {
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String itemUri = item.uri;
						if (activity.cacheService.isTracked(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							if (cacheItem.downloaded) {
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}

								activity.cacheService.setDownloaded(itemUri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(itemUri, true);
								}
								else {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows are redrawn only if the task was not cancelled and a record changed.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}
}
