/*
 * Reads artist, album, year, genre, composer, band and URL tags from the ID3v2 tag bytes a track
 * lookup fetched. parse checks the ten-byte header, trims the tag to its declared size, undoes
 * v2.3 whole-tag unsynchronisation and skips any extended header. It then walks the frames and
 * keeps the first T or W frame of each id, after undoing that frame's own unsynchronisation and
 * compression. text, url and genre turn frame bodies into strings. syncsafe is also used by
 * TrackLoader to size its read of the tag.
 */
package com.jalrorex.eltohamy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A track's tags, read from the ID3v2 tag (v2.3 or v2.4) at the start of a lookup result. A frame
 * the tag lacks leaves its field empty.
 */
final class TrackInfo {
    String artist = "";      // TPE1
    String album = "";       // TALB
    String year = "";        // TYER, or the year of TDRC
    String genre = "";       // TCON, genre numbers as names
    String composer = "";    // TCOM
    String bandName = "";    // TPE2
    String bandWebUrl = "";  // WOAR
    String trackWebUrl = ""; // WOAF

    /** ID3v1 genre names, which TCON refers to by number. */
    private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco",
        "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B",
        "Rap", "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal",
        "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion",
        "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel",
        "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop",
        "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
        "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40",
        "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
        "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz",
        "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock", "Folk", "Folk-Rock",
        "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin", "Revival", "Celtic", "Bluegrass",
        "Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock", "Symphonic Rock",
        "Slow Rock", "Big Band", "Chorus", "Easy Listening", "Acoustic", "Humour", "Speech",
        "Chanson", "Opera", "Chamber Music", "Sonata", "Symphony", "Booty Bass", "Primus",
        "Porn Groove", "Satire", "Slow Jam", "Club", "Tango", "Samba", "Folklore", "Ballad",
        "Power Ballad", "Rhythmic Soul", "Freestyle", "Duet", "Punk Rock", "Drum Solo", "A capella",
        "Euro-House", "Dance Hall"};

    /** The tags in result's ID3v2 tag; null when there is no result or it holds no v2.3/v2.4 tag. */
    static TrackInfo parse(TrackData result) {
        // A null result and a result with null data both end in a null return.
        byte[] d = result == null ? null : result.data;
        // Byte 3 is the major version, so only v2.3 and v2.4 get past here; a v2.2 tag gives null.
        if (d == null || d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3'
                || (d[3] != 3 && d[3] != 4)) {
            return null;
        }
        boolean v3 = d[3] == 3;
        // Header flags: 0x80 marks unsynchronisation and 0x40 an extended header.
        int flags = d[5];
        // The size in bytes 6 to 9 leaves out the ten-byte header, and long math keeps the sum
        // from overflowing. The min keeps the copy inside data when the fetch stopped early. Size
        // bytes 00 00 02 01 give 257, so the tag is bytes 10 to 266.
        byte[] tag = Arrays.copyOfRange(d, 10, (int) Math.min(d.length, 10L + syncsafe(d, 6)));
        // In v2.4 this flag is applied per frame instead, at the unsync check below.
        if (v3 && (flags & 0x80) != 0) {
            tag = resync(tag); // v2.3: the whole tag is unsynchronised
        }
        int pos = 0;
        if ((flags & 0x40) != 0 && tag.length >= 4) {
            // The v2.3 extended-header size leaves out its own four size bytes, hence the +4; the
            // v2.4 syncsafe size counts them. A negative int32 makes pos negative and ends the
            // frame loop.
            pos = v3 ? 4 + int32(tag, 0) : syncsafe(tag, 0); // skip the extended header
        }
        Map<String, String> frames = new HashMap<>();
        // A zero byte starts the padding after the last frame; fewer than ten bytes left cannot
        // hold a frame header.
        while (pos >= 0 && pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = v3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
            int format = tag[pos + 9];
            int start = pos + 10;
            // pos moves past the frame before any check, so each continue below goes on to the
            // next frame.
            pos = start + size;
            // A v2.3 size with its top bit set reads as negative.
            if (size < 0 || pos > tag.length) {
                break; // cut off by the read limit
            }
            boolean compressed, encrypted, unsync = false;
            int skip;
            if (v3) {
                compressed = (format & 0x80) != 0;
                encrypted = (format & 0x40) != 0;
                // v2.3 extras between header and data: a four-byte decompressed size, one
                // encryption byte and one group byte. A compressed, grouped frame skips 5.
                skip = (compressed ? 4 : 0) + (encrypted ? 1 : 0) + ((format & 0x20) != 0 ? 1 : 0);
            } else {
                compressed = (format & 0x08) != 0;
                encrypted = (format & 0x04) != 0;
                unsync = (format & 0x02) != 0 || (flags & 0x80) != 0;
                // v2.4 extras: one group byte, one encryption byte, and a four-byte data length
                // when flag 0x01 is set.
                skip = ((format & 0x40) != 0 ? 1 : 0) + (encrypted ? 1 : 0) + ((format & 0x01) != 0 ? 4 : 0);
            }
            char kind = id.charAt(0);
            // Extras longer than the frame mean a broken frame. Only the first frame of each id is
            // kept.
            if (encrypted || skip > size || (kind != 'T' && kind != 'W') || frames.containsKey(id)) {
                continue;
            }
            byte[] body = Arrays.copyOfRange(tag, start + skip, pos);
            if (unsync) {
                body = resync(body);
            }
            // A body that does not inflate is dropped, not stored raw.
            if (compressed && (body = inflate(body)) == null) {
                continue;
            }
            frames.put(id, kind == 'T' ? text(body) : url(body));
        }
        TrackInfo info = new TrackInfo();
        info.artist = frames.getOrDefault("TPE1", "");
        info.album = frames.getOrDefault("TALB", "");
        String date = frames.getOrDefault("TDRC", "");
        // TYER wins; otherwise the first four characters of TDRC, so "2004-05-12" gives "2004".
        info.year = frames.getOrDefault("TYER", date.length() > 4 ? date.substring(0, 4) : date);
        info.genre = genre(frames.getOrDefault("TCON", ""));
        info.composer = frames.getOrDefault("TCOM", "");
        info.bandName = frames.getOrDefault("TPE2", "");
        info.bandWebUrl = frames.getOrDefault("WOAR", "");
        info.trackWebUrl = frames.getOrDefault("WOAF", "");
        return info;
    }

    /** A 28-bit syncsafe integer: four bytes of 7 bits each. */
    static int syncsafe(byte[] b, int off) {
        // Bytes 00 00 02 01 give 2 * 128 + 1 = 257.
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7
                | (b[off + 3] & 0x7f);
    }

    private static int int32(byte[] b, int off) {
        // Big-endian; a first byte of 0x80 or more gives a negative result.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8
                | (b[off + 3] & 0xff);
    }

    /** Undoes unsynchronisation: the 0x00 put after each 0xFF is dropped. */
    private static byte[] resync(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        for (int i = 0; i < b.length; i++) {
            out.write(b[i]);
            // Only the one 0x00 straight after 0xFF is dropped, so FF 00 00 becomes FF 00.
            if (b[i] == (byte) 0xff && i + 1 < b.length && b[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] b) {
        Inflater inflater = new Inflater();
        inflater.setInput(b);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // No output while input runs out or a preset dictionary is needed means no
                // progress; without this check the loop would never end.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            // Frees the inflater's native memory on every path, returns included.
            inflater.end();
        }
        return out.toByteArray();
    }

    /** A text frame: its encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8),
     * then one or more strings apart by a terminator, given back joined with "/". */
    private static String text(byte[] b) {
        if (b.length == 0) {
            return "";
        }
        Charset cs = b[0] == 1 ? StandardCharsets.UTF_16 : b[0] == 2 ? StandardCharsets.UTF_16BE
                : b[0] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        // UTF-16 needs an even byte count, so an odd trailing byte is dropped: nine bytes after
        // the encoding byte become eight.
        int n = b[0] == 1 || b[0] == 2 ? (b.length - 1) & ~1 : b.length - 1;
        StringBuilder out = new StringBuilder();
        // Removes U+FEFF left by byte order marks inside the text. Splitting on NUL and skipping
        // empty pieces drops trailing terminators; "A\0B\0" gives "A/B".
        for (String value : new String(b, 1, n, cs).replace("\uFEFF", "").split("\0")) {
            if (!value.isEmpty()) {
                out.append(out.length() > 0 ? "/" : "").append(value);
            }
        }
        return out.toString();
    }

    /** A URL frame: ISO-8859-1 text, up to a terminator if any. */
    private static String url(byte[] b) {
        String s = new String(b, StandardCharsets.ISO_8859_1);
        // Anything after the first NUL is cut off.
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    /** TCON with genre numbers ("(17)", v2.4 "17") and RX/CR given as names; a v2.3 refinement
     * after the numbers ("(17)Rock") is taken as it is. */
    private static String genre(String tcon) {
        StringBuilder out = new StringBuilder();
        for (String value : tcon.split("/")) {
            String name = value;
            // A doubled parenthesis marks a name that starts with "(": "((Foo)" gives "(Foo)".
            if (value.startsWith("((")) {
                name = value.substring(1);
            } else if (value.startsWith("(") && value.indexOf(')') > 0) {
                StringBuilder refs = new StringBuilder();
                String rest = value;
                // Consumes each leading "(n)" reference, so "(17)(24)" gives "Rock/Soundtrack".
                while (rest.startsWith("(") && !rest.startsWith("((") && rest.indexOf(')') > 0) {
                    int close = rest.indexOf(')');
                    refs.append(refs.length() > 0 ? "/" : "").append(genreName(rest.substring(1, close)));
                    rest = rest.substring(close + 1);
                }
                // Refinement text replaces the references, so "(4)Eurodisco" gives "Eurodisco".
                name = rest.isEmpty() ? refs.toString() : rest.startsWith("((") ? rest.substring(1) : rest;
            } else {
                // v2.4 lists bare numbers, so "17" gives "Rock".
                name = genreName(value);
            }
            if (!name.isEmpty()) {
                out.append(out.length() > 0 ? "/" : "").append(name);
            }
        }
        return out.toString();
    }

    private static String genreName(String ref) {
        if ("RX".equals(ref)) {
            return "Remix";
        }
        if ("CR".equals(ref)) {
            return "Cover";
        }
        // At most three digits, so parseInt cannot overflow; a number past the table stays as
        // digits, so "200" stays "200".
        if (!ref.isEmpty() && ref.length() < 4 && ref.chars().allMatch(Character::isDigit)) {
            int n = Integer.parseInt(ref);
            return n < GENRES.length ? GENRES[n] : ref;
        }
        return ref;
    }
}
