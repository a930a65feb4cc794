/*
 * Stand-in for the TuneBox music service (search, portal pages, lyrics, host list, ads, nine-grid, audio files).
 * A small HTTP server on 127.0.0.1 that the emulator's JVM uses as its HTTP proxy, so every request of the app
 * lands here whatever host it names (the operator gateway 10.0.0.172 with X-Online-Host too); it never connects
 * anywhere. It speaks the app's binary protocol (shared/gaps/network.md §1.2) over the catalog folder
 * (Catalog), and serves the MP3s by GET with Range. Switches and records are for tests.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MusicServer {

    /** Path of the start-up sync (MusicRequest). */
    public static final String STARTUP_PATH = "/service/request.aspx";

    /** Where the audio files are; the host groups of command 1002 name it under three host names. */
    public static final String AUDIO_PATH = "/audio/";

    /** One request as it arrived. */
    public static final class Seen {
        public final String method;
        public final String host;
        public final String path;
        public final String range;
        public final List<Integer> commands = new ArrayList<Integer>();
        /** One line per command: its number and what the request carried. */
        public final List<String> details = new ArrayList<String>();

        Seen(String method, String host, String path, String range) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.range = range;
        }

        public String toString() {
            return method + " " + host + path + (range == null ? "" : " Range: " + range) + (details.isEmpty() ? "" : " " + details);
        }
    }

    private final Catalog catalog;
    private final HttpServer http;
    private final List<Seen> seen = Collections.synchronizedList(new ArrayList<Seen>());
    private int answered;

    private volatile String failingPath;
    private volatile boolean ads = true;
    private volatile boolean announcement = true;
    private volatile int updateVariant;
    private volatile int audioCut = -1;
    private volatile String vendorTag = "ExampleVendor";
    private final int gridVersion;

    /** Starts on a free loopback port over the catalog folder. */
    public MusicServer(File catalogDir) throws IOException {
        catalog = new Catalog(catalogDir);
        gridVersion = catalog.setting("gridVersion");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in music service");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    // ---- switches for tests

    /** Requests whose path starts with this get HTTP 500 (null: none), e.g. STARTUP_PATH. */
    public void setFailingPath(String pathPrefix) {
        failingPath = pathPrefix;
    }

    /** Off: command 1011 answers "no ad". */
    public void setAds(boolean on) {
        ads = on;
    }

    /** Off: command 1013 answers flag 0 even when the catalog holds announcement.wml. */
    public void setAnnouncement(boolean on) {
        announcement = on;
    }

    /** Command 1001: 0 no update (default), 1 optional update, 2 forced update; the page is update.wml. */
    public void setUpdateVariant(int variant) {
        updateVariant = variant;
    }

    /** Audio answers break off after this many body bytes, like a dropped connection (-1: never). */
    public void setAudioCut(int bytes) {
        audioCut = bytes;
    }

    /** The tag the answers start with (the app refuses any but "ExampleVendor", error 503). */
    public void setVendorTag(String tag) {
        vendorTag = tag;
    }

    // ---- records for tests

    public List<Seen> requests() {
        synchronized (seen) {
            return new ArrayList<Seen>(seen);
        }
    }

    /** Every command number received, in order. */
    public List<Integer> commands() {
        List<Integer> all = new ArrayList<Integer>();
        for (Seen s : requests()) {
            all.addAll(s.commands);
        }
        return all;
    }

    /** The Range headers of the audio requests, in order (null for none). */
    public List<String> ranges() {
        List<String> all = new ArrayList<String>();
        for (Seen s : requests()) {
            if (s.path.startsWith(AUDIO_PATH)) {
                all.add(s.range);
            }
        }
        return all;
    }

    public void clearRecords() {
        seen.clear();
    }

    /** Waits until the command has been received (at most timeoutMs); true if it was. */
    public boolean waitForCommand(int cmd, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!commands().contains(cmd)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("X-Online-Host");
            if (host == null) {
                host = uri.getHost() != null ? uri.getAuthority() : ex.getRequestHeaders().getFirst("Host");
            }
            String path = uri.getRawPath();
            Seen s = new Seen(ex.getRequestMethod(), host, path, ex.getRequestHeaders().getFirst("Range"));
            seen.add(s);
            byte[] body = readAll(ex.getRequestBody());
            String failing = failingPath;
            if (failing != null && path.startsWith(failing)) {
                ex.sendResponseHeaders(500, -1);
            } else if (path.startsWith(AUDIO_PATH)) {
                audio(ex, path.substring(AUDIO_PATH.length()), s.range);
            } else if (ex.getRequestMethod().equals("POST") && path.endsWith(".aspx")) {
                byte[] answer;
                try {
                    answer = protocol(body, s);
                } catch (IOException | RuntimeException e) {
                    s.details.add("malformed request: " + e);
                    answer = null;
                }
                if (answer == null) {
                    ex.sendResponseHeaders(400, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, answer.length);
                    ex.getResponseBody().write(answer);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            System.out.println("[stand-in] " + s);
        } finally {
            ex.close();
        }
    }

    /** Bytes a-b of the file; 206 for a Range, else 200; Content-Range on every answer. */
    private void audio(HttpExchange ex, String name, String range) throws IOException {
        File f = catalog.audio(name);
        if (f == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        int total = data.length;
        int from = 0;
        int to = total - 1;
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            // Only one range of the form bytes=a-b, bytes=a- or bytes=-n is read here. A list of
            // ranges, another unit, bytes=- or any text that doesn't match sets from past the end
            // and ends in 416. HTTP lets a server ignore such a header and send the whole file
            // with 200.
            if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
                from = total;
            } else if (m.group(1).isEmpty()) {
                from = Math.max(0, total - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
            }
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        // Content-Range is set on the plain 200 answer as well, while HTTP defines it for 206 and
        // 416 answers.
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        ex.sendResponseHeaders(range == null ? 200 : 206, length);
        int cut = audioCut;
        // When setAudioCut is on, sendResponseHeaders has already announced the full length, but
        // only the first cut bytes are written before the exchange closes. The client therefore
        // gets a body shorter than its Content-Length, unlike a server that sends everything it
        // announced.
        ex.getResponseBody().write(data, from, cut >= 0 ? Math.min(cut, length) : length);
    }

    // ---- the protocol

    /** Reads the request envelope, answers each known command with one block, skips the others. */
    private byte[] protocol(byte[] body, Seen s) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        in.readInt();
        int packetId = in.readInt();
        in.readUTF();
        in.readUTF();
        int count = in.readByte();
        in.readInt();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blocks);
        int answers = 0;
        for (int i = 0; i < count; i++) {
            short cmd = in.readShort();
            byte[] req = new byte[in.readInt()];
            in.readFully(req);
            s.commands.add((int) cmd);
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            String detail = command(cmd, new DataInputStream(new ByteArrayInputStream(req)), new DataOutputStream(block));
            s.details.add(cmd + " " + detail);
            if (block.size() > 0) {
                out.writeShort(cmd);
                out.writeInt(block.size());
                block.writeTo(out);
                answers++;
            }
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(answer);
        head.writeUTF(vendorTag);
        head.writeInt(packetId);
        head.writeByte(answers);
        synchronized (this) {
            head.writeInt(++answered);
        }
        blocks.writeTo(head);
        return answer.toByteArray();
    }

    /** Writes the answer of one command (nothing for an unknown one); returns what the request carried. */
    private String command(short cmd, DataInputStream in, DataOutputStream out) throws IOException {
        switch (cmd) {
        case 1001: {
            String phone = in.readUTF();
            String page = catalog.read("update.wml");
            int variant = page == null ? 0 : updateVariant;
            out.writeInt(100);
            out.writeByte(variant);
            if (variant > 0) {
                page(out, "http://music-host.example/update.wml", page, null, false);
            }
            return "model=" + phone + " variant=" + variant;
        }
        case 1002:
            out.writeInt(100);
            out.writeInt(catalog.setting("threshold"));
            out.writeByte(3);
            for (int group = 1; group <= 3; group++) {
                out.writeByte(group);
                out.writeByte(1);
                out.writeUTF("http://audio" + group + ".music.example" + AUDIO_PATH);
            }
            return "hosts";
        case 1004: {
            List<String> words = catalog.artists();
            out.writeInt(100);
            out.writeShort(words.size());
            for (String w : words) {
                out.writeUTF(w);
            }
            return "hot words " + words;
        }
        case 1005:
            return search(in, out);
        case 1006: {
            int n = in.readShort();
            List<Catalog.Track> known = new ArrayList<Catalog.Track>();
            for (int i = 0; i < n; i++) {
                Catalog.Track t = catalog.tracks.get(in.readInt());
                in.readUTF();
                in.readUTF();
                in.readUTF();
                if (t != null && t.action != null) {
                    known.add(t);
                }
            }
            out.writeInt(100);
            out.writeShort(known.size());
            for (Catalog.Track t : known) {
                out.writeInt(t.id);
                out.writeInt(0);
                action(out, t);
            }
            return n + " songs, " + known.size() + " known";
        }
        case 1007: {
            String id = in.readUTF();
            String title = in.readUTF();
            String performer = in.readUTF();
            Catalog.Track found = null;
            for (Catalog.Track t : catalog.tracks.values()) {
                if (id.equals(String.valueOf(t.id)) || t.title.equals(title) && t.artist.equals(performer)) {
                    found = t;
                    break;
                }
            }
            String lyrics = found == null ? "" : catalog.lyrics(found);
            out.writeInt(100);
            out.writeUTF(lyrics);
            return "lyrics=" + id + " title=" + title + " performer=" + performer + (lyrics.length() == 0 ? " (none)" : "");
        }
        case 1008: {
            long time = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));
            out.writeInt(100);
            out.writeLong(time);
            return "time=" + time;
        }
        case 1010:
            return portal(in, out);
        case 1011: {
            int status = in.readByte();
            String screen = in.readShort() + "x" + in.readShort();
            in.readUTF();
            boolean any = ads && !catalog.ads.isEmpty();
            out.writeInt(100);
            if (any) {
                String[] ad = catalog.ads.get(Math.abs(status) % catalog.ads.size());
                out.writeByte((Math.abs(status) + 1) % catalog.ads.size());
                out.writeByte(1);
                out.writeUTF(ad[1]);
                out.writeByte(Integer.parseInt(ad[0]));
                out.writeUTF(ad[2]);
            } else {
                out.writeByte(status);
                out.writeByte(0);
            }
            return "adStatus=" + status + " screen=" + screen + (any ? "" : " (no ad)");
        }
        case 1012:
            return grid(in.readShort(), in.readShort(), in.readShort(), out);
        case 1013: {
            String page = announcement ? catalog.read("announcement.wml") : null;
            out.writeInt(100);
            out.writeByte(page == null ? 0 : 1);
            if (page != null) {
                page(out, "http://music-host.example/announcement.wml", page, null, false);
            }
            return page == null ? "no announcement" : "announcement";
        }
        default:
            return "unknown, skipped";
        }
    }

    /** 1005: the catalog's matches, by kind, one page of them. */
    private String search(DataInputStream in, DataOutputStream out) throws IOException {
        String query = in.readUTF();
        byte type = in.readByte();
        int page = in.readShort();
        int size = Math.max(1, (int) in.readShort());
        List<Catalog.Track> found = catalog.search(query, type == 2);
        int pages = (found.size() + size - 1) / size;
        page = Math.max(1, Math.min(page, pages));
        List<Catalog.Track> shown = found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size));
        out.writeInt(100);
        out.writeShort(page);
        out.writeShort(pages);
        out.writeShort(found.size());
        out.writeByte(type);
        out.writeShort(shown.size());
        for (Catalog.Track t : shown) {
            if (type == 2) {
                out.writeByte(2);
                out.writeInt(1);
                action(out, t);
            } else {
                out.writeByte(type == 3 ? 3 : 1);
                out.writeInt(0);
                track(out, t);
                if (type != 3) {
                    extra(out, t);
                }
            }
        }
        return "query=" + query + " type=" + type + " page=" + page + " size=" + size + " found=" + found.size();
    }

    /** 1010: a portal page built from the category of the url, or status 101 for an unknown url. */
    private String portal(DataInputStream in, DataOutputStream out) throws IOException {
        String url = in.readUTF();
        byte[] post = new byte[in.readInt()];
        in.readFully(post);
        String clean = url.replaceAll("[?&]grid=[^&]*", "");
        int page = 1;
        Matcher m = Pattern.compile("[?&]page=(\\d+)").matcher(clean);
        if (m.find()) {
            page = Integer.parseInt(m.group(1));
        }
        Catalog.Category c = catalog.category(clean);
        String detail = "url=" + url + (post.length > 0 ? " post=" + new String(post, "UTF-8") : "");
        if (c == null) {
            out.writeInt(101);
            return detail + " (unknown)";
        }
        int size = catalog.setting("pageSize");
        int pages = (c.tracks.size() + size - 1) / size;
        page = Math.max(1, Math.min(page, pages));
        List<Catalog.Track> shown = c.tracks.subList((page - 1) * size, Math.min(c.tracks.size(), page * size));
        String base = c.url + (c.url.indexOf('?') < 0 ? "?" : "&") + "page=";
        StringBuilder wml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wml><card id=\"c\" title=\"")
                .append(xml(c.title)).append("\"><p>").append(xml(c.title)).append(", страница ").append(page)
                .append(" из ").append(pages).append("<br/>\n");
        for (Catalog.Track t : shown) {
            String key = (c.actions ? "a" : "t") + t.id;
            wml.append("<a href=\"#\" kind=\"").append(c.actions ? 6 : 5).append("\" id=\"").append(key).append("\">")
                    .append(xml(t.name())).append("</a><br/>\n");
        }
        if (!c.actions) {
            wml.append("<choosebox name=\"list\">");
            for (Catalog.Track t : shown) {
                wml.append("<chooseitem text=\"").append(xml(t.name())).append("\" value=\"false\" id=\"t").append(t.id).append("\"/>");
            }
            wml.append("</choosebox><br/>\n<a href=\"#\" kind=\"1\" id=\"list\">Слушать все</a><br/>\n")
                    .append("<a href=\"#\" kind=\"2\" id=\"list\">Слушать отмеченные</a><br/>\n");
        }
        if (page < pages) {
            wml.append("<a href=\"").append(xml(base + (page + 1))).append("\">Следующая страница</a><br/>\n");
        }
        if (page > 1) {
            wml.append("<a href=\"").append(xml(base + (page - 1))).append("\">Предыдущая страница</a><br/>\n");
        }
        wml.append("</p></card></wml>\n");
        out.writeInt(100);
        page(out, clean, wml.toString(), shown, c.actions);
        return detail + " page " + page + "/" + pages;
    }

    /** 1012: the nine-grid (icons drawn here, labels = portal urls) when its version is newer than the phone's. */
    private String grid(short version, short w, short h, DataOutputStream out) throws IOException {
        out.writeInt(100);
        if (gridVersion <= version) {
            out.writeByte(0);
            return "version=" + version + " screen=" + w + "x" + h + " (up to date)";
        }
        out.writeByte(1);
        out.writeShort(gridVersion);
        out.writeByte(catalog.categories.size());
        int side = 28; // tiles of 64x28 as the app's /1.png../9.png: its frame /kuang.png (72x32) surrounds them, two a row
        for (int i = 0; i < catalog.categories.size(); i++) {
            byte[] png = icon(i, side);
            out.writeInt(png.length);
            out.write(png);
            out.writeUTF(catalog.categories.get(i).url);
            out.writeShort(catalog.categories.get(i).code);
        }
        return "version=" + version + " screen=" + w + "x" + h + " -> " + gridVersion;
    }

    /** A page as RemoteDataLoader.parseDataStream reads it: url, WML, objects (tracks or actions), no images, no lines. */
    private static void page(DataOutputStream out, String url, String wml, List<Catalog.Track> objects, boolean actions) throws IOException {
        out.writeUTF(url);
        out.writeUTF(wml);
        out.writeByte(objects == null ? 0 : objects.size());
        if (objects != null) {
            for (Catalog.Track t : objects) {
                ByteArrayOutputStream object = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(object);
                if (actions) {
                    action(o, t);
                    o.writeByte(0);
                } else {
                    track(o, t);
                    extra(o, t);
                }
                out.writeUTF((actions ? "a" : "t") + t.id);
                out.writeByte(actions ? 2 : 1);
                out.writeInt(object.size());
                object.writeTo(out);
            }
        }
        out.writeByte(0);
        out.writeByte(0);
    }

    /** MusicInfo: id, artist, title, lyrics id ("" = none), the formats with size, file and duration. */
    private static void track(DataOutputStream out, Catalog.Track t) throws IOException {
        out.writeInt(t.id);
        out.writeUTF(t.artist);
        out.writeUTF(t.title);
        out.writeUTF(t.lyrics == null ? "" : String.valueOf(t.id));
        out.writeByte(t.formats.length);
        for (int i = 0; i < t.formats.length; i++) {
            out.writeUTF(t.formats[i]);
            out.writeInt(t.sizes[i]);
            out.writeUTF(t.files[i]);
            out.writeInt(t.seconds);
        }
    }

    /** The track's action as its "extra": flag 1 + ActionInfo, or flag byte 0. */
    private static void extra(DataOutputStream out, Catalog.Track t) throws IOException {
        out.writeByte(t.action == null ? 0 : 1);
        if (t.action != null) {
            out.writeInt(1);
            action(out, t);
        }
    }

    /** ActionInfo: type (0 sms text to number, 1 call, 2 open url), text, number/url, and three texts. */
    private static void action(DataOutputStream out, Catalog.Track t) throws IOException {
        String kind = t.action[0];
        out.writeByte(kind.equals("sms") ? 0 : kind.equals("tel") ? 1 : 2);
        out.writeUTF(kind.equals("sms") ? t.action[2] : t.name());
        out.writeUTF(t.action[1]);
        out.writeUTF("");
        out.writeUTF("");
        out.writeUTF(t.name());
    }

    private static byte[] icon(int index, int side) throws IOException {
        BufferedImage img = new BufferedImage(64, side, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor(index / 9f, 0.6f, 0.9f));
        g.fillRect(0, 0, 64, side);
        g.translate(32 - side / 2, 0);
        g.setColor(Color.WHITE);
        int r = side / 4;
        g.fillOval(side / 4, side - side / 4 - r, r, r);
        g.fillRect(side / 4 + r - side / 16 - 1, side / 5, Math.max(2, side / 16), side - side / 4 - r / 2 - side / 5);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
