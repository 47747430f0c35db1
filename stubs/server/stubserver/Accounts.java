/*
 * Stand-in for the app's backend server (stubs/): accounts. Register, log in, change the
 * password, read and edit a profile (with an uploaded head image), and the start-up version check.
 */
package stubserver;

import stubserver.BackendServer.Call;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.BackendServer.row;

final class Accounts {
    private Accounts() {
    }

    static Map<String, Object> newUser(State s, String email, String password, String nickname, String sex,
            String birthday, String mapid) {
        Long born = State.parseDate(birthday);
        var u = row("userid", s.newId(), "username", email, "password", password, "email", email,
                "nickname", nickname, "sex", sex, "birthday", String.valueOf(born == null ? 0 : born),
                "bbshead", "", "phone", "", "job", "", "selfdesc", "", "citydesc", "", "mapid", mapid, "fortune", 0);
        s.users.add(u);
        return u;
    }

    /** The user record as the app keeps it: every value a string, with the counts of the "me" screen. */
    static Map<String, Object> userinfo(State s, Map<String, Object> u) {
        var id = u.get("userid");
        Map<String, Object> info = new LinkedHashMap<>();
        u.forEach((key, value) -> info.put(key, String.valueOf(value)));
        info.put("bbshead", State.head(u));
        var inbox = Social.inbox(s, id);
        var system = Social.systemOf(s, id);
        var notices = Social.commentsOnMine(s, id);
        var fans = State.latest(s.follows, f -> f.get("to").equals(id));
        info.putAll(row("messagenums", inbox.size() + system.size() + notices.size(),
                "new_messagenums", Social.unread(inbox) + Social.unread(system) + Social.unread(notices),
                "new_signupcommentnums", Social.unread(notices), "fansnums", fans.size(),
                "new_fannums", fans.stream().filter(f -> f.get("seen").equals(false)).count(),
                "focusnums", State.latest(s.follows, f -> f.get("from").equals(id)).size(),
                "signupnums", s.signupsOf(null, id).size(), "badgenums", Badges.owned(s, id).size(),
                "landlordnums", Places.territoryOf(s, id).size()));
        info.replaceAll((key, value) -> String.valueOf(value));
        return info;
    }

    static void login(State s, Call c) {
        var u = s.userByName(c.p("loginame", ""));
        if (u == null || !u.get("password").equals(c.p("password"))) {
            c.info.put("result", "用户名或密码错误");
            return;
        }
        c.info.put("result", "登录成功");
        c.info.put("userinfo", userinfo(s, u));
    }

    static void register(State s, Call c) {
        var email = c.p("email", "").trim();
        var password = c.p("password", "");
        var nickname = c.p("nickname", "").trim();
        var refusal = !email.contains("@") || !email.contains(".") ? "请输入正确的邮箱"
                : s.userByName(email) != null ? "该邮箱已被注册"
                : password.isEmpty() ? "请输入您的密码"
                : nickname.isEmpty() ? "请填写昵称" : null;
        if (refusal != null) {
            c.info.put("result", refusal);
            return;
        }
        // the register screen sends "1" for a man, "0" for a woman; profiles keep 0 = man, 1 = woman
        var sex = "1".equals(c.p("sex")) ? "0" : "1";
        var u = newUser(s, email, password, nickname, sex, c.p("birthday", "1990-1-1"), c.p("g_mapid", "21"));
        s.sysMessage(u.get("userid").toString(), "1", "欢迎", "欢迎来到丁丁签到，" + nickname + "！", "wapurl",
                BackendServer.UPLOAD + "about.html");
        c.info.put("result", "注册成功");
        c.info.put("userinfo", userinfo(s, u));
    }

    static void changePassword(State s, Call c) {
        var u = s.user(c.p("userid", ""));
        var error = u == null ? "用户不存在"
                : !u.get("password").equals(c.p("oldpassword")) ? "原密码错误"
                : c.p("newpassword", "").isEmpty() ? "请输入新密码" : "";
        if (error.isEmpty()) {
            u.put("password", c.p("newpassword"));
            c.info.put("result", "修改成功");
        }
        c.info.put("errorMessage", error);
    }

    static void myInfo(State s, Call c) {
        var u = s.user(c.p("userid", ""));
        c.info.put("result", u == null ? "用户不存在" : "成功");
        if (u != null) {
            c.info.put("userinfo", userinfo(s, u));
        }
    }

    static void editProfile(State s, Call c) {
        var u = s.user(c.p("userid", ""));
        if (u == null) {
            c.info.put("errorMessage", "用户不存在");
            return;
        }
        if (!c.p("nickname", "").trim().isEmpty()) {
            u.put("nickname", c.p("nickname").trim());
        }
        if ("0".equals(c.p("sex")) || "1".equals(c.p("sex"))) {
            u.put("sex", c.p("sex"));
        }
        Long born = State.parseDate(c.p("birthday"));
        if (born != null) {
            u.put("birthday", String.valueOf(born));
        }
        for (var field : new String[][] {{"citydesc", "citydesc"}, {"jobdesc", "job"}, {"selfdesc", "selfdesc"}}) {
            if (c.p(field[0]) != null) {
                u.put(field[1], c.p(field[0]));
            }
        }
        var head = c.save(s, "h");
        if (head != null) {
            u.put("bbshead", head);
        }
        c.info.put("errorMessage", "");
        c.info.put("result", "修改成功");
        c.info.put("userinfo", userinfo(s, u));
    }

    static void userDetail(State s, Call c) {
        var u = s.user(c.p("userid", ""));
        if (u == null) {
            c.info.put("result", "用户不存在");
            return;
        }
        var info = userinfo(s, u);
        info.remove("password");
        info.put("focustatus", String.valueOf(s.focustatus(c.p("myuserid", "-1"), u.get("userid").toString())));
        c.info.put("userinfo", info);
    }

    /** rs "1" (with the settings) when the app's data version is not ours, rsapp "1" when its version is older. */
    static void versionUpdate(State s, Call c) {
        var dataVersion = s.seed.get("dataVersion").toString();
        var appVersion = s.seed.get("appVersion").toString();
        var newData = !dataVersion.equals(c.p("dataversion"));
        c.info.put("rs", newData ? "1" : "0");
        c.info.put("version", dataVersion);
        if (newData) {
            c.info.putAll(State.map(s.seed.get("settings")));
        }
        var newApp = Arrays.compare(version(c.p("appversion", "0")), version(appVersion)) < 0;
        c.info.put("rsapp", newApp ? "1" : "0");
        if (newApp) {
            c.info.put("rsapp_version", appVersion);
            c.info.put("rsapp_url", s.seed.get("appUrl"));
        }
    }

    /** "1.0.2" as {1, 0, 2}; what is not a digit is left out ("V1.0" is {1, 0}). */
    private static int[] version(String text) {
        return Arrays.stream(text.split("\\.")).map(part -> part.replaceAll("\\D", ""))
                .mapToInt(digits -> digits.isEmpty() || digits.length() > 9 ? 0 : Integer.parseInt(digits)).toArray();
    }
}
