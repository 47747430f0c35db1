/*
 * Stand-in for the app's backend server (stubs/): places and check-ins. Places nearest first,
 * a place's detail, check-ins with their uploads, landlords, fortune, the check-in feeds,
 * comments on a check-in, and the city's top places, users and activities.
 */
package stubserver;

import stubserver.BackendServer.Call;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.BackendServer.row;

final class Places {
    /** The client takes this from the coordinates that latlng returns. */
    private static final double MAP_OFFSET = 0.121154;

    private Places() {
    }

    static double distanceTo(Map<String, Object> place, double x, double y) {
        return State.distance(x, y, ((Number) place.get("x")).doubleValue(), ((Number) place.get("y")).doubleValue());
    }

    private static int signScope(State s) {
        return ((Number) s.rules().get("signScope")).intValue();
    }

    /** Places of the city g_mapid within scope metres of x/y (any distance without scope) whose name, address or type holds keyname. */
    static void search(State s, Call c) {
        String key = c.p("keyname", "").trim();
        String city = c.p("g_mapid", "-1");
        double scope = c.number("scope");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : s.places) {
            int d = (int) Math.round(distanceTo(p, c.number("x"), c.number("y")));
            String text = p.get("pname") + " " + p.get("address") + " " + p.get("tag");
            if ((city.equals("-1") || city.equals(p.get("mapid"))) && (scope <= 0 || d <= scope) && text.contains(key)) {
                rows.add(row("pid", p.get("pid"), "pname", p.get("pname"), "address", p.get("address"),
                        "distance", d, "poimg", p.get("poimg")));
            }
        }
        rows.sort(Comparator.comparing(r -> (Integer) r.get("distance")));
        c.page(rows);
    }

    static void view(State s, Call c) {
        String pid = c.p("pid", "");
        Map<String, Object> p = s.place(pid);
        if (p == null) {
            c.info.put("result", "没有这个地点");
            return;
        }
        double d = distanceTo(p, c.number("x"), c.number("y"));
        c.info.put("poiinfo", row("pid", pid, "poiname", p.get("pname"), "address", p.get("address"), "poimg", p.get("poimg")));
        c.info.put("canSign", d <= signScope(s) ? "y" : "n");
        c.info.put("distance", (int) Math.round(d));
        String lord = s.landlords.get(pid);
        if (lord != null) {
            Map<String, Object> u = s.user(lord);
            c.info.put("landlord", row("landlordHead", State.head(u), "landlordUserId", lord,
                    "landlordName", State.name(u), "landlordSignUpNums", s.signupsOf(pid, lord).size()));
        }
        int[] byType = new int[3];
        Set<Object> visitors = new LinkedHashSet<>();
        for (Map<String, Object> sg : s.signupsOf(pid, null)) {
            byType[Integer.parseInt(sg.get("signuptype").toString())]++;
            visitors.add(sg.get("userid"));
        }
        c.info.put("signupCommomNums", byType[0]);
        c.info.put("signupAudioNums", byType[1]);
        c.info.put("signupGraffitiNums", byType[2]);
        c.info.put("signupUserTotalNums", visitors.size());
    }

    /** The users who checked in at pid, latest first. */
    static void visitors(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> u : visitorsOf(s, c.p("pid", ""))) {
            rows.add(row("userid", u.get("userid"), "uhead", State.head(u), "usersex", u.get("sex"),
                    "username", State.name(u)));
        }
        c.page(rows);
    }

    private static List<Map<String, Object>> visitorsOf(State s, String pid) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> sg : s.signupsOf(pid, null)) {
            ids.add(sg.get("userid"));
        }
        List<Map<String, Object>> users = new ArrayList<>();
        for (Object id : ids) {
            users.add(s.user(id.toString()));
        }
        return users;
    }

    static void latlng(State s, Call c) {
        Map<String, Object> p = s.place(c.p("pid", ""));
        if (p != null) {
            c.result = row("x", ((Number) p.get("x")).doubleValue() + MAP_OFFSET,
                    "y", ((Number) p.get("y")).doubleValue() + MAP_OFFSET);
        }
    }

    /** A check-in of signuptype "0" (photo or text), "1" (audio) or "2" (graffiti), from the multipart form. */
    static void signUp(State s, Call c, String type) {
        Map<String, Object> u = s.user(c.p("userid", ""));
        Map<String, Object> p = s.place(c.p("pid", ""));
        String refusal = u == null ? "请先登录"
                : p == null ? "没有这个地点"
                : distanceTo(p, c.number("x"), c.number("y")) > signScope(s) ? "超过当前位置" + signScope(s) + "米,不能签到"
                : !type.equals("0") && c.upload == null ? "没有收到签到的文件" : null;
        if (refusal != null) {
            c.info.put("result", refusal);
            return;
        }
        String file = c.save(s, type.equals("1") ? "a" : "s");
        c.info.put("result", "签到成功");
        c.info.put("signupresult", checkIn(s, u, p, type, c.p("signupcontent", ""), file, c.p("audiotime", "0"),
                System.currentTimeMillis()));
    }

    /** Stores a check-in, settles the landlord, fortune and badges, and returns what the success screen shows. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> checkIn(State s, Map<String, Object> u, Map<String, Object> p, String type,
            String content, String file, String audiotime, long date) {
        String uid = u.get("userid").toString();
        String pid = p.get("pid").toString();
        boolean firstVisit = s.signupsOf(pid, uid).isEmpty();
        String kind = type.equals("1") ? "audio" : type.equals("2") ? "graffiti" : file == null ? "text" : "photo";
        s.signups.add(row("signupid", s.newId(), "pid", pid, "userid", uid, "signuptype", type, "kind", kind,
                "signupcontent", content, "file", file, "audiotime", audiotime, "signupdate", date));
        int mine = s.signupsOf(pid, uid).size();
        int min = ((Number) s.rules().get("landlordMin")).intValue();
        String lord = s.landlords.get(pid);
        int lordCount = lord == null ? 0 : s.signupsOf(pid, lord).size();
        String challenge = uid.equals(lord) ? "2" : mine >= min && mine > lordCount ? "1" : "0";
        if (challenge.equals("1")) {
            s.landlords.put(pid, uid);
            if (lord != null) {
                s.sysMessage(lord, "3", "地主换人了", State.name(u) + "在" + p.get("pname") + "打败了你，成为新地主", "poid", pid);
            }
        }
        int restime = lord == null ? min - mine : lordCount - mine + 1;
        List<Object> reasons = new ArrayList<>();
        int fortune = 0;
        for (Map<String, Object> rule : (List<Map<String, Object>>) s.rules().get("fortune")) {
            String on = rule.get("on").toString();
            if (on.equals("signup") || on.equals(kind) || on.equals("firstvisit") && firstVisit
                    || on.equals("landlord") && challenge.equals("1")) {
                reasons.add(row("reason", rule.get("reason"), "fortune", rule.get("fortune").toString()));
                fortune += ((Number) rule.get("fortune")).intValue();
            }
        }
        u.put("fortune", ((Number) u.get("fortune")).intValue() + fortune);
        List<Object> visitors = new ArrayList<>();
        for (Map<String, Object> v : visitorsOf(s, pid)) {
            if (!v.get("userid").equals(uid) && visitors.size() < 6) {
                visitors.add(row("userhead", State.head(v), "userid", v.get("userid")));
            }
        }
        Map<String, Object> landlord = row("challengelandlord", challenge,
                "currentLandlord", lord == null ? null : brief(s.user(lord)),
                "landlordWap", BackendServer.BASE + "view_poi_signup?pid=" + pid,
                "restime", challenge.equals("0") ? restime : 0);
        return row("poiname", p.get("pname"), "signupnums", mine,
                "fortune", row("signupfortune", String.valueOf(fortune), "fortuneReason", reasons),
                "badgelist", Badges.award(s, uid), "landlord", landlord, "visiteuselist", visitors);
    }

    private static Map<String, Object> brief(Map<String, Object> u) {
        return row("userhead", State.head(u), "username", State.name(u), "userid", u.get("userid"));
    }

    /** A check-in as the feeds list it, with the extras SignDetailActivity reads. */
    static Map<String, Object> signupRow(State s, Map<String, Object> sg) {
        Map<String, Object> u = s.user(sg.get("userid").toString());
        Map<String, Object> p = s.place(sg.get("pid").toString());
        int comments = 0;
        for (Map<String, Object> cm : s.comments) {
            comments += cm.get("signupid").equals(sg.get("signupid")) ? 1 : 0;
        }
        Map<String, Object> r = row("signupid", sg.get("signupid"), "pid", sg.get("pid"), "poiname", p.get("pname"),
                "mapid", Integer.valueOf(p.get("mapid").toString()), "userid", sg.get("userid"),
                "username", State.name(u), "usersex", u.get("sex"), "uhead", State.head(u),
                "signupcontent", sg.get("signupcontent"), "signuptype", sg.get("signuptype"),
                "signupdate", sg.get("signupdate"), "audiotime", sg.get("audiotime"), "commentnums", comments);
        Object file = sg.get("file");
        if (file != null) {
            switch (sg.get("signuptype").toString()) {
                case "1" -> r.put("audio_file", BackendServer.UPLOAD + file);
                case "2" -> {
                    r.put("graffiti_file", file);
                    r.put("signupimage", file);
                }
                default -> r.put("signupimage", file);
            }
        }
        return r;
    }

    /** Check-ins at pid and/or by userid, of one signuptype or all, latest first. */
    static void signupList(State s, Call c, String pid, String userid, String type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> sg : s.signupsOf(pid, userid)) {
            if (type == null || type.equals(sg.get("signuptype"))) {
                rows.add(signupRow(s, sg));
            }
        }
        c.page(rows);
    }

    /** The latest check-ins at the places of city g_mapid within scope (default: the sign scope) of x/y (anywhere without x/y). */
    static void nearby(State s, Call c) {
        String city = c.p("g_mapid", "-1");
        double scope = c.number("scope") > 0 ? c.number("scope") : signScope(s);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> sg : s.signupsOf(null, null)) {
            Map<String, Object> p = s.place(sg.get("pid").toString());
            if ((city.equals("-1") || city.equals(p.get("mapid")))
                    && (c.number("x") == 0 || distanceTo(p, c.number("x"), c.number("y")) <= scope)) {
                rows.add(signupRow(s, sg));
            }
        }
        c.page(rows);
    }

    private static List<Map<String, Object>> commentRows(State s, String signupid) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = s.comments.size() - 1; i >= 0; i--) {
            Map<String, Object> cm = s.comments.get(i);
            if (cm.get("signupid").equals(signupid)) {
                Map<String, Object> u = s.user(cm.get("userid").toString());
                rows.add(row("commentid", cm.get("commentid"), "commentuserid", cm.get("userid"),
                        "commentusername", State.name(u), "commentcontent", cm.get("content"),
                        "commentdate", cm.get("date"), "uhead", State.head(u)));
            }
        }
        return rows;
    }

    /** The comments on check-in signupid, latest first. */
    static void comments(State s, Call c) {
        c.page(commentRows(s, c.p("signupid", "")));
    }

    static void signupDetail(State s, Call c) {
        Map<String, Object> sg = State.find(s.signups, "signupid", c.p("signupid", ""));
        if (sg == null) {
            c.info.put("result", "没有这条签到");
            return;
        }
        Map<String, Object> r = signupRow(s, sg);
        Map<String, Object> u = s.user(sg.get("userid").toString());
        c.info.put("userinfo", row("username", State.name(u), "signupuserid", u.get("userid"),
                "focustatus", String.valueOf(s.focustatus(c.p("userid", "-1"), u.get("userid").toString())),
                "userhead", State.head(u), "usersex", u.get("sex")));
        Map<String, Object> info = row("poiname", r.get("poiname"), "pid", r.get("pid"), "signdate", r.get("signupdate"),
                "signupcontent", r.get("signupcontent"), "signuptype", r.get("signuptype"));
        for (String key : new String[] {"signupimage", "audio_file"}) {
            if (r.containsKey(key)) {
                info.put(key, r.get(key));
            }
        }
        c.info.put("signupinfo", info);
        c.info.put("commentList", commentRows(s, sg.get("signupid").toString()));
    }

    static void comment(State s, Call c) {
        Map<String, Object> u = s.user(c.p("userid", ""));
        Map<String, Object> sg = State.find(s.signups, "signupid", c.p("signupid", ""));
        String content = c.p("content", "").trim();
        String refusal = u == null ? "请先登录" : sg == null ? "没有这条签到" : content.isEmpty() ? "请输入点评内容" : null;
        if (refusal != null) {
            c.info.put("result", refusal);
            return;
        }
        s.comments.add(row("commentid", s.newId(), "signupid", sg.get("signupid"), "userid", u.get("userid"),
                "content", content, "date", System.currentTimeMillis(), "read", sg.get("userid").equals(u.get("userid"))));
        c.info.put("result", "评论成功");
    }

    /** The places of city g_mapid by their check-ins of the last 7 days, most first. */
    static void topPlaces(State s, Call c) {
        long weekAgo = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : s.places) {
            int week = 0;
            for (Map<String, Object> sg : s.signupsOf(p.get("pid").toString(), null)) {
                week += ((Number) sg.get("signupdate")).longValue() >= weekAgo ? 1 : 0;
            }
            if (week > 0 && p.get("mapid").equals(c.p("g_mapid"))) {
                String lord = s.landlords.get(p.get("pid").toString());
                rows.add(row("poid", p.get("pid"), "poiname", p.get("pname"), "signupnums", week,
                        "landlordname", lord == null ? null : State.name(s.user(lord))));
            }
        }
        rows.sort(Comparator.comparing(r -> -(Integer) r.get("signupnums")));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("order_index", i + 1);
        }
        c.page(rows);
    }

    /** The users with check-ins at places of city g_mapid, most check-ins first. */
    static void topUsers(State s, Call c) {
        Map<Object, Integer> counts = new LinkedHashMap<>();
        for (Map<String, Object> sg : s.signupsOf(null, null)) {
            if (s.place(sg.get("pid").toString()).get("mapid").equals(c.p("g_mapid"))) {
                counts.merge(sg.get("userid"), 1, Integer::sum);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<Object, Integer> e : counts.entrySet()) {
            Map<String, Object> u = s.user(e.getKey().toString());
            rows.add(row("userid", u.get("userid"), "username", State.name(u), "uhead", State.head(u),
                    "sex", u.get("sex"), "signupnums", e.getValue()));
        }
        rows.sort(Comparator.comparing(r -> -(Integer) r.get("signupnums")));
        c.page(rows);
    }

    static void activities(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : s.seedList("activities")) {
            if (a.get("mapid").equals(c.p("g_mapid"))) {
                rows.add(a);
            }
        }
        c.page(rows);
    }

    /** The places whose landlord userid is. */
    static List<Map<String, Object>> territoryOf(State s, String userid) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : s.places) {
            if (userid.equals(s.landlords.get(p.get("pid").toString()))) {
                rows.add(p);
            }
        }
        return rows;
    }

    static void territory(State s, Call c) {
        String userid = c.p("userid", "");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> p : territoryOf(s, userid)) {
            rows.add(row("pid", p.get("pid"), "poiname", p.get("pname"), "address", p.get("address"),
                    "signupnums", s.signupsOf(p.get("pid").toString(), userid).size()));
        }
        c.page(rows);
    }
}
