/*
 * Stand-in for the app's backend server (stubs/): people and messages. Follows (focus and fans),
 * finding friends, private messages and conversations, system messages, notices of comments on
 * one's check-ins, the new-message counts, feedback with its replies, and the "more" links.
 */
package stubserver;

import stubserver.BackendServer.Call;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.BackendServer.row;

final class Social {
    private Social() {
    }

    /** Private messages between userid and other (anyone when null) that userid has not deleted, latest first. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> talkOf(State s, Object userid, Object other) {
        return State.latest(s.messages, m -> (m.get("to").equals(userid) || m.get("from").equals(userid))
                && (other == null || m.get("to").equals(other) || m.get("from").equals(other))
                && !((List<Object>) m.get("hidden")).contains(userid));
    }

    static List<Map<String, Object>> inbox(State s, Object userid) {
        return State.latest(talkOf(s, userid, null), m -> m.get("to").equals(userid));
    }

    static List<Map<String, Object>> systemOf(State s, Object userid) {
        return State.latest(s.sysMessages, m -> m.get("owner").equals(userid));
    }

    /** Comments of others on userid's check-ins, latest first. */
    static List<Map<String, Object>> commentsOnMine(State s, Object userid) {
        return State.latest(s.comments, cm -> !cm.get("userid").equals(userid)
                && State.find(s.signups, "signupid", cm.get("signupid")).get("userid").equals(userid));
    }

    static int unread(List<Map<String, Object>> rows) {
        return (int) rows.stream().filter(r -> !Boolean.TRUE.equals(r.get("read"))).count();
    }

    private static void markRead(List<Map<String, Object>> rows) {
        rows.forEach(r -> r.put("read", true));
    }

    static void follow(State s, Map<String, Object> from, Map<String, Object> to) {
        s.follows.add(row("from", from.get("userid"), "to", to.get("userid"), "date", System.currentTimeMillis(), "seen", false));
        s.sysMessage(to.get("userid"), "4", "新粉丝", State.name(from) + "关注了你", "userid", from.get("userid"));
    }

    static void focusAdd(State s, Call c) {
        var me = s.user(c.p("myuserid", ""));
        var him = s.user(c.p("hisuserid", ""));
        var refusal = me == null ? "请先登录" : him == null ? "用户不存在" : me == him ? "不能关注自己"
                : s.following(me.get("userid"), him.get("userid")) ? "已经关注过Ta了" : null;
        if (refusal == null) {
            follow(s, me, him);
        }
        c.info.put("result", refusal == null ? "关注成功" : refusal);
    }

    static void focusDel(State s, Call c) {
        var removed = s.follows.removeIf(f -> f.get("from").equals(c.p("myuserid")) && f.get("to").equals(c.p("hisuserid")));
        c.info.put("result", removed ? "取消关注成功" : "还没有关注Ta");
    }

    private static Map<String, Object> person(Map<String, Object> u) {
        return row("userid", u.get("userid"), "username", State.name(u), "sex", u.get("sex"), "uhead", State.head(u));
    }

    /** Whom userid follows, latest first, each with the last check-in. */
    static void focusList(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var f : State.latest(s.follows, f -> f.get("from").equals(c.p("userid")))) {
            var r = person(s.user(f.get("to")));
            var last = s.signupsOf(null, f.get("to"));
            if (!last.isEmpty()) {
                r.put("lastsignup", row("lastsignuptime", last.get(0).get("signupdate"),
                        "lastsignupoiname", s.place(last.get(0).get("pid")).get("pname")));
            }
            rows.add(r);
        }
        c.page(rows);
    }

    /** Who follows userid, latest first; they count as seen from then on. */
    static void fans(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var f : State.latest(s.follows, f -> f.get("to").equals(c.p("userid")))) {
            rows.add(person(s.user(f.get("from"))));
            f.put("seen", true);
        }
        c.page(rows);
    }

    /** Other users whose nickname or login name holds keyword. */
    static void findFriends(State s, Call c) {
        var me = c.p("myuserid", "-1");
        var key = c.p("keyword", "").trim();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var u : s.users) {
            if (!key.isEmpty() && !u.get("userid").equals(me) && (State.name(u) + " " + u.get("username")).contains(key)) {
                var r = person(u);
                r.putAll(row("focustatus", String.valueOf(s.focustatus(me, u.get("userid"))), "citydesc", u.get("citydesc"),
                        "birthday", u.get("birthday"), "jobdesc", u.get("job")));
                rows.add(r);
            }
        }
        c.page(rows);
    }

    static void messageCount(State s, Call c) {
        var id = c.p("userid", "");
        c.info.put("newMessage", unread(systemOf(s, id)));
        c.info.put("newPrivateMes", unread(inbox(s, id)));
        c.info.put("newComment", unread(commentsOnMine(s, id)));
    }

    /** The system messages of userid ("read" as it was: "0" unread); all count as read from then on. */
    static void sysMessages(State s, Call c) {
        var mine = systemOf(s, c.p("userid", ""));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var m : mine) {
            var r = new LinkedHashMap<>(m);
            r.remove("owner");
            r.put("time", State.time(m.get("date")));
            r.put("read", Boolean.TRUE.equals(m.get("read")) ? "1" : "0");
            rows.add(r);
        }
        markRead(mine);
        c.page(rows);
    }

    static void deleteSysMessage(State s, Call c) {
        var removed = s.sysMessages.removeIf(m -> m.get("owner").equals(c.p("userid")) && m.get("messageId").equals(c.p("messageid")));
        c.info.put("result", removed ? "删除成功" : "没有这条消息");
    }

    /** One row per user that userid exchanged private messages with, latest conversation first. */
    static void conversations(State s, Call c) {
        var me = c.p("userid", "");
        Map<Object, Map<String, Object>> byUser = new LinkedHashMap<>();
        for (var m : talkOf(s, me, null)) {
            var u = s.user(m.get("from").equals(me) ? m.get("to") : m.get("from"));
            var r = byUser.computeIfAbsent(u.get("userid"), id -> row("userid", id, "username", State.name(u),
                    "uhead", State.head(u), "lastcontent", m.get("content"), "msgdate", m.get("date"), "unreadnum", 0));
            if (m.get("to").equals(me) && !Boolean.TRUE.equals(m.get("read"))) {
                r.put("unreadnum", (Integer) r.get("unreadnum") + 1);
            }
        }
        c.page(new ArrayList<>(byUser.values()));
    }

    /** Deletes the conversation with hisuserid for myuserid only. */
    @SuppressWarnings("unchecked")
    static void deleteConversation(State s, Call c) {
        var talk = talkOf(s, c.p("myuserid", ""), c.p("hisuserid", ""));
        talk.forEach(m -> ((List<Object>) m.get("hidden")).add(c.p("myuserid")));
        c.info.put("result", talk.isEmpty() ? "没有这个对话" : "删除成功");
    }

    /** The messages between myuserid and hisuserid, latest first; those to me count as read from then on. */
    static void talk(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var m : talkOf(s, c.p("myuserid", ""), c.p("hisuserid", ""))) {
            rows.add(row("sendUserId", m.get("from"), "messageContent", m.get("content"),
                    "messageDate", m.get("date"), "sendUserHead", State.head(s.user(m.get("from")))));
            if (m.get("to").equals(c.p("myuserid"))) {
                m.put("read", true);
            }
        }
        c.page(rows);
    }

    static void send(State s, Call c) {
        var from = s.user(c.p("senderuserid", ""));
        var to = s.user(c.p("receiveruserid", ""));
        var content = c.p("messagecontent", "").trim();
        var refusal = from == null ? "请先登录" : to == null ? "用户不存在" : content.isEmpty() ? "请输入内容" : null;
        if (refusal == null) {
            s.messages.add(row("messageid", s.newId(), "from", from.get("userid"), "to", to.get("userid"), "content", content,
                    "date", System.currentTimeMillis(), "read", false, "hidden", new ArrayList<>()));
        }
        c.info.put("result", refusal == null ? "发送成功" : refusal);
    }

    /** Comments of others on userid's check-ins, latest first; all count as read from then on. */
    static void commentNotices(State s, Call c) {
        var notices = commentsOnMine(s, c.p("userid", ""));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var cm : notices) {
            var u = s.user(cm.get("userid"));
            var sg = State.find(s.signups, "signupid", cm.get("signupid"));
            rows.add(row("replyusername", State.name(u), "replyuserhead", State.head(u),
                    "poiname", s.place(sg.get("pid")).get("pname"), "content", cm.get("content"), "time", State.time(cm.get("date")),
                    "signupid", sg.get("signupid"), "poid", sg.get("pid")));
        }
        markRead(notices);
        c.page(rows);
    }

    /** Feedback (insert_opinion: contact, content; more_feedback: username, content): flag "1" when taken. */
    static void addOpinion(State s, Call c) {
        var content = c.p("content", "").trim();
        var refusal = content.isEmpty() ? "请填写一下意见" : content.length() > 140 ? "你的意见过长，请输入在140字以内" : null;
        if (refusal == null) {
            s.opinions.add(row("contact", c.p("contact", c.p("username", "")), "content", content, "date", System.currentTimeMillis(), "syscont", null));
        }
        c.info.put("flag", refusal == null ? "1" : "0");
        c.info.put("result", refusal == null ? "发布成功" : refusal);
    }

    /** The feedback, latest first, a reply (syscont) as its own row above what it answers. */
    static void opinions(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var o : State.latest(s.opinions, o -> true)) {
            if (o.get("syscont") != null && !o.get("syscont").toString().isEmpty()) {
                rows.add(row("syscont", o.get("syscont")));
            }
            rows.add(row("content", o.get("content"), "contact", o.get("contact"), "time", State.time(o.get("date"))));
        }
        c.page(rows);
    }

    static void links(State s, Call c) {
        c.page(s.seedList("links"));
    }
}
