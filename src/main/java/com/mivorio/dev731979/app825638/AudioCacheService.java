/*
 * Keeps the current audio cache map in memory and drives background services by intent:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write cache files,
 * and AudioCacheUpdater records downloads into a cache file that is no longer current. Receivers
 * registered on the local broadcast manager turn those services' results into item status changes
 * and re-broadcast them as AudioCache broadcasts. A static registry maps file names to cache maps,
 * and a save always registers its map there before the saver starts. Item changes update
 * lastChangeTime, and the map is saved when it has changed since the last save: after the last
 * active download ends, on request, or on destroy. Only one save per file name runs at a time, and
 * a load of a file that is being saved waits in pendingLoadFile until the saver reports back.
 */
package com.mivorio.dev731979.app825638;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCache Service

public class AudioCacheService extends Service implements AudioCacheApi {
	// Members
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration uses it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

	/**
	 * Built once by getDownloadNotification and shared by the foreground notification and the
	 * progress updates, so text set by one caller stays until another caller changes it.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of the file the loader is working on, or "" when none is; loader results for any other
	 * name are ignored.
	 */
	private String loadingFile;
	/**
	 * Set when the saver reports SAVED for the expected file and compared with lastChangeTime by
	 * hasChangedSinceSave.
	 */
	private long lastSaveTime;
	/**
	 * Set by the item listener on every status change and by completed loads, so that
	 * saveIfChanged has something to save.
	 */
	private long lastChangeTime;
	/**
	 * Name of the file with a save in flight, or ""; startSave drops a second save of the same
	 * name until a saver broadcast clears this.
	 */
	private String savingFile;
	/**
	 * Count of downloads handed to FileDownloader. Every terminal broadcast for a pending URL
	 * lowers it and clamps it at zero, and reaching zero saves the map and leaves the foreground.
	 */
	private int activeDownloads;

    // Current cache
    String currentFilename = "";
    /**
     * The map that API calls and download broadcasts act on. The constructor creates it and
     * onDestroy sets it to null, so the API methods check it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Created lazily as a ConcurrentHashMap keyed by cache file name. It is static, so its entries
     * are shared by every service instance in the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

	// The pending URL's are cached in a set which contains the from URIs that are currently enqueued in a FileDownloader service
	private Set<String> pendingUrls;

	// Optional listener notified of item status changes
	private AudioCacheApi.AudioCacheListener listener;

	// Next load is pending after saving current cache
	private String pendingLoadFile = "";

	// Cache maps are static so the cached items stay in memory even if the service gets destroyed and restarted.
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so an empty currentFilename never creates a registry
        // entry.
        if (filename != null && filename.length() > 0) {
        	// Created on first use; by the check below the field is always non-null.
        	if (cacheMaps == null) {
        		cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				// A null map removes the entry; the loader receiver does this to drop a map once
				// it has been merged into the current one.
				if (map == null) {
					cacheMaps.remove(filename);
				} else {
					cacheMaps.put(filename, map);
				}
			}
        }
    }

	/**
	 * Reads the not-found flag from the private "AudioCacheService" preferences under the key
	 * "notfound_" plus the file name. The filename must not be null, and an empty name gives
	 * false.
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
				return sp.getBoolean("notfound_" + filename, false);
		}

		return false;
	}

    /**
     * Saves under currentFilename only when the timestamps show a change; startSave itself skips
     * an empty name.
     */
    private void saveIfChanged() {
		if (hasChangedSinceSave())
			startSave(currentFilename, cacheMap);
	}

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running.
     * Otherwise it registers the map under the name, records savingFile and starts AudioCacheSaver
     * as a foreground service with the name in the FILENAME extra.
     */
    private void startSave(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);

			// Register the map under this file name
			putCacheMap(fileName, map);

			intent.putExtra("com.mivorio.dev731979.app825638.extra.FILENAME", fileName);
			// Recorded before the saver starts, so repeated calls are dropped until
			// AudioCacheSaverReceiver sees SAVED, CANCELLED or ERROR for this name.
			savingFile = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

    // This gets the cache map associated with the provided filename
    public static AudioCacheMap getCacheMap(String filename) {
        // Gives null both when the registry has not been created yet and when the name has no
        // entry.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

	/**
	 * Sets the same preference key that isMarkedNotFound reads. apply() writes asynchronously, but
	 * the in-memory preferences see the value at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}

		}
	}

	/**
	 * A change stamped at 1000 ms after a save stamped at 900 ms gives true; a save stamped later
	 * than the last change gives false.
	 */
	private boolean hasChangedSinceSave() {
    	return lastChangeTime > lastSaveTime;
	}

    /**
     * Handles loader results. A LOADED broadcast either swaps in the loaded map for the current
     * file or merges a different file's map into the current one. CANCELLED, ERROR and non-merge
     * FILE_NOT_FOUND only count when they name the file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731979.app825638.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge the loaded cache with the current one and then delete the loaded cache file
                    if (intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.MERGE_AND_DELETE", false)) {
                    	// The merge path applies only to a file other than the current one, and
                    	// only when the loader left a map for it in the registry.
                    	boolean deleted = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // Points the loaded map's callbacks at this service, so its status
                                // changes and delete results are broadcast from here.
                                map.deleteListener = mapDeleteListener;
                                map.listener = itemListener;
                                // The current map is folded into the loaded map, which then
                                // becomes current and is registered under currentFilename, so the
                                // current name now refers to the merged content.
                                if (map != cacheMap && cacheMap != null) {
                                	map.mergeFrom(cacheMap);
								}
                                cacheMap = map;
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete runs as a FileDeleteTask and its result is
                                // ignored.
                                File dbFile = getFileStreamPath(filename);
								final String finalPath = dbFile.getAbsolutePath();
                                if (dbFile.exists()) {
                                	new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
										@Override
										public void onComplete(boolean wasDeleted) {
											// Nothing to do once the file is deleted
										}
									}).execute(finalPath);
								}

								// Flags the merged file as not found and removes its registry
								// entry, so later lookups by that name miss.
								markNotFound(AudioCacheService.this, filename);
                                // Remove the merged map
                                putCacheMap(filename, null);
                                deleted = true;
                            }
                        }

                        // The change time moves forward only when a merge happened, so the next
                        // saveIfChanged writes the merged map under the current name.
                        if (deleted) {
							lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // If we have a placeholder at the moment and this filename has been provided then lets swap in the new map
                        if (filename.equals(currentFilename)) {
                            // A plain load only applies while its file is still current. With
                            // replaceExisting true, setCurrentFile takes the map registered under
                            // the name and merges the map in use into it when the two differ.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadFile))
                                pendingLoadFile = "";
							lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev731979.app825638.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancel for a file other than loadingFile is ignored, so a stale loader cannot
				// clear the state of a newer load.
				String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
            } else if ("com.mivorio.dev731979.app825638.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
                // For a merge load, a missing file is only flagged not found and nothing is
                // broadcast; for a normal load it becomes an error if the file is still expected.
                if (intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					// If this file name is still expected then remove the loading files entry
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
            } else if ("com.mivorio.dev731979.app825638.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.MERGE_AND_DELETE", false)) {
					// If this file name is still expected then remove the loading files entry
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
            }
        }
    }

    /**
     * Handles saver results for the file in savingFile. Each of the three outcomes clears
     * savingFile and starts any load that was waiting on the save, and only SAVED updates
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results for any name other than savingFile are ignored, so a save that was
            // superseded cannot clear the current one.
            if ("com.mivorio.dev731979.app825638.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Lets ignore any saver calls that aren't the one we are expecting
                String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
					// Stamped when the broadcast arrives, so a change stamped during the save (for
					// example at 1000 ms, with SAVED at 1050 ms) counts as saved.
					lastSaveTime = System.currentTimeMillis();

					// Just re-broadcast this
                    broadcastSaved(filename);
                    // savingFile must be cleared before loadCache runs; otherwise loadCache would
                    // see the file still being saved and defer the load again.
                    savingFile = "";

                    // Was there a load pending
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
                }
            } else if ("com.mivorio.dev731979.app825638.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
					// Just re-broadcast this
					broadcastCancelled(filename);

					// Was there a load pending
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
                }
            } else if ("com.mivorio.dev731979.app825638.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
					// Just re-broadcast this
					broadcastError();

					// Was there a load pending
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results by KEY. A key in pendingUrls is removed and releases one
     * active download; SAVED also forwards autoplay and re-broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731979.app825638.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Just re-broadcast this
                String key = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.KEY");
                // An empty or missing key is ignored for every updater action.
                if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.PATH");

					// If it was enqueued and we have autoplay set then try and send the autoplay intent
					if (intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.AUTOPLAY", false)) {
						// Fires the caller's autoplay PendingIntent; if its creator has cancelled
						// it, the CanceledException is swallowed.
						PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev731979.app825638.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException ce) {
							}
						}
					}

					// If we had enqueued it and the user hadn't moved on to a different cache then decrement active count
					if (isPendingUrl(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								// The empty set is dropped so isPendingUrl answers false through
								// its null check, and addPendingUrl creates a fresh set when one
								// is needed.
								pendingUrls = null;
							}
						}

						broadcastDownloaded(key, toPath);

						// Example: with two downloads active, the first completion leaves 1 and
						// the second leaves 0, which saves the map if it changed and removes the
						// notification with stopForeground(true).
						activeDownloads--;
						if (activeDownloads <= 0) {
							// Save the cache once no downloads are active
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// No pending change - just pass on the item change
						broadcastDownloaded(key, toPath);
					}
                }
            } else if ("com.mivorio.dev731979.app825638.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.KEY");
				if (key != null && key.length() > 0) {
					// A cancelled update releases its pending slot like a finished one, but
					// nothing is re-broadcast.
					if (isPendingUrl(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							// Save the cache once no downloads are active
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
            } else if ("com.mivorio.dev731979.app825638.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.KEY");
				if (key != null && key.length() > 0) {
					// An update error releases its pending slot and saves at zero, but no error is
					// re-broadcast.
					if (isPendingUrl(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							// Save the cache once no downloads are active
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
            }
        }
    }

    // Receives the FileDownloader broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader broadcasts. A download counts as the current cache's when its
         * AUDIO_CACHE_FILENAME matches currentFilename or the current map reports its URL as
         * downloaded. Only such downloads change the map, while DOWNLOADED for another file is
         * also passed to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();

            // enqueueDownload tags each request with the currentFilename of that moment, so
            // downloads started for an earlier cache are recognised here.
            String filename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

            if ("com.mivorio.dev731979.app825638.FileDownloader.broadcast.DOWNLOADING".equals(broadcast)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FROM_URI");
                // Marks the URL DOWNLOADING in the current map, adds it to pendingUrls and
                // re-broadcasts the start with its target path.
                if (fromPath != null && fromPath.length() > 0) {
                	// Update and re-broadcast if this doesn't belong to an
                	// old cache map
                	if (isCurrentFile || cacheMap.isDownloaded(fromPath)) {
						String toPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.TO_PATH");
						cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
						addPendingUrl(fromPath);
						broadcastDownloading(fromPath, toPath);
					}
                }
            }

            // DOWNLOADED for the current cache keeps the item, marks it downloaded, fires autoplay
            // and releases its active slot.
            if ("com.mivorio.dev731979.app825638.FileDownloader.broadcast.DOWNLOADED".equals(broadcast)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                	// See if this belongs to an old cache or a pending URL
					if (isCurrentFile || cacheMap.isDownloaded(fromPath)) {
						String toPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.TO_PATH");

						// Update and re-broadcast if this doesn't belong to an
						// old cache map
						cacheMap.setKeep(fromPath, true);
						cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);

						// If it was enqueued and we have autoplay set then try and send the autoplay intent
						if (intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.AUTOPLAY", false)) {
							PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev731979.app825638.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException ce) {
								}
							}
						}

						// If we had enqueued it and the user hadn't moved on to a different cache then decrement active count
						boolean isPending = (isCurrentFile || isPendingUrl(fromPath));
						// The URL is removed from pendingUrls even when it did not count as
						// pending.
						if (pendingUrls != null) {
							pendingUrls.remove(fromPath);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromPath, toPath);

						// Only pending or current-file downloads lower the counter, so downloads
						// this service did not count never push it lower.
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								// Save the cache once no downloads are active
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded through the updater
					if (!isCurrentFile) {
						// When the download belongs to another cache file, AudioCacheUpdater with
						// SET_DOWNLOADED records it in that file, provided the file name, source
						// and target are all non-empty. If the current map also reports the URL as
						// downloaded, both this step and the one above run.
						String toPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && fromPath != null && !fromPath.isEmpty() && toPath != null && !toPath.isEmpty()) {
							// Start the updater to mark the item as downloaded
							Intent saveDownloadedIntent = new Intent("com.mivorio.dev731979.app825638.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All extras of the downloader broadcast, including autoplay, are
								// copied first, then the file name, KEY and PATH are set
								// explicitly on top.
								saveDownloadedIntent.putExtras(intent.getExtras());
							}

							saveDownloadedIntent.putExtra("com.mivorio.dev731979.app825638.extra.AUDIO_CACHE_FILENAME", filename);
							saveDownloadedIntent.putExtra("com.mivorio.dev731979.app825638.extra.KEY", fromPath);
							saveDownloadedIntent.putExtra("com.mivorio.dev731979.app825638.extra.PATH", toPath);
							// Started as a foreground service, like the saver.
							ContextCompat.startForegroundService(AudioCacheService.this, saveDownloadedIntent);
						}

					}
                }
            }

            else if ("com.mivorio.dev731979.app825638.FileDownloader.broadcast.PROGRESS".equals(broadcast)) {
				String fromPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0) {
					// See if this belongs to an old cache or a pending URL
					boolean isCurrentCache = (isCurrentFile || cacheMap.isDownloaded(fromPath));
					if (isCurrentCache) {
						long downloadedBytes = intent.getLongExtra("com.mivorio.dev731979.app825638.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev731979.app825638.extra.TOTAL_BYTES", 0);

						String toPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.TO_PATH");
						if (toPath == null) {
							toPath = "";
						}
						else {
							// Keeps only the file name for the notification text, using '/' first
							// and '\\' otherwise: "/data/cache/a.mp3" becomes "a.mp3", and a path
							// without a separator stays as it is.
							int separatorPos = toPath.lastIndexOf('/');
							if (separatorPos < 0) {
								separatorPos = toPath.lastIndexOf('\\');
							}
							if (separatorPos >= 0) {
								toPath = toPath.substring(separatorPos + 1);
							}
						}

						// The byte counts are cast to int for the notification's progress bar,
						// with totalBytes as the maximum.
						Notification n = getDownloadNotification()
								.setContentText(toPath)
								.setProgress((int)totalBytes, (int)downloadedBytes, false)
								.build();
						// Uses the same id as startForeground in enqueueDownload, so this replaces
						// the foreground notification instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			}

			else if ("com.mivorio.dev731979.app825638.FileDownloader.broadcast.CANCELLED".equals(broadcast)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
					// See if this belongs to an old cache or a pending URL
					boolean isCurrentCache = (isCurrentFile || cacheMap.isDownloaded(fromPath));
					if (isCurrentCache) {
						// Update and re-broadcast if this doesn't belong to an
						// old cache map
						cacheMap.setStatus(fromPath, CacheItem.Status.CANCELLED);
						if (isCurrentFile || isPendingUrl(fromPath)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromPath);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								// Save the cache once no downloads are active
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
                }
            } else if ("com.mivorio.dev731979.app825638.FileDownloader.broadcast.ERROR".equals(broadcast)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
					// See if this belongs to an old cache or a pending URL
					boolean isCurrentCache = (isCurrentFile || cacheMap.isDownloaded(fromPath));
					if (isCurrentCache) {
						// Update and re-broadcast if this doesn't belong to an
						// old cache map
						cacheMap.setStatus(fromPath, CacheItem.Status.ERROR);

						String message = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(message);
						} else {
							broadcastError();
						}

						if (isCurrentFile || isPendingUrl(fromPath)) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromPath);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0) {
								// Save the cache once no downloads are active
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
                }
            }
        }
    }

    // Receivers for the background services
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast whose
	 * message names the path that could not be removed.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String path, boolean wasDeleted) {
			if (wasDeleted) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built once on the "audio_cache" channel that onCreate creates on Android O and later, as an
	 * ongoing low-key notification that alerts only once.
	 */
	private NotificationCompat.Builder getDownloadNotification() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
                    .setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

    // Add a pending url
	private void addPendingUrl(String fromUrl) {
		// The set is created lazily and set back to null when it empties, so null means no pending
		// URLs.
		if (pendingUrls == null)
			pendingUrls = new ArraySet<String>();
		pendingUrls.add(fromUrl);
	}

    // Check if a url is pending
    final boolean isPendingUrl(String fromUrl) {
    	// A null URL or a null set gives false, and this check lets enqueueDownload return early
    	// for a URL that is already being fetched.
    	return (pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl));
	}

    // Broadcast intents
	final void broadcastDownloaded(String fromPath, String toPath) {
		// Every AudioCache broadcast goes through the local broadcast manager with
		// CATEGORY_DEFAULT, so it reaches only receivers in this process that registered a
		// matching action.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", fromPath);
		intent.putExtra("com.mivorio.dev731979.app825638.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev731979.app825638.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev731979.app825638.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev731979.app825638.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev731979.app825638.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromPath, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", fromPath);
		intent.putExtra("com.mivorio.dev731979.app825638.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra and no ERROR_MESSAGE.
		intent.putExtra("com.mivorio.dev731979.app825638.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Puts the message text in ERROR_MESSAGE and the item key or file name in FILE.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev731979.app825638.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev731979.app825638.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * This overload puts the message text itself in the FILE extra and sets no ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev731979.app825638.extra.FILE", errorMessage);

		broadcastManager.sendBroadcast(intent);
	}

	// This starts a save of the current cache map on a service
    final void saveCache(String saveToFilename) {
        // Saves the current map under any name; startSave skips an empty name or a save already
        // running for that name.
        startSave(saveToFilename, cacheMap);
    }

    // Load a new cache map (or refresh the existing one)
    final void loadCache(String loadFromFilename) {
        // Example: while "a" is being saved, loadCache("a") only records pendingLoadFile; when
        // SAVED for "a" arrives, savingFile is cleared and loadCache("a") starts the loader. A
        // name already in loadingFile is ignored.
        if (loadFromFilename != null && loadFromFilename.length() > 0 && !loadFromFilename.equals(loadingFile)) {
            // A load of the file being saved waits; the saver's broadcast starts it.
            if (loadFromFilename.equals(savingFile)) {
                pendingLoadFile = loadFromFilename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev731979.app825638.extra.FILENAME", loadFromFilename);
			// Recorded so the loader receiver accepts results only for this file.
			loadingFile = loadFromFilename;
            startService(intent);

            // Clear any pending load
			if (loadFromFilename.equals(pendingLoadFile))
				pendingLoadFile = "";
        }
    }

	/**
	 * When the name has no registered map, an empty map is registered and becomes current while
	 * its load is started; otherwise the registered map is reused with this service's callbacks.
	 * currentFilename changes only after the map has been chosen.
	 */
	final void setCurrentFile(String filename, boolean replaceExisting) {
		// Create a new map or load the specified one
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.listener = itemListener;
			putCacheMap(filename, cacheMap);
			loadCache(filename);
		} else {
			map.deleteListener = mapDeleteListener;
			map.listener = itemListener;
			if (replaceExisting && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}

		currentFilename = filename;
	}

	/**
	 * Returns true when the URL is already pending, when an existing cached file is reused, or
	 * when the download is handed to FileDownloader. It returns false for a null map, an empty
	 * URL, or when ConnectionCheck reports offline.
	 */
	public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
		// Are we already downloading?
		if (isPendingUrl(url)) {
			// The same URL is never handed to the downloader twice while it is pending.
			return true;
		}

		// The notification is built before any checks, but it is shown only when a download
		// actually starts.
		Notification n = getDownloadNotification()
				.setContentText("")
				.build();

		if (cacheMap != null && url != null && url.length() > 0) {
			// With overwrite false, an entry whose file still exists is marked READY and announced
			// as ALREADY_IN_CACHE, and no download starts.
			if (!overwrite && cacheMap.contains(url)) {
				String path = cacheMap.getPath(url);
				if (new File(path).exists()) {
					cacheMap.setStatus(url, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", url);
					intent.putExtra("com.mivorio.dev731979.app825638.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}

			// Nothing is queued while offline; the item's status is left as it was.
			if (ConnectionCheck.isOnline()) {
				cacheMap.setStatus(url, CacheItem.Status.QUEUED);
				// Create the directory if necessary
				File dir = new File(cacheMap.getCacheDirectory());
				dir.mkdirs();

				// The target path is created and stored in the map first, so the TO_PATH sent to
				// the downloader is read back from the map.
				String path = cacheMap.createTargetPath(url);
				cacheMap.setPath(url, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev731979.app825638.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev731979.app825638.extra.TO_PATH", cacheMap.getPath(url));
				intent.putExtra("com.mivorio.dev731979.app825638.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev731979.app825638.extra.AUTOPLAY", autoplay);
				// Tags the request with the cache it belongs to, so FileDownloaderReceiver can
				// tell whether the cache was switched while it ran.
				intent.putExtra("com.mivorio.dev731979.app825638.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.mivorio.dev731979.app825638.extra.TIMESTAMP", System.currentTimeMillis());
				if (playIntent != null) {
					intent.putExtra("com.mivorio.dev731979.app825638.extra.AUTOPLAY_INTENT", playIntent);
				}
				// The downloader is always told not to overwrite; the overwrite parameter only
				// decides whether the existing-file check above is skipped.
				intent.putExtra("com.mivorio.dev731979.app825638.extra.OVERWRITE", false);

				// Reject HTML responses
				ArrayList<String> badMimes = new ArrayList<>();
				badMimes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev731979.app825638.extra.UNACCEPTABLE_MIME_TYPES", badMimes);

				// Only a download handed to the downloader counts and brings the service to the foreground.
				activeDownloads++;
				// startForeground with the shared notification id comes before the downloader
				// starts; the last terminal broadcast takes the service out of the foreground
				// again.
				startForeground(R.id.audio_download_notification, n);
				startService(intent);
				// The URL is recorded as pending, which blocks duplicate enqueues and lets
				// terminal broadcasts lower activeDownloads.
				addPendingUrl(url);
				return true;
			}
		}

		return false;
	}

    // We listen for item status changes so we can cache change times and broadcast the change
	private AudioCacheApi.AudioCacheListener itemListener = new AudioCacheApi.AudioCacheListener() {
		// Each status change from the current map updates lastChangeTime, which is what makes
		// saveIfChanged write the map, and is broadcast as STATUS_CHANGE before the optional
		// listener is told.
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev731979.app825638.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The status goes out by its enum name, and the item key goes in the FILE extra.
			intent.putExtra("com.mivorio.dev731979.app825638.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev731979.app825638.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

    // Default constructor; starts with an empty cache map
    public AudioCacheService() {
    	// Instance field initialisers run before this body, so mapDeleteListener is already set
    	// here; the item listener is attached in onCreate.
    	cacheMap = new AudioCacheMap(mapDeleteListener);
    }

	@Override
	public IBinder onBind(Intent intent) {
        // Binders get a ServiceBinder wrapping this instance, which gives clients the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Must come first, because the receiver registrations below and all broadcasts use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel that is hidden on the lock screen, with no badge, lights or
            // vibration; the download notification is built for this channel.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replace a missing or shared empty map with a new one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            // The shared EMPTY_MAP is replaced with a fresh map, so attaching this service's
            // listener never touches the shared instance.
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.listener = itemListener;

		// Register our receivers for the broadcasts of the background services
		if (downloaderReceiver == null) {
			// Each receiver is registered only once, guarded by its field, and the saver and
			// loader registrations also reset the in-flight file names.
			IntentFilter filter = new IntentFilter("com.mivorio.dev731979.app825638.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev731979.app825638.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev731979.app825638.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev731979.app825638.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev731979.app825638.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731979.app825638.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev731979.app825638.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731979.app825638.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A fresh registration starts with no save in flight, so the first startSave for any
            // name is accepted.
            savingFile = "";
        }

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731979.app825638.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev731979.app825638.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev731979.app825638.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev731979.app825638.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731979.app825638.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev731979.app825638.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev731979.app825638.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so this instance does not handle that
		// save's result broadcast.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

        // Save any unsaved changes
		saveIfChanged();

        // Stop the map from firing events into this service
        if (cacheMap != null) {
            // The map stays in the static registry after the save, so its callbacks are cleared to
            // stop it calling into this destroyed instance.
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must be non-null; unknown actions fall through and only the return value
        // applies.
        String action = intent.getAction();
		if (action.equals("com.mivorio.dev731979.app825638.AudioCache.action.START")) {

		} else if (action.equals("com.mivorio.dev731979.app825638.AudioCache.action.SAVE_CACHE")) {
            // This just triggers a saver to save the current cache in a new thread
            String saveFilename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
			// SAVE_CACHE with no file name saves under currentFilename when there is one.
			if ((saveFilename == null || saveFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				saveFilename = currentFilename;
			}

			// Does it need to be saved?
			boolean changedOnly = intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
			// save.
			if (!changedOnly || hasChangedSinceSave()) {
				saveCache(saveFilename);
			}
		} else if (action.equals("com.mivorio.dev731979.app825638.AudioCache.action.LOAD_CACHE")) {
            // This just triggers a load of the specified cache
            String loadFilename = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FILENAME");
			if ((loadFilename == null || loadFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				loadFilename = currentFilename;
			}
            loadCache(loadFilename);
        }
        else if (action.equals("com.mivorio.dev731979.app825638.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.mivorio.dev731979.app825638.AudioCache.action.DOWNLOAD")) {
            // We will enqueue the download to a new file downloader instance and add it to the pending list
            String fromPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev731979.app825638.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev731979.app825638.extra.AUTOPLAY_INTENT");

			enqueueDownload(fromPath, overwrite, autoplay, playIntent);
        }
        else if (action.equals("com.mivorio.dev731979.app825638.AudioCache.action.DELETE")) {
            // Delete file and update map
            final String fromPath = intent.getStringExtra("com.mivorio.dev731979.app825638.extra.FROM_URI");
			deleteItem(fromPath);
        }

		// With START_NOT_STICKY, the system does not recreate the service after it is killed
		// unless a new start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent i) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	////////////////////////////////////
	/// AudioCacheApi implementation ///
	////////////////////////////////////

	public final void setItemKeep(String key, boolean keep) {
		// This and the other AudioCacheApi setters do nothing while cacheMap is null, for example
		// after onDestroy.
		if (cacheMap != null) {
			cacheMap.setKeep(key, keep);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final boolean downloadItem(String key) {
		// A plain download: existing files are reused and there is no autoplay.
		return enqueueDownload(key, false, false, null);
	}

	public final boolean deleteItem(final String key) {
		// Returns false while offline even though the delete is local, and also for a null map, an
		// empty key, or a key the map does not hold.
		if (cacheMap != null && key != null && key.length() > 0 && ConnectionCheck.isOnline()) {
			if (cacheMap.contains(key)) {
				final String path = cacheMap.getPath(key);
				if (path != null && path.length() > 0) {
					// An existing file is deleted asynchronously; the map is reset and DELETED is
					// broadcast only once the task reports success.
					if (new File(path).exists()) {
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
							@Override
							public void onComplete(boolean wasDeleted) {
								// The map is read when the delete task finishes, so it changes the
								// map that is current at that moment, if the service still has one.
								if (wasDeleted) {
									if (cacheMap != null) {
										// Clear the keep flag and reset the status
										cacheMap.setKeep(key, false);
										cacheMap.setStatus(key, CacheItem.Status.READY);
									}
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(path);
					} else {
						// Just clear the keep flag and reset the status
						cacheMap.setKeep(key, false);
						// With no file on disk, the keep flag and status are reset at once, and
						// the only broadcast is the status change from the item listener.
						cacheMap.setStatus(key, CacheItem.Status.READY);
					}
				}

				// True whenever the key is in the map, even when its path is empty and nothing
				// changes.
				return true;
			}
		}

		return false;
	}

	public final CacheItem getItem(String key)
	{
		// Without a map an empty CacheItem is returned, never null.
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean isItemDownloaded(String key) {
		return (cacheMap != null) ? cacheMap.isDownloaded(key) : false;
	}

	public final boolean isItemCached(String key) {
		return (cacheMap != null) ? cacheMap.contains(key) : false;
	}

	public final String getItemPath(String key) {
		// Without a map the path is "" rather than null.
		return (cacheMap != null) ? cacheMap.getPath(key) : "";
	}
}
