/*
 * Stand-in for the app's backend server (stubs/): badges. The catalogue and the rule that awards
 * each badge (its measure "on" reaching "min") come from seed.json; a badge with "usenum" uses
 * can be used that many times.
 */
package stubserver;

import stubserver.BackendServer.Call;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.BackendServer.row;

final class Badges {
    private Badges() {
    }

    static List<Map<String, Object>> owned(State s, Object userid) {
        return State.latest(s.userBadges, ub -> ub.get("userid").equals(userid));
    }

    private static Map<String, Object> ownedBadge(State s, Object userid, Object badgeid) {
        return State.find(owned(s, userid), "badgeid", badgeid);
    }

    /** signups, places (distinct), landlords, place:PID (check-ins there), or a kind: text, photo, audio, graffiti. */
    private static long measure(State s, Object userid, String on) {
        var mine = s.signupsOf(null, userid);
        return switch (on) {
            case "signups" -> mine.size();
            case "places" -> mine.stream().map(sg -> sg.get("pid")).distinct().count();
            case "landlords" -> Places.territoryOf(s, userid).size();
            default -> mine.stream().filter(sg -> on.equals(sg.get("kind")) || on.equals("place:" + sg.get("pid"))).count();
        };
    }

    /** Gives userid every badge whose rule it now meets; returns them as the check-in result lists them. */
    static List<Object> award(State s, Object userid) {
        List<Object> got = new ArrayList<>();
        for (var b : s.seedList("badges")) {
            if (ownedBadge(s, userid, b.get("badgeid")) == null && measure(s, userid, b.get("on").toString()) >= ((Number) b.get("min")).intValue()) {
                s.userBadges.add(row("ubid", s.userBadges.size() + 1, "userid", userid, "badgeid", b.get("badgeid"),
                        "rest", b.get("usenum"), "date", System.currentTimeMillis()));
                s.sysMessage(userid, "2", "获得徽章", "恭喜你获得徽章「" + b.get("badgename") + "」", "badgeid", b.get("badgeid"))
                        .put("image", b.get("badgeimage"));
                got.add(row("badgeid", b.get("badgeid"), "badgeimg", b.get("badgeimage"), "badgename", b.get("badgename"),
                        "badgecontent", b.get("badgecontent")));
            }
        }
        return got;
    }

    /** "0": not usable (or not owned), "-1": used up, else the uses left. */
    private static String restUses(State s, Object userid, Map<String, Object> badge) {
        var ub = ownedBadge(s, userid, badge.get("badgeid"));
        if (ub == null || ((Number) badge.get("usenum")).intValue() == 0) {
            return "0";
        }
        return ub.get("rest").equals(0) ? "-1" : ub.get("rest").toString();
    }

    private static Map<String, Object> badgeRow(State s, Object userid, Map<String, Object> b) {
        var rest = restUses(s, userid, b);
        return row("badgeid", b.get("badgeid"), "badgename", b.get("badgename"), "badgecontent", b.get("badgecontent"),
                "badgeimage", b.get("badgeimage"), "hasowned", ownedBadge(s, userid, b.get("badgeid")) == null ? "n" : "y",
                "badgecanuse", rest.equals("0") || rest.equals("-1") ? "n" : "y", "badgerestusenum", rest);
    }

    /** Per badge type: the badges got of all; the main (isActive "n") and activity types summed up. */
    static void overview(State s, Call c) {
        var userid = c.p("userid", "");
        Map<String, Object> userbadge = new LinkedHashMap<>();
        Map<String, Object> typeInfo = new LinkedHashMap<>();
        int[] total = new int[2];
        int[] got = new int[2];
        for (var type : s.seedList("badgeTypes")) {
            var id = type.get("badgeType");
            var active = "n".equals(type.get("isActive")) ? 0 : 1;
            var all = s.seedList("badges").stream().filter(b -> b.get("badgeType").equals(id)).toList();
            List<Object> gotList = new ArrayList<>();
            for (var b : all) {
                if (ownedBadge(s, userid, b.get("badgeid")) != null) {
                    gotList.add(badgeRow(s, userid, b));
                }
            }
            total[active] += all.size();
            got[active] += gotList.size();
            typeInfo.put(id.toString(), type);
            userbadge.put(id.toString(), row("gotbadgelist", gotList, "gotbadgenums", gotList.size(), "badgetotalnums", all.size()));
        }
        userbadge.putAll(row("mainbadgenum", String.valueOf(total[0]), "mainbadgenum_got", String.valueOf(got[0]),
                "activebadgenum", String.valueOf(total[1]), "activebadgenum_got", String.valueOf(got[1]),
                "badgeTypeIdList", new ArrayList<>(typeInfo.keySet()), "badgeTypeInfoMap", typeInfo));
        c.info.put("userbadge", userbadge);
    }

    /** The badges of one type (badgeclasstype), owned or not. */
    static void list(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var b : s.seedList("badges")) {
            if (b.get("badgeType").equals(c.p("badgeclasstype"))) {
                rows.add(badgeRow(s, c.p("userid", ""), b));
            }
        }
        c.page(rows);
    }

    static void detail(State s, Call c) {
        var b = State.find(s.seedList("badges"), "badgeid", c.p("badgeid", ""));
        c.info.put(b == null ? "result" : "badgeInfo", b == null ? "没有这个徽章" : badgeRow(s, c.p("userid", ""), b));
    }

    /** Uses one of the uses left of an owned badge; sid is the serial of this use. */
    static void use(State s, Call c) {
        var userid = c.p("userid", "");
        var b = State.find(s.seedList("badges"), "badgeid", c.p("badgeid", ""));
        var ub = b == null ? null : ownedBadge(s, userid, b.get("badgeid"));
        var rest = ub == null ? null : restUses(s, userid, b);
        var error = ub == null ? "你还没有获得这枚徽章" : rest.equals("0") ? "这枚徽章不能使用" : rest.equals("-1") ? "此徽章已被使用" : null;
        if (error != null) {
            c.info.put("resultCode", "-1");
            c.info.put("error", error);
            return;
        }
        ub.put("rest", Integer.parseInt(rest) - 1);
        c.info.put("resultCode", "1");
        c.info.put("sid", "DD" + b.get("badgeid") + "-" + ub.get("ubid") + "-" + (((Number) b.get("usenum")).intValue() - (Integer) ub.get("rest")));
        c.info.put("badgerestusenum", restUses(s, userid, b));
    }

    /** A user's badges as UserBadge beans. */
    static void userBadges(State s, Call c) {
        for (var ub : owned(s, c.p("userid", ""))) {
            var b = State.find(s.seedList("badges"), "badgeid", ub.get("badgeid"));
            c.list.add(row("ubid", ub.get("ubid"), "fkuser", Integer.valueOf(ub.get("userid").toString()), "fkbid", Integer.valueOf(b.get("badgeid").toString()),
                    "getreason", b.get("badgecontent"), "recDate", ub.get("date"), "btype", b.get("badgeType"), "icon", b.get("badgeimage"), "bname", b.get("badgename")));
        }
    }
}
