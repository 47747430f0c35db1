/*
 * Stand-in for the app's backend server (stubs/): places and check-ins. Places nearest first,
 * a place's detail, check-ins with their uploads, landlords, fortune, the check-in feeds,
 * comments on a check-in, territories, and the city's top places, users and activities.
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

    static double distanceTo(Map<String, Object> place, Call c) {
        return State.distance(c.number("x"), c.number("y"), ((Number) place.get("x")).doubleValue(), ((Number) place.get("y")).doubleValue());
    }

    private static boolean inCity(Map<String, Object> place, Call c) {
        return c.p("g_mapid", "-1").equals("-1") || c.p("g_mapid").equals(place.get("mapid"));
    }

    /** Places of city g_mapid within scope metres of x/y (any distance without scope) whose name, address or type holds keyname. */
    static void search(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var p : s.places) {
            var d = (int) Math.round(distanceTo(p, c));
            var text = p.get("pname") + " " + p.get("address") + " " + p.get("tag");
            if (inCity(p, c) && (c.number("scope") <= 0 || d <= c.number("scope")) && text.contains(c.p("keyname", "").trim())) {
                rows.add(row("pid", p.get("pid"), "pname", p.get("pname"), "address", p.get("address"), "distance", d, "poimg", p.get("poimg")));
            }
        }
        rows.sort(Comparator.comparing(r -> (Integer) r.get("distance")));
        c.page(rows);
    }

    static void view(State s, Call c) {
        var pid = c.p("pid", "");
        var p = s.place(pid);
        if (p == null) {
            c.info.put("result", "没有这个地点");
            return;
        }
        c.info.put("poiinfo", row("pid", pid, "poiname", p.get("pname"), "address", p.get("address"), "poimg", p.get("poimg")));
        c.info.put("canSign", distanceTo(p, c) <= s.rule("signScope") ? "y" : "n");
        var lord = s.landlords.get(pid);
        if (lord != null) {
            var u = s.user(lord);
            c.info.put("landlord", row("landlordHead", State.head(u), "landlordUserId", lord, "landlordName", State.name(u),
                    "landlordSignUpNums", s.signupsOf(pid, lord).size()));
        }
        int[] byType = new int[3];
        for (var sg : s.signupsOf(pid, null)) {
            byType[Integer.parseInt(sg.get("signuptype").toString())]++;
        }
        c.info.put("signupCommomNums", byType[0]);
        c.info.put("signupAudioNums", byType[1]);
        c.info.put("signupGraffitiNums", byType[2]);
        c.info.put("signupUserTotalNums", visitorsOf(s, pid).size());
    }

    /** The users who checked in at pid, latest first. */
    private static List<Map<String, Object>> visitorsOf(State s, Object pid) {
        Set<Map<String, Object>> users = new LinkedHashSet<>();
        for (var sg : s.signupsOf(pid, null)) {
            users.add(s.user(sg.get("userid")));
        }
        return new ArrayList<>(users);
    }

    static void visitors(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var u : visitorsOf(s, c.p("pid", ""))) {
            rows.add(row("userid", u.get("userid"), "uhead", State.head(u), "usersex", u.get("sex")));
        }
        c.page(rows);
    }

    static void latlng(State s, Call c) {
        var p = s.place(c.p("pid", ""));
        if (p != null) {
            c.result = row("x", ((Number) p.get("x")).doubleValue() + MAP_OFFSET, "y", ((Number) p.get("y")).doubleValue() + MAP_OFFSET);
        }
    }

    /** A check-in of signuptype "0" (photo or text), "1" (audio) or "2" (graffiti), from the multipart form. */
    static void signUp(State s, Call c, String type) {
        var u = s.user(c.p("userid", ""));
        var p = s.place(c.p("pid", ""));
        var refusal = u == null ? "请先登录" : p == null ? "没有这个地点"
                : distanceTo(p, c) > s.rule("signScope") ? "超过当前位置" + s.rule("signScope") + "米,不能签到"
                : !type.equals("0") && c.upload == null ? "没有收到签到的文件" : null;
        if (refusal != null) {
            c.info.put("result", refusal);
            return;
        }
        var file = c.save(s, type.equals("1") ? "a" : "s");
        c.info.put("result", "签到成功");
        c.info.put("signupresult", checkIn(s, u, p, type, c.p("signupcontent", ""), file, c.p("audiotime", "0"), System.currentTimeMillis()));
    }

    /** Stores a check-in, settles the landlord, fortune and badges, and returns what the success screen shows. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> checkIn(State s, Map<String, Object> u, Map<String, Object> p, String type,
            String content, String file, String audiotime, long date) {
        var uid = u.get("userid");
        var pid = p.get("pid");
        var firstVisit = s.signupsOf(pid, uid).isEmpty();
        var kind = type.equals("1") ? "audio" : type.equals("2") ? "graffiti" : file == null ? "text" : "photo";
        s.signups.add(row("signupid", s.newId(), "pid", pid, "userid", uid, "signuptype", type, "kind", kind,
                "signupcontent", content, "file", file, "audiotime", audiotime, "signupdate", date));
        var mine = s.signupsOf(pid, uid).size();
        var lord = s.landlords.get(pid.toString());
        var lordCount = lord == null ? 0 : s.signupsOf(pid, lord).size();
        var challenge = uid.equals(lord) ? "2" : mine >= s.rule("landlordMin") && mine > lordCount ? "1" : "0";
        if (challenge.equals("1")) {
            s.landlords.put(pid.toString(), uid.toString());
            if (lord != null) {
                s.sysMessage(lord, "3", "地主换人了", State.name(u) + "在" + p.get("pname") + "打败了你，成为新地主", "poid", pid);
            }
        }
        List<Object> reasons = new ArrayList<>();
        var fortune = 0;
        for (var rule : (List<Map<String, Object>>) State.map(s.seed.get("rules")).get("fortune")) {
            var on = rule.get("on").toString();
            if (on.equals("signup") || on.equals(kind) || on.equals("firstvisit") && firstVisit || on.equals("landlord") && challenge.equals("1")) {
                reasons.add(row("reason", rule.get("reason"), "fortune", rule.get("fortune").toString()));
                fortune += ((Number) rule.get("fortune")).intValue();
            }
        }
        u.put("fortune", ((Number) u.get("fortune")).intValue() + fortune);
        List<Object> visitors = new ArrayList<>();
        for (var v : visitorsOf(s, pid)) {
            if (v != u && visitors.size() < 6) {
                visitors.add(row("userhead", State.head(v), "userid", v.get("userid")));
            }
        }
        var restime = challenge.equals("0") ? (lord == null ? s.rule("landlordMin") : lordCount + 1) - mine : 0;
        var landlord = row("challengelandlord", challenge, "currentLandlord", lord == null ? null : brief(s.user(lord)),
                "landlordWap", BackendServer.UPLOAD + "landlord.html", "restime", restime);
        return row("poiname", p.get("pname"), "signupnums", mine,
                "fortune", row("signupfortune", String.valueOf(fortune), "fortuneReason", reasons),
                "badgelist", Badges.award(s, uid), "landlord", landlord, "visiteuselist", visitors);
    }

    private static Map<String, Object> brief(Map<String, Object> u) {
        return row("userhead", State.head(u), "username", State.name(u), "userid", u.get("userid"));
    }

    /** A check-in as the feeds list it, with the extras SignDetailActivity reads. */
    static Map<String, Object> signupRow(State s, Map<String, Object> sg) {
        var u = s.user(sg.get("userid"));
        var p = s.place(sg.get("pid"));
        var file = sg.get("file");
        var type = sg.get("signuptype").toString();
        var r = row("signupid", sg.get("signupid"), "pid", sg.get("pid"), "poiname", p.get("pname"),
                "mapid", Integer.valueOf(p.get("mapid").toString()), "userid", sg.get("userid"), "username", State.name(u),
                "usersex", u.get("sex"), "uhead", State.head(u), "signupcontent", sg.get("signupcontent"), "signuptype", type,
                "signupdate", sg.get("signupdate"));
        if (file != null && type.equals("1")) {
            r.put("audio_file", BackendServer.UPLOAD + file);
        } else if (file != null) {
            r.put(type.equals("2") ? "graffiti_file" : "signupimage", file);
        }
        return r;
    }

    /** Check-ins at pid and/or by userid, of one signuptype or all, latest first. */
    static void signupList(State s, Call c, String pid, String userid, String type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var sg : s.signupsOf(pid, userid)) {
            if (type == null || type.equals(sg.get("signuptype"))) {
                rows.add(signupRow(s, sg));
            }
        }
        c.page(rows);
    }

    /** The latest check-ins at the places of city g_mapid within scope (default: the sign scope) of x/y (anywhere without x/y). */
    static void nearby(State s, Call c) {
        var scope = c.number("scope") > 0 ? c.number("scope") : s.rule("signScope");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var sg : s.signupsOf(null, null)) {
            var p = s.place(sg.get("pid"));
            if (inCity(p, c) && (c.number("x") == 0 || distanceTo(p, c) <= scope)) {
                rows.add(signupRow(s, sg));
            }
        }
        c.page(rows);
    }

    private static List<Map<String, Object>> commentRows(State s, Object signupid) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var cm : State.latest(s.comments, cm -> cm.get("signupid").equals(signupid))) {
            var u = s.user(cm.get("userid"));
            rows.add(row("commentid", cm.get("commentid"), "commentuserid", cm.get("userid"), "commentusername", State.name(u),
                    "commentcontent", cm.get("content"), "commentdate", cm.get("date"), "uhead", State.head(u)));
        }
        return rows;
    }

    /** The comments on check-in signupid, latest first. */
    static void comments(State s, Call c) {
        c.page(commentRows(s, c.p("signupid", "")));
    }

    static void signupDetail(State s, Call c) {
        var sg = State.find(s.signups, "signupid", c.p("signupid", ""));
        if (sg == null) {
            c.info.put("result", "没有这条签到");
            return;
        }
        var u = s.user(sg.get("userid"));
        c.info.put("userinfo", row("username", State.name(u), "signupuserid", u.get("userid"), "userhead", State.head(u),
                "focustatus", String.valueOf(s.focustatus(c.p("userid", "-1"), u.get("userid")))));
        c.info.put("signupinfo", row("poiname", s.place(sg.get("pid")).get("pname"), "signdate", sg.get("signupdate"),
                "signupimage", sg.get("signuptype").equals("1") ? null : sg.get("file")));
        c.info.put("commentList", commentRows(s, sg.get("signupid")));
    }

    static void comment(State s, Call c) {
        var u = s.user(c.p("userid", ""));
        var sg = State.find(s.signups, "signupid", c.p("signupid", ""));
        var content = c.p("content", "").trim();
        var refusal = u == null ? "请先登录" : sg == null ? "没有这条签到" : content.isEmpty() ? "请输入点评内容" : null;
        if (refusal == null) {
            s.comments.add(row("commentid", s.newId(), "signupid", sg.get("signupid"), "userid", u.get("userid"), "content", content,
                    "date", System.currentTimeMillis(), "read", sg.get("userid").equals(u.get("userid"))));
        }
        c.info.put("result", refusal == null ? "评论成功" : refusal);
    }

    /** The places of city g_mapid with check-ins in the last 7 days, most first. */
    static void topPlaces(State s, Call c) {
        var weekAgo = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var p : s.places) {
            var week = s.signupsOf(p.get("pid"), null).stream().filter(sg -> (Long) sg.get("signupdate") >= weekAgo).count();
            var lord = s.landlords.get(p.get("pid").toString());
            if (week > 0 && inCity(p, c)) {
                rows.add(row("poid", p.get("pid"), "poiname", p.get("pname"), "signupnums", (int) week,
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
        for (var sg : s.signupsOf(null, null)) {
            if (inCity(s.place(sg.get("pid")), c)) {
                counts.merge(sg.get("userid"), 1, Integer::sum);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        counts.forEach((id, n) -> rows.add(row("userid", id, "username", State.name(s.user(id)), "uhead", State.head(s.user(id)),
                "sex", s.user(id).get("sex"), "signupnums", n)));
        rows.sort(Comparator.comparing(r -> -(Integer) r.get("signupnums")));
        c.page(rows);
    }

    static void activities(State s, Call c) {
        c.page(s.seedList("activities").stream().filter(a -> inCity(a, c)).toList());
    }

    /** The places whose landlord userid is. */
    static List<Map<String, Object>> territoryOf(State s, Object userid) {
        return s.places.stream().filter(p -> userid.equals(s.landlords.get(p.get("pid").toString()))).toList();
    }

    static void territory(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var p : territoryOf(s, c.p("userid", ""))) {
            rows.add(row("pid", p.get("pid"), "poiname", p.get("pname"), "address", p.get("address"),
                    "signupnums", s.signupsOf(p.get("pid"), c.p("userid")).size()));
        }
        c.page(rows);
    }
}
