/*
 * Stand-in for the station's servers, which cannot be had here: its live HLS stream and its site.
 * A program of its own, not part of the app. It reads a station file (see station.txt) and serves,
 * on 127.0.0.1:
 *   /stream.m3u8 and /segmentN.ts   an HLS playlist with one 4 s MPEG-TS segment per track or break,
 *                                   each carrying it as timed ID3 (TPE1/TIT2, or a PRIV break frame);
 *   /rest/carbon/api/nowplaying/playertype/wo/   the tracks with their album art URLs;
 *   /app-homepage/                  the on-air host;
 *   /art/...                        the placeholder image art.png for any art URL.
 * Run: java stubs/server/StationServer.java [port] [station file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StationServer {

    static final int SEGMENT_SECONDS = 4;
    static final int PMT_PID = 0x1000;
    static final int ID3_PID = 0x0102;

    final List<String[]> entries = new ArrayList<>();
    String[] host = {"host", "", ""};
    final byte[] art;

    StationServer(Path stationFile) throws IOException {
        for (String line : Files.readAllLines(stationFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals("host")) {
                host = fields;
            } else {
                entries.add(fields);
            }
        }
        art = Files.readAllBytes(stationFile.resolveSibling("art.png"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path stationFile = Paths.get(args.length > 1 ? args[1] : "stubs/server/station.txt");
        StationServer station = new StationServer(stationFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", station::handle);
        server.start();
        System.out.println("Station server on http://127.0.0.1:" + port + "/ with " + station.entries.size() + " entries");
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        System.out.println("GET " + exchange.getRequestURI());
        if (path.equals("/stream.m3u8")) {
            reply(exchange, 200, "application/vnd.apple.mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/segment\\d+\\.ts") && Integer.parseInt(path.replaceAll("\\D", "")) < entries.size()) {
            int index = Integer.parseInt(path.replaceAll("\\D", ""));
            reply(exchange, 200, "video/mp2t", segment(index));
        } else if (path.equals("/rest/carbon/api/nowplaying/playertype/wo/")) {
            reply(exchange, 200, "application/json", nowPlaying(base).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/app-homepage/")) {
            reply(exchange, 200, "application/json", homepage().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/art/")) {
            reply(exchange, 200, "image/png", art);
        } else {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String playlist() {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < entries.size(); i++) {
            m3u8.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nsegment").append(i).append(".ts\n");
        }
        // The end tag marks the playlist as complete, so players treat it as a finished stream
        // rather than a live one. A live stream's playlist keeps growing and carries no such tag.
        return m3u8.append("#EXT-X-ENDLIST\n").toString();
    }

    String nowPlaying(String base) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = entries.get(i);
            if (entry[0].equals("track")) {
                tracks.add("{\"artist\":" + quote(entry[1]) + ",\"song\":" + quote(entry[2])
                        + ",\"art\":{\"medium\":" + quote(base + "/art/100x100/" + i + ".png") + "}}");
            }
        }
        return "{\"widgets\":{\"now-playing\":{\"dataDetails\":{\"wo\":{\"track\":[" + String.join(",", tracks) + "]}}}}}";
    }

    String homepage() {
        return "{\"requiredSections\":{\"widget_onair\":{\"articles\":[{\"title\":" + quote(host[1])
                + ",\"on_air\":{\"phone\":" + quote(host[2]) + "}}]}}}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** One MPEG-TS segment: PAT, PMT and one PES of timed ID3 (stream type 0x15) stamped with the segment's start. */
    byte[] segment(int index) {
        String[] entry = entries.get(index);
        ByteArrayOutputStream id3Frames = new ByteArrayOutputStream();
        if (entry[0].equals("track")) {
            id3Frames.writeBytes(id3Frame("TPE1", concat(new byte[] {3}, entry[1].getBytes(StandardCharsets.UTF_8))));
            id3Frames.writeBytes(id3Frame("TIT2", concat(new byte[] {3}, entry[2].getBytes(StandardCharsets.UTF_8))));
        } else {
            String json = "{\"in_break\":true,\"companion_url\":" + quote(entry[1]) + "}";
            id3Frames.writeBytes(id3Frame("PRIV", concat("com.station.break\0".getBytes(StandardCharsets.ISO_8859_1),
                    json.getBytes(StandardCharsets.UTF_8))));
        }
        byte[] tag = concat(new byte[] {'I', 'D', '3', 4, 0, 0}, synchsafe(id3Frames.size()), id3Frames.toByteArray());

        byte[] pat = section(0x00, 1, new byte[] {0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
        byte[] pmt = section(0x02, 1, new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xF0, 0,
                0x15, (byte) (0xE0 | ID3_PID >> 8), (byte) ID3_PID, (byte) 0xF0, 0});
        long pts = (long) index * SEGMENT_SECONDS * 90000;
        byte[] pesHeader = {0, 0, 1, (byte) 0xBD, (byte) ((tag.length + 8) >> 8), (byte) (tag.length + 8),
                (byte) 0x84, (byte) 0x80, 5,
                (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) (0x01 | (pts >> 14) & 0xFE),
                (byte) (pts >> 7), (byte) (0x01 | (pts << 1) & 0xFE)};
        // Each segment holds only the PAT, the PMT and the timed ID3 stream, with no audio stream.
        // A player gets the metadata timeline but nothing to play, unlike the station's own
        // stream.
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        packets(ts, 0, concat(new byte[] {0}, pat));
        packets(ts, PMT_PID, concat(new byte[] {0}, pmt));
        packets(ts, ID3_PID, concat(pesHeader, tag));
        return ts.toByteArray();
    }

    static byte[] id3Frame(String id, byte[] content) {
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), synchsafe(content.length), new byte[] {0, 0}, content);
    }

    static byte[] synchsafe(int size) {
        return new byte[] {(byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)};
    }

    /** A PSI section with the long header (id 1, version 0, one section) and its CRC-32/MPEG-2. */
    static byte[] section(int tableId, int id, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] head = {(byte) tableId, (byte) (0xB0 | length >> 8), (byte) length, (byte) (id >> 8), (byte) id, (byte) 0xC1, 0, 0};
        byte[] withoutCrc = concat(head, body);
        int crc = 0xFFFFFFFF;
        for (byte b : withoutCrc) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
            }
        }
        return concat(withoutCrc, new byte[] {(byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc});
    }

    /** Splits a payload into 188-byte packets on one PID, padding the last with adaptation-field stuffing. */
    static void packets(ByteArrayOutputStream out, int pid, byte[] payload) {
        int counter = 0;
        for (int offset = 0; offset < payload.length; offset += 184) {
            int length = Math.min(184, payload.length - offset);
            int start = offset == 0 ? 0x40 : 0;
            out.write(0x47);
            out.write(start | pid >> 8);
            out.write(pid);
            out.write((length < 184 ? 0x30 : 0x10) | counter++ & 0x0F);
            if (length < 184) {
                int stuffing = 183 - length;
                out.write(stuffing);
                if (stuffing > 0) {
                    out.write(0);
                    for (int i = 1; i < stuffing; i++) {
                        out.write(0xFF);
                    }
                }
            }
            out.write(payload, offset, length);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
