/*
 * Runs a playlist screen for audio tracks: it lists tracks in a RecyclerView, drives a bound
 * AudioService through start intents for play, pause, stop, previous and next, and mirrors the
 * service's state in a footer of controls. The playlist is built straight from resource arrays,
 * or, when expandable, comes from Audio203356_PlaylistManager, which loads, expands and saves it
 * and answers with broadcasts that PlaylistManagerReceiver turns into a new list shared with the
 * service. AudioServiceReceiver updates the seek bar, title and play or pause buttons from service
 * broadcasts, but only while the service holds this list. Shuffle and repeat modes persist in
 * SharedPreferences and are reapplied to each arriving list. Context menu actions chain through
 * write-settings and storage permission steps before SetRingtoneService sets a track as ringtone,
 * notification or alarm sound, and a track info action shows a progress dialog whose preparation
 * starts a tag or stream lookup.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * Acts as its own click listener for the footer buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so a row tap arrives in onItemClick and a long press in
 * onCreateItemContextMenu, each with the row position.
 */
public class Audio203356 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/*************************************************************************/
	/* Constants                                                             */
	/*************************************************************************/

	// SharedPreferences name
	private static final String PREFS_NAME = "com.solnotia.burung.kacer.lengkap.bara.AudioActivity";

	// SharedPreferences keys
	private static final String CHOSEN_ROW_KEY = "listIndex";
	/**
	 * This key, CHOSEN_ROW_KEY and PLAYER_STATE_KEY are written by savePlaylistState to the
	 * activity's own getPreferences file, not to the PREFS_NAME file that holds the repeat and
	 * shuffle modes.
	 */
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";
	/**
	 * Repeat and shuffle values are stored as enum constant names and read back with valueOf by
	 * loadRepeatMode and loadShuffleMode, so changing these key strings drops modes saved earlier.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	// Playlist file and key
	private static final String PLAYLIST_FILE_NAME = "Audio203356_playlist.json";
	/**
	 * Used as the playlist id both when onCreate builds the list from resources and when
	 * expandPlaylist builds the shell for the manager, so both paths produce lists with the same
	 * id.
	 */
	private static final String PLAYLIST_KEY = "Audio203356/playlist_678779_633959_203356";

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialog API: onCreateDialog builds each dialog, onPrepareDialog fills it
	 * or starts work each time it is shown, and removeDialog discards it so the next showDialog
	 * creates a fresh one.
	 */
	private static final int DIALOG_PROGRESS = 3;

	// Request code of the write settings screen
	private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

	// Context menu groups
	private static final int AUDIO_RINGTONE_GROUP = 1;
	/**
	 * Each context menu item carries one of these as its group id and the row position as its item
	 * id, and onContextItemSelected switches on the group. onCreateItemContextMenu adds the track
	 * info, ringtone, notification, alarm and share groups; groups 1 to 3 also serve as permission
	 * request codes in requestStorageThenSetRingtone and onRequestPermissionsResult.
	 */
	private static final int AUDIO_NOTIFICATION_GROUP = 2;
	private static final int AUDIO_ALARM_GROUP = 3;
	private static final int AUDIO_SHARE_GROUP = 4;
	private static final int AUDIO_TRACK_INFO_GROUP = 6;
	private static final int AUDIO_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int AUDIO_DOWNLOAD_LATER_GROUP = 12;
	private static final int AUDIO_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int AUDIO_PLAY_WHEN_READY_GROUP = 14;
	private static final int AUDIO_PLAY_WHEN_CACHED_GROUP = 15;
	private static final int AUDIO_PAUSE_GROUP = 16;
	private static final int AUDIO_STOP_GROUP = 17;
	private static final int AUDIO_RESTART_GROUP = 18;
	private static final int AUDIO_DELETE_DOWNLOAD_GROUP = 19;

	private static boolean initialized = true;
	/**
	 * Handles the parent settings of the activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/*************************************************************************/
	/* Instance variables                                                    */
	/*************************************************************************/

	/**
	 * Theme color, -1 until resolved.
	 */
	int themeColor = -1;

	/**
	 * When processing permission result, keeps track of the request code.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * When processing permission result, keeps track of the track to set.
	 */
	private int pendingPermissionValue = -1;

	/**
	 * Footer views are looked up lazily on first use and kept; play and pause share one spot, with
	 * updatePlayPauseButtons showing exactly one of them.
	 */
	private ImageButton pauseButton;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * The list shown by the adapter. It is replaced by the resource-built list in onCreate, by
	 * lists the manager loads or expands, or by the service's own instance when onServiceConnected
	 * finds the same list, so the adapter and the service can end up sharing one object.
	 */
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Both tints start as white with alpha 0xdf; applyThemeColors overwrites them from the toolbar
	 * theme in onCreate and again from the swatch text color in onToolbarSwatchReady.
	 */
	private int tintColor = 0xdfffffff;
	private int inactiveTintColor = 0xdfffffff;
	// Audio state
	boolean showingTrackInfo;
	/**
	 * Mirrors the footer title set through setTrackTitle; it is saved across recreation and
	 * compared with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	private boolean retainedConfig;
	// Warnings and messages
	private Toast toast = null;
	/**
	 * Decides whether the manager handles the list: true makes onCreate load, onRestart reload or
	 * re-expand, and onStop save through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * The instance of AsyncTask responsible for retrieving track information.
	 */
	InfoTask trackInfoTask;
	/**
	 * The track info field title. This will be the track title if no description is available.
	 * Otherwise it will be the track title, blank line and description text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog; captured in onSaveInstanceState while the dialog
	 * is open, replayed by onPrepareDialog after layout, and reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Holds the message reported by the stream lookup for status codes -3 or -1; onPrepareDialog
	 * compares stream URLs against it and skips the network lookup on a match. It is saved and
	 * restored under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * The track item we are downloading track info for. Null if none.
	 */
	AudioItem pendingTrackItem;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; onCreate sets it true for
	 * expandable playlists and it is carried across recreation.
	 */
	private boolean needRefreshAction;
	// Service state
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBindRequested keeps onStart and playTrack from issuing a second bindService before
	 * onServiceConnected sets serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBindRequested = false;
	// Menu item settings
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	// Player action button settings
	private boolean showShareAction = true;
	// Download cache service
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and cleared in onStop; its loop checks isCancelled between tracks, so cancelling
	 * stops it at the next track.
	 */
	private CacheSyncTask cacheCheckTask;
	private CacheStatus pendingLoader;
	protected RecyclerView recyclerView;
	// The RecyclerView's LinearLayoutManager
	protected LinearLayoutManager layoutManager;
	// The refresh MenuItem
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found, and onSaveInstanceState carries it
	 * across recreation.
	 */
	private boolean progressPending;

	// Whether a track should be played once the playlist is ready
	private boolean pendingRefresh;

	// Track info dialog view
	private View trackInfoView;

	// Blinker fields
	private TextView currentTimeView;
	private boolean blinkVisible = false;

	// Footer audio controls
	private TextView totalTimeView;
	/**
	 * trackTitleView is set back to null by playTrack and onStop, and updateSeekBar only fetches
	 * the now-playing text while it is null, so clearing it forces a fresh title.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;

	/**
	 * Created with the activity, so it posts to the main looper; dialog changes from lookup
	 * callbacks are routed through it.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * A blinker for the current time display.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run sets the elapsed time visible or invisible from blinkVisible and then flips
			// the flag, so repeated runs by the Blinker make the text flash; the timing is the
			// Blinker's.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays, reposting itself on the seek bar. Once
	 * isPlaying turns false it stops rescheduling, and updateSeekBar posts it again when playback
	 * resumes.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msec = audioService.getPosition();
					// A position of -1 means the service has none, and the elapsed time falls back
					// to 0:00.
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormat.format(msec));
					} else {
						seekBar.setProgress(msec);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	// Player receiver
	private AudioServiceReceiver serviceReceiver;
	// Ringtone receiver
	private SetRingtoneReceiver ringtoneReceiver;
	// PlaylistManager receiver
	private PlaylistManagerReceiver playlistReceiver;
	// Service connections
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Casts the binder to the local ServiceBinder and takes the service from its
			// reference, so the service must run in this process for the cast to hold.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			// The seek bar and buttons depend on audioService, so they are refreshed as soon as it
			// is known.
			updateSeekBar();
			// A paused service keeps the elapsed time steady instead of blinking.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			// Compare versions of playlist - can be stale and loaded from JSON
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no tracks adopts this list, with its error count reset and
					// its queue turned off.
					if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						audioService.setQueueEnabled(false);
					} else {
						// When both hold the same list, the service copy wins because it carries
						// the current index and player state; the adapter is pointed at it too so
						// rows show that state.
						if (playlist.isSameList(servicePlaylist)) {
							// Use the service playlist, which holds the current state
							playlist = servicePlaylist;
							audioService.errorCount = 0;
							audioService.setQueueEnabled(false);

							// Make sure adapter uses same playlist
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A refresh waiting for the service starts the first track now, and the flag
					// is cleared so it runs once.
					if (pendingRefresh) {
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}

			// Indicators are redrawn from the saved modes after binding, since the service may
			// have been bound after the list was set up.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service, once connected, is told to load its records from the file named
			// here; onServiceDisconnected drops the bound flag and pendingLoader.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheServiceBound = true;
			// Load cache file
			cacheService.requestLoad("Audio203356_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Builds share text for one item: the title, then its non-empty artist, album and year in
	 * parentheses separated by commas, then the URL for web items. For title "Song", artist "A",
	 * no album and year "1999" the text is "Song (A, 1999)". With no title the URL is used alone.
	 * The result goes through R.string.listening_to in every case, including a null item.
	 */
	private String nowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			// Prepare and add current playing text
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				} else {
					text = title;
				}

				// The URL is appended after a space only for items with a web URL, so local files
				// do not expose their paths.
				if (item.hasWebUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.url;
				}
			} else {
				// No title, fall back to the url
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The request code is the context menu group: ringtone, notification or alarm. The same codes are
	 * used in onContextItemSelected and onRequestPermissionsResult. The request and the track are kept in
	 * fields because the rationale dialog and the permission result arrive later. Both are reset
	 * to -1 when the flow ends or is declined.
	 */
	private void requestStorageThenSetRingtone(int request, int track) {
		pendingPermissionRequest = request;
		pendingPermissionValue = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK issues the system request with the stored request code;
			// cancel, back or any other button clears the pending request and track.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request), (dialog, which) -> {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio203356.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionValue = -1;
							break;
					}
				}, dialog -> {
					pendingPermissionRequest = -1;
					pendingPermissionValue = -1;
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
		} else {
			// With the permission already held there is no system callback, so the media is set at
			// once and the pending pair cleared here.
			switch (request) {
				case AUDIO_RINGTONE_GROUP:
					setAsMedia(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
					break;
				case AUDIO_NOTIFICATION_GROUP:
					setAsMedia(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case AUDIO_ALARM_GROUP:
					setAsMedia(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionValue = -1;
		}
	}

	// Helper methods
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager service to load the saved playlist file; the extra gives the oldest age
		// of a saved copy it may use, 0 from onCreate when track info is pending and one day
		// otherwise. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
		// leads to expandPlaylist.
		Intent playlistIntent = new Intent("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.action.LOAD",
				null, this, Audio203356_PlaylistManager.class);
		playlistIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		playlistIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(playlistIntent);
	}

	private void showTrackInfo(AudioItem track, final ShoutcastInfo info) {
		// The lookup is over, so the task and pending item are dropped first; all dialog work is
		// then posted to uiHandler so it runs on the main thread whichever thread calls this.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(() -> {
				removeDialog(DIALOG_PROGRESS);
				// A null info, or one that is the same instance ShoutcastInfo.empty() returns,
				// leaves only the track title and no stream block.
				if (info == null || info == ShoutcastInfo.empty()) {
					trackInfoTitle = track.title;
					trackInfoShoutcast = "";
				} else {
					String newline = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						// The song title follows the track title after one blank line, as the
						// trackInfoTitle field describes.
						trackInfoTitle = track.title + newline + newline + info.getSongTitle();
					} else {
						trackInfoTitle = track.title;
					}
					// A nonzero status reads as online; the stream block is five lines joined with
					// the system line separator: status, current and unique listeners, peak,
					// maximum and bitrate.
					trackInfoShoutcast =
							(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
									newline +
									getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
									getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
									getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
									getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Streams carry no tags, so artist, album and year are blanked instead of keeping
				// values from the previous track.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = track.description;
				trackInfoScrollY = 0; // On initial show, scroll to top
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			});
		}
	}

	/**
	 * Applies the mode to the activity list and to the service list, which may be a separate
	 * object, then redraws the indicator and persists the mode. Menu items pass null text and show
	 * no toast; the footer button passes a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String eventString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// When the service list has the same tracks as the activity list it keeps its
					// current order; otherwise, or with no activity list, it is shuffled on its
					// own.
					if (!servicePlaylist.hasSameTracks(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String modeName = mode.name();
				editor.putString(SHUFFLE_MODE_KEY, modeName);
				// commit writes synchronously, so the saved mode is on disk before the toast
				// appears.
				editor.commit();
			}
		}
		if (eventString != null && eventString.length() > 0) showToast(eventString);
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
	 * icon and dims it with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter while the activity list gets the field
	 * directly; the mode is then persisted under REPEAT_MODE_KEY like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String eventString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String modeName = mode.name();
				editor.putString(REPEAT_MODE_KEY, modeName);
				editor.commit();
			}
		}
		if (eventString != null && eventString.length() > 0) showToast(eventString);
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active tint,
	 * and ALL_TRACKS the plain icon in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (mode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(AppThemeHelper.getAttributeColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument;
	 * cancelListener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only when isPlaying is true and the service holds this list; in every other
	 * case play is shown, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = false;
		if (isPlaying) {
			isPlayingThisPlaylist = isServicePlayingThisPlaylist();
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL or one equal to lastBadUrl.
	 */
	private boolean isDifferentFromLastBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Stores the request and, on OK, opens the system write-settings screen for this package. The
	 * answer comes to onActivityResult under MANAGE_WRITE_SETTINGS_REQUEST, which continues with
	 * the storage step if settings can now be written.
	 */
	private void requestWriteSettingsThenSetRingtone(int request, int track) {
		pendingPermissionRequest = request;
		pendingPermissionValue = track;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), (dialog, which) -> {
			switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.solnotia.burung.kacer.lengkap.bara"));
					startActivityForResult(settingsIntent, MANAGE_WRITE_SETTINGS_REQUEST);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionValue = -1;
					break;
			}
		}, dialog -> {
			pendingPermissionRequest = -1;
			pendingPermissionValue = -1;
		});
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping its place. When the
	 * service list is the same list as newPlaylist but does not match the activity's previous
	 * list, the playing track is located in newPlaylist: by the service's current index if that
	 * index still holds the playing item, else by item, else by URL. If the service's index 4
	 * still holds the playing item, newPlaylist gets index 4 as current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initStore();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						// A service playing some other list keeps it untouched; the method returns
						// without calling setPlaylist.
						return;
					}
					// Find the index of the track the service is playing
					int sameTrackIndex = servicePlaylist.getCurrentIndex();
					if (sameTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(sameTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							sameTrackIndex = newPlaylist.indexOfItem(currentItem);
							if (sameTrackIndex == -1) {
								sameTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							sameTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(sameTrackIndex)) {
						newPlaylist.setCurrentIndex(sameTrackIndex);
					}
				}
				// The new list takes over the service's player state so rows show playing or
				// paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			// errorCount is reset to 0 every time a playlist is handed to the service, as in every
			// other place this activity calls setPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * One Toast is reused, so messages in quick succession replace the text of the shown toast
	 * instead of queueing several.
	 */
	private void showToast(String eventString) {
		if (eventString != null && eventString.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(eventString);
				toast.show();
			}
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeString);
	}

	/**
	 * A color of -1 reads the tint from the toolbar theme. The shuffle and repeat buttons use
	 * the inactive tint dimmed against the same theme, with tintColor as default.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int theme = AppThemeHelper.getThemeResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				tintColor = AppThemeHelper.getContrastColor(AppThemeHelper.getBackgroundColor(this, theme));
			}
		} else {
			tintColor = color;
		}
		// The inactive tint equals the active one unless a toolbar theme resolves, in which case
		// it is dimmed against that theme's background.
		inactiveTintColor = tintColor;
		int toolbarTheme = AppThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTintColor = AppThemeHelper.getDimmedColor(AppThemeHelper.getBackgroundColor(this, toolbarTheme), tintColor);
		}
		// Playback buttons, title and times take the full tint; shuffle and repeat start dimmed,
		// and their update methods re-tint them by mode afterwards.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setTextColor(tintColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(tintColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(tintColor);
	}

	/**
	 * Last step of the ringtone flow. It needs mounted external storage and a loaded playlist, and
	 * an out-of-range index ends in the could_not_get_selected_item toast. Live streams are
	 * refused. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type, and reports back through broadcasts that SetRingtoneReceiver listens
	 * for.
	 */
	private void setAsMedia(int indexToSet, int ringtoneType) {
		// Check if external storage is available for writing
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(indexToSet)) {
					audioItem = playlist.getItem(indexToSet);
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream, mediaTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else {
					// Notification and alarm types pass this test in every case; the ringtone type
					// passes only when isWifiOnlyDevice returns true.
					if (isWifiOnlyDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						setRingtoneIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			// No external storage
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage, mediaTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the current index, then, if the adapter has an item at that index and the service
	 * object exists, pushes the whole list to the service and starts it with TRACK_INDEX. With no
	 * service object nothing plays. When the service object exists but is not bound, for example
	 * after onStop, it binds again with the same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = null;
		if (adapter != null) clickedItem = adapter.getItem(trackIndex);
		if (clickedItem != null && audioService != null) {
			// Transfer playlist to audio service and indicate starting track
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setQueueEnabled(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so the next updateSeekBar fetches the new now-playing text.
			trackTitleView = null;
			// Bind to the service - after service starts
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeString);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String mediaTypeName(int ringtoneType) {
		String mediaTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				mediaTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				mediaTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				mediaTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return mediaTypeName;
	}

	/**
	 * Registers a playlist with no tracks added, carrying the saved modes, as the manager's
	 * current list, then asks the manager to expand the resource track arrays into it and, through
	 * SAVE_AFTER_EXPANDING, to write the result to PLAYLIST_FILE_NAME. The spinner started here is
	 * stopped by the PLAYLIST_EXPANDED broadcast or an ERROR with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio203356_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = PLAYLIST_KEY;
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio203356_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio203356_track_files);
		playlistIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio203356_track_titles);
		playlistIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio203356_track_descriptions);
		playlistIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio203356_track_types);
		playlistIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		playlistIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshProgress();
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so the title survives recreation
		// through onSaveInstanceState.
		this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on first use with this activity as all three listeners, or swaps the
	 * list into the existing adapter, then scrolls to the row saved by savePlaylistState, 0 if
	 * none was saved.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio203356));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int position = settings.getInt(CHOSEN_ROW_KEY, 0);
				if (layoutManager != null) layoutManager.scrollToPosition(position);
			}
			// A pending refresh plays the first track when the service is stopped, or paused on a
			// different list. The flag is cleared only once the service is known, so
			// onServiceConnected can finish it otherwise.
			if (pendingRefresh && playlist != null) {
				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * The stored string must name a RepeatMode constant, since valueOf throws on anything else;
	 * with no stored value OFF is used.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		Playlist.RepeatMode mode = null;
		if (preferences != null) {
			String modeName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default when nothing is
	 * stored.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		Playlist.ShuffleMode mode = null;
		if (preferences != null) {
			String modeName = preferences.getString(SHUFFLE_MODE_KEY,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Saves the top visible row and the playlist state
	private void savePlaylistState() {
		// Runs from onPause and before a refresh. The first fully visible row is saved, or 0 when
		// no row is fully visible; without a layout manager nothing is written.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0; // Go to top of list
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(CHOSEN_ROW_KEY, position);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares lists only, not playback state; callers such as updatePlayPauseButtons check
	 * isPlaying separately.
	 */
	private boolean isServicePlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isWifiOnlyDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// Returns true when no TelephonyManager is available or its phone type is anything other
		// than PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress() {
		// The refresh menu item may not be inflated yet; in that case the
		// progress is started from onCreateOptionsMenu via progressPending.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		// progressPending is cleared in every case, so a menu created later does not restart the
		// spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	private void updateSeekBar() {
		// Looked up anew on each call because onStop clears the field. The bar is enabled only
		// while the service holds this list; with a prepared track its maximum is the duration in
		// milliseconds, matching the positions used for progress and seekTo, so a 3:25 track gives
		// a maximum of 205000.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration()); // Total duration in milliseconds
					// The title is fetched only when the cached view was cleared, as playTrack and
					// onStop do.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int msec = audioService.getPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormat.format(msec));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Polling resumes only while playing; progressUpdater stops itself when
					// playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// No track
					seekBar.setProgress(0);
				}
				// The listener is attached on each refresh; a drag seeks the service only if it
				// still holds this list when the drag happens, while the elapsed time follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Registers the current list with the manager before asking it to write the JSON file, so the
	 * manager saves this exact object; called from onStop and after each load.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.action.SAVE",
				null, this, Audio203356_PlaylistManager.class);
		playlistIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio203356_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	// For a playlist item in the list
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) playTrack(position);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every item added uses the row position as its item id so onContextItemSelected can find
		// the track. A row with no item still gets the ringtone, notification, alarm and share
		// entries, but no track info.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem clickedItem = playlist.getItem(position);
			if (clickedItem != null) {
				menu.setHeaderTitle(clickedItem.title);
				menu.add(AUDIO_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also depends on isWifiOnlyDevice, the same test setAsMedia
			// applies.
			if (ringtoneEnabled && isWifiOnlyDevice()) {
				menu.add(AUDIO_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(AUDIO_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(AUDIO_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(AUDIO_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Handle window colors via color swatch from toolbar - see
		// onToolbarSwatchReady
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		// Parent activity class names come from a string array resource rather than code.
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the static checker shared by all instances, with "material" as its argument.
		boolean reachable =
				parentChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the write-settings screen is handled here; the super call follows for every request
		// code.
		switch (requestCode) {
			case MANAGE_WRITE_SETTINGS_REQUEST:
				// Continue with the pending request if settings can now be written
				if (canWriteSettings()) {
					// Continues with the storage step only while a request and track are still
					// pending; a pair cleared by a cancel leaves nothing to do.
					if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
						requestStorageThenSetRingtone(pendingPermissionRequest, pendingPermissionValue);
					}
				} else {
					// Permission request not accepted
					pendingPermissionRequest = -1;
					pendingPermissionValue = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play pushes the whole list to the service and starts at the list's current
					// index, or 0 with no list, with PLAYER_TYPE 0; without a service object the
					// tap does nothing.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this list, the service moves; otherwise only the activity
				// list's own cursor moves and the rows redraw, so the choice takes effect when
				// play is pressed.
				if (isServicePlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved mode, not the playlist field, so it flips between
				// SEQUENTIAL and SHUFFLE even with no list loaded.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					// Turn shuffle mode off
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						// Turn repeat current song mode on
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Turn repeat all songs mode on
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Turn repeat off
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	// Context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the row position and the group id picks the action; an id of -1 skips all
		// groups and falls through to super.
		int track = item.getItemId();
		if (track != -1) {
			switch (item.getGroupId()) {
				case AUDIO_RINGTONE_GROUP:
					if (ringtoneEnabled) {
						// The ringtone, notification and alarm actions ask for write-settings
						// access first, then storage, and end in setAsMedia.
						if (canWriteSettings()) {
							requestStorageThenSetRingtone(AUDIO_RINGTONE_GROUP, track);
						} else {
							// Explicitly ask for permission
							requestWriteSettingsThenSetRingtone(AUDIO_RINGTONE_GROUP, track);
						}
					}
					// Marked handled even when the feature is disabled, so super is not consulted
					// for these groups.
					handled = true;
					break;
				case AUDIO_NOTIFICATION_GROUP:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetRingtone(AUDIO_NOTIFICATION_GROUP, track);
						} else {
							// Explicitly ask for permission
							requestWriteSettingsThenSetRingtone(AUDIO_NOTIFICATION_GROUP, track);
						}
					}
					handled = true;
					break;
				case AUDIO_ALARM_GROUP:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetRingtone(AUDIO_ALARM_GROUP, track);
						} else {
							// Explicitly ask for permission
							requestWriteSettingsThenSetRingtone(AUDIO_ALARM_GROUP, track);
						}
					}
					handled = true;
					break;
				case AUDIO_SHARE_GROUP:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							// The share text comes from nowPlayingText for the chosen row, sent as
							// plain text through an ACTION_SEND chooser target.
							AudioItem currentItem = playlist.getItem(track);
							if (currentItem != null) {
								String nowPlayingText = nowPlayingText(currentItem);
								if (nowPlayingText.length() == 0) {
									// Set now playing text to the app's name
									nowPlayingText = getString(R.string.listening_to,
											AppBranding.getDisplayName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case AUDIO_TRACK_INFO_GROUP:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(track);
						if (currentItem != null) {
							// Only records the item and shows the progress dialog; onPrepareDialog
							// starts the lookup for it.
							pendingTrackItem = currentItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					handled = true;
					break;
				case AUDIO_DOWNLOAD_AND_PLAY_GROUP:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(track);
						// Only downloadable, non-live items are fetched. A connected cache service
						// is called directly, with the last argument matching the AUTOPLAY extra
						// the intent path sends; otherwise a DOWNLOAD intent starts the service.
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(currentItem.url, false, true);
							} else {
								Intent cacheIntent = new Intent("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", currentItem.url);
								cacheIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				case AUDIO_DOWNLOAD_LATER_GROUP:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(track);
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(currentItem.url, false, false);
							} else {
								Intent cacheIntent = new Intent("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", currentItem.url);
								cacheIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				case AUDIO_CANCEL_DOWNLOAD_GROUP:
					if (playlist != null && cacheService != null) {
						AudioItem currentItem = playlist.getItem(track);
						if (currentItem != null) {
							cacheService.cancelDownload(currentItem.url);
						}
					}
					handled = true;
					break;
				// Both play-when groups start the track at once through playTrack.
				case AUDIO_PLAY_WHEN_READY_GROUP:
					playTrack(track);
					handled = true;
					break;
				case AUDIO_PLAY_WHEN_CACHED_GROUP:
					playTrack(track);
					handled = true;
					break;
				case AUDIO_PAUSE_GROUP:
					if (audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
						// Pause acts only when the row is the current index of the list the
						// service holds; any other row is ignored.
						boolean isSameTrack = isSamePlaylist && playlist.isCurrentIndex(track);
						if (isSameTrack) {
							audioService.errorCount = 0;
							audioService.setQueueEnabled(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
						}
					}
					handled = true;
					break;
				case AUDIO_STOP_GROUP:
					if (audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
						boolean isSameTrack = isSamePlaylist && playlist.isCurrentIndex(track);
						if (isSameTrack) {
							audioService.errorCount = 0;
							audioService.setQueueEnabled(false);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
					}
					handled = true;
					break;
				// For the current track, restart seeks the service to 0 and clears saved progress;
				// for any other track only the saved progress is cleared, and only with a
				// connected cache service. Rows redraw when something changed.
				case AUDIO_RESTART_GROUP:
					if (audioService != null && playlist != null) {
						boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
						boolean isSameTrack = isSamePlaylist && playlist.isCurrentIndex(track);
						boolean refresh = false;
						if (isSameTrack) {
							// Restart
							audioService.errorCount = 0;
							audioService.setQueueEnabled(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUrl(track), 0);
							refresh = true;
						} else if (cacheService != null) {
							// Reset saved progress
							cacheService.setProgress(playlist.getUrl(track), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case AUDIO_DELETE_DOWNLOAD_GROUP:
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(track);
						if (currentItem != null) {
							// A connected cache service deletes the file directly; otherwise a
							// DELETE intent with the URL starts the service.
							if (cacheService != null) {
								cacheService.deleteCacheFile(currentItem.url);
							} else {
								Intent cacheIntent = new Intent("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", currentItem.url);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
			}
		}

		// Groups not matched above fall through to the superclass.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio203356_activity_title);
		// Inflate the music controls view stub layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID the inflated root keeps whatever id its own layout gives it instead of
			// taking the stub's id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Hide the layout
				stub.setVisibility(View.GONE);
			}
		}
		// Wire up the player buttons
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// The footer buttons exist only after the stub inflates, so these lookups must come after
		// it.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The branding color is resolved once and kept; the share actions pass it to AppBranding
		// when no track text is available.
		if (themeColor == -1) {
			themeColor = AppBranding.getThemeColor(this);
		}
		boolean hasPendingTrackInfo = false;
		// Restores the track info fields and flags saved by onSaveInstanceState; a saved pending
		// item marks a lookup that was under way when the activity was recreated.
		if (savedInstanceState != null) {
			// Retrieve any saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				hasPendingTrackInfo = true;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so a pending refresh from an earlier instance is not carried
		// over.
		pendingRefresh = false;
		// With the manager idle, an expandable list is loaded through the manager, which answers
		// by broadcast; a plain list is built from the resource arrays and shown at once.
		if (!Audio203356_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio203356_track_types, R.array.Audio203356_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxTime;
				if (showingTrackInfo || hasPendingTrackInfo) {
					maxTime = 0;    // Force update
				} else {
					maxTime = DateUtils.DAY_IN_MILLIS; // Update after 24 hours
				}
				loadPlaylist(maxTime);
			} else {
				// Build the playlist from the resource arrays
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = PLAYLIST_KEY;
				Playlist.Builder resourceBuilder = builder.addTracks(this,
						R.array.Audio203356_track_files, R.array.Audio203356_track_titles,
						R.array.Audio203356_track_descriptions,
						R.array.Audio203356_track_types);
				resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				// The resource-built list is complete here, so it is shown without waiting for any
				// broadcast.
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Playlist is loading
			if (savedInstanceState == null) {
				// On a fresh start expandability is computed here; after recreation the saved
				// flags are kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio203356_track_types, R.array.Audio203356_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Show the list the manager already holds until its broadcast brings the new one
			playlist = Audio203356_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
			if (Audio203356_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad is placed in the content ad layout; what it shows is up to AppInitializer.
		AppInitializer.showAd(this, contentAdLayout);
		// Get the current display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 derives the tint from the toolbar theme until onToolbarSwatchReady supplies the
		// swatch text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// The info view is inflated once per dialog creation and kept in trackInfoView, where
			// onPrepareDialog fills it and onSaveInstanceState reads its scroll; closing by OK or
			// cancel clears showingTrackInfo so the dialog is not saved as open.
			case DIALOG_TRACK_INFO:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling interrupts the running lookup and removes the dialog, so the
						// next track info request builds a fresh one; with no task running the
						// cancel does nothing further.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action enabled it shows as an icon in the bar; otherwise the item is
		// removed.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Action button "Share" item disabled
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the lookup prevents its completion callback from showing dialogs on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			// The shuffle items leave handled false, so super also sees them after the mode is
			// set.
			case R.id.shuffle_mode_on: // Shuffle
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off: // Don't shuffle
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat items act only with a loaded list and stay unhandled otherwise.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:	// Redisplay playlist
				// The visible row is saved first so the rebuilt list scrolls back to it.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// A prepared service gives its now-playing text unless it is empty or the no_track
				// placeholder; a web URL of the current item is appended after a space.
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentItem.url;
					}
				} else if (playlist != null) {
					// No audio service
					int currentTrack = playlist.getCurrentIndex();
					// Without a prepared service the activity list's current item is used, if it
					// has one.
					if (currentTrack != -1) {
						nowPlayingText = nowPlayingText(playlist.getCurrentItem());
					}
				}

				// With nothing else to share, the text names the app instead.
				if (nowPlayingText.length() == 0) {
					// Set now playing text to the app's name
					nowPlayingText = getString(R.string.listening_to,
							AppBranding.getDisplayName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The row is saved on each pause so refreshPlaylistView can scroll back to it later.
		super.onPause();

		// Save playlist state
		savePlaylistState();

		retainedConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream, description) shows its heading, divider and
		// text only when its field is non-empty, and hides all three otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View infoLine = trackInfoView.findViewById(R.id.artist_line);
				TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				// Album
				infoHeading = trackInfoView.findViewById(R.id.album_heading);
				infoLine = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				// Year
				infoHeading = trackInfoView.findViewById(R.id.year_heading);
				infoLine = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
				// Description
				infoHeading = trackInfoView.findViewById(R.id.description_heading);
				infoLine = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);
						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Starts the track info lookup each time the progress dialog is shown. Streams use
			// ShoutcastInfoTask, which reports to showTrackInfo; asset files AssetTagTask and other
			// files RemoteTagTask, which report the tags to the listener below.
			final AudioItem currentItem = pendingTrackItem;
			// A null pending item, for example after a restore that saved none, takes the final
			// branch.
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					// A stream URL equal to lastBadUrl skips the network lookup and shows the
					// basic info at once.
					if (isDifferentFromLastBadUrl(currentItem.url)) {
						pendingTrackItem = currentItem;
						ShoutcastInfoTask lookupTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
							@Override
							public final void onShoutcastInfo(ShoutcastInfo info) {
								showTrackInfo(currentItem, info);
							}

							@Override
							public final void onStatusChanged(String message, int code) {
								// Only codes -3 and -1 keep the message, the URL that failed; a later
								// one overwrites it.
								if (code == -3 || code == -1) {
									lastBadUrl = message;
								}
							}
						});
						trackInfoTask = lookupTask;
						lookupTask.execute(currentItem.url);
					} else {
						showTrackInfo(currentItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = currentItem;
					final InfoTask.Listener callback = new InfoTask.Listener() {
						@Override
						public final void onTrackTags(String title, String album, String artist, String year) {
							// Runs when the tags arrive: it clears the lookup, swaps the progress
							// dialog for the info dialog and also refreshes the rows and seek bar.
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
							hideRefreshProgress();
							trackInfoTitle = currentItem.title;
							// A tag the file lacks comes as "", so artist, album and year are blanked
							// rather than left from the previous track.
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = currentItem.description;
							trackInfoScrollY = 0;
							refreshPlaylistView();
							showingTrackInfo = true;
							updateSeekBar();
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Is this an asset file or a real file?
					if (currentItem.isAsset()) {
						// The asset path is the URL prefixed with the playlist folder when one is
						// set, so folder "sounds" and URL "one.mp3" open "sounds/one.mp3".
						AssetTagTask assetTask = new AssetTagTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetPath = currentItem.url;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							// openFd fails for compressed assets, so a failure here lands in the
							// IOException branch and the dialog shows without tags.
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										// Shows the info dialog with the item's own title and description.
										removeDialog(DIALOG_PROGRESS);
										hideRefreshProgress();
										updateSeekBar();
										trackInfoTitle = currentItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = currentItem.description;
										refreshPlaylistView();
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Files that are not assets are read by RemoteTagTask from their URL.
						RemoteTagTask fileTask = new RemoteTagTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(currentItem.url);
					}
				}
			} else {
				// With no pending item, for example after a restore that saved none, the progress
				// dialog is closed with the unable_to_get_track_info toast.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Audio203356.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu items follow the saved modes rather than the playlist fields,
		// matching the footer indicators.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem menuItem;
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
				} else {
					menuItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Check item corresponding to repeat mode
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				MenuItem menuItem;
				switch (mode) {
					case OFF:
						menuItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						menuItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						menuItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						menuItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// The media is set only when the first result is a grant; a denial does nothing beyond
		// clearing the pending pair.
		switch (requestCode) {
			case AUDIO_RINGTONE_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsMedia(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case AUDIO_NOTIFICATION_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsMedia(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case AUDIO_ALARM_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsMedia(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// handle other permission requests
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is cleared for every request code, including ones handled by super.
		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Check for updated playlist if expandable
		if (playlistExpandable) {
			AppInitializer.reset();

			PlaylistStatus status = Audio203356_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause sets the flag back to false.
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a lookup runs, so a restore without it means no
		// lookup was under way.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is open; otherwise the
		// key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on each start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.solnotia.burung.kacer.lengkap.bara.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers for player, ringtone and playlist events
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.solnotia.burung.kacer.lengkap.bara.broadcast.STATE_CHANGED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.broadcast.POSITION_CHANGED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.broadcast.TRACK_CHANGED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) registerReceiver(serviceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
		}

		// The bar is refreshed here too, since a service already bound keeps its state while the
		// views were cleared in onStop.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio203356_PlaylistManager.isSaving(this)) {
				// Not already saving
				savePlaylist();
			}
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 keeps the footer background; the text color is still passed on, where -1
		// means the tint is read from the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			// Set color of content footer
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The screen uses the audio_main layout, which holds the music_controls stub and the
		// recycler list.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcast ringtone set receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcast PlaylistManager receiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Whether the service has no playlist or already uses this one
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameList(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio203356_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Saved modes override whatever the loaded list carries, keeping the screen
					// and preferences in step.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the service playlist in sync
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// Update indicators
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// The loaded list is written back through the manager so the file reflects the
					// modes just applied.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateSeekBar();

					// A paused service holding this list keeps the elapsed time steady.
					if (audioService != null && isServicePlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved list, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Whether the service has no playlist or already uses this one
				boolean isCurrentPlaylist =
						(audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameList(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio203356_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the service playlist in sync
					syncServicePlaylist(playlist);

					// Update recycler view, repeat and shuffle indicator
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// The spinner stops even when the manager has no list to hand over.
				hideRefreshProgress();
			} else if ("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.solnotia.burung.kacer.lengkap.bara.Audio203356.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// on anything else; only ERROR_EXPANDING stops the spinner.
					PlaylistStatus code = PlaylistStatus.valueOf(status);
					switch (code) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast AudioCache receiver. Currently unused.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcast service receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle audio service events relevant to UI updates for Audio activity
			String action = intent.getAction();

			// Broadcasts are ignored while the service holds some other list, so another screen's
			// playback does not change this footer.
			if (isServicePlayingThisPlaylist()) {
				if ("com.solnotia.burung.kacer.lengkap.bara.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.STATE");
					// A missing or unknown state name is ignored
					AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(state);
					} catch (IllegalArgumentException | NullPointerException e) {
						return;
					}
					switch (playbackState) {
						// Preparing shows the new title and the pause button and resets the
						// elapsed time to 0:00 while it blinks.
						case Preparing:
							// Set track name of title text view
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Show pause button
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						case Playing:
							// Playing reruns updateSeekBar, which sets the duration and restarts
							// the once-a-second polling.
							updateSeekBar();

							// Show pause button
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							// Show play button
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.stop();
							}
							break;
						case Stopped:
							// Stopped resets the bar and time, shows play and blinks the time; the
							// title is blanked unless it already shows the no_track text.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							// Show play button
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after each state change so the row markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.solnotia.burung.kacer.lengkap.bara.broadcast.POSITION_CHANGED".equals(action)) {
					// Update progress bar and elapsed time
					if (seekBar != null) {
						// A missing position extra counts as 0.
						int msec = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormat.format(msec));
					}
				} else if ("com.solnotia.burung.kacer.lengkap.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder; real text is blanked while the
					// player is stopped and the title does not already show no_track.
					if (text == null || text.length() == 0) {
						// Set default now playing text
						text = getString(R.string.no_track);
					} else {
						// Blank the text if the player is stopped
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.solnotia.burung.kacer.lengkap.bara.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.solnotia.burung.kacer.lengkap.bara.broadcast.ERROR".equals(action)) {
					// An error message replaces the footer title; an error without a message
					// changes nothing.
					String errorMessage = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Runs in the background and reads the activity's fields directly, so activity must be
	 * assigned before execute. It reconciles each track's cache record with the files on disk and
	 * with what the service is playing, and reports whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio203356 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean updated;
			if (activity.playlist != null && activity.cacheService != null) {
				// Cache preferences decide whether missing files clear the cached flag and whether
				// queued downloads restart.
				boolean removeNonexistent = CachePrefs.isAutoDeleteEnabled();
				boolean queueWhenRestored = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// When the service holds another list the current item is AudioItem.empty(),
					// so no track is treated as the playing one.
					final AudioItem currentItem =
							samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.getTrackCount();
					updated = false;
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String trackUrl = audioItem.url;
							boolean isSameTrack = audioItem.isSameTrack(currentItem);

							if (activity.cacheService.contains(trackUrl)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);

								if (cacheItem.cached) {
									// Make sure downloaded file exists, or else set cached flag to false
									if (!removeNonexistent || (activity.cacheService != null && trackUrl != null && trackUrl.length() > 0 &&
											new File(activity.cacheService.getPath(trackUrl)).exists())) {
										// File is still cached, or missing files are not looked for
									} else {
										activity.cacheService.setDownloaded(trackUrl, false);
										updated = true;
									}
								}
								CacheItem.Status cacheStatus = cacheItem.status;
								// With restore enabled, a queued record is downloaded again, but
								// only for downloadable, non-live items.
								if (queueWhenRestored && cacheStatus == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.url, false, false);
									}
								} else {
									// A record left as playing or streaming is set to stopped
									// unless it is the track the service is playing from this
									// list.
									if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
										if (!samePlaylist || !isSameTrack) {
											activity.cacheService.setStatus(trackUrl, CacheItem.Status.STOPPED);
											updated = true;
										}
									}
								}
							}
							// The playing track of this list is marked streaming, playing or
							// paused from the service's current state.
							if (samePlaylist && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUrl, CacheItem.Status.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(trackUrl, CacheItem.Status.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackUrl, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// No service, only check the downloaded files
					int trackCount = activity.playlist.getTrackCount();
					updated = false;
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String trackUrl = audioItem.url;
							if (activity.cacheService.contains(trackUrl)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);

								if (cacheItem.cached) {
									// Make sure downloaded file exists, or else set cached flag to false
									if (!removeNonexistent || (activity.cacheService != null && trackUrl != null && trackUrl.length() > 0 &&
											new File(activity.cacheService.getPath(trackUrl)).exists())) {
										// File is still cached, or missing files are not looked for
									} else {
										activity.cacheService.setDownloaded(trackUrl, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				updated = false;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// Rows are redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
