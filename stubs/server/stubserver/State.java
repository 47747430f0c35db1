/*
 * Stand-in for the app's backend server (stubs/): the state it holds in memory, seeded from
 * seed.json next to it. Tests read these plain collections through BackendServer.state().
 * Records are maps keyed like the JSON the app reads; ids are strings, dates epoch ms (Long).
 */
package stubserver;

import org.codehaus.jackson.map.ObjectMapper;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static stubserver.BackendServer.row;

public final class State {
    /** The seed file as read: settings, rules, badgeTypes, badges, activities, links. */
    public final Map<String, Object> seed;
    /** userid, username (login name = email), password, email, nickname, sex ("0" man, "1" woman), birthday (ms as text), bbshead, phone, job, selfdesc, citydesc, mapid, fortune (Integer). */
    public final List<Map<String, Object>> users = new ArrayList<>();
    /** pid, pname, address, x (longitude), y (latitude), mapid, tag, poimg. */
    public final List<Map<String, Object>> places = new ArrayList<>();
    /** signupid, pid, userid, signuptype ("0" photo/text, "1" audio, "2" graffiti), kind (text/photo/audio/graffiti), signupcontent, file, audiotime, signupdate. */
    public final List<Map<String, Object>> signups = new ArrayList<>();
    /** commentid, signupid, userid, content, date, read (Boolean: seen by the check-in's owner). */
    public final List<Map<String, Object>> comments = new ArrayList<>();
    /** from, to (user ids), date, seen (Boolean: seen by the followed user). */
    public final List<Map<String, Object>> follows = new ArrayList<>();
    /** messageid, from, to, content, date, read (Boolean), hidden (ids of the users that deleted it). */
    public final List<Map<String, Object>> messages = new ArrayList<>();
    /** messageId, owner (the user it is for), mestype, title, content, date, read (Boolean), and by type wapurl, badgeid + image, poid or userid. */
    public final List<Map<String, Object>> sysMessages = new ArrayList<>();
    /** ubid (Integer), userid, badgeid, rest (Integer: uses left), date. */
    public final List<Map<String, Object>> userBadges = new ArrayList<>();
    /** contact, content, date, syscont (the reply: set it to answer). */
    public final List<Map<String, Object>> opinions = new ArrayList<>();
    /** pid -> userid of its landlord. */
    public final Map<String, String> landlords = new HashMap<>();
    /** Served files (uploads and seed images) by name. */
    public final Map<String, byte[]> files = new HashMap<>();
    private int lastId = 1000;

    @SuppressWarnings("unchecked")
    State() throws IOException {
        try (InputStream in = State.class.getResourceAsStream("seed.json")) {
            seed = new ObjectMapper().readValue(in, Map.class);
        }
        for (var e : map(seed.get("files")).entrySet()) {
            for (var name : (List<Object>) e.getValue()) {
                files.put(name.toString(), e.getKey().startsWith("#") ? png(e.getKey()) : e.getKey().getBytes(StandardCharsets.UTF_8));
            }
        }
        places.addAll(seedList("places"));
        for (var u : seedList("users")) {
            var user = Accounts.newUser(this, u.get("username").toString(), u.get("password").toString(),
                    u.get("nickname").toString(), u.get("sex").toString(), u.get("birthday").toString(), "21");
            for (var key : List.of("citydesc", "job", "selfdesc", "bbshead")) {
                user.put(key, u.get(key));
            }
        }
        var now = System.currentTimeMillis();
        for (var f : seedList("follows")) {
            Social.follow(this, userByName(f.get("from").toString()), userByName(f.get("to").toString()));
        }
        for (var sg : seedList("signups")) {
            Places.checkIn(this, userByName(sg.get("user").toString()), place(sg.get("pid").toString()), sg.get("type").toString(),
                    sg.get("content").toString(), null, "0", now - 60000L * ((Number) sg.get("minutesAgo")).longValue());
        }
    }

    String newId() {
        return String.valueOf(++lastId);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> seedList(String key) {
        return (List<Map<String, Object>>) seed.get(key);
    }

    int rule(String key) {
        return ((Number) map(seed.get("rules")).get(key)).intValue();
    }

    Map<String, Object> user(Object userid) {
        return find(users, "userid", userid);
    }

    Map<String, Object> userByName(String name) {
        var u = find(users, "username", name);
        return u != null ? u : find(users, "email", name);
    }

    Map<String, Object> place(Object pid) {
        return find(places, "pid", pid);
    }

    static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value) {
        for (var row : rows) {
            if (row.get(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** The rows that keep, latest (last added) first. */
    static List<Map<String, Object>> latest(List<Map<String, Object>> rows, Predicate<Map<String, Object>> keep) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (keep.test(rows.get(i))) {
                out.add(rows.get(i));
            }
        }
        return out;
    }

    /** Check-ins at pid and/or by userid (null: any), latest first. */
    List<Map<String, Object>> signupsOf(Object pid, Object userid) {
        return latest(signups, s -> (pid == null || pid.equals(s.get("pid"))) && (userid == null || userid.equals(s.get("userid"))));
    }

    /** The name shown for a user in lists: the nickname, else the login name. */
    static String name(Map<String, Object> user) {
        var nick = String.valueOf(user.get("nickname"));
        return nick.isEmpty() || nick.equals("null") ? user.get("username").toString() : nick;
    }

    /** The head image file name; "1.gif" (the default head) when the user has none. */
    static String head(Map<String, Object> user) {
        var head = String.valueOf(user.get("bbshead"));
        return head.isEmpty() || head.equals("null") ? "1.gif" : head;
    }

    /** 0: him is me (or nobody), 1: I follow him, 2: I don't. */
    int focustatus(Object me, Object him) {
        return him.equals(me) || user(him) == null ? 0 : following(me, him) ? 1 : 2;
    }

    boolean following(Object from, Object to) {
        return follows.stream().anyMatch(f -> f.get("from").equals(from) && f.get("to").equals(to));
    }

    Map<String, Object> sysMessage(Object owner, String mestype, String title, String content, String key, Object value) {
        var m = row("messageId", newId(), "owner", owner, "mestype", mestype, "title", title,
                "content", content, "date", System.currentTimeMillis(), "read", false, key, value);
        sysMessages.add(m);
        return m;
    }

    /** Metres between two points given as longitude/latitude degrees. */
    static double distance(double x1, double y1, double x2, double y2) {
        var rad = Math.PI / 180;
        var a = Math.pow(Math.sin((y2 - y1) * rad / 2), 2)
                + Math.cos(y1 * rad) * Math.cos(y2 * rad) * Math.pow(Math.sin((x2 - x1) * rad / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** A date as the app sends it ("1990-1-1", "1990/1/1") in epoch ms; null if it is none. */
    static Long parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-M-d").parse(text.trim().replace('/', '-')).getTime();
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    static String time(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    private static byte[] png(String colour) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, 48, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
