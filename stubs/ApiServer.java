// Stand-in for the comic site's API that the app calls (v3api/v4api/interface/imgzip.idmzj.com and m.dmzj.com), which
// can't be reached here. Every answer is computed from <datadir>/comics.json and the in-memory subscription lists.
// Run (as root, JDK only): java stubs/ApiServer.java <datadir> <keystore> <password>   -> HTTP on 80, HTTPS on 443.
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.*;
import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class ApiServer {
    record Reply(int code, String type, byte[] body) {}

    static final int PAGE_SIZE = 4;
    static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
    static List<Object> comics, recommend;
    static final Map<Integer, List<int[]>> subs = new LinkedHashMap<>(); // uid -> [comic id, readed] in order
    static PublicKey publicKey;
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Paths.get(args[0]);
        Map<?, ?> data = (Map<?, ?>) new JsonIn(Files.readString(dir.resolve("comics.json"))).value();
        comics = list(data.get("comics"));
        recommend = list(data.get("recommend"));
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data.get("subscriptions")).entrySet())
            for (Object s : list(e.getValue()))
                subs.computeIfAbsent(Integer.parseInt((String) e.getKey()), k -> new ArrayList<>())
                        .add(new int[]{num(s, "id"), num(s, "readed")});
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(dir.resolve("public.der"))));

        char[] password = args[2].toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(args[1]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", ApiServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("ApiServer: " + comics.size() + " comics, listening on 80 and 443");
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            byte[] body = ex.getRequestBody().readAllBytes();
            r = route(host, ex.getRequestMethod(), ex.getRequestURI().getPath(), form(ex.getRequestURI().getRawQuery()), form(new String(body, StandardCharsets.UTF_8)));
        } catch (NumberFormatException | NullPointerException e) {
            r = text(400, "bad request");
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, e.toString());
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + r.code);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    static Reply route(String host, String method, String path, Map<String, String> q, Map<String, String> post) throws Exception {
        String[] g;
        if (method.equals("POST")) {
            if (host.equals("v3api.idmzj.com") && path.equals("/subscribe/add")) return subscribe(post, true);
            return text(404, "not found");
        }
        if (!method.equals("GET")) return text(404, "not found");
        switch (host) {
            case "v3api.idmzj.com":
                if ((g = match(path, "/comic/comic_(\\d+)\\.json")) != null) {
                    Map<?, ?> c = comic(g[0]);
                    return c == null ? text(200, "漫画不存在!!!") : json(comicJson(c));
                }
                if ((g = match(path, "/chapter/(\\d+)/(\\d+)\\.json")) != null) return chapterJson(g[0], g[1]);
                if (path.equals("/subscribe/cancel")) return subscribe(q, false);
                if (path.equals("/UCenter/subscribe")) return json(page(subscribed(Integer.parseInt(q.get("uid"))), q.get("page")));
                if (path.equals("/recommend/list")) return json(page(where("categories", q.get("category")), q.get("page")));
                if ((g = match(path, "/latest/(\\d+)")) != null) return json(page(where("sorts", g[0]), q.get("page")));
                break;
            case "m.dmzj.com":
                if ((g = match(path, "/chapinfo/(\\d+)/(\\d+)\\.html")) != null) return chapterJson(g[0], g[1]);
                break;
            case "v4api.idmzj.com":
                if ((g = match(path, "/comic/detail/(\\d+)")) != null) {
                    Map<?, ?> c = comic(g[0]);
                    return c == null ? text(404, "not found") : text(200, encrypt(comicMessage(c)));
                }
                if ((g = match(path, "/comic/chapter/(\\d+)/(\\d+)")) != null) {
                    Map<?, ?> c = comic(g[1]), ch = chapter(c, g[0]);
                    return ch == null ? text(404, "not found") : text(200, encrypt(chapterMessage(c, ch)));
                }
                break;
            case "interface.idmzj.com":
                if (path.equals("/api/recommend")) {
                    List<Object> cards = new ArrayList<>();
                    for (Object id : recommend) {
                        Map<?, ?> c = comic(id.toString());
                        cards.add(obj("id", c.get("id"), "title", c.get("title"), "cover", cover(c), "status", status(c)));
                    }
                    return json(obj("data", obj("data", cards)));
                }
                break;
            case "imgzip.idmzj.com":
                if ((g = match(path, "/cover/(\\d+)\\.png")) != null)
                    return comic(g[0]) == null ? text(404, "not found") : new Reply(200, "image/png", png(num(comic(g[0]), "id"), 0, 0));
                if ((g = match(path, "/img/(\\d+)/(\\d+)/(\\d+)\\.png")) != null) {
                    Map<?, ?> ch = chapter(comic(g[0]), g[1]);
                    int n = Integer.parseInt(g[2]);
                    if (ch == null || n < 1 || n > num(ch, "pages")) return text(404, "not found");
                    return new Reply(200, "image/png", png(Integer.parseInt(g[0]), num(ch, "id"), n));
                }
                if ((g = match(path, "/(.)/(\\d+)/(\\d+)\\.zip")) != null) {
                    Map<?, ?> c = comic(g[1]), ch = chapter(c, g[2]);
                    if (ch == null || !c.get("first_letter").equals(g[0])) return text(404, "not found");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                        for (int n = 1; n <= num(ch, "pages"); n++) {
                            zip.putNextEntry(new ZipEntry(n + ".png"));
                            zip.write(png(num(c, "id"), num(ch, "id"), n));
                            zip.closeEntry();
                        }
                    }
                    return new Reply(200, "application/zip", bytes.toByteArray());
                }
                break;
        }
        return text(404, "not found");
    }

    // ---- answers ----

    static Map<String, Object> comicJson(Map<?, ?> c) {
        List<Object> groups = new ArrayList<>();
        if (num(c, "hidden") == 0)
            for (Object grp : list(c.get("groups"))) {
                List<Object> items = new ArrayList<>();
                for (Object ch : list(((Map<?, ?>) grp).get("chapters")))
                    items.add(obj("chapter_id", ((Map<?, ?>) ch).get("id"), "chapter_title", ((Map<?, ?>) ch).get("title")));
                groups.add(obj("title", ((Map<?, ?>) grp).get("title"), "data", items));
            }
        Map<?, ?> st = (Map<?, ?>) c.get("status");
        List<Object> authors = new ArrayList<>();
        for (Object a : list(c.get("authors"))) authors.add(obj("tag_id", ((Map<?, ?>) a).get("id"), "tag_name", ((Map<?, ?>) a).get("name")));
        return obj("id", c.get("id"), "title", c.get("title"), "first_letter", c.get("first_letter"), "hidden", c.get("hidden"),
                "cover", cover(c), "description", c.get("description"), "last_update_chapter_id", lastChapter(c),
                "status", num(c, "hidden") != 0 ? null : List.of(obj("tag_id", st.get("id"), "tag_name", st.get("name"))),
                "authors", authors, "chapters", groups);
    }

    static Reply chapterJson(String comicId, String chapterId) {
        Map<?, ?> ch = chapter(comic(comicId), chapterId);
        if (ch == null) return text(404, "not found");
        return json(obj("chapter_id", ch.get("id"), "comic_id", Integer.parseInt(comicId), "title", ch.get("title"),
                "page_url", pageUrls(Integer.parseInt(comicId), ch), "picnum", ch.get("pages")));
    }

    static synchronized Reply subscribe(Map<String, String> p, boolean add) {
        int uid = Integer.parseInt(p.get("uid"));
        if (!"mh".equals(p.get("type"))) return text(400, "bad request");
        List<int[]> mine = subs.computeIfAbsent(uid, k -> new ArrayList<>());
        for (String id : p.get("obj_ids").split(",")) {
            Map<?, ?> c = comic(id);
            if (c == null) return text(404, "not found");
            int comicId = num(c, "id");
            if (!add) mine.removeIf(s -> s[0] == comicId);
            else if (mine.stream().noneMatch(s -> s[0] == comicId)) mine.add(new int[]{comicId, 0});
        }
        return json(obj("code", 0, "msg", add ? "订阅成功" : "取消订阅成功"));
    }

    static synchronized List<Object> subscribed(int uid) {
        List<Object> cards = new ArrayList<>();
        for (int[] s : subs.getOrDefault(uid, List.of())) cards.add(card(comic(String.valueOf(s[0])), s[1]));
        return cards;
    }

    static List<Object> where(String key, String value) {
        List<Object> cards = new ArrayList<>();
        for (Object c : comics)
            for (Object v : list(((Map<?, ?>) c).get(key)))
                if (v.toString().equals(String.valueOf(Integer.parseInt(value)))) cards.add(card((Map<?, ?>) c, 0));
        return cards;
    }

    static List<Object> page(List<Object> cards, String page) {
        int p = page == null ? 0 : Integer.parseInt(page);
        if (p < 0 || p * PAGE_SIZE >= cards.size()) return List.of();
        return cards.subList(p * PAGE_SIZE, Math.min(cards.size(), (p + 1) * PAGE_SIZE));
    }

    static Map<String, Object> card(Map<?, ?> c, int readed) {
        return obj("id", c.get("id"), "name", c.get("title"), "sub_img", cover(c), "sub_update", lastChapterTitle(c),
                "sub_readed", readed, "status", status(c));
    }

    // Comic detail in the field order ComicParser.parseComic reads, inside field 3 of the response.
    static byte[] comicMessage(Map<?, ?> c) {
        Proto m = new Proto().num(1, num(c, "id")).str(2, (String) c.get("title"))
                .num(3, 1).num(4, 2) // direction, islong: the 4 bytes parseComic skips after the title
                .str(6, cover(c)).str(7, (String) c.get("description")).num(8, num(c, "update_time"))
                .str(9, lastChapterTitle(c)).str(11, (String) c.get("first_letter")).str(12, (String) c.get("py"));
        if (num(c, "hidden") != 0) m.num(13, 1);
        m.num(14, num(c, "id") * 37).num(18, lastChapter(c));
        Map<?, ?> st = (Map<?, ?>) c.get("status");
        m.msg(20, new Proto().num(1, num(st, "id")).str(2, (String) st.get("name")));
        for (Object a : list(c.get("authors"))) m.msg(21, new Proto().num(1, num(a, "id")).str(2, (String) ((Map<?, ?>) a).get("name")));
        if (num(c, "hidden") == 0)
            for (Object grp : list(c.get("groups"))) {
                Proto g = new Proto().str(1, (String) ((Map<?, ?>) grp).get("title"));
                for (Object ch : list(((Map<?, ?>) grp).get("chapters")))
                    g.msg(2, new Proto().num(1, num(ch, "id")).str(2, (String) ((Map<?, ?>) ch).get("title")));
                m.msg(23, g);
            }
        m.num(24, subscribers(num(c, "id"))); // the parser reads one byte past the authors / chapter groups
        return new Proto().msg(3, m).bytes();
    }

    // Chapter in the field order ComicParser.parseChapter reads: urls (6) after direction (5), picnum (7), hd urls (8).
    static byte[] chapterMessage(Map<?, ?> c, Map<?, ?> ch) {
        int order = 1;
        for (Object x : chapters(c)) if (x == ch) break; else order++;
        Proto m = new Proto().num(1, num(ch, "id")).num(2, num(c, "id")).str(3, (String) ch.get("title")).num(4, order).num(5, 1);
        List<String> urls = pageUrls(num(c, "id"), ch);
        for (String u : urls) m.str(6, u);
        m.num(7, urls.size());
        for (String u : urls) m.str(8, u);
        return new Proto().msg(3, m).bytes();
    }

    // 127-byte records (02, 8+ random non-zero bytes, 00, data; only the last one is short of data), then RSA/PKCS#1
    // in 117-byte chunks with the public key, then Base64: what ResponseHandler kind 0 and ComicParser.unpackBlocks undo.
    static String encrypt(byte[] data) throws GeneralSecurityException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += 117) {
            int len = Math.min(117, data.length - off);
            framed.write(2);
            for (int i = 0; i < 8 + 117 - len; i++) framed.write(1 + random.nextInt(255));
            framed.write(0);
            framed.write(data, off, len);
        }
        byte[] f = framed.toByteArray();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < f.length; off += 117) out.writeBytes(rsa.doFinal(f, off, Math.min(117, f.length - off)));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // A solid colour that differs per comic, chapter and page (page 0 = cover).
    static byte[] png(int comicId, int chapterId, int n) throws IOException {
        BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB(((comicId * 7 + chapterId * 13 + n * 37) % 100) / 100f, 0.6f, 0.9f);
        for (int y = 0; y < 320; y++) for (int x = 0; x < 240; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- data helpers ----

    static Map<?, ?> comic(String id) {
        for (Object c : comics) if (((Map<?, ?>) c).get("id").toString().equals(id)) return (Map<?, ?>) c;
        return null;
    }

    static List<Object> chapters(Map<?, ?> c) {
        List<Object> all = new ArrayList<>();
        for (Object grp : list(c.get("groups"))) all.addAll(list(((Map<?, ?>) grp).get("chapters")));
        return all;
    }

    static Map<?, ?> chapter(Map<?, ?> c, String id) {
        if (c != null) for (Object ch : chapters(c)) if (((Map<?, ?>) ch).get("id").toString().equals(id)) return (Map<?, ?>) ch;
        return null;
    }

    static Map<?, ?> lastChapterMap(Map<?, ?> c) {
        Map<?, ?> last = null;
        for (Object ch : chapters(c)) if (last == null || num(ch, "id") > num(last, "id")) last = (Map<?, ?>) ch;
        return last;
    }

    static int lastChapter(Map<?, ?> c) { return num(lastChapterMap(c), "id"); }
    static String lastChapterTitle(Map<?, ?> c) { return (String) lastChapterMap(c).get("title"); }
    static String status(Map<?, ?> c) { return (String) ((Map<?, ?>) c.get("status")).get("name"); }
    static String cover(Map<?, ?> c) { return "https://imgzip.idmzj.com/cover/" + c.get("id") + ".png"; }

    static List<String> pageUrls(int comicId, Map<?, ?> ch) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= num(ch, "pages"); n++) urls.add("https://imgzip.idmzj.com/img/" + comicId + "/" + ch.get("id") + "/" + n + ".png");
        return urls;
    }

    static synchronized int subscribers(int comicId) {
        int n = 0;
        for (List<int[]> l : subs.values()) for (int[] s : l) if (s[0] == comicId) n++;
        return n;
    }

    static int num(Object map, String key) { return ((Number) ((Map<?, ?>) map).get(key)).intValue(); }
    @SuppressWarnings("unchecked") static List<Object> list(Object o) { return (List<Object>) o; }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String[] match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
        return g;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Reply text(int code, String s) { return new Reply(code, TEXT, s.getBytes(StandardCharsets.UTF_8)); }
    static Reply json(Object o) { return new Reply(200, JSON, toJson(o).getBytes(StandardCharsets.UTF_8)); }

    static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder();
        if (o instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) b.append(b.length() == 0 ? "{" : ",").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List<?> l) {
            for (Object x : l) b.append(b.length() == 0 ? "[" : ",").append(toJson(x));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        b.append('"');
        for (char ch : o.toString().toCharArray())
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        return b.append('"').toString();
    }

    /** Protobuf writer: field keys and lengths as varints. */
    static class Proto {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Proto varint(long v) {
            while ((v & ~0x7FL) != 0) { out.write((int) (v & 0x7F) | 0x80); v >>>= 7; }
            out.write((int) v);
            return this;
        }
        Proto num(int field, long v) { return varint(field << 3).varint(v); }
        Proto raw(int field, byte[] b) { varint(field << 3 | 2).varint(b.length); out.writeBytes(b); return this; }
        Proto str(int field, String s) { return raw(field, s.getBytes(StandardCharsets.UTF_8)); }
        Proto msg(int field, Proto p) { return raw(field, p.bytes()); }
        byte[] bytes() { return out.toByteArray(); }
    }

    /** Just enough of a JSON reader for comics.json: objects, arrays, strings, integers, null, true, false. */
    static class JsonIn {
        final String s;
        int i;
        JsonIn(String s) { this.s = s; }
        char peek() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }
        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do { String k = (String) value(); peek(); i++; m.put(k, value()); } while (peek() == ',' && ++i > 0);
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while (peek() == ',' && ++i > 0);
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch != '\\') { b.append(ch); continue; }
                    ch = s.charAt(++i);
                    if (ch == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    else b.append(ch == 'n' ? '\n' : ch == 't' ? '\t' : ch);
                }
                i++;
                return b.toString();
            }
            for (String word : new String[]{"null", "true", "false"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i;
            while (i < s.length() && "-0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return Long.parseLong(s.substring(start, i));
        }
    }
}
