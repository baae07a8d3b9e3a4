package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The fixed body served for /sound.wav. Tests compare the cached file's contents against it.
     */
    private static final byte[] SOUND = "RIFF....WAVEfmt sound bytes".getBytes();
    /**
     * Filled by the receiver in arrival order. Some tests clear it so that only later broadcasts
     * are looked up.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    /**
     * The Accept header of the most recent request for /sound.wav, so a test can check what the
     * downloader asked for.
     */
    private String acceptHeader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Every helper service built by runStartedService(), each destroyed in tearDown().
     */
    private final List<ServiceController<?>> helpers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the header before replying, so it is set by the time the download finishes.
        server.createContext("/sound.wav", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/wav", SOUND);
        });
        // Serves a non-audio type, so the download is refused and the error message names
        // text/html.
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
        final IntentFilter filter = new IntentFilter();
        // Actions are the cache's broadcast prefix plus each name; broadcast() matches on the same
        // suffix.
        for (String name : new String[] {"ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Makes AsyncTasks run on the calling thread, so background steps finish before the
        // assertions that follow.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Binding gives the service object itself, so tests can call its methods directly.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(null)).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        for (ServiceController<?> helper : helpers) {
            helper.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Sends the exact body length with status 200. Closing the body stream through
     * try-with-resources ends the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Delivers the intent as a start command, then runs the work the service posted to the main
     * thread.
     */
    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service that another one started, as the host would, on this thread. */
    private Intent runStartedService() throws Exception {
        // getNextStartedService() removes the intent from the queue, so each call handles the next
        // started service in order. A component that is not an AudioCacheHelperService fails at
        // asSubclass.
        final Intent intent = shadowOf(app).getNextStartedService();
        final ServiceController<? extends AudioCacheHelperService> helper = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AudioCacheHelperService.class), intent).create();
        helpers.add(helper);
        // Called directly on this thread in place of the host's worker thread.
        helper.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /**
     * Returns the first matching broadcast in arrival order, or null when none arrived.
     */
    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Also checks that the download request started a FileDownloader, and runs it to completion.
     */
    private String download(String path) throws Exception {
        final String url = url(path);
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        assertEquals(FileDownloader.class.getName(), runStartedService().getComponent().getClassName());
        return url;
    }

    @Test
    public void downloadsASoundAndSendsItsAutoplayIntent() throws Exception {
        // The test expects this intent to be the first broadcast the app sends once the download
        // is done.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        final String url = url("/sound.wav");
        assertTrue(service.download(url, false, true, autoplay));
        runStartedService();
        // The downloader asks only for audio.
        assertEquals("audio/*", acceptHeader);
        assertEquals(url, broadcast("DOWNLOADING").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        final Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(service.getLocalPath(url), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.hasLocalCopy(url));
        assertEquals(new String(SOUND), new String(Files.readAllBytes(new File(service.getLocalPath(url)).toPath())));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once no download is left, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedSoundIsNotDownloadedAgain() throws Exception {
        final String url = download("/sound.wav");
        broadcasts.clear();
        // A cache hit still returns true. It broadcasts ALREADY_IN_CACHE with the existing path
        // and starts no service.
        assertTrue(service.enqueueDownload(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getLocalPath(url), broadcast("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        // a request that downloads nothing leaves no download counted
        download("/sound.wav?again");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportTheirMessage() throws Exception {
        // No context is registered for this path, so the server answers 404, and the error message
        // carries that code.
        final String missing = download("/missing.wav");
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        assertTrue(broadcast("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(missing, broadcast("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
        broadcasts.clear();
        final String page = download("/page.html");
        // An HTML reply is rejected by its content type and leaves no local copy.
        assertTrue(broadcast("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(service.hasLocalCopy(page));
    }

    @Test
    public void withoutNetworkNothingIsDownloaded() {
        // With no active network, download() returns false and starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/sound.wav"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aStoppedDownloadIsCancelled() throws Exception {
        final String url = url("/sound.wav");
        service.enqueueDownload(url);
        final Intent intent = shadowOf(app).getNextStartedService();
        // The downloader is destroyed before it handles its intent, so it runs as a stopped
        // service. The item ends CANCELLED and no file is left.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().destroy().get();
        downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getLocalPath(url)).exists());
    }

    @Test
    public void deletesACachedCopy() throws Exception {
        final String url = download("/sound.wav");
        final String path = service.getLocalPath(url);
        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        assertEquals(path, broadcast("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.hasLocalCopy(url));
    }

    @Test
    public void savesAndLoadsTheCache() throws Exception {
        final String url = download("/sound.wav");
        // The save runs in an AudioCacheSaver and writes a file named by EXTRA_FILENAME among the
        // app's files.
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved"));
        assertEquals(AudioCacheSaver.class.getName(), runStartedService().getComponent().getClassName());
        assertEquals("saved", broadcast("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("saved").exists());

        AudioCacheService.registerCache("saved", null);
        // Selecting a cache clears what the service knows until the started load runs.
        service.selectCache("saved", false);
        assertFalse(service.hasLocalCopy(url));
        runStartedService();
        assertEquals("saved", broadcast("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.hasLocalCopy(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        // Each loaded item is announced as DOWNLOADED, with the same local path as before.
        assertEquals(broadcast("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH), service.getLocalPath(url));
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        // Selecting a cache whose file does not exist ends in ERROR and sends no LOADED.
        service.selectCache("missing", false);
        runStartedService();
        assertNotNull(broadcast("ERROR"));
        assertNull(broadcast("LOADED"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        final String url = download("/sound.wav");
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "old"));
        runStartedService();
        AudioCacheService.registerCache("old", null);
        // Loading "current", which has no file, leaves the URL unknown. The merge below adds the
        // items from "old" and then deletes that file.
        service.selectCache("current", false);
        runStartedService();
        assertFalse(service.hasItem(url));
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "old")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        runStartedService();
        assertTrue(service.hasLocalCopy(url));
        assertFalse(app.getFileStreamPath("old").exists());
        assertEquals("old", broadcast("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.selectCache("first", false);
        // Takes the load of "first" off the queue without running it.
        shadowOf(app).getNextStartedService(); // the load of "first", which has no file yet
        final String url = url("/sound.wav");
        service.enqueueDownload(url);
        service.selectCache("second", false);
        // The download ends after "second" became current, so the service records it in "first"
        // through an updater with the SET_DOWNLOADED action, not in the current cache.
        runStartedService(); // the download, which ends after "second" became current
        shadowOf(app).getNextStartedService(); // the load of "second"
        final Intent updater = runStartedService();
        assertEquals("com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheUpdater.action.SET_DOWNLOADED", updater.getAction());
        assertEquals(url, broadcast("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A save of the current cache starts only after no download is left.
        runStartedService(); // the save of "second", once no download is left
        AudioCacheService.registerCache("first", null);
        // Reselecting "first" and loading it shows that the updater stored the download there.
        service.selectCache("first", false);
        runStartedService();
        assertTrue(service.hasLocalCopy(url));
    }

    @Test
    public void statusChangesAreBroadcast() {
        // Only the status changes broadcast: QUEUED and then DOWNLOADING make two broadcasts,
        // while the progress update makes none but is still stored.
        service.setItemStatus("key", CacheItem.Status.QUEUED);
        service.setItemState("key", 2, CacheItem.Status.DOWNLOADING);
        service.setItemProgress("key", 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.size());
        assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("key", broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(2, service.getCacheItem("key").state);
        assertEquals(50, service.getCacheItem("key").progress);
    }

    @Test
    public void aFullMapDropsItsOldestItemAndItsFile() throws Exception {
        // Two items, "oldest" and "stuck", come first. Then getDefaultCacheSize() more keys are
        // added, so the map holds two more entries than that size. "stuck" names a directory that
        // still holds a file, so File.delete() cannot remove it.
        final File directory = new File(service.getCacheDirectory());
        directory.mkdirs();
        final File removable = File.createTempFile("oldest", ".wav", directory);
        final File stuck = Files.createTempDirectory(directory.toPath(), "stuck").toFile();
        new File(stuck, "inside").createNewFile();
        service.cache.setFilename("oldest", removable.getName());
        service.cache.setFilename("stuck", stuck.getName());
        service.setItemFlag("oldest", true);
        service.setItemFlag("stuck", true);
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.cache.setFilename("key" + i, "");
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The oldest item's file is deleted and announced with DELETED, and the item leaves the
        // map.
        assertFalse(removable.exists());
        assertEquals("oldest", broadcast("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Failing to delete the non-empty directory is reported as ERROR with the
        // unable_to_delete_file text for its path.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                broadcast("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertFalse(service.hasItem("oldest"));
    }
}
