/*
 * Keeps the current audio cache map, which maps URL keys to local files, and drives separate
 * downloader, loader, saver and updater services by intent, reacting to their local broadcasts
 * through four inner receivers and re-broadcasting results under its own actions. The receivers
 * and the public methods share state: the current map, its key currentFile, the loadingFile and
 * savingFile guards, pendingUrls and the activeDownloads counter. Each started download moves the
 * service into the foreground and raises the counter. When the counter falls back to zero, the
 * cache is saved if lastChangeTime is newer than lastSaveTime, and foreground mode ends. A static
 * registry maps cache file keys to maps so they can be found by key across the service's lifetime.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager mostly by delegating item queries and updates to the current map.
 * The map-backed methods return an empty value when that map is null, which is the case after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Handles results from AudioCacheLoader in two modes. With EXTRA_MERGE_AND_DELETE, a loaded
	 * map is adopted as current, absorbs the previous data, and its source file is then deleted.
	 * Without it, a load only counts when it is for currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// a cache file has been loaded into its AudioCacheMap
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
							false)) {
						// merge the loaded cache into the current one and
						// delete its file
						boolean merged = false;
						// Loading the current file in merge mode changes nothing: merged stays
						// false and no broadcast is sent.
						if (!file.equals(currentFile)) {
							// The loaded map is looked up in the static registry by its file key;
							// when no map is registered under that key, this branch does nothing.
							AudioCacheMap cache = getCache(file);
							if (cache != null) {
								// Listeners are reattached so status changes and delete results
								// from the adopted map reach this service's broadcasts.
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								// carry the previous data over into the new
								// cache
								if (cache != AudioCacheService.this.cache
										&& AudioCacheService.this.cache != null) {
									cache.merge(AudioCacheService.this.cache);
								}
								AudioCacheService.this.cache = cache;
								// The adopted map is registered under currentFile, not under the
								// loaded file's key, so a lookup by the current key returns the
								// merged map.
								registerCache(currentFile,
										AudioCacheService.this.cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The file is deleted asynchronously, and the
								// callback ignores the result.
								File infoFile = getFileStreamPath(file);
								String filepath = infoFile.getAbsolutePath();
								if (infoFile.exists()) {
									new FileDeleteTask(
											new FileDeleteTask.DeleteCallback() {
												@Override
												public void onResult(
														boolean success) {
												}
											}).execute(filepath);
								}
								// Records the merged file's key as not found in preferences, since
								// its file is being removed.
								markNotFound(AudioCacheService.this, file);
								// the merged cache is no longer needed in the
								// registry
								if (cacheRegistry != null) {
									// The merged-away key is dropped from the registry so a later
									// getCache for it returns null.
									cacheRegistry.remove(file);
								}
								merged = true;
							}
						}
						// Bumping lastChangeTime makes hasChanged true, so the next
						// saveCacheIfChanged writes the merged data.
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					}
					else if (file.equals(currentFile)) {
						// With a registered map this adopts it and merges the previous data in.
						// With no registered map, selectCache creates an empty one and starts
						// another load.
						selectCache(file, true);
						if (file.equals(queuedFile)) {
							queuedFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
						// Clearing loadingFile lets startLoading accept this name again, since
						// startLoading skips a name equal to loadingFile.
						loadingFile = "";
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent
						.getStringExtra(EXTRA_FILENAME);
				// A cancel is relayed only for the load this service is tracking; cancels for
				// other names are dropped.
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			}
			else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals(action)) {
				String file = intent
						.getStringExtra(EXTRA_FILENAME);
				// In merge mode a missing file is recorded silently with no error broadcast.
				// markNotFound ignores a null or empty key.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, file);
				} else if (file != null && file.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent
						.getStringExtra(EXTRA_FILENAME);
				// Merge-mode errors are silent; only an error for the tracked load is broadcast,
				// and it clears loadingFile.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
						false) && file != null
						&& file.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Each of the three outcomes for the tracked savingFile
	 * relays a broadcast, clears savingFile so the same name can be saved again, and then starts
	 * loading queuedFile if it is non-empty.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// cache data have been saved to local storage
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile)) {
					// hasChanged compares lastChangeTime > lastSaveTime. Example: a change at 1000
					// followed by a save finishing at 1500 gives hasChanged false, and a later
					// change at 1600 makes it true again.
					lastSaveTime = System.currentTimeMillis();
					broadcastCacheSaved(file);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent
						.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent
						.getStringExtra(EXTRA_FILENAME);
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which writes downloads into cache files other than
	 * the current one. Only URLs this service counted as pending affect activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra(EXTRA_KEY);
				if (url != null && url.length() > 0) {
					String filepath = intent.getStringExtra(EXTRA_PATH);
					// autoplay flag indicates if track should be played
					// immediately
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent playback = intent
								.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (playback != null) {
							try {
								playback.send();
							} catch (PendingIntent.CanceledException e) {
								// autoplay failed, do nothing
							}
						}
					}
					// A URL this service did not start is only re-broadcast; the counter and the
					// foreground state stay untouched.
					if (isPending(url)) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								// pendingUrls goes back to null when empty; isPending and
								// addPendingUrl both handle null.
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, filepath);
						activeDownloads--;
						// Clamped at zero so extra completions cannot drive the count negative.
						// When the last download finishes, the cache is saved if changed, and
						// stopForeground(true) also removes the progress notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(url, filepath);
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra(EXTRA_KEY);
				if (url != null) {
					if (url.length() > 0) {
						// A cancel or error does the same pending and counter bookkeeping as a
						// completed save, but sends no broadcast.
						if (isPending(url)) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra(EXTRA_KEY);
				if (url != null) {
					if (url.length() > 0) {
						if (isPending(url)) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. isCurrent is true when the download was started for the
	 * current cache file, taken from EXTRA_AUDIO_CACHE_FILENAME. An event updates the current map
	 * when isCurrent is true or the map already holds the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = false;
			String file = intent
					.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if (file != null) {
				isCurrent = file.equals(currentFile);
			}
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrent || cache.hasItem(url)) {
						String filepath = intent
								.getStringExtra(EXTRA_TO_PATH);
						cache.setItemStatus(url,
								CacheItem.Status.DOWNLOADING);
						// Marks the URL pending so its later completion, cancel or error
						// decrements activeDownloads. Re-adding an already pending URL has no
						// effect, because pendingUrls is a set.
						addPendingUrl(url);
						// Re-broadcast under this service's own action so listeners need only the
						// AudioCache actions.
						Intent downloading = new Intent();
						downloading.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra(EXTRA_FROM_URI, url);
						downloading.putExtra(EXTRA_TO_PATH, filepath);
						broadcaster.sendBroadcast(downloading);
					}
				}
			}
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrent || cache.hasItem(url)) {
						String filepath = intent
								.getStringExtra(EXTRA_TO_PATH);
						// Sets the downloaded flag and the DOWNLOADED status; the status change
						// reaches statusListener through the map, which bumps lastChangeTime.
						cache.setDownloaded(url, true);
						cache.setItemStatus(url,
								CacheItem.Status.DOWNLOADED);
						// autoplay flag indicates if track should be played
						// immediately
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent playback = intent
									.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (playback != null) {
								try {
									playback.send();
								} catch (PendingIntent.CanceledException e) {
									// autoplay failed, do nothing
								}
							}
						}
						// decrement is captured before the URL leaves pendingUrls, because the
						// removal would make isPending false.
						boolean decrement = isCurrent || isPending(url);
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, filepath);
						if (decrement) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download started for another cache file is forwarded to AudioCacheUpdater
					// as SET_DOWNLOADED, even when the current map also holds the URL. The
					// updater's outcome then arrives at AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						// a download for another cache file is passed on to
						// the updater so that file is updated
						String filepath = intent.getStringExtra(EXTRA_TO_PATH);
						if (file != null && file.length() > 0 && url != null
								&& url.length() > 0 && filepath != null
								&& filepath.length() > 0) {
							// start with a copy of the original extras, then
							// add the cache file info
							Intent updaterIntent = new Intent(
									"com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							// The original extras are copied first, so the autoplay flag and
							// intent carry over; the explicit puts after it then set the file, key
							// and path.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
									file);
							updaterIntent.putExtra(EXTRA_KEY, url);
							updaterIntent.putExtra(EXTRA_PATH, filepath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

						}
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrent || cache.hasItem(url)) {
						// setProgress takes ints, so both byte counts are narrowed by the casts
						// below, and a missing extra reads as 0.
						long progressBytes = intent.getLongExtra(
								EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(
								EXTRA_TOTAL_BYTES, 0);
						String filepath = intent
								.getStringExtra(EXTRA_TO_PATH);
						// basename keeps the text after the last '/' or, failing that, the last
						// '\\'. Example: "/data/a/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives
						// "b.mp3", "song" stays "song", and a null path gives "".
						String basename = "";
						if (filepath != null) {
							int lastSlashIndex = filepath.lastIndexOf('/');
							if (lastSlashIndex < 0) {
								lastSlashIndex = filepath.lastIndexOf('\\');
							}
							if (lastSlashIndex >= 0) {
								basename = filepath.substring(lastSlashIndex + 1);
							} else {
								basename = filepath;
							}
						}
						// The shared builder and notification id let each progress event update
						// the foreground notification in place.
						Notification notification = getNotificationBuilder()
								.setContentText(basename)
								.setProgress((int) totalBytes,
										(int) progressBytes, false).build();
						notificationManager.notify(
								R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrent || cache.hasItem(url)) {
						cache.setItemStatus(url,
								CacheItem.Status.CANCELLED);
						// Counted and ended like a completion, but the status becomes CANCELLED
						// and nothing is broadcast.
						if (isCurrent || isPending(url)) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrent || cache.hasItem(url)) {
						cache.setItemStatus(url,
								CacheItem.Status.ERROR);
						String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// The downloader's message is relayed with the URL when present; otherwise
						// a generic error with an empty file is sent.
						if (error != null && error.length() > 0) {
							broadcastErrorMessage(url, error);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(url)) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Actions this service sends through LocalBroadcastManager, so only receivers in this app see
	 * them.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast.CANCELLED";

	public static final String BROADCAST_DELETED = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast.DELETED";

	public static final String BROADCAST_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast.DOWNLOADED";

	// notification of the status of the download process
	public static final String BROADCAST_DOWNLOADING = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast.DOWNLOADING";

	public static final String BROADCAST_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast.SAVED";

	public static final String BROADCAST_STATUS_CHANGE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Actions handled by onStartCommand.
	 */
	public static final String ACTION_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.action.DELETE";
	public static final String ACTION_DOWNLOAD = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.action.DOWNLOAD";

	public static final String ACTION_LOAD_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_SAVE_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_SET_ITEM = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.action.SET_ITEM";

	public static final String ACTION_START = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.action.START";

	/**
	 * Extra keys shared by this service and the downloader, loader, saver and updater services.
	 */
	static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.FILENAME";
	static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.STATUS";
	static final String EXTRA_FILE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.FILE";
	static final String EXTRA_FROM_URI = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.TO_PATH";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.KEY";
	static final String EXTRA_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.PATH";
	static final String EXTRA_AUTOPLAY = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.AUTOPLAY_INTENT";
	static final String EXTRA_ACCEPT_HEADER = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.ACCEPT_HEADER";
	static final String EXTRA_TIMESTAMP = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.TIMESTAMP";
	static final String EXTRA_OVERWRITE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.OVERWRITE";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_ERROR_MESSAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.ERROR_MESSAGE";
	static final String EXTRA_ONLY_IF_CHANGED = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.ONLY_IF_CHANGED";
	static final String EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.MERGE_AND_DELETE";
	static final String EXTRA_PROGRESS_BYTES = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.extra.TOTAL_BYTES";

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	// number of foreground downloads started and not yet finished
	private int activeDownloads;
	/**
	 * URLs whose download this service counts in activeDownloads; null when there are none.
	 */
	private Set<String> pendingUrls;
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Static, so it is shared by all service instances and outlives onDestroy; created lazily as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * ConcurrentHashMap rejects null values, so a null cache removes the key instead. A null or
	 * empty key is ignored.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cache != null) {
				cacheRegistry.put(key, cache);
			} else {
				cacheRegistry.remove(key);
			}
		}
	}

	/**
	 * Writes "notfound_" + key = true to the preferences named by CLASS_IDENTIFIER. apply() writes
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			// remember keys whose cache file was not found
			SharedPreferences prefs = context.getSharedPreferences(
					CLASS_IDENTIFIER, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + key,
							true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Built once and reused. The "audio_cache" channel id matches the channel created in onCreate
	 * on Android O and later, and setOnlyAlertOnce keeps progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(
							getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	private static final String CLASS_IDENTIFIER = "AudioCacheService";
	/**
	 * Set in onCreate; every broadcast and receiver registration goes through it.
	 */
	LocalBroadcastManager broadcaster;

	// key of the cache file currently in use
	String currentFile = "";
	private AudioCacheManager.StatusChangeListener externalListener;
	// cache file currently being loaded
	private String loadingFile;
	private String queuedFile = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private NotificationManager notificationManager;
	// builder for the download progress notification
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Each status change bumps lastChangeTime so hasChanged turns true. It then broadcasts the
	 * status name and key, and forwards them to externalListener when that is set.
	 */
	private AudioCacheManager.StatusChangeListener statusListener = new AudioCacheManager.StatusChangeListener() {
		@Override
		public void onStatusChanged(String key,
				CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent statusChange = new Intent();
			statusChange.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			statusChange.addCategory(Intent.CATEGORY_DEFAULT);
			statusChange.putExtra(
					EXTRA_STATUS,
					status.name());
			statusChange.putExtra(
					EXTRA_FILE, key);
			broadcaster.sendBroadcast(statusChange);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	private long lastChangeTime;
	private long lastSaveTime;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Name of the save in progress, or ""; startSaving refuses to start a second save of the same
	 * name.
	 */
	private String savingFile;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Reports a map's delete results: success is broadcast as DELETED, and failure as an error
	 * carrying the key and a message that names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteFinished(String key, String filepath,
				boolean success) {
			if (success) {
				broadcastDeleted(key, filepath);
			}
			else {
				broadcastErrorMessage(
						key,
						getString(R.string.unable_to_delete_file,
								filepath));
			}
		}
	};

	/**
	 * Created with the service object; onCreate keeps it unless it is null or AudioCacheMap.EMPTY,
	 * then attaches statusListener.
	 */
	AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	/**
	 * download returns early for a pending URL, so each URL adds to activeDownloads only once
	 * while pending.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<String>();
		}
		pendingUrls.add(url);
	}

	private void broadcastAlreadyInCache(String url, String filepath) {
		Intent alreadyInCache = new Intent();
		alreadyInCache
				.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyInCache.putExtra(EXTRA_FROM_URI, url);
		alreadyInCache.putExtra(EXTRA_TO_PATH, filepath);
		broadcaster.sendBroadcast(alreadyInCache);
	}

	private void broadcastCacheSaved(String filename) {
		Intent resulted = new Intent();
		resulted.setAction(AudioCacheService.BROADCAST_SAVED);
		resulted.addCategory(Intent.CATEGORY_DEFAULT);
		resulted.putExtra(
				EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(resulted);
	}

	final void broadcastCancelled(String filename) {
		Intent cancelled = new Intent();
		cancelled.setAction(AudioCacheService.BROADCAST_CANCELLED);
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled
				.putExtra(
						EXTRA_FILENAME,
						filename);
		broadcaster.sendBroadcast(cancelled);
	}

	final void broadcastDeleted(String url, String filepath) {
		Intent deleted = new Intent();
		deleted.setAction(AudioCacheService.BROADCAST_DELETED);
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra(EXTRA_FROM_URI, url);
		deleted.putExtra(EXTRA_TO_PATH, filepath);
		broadcaster.sendBroadcast(deleted);
	}

	final void broadcastDownloaded(String url, String filepath) {
		Intent downloaded = new Intent();
		downloaded.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(EXTRA_FROM_URI, url);
		downloaded.putExtra(EXTRA_TO_PATH, filepath);
		broadcaster.sendBroadcast(downloaded);
	}

	/**
	 * Sends an error broadcast with an empty file name.
	 */
	final void broadcastError() {
		Intent error = new Intent();
		error.setAction(AudioCacheService.BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_FILE, "");
		broadcaster.sendBroadcast(error);
	}

	/**
	 * Callers pass a URL as file; the message goes under EXTRA_ERROR_MESSAGE and the URL under
	 * EXTRA_FILE.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent error = new Intent();
		error.setAction(AudioCacheService.BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		error.putExtra(EXTRA_FILE, file);
		broadcaster.sendBroadcast(error);
	}

	final void broadcastLoaded(String filename) {
		Intent loaded = new Intent();
		loaded.setAction(AudioCacheService.BROADCAST_LOADED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra(
				EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(loaded);
	}

	public String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	/**
	 * Returns null when the key is null or empty, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String key) {
		if (key != null && key.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(key);
		}
		return null;
	}

	/**
	 * Strictly greater, so equal timestamps count as saved.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * return true if the key is in the current cache map
	 *
	 * @param key
	 * @return
	 */
	public boolean hasItem(String key) {
		if (cache != null) {
			return cache.hasItem(key);
		}
		return false;
	}

	final boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Saves under currentFile; startSaving ignores an empty name, so nothing is saved before a
	 * cache is selected.
	 */
	private void saveCacheIfChanged() {
		if (hasChanged()) {
			saveCache(currentFile);
		}
	}

	/**
	 * The saver intent carries only the file name, so startSaving first registers the map under
	 * that name in the static registry.
	 */
	void saveCache(String filename) {
		startSaving(filename, cache);
	}

	@Override
	public void setItemProgress(String key, int progress) {
		if (cache != null) {
			cache.setItemProgress(key, progress);
		}
	}

	@Override
	public void setItemState(String key, int state, CacheItem.Status status) {
		if (cache != null) {
			cache.setItemState(key, state, status);
		}
	}

	@Override
	public void setItemStatus(String key, CacheItem.Status status) {
		if (cache != null) {
			cache.setItemStatus(key, status);
		}
	}

	/**
	 * Makes file current. An unknown key gets a fresh empty map that is registered and filled by
	 * an asynchronous load. A known map only gets its listeners reattached and, with
	 * mergePrevious, the previous map's data merged in.
	 */
	final void selectCache(String file, boolean mergePrevious) {
		AudioCacheMap selectedCache = getCache(file);
		if (selectedCache == null) {
			// This branch drops the previous map without merging, whatever mergePrevious says.
			selectedCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache = selectedCache;
			cache.statusListener = statusListener;
			// The empty map is registered under file before the load is started.
			registerCache(file, cache);
			startLoading(file);
		} else {
			selectedCache.deleteListener = deleteListener;
			selectedCache.statusListener = statusListener;
			// carry the previous cache's data over (if available)
			if (mergePrevious && cache != null && selectedCache != cache) {
				selectedCache.merge(cache);
			}
			cache = selectedCache;
		}
		// currentFile is set last in both branches, after the map has been swapped.
		currentFile = file;
	}

	/**
	 * Returns true when the URL is already pending, when a download was started, or when a usable
	 * local copy exists. Returns false for a null map, an empty URL, or no network.
	 */
	@Override
	public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(url)) {
			return true;
		}
		if (cache != null && url != null && url.length() > 0) {
			// Downloads again when overwrite is set, when no local copy is recorded, or when the
			// recorded path is missing on disk.
			if (overwrite || !cache.hasLocalCopy(url)
					|| !new File(cache.getLocalPath(url))
					.exists()) {
				if (NetworkChecker.isAvailable()) {
					cache.setItemStatus(url, CacheItem.Status.QUEUED);
					new File(cache.getDirectory()).mkdirs();
					// The destination name is stored in the map first, so getLocalPath returns the
					// path passed as EXTRA_TO_PATH.
					String destFilename = cache.createFilename(url);
					cache.setFilename(url, destFilename);
					Intent downloader = new Intent(this,
							FileDownloader.class);
					downloader.putExtra(EXTRA_FROM_URI, url);
					downloader.putExtra(EXTRA_TO_PATH,
							cache.getLocalPath(url));
					downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
					// Tags the download with the current cache file so FileDownloaderReceiver can
					// tell later whether it still belongs to the current map.
					downloader.putExtra(
							EXTRA_AUDIO_CACHE_FILENAME,
							currentFile);
					downloader.putExtra(EXTRA_TIMESTAMP,
							System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloader.putExtra(EXTRA_AUTOPLAY_INTENT,
								autoplayIntent);
					}
					downloader.putExtra(EXTRA_OVERWRITE, false);
					// text/html responses are listed as unacceptable to the downloader.
					ArrayList<String> badMimes = new ArrayList<String>();
					badMimes.add("text/html");
					downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimes);
					// The foreground notification and the counter increment come before
					// startService, so the service is in the foreground while the download runs.
					Notification notification = getNotificationBuilder().setContentText("").build();
					startDownloadNotification(notification);
					startService(downloader);
					addPendingUrl(url);
					return true;
				}
			} else {
				// Already cached: the status becomes READY and ALREADY_IN_CACHE is broadcast,
				// without entering the foreground.
				String filename = cache.getLocalPath(url);
				cache.setItemStatus(url, CacheItem.Status.READY);
				broadcastAlreadyInCache(url, filename);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean enqueueDownload(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Returns true once a local copy is recorded, before the asynchronous delete ends; the outcome
	 * arrives as a DELETED or ERROR broadcast. Returns false with no network or no local copy.
	 */
	@Override
	public boolean deleteCachedFile(String file) {
		if (cache != null && file != null && file.length() > 0) {
			if (NetworkChecker.isAvailable()) {
				if (cache.hasLocalCopy(file)) {
					final String filepath = cache.getLocalPath(file);
					if (filepath != null && filepath.length() > 0) {
						final String cacheKey = file;
						if (new File(filepath).exists()) {
							// Only a successful delete clears the downloaded flag and resets the
							// status to READY.
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										cache.setDownloaded(cacheKey, false);
										cache.setItemStatus(
												cacheKey,
												CacheItem.Status.READY);
										broadcastDeleted(cacheKey, filepath);
									}
									else {
										broadcastErrorMessage(
												cacheKey,
												getString(R.string.unable_to_delete_file,
														filepath));
									}
								}
							}).execute(filepath);
						} else {
							// A recorded file that is already gone from disk just has its flags
							// reset, with no broadcast.
							cache.setDownloaded(cacheKey, false);
							cache.setItemStatus(cacheKey,
									CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getLocalPath(String file) {
		if (cache != null) {
			return cache.getLocalPath(file);
		}
		return "";
	}

	@Override
	public String getItemName(String file) {
		if (cache != null) {
			return cache.getItemName(file);
		}
		return "";
	}

	@Override
	public CacheItem getCacheItem(String file) {
		if (cache != null) {
			return cache.getItem(file);
		}
		// Without a map this returns CacheItem.empty() rather than null.
		return CacheItem.empty();
	}

	@Override
	public boolean hasLocalCopy(String file) {
		if (cache != null) {
			return cache.hasLocalCopy(file);
		}
		return false;
	}

	/**
	 * Sets the map's downloaded flag for key directly.
	 */
	public void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setDownloaded(key, flag);
		}
	}

	/**
	 * A name equal to loadingFile is skipped, so repeated requests do not start duplicate loads.
	 * loadingFile is set before the loader starts so the loader receiver can match its results.
	 */
	final void startLoading(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFile)) {
				Intent loader = new Intent(this,
						AudioCacheLoader.class);
				loader.putExtra(
						EXTRA_FILENAME,
						filename);
				loadingFile = filename;
				startService(loader);
				// a queued file is loading now and no longer queued
				if (filename.equals(queuedFile)) {
					queuedFile = "";
				}
			}
		}
	}

	/**
	 * Same guard as loading, keyed on savingFile; the saver is started as a foreground service.
	 */
	private void startSaving(String file, AudioCacheMap cache) {
		if (file != null && file.length() > 0 && cache != null
				&& !file.equals(savingFile)) {
			Intent saver = new Intent(this, AudioCacheSaver.class);
			registerCache(file, cache);
			saver.putExtra(
					EXTRA_FILENAME,
					file);
			savingFile = file;
			ContextCompat.startForegroundService(this, saver);
		}
	}

	/**
	 * Uses the same notification id as the progress updates, so they replace this notification.
	 */
	private void startDownloadNotification(Notification notification) {
		// each started download keeps the service in the foreground
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients that bind get a LocalBinder wrapping this instance.
		return new LocalBinder<>(this);
	}

	/**
	 * Creates the notification channel on Android O and later, before any download notification
	 * can use it. Receivers are registered only when absent, and the loading and saving guards are
	 * reset to "".
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// create a cache if none exists
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(
					"com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, saverFilter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheLoader.broadcast.LOADED");
			loaderFilter
					.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter
					.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(
					"com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are unregistered first, so no late result touches state. A save is then started if
	 * anything changed, but its SAVED result is no longer observed by this instance.
	 */
	@Override
	public void onDestroy() {

		// unregister receivers listening to other services
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCacheIfChanged();

		// detach the listeners so neither the cache nor the maps registered earlier refer to
		// this service
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		if (cacheRegistry != null) {
			for (AudioCacheMap registered : cacheRegistry.values()) {
				registered.statusListener = null;
				registered.deleteListener = null;
			}
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action; ACTION_START and ACTION_SET_ITEM only start the service.
	 * Save and load fall back to currentFile when no name is given. START_NOT_STICKY means the
	 * system does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction = intent.getAction();
		if (intentAction.equals(ACTION_START)) {
			// nothing to do
		} else if (intentAction.equals(ACTION_SAVE_CACHE)) {
			String file = intent
					.getStringExtra(EXTRA_FILENAME);
			if ((file == null || file.length() == 0) && currentFile != null
					&& currentFile.length() > 0) {
				file = currentFile;
			}
			// With EXTRA_ONLY_IF_CHANGED set, the save happens only when hasChanged is true;
			// without it, the save always happens.
			if (!intent
					.getBooleanExtra(
							EXTRA_ONLY_IF_CHANGED,
							false) || hasChanged()) {
				saveCache(file);
			}
		} else if (intentAction.equals(ACTION_LOAD_CACHE)) {
			String file = intent
					.getStringExtra(EXTRA_FILENAME);
			if ((file == null || file.length() == 0) && currentFile != null
					&& currentFile.length() > 0) {
				file = currentFile;
			}
			startLoading(file);
		} else if (intentAction.equals(ACTION_SET_ITEM)) {
			// nothing to do
		}
		else if (intentAction.equals(ACTION_DOWNLOAD)) {
			download(
					intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE,
							false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY,
							false),
					intent
							.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} else if (intentAction.equals(ACTION_DELETE)) {
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Return true to have the service's onRebind(Intent) method called
		// when new clients bind to it.
		return true;
	}

}
