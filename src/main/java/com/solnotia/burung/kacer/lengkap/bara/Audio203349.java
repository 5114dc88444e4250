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

public class Audio203349 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether a parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Pending sound-setting request carried across the permission prompts: requestCode 1, 2 or 3
	 * selects ringtone, notification or alarm, and requestTrack is the playlist index; both go
	 * back to -1 once the request finishes or is abandoned.
	 */
	private int requestCode = -1;
	private int requestTrack = -1;

	/**
	 * Blinks the current-time label while playback is paused; started when the service reports
	 * Paused and stopped on Preparing, Playing and Stopped.
	 */
	private Blinker blinker;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the toolbar refresh entry and stays null unless needRefresh kept it in the
	 * menu; progressPending records a showProgress call made before the menu existed so
	 * onCreateOptionsMenu can replay it.
	 */
	private MenuItem refreshItem;
	private boolean needRefresh;
	private boolean progressPending;

	/**
	 * The list this activity displays; it may be replaced by the service's own instance on bind or
	 * by the playlist manager's list after a load or expansion.
	 */
	private Playlist playlist;
	private CacheStatus.CacheStatusListener cacheListener;
	/**
	 * When set, the next service connection or refreshList call starts track 0 and then clears the
	 * flag.
	 */
	private boolean reloadPending;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast is reused so that quickly repeated mode messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;
	
	/**
	 * Views below are looked up lazily by the setters; a null field forces a fresh findViewById,
	 * which is why onStop and playTrack null some of them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Last text given to setStatusText, kept even when no title view exists so it can be saved and
	 * restored with the instance state.
	 */
	private String statusText;
	
	/**
	 * serviceStarting blocks a second bind while one is pending; both flags are cleared together
	 * in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService playerService;
	private ServiceConnection playerConnection;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Each flag controls whether the matching context menu entry is added and whether its
	 * selection is acted on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; it
	 * drives the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Content of track info dialog 2, filled by a tag task or setTrackInfo and written to the
	 * saved state so the dialog can be rebuilt after recreation; scrollY restores the dialog's
	 * scroll offset.
	 */
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int scrollY;
	/**
	 * infoItem is the track whose info is being fetched and is non-null while progress dialog 3 is
	 * pending; infoTask is the running fetch, cancelled in onDestroy or when dialog 3 is
	 * cancelled.
	 */
	AudioItem infoItem;
	InfoTask infoTask;
	private CacheStatusTask cacheStatusTask;
	/**
	 * URL of the last stream whose status request failed, so isNewUrl can skip asking for it
	 * again; volatile so a write made on another thread is seen by the UI thread.
	 */
	volatile String lastBadUrl;

	/**
	 * -1 means the theme colour has not been read yet; onCreate fills it once.
	 */
	int themeColor = -1;

	/**
	 * Binding state for the cache service; on connect it is asked to load its state file, and on
	 * disconnect the cache listener is dropped.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	
	/**
	 * Phase of the blink: the next blinker run shows the label when true and hides it when false,
	 * then flips.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays and copies the position into the seek bar and
	 * the current-time label.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The runnable can still fire after onDestroy clears the service reference, so a null
			// service ends the loop here.
			if (playerService == null)
			{
				return;
			}
		
			// update position
			if (seekBar != null)
			{
				int seekPosition = playerService.getPosition();
				
				// A position of -1 means the service has none to report, so the label falls back
				// to 0:00.
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				// Rescheduling only while playing ends the loop on pause or stop; refreshSeekBar
				// and the Playing broadcast start it again.
				if (playerService.isPlaying())
				{
					// re-schedule the runnable
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}		
	};

	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Both service connections and the blinker are created here, so they exist before onStart
	 * binds and before any broadcast can start the blinker.
	 */
	public Audio203349()
	{
		super();

		playerConnection = new ServiceConnection() 
		{
			public void onServiceConnected(ComponentName className, IBinder service) 
			{
				// The binder carries a reference to the service instance, which is read and cast
				// directly.
				playerService = (AudioService)((ServiceBinder)service).reference.get();
				
				serviceBound = true;
				
				// Duration and position become readable only once bound, so the seek bar is
				// rebuilt immediately.
				refreshSeekBar();

				// Reconnecting to a paused player resumes the blinking time label.
				if (playerService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}

				// Reconciles playlists: an empty service receives ours; a service holding the same
				// list makes us adopt its instance so its current index and state show in the
				// list; a service playing another list is left alone.
				if ((playlist != null) && (playerService != null))
				{
					Playlist serviceList = playerService.getPlaylist();

					if ((serviceList == null) || (serviceList.getTrackCount() == 0))
					{
						// set service's playlist to local playlist
						playerService.setPlaylist(playlist);
						playerService.errorCount = 0;
						playerService.setQueueEnabled(false);
					}
					else
					{
						if (playlist.isSameList(serviceList))
						{
							// Adopting the service's instance means later index and mode changes
							// are seen by both sides.
							playlist = serviceList;
							playerService.errorCount = 0;
							playerService.setQueueEnabled(false);

							// reload the list with the new playlist
							PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
							if (listAdapter != null)
							{
								listAdapter.setPlaylist(serviceList);
							}
						}
					}

					// A reload requested before the bind completed is carried out now, from the
					// first track.
					if (reloadPending)
					{
						playTrack(0);
						reloadPending = false;
					}
				}

				// Icons follow the stored preferences, not the service's modes.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}
			
			public void onServiceDisconnected(ComponentName className) 
			{
				// Only the flag is cleared; the playerService reference stays, so playTrack can
				// still rebind through it.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() 
		{
			public void onServiceConnected(ComponentName className, IBinder service) 
			{
				cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
				
				cacheBound = true;

				// The cache service restores its state from this file name.
				cacheService.requestLoad("Audio203349_cache.dat");
			}
			
			public void onServiceDisconnected(ComponentName className) 
			{
				cacheBound = false;
				cacheListener = null;
			}
		};

		blinker = new Blinker
		(
			new Runnable()
			{
				// Each run flips the label's visibility, so the blink rate is set by how often
				// Blinker calls this runnable.
				public void run()
				{
					if (currentTimeView != null)
					{
						if (blinkVisible)
						{
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else
						{
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						
						blinkVisible = (!blinkVisible);
					}
				}
			}
		);		
	}

	/**
	 * Builds the share text for a track as title, then any of artist, album and year in
	 * parentheses, then the URL for web items, wrapped in the listening_to string; without a title
	 * only the URL, or an empty string, is used.
	 */
	private String describeTrack(AudioItem item)
	{
		String desc;

		if (item != null)
		{
			desc = item.title;

			if ((desc != null) && (desc.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// add the details in parentheses
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					// Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
					// 1999)"; with only an album "B" it gives "Song (B)".
					String text = desc + " (";

					if (hasArtist)
					{
						text = text + artist;

						if (hasAlbum)
						{
							text = text + ", " + album;
						}

						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else
					if (hasAlbum)
					{
						text = text + album;

						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else
					if (hasYear)
					{
						text = text + year;
					}

					desc = text + ")";
				}

				// Web items add their URL after a space, for example "Song (A) " followed by the
				// URL.
				if (item.hasWebUrl())
				{
					if (desc.length() > 0)
					{
						desc = desc + " ";
					}

					desc = desc + item.url;
				}
			}
			else
			{
				String url = item.url;
				if ((url != null) && (url.length() > 0))
				{
					desc = item.url;
				}
				else
				{
					desc = "";
				}
			}
		}
		else
		{
			desc = "";
		}

		return this.getString(R.string.listening_to, desc);
	}

    /**
     * Plays the given index: marks it current in the local list, checks that the adapter has an
     * item there, hands the list to the service and sends the play action with the index; nothing
     * happens if the index has no item or no service reference exists.
     */
    private void playTrack(int track)
	{
		// set the playlist
		if (playlist != null)
		{
			playlist.setCurrentIndex(track);
		}

		// get the track
		PlaylistAdapter listAdapter = (PlaylistAdapter)this.trackList.getAdapter();
		// A missing adapter or an index with no item stops the call before the service is touched.
		AudioItem item = ((listAdapter != null) ? (listAdapter.getItem(track)) : (null));
		if (item == null)
		{
			return;
		}

		if (playerService != null)
		{
			// set player service playlist and play it
			playerService.setPlaylist(playlist);
			// Each new play request resets the service's error count and turns its queue off
			// before playing.
			playerService.errorCount = 0;
			playerService.setQueueEnabled(false);

			// get the intent for starting the player
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			// The service reads the track to start from this extra.
			intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TRACK_INDEX", track);
			startService(intent);	// will start the service if it's not already started

			// tell the current track display to refresh
			titleView = null;

			// A service reference that is no longer bound, for example after a disconnect, is
			// bound again and the connection callback refreshes the view; titleView was nulled
			// above so the now-playing text is reloaded either way.
			if (!serviceBound)
			{
				serviceStarting = true;
				// bind to the service which will update the view
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// update the view
				refreshSeekBar();
			}
		}
    }
	
	/**
	 * Rebuilds the seek bar from the service: it is disabled unless the service plays this
	 * activity's list, and its range, position, total time, title, seek listener and play/pause
	 * buttons are set only once the service is prepared.
	 */
	private void refreshSeekBar()
	{
		// get the seek bar
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		// The seek bar is looked up again on every call because onStop clears the cached field.
		if (seekBar == null)
		{
			return;
		}

		// The early return also guarantees playerService is non-null for the rest of the method.
		if ((playerService == null) || (!isPlayingCurrentPlaylist()))
		{
			// disable the seek bar
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);

		// Before the service is prepared, duration and position are not read and the bar is reset
		// to 0.
		if (playerService.isPrepared())
		{
			// set the max value of the seek bar
			seekBar.setMax(playerService.getDuration());
			
			// set the title if we don't have it already
			if (titleView == null)
			{
				// Only a title view that was cleared, for example by playTrack, gets the service's
				// now-playing text.
				setStatusText(playerService.getNowPlayingText());
			}
			
			// set the current seek position
			{
				int seekPosition = playerService.getPosition();
				
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				// set the total time
				seekPosition = playerService.getDuration();
				if (seekPosition != -1)
				{
					setTotalTime(TimeFormat.format(seekPosition));
				}
				else
				{
					setTotalTime("0:00");
				}

				// Starts the one-second update loop when the service is already playing.
				if (playerService.isPlaying())
				{
					// start the seek bar update if it isn't already started
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// set a listener to seek when the seek bar is set (not when just the progress is set)
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags by the user seek, and only while this activity's list is the one
				// playing; otherwise just the time label follows the thumb, and progress set from
				// code never seeks.
				if (fromUser && (playerService != null))
				{
					if (isPlayingCurrentPlaylist())
					{
						playerService.seekTo(progress);
					}

					setCurrentTime(TimeFormat.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});

		// set the play/pause button state
		updatePlayPauseButtons(playerService.isPlaying());
	}

	/**
	 * True only when both the service and the local list exist and the service holds the same
	 * list, as judged by Playlist.isSameList.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if ((playerService == null) || (playlist == null))
		{
			return false;
		}

		return playlist.isSameList(playerService.getPlaylist());
	}

	private void setStatusText(String text)
	{
		// Stored before any view lookup so the text survives into the saved state even without a
		// title view.
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Shows the pause button only when the service is playing this activity's list; for example,
	 * while it plays another activity's list the play button stays visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// determine if we're the actively playing playlist
		boolean current = ((playing) && (isPlayingCurrentPlaylist()));

		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (current)
			{
				// hide the play button
				playButton.setVisibility(View.GONE);
			}
			else
			{
				// show the play button
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (current)
			{
				// show the pause button
				pauseButton.setVisibility(View.VISIBLE);		
			}
			else
			{
				// hide the pause button
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null and for the URL that last failed its status request, so a failing stream is
	 * not queried again until another URL fails.
	 */
	private boolean isNewUrl(String url)
	{
		return ((url != null) && (!url.equals(lastBadUrl)));
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and the file the cache
	 * service maps it to exists on disk.
	 */
	private boolean isFileCached(String url)
	{
		return ((cacheService != null) && (url != null) && (url.length() > 0) && (new File(cacheService.getPath(url)).exists()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass sets up the window and content view before the controls below are looked
		// up.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio203349_activity_title);

		// get the player UI controls
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; if inflation yields nothing the stub is
		// hidden so no empty area remains.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				// don't show the UI at all
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);			
		}

		ImageButton previousButton = (ImageButton)this.findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);			
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The track list is required; unlike the buttons it is used without a null check.
		this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
		this.trackList.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(this.layoutManager);

		if (this.themeColor == -1)
		{
			this.themeColor = AppBranding.getThemeColor(this);
		}

		// True when the saved state shows that a track info request was running or its dialog was
		// open.
		boolean restoringInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here must match the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// a track info request was in progress or its dialog was showing
			restoringInfo = ((infoItem != null) || (showingTrackInfo));

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			// Restored flags let the refresh item and its progress wheel reappear once the menu is
			// created again.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringInfo = false;
		}

		// A fresh activity never starts with a pending reload.
		reloadPending = false;

		// When the playlist manager is not loading one, an expandable list is loaded
		// asynchronously from its file. The maximum age is 0 while the track info dialog is being
		// restored, and a day otherwise. A non-expandable list is built right away
		// from the array resources.
		if (!Audio203349_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio203349_track_types, R.array.Audio203349_track_files);
			if (playlistExpandable)
			{
				// An expandable list keeps the refresh item so the user can expand it again.
				needRefresh = true;

				// load the playlist
				loadPlaylist((((showingTrackInfo) || (restoringInfo)) ? (0L) : (DateUtils.DAY_IN_MILLIS)));
			}
			else
			{
				// create the playlist using the array resources
				Playlist.Builder builder = new Playlist.Builder(this);
				// expandPlaylist builds its list with this same id.
				builder.id = "Audio203349/playlist_678779_633959_203349";
				builder = builder.addTracks(this, R.array.Audio203349_track_files, R.array.Audio203349_track_titles, R.array.Audio203349_track_descriptions, R.array.Audio203349_track_types);
				// Shuffle and repeat come from the stored preferences rather than from the
				// resources.
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = this.getClass().getName();
				playlist = builder.build();

				// update the list with the new playlist
				refreshList();
			}
		}
		else
		{
			// After recreation the flags were already restored from the saved state.
			if (savedInstanceState == null)
			{
				// determine if the playlist needs to be expanded and prepare to show the refresh icon
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio203349_track_types, R.array.Audio203349_track_files);
				needRefresh = playlistExpandable;
			}

			// show the list the manager already holds until its broadcast brings the new one
			playlist = Audio203349_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				refreshList();
			}

			// An expansion already under way shows the progress wheel, or marks it pending until
			// the menu exists.
			if (Audio203349_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		// set volume control behavior
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AppInitializer.showAd(this, ((LinearLayout)this.findViewById(R.id.contentAdLayout)));

		// get the screen rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation time is kept in the rotation field.
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// update the theme colors
		this.applyThemeColors(-1);
	}

	/**
	 * Defaults used until applyThemeColors computes colours from the toolbar theme or from the
	 * swatch.
	 */
	private int inactiveColor = 0xdfffffff;
	private int rotation = -1;
	private int selectedColor = 0xdfffffff;
	/**
	 * Set when the activity is being kept across a configuration change and reset on every pause.
	 */
	private boolean retaining;
	private int toolbarColor;
	/**
	 * Colours the player controls: an argument of -1 derives the active colour as the contrast of
	 * the toolbar theme's background, any other value is used as given, and the inactive colour is
	 * that colour dimmed against the background; because -1 is the value of opaque white, white
	 * cannot be passed explicitly.
	 */
	private void applyThemeColors(int activeColor)
	{
		if (activeColor == -1)
		{
			int theme = AppThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				int backgroundColor = AppThemeHelper.getBackgroundColor(this, theme);
				this.selectedColor = AppThemeHelper.getContrastColor(backgroundColor);
			}
		}
		else
		{
			this.selectedColor = activeColor;
		}

		// Without a toolbar theme the inactive colour equals the active one, so shuffle and repeat
		// look on even when they are off.
		this.inactiveColor = this.selectedColor;
		int theme = AppThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			int backgroundColor = AppThemeHelper.getBackgroundColor(this, theme);
			this.inactiveColor = AppThemeHelper.getDimmedColor(backgroundColor, this.selectedColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.selectedColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.selectedColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.selectedColor);
		}
	}

	/**
	 * Shows shuffle state by colour: SHUFFLE keeps the current drawable in the active colour,
	 * every other mode resets the drawable and uses the inactive colour; it does nothing when the
	 * layout lacks the button.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView == null)
		{
			return;
		}

		switch (shuffleMode)
		{
			case SEQUENTIAL:
			{
				// show shuffle disabled state
				Resources resources = getResources();
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

				break;
			}

			case SHUFFLE:
			{
				// show shuffle enabled state
				imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);

				break;
			}

			default:
			{
				// show shuffle disabled state
				Resources resources = getResources();
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

				break;
			}
		}
	}

	/**
	 * Shows repeat state: OFF and unknown modes use the plain icon in the inactive colour,
	 * ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS uses the plain icon in the active
	 * colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null)
		{
			return;
		}

		switch (repeatMode)
		{
			case OFF:
			{
				// show repeat disabled state
				Resources resources = getResources();
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

				break;
			}

			case ONE_TRACK:
			{
				// show repeat-one enabled state
				Resources resources = getResources();
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);

				break;
			}

			case ALL_TRACKS:
			{
				// show repeat-all enabled state
				Resources resources = getResources();
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				// The second setColorFilter call replaces this one, so the icon ends in
				// selectedColor.
				imageView.setColorFilter(AppThemeHelper.getAttributeColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);

				break;
			}

			default:
			{
				// show repeat disabled state
				Resources resources = getResources();
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

				break;
			}
		}
	}

	/**
	 * Shows the current list: creates the adapter on first use, otherwise swaps its playlist,
	 * scrolls to the position savePosition stored, and carries out a pending reload.
	 */
	private void refreshList()
	{
		if (this.trackList == null)
		{
			return;
		}

		// This activity acts as the click and context menu listener for the adapter.
		if (this.trackList.getAdapter() == null)
		{
			// create the list adapter with the handler for clicks on the list items
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio203349);
			this.trackList.setAdapter(listAdapter);
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter)this.trackList.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(this.playlist);
			}
		}

		// see if we have a saved list position
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		// The position is stored in this activity's own preferences, separate from the shared mode
		// preferences; it defaults to 0.
		if (settings != null)
		{
			// restore the previous position
			int position = settings.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(position);
			}
		}

		// A pending reload restarts from track 0 when the service is active, or when it is paused
		// on a different list; otherwise the player is left alone, and the flag is cleared in
		// every case.
		if ((this.reloadPending) && (this.playlist != null) && (this.playerService != null))
		{
			boolean isCurrent = this.playlist.isSameList(this.playerService.getPlaylist());

			// requested a playlist reload
			if (this.playerService.isActive())
			{
				// when the service is active, start the new playlist playing
				playTrack(0);
			}
			else
			if (this.playerService.isPaused())
			{
				// when the service is in the paused state, see if the playing track is still in the new playlist
				// if so then leave the player alone
				// if not then start the new playlist playing
				if (!isCurrent)
				{
					playTrack(0);
				}
			}

			this.reloadPending = false;
		}
	}

	/**
	 * Reads the repeat mode from the shared preferences, defaulting to OFF when nothing is stored;
	 * the playlist, service and OFF fallbacks are used only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// get the list mode from the shared preferences
		SharedPreferences settings = this.getSharedPreferences("com.solnotia.burung.kacer.lengkap.bara.AudioActivity", Context.MODE_PRIVATE);
		// The same preferences file is read and written by both mode getters and setters.
		if (settings != null)
		{
			// get the playlist management mode
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else
			if (this.playerService != null)
			{
				repeatMode = this.playerService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// get the list mode from the shared preferences
		SharedPreferences settings = this.getSharedPreferences("com.solnotia.burung.kacer.lengkap.bara.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			// get the playlist management mode
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else
			if (this.playerService != null)
			{
				shuffleMode = this.playerService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to the local list and the service's list, reshuffling as needed, then
	 * updates the icon, stores the mode and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// set playlist mode
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		// set service playlist mode
		Playlist serviceList = ((this.playerService != null) ? (this.playerService.getPlaylist()) : (null));

		// Turning shuffle on reshuffles the service's list only when it lacks our tracks or we
		// have no list; when it holds the same tracks it is left in its order.
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist != null)
				{
					if (!serviceList.hasSameTracks(this.playlist))
					{
						// the service's playlist differs from ours so shuffle it too
						serviceList.shuffle();
					}
				}
				else
				{
					// no playlist so shuffle
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// save the mode
		SharedPreferences settings = this.getSharedPreferences("com.solnotia.burung.kacer.lengkap.bara.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service and to the local list, updates the icon, stores it and
	 * shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// set service playlist mode
		if (this.playerService != null)
		{
			this.playerService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// save the mode
		SharedPreferences settings = this.getSharedPreferences("com.solnotia.burung.kacer.lengkap.bara.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes; any shuffle mode other than
	 * SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
   	{
		// set the shuffle mode in the menu item
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				MenuItem modeItem = subMenu.findItem(((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on)));
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		
		// set the list mode in the menu item
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// get the playlist management mode
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int modeId;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						// repeat the single track
						modeId = R.id.repeat_mode_single;
						break;
					}
	
					case ALL_TRACKS:
					{
						// repeat the full playlist
						modeId = R.id.repeat_mode_all;
						break;
					}
		
					case OFF:
					default:
					{
						// don't repeat
						modeId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
   	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back-press
	 * cancel goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Empty or null messages are ignored; the shared toast is created on first use and only its
	 * text changes afterwards.
	 */
	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is visible it is forced into the toolbar with its icon; otherwise the item is
		// removed.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for lists that can be expanded, and a progress request
		// made before the menu existed is applied now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// show the progress wheel if it was requested before the menu existed
			if (progressPending)
			{
				showProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Handles toolbar actions; anything left unconsumed here goes to the superclass handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean consumed = false;
	
		switch (menuItem.getItemId()) 
		{
			case R.id.stop:
			{
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}

				consumed = true;
				break;
			}

			case R.id.share:
			{
				String desc = "";

				// get the name of the current track
				if ((playerService != null) && (playerService.isPrepared()))
				{
					// The no_track placeholder is excluded so the share text never reads as
					// listening to no track.
					String trackName = playerService.getNowPlayingText();
					if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(this.getString(R.string.no_track))))
					{
						desc = this.getString(R.string.listening_to, trackName);
					}

					// Web items also append their URL, separated by a space.
					AudioItem item = playerService.getCurrentItem();
					if ((item != null) && (item.hasWebUrl()))
					{
						if (desc.length() > 0)
						{
							desc += " ";
						}
						
						desc += item.url;
					}
				}
				else
				if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Without a prepared service, the local list's current item is described
					// instead, when one is selected.
					desc = this.describeTrack(playlist.getCurrentItem());
				}

				// With nothing else to describe, the text names the app itself.
				if (desc.length() == 0)
				{
					desc = this.getString(R.string.listening_to, AppBranding.getDisplayName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, desc);

				startActivity(shareIntent);
				consumed = true;
				break;
			}
			
			case R.id.refresh:
			{
				// The scroll position is saved before expanding so the refreshed list reopens at
				// the same place.
				savePosition();
				expandPlaylist();

				consumed = true;
				break;
			}

			// The shuffle cases leave consumed false, so the item is also passed to the
			// superclass.
			case R.id.shuffle_mode_on:
			{
				// shuffle on
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// shuffle off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// Repeat changes are applied only when a local list exists.
			case R.id.repeat_mode_single:
			{
				// one track
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				// all tracks
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				// don't repeat
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}

				break;
			}
			
			// This entry always answers with the no-current-track message.
			case R.id.goto_current_track:
			{
				consumed = true;

				// no current track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				break;
			}
		}
	
		if (consumed)
		{
			return consumed;
		}
		
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running info fetch is cancelled so its listener cannot reach this destroyed activity.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.infoItem = null;

		// Clearing the reference also stops progressUpdater on its next run.
		this.playerService = null;
    }

	/**
	 * Negative positions, such as RecyclerView's no-position value, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
		}
	}

	/**
	 * Builds a track's context menu: each entry's group id selects the action and its item id
	 * carries the track position, which onContextItemSelected reads back; an invalid position adds
	 * nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || (!playlist.isValidIndex(position)))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6 opens track info and is offered only when the position has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Group 1 sets a ringtone and is offered only on devices hasTelephony accepts; groups 2, 3
		// and 4 are notification sound, alarm sound and share.
		if ((ringtoneAllowed) && (hasTelephony()))
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches a context menu choice by group id, using the item id as the track position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		// An item id of -1 is not a track position, so the superclass handles it.
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			case 1:
			{
				// set as ringtone
				if (ringtoneAllowed)
				{
					// Sound requests first need permission to write system settings; only then is
					// storage permission checked, and the sound is set once both are granted.
					if (canWriteSettings())
					{
						checkStoragePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}

				break;
			}

			case 2:
			{
				// set as notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}

				break;
			}

			case 3:
			{
				// set as alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}

				break;
			}

			case 4:
			{
				// share the track
				if (shareAllowed)
				{
					// Shares the selected track's described text, or shows an error toast when
					// there is no list or no item at the position.
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String desc = describeTrack(item);
							if (desc.length() == 0)
							{
								desc = this.getString(R.string.listening_to, AppBranding.getDisplayName(this, themeColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;
			}

			case 6:
			{
				// show the track info
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						// The item is stored before dialog 3 is shown, because onPrepareDialog
						// reads infoItem to start the fetch.
						infoItem = item;
						showDialog(3);
					}
				}

				break;
			}

			// Downloads and then plays the track, through the bound cache service when available
			// or through a start intent otherwise; live streams and non-downloadable items are
			// skipped.
			case 11:
			{
				// download and play
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
					{
						if (cacheService != null)
						{
							cacheService.download(item.url, false, true);
						}
						else
						{
							Intent intent = new Intent("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", item.url);
							intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}

				break;
			}

			case 12:
			{
				// download only
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
					{
						if (cacheService != null)
						{
							cacheService.download(item.url, false, false);
						}
						else
						{
							Intent intent = new Intent("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", item.url);
							intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}

			// Cancelling a download needs the bound cache service; there is no intent fallback
			// here.
			case 13:
			{
				// cancel the download
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						cacheService.cancelDownload(item.url);
					}
				}

				break;
			}

			case 14:
			{
				playTrack(itemId);
				break;
			}

			case 15:
			{
				playTrack(itemId);
				break;
			}

			// Pausing applies only when the service plays this list and the chosen position is its
			// current track.
			case 16:
			{
				// pause the current track
				if ((playerService != null) && (playlist != null) && (playlist.isSameList(playerService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
				{
					playerService.errorCount = 0;
					playerService.setQueueEnabled(false);
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}

				break;
			}

			case 17:
			{
				// stop the current track
				if ((playerService != null) && (playlist != null) && (playlist.isSameList(playerService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
				{
					playerService.errorCount = 0;
					playerService.setQueueEnabled(false);
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}

				break;
			}

			// Restarts a track: when it is the current track of the list being played the service
			// seeks to 0, and its stored cache progress is reset to 0 when the cache service is
			// bound; the list is redrawn if anything changed.
			case 18:
			{
				// go back to the start of the track
				if ((playerService != null) && (playlist != null))
				{
					boolean changed;

					if ((playlist.isSameList(playerService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
					{
						playerService.errorCount = 0;
						playerService.setQueueEnabled(false);
						playerService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(itemId), 0);
						}

						changed = true;
					}
					else
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(itemId), 0);
						changed = true;
					}
					else
					{
						changed = false;
					}

					if (changed)
					{
						RecyclerView.Adapter listAdapter = this.trackList.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19:
			{
				// delete the cached file
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCacheFile(item.url);
						}
						else
						{
							Intent intent = new Intent("com.solnotia.burung.kacer.lengkap.bara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.FROM_URI", item.url);
							startService(intent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	/**
	 * Handles the player buttons; play, pause and stop need a service reference, while previous
	 * and next fall back to moving the local list's cursor when the service plays something else.
	 */
	@Override
    public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

    	if (id == R.id.play)
		{
			if (playerService != null)
			{
				// The current index is played, or index 0 when there is no local list.
				playerService.setPlaylist(playlist);
				playerService.errorCount = 0;

				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.TRACK_INDEX", ((playlist != null) ? (playlist.getCurrentIndex()) : (0)));
				intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.PLAYER_TYPE", 0);
				startService(intent);	// will start player if not already started
			}
    	}
		else
    	if (id == R.id.pause)
		{
			if (playerService != null)
			{
				Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
				startService(intent);
			}
		}
		else
    	if (id == R.id.stop)
		{
			if (playerService != null)
			{
				Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(intent);
			}
		}
		else
    	if (id == R.id.prev)
		{
			// previous and next are sent to the service only while it plays this list; otherwise
			// only the highlighted track in the list moves.
			if (this.isPlayingCurrentPlaylist())
			{
				// player service is playing the app's current playlist so give it directions
				Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
				startService(intent);
			}
			else
			if (playlist != null)
			{
				// player service is not playing the app's current playlist so just update the UI
				playlist.moveToPrevious();
				
				RecyclerView.Adapter listAdapter = this.trackList.getAdapter();
				if (listAdapter != null)
				{
					// notify the list to update the displayed items
					listAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
    	if (id == R.id.next)
		{
			if (this.isPlayingCurrentPlaylist())
			{
				// player service is playing the app's current playlist so give it directions
				Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
				startService(intent);
			}
			else
			if (playlist != null)
			{
				// player service is not playing the app's current playlist so just update the UI
				playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
	
				RecyclerView.Adapter listAdapter = this.trackList.getAdapter();
				if (listAdapter != null)
				{
					// notify the list to update the displayed items
					listAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			// get the current shuffle mode and flip it
			Playlist.ShuffleMode mode = this.getShuffleMode();
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
			// mode.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else
		if (id == R.id.indicator_repeat)
		{
			// get the current repeat mode and cycle it
			Playlist.RepeatMode mode = this.getRepeatMode();
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	/**
	 * Finishes a storage permission prompt: request codes 1 to 3 map to ringtone, notification and
	 * alarm for the track saved in requestTrack; an empty result array means the prompt was
	 * cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// if request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission granted
					setTrackAsSound(requestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case 2:
			{
				// if request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission granted
					setTrackAsSound(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}

			case 3:
			{
				// if request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// permission granted
					setTrackAsSound(requestTrack, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// The pending request is cleared whatever the outcome, including codes handled by the
		// superclass.
		this.requestCode = -1;
		this.requestTrack = -1;
    }

	/**
	 * Binds to the player service if neither bound nor already binding, registers the three
	 * receivers if they are not already registered, and refreshes the seek bar; onStop undoes each
	 * of these.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// get the last playing stream type
		this.streamType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound)
		{
			// The flag stays set until the connection arrives or onStop runs, so repeated starts
			// do not bind twice.
			if (!this.serviceStarting)
			{
				this.serviceStarting = true;
				
				// bind to the player service which will update the view
				Intent playintent = new Intent("com.solnotia.burung.kacer.lengkap.bara.audio.action.START", null, this, AudioService.class);
				// The player type extra is 0 here, as in the play button's intent.
				playintent.putExtra("com.solnotia.burung.kacer.lengkap.bara.extra.PLAYER_TYPE", 0);
				this.bindService(playintent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// The audio receiver follows service state, now-playing text, position and error
		// broadcasts, and ignores them unless this activity's list is the one playing.
		if (this.audioReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.solnotia.burung.kacer.lengkap.bara.broadcast.STATE_CHANGED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.broadcast.POSITION_CHANGED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.broadcast.TRACK_CHANGED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.registerReceiver(this.audioReceiver, filter);
			}
        }

		// Ringtone result broadcasts are registered for the SetRingtoneReceiver, whose handler is
		// empty.
		if (this.ringtoneReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
        }

		// Playlist manager results update the list shown here once a load, save or expansion
		// finishes.
		if (this.playlistReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, filter);
			}
        }

		// The seek bar is refreshed even before the bind completes; without a service it is just
		// disabled.
		this.refreshSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When an expandable list's activity comes back, the manager's stored status decides the
		// follow-up: EXPANDED expands again, SAVED reloads with a one-day maximum age, and other
		// statuses do nothing.
		if (this.playlistExpandable)
		{
			AppInitializer.reset();

			PlaylistStatus status = Audio203349_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// expand the playlist
				this.expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				// load the playlist
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saving on every pause means refreshList can restore the scroll position after any return
		// to the activity.
		savePosition();

		retaining = false;
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// remember that the activity is being recreated for a configuration change
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// An in-progress info request is saved so onCreate can tell a restore is under way and
		// load the playlist with a maximum age of 0.
		if (infoItem != null)
		{
			state.putParcelable("GettingTrackInfo", this.infoItem);
		}

		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise the last stored scrollY is not written.
		if ((showingTrackInfo) && (this.trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.scrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", this.scrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// remember some things about the current state
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		// The menu flags are saved because the menu is rebuilt after recreation and needs them to
		// decide on the refresh item and spinner.
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// remember the status text
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// restore the activity state after an orientation change
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The string argument is passed as is to the shared parent checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 means no toolbar swatch colour, so only the foreground colour is
		// applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Records the first fully visible list row, or 0 when none is, together with the list's player
	 * state and current index, in this activity's preferences.
	 */
	private void savePosition()
	{
		// get the visible position of the TrackList
		if (this.layoutManager == null)
		{
			return;
		}

		int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION)
		{
			position = 0;
		}

		// save the position in the preferences so the list will reload to this position
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", position);

				// Player state and current track are stored only when a list exists.
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable list unless a save is already running, stops the cache status task,
	 * unbinds the service, unregisters all three receivers and clears cached views and the
	 * spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable)
		{
			if (!Audio203349_PlaylistManager.isSaving(this))
			{
				// save the playlist
				savePlaylist();
			}
		}

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// The binding flags are cleared only after unbinding so the next onStart binds again.
		if (serviceBound)
		{
            unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
        }

		if (this.audioReceiver != null)
		{
        	unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
        	unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
        	unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// clear cached views
		this.titleView = null;
        // These cached views are looked up again on next use, because setStatusText and
        // refreshSeekBar refetch a null field.
        this.seekBar = null;
    	
        // Hiding the spinner also clears any pending progress request.
        hideProgress();
    }

	/**
	 * Creates the two managed dialogs: 2 shows track info and 3 is the progress dialog shown while
	 * the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				// track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Either dismissing with OK or cancelling clears showingTrackInfo, so recreation
				// no longer restores the dialog.
				dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int button)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();

				break;
			}

			case 3:
			{
				// progress dialog while getting the track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog(3) builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Fills a managed dialog before each display: dialog 2 gets the stored track info, and dialog
	 * 3 starts the fetch for infoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Dialog 2 is filled only while the info should be showing and its view exists.
			if ((!this.showingTrackInfo) || (trackInfoView == null))
			{
				return;
			}

			// title
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				// A missing title shows the track_has_no_title text instead.
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
				{
					titleText.setText(trackInfoTitle);
				}
				else
				{
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			// artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each optional section hides its heading, divider line and text together when its
			// value is null or empty.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			// album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}

			// year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}

			// shoutcast status
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}

			// description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// restore the scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the dialog lays out the new text;
					// scrolling earlier would have no content height to use.
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, scrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else
		if (id == 3)
		{
			// Copied to a final local so the listeners below keep the item even after infoItem is
			// cleared.
			final AudioItem item = this.infoItem;

			// Without an item the dialog cannot be filled; its removal and the error toast are
			// posted so they run after the current prepare call returns.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Audio203349.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}

				return;
			}

			if (item.type.isLiveStream())
			{
				// Stream status is fetched only when the URL differs from lastBadUrl. Otherwise the
				// dialog shows the item with empty status.
				if (isNewUrl(item.url))
				{
					// request the stream's status
					this.infoItem = item;
					// The result callback takes the dialog state down and opens dialog 2 with the
					// stream status.
					ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
					{
						@Override
						public void onShoutcastInfo(ShoutcastInfo info)
						{
							showShoutcastInfo(item, info);
						}

						@Override
						public void onStatusChanged(String message, int code)
						{
							// Only codes -3 and -1 keep the message (the URL that failed).
							if ((code == -3) || (code == -1))
							{
								lastBadUrl = message;
							}
						}
					});
					// Stored so the cancel listener of dialog 3 and onDestroy can cancel it.
					infoTask = task;
					task.execute(item.url);
				}
				else
				{
					// A URL that failed before goes straight to the dialog with empty status,
					// which setTrackInfo turns into just the item's title.
					showShoutcastInfo(item, ShoutcastInfo.empty());
				}
			}
			else
			{
				this.infoItem = item;

				// fills in the track info from the file's tags
				InfoTask.Listener listener = new InfoTask.Listener()
				{
					@Override
					public void onTrackTags(String title, String album, String artist, String year)
					{
						// The callback clears the fetch state first, then replaces the progress
						// dialog with dialog 2.
						infoTask = null;
						infoItem = null;
						removeDialog(3);
						hideProgress();

						// A tag title that is missing or empty falls back to the playlist item's
						// title.
						trackInfoTitle = (((title != null) && (title.length() > 0)) ? (title) : (item.title));
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						refreshList();

						scrollY = 0;
						showingTrackInfo = true;
						refreshSeekBar();
						showDialog(2);
					}
				};

				// Bundled assets are read through a file descriptor; every other track is read
				// from its URL.
				if (item.isAsset())
				{
					AssetTagTask task = new AssetTagTask(listener);
					infoTask = task;

					try
					{
						String fileName = item.url;
						String folder = playlist.folder;
						// The asset path joins the playlist folder and the file name: folder
						// "music" and URL "a.mp3" give "music/a.mp3", and a null or empty folder
						// leaves just "a.mp3".
						String path = (((folder != null) && (!"".equals(folder))) ? (folder + "/" + fileName) : (fileName));
						task.execute(getAssets().openFd(path));
					}
					catch (IOException e)
					{
						e.printStackTrace();

						// When the asset cannot be opened, dialog 2 still opens, filled only with
						// what the playlist item knows.
						infoTask = null;
						this.infoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// show what is known about the track
									removeDialog(3);
									hideProgress();
									refreshSeekBar();
									setTrackInfo(item, ShoutcastInfo.empty());
									refreshList();
									scrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				}
				else
				{
					RemoteTagTask task = new RemoteTagTask(listener);
					infoTask = task;
					task.execute(item.url);
				}
			}
		}
	}

	/**
	 * Fills the info dialog fields for a stream: with real status, the title gets the current song
	 * after a blank line and the status text lists online state, listeners, peak, maximum and
	 * bitrate; otherwise only the item title is used; artist, album and year are always cleared.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// The empty singleton is matched by reference, so only ShoutcastInfo.empty() itself takes
		// the plain branch.
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String newline = System.getProperty("line.separator");

			// Example: item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = new StringBuilder()
				.append(((info.status != 0) ? (getString(R.string.metadata_status_online)) : (getString(R.string.metadata_status_offline))))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners))
				.append(newline)
				.append(getString(R.string.metadata_bitrate, info.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Fetch state is cleared at once so a later cancel or recreation does not treat the
		// request as running.
		infoTask = null;
		infoItem = null;

		if (handler != null)
		{
			// The dialog swap is posted to the handler created with the activity, so it runs on
			// the main thread's queue whichever thread delivered the result.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Mirrors player broadcasts into the controls, but only while the service plays this
	 * activity's list; broadcasts about any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
        @Override
        public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				// not playing the current playlist
				return;
			}

			if ("com.solnotia.burung.kacer.lengkap.bara.broadcast.STATE_CHANGED".equals(action)) 
			{
				// get the stream state
				String stateString = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.STATE");
				
				// a missing or unknown state name is ignored
				AudioService.PlaybackState state;
				// A missing or unknown state name ends handling here, before the list is redrawn.
				try
				{
					state = AudioService.PlaybackState.valueOf(stateString);
				}
				catch (IllegalArgumentException | NullPointerException e)
				{
					return;
				}
				switch (state)
				{
					// Preparing shows the new track's title, switches to the pause button, stops
					// blinking and resets the time to 0:00.
					case Preparing:
					{
						if (playerService != null)
						{
							setStatusText(playerService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					}
					
					// Playing rebuilds the seek bar, which also restarts the one-second updates.
					case Playing:
					{
						refreshSeekBar();
						updatePlayPauseButtons(true);
						
						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					}
					
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();			
						}

						break;
					}
					
					// Stopped resets the bar and time, stops blinking and blanks the title unless
					// it already shows the no_track text.
					case Stopped:
					{
						// clear the seek bar
						if (seekBar == null)
						{
							seekBar = (SeekBar)Audio203349.this.findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

				        setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.stop();			
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setStatusText("");
						}

						break;
					}
					
					default:
					{
						break;
					}
				}
				
				// Every handled state change redraws the list so per-row playing markers follow
				// the player.
				RecyclerView.Adapter listAdapter = trackList.getAdapter();
				if (listAdapter != null)
				{
					// notify the list to update the displayed items
					listAdapter.notifyDataSetChanged();
				}
			}
			else
		    if ("com.solnotia.burung.kacer.lengkap.bara.broadcast.POSITION_CHANGED".equals(action)) 
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 when it is missing.
					int seekPosition = intent.getIntExtra("com.solnotia.burung.kacer.lengkap.bara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else
		    if ("com.solnotia.burung.kacer.lengkap.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
            	// update the text
                String text = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track message.
				if ((text == null) || (text.length() == 0))
				{
					text = Audio203349.this.getString(R.string.no_track);
				}
				else
				{
					// don't show new text while stopped
					if ((playerService != null) && (playerService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						// While stopped, new text is blanked unless the status already reads
						// no_track.
						text = "";
					}
				}
            	setStatusText(text);
			}
			else
		    if ((!"com.solnotia.burung.kacer.lengkap.bara.broadcast.TRACK_CHANGED".equals(action)) && ("com.solnotia.burung.kacer.lengkap.bara.broadcast.ERROR".equals(action)))
			{
            	// update the text
                String text = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.extra.ERROR_MESSAGE");

				// Error broadcasts replace the title with the message when one is included;
				// TRACK_CHANGED broadcasts change nothing.
				if (text != null)
				{
					setStatusText(text);
				}
			}
		}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
		}
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays: a list with this
	 * activity's id and stored modes but no tracks is published as its current list, the resource
	 * ids and file name are sent, and the spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		// expand the playlist
		Intent intent = new Intent("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio203349_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio203349/playlist_678779_633959_203349";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		// The manager must hold this list before the intent is sent, since it works from its
		// current playlist.
		Audio203349_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203349_track_files);
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203349_track_titles);
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203349_track_descriptions);
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203349_track_types);
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", "Audio203349_playlist.json");
		// The expanded list is also saved to the file, so a later load can use it.
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);	// will start the service if it's not already started

		// show a progress wheel
		showProgress();
	}

	/**
	 * Asks the playlist manager to load the saved list file no older than maxAge milliseconds; a
	 * PLAYLIST_NOT_LOADED answer triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		// load the playlist
		Intent intent = new Intent("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.action.LOAD", null, this, Audio203349_PlaylistManager.class);
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", "Audio203349_playlist.json");
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);	// will start the service if it's not already started
	}

	/**
	 * Publishes the local list to the playlist manager, then asks it to write the list to the
	 * file.
	 */
	private void savePlaylist()
	{
		// save the playlist
		Intent intent = new Intent("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.action.SAVE", null, this, Audio203349_PlaylistManager.class);
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.FILENAME", "Audio203349_playlist.json");
		Audio203349_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);	// will start the service if it's not already started
	}

	/**
	 * Applies playlist manager results: a loaded or expanded list replaces the local one while
	 * keeping the stored modes, is merged into the service and redrawn; a failed load starts an
	 * expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's list with
				// the old local list; a service with no list also counts.
				boolean startPlaying = (playerService != null) && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().isSameList(playlist)));

				// remember some playlist settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The stored modes are read before the swap and reapplied, so the file's modes
				// never override the user's choice.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// This local shadows the field, which is why the field is reached through
				// Audio203349.this below.
				Playlist playlist = Audio203349_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio203349.this.playlist = playlist;
					Audio203349.this.playlist.repeatMode = repeatMode;
					Audio203349.this.playlist.shuffleMode = shuffleMode;
					// The field is updated before merging, because mergePlaylist compares the
					// service's list with this.playlist.
					Audio203349.this.mergePlaylist(Audio203349.this.playlist);

					Audio203349.this.refreshList();
					Audio203349.this.updateShuffleIcon(Audio203349.this.getShuffleMode());
					Audio203349.this.updateRepeatIcon(Audio203349.this.getRepeatMode());

					// save the playlist when it is loaded so if the activity is recreated it can pick it up
					Audio203349.this.savePlaylist();

					// The service takes the new list only when it had none or was playing the old
					// version of this list.
					if (startPlaying)
					{
						// set service's playlist to local playlist
						playerService.setPlaylist(Audio203349.this.playlist);
						playerService.errorCount = 0;
					}

					// update the UI
					Audio203349.this.refreshSeekBar();

					// A paused player on this list resumes blinking the time label.
					if ((playerService != null) && (Audio203349.this.isPlayingCurrentPlaylist()))
					{
						if (playerService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else
			if ("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// expand the playlist
				expandPlaylist();
			}
			else
			if ("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except the list is not saved again here and the spinner
				// is hidden whether or not a list arrived.
				boolean startPlaying = (playerService != null) && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().isSameList(playlist)));

				// remember some playlist settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio203349_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio203349.this.playlist = playlist;
					Audio203349.this.playlist.repeatMode = repeatMode;
					Audio203349.this.playlist.shuffleMode = shuffleMode;
					Audio203349.this.mergePlaylist(Audio203349.this.playlist);

					Audio203349.this.refreshList();
					Audio203349.this.updateShuffleIcon(Audio203349.this.getShuffleMode());
					Audio203349.this.updateRepeatIcon(Audio203349.this.getRepeatMode());

					if (startPlaying)
					{
						// set service's playlist to local playlist
						playerService.setPlaylist(Audio203349.this.playlist);
						playerService.errorCount = 0;
					}
				}

				hideProgress();
			}
			else
			if ((!"com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.solnotia.burung.kacer.lengkap.bara.Audio203349.PlaylistManager.broadcast.ERROR".equals(action)))
			{
                String statusString = intent.getStringExtra("com.solnotia.burung.kacer.lengkap.bara.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// Only ERROR_EXPANDING acts, by hiding the spinner; other statuses are
					// ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							// hide the progress wheel
							hideProgress();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Gives the service a new version of its list while keeping its place: the current track is
	 * carried over into the new list, the player state is copied, and the new list replaces the
	 * service's list.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		if ((playerService == null) || (newPlaylist == null))
		{
			return;
		}

		Playlist oldPlaylist = playerService.getPlaylist();

		if (oldPlaylist != null)
		{
			Playlist.initStore();

			// Callers set this.playlist to newPlaylist first, so this asks whether the service's
			// list still matches the new one; when it differs but is the same list, the current
			// index is moved across.
			if (!oldPlaylist.matches(this.playlist))
			{
				// A service playing a different list leaves the method without being touched.
				if (!oldPlaylist.isSameList(newPlaylist))
				{
					return;
				}

				// get the old current track
				int currentTrack = oldPlaylist.getCurrentIndex();

				// The old index is kept when it still points at the service's current item;
				// otherwise the item is looked up in the new list, first as an item and then by
				// URL. Example: the player's item at old index 4 sits at index 6 in the new list,
				// so 6 becomes current.
				if ((currentTrack == -1) || (!AudioItem.isSame(oldPlaylist.getItem(currentTrack), playerService.getCurrentItem())))
				{
					// find the player's current item in the new playlist
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null)
					{
						currentTrack = newPlaylist.indexOfItem(currentItem);
						if (currentTrack == -1)
						{
							currentTrack = newPlaylist.indexOfUrl(currentItem.url);
						}
					}
					else
					{
						currentTrack = -1;
					}
				}

				// An index that is -1 or out of range leaves the new list's current index
				// unchanged.
				if (newPlaylist.isValidIndex(currentTrack))
				{
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}

			// The new list takes over the service's playback state whenever the service had a
			// list.
			newPlaylist.playerState = playerService.getState();
		}

		playerService.setPlaylist(newPlaylist);
		playerService.errorCount = 0;
	}

	private boolean canWriteSettings()
	{
		// Write-settings permission exists from API 23; earlier versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (Settings.System.canWrite(this));
		}

		return true;
	}

	/**
	 * Remembers the sound request, explains why settings access is needed, and on OK opens the
	 * system screen for this package with result code 50; cancel or a negative answer drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestItem)
	{
		this.requestCode = requestCode;
		this.requestTrack = requestItem;

		showConfirmDialog
		(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					switch (which)
					{
						// button has been tapped
						case DialogInterface.BUTTON_POSITIVE:
						{
							// get permission to write settings
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the permission page for this app directly.
							intent.setData(Uri.parse("package:com.solnotia.burung.kacer.lengkap.bara"));
							Audio203349.this.startActivityForResult(intent, 50);
							
			                break;
			            }
			        
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							Audio203349.this.requestCode = -1;
							Audio203349.this.requestTrack = -1;
			                break;
			            }
			        }
				}
			},
			new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					Audio203349.this.requestCode = -1;
					Audio203349.this.requestTrack = -1;
				}
			}
		);
	}
    
	/**
	 * Result code 50 comes back from the write-settings screen: if access is now granted the saved
	 * request continues to the storage check, otherwise it is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int result, Intent data)
    {
        // check for the results of being allowed to write settings
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
            	// Both saved values must still be set, since a dialog cancel may have reset them.
            	if ((this.requestCode != -1) && (this.requestTrack != -1))
	            {
	               	// set the requested track as the sound
	                checkStoragePermission(this.requestCode, this.requestTrack);
	            }
            }
			else
			{
				this.requestCode = -1;
				this.requestTrack = -1;
			}
		}

        super.onActivityResult(requestCode, result, data);
    }

	/**
	 * Second step of setting a sound: requests storage write permission, explaining first if it
	 * was denied before, and calls setTrackAsSound directly when permission is already held.
	 */
	private void checkStoragePermission(int requestCode, int requestItem)
	{
		// The sound code 1 to 3 doubles as the permission request code, which is how
		// onRequestPermissionsResult maps the answer back to a sound type.
		this.requestCode = requestCode;
		this.requestTrack = requestItem;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// determine if the user can be prompted for this permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// permission was previously denied so explain it before asking for it
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								// button has been tapped
								case DialogInterface.BUTTON_POSITIVE:
								{
									// get permission to write external storage
									ActivityCompat.requestPermissions(Audio203349.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio203349.this.requestCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									Audio203349.this.requestCode = -1;
									Audio203349.this.requestTrack = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio203349.this.requestCode = -1;
							Audio203349.this.requestTrack = -1;
						}
					}
				);
			}
			else
			{
				// permission was not previously denied so ask the user
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// permission has already been granted
			switch (requestCode)
			{
				// Code 1 is ringtone, 2 notification and 3 alarm; any other code sets nothing but
				// still clears the request.
				case 1:
				{
					this.setTrackAsSound(requestItem, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					this.setTrackAsSound(requestItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					this.setTrackAsSound(requestItem, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			this.requestCode = -1;
			this.requestTrack = -1;
		}
	}
	
	/**
	 * Returns true when no telephony manager is available or the device reports any phone type
	 * other than none; only a reported type of none returns false.
	 */
	private boolean hasTelephony()
	{
		// see if the device has a phone radio
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Turns the refresh item into a spinner; without the item yet, progressPending makes
	 * onCreateOptionsMenu do it later.
	 */
	private void showProgress()
	{
		// determine if the icon has been created
		if (this.refreshItem != null)
		{
			// switch the menu item to a progress bar
			MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		}
		else
		{
			// remember to show the progress bar when the menu is created
			this.progressPending = true;
		}
	}

	/**
	 * Restores the refresh item and cancels any pending spinner request.
	 */
	private void hideProgress()
	{
		// determine if the icon has been created
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, null);
		}

		this.progressPending = false;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundType)
	{
		String soundName;
		switch (soundType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundName = this.getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				soundName = this.getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundName = this.getString(R.string.ringtone);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		
		return soundName;
	}

	/**
	 * Asks SetRingtoneService to use a track as a ringtone, notification or alarm sound after
	 * checking, in order, that external storage is mounted, a list exists, the index holds an
	 * item, the item is not a live stream and, for ringtones, that the device has telephony; each
	 * failed check shows a toast and stops.
	 */
	private void setTrackAsSound(int track, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// get the playlist
		if (this.playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item;
		
		// get the item
		if (this.playlist.isValidIndex(track))
		{
			item = this.playlist.getItem(track);
		}
		else
		{
			item = null;
		}
		
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if ((soundType == RingtoneManager.TYPE_RINGTONE) && (!hasTelephony()))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// request creating the sound
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The service receives the item, the list's asset folder and the sound type.
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.solnotia.burung.kacer.lengkap.bara.SetRingtoneService.RINGTONE_TYPE", soundType);
		this.startService(intent);
	}

	/**
	 * Background pass that reconciles the cache service's entries with files on disk and with the
	 * player's state, then redraws the list if any entry changed.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground reads it without a null check.
		 */
		Audio203349 activity;
		
		@Override
	    protected void onCancelled()
		{
		}
	
		@Override
    	protected void onPostExecute(Object result)
		{
			Boolean newInfo = (Boolean)result;

			// A cancelled task never touches the list, even if it finished its scan.
			if (!isCancelled())
			{
				if ((newInfo.booleanValue()) && (activity.trackList != null))
				{
					RecyclerView.Adapter listAdapter = activity.trackList.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Becomes true whenever an entry is changed; the result is returned boxed for
			// onPostExecute.
			boolean changed = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Auto-delete governs the missing-file check and auto-download governs starting
				// queued downloads.
				boolean autoDelete = CachePrefs.isAutoDeleteEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (activity.playerService != null)
				{
					// get the current track item
					boolean isCurrent = (activity.playlist.isSameList(activity.playerService.getPlaylist()));
					// When the service plays another list, isCurrent is false, so every later
					// check requiring isCurrent and isCurrentTrack keeps all tracks out of the
					// playing branch.
					AudioItem currentItem = ((isCurrent) ? (activity.playerService.getCurrentItem()) : (AudioItem.empty()));

					// check the cache for each track in the playlist
					int trackCount = activity.playlist.getTrackCount();
					// The scan stops early once the task is cancelled.
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
					{
						// get an item from the list
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String url = item.url;
						boolean isCurrentTrack = (item.isSameTrack(currentItem));

						// get the item's cache status
						if (activity.cacheService.contains(url))
						{
							// Entries marked cached whose file is gone from the cache directory
							// are marked not downloaded, but only with auto-delete enabled.
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);

							// determine if the cached file has been removed from the cache directory
							if ((cacheItem.cached) && (autoDelete) && (!activity.isFileCached(url)))
							{
								// the file is not in the cache directory so set the track as not being cached
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}

							// determine if the file should be queued for download
							CacheItem.Status cacheStatus = cacheItem.status;
							// Queued entries start downloading only with auto-download enabled,
							// and only for downloadable, non-live items.
							if ((autoDownload) && (cacheStatus == CacheItem.Status.QUEUED))
							{
								// download the file from the server
								if ((item.isDownloadable()) && (!item.type.isLiveStream()))
								{
									activity.cacheService.download(item.url, false, false);
								}
							}
							else if ((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING))
							{
								// a track should not be playing when it is not the player's current one
								if (!((isCurrent) && (isCurrentTrack)))
								{
									// Any entry still marked playing or streaming that is not the
									// player's current track is set to STOPPED.
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						
						// determine if the current track is the player's current track
						if ((isCurrent) && (isCurrentTrack))
						{
							// update the track's cache status to playing or paused
							if (activity.playerService.isPlaying())
							{
								// The player's current track is marked STREAMING or PLAYING while
								// playing, and PAUSED while paused; in any other state its status
								// is left as is.
								if (activity.playerService.isStreaming())
								{
									activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
									changed = true;
								}
								else
								{
									activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
									changed = true;
								}
							}
							else
							if (activity.playerService.isPaused())
							{
								activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// just check for item files in the cache directory
					int trackCount = activity.playlist.getTrackCount();
					// Without a service only the missing-file check runs.
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
					{
						// get an item from the list
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String url = item.url;

						if ((activity.cacheService.contains(url)) && (activity.cacheService.getCacheItem(url).cached) && (autoDelete) && (!activity.isFileCached(url)))
						{
							// the file is not in the cache directory so set the track as not being cached
							activity.cacheService.setDownloaded(url, false);
							changed = true;
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}
	}
}
