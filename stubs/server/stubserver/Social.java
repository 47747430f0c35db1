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

    /** Private messages to userid that it has not deleted, latest first. */
    static List<Map<String, Object>> inbox(State s, String userid) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : talkOf(s, userid, null)) {
            if (m.get("to").equals(userid)) {
                rows.add(m);
            }
        }
        return rows;
    }

    /** Private messages between userid and other (anyone when null) that userid has not deleted, latest first. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> talkOf(State s, String userid, String other) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = s.messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = s.messages.get(i);
            boolean mine = m.get("to").equals(userid) || m.get("from").equals(userid);
            boolean his = other == null || m.get("to").equals(other) || m.get("from").equals(other);
            if (mine && his && !((List<Object>) m.get("hidden")).contains(userid)) {
                rows.add(m);
            }
        }
        return rows;
    }

    /** System messages for userid, latest first. */
    static List<Map<String, Object>> systemOf(State s, String userid) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = s.sysMessages.size() - 1; i >= 0; i--) {
            if (s.sysMessages.get(i).get("owner").equals(userid)) {
                rows.add(s.sysMessages.get(i));
            }
        }
        return rows;
    }

    /** Comments of others on userid's check-ins, latest first. */
    static List<Map<String, Object>> commentsOnMine(State s, String userid) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = s.comments.size() - 1; i >= 0; i--) {
            Map<String, Object> cm = s.comments.get(i);
            Map<String, Object> sg = State.find(s.signups, "signupid", cm.get("signupid"));
            if (sg.get("userid").equals(userid) && !cm.get("userid").equals(userid)) {
                rows.add(cm);
            }
        }
        return rows;
    }

    static int unread(List<Map<String, Object>> rows) {
        int n = 0;
        for (Map<String, Object> row : rows) {
            n += Boolean.TRUE.equals(row.get("read")) ? 0 : 1;
        }
        return n;
    }

    private static void markRead(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            row.put("read", true);
        }
    }

    static void follow(State s, Map<String, Object> from, Map<String, Object> to, long date) {
        s.follows.add(row("from", from.get("userid"), "to", to.get("userid"), "date", date, "seen", false));
        s.sysMessage(to.get("userid").toString(), "4", "新粉丝", State.name(from) + "关注了你", "userid", from.get("userid"));
    }

    static void focusAdd(State s, Call c) {
        Map<String, Object> me = s.user(c.p("myuserid", ""));
        Map<String, Object> him = s.user(c.p("hisuserid", ""));
        String refusal = me == null ? "请先登录" : him == null ? "用户不存在" : me == him ? "不能关注自己"
                : s.following(me.get("userid").toString(), him.get("userid").toString()) ? "已经关注过Ta了" : null;
        if (refusal == null) {
            follow(s, me, him, System.currentTimeMillis());
        }
        c.info.put("result", refusal == null ? "关注成功" : refusal);
    }

    static void focusDel(State s, Call c) {
        boolean removed = s.follows.removeIf(f -> f.get("from").equals(c.p("myuserid")) && f.get("to").equals(c.p("hisuserid")));
        c.info.put("result", removed ? "取消关注成功" : "还没有关注Ta");
    }

    private static Map<String, Object> person(State s, Map<String, Object> u) {
        return row("userid", u.get("userid"), "username", State.name(u), "sex", u.get("sex"), "uhead", State.head(u));
    }

    /** Whom userid follows, latest first, each with the last check-in. */
    static void focusList(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = s.follows.size() - 1; i >= 0; i--) {
            if (s.follows.get(i).get("from").equals(c.p("userid"))) {
                Map<String, Object> u = s.user(s.follows.get(i).get("to").toString());
                Map<String, Object> r = person(s, u);
                List<Map<String, Object>> last = s.signupsOf(null, u.get("userid").toString());
                if (!last.isEmpty()) {
                    r.put("lastsignup", row("lastsignuptime", last.get(0).get("signupdate"),
                            "lastsignupoiname", s.place(last.get(0).get("pid").toString()).get("pname")));
                }
                rows.add(r);
            }
        }
        c.page(rows);
    }

    /** Who follows userid, latest first; they count as seen from then on. */
    static void fans(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = s.follows.size() - 1; i >= 0; i--) {
            Map<String, Object> f = s.follows.get(i);
            if (f.get("to").equals(c.p("userid"))) {
                rows.add(person(s, s.user(f.get("from").toString())));
                f.put("seen", true);
            }
        }
        c.page(rows);
    }

    /** Other users whose nickname or login name holds keyword. */
    static void findFriends(State s, Call c) {
        String me = c.p("myuserid", "-1");
        String key = c.p("keyword", "").trim();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> u : s.users) {
            String id = u.get("userid").toString();
            if (!key.isEmpty() && !id.equals(me) && (State.name(u) + " " + u.get("username")).contains(key)) {
                Map<String, Object> r = person(s, u);
                r.put("focustatus", String.valueOf(s.focustatus(me, id)));
                r.put("citydesc", u.get("citydesc"));
                r.put("birthday", u.get("birthday"));
                r.put("jobdesc", u.get("job"));
                rows.add(r);
            }
        }
        c.page(rows);
    }

    static void messageCount(State s, Call c) {
        String id = c.p("userid", "");
        int system = unread(systemOf(s, id));
        int personal = unread(inbox(s, id));
        int comments = unread(commentsOnMine(s, id));
        c.info.put("newMessage", system);
        c.info.put("newPrivateMes", personal);
        c.info.put("newComment", comments);
        c.info.put("hasNew", system + personal + comments > 0 ? "y" : "n");
    }

    /** The system messages of userid ("read" as it was: "0" unread); all count as read from then on. */
    static void sysMessages(State s, Call c) {
        List<Map<String, Object>> mine = systemOf(s, c.p("userid", ""));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : mine) {
            Map<String, Object> r = new LinkedHashMap<>(m);
            r.remove("owner");
            r.put("time", State.time((Long) m.get("date")));
            r.put("read", Boolean.TRUE.equals(m.get("read")) ? "1" : "0");
            rows.add(r);
        }
        markRead(mine);
        c.page(rows);
    }

    static void deleteSysMessage(State s, Call c) {
        boolean removed = s.sysMessages.removeIf(m -> m.get("owner").equals(c.p("userid")) && m.get("messageId").equals(c.p("messageid")));
        c.info.put("result", removed ? "删除成功" : "没有这条消息");
    }

    /** One row per user that userid exchanged private messages with, latest conversation first. */
    static void conversations(State s, Call c) {
        String me = c.p("userid", "");
        Map<Object, Map<String, Object>> byUser = new LinkedHashMap<>();
        for (Map<String, Object> m : talkOf(s, me, null)) {
            Object other = m.get("from").equals(me) ? m.get("to") : m.get("from");
            Map<String, Object> r = byUser.get(other);
            if (r == null) {
                Map<String, Object> u = s.user(other.toString());
                r = row("userid", other, "username", State.name(u), "uhead", State.head(u),
                        "lastcontent", m.get("content"), "msgdate", m.get("date"), "unreadnum", 0);
                byUser.put(other, r);
            }
            if (m.get("to").equals(me) && !Boolean.TRUE.equals(m.get("read"))) {
                r.put("unreadnum", (Integer) r.get("unreadnum") + 1);
            }
        }
        c.page(new ArrayList<>(byUser.values()));
    }

    /** Deletes the conversation with hisuserid for myuserid only. */
    @SuppressWarnings("unchecked")
    static void deleteConversation(State s, Call c) {
        List<Map<String, Object>> talk = talkOf(s, c.p("myuserid", ""), c.p("hisuserid", ""));
        for (Map<String, Object> m : talk) {
            ((List<Object>) m.get("hidden")).add(c.p("myuserid"));
        }
        c.info.put("result", talk.isEmpty() ? "没有这个对话" : "删除成功");
    }

    /** The messages between myuserid and hisuserid, latest first; those to me count as read from then on. */
    static void talk(State s, Call c) {
        String me = c.p("myuserid", "");
        List<Map<String, Object>> talk = talkOf(s, me, c.p("hisuserid", ""));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : talk) {
            rows.add(row("messageid", m.get("messageid"), "sendUserId", m.get("from"), "messageContent", m.get("content"),
                    "messageDate", m.get("date"), "sendUserHead", State.head(s.user(m.get("from").toString()))));
            if (m.get("to").equals(me)) {
                m.put("read", true);
            }
        }
        c.page(rows);
    }

    static void send(State s, Call c) {
        Map<String, Object> from = s.user(c.p("senderuserid", ""));
        Map<String, Object> to = s.user(c.p("receiveruserid", ""));
        String content = c.p("messagecontent", "").trim();
        String refusal = from == null ? "请先登录" : to == null ? "用户不存在" : content.isEmpty() ? "请输入内容" : null;
        if (refusal == null) {
            s.messages.add(row("messageid", s.newId(), "from", from.get("userid"), "to", to.get("userid"),
                    "content", content, "date", System.currentTimeMillis(), "read", false, "hidden", new ArrayList<>()));
        }
        c.info.put("result", refusal == null ? "发送成功" : refusal);
    }

    /** Comments of others on userid's check-ins, latest first; all count as read from then on. */
    static void commentNotices(State s, Call c) {
        List<Map<String, Object>> notices = commentsOnMine(s, c.p("userid", ""));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> cm : notices) {
            Map<String, Object> u = s.user(cm.get("userid").toString());
            Map<String, Object> sg = State.find(s.signups, "signupid", cm.get("signupid"));
            rows.add(row("replyuserid", u.get("userid"), "replyusername", State.name(u), "replyuserhead", State.head(u),
                    "poiname", s.place(sg.get("pid").toString()).get("pname"), "content", cm.get("content"),
                    "time", State.time((Long) cm.get("date")), "signupid", sg.get("signupid"), "poid", sg.get("pid")));
        }
        markRead(notices);
        c.page(rows);
    }

    /** Feedback (insert_opinion: contact, content; more_feedback: username, content): flag "1" when taken. */
    static void addOpinion(State s, Call c) {
        String content = c.p("content", "").trim();
        String refusal = content.isEmpty() ? "请填写一下意见" : content.length() > 140 ? "你的意见过长，请输入在140字以内" : null;
        if (refusal == null) {
            s.opinions.add(row("contact", c.p("contact", c.p("username", "")), "content", content,
                    "date", System.currentTimeMillis(), "syscont", null));
        }
        c.info.put("flag", refusal == null ? "1" : "0");
        c.info.put("result", refusal == null ? "发布成功" : refusal);
    }

    /** The feedback, latest first, each reply (syscont) as its own row above it. */
    static void opinions(State s, Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = s.opinions.size() - 1; i >= 0; i--) {
            Map<String, Object> o = s.opinions.get(i);
            if (o.get("syscont") != null && !o.get("syscont").toString().isEmpty()) {
                rows.add(row("syscont", o.get("syscont")));
            }
            rows.add(row("content", o.get("content"), "contact", o.get("contact"), "time", State.time((Long) o.get("date"))));
        }
        c.page(rows);
    }

    static void links(State s, Call c) {
        c.page(s.seedList("links"));
    }
}
