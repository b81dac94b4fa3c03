/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server on a free loopback
 * port, which answers each path with the text "lecture " plus that path, typed as HTML for .html
 * paths and as MPEG audio otherwise. The tests bind the service through ServiceHost and pick a
 * cache file with switchTo. They then download, cancel, delete, save or merge, and check three
 * things: the local broadcasts recorded in events and broadcasts, the item status, and the files
 * on disk. Paths under /slow stop after ten bytes until the release latch opens, which holds a
 * download in DOWNLOADING so that cancelling and switching files can be tested mid-transfer.
 */
package com.jalrorex.eltohamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrorex.eltohamy.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the service's action, extra and broadcast names; the receiver strips P +
     * "AudioCache.broadcast." from each action to get the short event name stored in events.
     */
    private static final String P = "com.example.player.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * One entry per received broadcast: the action suffix, followed by the STATUS extra or, if
     * there is none, the FILENAME extra, e.g. "STATUS_CHANGE QUEUED" or "SAVED series".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The received intents in the same order as events, so a test can read further extras by
     * index.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Accept header of each request the server receives; synchronized because the server's handler
     * threads add to it while the test thread reads it.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Stays closed until a test or tearDown counts it down; /slow responses wait on it after their
     * first ten bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Value of java.io.tmpdir before setUp changed it, put back in tearDown.
     */
    private String tmpdir;
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Android points java.io.tmpdir at the app's cache directory.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system choose a free port; url() reads the chosen one back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A cached pool gives waiting exchanges their own threads, so a /slow response blocked on
        // the latch does not hold up other requests such as the queued download in
        // cancellingAQueuedDownloadReportsNoError.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("lecture " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first ten bytes are flushed at once, so for /slow paths the service already
                // has a partly written file while the handler waits;
                // cancelStopsTheRunningDownloadAndDropsItsFile waits for that file to exist.
                out.write(body, 0, 10);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await();
                }
                out.write(body, 10, body.length - 10);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so an interrupted wait is
                // rethrown as one.
                throw new IOException(e);
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Intents that carry Intent.CATEGORY_DEFAULT still match, because the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : Arrays.asList("STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED", "DOWNLOADING",
                "DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "AudioCache.broadcast.").length());
                // When both extras are present, STATUS is recorded and FILENAME is ignored.
                String detail = intent.hasExtra(P + "extra.STATUS") ? intent.getStringExtra(P + "extra.STATUS")
                        : intent.getStringExtra(P + "extra.FILENAME");
                events.add(detail == null ? action : action + " " + detail);
                broadcasts.add(intent);
            }
        }, filter);

        // The service class is handed to the host before binding; host.step() at the end of setUp
        // lets the connection callback set cache before any test uses it.
        host.service(AudioCacheService.class);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose getService returns the service instance, so
                // tests call its methods directly.
                cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.step();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Switches the service to the named cache file and lets the host run what the switch started.
     * It then clears both recordings, so a test sees only the broadcasts caused by its own steps.
     */
    private void switchTo(String filename) {
        cache.switchFile(filename);
        host.run();
        events.clear();
        broadcasts.clear();
    }

    /**
     * Starts the service with AudioCache.action.<action> and a single string extra named
     * extra.<extra>, e.g. start("DELETE", "FROM_URI", uri).
     */
    private void start(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    private static String content(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadActionFetchesTheFileWithItsAcceptHeaderAndStartsAutoplay() throws IOException {
        switchTo("series");
        String uri = url("/audio/one.mp3");
        // An activity PendingIntent; when the service sends it, Robolectric records a started
        // activity with action test.PLAY, which is checked at the end.
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.run();

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED series"), events);
        // broadcasts.get(4) is the DOWNLOADED broadcast, the fifth recorded event, which carries
        // both the source URI and the cache path it was written to.
        assertEquals(uri, broadcasts.get(4).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(cache.getFilePath(uri), broadcasts.get(4).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, cache.getItem(uri).status);
        assertEquals("lecture /audio/one.mp3", content(cache.getItemPath(uri)));
        assertEquals(Collections.singletonList("audio/*"), accepts);
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
        // Once the download is done the service is no longer in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void fileAlreadyInTheCacheIsNotFetchedAgain() {
        switchTo("series");
        String uri = url("/audio/two.mp3");
        assertTrue(cache.downloadFile(uri));
        host.run();
        events.clear();

        // The second request finds the item already DOWNLOADED: it still returns true but only
        // sends READY and ALREADY_IN_CACHE, and accepts keeps a single entry because nothing was
        // fetched again.
        assertTrue(cache.downloadFile(uri));
        host.run();
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
        assertEquals(1, accepts.size());
        assertTrue(cache.isDownloaded(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeAndUnreachableUrlEndInError() throws IOException {
        switchTo("series");
        String page = url("/page.html");
        int closedPort;
        // Binding port 0 and closing the socket straight away yields a loopback port with nothing
        // listening, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/three.mp3";
        // Both downloads are queued before the host runs, so they are processed in this order.
        cache.downloadFile(page);
        cache.downloadFile(unreachable);
        host.run();

        for (String uri : Arrays.asList(page, unreachable)) {
            assertEquals(CacheItemStatus.ERROR, cache.getItem(uri).status);
            assertFalse(cache.isDownloaded(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertTrue(events.contains("ERROR"));
        List<String> messages = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("ERROR")) {
                messages.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        assertEquals(2, messages.size());
        // The first ERROR comes from the HTML page, refused for its content type, so its message
        // must name text/html.
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        // The connection failure is only required to give some non-empty message.
        assertFalse(messages.get(1).isEmpty());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsItsFile() throws InterruptedException {
        switchTo("series");
        String uri = url("/slow/four.mp3");
        cache.downloadFile(uri);
        File file = new File(cache.getFilePath(uri));
        // Waiting for both the file and the DOWNLOADING status makes sure the first ten bytes were
        // written before the cancel.
        host.runUntil(() -> file.exists() && cache.getItem(uri).status == CacheItemStatus.DOWNLOADING);

        cache.cancelDownload(uri);
        // One step is enough for the status to become CANCELLED while the server still holds back
        // the rest of the body.
        host.step();
        assertEquals(CacheItemStatus.CANCELLED, cache.getItem(uri).status);
        // Opening the latch lets the blocked transfer return, after which the partial file must
        // disappear.
        release.countDown();
        host.runUntil(() -> !file.exists());
        host.run();

        // No DOWNLOADED or ERROR event follows the cancel, and the map is still saved.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE CANCELLED", "SAVED series"), events);
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void cancelWithoutExtrasStopsTheRunningDownload() throws InterruptedException {
        switchTo("series");
        String uri = url("/slow/nine.mp3");
        cache.downloadFile(uri);
        host.runUntil(() -> cache.getItem(uri).status == CacheItemStatus.DOWNLOADING);
        // A FileDownloader cancel intent with no URI extra still stops the download that is
        // running.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL).setClass(app, FileDownloader.class));
        host.step();
        assertEquals(CacheItemStatus.CANCELLED, cache.getItem(uri).status);
        release.countDown();
        host.runUntil(() -> !new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancellingAQueuedDownloadReportsNoError() throws InterruptedException {
        switchTo("series");
        String slow = url("/slow/ten.mp3");
        String queued = url("/audio/eleven.mp3");
        cache.downloadFile(slow);
        cache.downloadFile(queued);
        host.runUntil(() -> cache.getItem(slow).status == CacheItemStatus.DOWNLOADING);
        // eleven is still queued behind the blocked ten when it is cancelled; ten must still
        // finish, and no ERROR broadcast or ERROR status may result.
        cache.cancelDownload(queued);
        release.countDown();
        host.run();
        assertTrue(cache.isDownloaded(slow));
        assertFalse(events.toString(), events.toString().contains("ERROR"));
        assertFalse(cache.getItem(queued).status == CacheItemStatus.ERROR);
    }

    @Test
    public void deleteActionRemovesTheDownloadedFile() {
        switchTo("series");
        String uri = url("/audio/five.mp3");
        cache.downloadFile(uri);
        host.run();
        String path = cache.getFilePath(uri);
        events.clear();
        broadcasts.clear();

        start("DELETE", "FROM_URI", uri);
        host.run();
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), events);
        // broadcasts.get(1) is the DELETED broadcast, and its TO_PATH names the file that was
        // removed.
        assertEquals(path, broadcasts.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        // After deletion the item reports an empty path, not null.
        assertEquals("", cache.getItemPath(uri));
    }

    @Test
    public void downloadFinishedAfterSwitchFileIsWrittenIntoItsOwnCacheFile() throws Exception {
        switchTo("first");
        String uri = url("/slow/six.mp3");
        cache.downloadFile(uri);
        host.runUntil(() -> cache.getItem(uri).status == CacheItemStatus.DOWNLOADING);
        // The switch happens while six.mp3 is blocked mid-transfer, which saves "first" before the
        // download ends.
        cache.switchFile("second");
        host.runUntil(() -> events.contains("SAVED first"));
        // Once released, the finished download is recorded in "first", not in the current
        // "second", so isInCache is false here.
        release.countDown();
        host.run();

        assertTrue(events.contains("DOWNLOADED"));
        assertFalse(cache.isInCache(uri));
        // Forget the map held in memory, so that switching back reads the file.
        AudioCacheService.putCache("first", null);
        switchTo("first");
        assertTrue(cache.isDownloaded(uri));
        assertEquals("lecture /slow/six.mp3", content(cache.getFilePath(uri)));
    }

    @Test
    public void savedCacheMapIsLoadedBack() {
        switchTo("saved");
        String uri = url("/audio/seven.mp3");
        cache.downloadFile(uri);
        // The item value is set before saving, so the reload below must bring back 7.
        cache.setItemValue(uri, 7);
        host.run();
        start("SAVE_CACHE", "FILENAME", "saved");
        host.run();
        assertTrue(events.contains("SAVED saved"));

        switchTo("other");
        // Without this the switch back would reuse the map in memory and the LOADED broadcast
        // asserted below would not be sent.
        AudioCacheService.putCache("saved", null);
        cache.switchFile("saved");
        host.run();
        assertTrue(events.contains("LOADED saved"));
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        assertEquals(7, item.value);
        assertTrue(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void mergeAndDeleteFileFoldsAnOldCacheFileInOnce() {
        switchTo("old");
        String uri = url("/audio/eight.mp3");
        // Items are set by hand with no download; switching to "new" writes them into the file
        // "old", which is checked next.
        cache.setItemFlag(uri, true);
        cache.setItemStatus(uri, CacheItemStatus.DOWNLOADED);
        switchTo("new");
        assertTrue(app.getFileStreamPath("old").exists());

        // The merge reads "old" (hence LOADED old) and folds its items into "new". It then deletes
        // the file and drops the in-memory map, as the next three asserts show.
        cache.mergeAndDeleteFile("old");
        host.run();
        assertEquals(Collections.singletonList("LOADED old"), events);
        assertTrue(cache.isDownloaded(uri));
        assertFalse(app.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCache("old"));

        // A second merge for the same name finds no file and starts no service.
        cache.mergeAndDeleteFile("old");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void emptyUriIsRefused() {
        switchTo("series");
        // An empty URI is refused at once: false comes back, no service is started and no
        // broadcast follows.
        assertFalse(cache.downloadFile(""));
        assertNull(shadowOf(app).peekNextStartedService());
        host.run();
        assertTrue(events.isEmpty());
    }
}
