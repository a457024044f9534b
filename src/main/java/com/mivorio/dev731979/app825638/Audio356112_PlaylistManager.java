/*
 * Runs playlist load, expand and save requests one at a time on a background worker, records each
 * step's status in SharedPreferences and reports results as local broadcasts. onHandleIntent
 * dispatches on the action: load reads a PlaylistFile through loadPlaylist, expand builds a new
 * playlist from resource string arrays with a PlaylistExpander, and save writes the static
 * currentPlaylist through savePlaylist. A cancel request is handled at once in onStartCommand on
 * the main thread, which sets volatile flags and cancels the file or expander the worker is using;
 * onHandleIntent checks these after its work. Static helpers read the stored status so other
 * components can ask what the service is doing without binding to it.
 */
package com.mivorio.dev731979.app825638;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivorio.dev731979.app825638.Playlist.PlaylistExpander;
import com.mivorio.dev731979.app825638.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each intent reaches onHandleIntent in arrival order on one worker thread,
 * so a load, expand and save never overlap within one instance.
 */
public class Audio356112_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.action.CANCEL";

    /**
     * Results are sent only through LocalBroadcastManager, so only receivers inside this app get
     * them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys use a different prefix from the action strings, so getPackagePrefix does
     * not match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev731979.app825638.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731979.app825638.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev731979.app825638.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731979.app825638.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731979.app825638.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731979.app825638.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731979.app825638.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731979.app825638.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731979.app825638.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored as an enum name under this key; readStatus turns it back into a
     * PlaylistStatus with valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * These objects are shared between the worker thread and onStartCommand or onDestroy on the
     * main thread; volatile lets a cancel see whichever object the worker created most recently.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;


    /**
     * Static, so it outlives each service instance; it is replaced by setCurrentPlaylist and by
     * the loaded and expanded broadcasts, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public Audio356112_PlaylistManager() {
        super("Audio356112_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an intent that makes this service load the playlist from the given file.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(context, Audio356112_PlaylistManager.class);
        i.setAction(ACTION_LOAD);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
        // the limit is above 0.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last value
     * written by setStatus, even if written by an earlier service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of the action strings and the preferences name above.
     */
    public static String getPackagePrefix() {
            return "com.mivorio.dev731979.app825638.Audio356112.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if a file is still in progress, mark it cancelled
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == PlaylistFile.FileState.PENDING || playlistFile.state == PlaylistFile.FileState.WRITING)) {
            playlistFile.state = PlaylistFile.FileState.CANCELLED;
        }

        // attempt to cancel any expansion
        if (playlistExpander != null &&
                (playlistExpander.state == PlaylistExpander.ExpandState.PENDING || playlistExpander.state == PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the read begins, so isLoadingOrExpanding returns true
                // while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
                // extra is missing; buildLoadIntent always sends 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default to 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation outranks the result: even if loadPlaylist already stored FRESH
                    // and notified AudioService, a cancel reports CANCELLED_LOADING through the
                    // error broadcast.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Here status still holds the reason set by loadPlaylist, such as STALE or
                        // NOT_FOUND, and the broadcast carries it. After a cancelled or failed
                        // read it is still LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once into a local, so the rest of this intent uses the same playlist even
                // if the static field changes.
                final Playlist playlist = currentPlaylist;
                final String currentPlaylistId = playlist != null ? playlist.id : null;

                Playlist newPlaylist = null;
                if (playlist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Captured once before expanding; a cancel that arrives later is detected
                    // through the expander instead.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before tracks are added, so a cancel arriving
                            // during addTracks can reach this expander.
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expanded playlist takes its metadata from the source playlist;
                            // build() uses only the tracks from the four arrays.
                            playlistExpander.author = playlist.author;
                            playlistExpander.album = playlist.album;
                            playlistExpander.genre = playlist.genre;
                            playlistExpander.artwork = playlist.artwork;

                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Outcomes are checked in order: an early cancel, then a cancel during
                    // expansion, then success, then failure, and each sends exactly one broadcast.
                    if (cancelledBeforeExpanding) {
                        // This intent was cancelled before expanding and reported as such above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // also makes the new playlist current, so a following save writes the
                        // expanded version.
                        AudioService.playlistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);

                        if (saveAfterExpanding) {
                            // Status then goes from EXPANDED to SAVING, and finally to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist leads savePlaylist to report ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, while earlier intents may still be
     * running in onHandleIntent(), so that running work can be cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can act while
        // onHandleIntent is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // if a file is still in progress, mark it cancelled
            if (playlistFile != null) {
                // Unlike onDestroy, this marks the file cancelled whatever its state.
                playlistFile.state = PlaylistFile.FileState.CANCELLED;
            }

            // attempt to cancel any expansion
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }
        // The super call still queues the intent, so onHandleIntent also receives the cancel
        // action and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Assigned before reading so a cancel can mark this file while read is in progress.
        playlistFile = new PlaylistFile();
        try {
            // The time is taken before the read, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);
            if (playlistFile.isCancelled() || playlistFile.state == PlaylistFile.FileState.FAILED) // if cancelled or the file failed then just return
            {
                return null;
            }

            // For example, with a limit of 86,400,000 ms and a file stamped 25 hours ago, age is
            // 90,000,000, which is over the limit, so the status becomes STALE. A timestamp in the
            // future gives a negative age and is also stale.
            if (maxAgeMilliSecs > 0) {
                // if a max age is specified and the file is too old, it is stale
                long age = now - playlistFile.timestamp;
                if (age < 0 || age > maxAgeMilliSecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // FRESH is stored and AudioService is notified here; the caller sends the loaded
            // broadcast only if no cancel is seen.
            Playlist playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any failed guard falls through to the ERROR_SAVING broadcast at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            // Stays true until write returns. Then an IOException from flush or close leaves the
            // state WRITTEN, but ERROR_SAVING is still reported.
            boolean deleteFile = true;
            try {
                playlistFile.state = PlaylistFile.FileState.WRITING;

                DataOutputStream stream = null;
                try {
                    // openFileOutput in MODE_PRIVATE replaces any existing file with this name in
                    // the app's private storage.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(stream);
                    deleteFile = false;
                    playlistFile.state = PlaylistFile.FileState.WRITTEN;
                } finally {
                    if (stream != null) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The return skips the shared error path below after a successful save.
                return;
            } catch (IOException e) {
                if (deleteFile) {
                    playlistFile.state = PlaylistFile.FileState.FAILED;
                }
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Besides broadcasting, this makes the loaded playlist the static current playlist that expand
     * and save act on next.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell apart the reasons for not loading, such as STALE and
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The filename and playlist id are added only when they are non-null; the status name is
     * always sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the static status helpers see the new
     * value before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

}
