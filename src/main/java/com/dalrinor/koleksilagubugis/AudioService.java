/*
 * Plays the tracks of one Playlist with a single MediaPlayer and reports each change through local
 * broadcasts. A PLAY either plays the list the service already holds or, for another list, fires
 * the load PendingIntent and waits; the manager's worker thread hands the loaded list to the
 * static hooks, which post it into the running instance on the main thread. playCurrent builds a
 * fresh player for the current item, onPrepared starts it, onCompletion advances the list, and
 * onError skips ahead until every track has failed. setState mirrors each state into the playlist,
 * so list and service report the same state.
 */
package com.dalrinor.koleksilagubugis;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. The screens bind it (action START) to read its
 * state and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it answers with local
 * broadcasts. While playing it runs in the foreground with a notification that opens the
 * playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name starts with this prefix. The actions are exposed
     * through getPlayAction() and the other getters at the end of the class.
     */
    private static final String PREFIX = "com.dalrinor.koleksilagubugis.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' hooks; only touched on the main thread. */
    private static AudioService instance;

    /**
     * Tracks that failed in a row since a screen last asked for one: the service skips a track that
     * fails, and stops when every track of the list has failed.
     */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The downloaded file the current remote track plays from, or null when it streams. */
    private String cachedFile;
    /**
     * Starts as Stopped. Only setState changes it, and every change is broadcast.
     */
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** Set while a PLAY waits for the manager to load the playlist pendingPlaylistId. */
    private boolean autoPlay;
    /**
     * pendingPlaylistId and pendingTrackIndex are read only while autoPlay is set, when a loaded
     * list arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** A manager loaded a playlist, on its worker thread. */
    static void onPlaylistLoaded(final Playlist playlist) {
        deliver(playlist);
    }

    /** A manager expanded a playlist; it passes the expanded list. */
    static void onPlaylistExpanded(final Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Managers call the hooks from worker threads, so the playlist is handed over to the main
     * thread. If the service was destroyed meanwhile, instance is null and the list is dropped; a
     * null list is dropped as well.
     */
    private static void deliver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && playlist != null)
                    instance.receivePlaylist(playlist);
            }
        });
    }

    /**
     * A playlist the service waits for is played from the pending track; one with the id of the
     * service's own list, and with tracks, replaces it and keeps the playing track current.
     */
    private void receivePlaylist(Playlist arrived) {
        // The awaited list: the pending PLAY is carried out on it. autoPlay is cleared first, so a
        // later copy of the same list falls into the refresh case below instead of restarting
        // playback.
        if (autoPlay && arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(arrived);
            play(pendingTrackIndex);
        } else if (playlist != null && arrived != playlist && arrived.size() > 0
                && arrived.id != null && arrived.id.equals(playlist.id)) {
            // A refreshed copy of the held list, a distinct object with the same id and at least
            // one track, replaces it. The playing track is located in it by uri, so its index
            // follows the track even if the track moved within the new list.
            if (currentItem != null)
                arrived.setCurrentIndex(arrived.indexOf(currentItem.uri));
            // State and modes are copied over so that the new list reports what the old one did.
            arrived.playerState = state;
            arrived.repeatMode = playlist.repeatMode;
            arrived.shuffleMode = playlist.shuffleMode;
            playlist = arrived;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any start command can arrive, so the hooks can find this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O. On earlier versions NotificationCompat
        // takes the channel id and ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so the service does nothing and just returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without this extra keeps the previous player type, which setState sends with
            // every state broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // -1, the default, means the list's current track, as play() reads it.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Only a PLAY that names another list and carries a way to load it will wait. With
            // either extra missing it plays the held list, and play() reports an error when there
            // is none.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this service's list (a download finished with no screen open): the manager
                // loads it and receivePlaylist() plays the track.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // No load will come, so the pending PLAY is dropped.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses. A PAUSE while preparing or stopped is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                // false leaves the foreground but keeps the notification for the paused track.
                stopForeground(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // The Playlist picks the new current item, and playCurrent stops when it leaves none.
            // PREVIOUS and NEXT are ignored while no list is held.
            playlist.previous();
            playCurrent();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is freed and instance cleared, so playlists delivered after this find no
        // instance and are dropped.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /** Plays a track of the playlist; -1 is its current track, or the first. A paused track resumes. */
    private void play(int index) {
        // A PLAY with no list, or an empty one, is answered with an error broadcast, not an
        // exception.
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: with no current track (index -1), playback starts at 0; with current track 3,
        // track 3 is played or resumed.
        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // Resumes instead of restarting only when the paused track is still the list's item at
        // that index, compared by uri and source. Any other index starts the chosen track from the
        // beginning.
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
            // Returns to the foreground, which a PAUSE left.
            startForeground(NOTIFICATION_ID, buildNotification());
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // With no current item in the list, playback ends just as a STOP would end it.
        if (item == null) {
            stop();
            return;
        }
        // Only one MediaPlayer exists at a time: the old one is released before its replacement is
        // built.
        releasePlayer();
        // currentItem is set before the TRACK_CHANGED broadcast, so anything reacting to it reads
        // the new track.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title);
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Preparing lasts until onPrepared or onError. getPosition, getDuration and seekTo treat
        // it as having no track ready.
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                String name = item.uri;
                // Asset names are relative to the playlist's folder: folder "songs" and uri
                // "a.mp3" open "songs/a.mp3". A null or empty folder uses the uri as it is.
                if (playlist.folder != null && !"".equals(playlist.folder))
                    name = playlist.folder + "/" + name;
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer leaves closing the descriptor to the caller and allows it as soon as
                // setDataSource returns.
                fd.close();
            } else {
                // a local file, a remote file or a live stream; a remote file that the screens'
                // download cache holds plays from its downloaded file
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                cachedFile = cache != null && cache.isCached(item.uri)
                        && new File(cache.getPath(item.uri)).exists() ? cache.getPath(item.uri) : null;
                player.setDataSource(cachedFile != null ? cachedFile : item.uri);
            }
            // Asynchronous, so the main thread is not blocked; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open the asset or set the source goes through the same skip logic as a
            // player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that starts ends the run of failures, so counting begins again at the next
        // error.
        startIndex = 0;
        mp.start();
        setState(PlayerState.Playing);
        // Every start, fresh or resumed, runs in the foreground with the notification.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances with TRACK_ENDED, unlike the skips from NEXT and onError, then plays whatever
        // the list makes current.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        playCurrent();
    }

    /** Reports the error, then moves on to the next track until all of them have failed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendError(getString(R.string.unable_to_play, currentItem.title));
        // Example: in a three-track list where every track fails, the count reaches 1 and then 2
        // with a skip each time, then reaches 3 and playback stops. A track that prepares in
        // between resets the count through onPrepared.
        if (++startIndex < playlist.size()) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        } else {
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        // true removes the notification along with the foreground state.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        // The playlist carries the state too, and receivePlaylist copies it to a list that
        // replaces this one.
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        // Each state broadcast names the player type given by the last PLAY.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null title becomes "", so broadcasts and the notification never carry null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Tapping opens the screen named by ownerName, with fromNotification set. Without an owner
        // the notification has no tap action.
        if (playlist != null && playlist.ownerName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a PLAY that waits for its playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** True when the current track comes over the network. */
    public boolean isStreaming() {
        // A cached remote track plays from disk and does not count as streaming; neither does a
        // uri that does not start with "http".
        return currentItem != null && !currentItem.isAsset() && currentItem.uri.startsWith("http")
                && cachedFile == null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    /** The position in ms, 0 with no track ready. */
    public int getPosition() {
        // Reports 0 unless a track is playing or paused, so a preparing or stopped service shows
        // no progress.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : 0;
    }

    /** The duration in ms, 0 with no track ready, -1 for a live stream. */
    public int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        // Seeks and broadcasts POSITION_CHANGED only for a playing or paused track. Otherwise the
        // call is ignored and nothing is broadcast.
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Also kept in the service, so a mode set while no list is held is still reported by
        // getRepeatMode.
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Once a list is held, the list's own mode wins.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
