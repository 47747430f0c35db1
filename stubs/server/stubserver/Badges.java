/*
 * Stand-in for the app's backend server (stubs/): badges. The catalogue and the rule that awards
 * each badge ("on" a measure reaching "min") come from seed.json; a badge with "usenum" uses can
 * be used that many times.
 */
package stubserver;

import stubserver.BackendServer.Call;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.BackendServer.row;

final class Badges {
    private Badges() {
    }

    static List<Map<String, Object>> owned(State s, String userid) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> ub : s.userBadges) {
            if (ub.get("userid").equals(userid)) {
                rows.add(ub);
            }
        }
        return rows;
    }

    private static Map<String, Object> ownedBadge(State s, String userid, Object badgeid) {
        for (Map<String, Object> ub : owned(s, userid)) {
            if (ub.get("badgeid").equals(badgeid)) {
                return ub;
            }
        }
        return null;
    }

    /** signups, places (distinct), landlords, place:PID (check-ins there), or a kind: text, photo, audio, graffiti. */
    private static int measure(State s, String userid, String on) {
        List<Map<String, Object>> mine = s.signupsOf(null, userid);
        Set<Object> places = new HashSet<>();
        int n = 0;
        for (Map<String, Object> sg : mine) {
            places.add(sg.get("pid"));
            n += on.equals(sg.get("kind")) || on.equals("place:" + sg.get("pid")) ? 1 : 0;
        }
        return switch (on) {
            case "signups" -> mine.size();
            case "places" -> places.size();
            case "landlords" -> Places.territoryOf(s, userid).size();
            default -> n;
        };
    }

    /** Gives userid every badge whose rule it now meets; returns them as the check-in result lists them. */
    static List<Object> award(State s, String userid) {
        List<Object> got = new ArrayList<>();
        for (Map<String, Object> b : s.seedList("badges")) {
            if (ownedBadge(s, userid, b.get("badgeid")) == null
                    && measure(s, userid, b.get("on").toString()) >= ((Number) b.get("min")).intValue()) {
                s.userBadges.add(row("ubid", s.userBadges.size() + 1, "userid", userid, "badgeid", b.get("badgeid"),
                        "rest", b.get("usenum"), "date", System.currentTimeMillis()));
                s.sysMessage(userid, "2", "获得徽章", "恭喜你获得徽章「" + b.get("badgename") + "」", "badgeid", b.get("badgeid"))
                        .put("image", b.get("badgeimage"));
                got.add(row("badgeid", b.get("badgeid"), "badgeimg", b.get("badgeimage"),
                        "badgename", b.get("badgename"), "badgecontent", b.get("badgecontent")));
            }
        }
        return got;
    }

    /** "0": not usable (or not owned), "-1": used up, else the uses left. */
    private static String restUses(State s, String userid, Map<String, Object> badge) {
        Map<String, Object> ub = ownedBadge(s, userid, badge.get("badgeid"));
        int rest = ub == null ? 0 : ((Number) ub.get("rest")).intValue();
        return ub == null || ((Number) badge.get("usenum")).intValue() == 0 ? "0" : rest == 0 ? "-1" : String.valueOf(rest);
    }

    static void overview(State s, Call c) {
        String userid = c.p("userid", "");
        Map<String, Object> userbadge = new LinkedHashMap<>();
        Map<String, Object> typeInfo = new LinkedHashMap<>();
        int[] total = new int[2];
        int[] got = new int[2];
        for (Map<String, Object> type : s.seedList("badgeTypes")) {
            String id = type.get("badgeType").toString();
            int active = "n".equals(type.get("isActive")) ? 0 : 1;
            List<Object> gotList = new ArrayList<>();
            int all = 0;
            for (Map<String, Object> b : s.seedList("badges")) {
                if (b.get("badgeType").equals(id)) {
                    all++;
                    if (ownedBadge(s, userid, b.get("badgeid")) != null) {
                        gotList.add(row("badgeid", b.get("badgeid"), "badgename", b.get("badgename"), "badgeimage", b.get("badgeimage")));
                    }
                }
            }
            total[active] += all;
            got[active] += gotList.size();
            typeInfo.put(id, type);
            userbadge.put(id, row("gotbadgelist", gotList, "gotbadgenums", gotList.size(), "badgetotalnums", all));
        }
        userbadge.put("mainbadgenum", String.valueOf(total[0]));
        userbadge.put("mainbadgenum_got", String.valueOf(got[0]));
        userbadge.put("activebadgenum", String.valueOf(total[1]));
        userbadge.put("activebadgenum_got", String.valueOf(got[1]));
        userbadge.put("badgeTypeIdList", new ArrayList<>(typeInfo.keySet()));
        userbadge.put("badgeTypeInfoMap", typeInfo);
        c.info.put("userbadge", userbadge);
    }

    /** The badges of one type (badgeclasstype), owned ("y") or not. */
    static void list(State s, Call c) {
        String userid = c.p("userid", "");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> b : s.seedList("badges")) {
            if (b.get("badgeType").equals(c.p("badgeclasstype"))) {
                String rest = restUses(s, userid, b);
                rows.add(row("badgeid", b.get("badgeid"), "badgename", b.get("badgename"), "badgecontent", b.get("badgecontent"),
                        "badgeimage", b.get("badgeimage"), "hasowned", ownedBadge(s, userid, b.get("badgeid")) == null ? "n" : "y",
                        "badgecanuse", rest.equals("0") || rest.equals("-1") ? "n" : "y", "badgerestusenum", rest));
            }
        }
        c.page(rows);
    }

    static void detail(State s, Call c) {
        Map<String, Object> b = State.find(s.seedList("badges"), "badgeid", c.p("badgeid", ""));
        if (b == null) {
            c.info.put("result", "没有这个徽章");
            return;
        }
        String userid = c.p("userid", "");
        c.info.put("badgeInfo", row("badgeid", b.get("badgeid"), "badgename", b.get("badgename"),
                "badgecontent", b.get("badgecontent"), "badgeimage", b.get("badgeimage"),
                "hasowned", ownedBadge(s, userid, b.get("badgeid")) == null ? "n" : "y", "badgerestusenum", restUses(s, userid, b)));
    }

    /** Uses one of the uses left of an owned badge; sid is the serial of this use. */
    static void use(State s, Call c) {
        String userid = c.p("userid", "");
        Map<String, Object> b = State.find(s.seedList("badges"), "badgeid", c.p("badgeid", ""));
        Map<String, Object> ub = b == null ? null : ownedBadge(s, userid, b.get("badgeid"));
        String rest = ub == null ? null : restUses(s, userid, b);
        String error = ub == null ? "你还没有获得这枚徽章" : rest.equals("0") ? "这枚徽章不能使用" : rest.equals("-1") ? "此徽章已被使用" : null;
        if (error != null) {
            c.info.put("resultCode", "-1");
            c.info.put("error", error);
            return;
        }
        int left = Integer.parseInt(rest) - 1;
        ub.put("rest", left);
        c.info.put("resultCode", "1");
        c.info.put("sid", "DD" + b.get("badgeid") + "-" + ub.get("ubid") + "-" + (((Number) b.get("usenum")).intValue() - left));
        c.info.put("badgerestusenum", left == 0 ? "-1" : String.valueOf(left));
    }

    /** A user's badges as UserBadge beans. */
    static void userBadges(State s, Call c) {
        for (Map<String, Object> ub : owned(s, c.p("userid", ""))) {
            Map<String, Object> b = State.find(s.seedList("badges"), "badgeid", ub.get("badgeid"));
            c.list.add(row("ubid", ub.get("ubid"), "fkuser", Integer.valueOf(ub.get("userid").toString()),
                    "fkbid", Integer.valueOf(b.get("badgeid").toString()), "getreason", b.get("badgecontent"),
                    "recDate", ub.get("date"), "btype", b.get("badgeType"), "icon", b.get("badgeimage"), "bname", b.get("badgename")));
        }
    }
}
