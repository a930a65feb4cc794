/*
 * Stand-in for the music service's data: the small plain-text catalog folder stubs/catalog
 * (tracks.txt, categories.txt, service.txt, ads.txt, lyrics/, audio/, announcement.wml, update.wml).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class Catalog {

    /** One song; formats[i] is served from files[i] in audio/, sizes[i] bytes long. */
    static final class Track {
        int id;
        String artist;
        String title;
        int seconds;
        String[] formats;
        String[] files;
        int[] sizes;
        String lyrics;
        String[] action;

        String name() {
            return artist + " - " + title;
        }
    }

    /** One portal page of the nine-grid. */
    static final class Category {
        short code;
        String url;
        String title;
        boolean actions;
        List<Track> tracks = new ArrayList<Track>();
    }

    final File dir;
    final Map<Integer, Track> tracks = new LinkedHashMap<Integer, Track>();
    final List<Category> categories = new ArrayList<Category>();
    final List<String[]> ads = new ArrayList<String[]>();
    final Properties service = new Properties();

    Catalog(File dir) throws IOException {
        this.dir = dir;
        for (String[] f : rows("tracks.txt", 7)) {
            Track t = new Track();
            t.id = Integer.parseInt(f[0]);
            t.artist = f[1];
            t.title = f[2];
            t.seconds = Integer.parseInt(f[3]);
            String[] variants = f[4].split(";");
            t.formats = new String[variants.length];
            t.files = new String[variants.length];
            t.sizes = new int[variants.length];
            for (int i = 0; i < variants.length; i++) {
                String[] v = variants[i].split("=");
                t.formats[i] = v[0].trim();
                t.files[i] = v[1].trim();
                File audio = audio(t.files[i]);
                if (audio == null) {
                    throw new IOException("tracks.txt: no audio/" + t.files[i]);
                }
                t.sizes[i] = (int) audio.length();
            }
            t.lyrics = f[5].equals("-") ? null : f[5];
            t.action = f[6].equals("-") ? null : f[6].split(" ", 3);
            tracks.put(t.id, t);
        }
        for (String[] f : rows("categories.txt", 5)) {
            Category c = new Category();
            c.code = Short.parseShort(f[0]);
            c.url = f[1];
            c.title = f[2];
            c.actions = f[3].equals("actions");
            for (String id : f[4].split(",")) {
                c.tracks.add(track(Integer.parseInt(id.trim())));
            }
            categories.add(c);
        }
        ads.addAll(rows("ads.txt", 3));
        service.load(new java.io.StringReader(read("service.txt")));
    }

    int setting(String key) {
        return Integer.parseInt(service.getProperty(key).trim());
    }

    Track track(int id) {
        Track t = tracks.get(id);
        if (t == null) {
            throw new IllegalArgumentException("no track " + id + " in the catalog");
        }
        return t;
    }

    /** Tracks whose artist and title hold every word of the query ("null" or blank = all); only those with an action when asked. */
    List<Track> search(String query, boolean withAction) {
        String[] words = query.equals("null") ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Track> found = new ArrayList<Track>();
        for (Track t : tracks.values()) {
            String text = (t.artist + " " + t.title).toLowerCase(Locale.ROOT);
            boolean all = !withAction || t.action != null;
            for (int i = 0; all && i < words.length; i++) {
                all = text.contains(words[i]);
            }
            if (all) {
                found.add(t);
            }
        }
        return found;
    }

    /** Distinct artists in catalog order: the hot search words. */
    List<String> artists() {
        List<String> names = new ArrayList<String>();
        for (Track t : tracks.values()) {
            if (!names.contains(t.artist)) {
                names.add(t.artist);
            }
        }
        return names;
    }

    /** The page of the nine-grid whose url has the same host and path, or null. */
    Category category(String url) {
        for (Category c : categories) {
            if (stripQuery(c.url).equalsIgnoreCase(stripQuery(url))) {
                return c;
            }
        }
        return null;
    }

    static String stripQuery(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    String lyrics(Track t) throws IOException {
        return t.lyrics == null ? "" : read("lyrics/" + t.lyrics);
    }

    File audio(String name) {
        File f = new File(new File(dir, "audio"), name);
        return name.indexOf('/') < 0 && f.isFile() ? f : null;
    }

    /** The text of a catalog file, or null when there is none. */
    String read(String name) throws IOException {
        File f = new File(dir, name);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    private List<String[]> rows(String name, int fields) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : read(name).split("\n")) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            if (f.length != fields) {
                throw new IOException(name + ": " + fields + " fields expected: " + line);
            }
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            rows.add(f);
        }
        return rows;
    }
}
