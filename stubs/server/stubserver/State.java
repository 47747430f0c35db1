/*
 * Stand-in for the app's backend server (stubs/): the state it holds in memory, seeded from
 * seed.json next to it. Tests read these plain collections through BackendServer.state().
 * Every record is a map whose keys are the JSON keys the app reads where they coincide.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {
    /** The seed file as read: settings, rules, badgeTypes, badges, activities, links. */
    public final Map<String, Object> seed;
    /** userid, username (the login name, an email), password, email, nickname, sex ("0" man, "1" woman), birthday (epoch ms as text), bbshead, phone, job, selfdesc, citydesc, mapid, fortune (Integer). */
    public final List<Map<String, Object>> users = new ArrayList<>();
    /** pid, pname, address, x (longitude), y (latitude), mapid, tag, poimg. */
    public final List<Map<String, Object>> places = new ArrayList<>();
    /** signupid, pid, userid, signuptype ("0" photo/text, "1" audio, "2" graffiti), kind (text/photo/audio/graffiti), signupcontent, file, audiotime, signupdate (Long). */
    public final List<Map<String, Object>> signups = new ArrayList<>();
    /** commentid, signupid, userid, content, date (Long), read (Boolean, for the check-in's owner). */
    public final List<Map<String, Object>> comments = new ArrayList<>();
    /** from, to (user ids), date (Long), seen (Boolean, by the followed user). */
    public final List<Map<String, Object>> follows = new ArrayList<>();
    /** messageid, from, to, content, date (Long), read (Boolean), hidden (List of user ids that deleted it). */
    public final List<Map<String, Object>> messages = new ArrayList<>();
    /** messageId, owner (the user it is for), mestype, title, content, date (Long), read (Boolean), and by type wapurl, badgeid + image, poid or userid. */
    public final List<Map<String, Object>> sysMessages = new ArrayList<>();
    /** ubid, userid, badgeid, rest (Integer uses left), date (Long). */
    public final List<Map<String, Object>> userBadges = new ArrayList<>();
    /** contact, content, date (Long), syscont (the reply, set by whoever answers). */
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
        for (Map.Entry<String, Object> e : map(seed.get("files")).entrySet()) {
            for (Object name : (List<Object>) e.getValue()) {
                files.put(name.toString(), e.getKey().startsWith("#") ? png(e.getKey())
                        : e.getKey().getBytes(StandardCharsets.UTF_8));
            }
        }
        places.addAll((List<Map<String, Object>>) seed.get("places"));
        for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
            Map<String, Object> user = Accounts.newUser(this, u.get("username").toString(), u.get("password").toString(),
                    u.get("nickname").toString(), u.get("sex").toString(), u.get("birthday").toString(), "21");
            for (String key : new String[] {"citydesc", "job", "selfdesc", "bbshead"}) {
                user.put(key, u.get(key));
            }
        }
        long now = System.currentTimeMillis();
        for (Map<String, Object> f : (List<Map<String, Object>>) seed.get("follows")) {
            Social.follow(this, userByName(f.get("from").toString()), userByName(f.get("to").toString()), now);
        }
        for (Map<String, Object> sg : (List<Map<String, Object>>) seed.get("signups")) {
            long date = now - 60000L * ((Number) sg.get("minutesAgo")).longValue();
            Places.checkIn(this, userByName(sg.get("user").toString()), place(sg.get("pid").toString()),
                    sg.get("type").toString(), sg.get("content").toString(), null, "0", date);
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

    Map<String, Object> rules() {
        return map(seed.get("rules"));
    }

    Map<String, Object> user(String userid) {
        return find(users, "userid", userid);
    }

    Map<String, Object> userByName(String name) {
        for (Map<String, Object> u : users) {
            if (u.get("username").equals(name) || u.get("email").equals(name)) {
                return u;
            }
        }
        return null;
    }

    Map<String, Object> place(String pid) {
        return find(places, "pid", pid);
    }

    static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value) {
        for (Map<String, Object> row : rows) {
            if (row.get(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** The name shown for a user in lists: the nickname, else the login name. */
    static String name(Map<String, Object> user) {
        Object nick = user.get("nickname");
        return nick == null || nick.toString().isEmpty() ? user.get("username").toString() : nick.toString();
    }

    /** The head image file name, "1.gif" (the default head) when the user has none. */
    static String head(Map<String, Object> user) {
        Object head = user.get("bbshead");
        return head == null || head.toString().isEmpty() ? "1.gif" : head.toString();
    }

    /** 0: it is me (or nobody), 1: I follow him, 2: I don't. */
    int focustatus(String me, String him) {
        if (him.equals(me) || user(him) == null) {
            return 0;
        }
        return following(me, him) ? 1 : 2;
    }

    boolean following(String from, String to) {
        for (Map<String, Object> f : follows) {
            if (f.get("from").equals(from) && f.get("to").equals(to)) {
                return true;
            }
        }
        return false;
    }

    /** Check-ins at a place (pid) and/or by a user (userid); null matches all, newest first. */
    List<Map<String, Object>> signupsOf(String pid, String userid) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = signups.size() - 1; i >= 0; i--) {
            Map<String, Object> s = signups.get(i);
            if ((pid == null || s.get("pid").equals(pid)) && (userid == null || s.get("userid").equals(userid))) {
                rows.add(s);
            }
        }
        return rows;
    }

    Map<String, Object> sysMessage(String owner, String mestype, String title, String content, String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("messageId", newId());
        m.put("owner", owner);
        m.put("mestype", mestype);
        m.put("title", title);
        m.put("content", content);
        m.put("date", System.currentTimeMillis());
        m.put("read", false);
        if (key != null) {
            m.put(key, value);
        }
        sysMessages.add(m);
        return m;
    }

    /** Metres between two points given as longitude/latitude degrees. */
    static double distance(double x1, double y1, double x2, double y2) {
        double rad = Math.PI / 180;
        double a = Math.pow(Math.sin((y2 - y1) * rad / 2), 2)
                + Math.cos(y1 * rad) * Math.cos(y2 * rad) * Math.pow(Math.sin((x2 - x1) * rad / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** A date as sent by the app ("1990-1-1", "1990/1/1"), as epoch ms; null if it is none. */
    static Long parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-M-d").parse(text.trim().replace('/', '-')).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    static String time(long date) {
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
