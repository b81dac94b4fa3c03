/*
 * Serves tracks from a local HTTP server and checks what TrackLoader reports to its listener and
 * what TrackInfo.parse reads from the bytes it returns. The listener puts every callback on a
 * queue that next() reads with a timeout, so each test asserts the sequence of events from the
 * loader's thread. concat, size, tag, frame and text build ID3v2 tags byte by byte: a 10-byte
 * header with the syncsafe tag size, then frames with a 4-byte id, a 4-byte size and 2 flag bytes,
 * then 16 zero padding bytes. /slow.mp3 holds its answer until released, so a loader can be
 * stopped mid-request.
 */
package com.jalrorex.eltohamy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TrackLoaderTest {
    private HttpServer server;
    private byte[] body;
    /**
     * requested opens when the slow handler gets its request; release lets it answer, either in
     * the test or at teardown.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final TrackLoader.ItemListener listener = new TrackLoader.ItemListener() {
        @Override
        public void onTrackLoaded(TrackData result) {
            // A queue cannot hold null, so a null result is queued as a marker string.
            events.add(result == null ? "null result" : result);
        }

        @Override
        public void onStatus(String message, int code) {
            // Only the code is kept, so tests compare the event with the expected number.
            events.add(code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            // Serves whatever body the test set, with its exact length as the content length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            requested.countDown();
            try {
                // Waits at most five seconds, then answers 404 with no body.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any slow handler still waiting, so stopping the server does not wait on it.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Object next() throws InterruptedException {
        // Fails after five seconds instead of hanging when the loader reports nothing.
        Object event = events.poll(5, TimeUnit.SECONDS);
        assertTrue("no event", event != null);
        return event;
    }

    private TrackData load(byte[] tag) throws Exception {
        // The tag is followed by 3000 filler bytes, so the equality check below shows that the
        // loader stops at the tag's declared end rather than taking the whole response.
        body = concat(tag, new byte[3000]);
        Arrays.fill(body, tag.length, body.length, (byte) 0x55);
        new TrackLoader(url("/track.mp3"), listener).start();
        TrackData result = (TrackData) next();
        assertArrayEquals("the whole tag and no more", tag, result.data);
        return result;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] size(int n, boolean syncsafe) {
        // Syncsafe sizes keep 7 bits per byte: 306 becomes 0,0,2,50, while the plain big-endian
        // form is 0,0,1,50.
        return syncsafe ? new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)}
                : new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    static byte[] tag(int version, byte[]... frames) {
        byte[] all = concat(frames);
        // The tag size counts the frames and the 16 padding bytes, but not the 10-byte header.
        return concat(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, size(all.length + 16, true), all, new byte[16]);
    }

    static byte[] frame(int version, String id, byte[] content) {
        // Frame sizes are syncsafe only in version 4; version 3 frames use the plain form.
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), size(content.length, version == 4), new byte[2], content);
    }

    /**
     * The first byte is the ID3 text encoding: 0 is ISO-8859-1, 1 is UTF-16 with a byte-order
     * mark, 2 is UTF-16BE and 3 is UTF-8.
     */
    static byte[] text(int encoding, String value, Charset charset) {
        return concat(new byte[] {(byte) encoding}, value.getBytes(charset));
    }

    @Test
    public void readsTheV23TagAtTheStartOfTheTrack() throws Exception {
        Charset latin = StandardCharsets.ISO_8859_1;
        TrackInfo info = TrackInfo.parse(load(tag(3,
                frame(3, "TPE1", text(0, "Mohamed Ellé\0", latin)),
                frame(3, "TALB", text(0, "Lectures", latin)),
                frame(3, "TYER", text(0, "1999", latin)),
                frame(3, "TCON", text(0, "(101)", latin)),
                frame(3, "TCOM", text(0, "Composer", latin)),
                frame(3, "TPE2", text(0, "Band", latin)),
                frame(3, "WOAR", "http://127.0.0.1/band".getBytes(latin)),
                frame(3, "WOAF", "http://127.0.0.1/track\0".getBytes(latin)),
                frame(3, "TPE1", text(0, "Second artist", latin)))));
        // A trailing NUL is dropped and only the first TPE1 frame counts; the URL frames carry no
        // encoding byte.
        assertEquals("Mohamed Ellé", info.artist);
        assertEquals("Lectures", info.album);
        assertEquals("1999", info.year);
        // The parenthesised genre number is mapped to its name.
        assertEquals("Speech", info.genre);
        assertEquals("Composer", info.composer);
        assertEquals("Band", info.bandName);
        assertEquals("http://127.0.0.1/band", info.bandWebUrl);
        assertEquals("http://127.0.0.1/track", info.trackWebUrl);
    }

    @Test
    public void readsV24SyncsafeFramesInEveryTextEncoding() throws Exception {
        byte[] utf16 = concat(new byte[] {1, (byte) 0xff, (byte) 0xfe}, "محمد".getBytes(StandardCharsets.UTF_16LE));
        char[] padding = new char[300];
        Arrays.fill(padding, 'x');
        // The padded TXXX frame is 306 bytes, more than 127, so its syncsafe and plain sizes
        // differ, and a parser reading the wrong form would misplace every later frame.
        TrackInfo info = TrackInfo.parse(load(tag(4,
                frame(4, "TXXX", text(3, "note\0" + new String(padding), StandardCharsets.UTF_8)),
                frame(4, "TPE1", utf16),
                frame(4, "TALB", text(3, "دروس\0", StandardCharsets.UTF_8)),
                frame(4, "TCOM", text(2, "Ähre", StandardCharsets.UTF_16BE)),
                frame(4, "TDRC", text(0, "2021-03-04", StandardCharsets.ISO_8859_1)),
                frame(4, "TCON", text(3, "17\0Speech", StandardCharsets.UTF_8)))));
        assertEquals("محمد", info.artist);
        assertEquals("دروس", info.album);
        assertEquals("Ähre", info.composer);
        // The year is taken from the start of the TDRC value.
        assertEquals("2021", info.year);
        // A numeric genre followed by a NUL and a name yields both, joined by a slash.
        assertEquals("Rock/Speech", info.genre);
        // With no TPE2 frame the band name is empty, not null.
        assertEquals("", info.bandName);
    }

    @Test
    public void aTrackWithoutTagGivesNoTrackInfo() throws Exception {
        body = new byte[500];
        new TrackLoader(url("/track.mp3"), listener).start();
        TrackData result = (TrackData) next();
        // Without the ID3 marker the loader returns only the first 10 bytes, the size of a tag
        // header, and parse gives null.
        assertEquals(10, result.data.length);
        assertNull(TrackInfo.parse(result));
    }

    @Test
    public void anHttpErrorReportsMinus3ThenNoResult() throws Exception {
        new TrackLoader(url("/missing.mp3"), listener).start();
        // The server has no /missing.mp3 context and answers 404, which the loader reports as
        // status -3 before a null result.
        assertEquals(-3, next());
        assertEquals("null result", next());
    }

    @Test
    public void aRefusedConnectionReportsMinus1ThenNoResult() throws Exception {
        int port;
        // The socket is closed before the loader connects, leaving the port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        new TrackLoader("http://127.0.0.1:" + port + "/track.mp3", listener).start();
        assertEquals(-1, next());
        assertEquals("null result", next());
    }

    @Test
    public void aStoppedLookupReportsNothing() throws Exception {
        TrackLoader loader = new TrackLoader(url("/slow.mp3"), listener);
        loader.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Stops the loader while the server still holds the request; after the release, the 404
        // must not produce any event within one second.
        loader.stop();
        release.countDown();
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }
}
