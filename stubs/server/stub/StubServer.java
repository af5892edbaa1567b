/*
 * Stand-in for the reader's server: the one URL (AppState.serverUrl) that the MIDlet POSTs every
 * request to. Written from the client's own code (RequestFactory, HttpRequestThread.buildParams,
 * execute, applyRenames/applyCommands, ResponseHandler, FeedTreeView.loadTree/serialize,
 * AppState.setLanguage/getAboutText). It keeps no accounts: the guest is served and every named
 * account is refused (header Login: N). It reads the subscribed feeds' RSS itself and also serves
 * the sample feeds of its data folder at /feeds/<file>. State (the guest's tree, article ids) is
 * kept in memory only. No mail server: an e-mailed article is written to a folder.
 *
 * Run: java stubs/server/stub/StubServer.java [port, default 8765] [dataDir, default stubs/server/data]
 * The app reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 * System property stub.outbox: folder for e-mails (default <tmp>/rss-stub-outbox).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StubServer {

    /** The placeholder for http://127.0.0.1:<port> in the data files. */
    public static final String BASE = "{{BASE}}";
    static final String SERVLET = "/rss/actionservlet";
    /** Parameter names the client sends (its values are sent unencoded and may hold '&'). */
    static final Set<String> PARAMS = new HashSet<>(Arrays.asList("u", "p", "key", "jsessionid", "ver",
            "st", "jc", "itemid", "chid", "platform", "model", "sid", "lid", "locale", "profiles",
            "encoding", "configuration", "bluetoothAdd", "IMEI", "ac", "email", "ch", "cc", "max",
            "lastid", "sync", "gzp"));

    final File data;
    final File outbox;
    String base;
    int port;
    /** The encoding the client decodes with (its microedition.encoding, sent at initialisation). */
    Charset clientCharset = StandardCharsets.UTF_8;

    // The guest's tree: keys "~folderName" and "!feedId", in insertion order.
    final Map<String, TreeNode> tree = new LinkedHashMap<>();
    // Feed id (the client's feed name, also its record store name: at most 32 chars) -> feed url
    final Map<String, String> feedUrls = new LinkedHashMap<>();
    // Articles: id -> article, (feed url + guid) -> id
    final Map<Long, Article> articles = new HashMap<>();
    final Map<String, Long> articleIds = new HashMap<>();
    final Set<String> knownFeeds = new HashSet<>();

    static class TreeNode {
        String name, display, parent;
        boolean folder;
        TreeNode(String name, String display, String parent, boolean folder) {
            this.name = name; this.display = display; this.parent = parent; this.folder = folder;
        }
    }

    static class Article {
        long id;
        String feed, title, link, summary, full, image, date;
    }

    static class Reply {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
    }

    StubServer(File data) {
        this.data = data;
        this.outbox = new File(System.getProperty("stub.outbox",
                new File(System.getProperty("java.io.tmpdir"), "rss-stub-outbox").getPath()));
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port) with its data folder. */
    public static HttpServer start(int port, File dataDir) throws IOException {
        StubServer s = new StubServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.port = server.getAddress().getPort();
        s.base = "http://127.0.0.1:" + s.port;
        s.loadUserTree();
        server.createContext("/", s::handle);
        // Several threads: a sync reads feeds this same server serves.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer server = start(port, dir);
        System.out.println("Server stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " (data " + dir.getAbsolutePath() + ")");
        try { Thread.currentThread().join(); } catch (InterruptedException e) { server.stop(0); }
    }

    // ------------------------------------------------------------------ dispatch

    void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && SERVLET.equals(path)) {
                Map<String, String> p = parseParams(new String(ex.getRequestBody().readAllBytes(), clientCharset));
                r = servlet(p);
                send(ex, r, "Y".equals(p.get("gzp")));
                return;
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/feeds/")) {
                r = feedFile(path.substring("/feeds/".length()));
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/articles/")) {
                r = articlePage(base + path);
            } else {
                r = text(404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "error: " + e);
        }
        send(ex, r, false);
    }

    void send(HttpExchange ex, Reply r, boolean gzip) throws IOException {
        byte[] body = r.body;
        if (gzip && body.length > 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(body); }
            body = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        // A fixed Content-Length: the client reads its length (getLength) to decide on gzip.
        ex.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
        ex.close();
    }

    /** Splits the form body on '&', joining back pieces that are not one of the client's names. */
    static Map<String, String> parseParams(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        String last = null;
        for (String piece : body.split("&", -1)) {
            int eq = piece.indexOf('=');
            String key = eq > 0 ? piece.substring(0, eq) : null;
            if (key != null && (PARAMS.contains(key) || key.matches("S\\d+"))) {
                p.put(key, piece.substring(eq + 1));
                last = key;
            } else if (last != null) {
                p.put(last, p.get(last) + "&" + piece);
            }
        }
        return p;
    }

    synchronized Reply servlet(Map<String, String> p) throws Exception {
        String jc = p.get("jc");
        String user = p.getOrDefault("u", "");
        boolean guest = user.equalsIgnoreCase("guest") || p.containsKey("st");
        System.out.println("POST jc=" + (jc == null ? "(init)" : jc) + " u=" + user + (guest ? "" : " refused"));
        if (!guest) {
            Reply r = new Reply();
            r.headers.put("Login", "N");
            return r;
        }
        Reply r;
        if (jc == null) r = init(p);
        else switch (jc) {
            case "0": case "1": case "2": r = sync(p); break;
            case "4": r = textReply(listFile("themes.txt")); break;
            case "5": r = theme(p.getOrDefault("sid", "")); break;
            case "6": r = textReply(listFile("languages.txt")); break;
            case "7": r = language(p.getOrDefault("lid", "")); break;
            case "8": r = email(p); break;
            case "9": r = image(p); break;
            case "10": r = fullText(p); break;
            case "11": r = textReply("Y"); break;
            default: r = text(400, "unknown request type"); break;
        }
        r.headers.put("Login", "Y");
        r.headers.putIfAbsent("UCL", Integer.toString(r.body.length));
        return r;
    }

    // ------------------------------------------------------------------ request types

    /** No jc: "Y" popular tree ### user tree ("-" keeps the stored one) ### help ### about ###. */
    Reply init(Map<String, String> p) throws IOException {
        String enc = p.get("encoding");
        try {
            if (enc != null && Charset.isSupported(enc)) clientCharset = Charset.forName(enc);
        } catch (Exception e) { /* keep the last one */ }
        String user = tree.isEmpty() ? "-" : serializeTree();
        return textReply("Y" + dataText("populartree.txt") + "###" + user + "###"
                + dataText("help.txt") + "###" + dataText("about.txt") + "###");
    }

    /** jc 0, 1 (cc) and 2 (ch): tree changes in, renames (CR), commands (SR) and article blocks (CUL) out. */
    Reply sync(Map<String, String> p) {
        int n = Integer.parseInt(p.getOrDefault("sync", "0").trim());
        Map<String, String> renamed = new LinkedHashMap<>(); // url of a feed the client added -> its new id
        for (int i = 1; i <= n; i++) {
            String cmd = p.get("S" + i);
            if (cmd != null) applyTreeChange(cmd, renamed);
        }
        int max = 10;
        try { max = Integer.parseInt(p.getOrDefault("max", "10").trim()); } catch (NumberFormatException e) { }
        // lastid: "feedId@lastArticleId~" for each feed the client asks about
        Map<String, Long> wanted = new LinkedHashMap<>();
        String lastid = p.getOrDefault("lastid", "");
        for (String e : lastid.split("~")) {
            int at = e.lastIndexOf('@');
            if (at <= 0) continue;
            long id = 0;
            try { id = Long.parseLong(e.substring(at + 1).trim()); } catch (NumberFormatException x) { }
            wanted.putIfAbsent(renamed.getOrDefault(e.substring(0, at), e.substring(0, at)), id);
        }
        String ch = p.get("ch");
        if ("2".equals(p.get("jc")) && ch != null) wanted.putIfAbsent(renamed.getOrDefault(ch, ch), 0L);

        StringBuilder renames = new StringBuilder(), commands = new StringBuilder();
        List<byte[]> blocks = new ArrayList<>();
        StringBuilder index = new StringBuilder();
        boolean ascii = clientCharset.newEncoder().maxBytesPerChar() > 1;
        int k = 0;
        for (Map.Entry<String, String> e : renamed.entrySet()) {
            // applyRenames: "<n>=a`!oldName@newName"; the client also clears its stored tree changes
            renames.append("R").append(++k).append("=a`!").append(e.getKey())
                    .append('@').append(e.getValue()).append("^^");
        }
        for (Map.Entry<String, Long> w : wanted.entrySet()) {
            String key = w.getKey(), url = feedUrls.getOrDefault(key, key);
            if (!url.startsWith("http://") && !url.startsWith("https://")) continue;
            knownFeeds.add(url);
            Fetched f;
            try {
                f = fetchFeed(url);
            } catch (Exception e) {
                System.out.println("  feed " + url + " unreadable: " + e);
                continue;
            }
            if (f.movedTo != null) feedUrls.put(key, f.movedTo); // moved for good: the client keeps the id
            TreeNode t = tree.get("!" + key);
            String title = field(strip(f.title).replace('\n', ' '));
            if (t != null && (t.display.isEmpty() || t.display.equals(t.name) || t.display.equals(url)) && !title.isEmpty()
                    && key.indexOf('~') < 0 && key.indexOf('@') < 0 && key.indexOf('!') < 0) {
                // applyCommands, feed rename: "r`!feedId@displayName"
                commands.append("r`!").append(key).append('@').append(title).append("^^");
                t.display = title;
            }
            List<Article> fresh = new ArrayList<>();
            for (Article a : f.items) if (a.id > w.getValue()) fresh.add(a);
            fresh.sort((a, b) -> Long.compare(b.id, a.id));
            if (fresh.size() > max) fresh = fresh.subList(0, Math.max(max, 0));
            if (fresh.isEmpty()) continue;
            // cacheItems: "feedId^^count^^" then "id~~title~~text~~link~~Y|N~~^^" each, newest first
            StringBuilder b = new StringBuilder(key).append("^^").append(fresh.size()).append("^^");
            for (Article a : fresh) {
                b.append(a.id).append("~~").append(field(a.title)).append("~~")
                        .append(field(a.date + "\n" + a.summary)).append("~~").append(linkField(a.link))
                        .append("~~").append(a.image != null ? "Y" : "N").append("~~^^");
            }
            byte[] block = encode(b.toString(), ascii);
            blocks.add(block);
            index.append(key).append("^^").append(block.length).append("^^");
        }
        byte[] cr = encode(renames.toString(), false), sr = encode(commands.toString(), false);
        byte[] cul = encode(index.toString(), false);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(cr);
        all.writeBytes(sr);
        if (!blocks.isEmpty()) {
            all.writeBytes(cul);
            for (byte[] b : blocks) all.writeBytes(b);
        }
        Reply r = new Reply();
        r.body = all.toByteArray();
        r.headers.put("UCL", Integer.toString(r.body.length)); // 0: the client's nothing-new message
        if (r.body.length > 0) {
            r.headers.put("CR", Integer.toString(cr.length));
            r.headers.put("SR", Integer.toString(sr.length));
            r.headers.put("CUL", Integer.toString(blocks.isEmpty() ? 0 : cul.length));
        }
        System.out.println("  sync: " + blocks.size() + " feed(s) with new articles, " + r.body.length + " bytes");
        return r;
    }

    /** jc 5: the theme's 46 colours as "RRGGBB~", header SKIN with its name. */
    Reply theme(String sid) throws IOException {
        File f = new File(new File(data, "themes"), safeName(sid) + ".txt");
        if (!f.isFile()) return textReply(""); // no SKIN header: the client shows its no-theme message
        StringBuilder sb = new StringBuilder();
        for (String line : read(f).split("\n")) {
            int t = line.indexOf('~');
            if (line.startsWith("#") || t < 0) continue;
            sb.append(line, 0, t + 1);
        }
        Reply r = textReply(sb.toString());
        r.headers.put("SKIN", sid);
        return r;
    }

    /** jc 7: labels "#$#" help + one dropped char "#$#" about "#$#" + one dropped char. */
    Reply language(String lid) throws IOException {
        File dir = new File(data, "lang");
        String name = safeName(lid);
        File labels = new File(dir, name + ".txt");
        if (!labels.isFile()) return text(404, "no such language");
        return textReply(read(labels).trim() + "\n#$#" + read(new File(dir, name + "-help.txt")).trim()
                + "~#$#" + read(new File(dir, name + "-about.txt")).trim() + "#$#~");
    }

    /** jc 8: the article is written to the outbox folder; "Y" when written. */
    Reply email(Map<String, String> p) throws IOException {
        String to = p.getOrDefault("email", "").trim();
        Article a = findArticle(p.get("itemid"), p.get("chid"));
        if (a == null || to.indexOf('@') < 1) return textReply("N");
        outbox.mkdirs();
        File f = new File(outbox, "mail-" + System.currentTimeMillis() + "-" + a.id + ".txt");
        String mail = "NOT SENT: the server stand-in has no mail server; this message was only written to this file.\n"
                + "To: " + to + "\nSubject: " + a.title + "\n\n" + a.title + "\n" + a.date + "\n" + a.link
                + "\n\n" + a.full + "\n";
        Files.write(f.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        System.out.println("  e-mail written to " + f);
        return textReply("Y");
    }

    /** jc 9: the article's image as PNG bytes, header multimedia: Y (N when it has none). */
    Reply image(Map<String, String> p) {
        Article a = findArticle(p.get("itemid"), p.get("chid"));
        Reply r = new Reply();
        r.headers.put("multimedia", "N");
        if (a == null || a.image == null) return r;
        try {
            byte[] img = fetch(a.image).bytes;
            boolean png = img.length > 8 && (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
            BufferedImage bi = png ? null : ImageIO.read(new ByteArrayInputStream(img));
            if (!png && bi == null) return r;
            if (bi != null) { // MIDP reads PNG: convert, at most 240 pixels wide
                int w = Math.min(bi.getWidth(), 240), h = Math.max(1, bi.getHeight() * w / bi.getWidth());
                BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(bi, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageIO.write(out, "png", bos);
                img = bos.toByteArray();
            }
            r.body = img;
            r.headers.put("multimedia", "Y");
        } catch (Exception e) {
            System.out.println("  image " + a.image + " unreadable: " + e);
        }
        return r;
    }

    /** jc 10: the article's full text, shown in place of its summary. */
    Reply fullText(Map<String, String> p) {
        Article a = findArticle(p.get("itemid"), null);
        return textReply(a == null ? "The full text of this article is no longer available."
                : a.date + "\n" + a.full);
    }

    // ------------------------------------------------------------------ the guest's tree

    /**
     * Feed ids with their urls (data/feeds.txt: "id url" lines) and the initial tree
     * (data/usertree.txt) in the form FeedTreeView.loadTree reads in mode 'U'.
     */
    void loadUserTree() throws IOException {
        for (String line : dataText("feeds.txt").split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !f[0].startsWith("#")) feedUrls.put(f[0], f[1]);
        }
        for (String group : dataText("usertree.txt").split(";;"))
            for (String line : group.split("```")) {
                String[] f = line.trim().split("\\^");
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                if (f.length >= 5 && f[f.length - 1].equals("#"))
                    tree.put("~" + f[0], new TreeNode(f[0], f[1], f[3], true));
                else if (f.length >= 8 && f[f.length - 1].equals("$"))
                    tree.put("!" + f[0], new TreeNode(f[0], f[1], f[6], false));
            }
    }

    /** Mode 'U' lines, breadth first, ";;" after each depth as FeedTreeView.serialize writes. */
    String serializeTree() {
        StringBuilder sb = new StringBuilder();
        List<String> level = new ArrayList<>(List.of("root"));
        while (!level.isEmpty()) {
            List<String> next = new ArrayList<>();
            StringBuilder lines = new StringBuilder();
            for (TreeNode t : tree.values()) {
                if (!level.contains(t.parent)) continue;
                if (t.folder) {
                    lines.append(t.name).append('^').append(t.display).append("^1^").append(t.parent).append("^#^```");
                    next.add(t.name);
                } else {
                    lines.append(t.name).append('^').append(t.display).append("^1^0^0^0^").append(t.parent).append("^0^$^```");
                }
            }
            if (lines.length() > 0) sb.append(lines).append(";;");
            level = next;
        }
        return sb.toString();
    }

    /**
     * A change from FeedTreeView.recordTreeChange: "a`" + ancestors ("~~name-" or "~name-") +
     * "~~folder", "~folder" or "!feed@displayName"; "d`" + ["~parent-"] + "~folder", or "d`!feed@". A feed is
     * named by its id, or by its url when the client added it: that one gets an id in renamed.
     */
    void applyTreeChange(String cmd, Map<String, String> renamed) {
        System.out.println("  tree change " + cmd);
        if (cmd.length() < 3) return;
        String op = cmd.substring(0, 2), rest = cmd.substring(2);
        int dash = rest.indexOf("-!");
        int feedAt = rest.startsWith("!") ? 0 : (dash >= 0 ? dash + 1 : -1);
        String path = feedAt > 0 ? rest.substring(0, feedAt - 1) : (feedAt == 0 ? "" : rest);
        List<String> folders = new ArrayList<>();
        List<String> displays = new ArrayList<>();
        if (!path.isEmpty()) for (String seg : path.split("-(?=~)")) {
            String name = seg.startsWith("~") ? seg.substring(1) : seg;
            if (name.startsWith("~")) name = name.substring(1);
            folders.add(name);
            displays.add(name);
        }
        if (op.equals("a`")) {
            String parent = "root";
            for (int i = 0; i < folders.size(); i++) {
                String f = folders.get(i);
                if (!tree.containsKey("~" + f)) tree.put("~" + f, new TreeNode(f, displays.get(i), parent, true));
                parent = f;
            }
            if (feedAt >= 0) {
                String feed = rest.substring(feedAt + 1);
                int at = feed.indexOf('@');
                String name = at < 0 ? feed : feed.substring(0, at), title = at < 0 ? "" : feed.substring(at + 1);
                String id = feedUrls.containsKey(name) ? name : idOf(name);
                if (!id.equals(name)) renamed.put(name, id);
                TreeNode t = tree.get("!" + id);
                if (t == null) tree.put("!" + id, new TreeNode(id, title.isEmpty() ? feedUrls.get(id) : title, parent, false));
                else if (id.equals(name)) { t.parent = parent; if (!title.isEmpty()) t.display = title; }
            }
        } else if (op.equals("d`")) {
            if (feedAt >= 0) {
                String feed = rest.substring(feedAt + 1);
                int at = feed.lastIndexOf('@');
                String name = at < 0 ? feed : feed.substring(0, at);
                tree.remove("!" + renamed.getOrDefault(name, name));
            } else if (!folders.isEmpty()) {
                removeFolder(folders.get(folders.size() - 1));
            }
        }
    }

    /** The id of a feed url: the one it has, or a new "f" + number. */
    String idOf(String url) {
        for (Map.Entry<String, String> e : feedUrls.entrySet()) if (e.getValue().equals(url)) return e.getKey();
        int i = feedUrls.size() + 1;
        while (feedUrls.containsKey("f" + i)) i++;
        feedUrls.put("f" + i, url);
        return "f" + i;
    }

    void removeFolder(String name) {
        tree.remove("~" + name);
        for (TreeNode t : new ArrayList<>(tree.values())) {
            if (!name.equals(t.parent)) continue;
            if (t.folder) removeFolder(t.name); else tree.remove("!" + t.name);
        }
    }

    // ------------------------------------------------------------------ feeds and articles

    static class Fetched {
        String title = "", movedTo;
        List<Article> items = new ArrayList<>();
    }

    static class Got {
        byte[] bytes;
        String movedTo;
    }

    Got fetch(String url) throws IOException {
        Got g = new Got();
        boolean permanent = true;
        for (int hop = 0; hop < 6; hop++) {
            URL u = new URL(url);
            boolean local = u.getHost().equals("127.0.0.1") || u.getHost().equals("localhost")
                    || String.valueOf(port).equals(System.getProperty("http.proxyPort"));
            HttpURLConnection c = (HttpURLConnection) (local ? u.openConnection(Proxy.NO_PROXY) : u.openConnection());
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "rss-server-stand-in");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                permanent &= code == 301 || code == 308;
                url = new URL(u, c.getHeaderField("Location")).toString();
                if (permanent) g.movedTo = url;
                c.disconnect();
                continue;
            }
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) { g.bytes = in.readAllBytes(); }
            return g;
        }
        throw new IOException("too many redirects");
    }

    /** Reads an RSS 2.0, RSS 1.0 or Atom feed and gives each item its id (seconds of its date). */
    Fetched fetchFeed(String url) throws Exception {
        Got got = fetch(url);
        Fetched f = new Fetched();
        f.movedTo = got.movedTo;
        String feedUrl = got.movedTo != null ? got.movedTo : url;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setExpandEntityReferences(false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(got.bytes));
        Element root = doc.getDocumentElement();
        Element channel = first(root, "channel");
        f.title = child(channel != null ? channel : root, "title");
        NodeList items = doc.getElementsByTagNameNS("*", "item");
        if (items.getLength() == 0) items = doc.getElementsByTagNameNS("*", "entry");
        long now = System.currentTimeMillis() / 1000;
        Set<Long> used = new HashSet<>(articles.keySet());
        for (int i = 0; i < items.getLength(); i++) {
            Element it = (Element) items.item(i);
            Article a = new Article();
            a.feed = feedUrl;
            a.title = strip(child(it, "title")).replace('\n', ' ');
            if (a.title.isEmpty()) a.title = "(untitled)";
            a.link = child(it, "link");
            for (Element l : children(it, "link"))
                if (l.hasAttribute("href") && (!l.hasAttribute("rel") || "alternate".equals(l.getAttribute("rel"))))
                    a.link = l.getAttribute("href");
            String desc = firstNonEmpty(child(it, "description"), child(it, "summary"));
            String content = firstNonEmpty(child(it, "encoded"), child(it, "content"));
            String body = content.length() > desc.length() ? content : desc;
            a.full = strip(body);
            String sum = strip(desc.isEmpty() ? content : desc);
            a.summary = sum.length() <= 300 ? sum : sum.substring(0, sum.lastIndexOf(' ', 300) > 200 ? sum.lastIndexOf(' ', 300) : 300) + "...";
            a.image = imageOf(it, body, feedUrl);
            long when = parseDate(firstNonEmpty(child(it, "pubDate"), child(it, "date"), child(it, "published"), child(it, "updated")));
            a.date = when > 0 ? DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'").format(Instant.ofEpochSecond(when).atOffset(ZoneOffset.UTC)) : "";
            String key = feedUrl + "|" + firstNonEmpty(child(it, "guid"), child(it, "id"), a.link, a.title);
            Long id = articleIds.get(key);
            if (id == null) {
                long cand = when > 0 ? when : now - i;
                while (used.contains(cand)) cand++;
                id = cand;
                articleIds.put(key, id);
            }
            used.add(id);
            a.id = id;
            articles.put(id, a);
            f.items.add(a);
        }
        return f;
    }

    String imageOf(Element it, String html, String feedUrl) {
        String src = null;
        for (Element e : children(it, "enclosure"))
            if (e.getAttribute("type").startsWith("image/") || isImageUrl(e.getAttribute("url"))) src = e.getAttribute("url");
        if (src == null) for (String n : new String[] {"thumbnail", "content"})
            for (Element e : children(it, n))
                if (e.hasAttribute("url") && (e.getAttribute("type").startsWith("image/")
                        || "image".equals(e.getAttribute("medium")) || isImageUrl(e.getAttribute("url")))) src = e.getAttribute("url");
        if (src == null) {
            Matcher m = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE).matcher(html);
            if (m.find()) src = entities(m.group(1));
        }
        if (src == null || src.isEmpty()) return null;
        try { return new URL(new URL(feedUrl), src).toString(); } catch (Exception e) { return null; }
    }

    static boolean isImageUrl(String u) {
        return u.toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp)(\\?.*)?");
    }

    Article findArticle(String itemid, String feed) {
        long id;
        try { id = Long.parseLong(itemid == null ? "" : itemid.trim()); } catch (NumberFormatException e) { return null; }
        if (!articles.containsKey(id)) { // not read since this server started: read the feeds again
            Set<String> feeds = new HashSet<>(knownFeeds);
            for (TreeNode t : tree.values()) if (!t.folder) feeds.add(feedUrls.getOrDefault(t.name, t.name));
            if (feed != null) feeds.add(feedUrls.getOrDefault(feed, feed));
            for (String u : feeds) {
                if (!u.startsWith("http")) continue;
                try { fetchFeed(u); } catch (Exception e) { }
                if (articles.containsKey(id)) break;
            }
        }
        return articles.get(id);
    }

    // ------------------------------------------------------------------ feed files for tries and tests

    /** GET /articles/...: a small page for an article link of the sample feeds (the phone's browser). */
    synchronized Reply articlePage(String url) {
        for (Article a : articles.values()) {
            if (!url.equals(a.link)) continue;
            String html = "<html><head><meta charset=\"UTF-8\"><title>" + esc(a.title) + "</title></head><body><h1>"
                    + esc(a.title) + "</h1><p>" + esc(a.date) + "</p><p>" + esc(a.full).replace("\n\n", "</p><p>") + "</p></body></html>";
            Reply r = new Reply();
            r.body = html.getBytes(StandardCharsets.UTF_8);
            r.headers.put("Content-Type", "text/html; charset=UTF-8");
            return r;
        }
        return text(404, "not found");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    Reply feedFile(String name) throws IOException {
        if (name.startsWith("moved/")) { // a feed that moved for good: read at its new address
            Reply r = new Reply();
            r.status = 301;
            r.headers.put("Location", base + "/feeds/" + name.substring(6));
            return r;
        }
        if (name.contains("/") || name.contains("..") || name.isEmpty()) return text(404, "not found");
        File f = new File(new File(data, "feeds"), name);
        if (!f.isFile()) return text(404, "not found");
        Reply r = new Reply();
        if (name.endsWith(".xml")) {
            r.body = read(f).replace(BASE, base).getBytes(StandardCharsets.UTF_8);
            r.headers.put("Content-Type", "application/rss+xml; charset=UTF-8");
        } else {
            r.body = Files.readAllBytes(f.toPath());
            r.headers.put("Content-Type", name.endsWith(".png") ? "image/png" : "application/octet-stream");
        }
        return r;
    }

    // ------------------------------------------------------------------ text helpers

    String read(File f) throws IOException {
        if (!f.isFile()) return "";
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n").replace(BASE, base);
    }

    String dataText(String name) throws IOException {
        return read(new File(data, name)).trim();
    }

    /** A "~"-terminated list file, one entry a line; lines starting with '#' are comments. */
    String listFile(String name) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String l : dataText(name).split("\n")) if (!l.startsWith("#") && !l.trim().isEmpty()) sb.append(l.trim());
        return sb.toString();
    }

    static String safeName(String s) {
        return s.replaceAll("[^A-Za-z0-9 _.-]", "_").replace("..", "_");
    }

    Reply textReply(String s) {
        Reply r = new Reply();
        r.body = encode(s, false);
        return r;
    }

    static Reply text(int status, String s) {
        Reply r = new Reply();
        r.status = status;
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /**
     * Encodes for the client's decoding. Characters its encoding lacks are written in ASCII; with
     * ascii set every non-ASCII one is (article blocks: the client compares their byte length with
     * the length of the text it decodes from them).
     */
    byte[] encode(String s, boolean ascii) {
        CharsetEncoder enc = clientCharset.newEncoder();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 128 || (!ascii && enc.canEncode(c))) sb.append(c);
            else sb.append(fold(c));
        }
        return sb.toString().getBytes(clientCharset);
    }

    static String fold(char c) {
        switch (c) {
            case '\u00e4': return "ae"; case '\u00f6': return "oe"; case '\u00fc': return "ue";
            case '\u00c4': return "Ae"; case '\u00d6': return "Oe"; case '\u00dc': return "Ue"; case '\u00df': return "ss";
            case '\u2018': case '\u2019': case '\u201a': return "'";
            case '\u201c': case '\u201d': case '\u201e': return "\"";
            case '\u2013': case '\u2014': return "-";
            case '\u2026': return "...";
            case '\u00a0': return " ";
            case '\u00a9': return "(c)";
            case '\u20ac': return "EUR";
            default:
                String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
                return d.charAt(0) < 128 ? d.substring(0, 1) : "?";
        }
    }

    /** Text of a record field: no "~" or "^" (the client's separators are "~~" and "^^"). */
    static String field(String s) {
        return wire(s).replace('~', '-').replace('^', ' ');
    }

    static String linkField(String s) {
        return s == null ? "" : wire(s).replace("~", "%7E").replace("^", "%5E");
    }

    static String wire(String s) {
        return s == null ? "" : s.trim();
    }

    /** HTML to plain text lines. */
    static String strip(String html) {
        if (html == null) return "";
        String s = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</h\\d>|<p(\\s[^>]*)?>", "\n")
                .replaceAll("(?s)<[^>]*>", "");
        s = entities(s).replace('\u00a0', ' ');
        StringBuilder out = new StringBuilder();
        for (String line : s.split("\n")) out.append(line.replaceAll("[ \\t\\r]+", " ").trim()).append('\n');
        // <p> gives a blank line between paragraphs, <br> a line break
        return out.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    static String entities(String s) {
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1), r;
            switch (e) {
                case "amp": r = "&"; break; case "lt": r = "<"; break; case "gt": r = ">"; break;
                case "quot": r = "\""; break; case "apos": r = "'"; break; case "nbsp": r = "\u00a0"; break;
                default:
                    int cp = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static long parseDate(String s) {
        if (s == null || s.isEmpty()) return -1;
        try { return ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond(); } catch (Exception e) { }
        try { return OffsetDateTime.parse(s.trim()).toEpochSecond(); } catch (Exception e) { }
        try { return Instant.parse(s.trim()).getEpochSecond(); } catch (Exception e) { }
        return -1;
    }

    static String firstNonEmpty(String... s) {
        for (String x : s) if (x != null && !x.isEmpty()) return x;
        return "";
    }

    static List<Element> children(Element e, String local) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && local.equals(n.getLocalName())) l.add((Element) n);
        return l;
    }

    static Element first(Element e, String local) {
        List<Element> l = children(e, local);
        return l.isEmpty() ? null : l.get(0);
    }

    static String child(Element e, String local) {
        Element c = first(e, local);
        return c == null ? "" : c.getTextContent().trim();
    }
}
