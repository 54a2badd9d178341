/*
 * Runs AudioCacheService end to end under Robolectric against a local HttpServer, covering
 * downloads, the cache maps that record them and the files that hold those maps. setUp registers a
 * receiver for the cache and loader broadcasts before the service starts, so tests can assert on
 * every broadcast in the order it arrived, and it logs each HTTP request so tests can count them.
 * Two latches let the cancel test stop a response half way and resume it only after cancelling.
 * tearDown releases that response, stops the server and clears downloads and map names so tests do
 * not share state.
 */
package com.nordeto.skilletalbummusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.skilletalbummusic.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven as its clients drive it (its actions through the host, or its methods
 * once bound), against an HTTP server on 127.0.0.1: jobs 11-19, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The action, extra and broadcast prefixes that the service and its loader use.
     */
    private static final String ACTION = "com.nordeto.skilletalbummusic.AudioCache.action.";
    private static final String EXTRA = "com.nordeto.skilletalbummusic.extra.";
    private static final String CACHE = "com.nordeto.skilletalbummusic.AudioCache.broadcast.";
    private static final String LOADER = "com.nordeto.skilletalbummusic.AudioCacheLoader.broadcast.";
    /**
     * Every map file name the tests use; tearDown passes each one to registerCache with null.
     */
    private static final String[] MAP_FILES = { "one", "two", "other.map", "missing.map", "bad.map" };
    /**
     * 150 KiB, larger than the 10000 bytes the held response sends before pausing; each byte is
     * set from its index, so a stored copy can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[150 * 1024];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    /**
     * Synchronized lists, since the server's threads add requests while the test reads them, and
     * got copies received out under the list's lock.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * midBody opens once the held response has sent its first part; release lets that response
     * send the rest.
     */
    private final CountDownLatch midBody = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private ExecutorService executor;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Files left by an earlier test would make a url look cached already.
        clearDownloads();
        // Registered before the service exists, so no broadcast sent during its start is missed.
        listen();

        // Port 0 asks for any free port; url reads back the port that was bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Several threads, so a held response does not block other requests.
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            boolean page = path.endsWith(".html");
            // .html paths answer with a type that carries a parameter, so the refused-type check
            // is exercised; every other path answers as audio.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares the full length, so even the held response announces 153600 bytes.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/hold")) {
                    // holds the body half way until the test has cancelled
                    out.write(AUDIO, 0, 10000);
                    out.flush();
                    midBody.countDown();
                    // Waits at most ten seconds, so a test that never releases cannot hang the
                    // handler.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 10000, AUDIO.length - 10000);
                } else {
                    out.write(AUDIO);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() throws Exception {
        // Releases any held response first so its handler can finish before the server stops.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
        for (String name : MAP_FILES) {
            AudioCacheService.registerCache(name, null);
        }
        clearDownloads();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE" }) {
            filter.addAction(CACHE + name);
        }
        filter.addAction(LOADER + "LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
    }

    private static void clearDownloads() {
        // listFiles returns null when the directory does not exist yet.
        File[] files = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Intent action(String name) {
        return new Intent(ACTION + name, null, Host.app(), AudioCacheService.class);
    }

    private static Intent download(String url) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    private List<Intent> got(String action) {
        // Matches are returned in the order they were received.
        List<Intent> found = new ArrayList<Intent>();
        synchronized (received) {
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    found.add(intent);
                }
            }
        }
        return found;
    }

    private List<String> got(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : got(action)) {
            values.add(intent.getStringExtra(EXTRA + extra));
        }
        return values;
    }

    /**
     * Counts notifications still posted; a download that finished, was cancelled or failed must
     * leave none behind.
     */
    private static int notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private static PendingIntent autoplay(String action) {
        // sent looks the intent up by its action alone.
        return PendingIntent.getBroadcast(Host.app(), 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean sent(String action) {
        // Searches the system broadcasts recorded by the shadow application, not local ones.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static AudioCacheMap readMap(String fileName) throws Exception {
        return AudioCacheLoader.read(Host.app(), fileName);
    }

    private void setCurrentFile(String fileName) {
        // Host.run follows so the switch's work has run before the test looks at the maps.
        service.setCurrentFile(fileName);
        Host.run();
    }

    @Test
    public void downloadStoresEachUrlAndSendsTheAutoplayIntent() throws Exception {
        String a = url("a.mp3");
        String b = url("b.mp3");
        // Started without Host.start, asking for autoplay with an intent to send once the download
        // is done.
        Host.app().startService(download(a).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay("test.PLAY")));
        Host.start(download(b));

        // One request per url: nothing was fetched twice.
        assertEquals(2, requests.size());
        assertTrue(requests.contains("/a.mp3 audio/*"));
        assertEquals(2, got(CACHE + "DOWNLOADED").size());
        for (String url : new String[] { a, b }) {
            assertTrue(service.isCached(url));
            assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
            // The stored file holds the whole body, byte for byte.
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(url)).toPath()));
            assertTrue(got(CACHE + "DOWNLOADED", "TO_PATH").contains(service.getPath(url)));
        }
        assertTrue(sent("test.PLAY"));
        assertEquals(0, notifications());
    }

    @Test
    public void cachedUrlOnDiskIsNotDownloadedAgain() {
        String a = url("a.mp3");
        Host.start(download(a));
        // Same url again: answered from the cache with ALREADY_IN_CACHE and no second request.
        Host.start(download(a));

        assertEquals(1, requests.size());
        assertEquals(Collections.singletonList(service.getPath(a)), got(CACHE + "ALREADY_IN_CACHE", "TO_PATH"));
        // An empty url is refused.
        assertFalse(service.downloadFile(""));
        // nothing is downloading, so nothing holds the download notification
        assertEquals(0, notifications());
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception {
        String held = url("hold.mp3");
        String queued = url("a.mp3");
        // The held url is queued first, so the other url waits behind it.
        assertTrue(service.downloadFile(held));
        assertTrue(service.downloadFile(queued));
        Host.drain();
        // The cancels wait until the held body is half sent, so the running download is cancelled
        // in the middle of its reads.
        assertTrue(midBody.await(10, TimeUnit.SECONDS));
        service.cancelDownload(held);
        service.cancelDownload(queued);
        Host.drain();
        // Lets the held body continue; the download must stop at its next read.
        release.countDown();
        Host.run();

        // The queued url never reaches the server.
        assertEquals(1, requests.size());
        for (String url : new String[] { held, queued }) {
            assertEquals(CacheStatus.CANCELLED, service.getItem(url).status);
            assertFalse(service.isCached(url));
            // No partial file remains for either url.
            assertFalse(new File(service.getPath(url)).exists());
        }
        assertTrue(got(CACHE + "DOWNLOADED").isEmpty());
        assertEquals(0, notifications());
    }

    @Test
    public void deleteRemovesTheFile() {
        String a = url("a.mp3");
        Host.start(download(a));
        String path = service.getPath(a);
        Host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", a));

        assertFalse(new File(path).exists());
        assertEquals(Collections.singletonList(path), got(CACHE + "DELETED", "TO_PATH"));
        assertFalse(service.isCached(a));
        // Deleting returns the item to READY instead of removing it.
        assertEquals(CacheStatus.READY, service.getItem(a).status);
    }

    @Test
    public void savedCacheIsLoadedByANewService() {
        String a = url("a.mp3");
        Host.start(download(a));
        String path = service.getPath(a);
        Host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "one"));
        assertEquals(Collections.singletonList("one"), got(CACHE + "SAVED", "FILENAME"));
        assertEquals(0, notifications());

        // A reset host and a new service, with the receiver registered again, start with an empty
        // cache.
        Host.reset();
        listen();
        AudioCacheService.registerCache("one", null);
        service = Host.service(AudioCacheService.class);
        // The new service knows nothing of the url until the saved map is loaded and made current.
        assertFalse(service.isCached(a));
        Host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "one"));
        assertEquals(Collections.singletonList("one"), got(LOADER + "LOADED", "FILENAME"));
        setCurrentFile("one");

        assertTrue(service.isCached(a));
        assertEquals(path, service.getPath(a));
    }

    @Test
    public void setCurrentFileSavesTheOldFileAndSwitches() throws Exception {
        String a = url("a.mp3");
        setCurrentFile("one");
        // Changes map one and then switches away, which must save it.
        service.setStatus(a, CacheStatus.DOWNLOADED);
        setCurrentFile("two");

        // The saved file one has the status, and the current map two does not.
        assertTrue(readMap("one").isDownloaded(a));
        assertFalse(service.isDownloaded(a));
        setCurrentFile("one");
        assertTrue(service.isDownloaded(a));
    }

    @Test
    public void mergeFileTakesItsItemsDeletesItAndIsNotMergedTwice() throws Exception {
        String a = url("a.mp3");
        String b = url("b.mp3");
        setCurrentFile("one");
        Host.start(download(a));
        // A separate map that names b as stored at a path outside the download directory.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(b, "/music/b.mp3");
        other.setStored(b, true);
        AudioCacheSaver.write(Host.app(), "other.map", other);

        service.mergeFile("other.map");
        Host.run();
        assertTrue(service.isCached(a));
        assertEquals("/music/b.mp3", service.getPath(b));
        // The merged file is deleted once its items are taken.
        assertFalse(Host.app().getFileStreamPath("other.map").exists());

        Host.start(action("SAVE_CACHE"));
        // After a save, file one also holds b.
        assertTrue(readMap("one").isCached(b));
        service.mergeFile("other.map");
        // Merging the same name a second time starts no service at all.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void downloadFinishedAfterSwitchingIsWrittenToItsOwnFile() throws Exception {
        String a = url("a.mp3");
        setCurrentFile("one");
        // The path is read while one is still current, before switching.
        service.enqueueDownload(a, false, true, autoplay("test.PLAY"));
        String path = service.getPath(a);
        // Switches to two while a's download is queued; the result must still be recorded in one.
        setCurrentFile("two");

        assertEquals(Collections.singletonList(a), got(CACHE + "DOWNLOADED", "FROM_URI"));
        assertTrue(new File(path).exists());
        AudioCacheMap one = readMap("one");
        assertTrue(one.isCached(a));
        assertTrue(one.isDownloaded(a));
        assertEquals(path, one.getPath(a));
        // The current map two has no entry for a.
        assertFalse(service.isCached(a));
        assertTrue(sent("test.PLAY"));
        assertEquals(0, notifications());
    }

    @Test
    public void itemQueriesFollowTheSetters() {
        String key = url("x.mp3");
        // An unknown key gives empty defaults rather than null.
        assertEquals("", service.getPath(key));
        assertEquals("", service.getItem(key).key);
        service.setStatus(key, CacheStatus.DOWNLOADED);
        service.setStored(key, true);
        service.setProgress2(key, 40);
        Host.run();

        assertTrue(service.isDownloaded(key));
        // isCached stays false after setStored, since no file was ever downloaded for the key.
        assertFalse(service.isCached(key));
        assertEquals(40, service.getItem(key).progress);
        // Only setStatus broadcasts STATUS_CHANGE: one broadcast, naming the key in FILE.
        assertEquals(Collections.singletonList(key), got(CACHE + "STATUS_CHANGE", "FILE"));
        assertEquals("DOWNLOADED", got(CACHE + "STATUS_CHANGE", "STATUS").get(0));
    }

    @Test
    public void unacceptableTypeEndsAsError() {
        String page = url("page.html");
        Host.start(download(page));

        // The text/html response is refused, leaving an ERROR status and no file.
        assertEquals(CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getPath(page)).exists());
        // The message names the refused type, and FILE names the url.
        assertTrue(got(CACHE + "ERROR", "ERROR_MESSAGE").get(0).contains("text/html"));
        assertEquals(Collections.singletonList(page), got(CACHE + "ERROR", "FILE"));
        assertEquals(0, notifications());
    }

    @Test
    public void mergeKeepsTheLoadedFileOnAConflictAndDeletesTheOther() throws Exception {
        String a = url("a.mp3");
        setCurrentFile("one");
        Host.start(download(a));
        String mine = service.getPath(a);
        // A second, empty file in the download directory, which the other map claims for the same
        // url.
        File theirs = new File(AudioCacheMap.EMPTY.getDirectory(), "theirs.mp3");
        new FileOutputStream(theirs).close();
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(a, theirs.getPath());
        other.setStored(a, true);
        AudioCacheSaver.write(Host.app(), "other.map", other);

        service.mergeFile("other.map");
        Host.run();
        // On a conflict the merged map's path wins, and the file the service had downloaded is
        // deleted and reported as DELETED.
        assertEquals(theirs.getPath(), service.getPath(a));
        assertTrue(theirs.exists());
        assertFalse(new File(mine).exists());
        assertEquals(Collections.singletonList(mine), got(CACHE + "DELETED", "TO_PATH"));
    }

    @Test
    public void onlyAMissingFileIsFlaggedNeverToBeMerged() throws Exception {
        // A missing map file: after the first attempt, asking again starts nothing.
        service.mergeFile("missing.map");
        Host.run();
        service.mergeFile("missing.map");
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        // A file that exists but cannot be parsed.
        try (FileOutputStream out = Host.app().openFileOutput("bad.map", Context.MODE_PRIVATE)) {
            out.write("not a map".getBytes("UTF-8"));
        }
        service.mergeFile("bad.map");
        Host.run();
        // The bad file is not loaded, and it is not flagged either: merging it again starts
        // AudioCacheLoader once more.
        assertTrue(got(CACHE + "LOADED").isEmpty());
        service.mergeFile("bad.map");
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onlyIfChangedSavesAfterAChangeOnly() {
        setCurrentFile("one");
        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing has changed since one became current, so no file is written.
        Host.start(onlyIfChanged);
        assertFalse(Host.app().getFileStreamPath("one").exists());

        // A change makes the next save write the file and clears the change, so the third start
        // writes nothing new.
        service.setStatus(url("a.mp3"), CacheStatus.QUEUED);
        Host.start(onlyIfChanged);
        assertTrue(Host.app().getFileStreamPath("one").exists());
        Host.start(onlyIfChanged);
        assertEquals(1, got(CACHE + "SAVED").size());
    }
}
