/*
 * Background IntentService that loads, expands and saves the shared current playlist one request
 * at a time and reports each outcome through local broadcasts. onHandleIntent runs LOAD, EXPAND
 * and SAVE on the worker thread. CANCEL is caught earlier in onStartCommand on the main thread,
 * where it sets a flag and cancels the active file loader or builder. Each status change goes both
 * to the volatile field and to a private SharedPreferences entry, so other components can poll it
 * through the static helpers. A successful load or expansion replaces the static currentPlaylist,
 * which EXPAND and SAVE then read.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio216826_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is read and written through the static
   * accessors as well as by onHandleIntent.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only a CANCEL intent sets this, and nothing resets it, so it stays true for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;
  /**
   * Used for both loading and saving, which is why onDestroy checks for SAVING before it cancels
   * this loader.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistBuilder expander;

  public Audio216826_PlaylistManager()
  {
    super("Audio216826_PlaylistManager");
  }

  /**
   * Reads the persisted status rather than the instance field, so it works without a running
   * service instance and returns UNKNOWN when no status has been stored; a stored name that is not
   * a constant would make valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * This predicate and the two below each read the persisted status once and test it against one
   * or two states.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
   * accepted; when this extra is absent, onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.action.LOAD", null, context, Audio216826_PlaylistManager.class);
    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every broadcast method below depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left to finish; a pending or running load is cancelled by setting
    // its state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here rather than in onHandleIntent because that method works through requests one
    // after another and would only see CANCEL once the current request had finished; the intent
    // still goes to super, and onHandleIntent ignores it.
    if ((intent != null) && ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is set before the filename is checked, so pollers see work in progress at once.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty name ends the request with ERROR_LOADING; the error broadcast carries no
        // filename when it is null, but does carry an empty one.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Checked after the load returns because CANCEL can arrive on the main thread while
        // loadPlaylist runs; an expander still cancelled from an earlier EXPAND in this instance
        // also counts.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The status extra tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING as set by loadPlaylist.
        if (loadedPlaylist == null)
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // Replaced before the broadcast is sent, so a receiver that calls getCurrentPlaylist sees
        // the new playlist; the status stays FRESH as loadPlaylist left it.
        currentPlaylist = loadedPlaylist;
        loadedIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever playlist the last load or expansion published.
        Playlist sourcePlaylist = getCurrentPlaylist();
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          int filesResId = intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME");
          // A save runs only when the flag is true and the name is not empty; for example, a null
          // name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(fileName)) || (!intent.getBooleanExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
          Playlist expandedPlaylist;
          // Checked before any resources are read, so a cancelled service does no work on this
          // request.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            expandedPlaylist = null;
            if (resources != null)
            {
              // Kept in the field so that onStartCommand and onDestroy can cancel it while tracks
              // are being added.
              this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Folder and the three modes are copied from the source so the expanded playlist
                // keeps its settings, and then the four resource arrays are added as tracks.
                Playlist.PlaylistBuilder builder = this.expander;
                builder.folder = sourcePlaylist.folder;
                builder.expandMode = sourcePlaylist.expandMode;
                builder.playbackMode = sourcePlaylist.playbackMode;
                builder.repeatMode = sourcePlaylist.repeatMode;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancellation during the build is seen here, and the built result is then dropped
          // even when it is not null.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // On success the status becomes EXPANDED, AudioService is told, currentPlaylist is
          // replaced before the broadcast, and the optional save then moves the status through
          // SAVING to SAVED or ERROR_SAVING.
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when no current playlist exists, so the error broadcast carries neither a
        // filename nor a playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself; a null current playlist or a null or empty name
        // ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand.
      if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  /**
   * Returns the parsed playlist or null, recording FRESH, STALE, NOT_FOUND or ERROR_LOADING; a
   * loader that was cancelled without failing records nothing, so the status stays LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maxAgeMillis rejects files older than that (or dated in the future) as stale.
          long age = now - this.loader.lastModified;
          // For example, with the one-day default a file modified 25 hours ago has an age above
          // 86,400,000 ms and is STALE, while a max age of 0 skips this test.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // Caught before IOException, its superclass, so a missing file maps to NOT_FOUND rather
        // than ERROR_LOADING.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Writes the playlist to fileName and on success sets SAVED and broadcasts PLAYLIST_SAVED; a
   * null playlist, a null or empty name, or an IOException each end in ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any previous loader, and the SAVING status set just above keeps onDestroy from
      // cancelling this write.
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so getStatus called from elsewhere sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    putStatus("STATUS", playlistStatus);
  }

  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (preferences != null)
    {
      editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Every error broadcast carries the current status name, while filename and playlist id are
   * added only when non-null, so receivers must treat them as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }
}
