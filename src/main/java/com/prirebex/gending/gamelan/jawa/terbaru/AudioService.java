package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

// background playback of an audio screen's playlist: plays its tracks with MediaPlayer, keeps a notification
// while playing and tells the screens what it does through local broadcasts
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ns = "com.prirebex.gending.gamelan.jawa.terbaru.";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	// the playlist a playlist manager loaded last; taken when that manager's PLAYLIST_LOADED comes
	private static volatile Playlist loadedPlaylist;

	// where the next track starts, in milliseconds; the tracks after it start at their beginning
	public int startPosition;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private boolean streaming;
	private int playerType;
	// a PLAY waiting for its playlist to be loaded: plays the track once it comes, unless a screen hands one over first
	private boolean autoStart;
	private String awaitedPlaylistId;
	private int awaitedIndex;
	private BroadcastReceiver playlistReceiver;

	// a playlist manager loaded a playlist from its file
	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// a playlist manager expanded a (marker) playlist into the given one; the screen hands it over
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopForeground(true);
		player.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// PLAY for a playlist id the service does not hold waits for that playlist to load. A
		// missing PLAYER_TYPE keeps the previous type.
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(ns + "extra.PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(ns + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(ns + "extra.PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitPlaylist(intent, playlistId, index);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			skip(false);
		} else if (getNextAction().equals(action)) {
			skip(true);
		}
		return START_NOT_STICKY;
	}

	// PLAY: resumes the paused track, or plays the given track (-1: the current one)
	private void play(int index) {
		if (playlist == null)
			return;
		if (index == -1)
			index = playlist.getCurrentIndex();
		// The same track already prepared is resumed if paused and otherwise left alone, so a
		// repeated PLAY does not restart it.
		if (state != PlaybackState.Stopped && playlist.isCurrentIndex(index) && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(index);
	}

	// prepares the track at index: an asset (in the playlist's folder), a cached download, else a file or a web address
	private void startTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		playlist.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = item.title;
		// A used MediaPlayer must be reset before setDataSource accepts a new source.
		player.reset();
		// a downloaded track plays from the audio cache the screens share
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		boolean cached = cache != null && cache.isCached(item.uri);
		try {
			if (item.isAsset()) {
				// For example, folder "a" and uri "b.mp3" open the asset "a/b.mp3"; an empty
				// folder opens "b.mp3".
				AssetFileDescriptor descriptor = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + '/' + item.uri);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// The descriptor can be closed once setDataSource returns, because the player
					// keeps its own copy.
					descriptor.close();
				}
			} else {
				player.setDataSource(cached ? cache.getFilePath(item.uri) : item.uri);
			}
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			fail();
			return;
		}
		streaming = item.isRemote() && !cached;
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(new Intent(ns + "broadcast.TRACK_CHANGED"));
		broadcastManager.sendBroadcast(new Intent(ns + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(ns + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		// The state stays Preparing until onPrepared starts playback.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The start position applies to one track only and is then cleared.
		if (startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
		// Each prepared track rebuilds the notification with its title.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	// a track ended: the same one again when repeating it, else the next as repeat and shuffle say, else stop
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
			startTrack(playlist.getCurrentIndex());
		else if (!skip(true))
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so onCompletion does not follow it.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastManager.sendBroadcast(new Intent(ns + "broadcast.POSITION_CHANGED").putExtra(ns + "extra.SEEK_POSITION", getPosition()));
	}

	// NEXT / PREVIOUS: plays the neighbouring track; false when there is none (an end, and not repeating all)
	private boolean skip(boolean forward) {
		if (playlist == null)
			return false;
		int index = playlist.getCurrentIndex();
		if (forward)
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		else
			playlist.previous();
		// An unchanged index means there is no neighbour. Under ALL_TRACKS the same track then
		// plays again, for example in a one-track playlist.
		if (playlist.getCurrentIndex() == index && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS)
			return false;
		startTrack(playlist.getCurrentIndex());
		return true;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		player.reset();
		stopForeground(true);
		setState(PlaybackState.Stopped);
		// The service ends only once no screen is bound to it.
		stopSelf();
	}

	// the track cannot be played: stop and tell the screens
	private void fail() {
		stop();
		// stop() runs first, so the screens see Stopped before the error.
		broadcastManager.sendBroadcast(new Intent(ns + "broadcast.ERROR").putExtra(ns + "extra.ERROR_MESSAGE", getString(R.string.playback_error, nowPlayingText)));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(ns + "broadcast.STATE_CHANGED");
		intent.putExtra(ns + "extra.STATE", newState.name());
		intent.putExtra(ns + "extra.PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	// the notification while playing; it reopens the screen that owns the playlist
	private Notification buildNotification() {
		Intent screen = new Intent();
		// The playlist's name must be the class name of the screen's activity.
		screen.setClassName(this, playlist.name);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
		return builder.setSmallIcon(R.drawable.ic_play_arrow_black_24dp).setContentTitle(getString(R.string.app_name)).setContentText(nowPlayingText)
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0)).setOngoing(true).build();
	}

	// PLAY for a playlist the service does not hold (e.g. after a download): the screen's manager loads it
	private void awaitPlaylist(Intent intent, String playlistId, int index) {
		PendingIntent loadIntent = intent.getParcelableExtra(ns + "extra.PLAYLIST_LOAD_INTENT");
		String prefix = intent.getStringExtra(ns + "extra.PLAYLIST_MANAGER_PREFIX");
		// Without both the load intent and the manager prefix, this PLAY is dropped.
		if (loadIntent == null || prefix == null)
			return;
		awaitedPlaylistId = playlistId;
		awaitedIndex = index;
		autoStart = true;
		String title = intent.getStringExtra(ns + "extra.TITLE");
		if (title != null) {
			nowPlayingText = title;
			broadcastManager.sendBroadcast(new Intent(ns + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(ns + "extra.NOW_PLAYING_TEXT", title));
		}
		// Only one receiver exists. A later PLAY while waiting replaces the id and index but keeps
		// the first prefix's receiver.
		if (playlistReceiver == null) {
			playlistReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent broadcast) {
					// The first PLAYLIST_LOADED ends the wait. If its playlist has another id,
					// nothing plays.
					broadcastManager.unregisterReceiver(this);
					playlistReceiver = null;
					Playlist loaded = loadedPlaylist;
					// autoStart is false when a screen handed a playlist over through
					// setAutoStart(false).
					if (autoStart && loaded != null && loaded.id.equals(awaitedPlaylistId)) {
						autoStart = false;
						playlist = loaded;
						startTrack(awaitedIndex);
					}
				}
			};
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		try {
			// The load is sent after the receiver is registered, so its broadcast cannot arrive
			// unheard.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// the screen is gone: nothing to load
		}
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	// a track is prepared (playing or paused)
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	// milliseconds into the track; -1 without one
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist.PlaybackMode getPlaybackMode() {
		return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void seekTo(int position) {
		if (hasTrack())
			player.seekTo(position);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	// playing from the network rather than from the app or a file
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	public String getPlayAction() {
		return ns + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return ns + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return ns + "audio.action.STOP";
	}

	public String getPrevAction() {
		return ns + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return ns + "audio.action.NEXT";
	}
}
