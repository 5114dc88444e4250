/*
 * onStartCommand turns action intents into calls to play, moveOn and stop. play releases any old
 * MediaPlayer, announces the new track and prepares a fresh player asynchronously; onPrepared then
 * starts it, onCompletion advances automatically, and onError counts the failure and either skips
 * or stops. Every state change goes through setState, which mirrors the state into the playlist,
 * broadcasts it, and starts or ends the position broadcasts. Screens bind through ServiceBinder to
 * hand over a playlist and to query or seek the player.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player: plays the tracks of its playlist on a MediaPlayer, driven by the action intents and
 * reporting to the screens by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped is the initial state and the state after stop(); Paused is reached only from
     * Playing.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.solnotia.burung.kacer.lengkap.bara.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Tracks that failed in a row. A failed track is skipped until every track of the playlist has
     * failed; a prepared track sets it back to 0, and so do the screens when they hand a playlist
     * over.
     */
    public int errorCount;

    /**
     * Bound to the main looper, so positionUpdater always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer. The position, duration and seek
     * methods check it, since an unprepared or released player cannot report or seek.
     */
    private boolean prepared;
    /** Lets the player move on by itself past a failed track. */
    private boolean queueEnabled;
    /**
     * An index into PlayerType.values(). It keeps the value from the last PLAY intent that carried
     * one and is sent with every state broadcast.
     */
    private int playerType;
    private String nowPlayingText = "";

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself as soon as the state leaves Playing, and setState removes
            // it before any repost, so at most one chain runs.
            if (state == PlaybackState.Playing) {
                sendBroadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            PodcastPreferences.setPlayerType(this, PlayerType.values()[playerType]);
            queueEnabled = true;
            // Without a TRACK_INDEX extra, playback resumes at the playlist's current index, or at
            // 0 when there is no playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
            // Resumes only this list's own paused track; another list's starts from its beginning.
            if ((state == PlaybackState.Paused) && (playlist != null) && (index == playlist.getCurrentIndex())
                    && (AudioItem.isSame(currentItem, playlist.getItem(index)))) {
                // The player is still prepared here, because pausing never releases it.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Any other case starts from scratch. For example, PLAY while the same index is
                // already playing restarts the track from 0.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            queueEnabled = true;
            // MANUAL here and in onError, AUTOMATIC only after a track completes. moveOn stops the
            // service when moveToNext returns false.
            moveOn(Playlist.AdvanceMode.MANUAL);
        } else if (ACTION_PREVIOUS.equals(action) && (playlist != null)) {
            queueEnabled = true;
            // Plays whatever index moveToPrevious leaves as current; unlike NEXT, there is no stop
            // branch.
            playlist.moveToPrevious();
            play(playlist.getCurrentIndex());
        }
        // With NOT_STICKY, a service killed by the system is not recreated until a new intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    private void play(int index) {
        // Releasing first ensures only one MediaPlayer exists and clears prepared before the index
        // is even checked.
        releasePlayer();
        if ((playlist == null) || (!playlist.isValidIndex(index))) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // A null or empty title falls back to the url; for example, an untitled live stream shows
        // its address.
        nowPlayingText = ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.url;
        // TRACK_CHANGED and the new text go out before Preparing, so receivers already know the
        // new track when the state arrives.
        sendBroadcast(new Intent(TRACK_CHANGED));
        sendBroadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder music and url a.mp3 give music/a.mp3. A null or empty folder
                // uses the url alone as the asset path.
                String path = ((folder != null) && (!"".equals(folder))) ? (folder + "/" + currentItem.url) : currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparation completes later in onPrepared or onError; until then the state is
            // Preparing and prepared is false.
            player.prepareAsync();
        } catch (Exception e) {
            // Failures to open or set the source take the same skip-or-stop path as errors
            // reported by the player.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Plays the track the playlist moves to, or stops where it does not move. */
    private void moveOn(Playlist.AdvanceMode mode) {
        if ((playlist != null) && (playlist.moveToNext(mode))) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but a screen still bound to it keeps it alive.
        stopSelf();
    }

    private void releasePlayer() {
        // Removes any pending position update before the player goes, so none fires for a released
        // track.
        handler.removeCallbacks(positionUpdater);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist's playerState; with no playlist, only this field and the
            // broadcast carry it.
            playlist.playerState = newState;
        }
        Intent broadcast = new Intent(STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (newState == PlaybackState.Paused) {
            // Only Paused carries currentItem, the same item that onStartCommand compares when
            // deciding whether to resume.
            broadcast.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        sendBroadcast(broadcast);
        // Removing before a fresh post keeps a single updater chain, and any state other than
        // Playing ends it.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A track that prepares clears the run of failures, so later errors are counted from zero
        // again.
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        moveOn(Playlist.AdvanceMode.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Worked case with 3 tracks and queueEnabled: the first two failures in a row skip on,
        // since errorCount 1 and 2 are below 3. The third failure gives 3, which is not below 3,
        // so the player stops.
        errorCount++;
        releasePlayer();
        // nowPlayingText still holds the failed track's text, because play has not yet run for the
        // next track.
        Intent error = new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText));
        if ((queueEnabled) && (errorCount < playlist.getTrackCount()) && (playlist.moveToNext(Playlist.AdvanceMode.MANUAL))) {
            sendBroadcast(error);
            // Broadcast before play, so the error names the failed track ahead of the next
            // TRACK_CHANGED.
            play(playlist.getCurrentIndex());
        } else {
            // after Stopped, so the message stays on the screens' title, which Stopped blanks
            stop();
            sendBroadcast(error);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The position in ms, or -1 with no prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 with no prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
            // The requested position is broadcast at once, rather than the player's own, which may
            // still be seeking.
            sendBroadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, msec));
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Preparing or playing. */
    public boolean isActive() {
        return (state == PlaybackState.Preparing) || (state == PlaybackState.Playing);
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes from a URL rather than from the app's assets. */
    public boolean isStreaming() {
        // Any non-asset type counts, web files and live streams alike; false while there is no
        // track yet.
        return (currentItem != null) && (!currentItem.isAsset());
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player, so the current track plays on until play,
     * next or completion reads the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setQueueEnabled(boolean queueEnabled) {
        // Turning it off makes onError stop at the first failure instead of skipping; PLAY, NEXT
        // and PREVIOUS turn it back on.
        this.queueEnabled = queueEnabled;
    }
}
