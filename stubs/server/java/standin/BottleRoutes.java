// Stand-in for the app's own server: bottles (list, pick with a cooldown, like, dislike, post) and the smaller
// requests: heartbeat, system log, reports, feedback, url contents, taboos, anti-spam, bot chatting.
// Registered by StandInServer.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer.Account;
import standin.StandInServer.Fail;

import static standin.StandInServer.json;
import static standin.StandInServer.now;
import static standin.StandInServer.num;

final class BottleRoutes {
    static final int PAGE = 20, PICKS_PER_HOUR = 10, TABOOS_VERSION = 1;
    static final String[] TABOOS = {"加微信", "加QQ", "代开发票", "裸聊", "约炮", "赌博", "刷单"};

    static void register(StandInServer s) {
        // Newest first, without the caller's own and already picked ones; offset = the last id given.
        s.route("GET", "^/v1/bottles$", q -> {
            String me = q.optMe();
            Account a = me == null ? null : s.accounts.get(me);
            if (a != null) {
                a.picks.removeIf(at -> at <= now() - 3600);
                if (a.picks.size() >= PICKS_PER_HOUR) {
                    throw new Fail(403, 4030100, "捞得太频繁了，休息一下再来吧:" + (a.picks.get(0) + 3600 - now()));
                }
            }
            long gender = num(q.p("gender")), before = q.p("offset").isEmpty() ? Long.MAX_VALUE : num(q.p("offset"));
            List<String> others = PeopleRoutes.others(s, me);
            List<JSONObject> list = new ArrayList<>();
            for (int i = s.bottles.size() - 1; i >= 0; i--) {
                JSONObject b = s.bottles.get(i);
                String id = b.getString("id"), owner = b.getString("user_id");
                if (num(id) >= before || !others.contains(owner) || a != null && a.picked.contains(id)) continue;
                JSONObject user = s.view(owner, me);
                if (gender == 0 || user.optLong("gender") == gender) list.add(new JSONObject(b.toString()).put("user", user));
            }
            JSONObject page = StandInServer.page(list, "", PAGE, false);
            return list.size() > PAGE ? page.put("offset", list.get(PAGE - 1).getString("id")) : page;
        });
        s.route("PUT", "^/v1/bottles/(\\d+)/picked$", q -> {
            Account a = s.accounts.get(q.optMe());
            if (a != null && a.picked.add(bottle(s, q.m.group(1)).getString("id"))) a.picks.add(now());
            return null;
        });
        s.route("PUT", "^/v1/bottles/(\\d+)/like$", q -> {
            Account a = q.acc();
            JSONObject b = bottle(s, q.m.group(1));
            a.picked.add(q.m.group(1));
            if (a.likedBottles.add(q.m.group(1))) {
                s.notice(b.getString("user_id"), "bottle_like", a.user.optString("nickname") + " 喜欢了你的瓶子", a.id);
            }
            return null;
        });
        s.route("DELETE", "^/v1/bottles/(\\d+)/like$", q -> {
            q.acc().likedBottles.remove(q.m.group(1));
            return null;
        });
        s.route("PUT", "^/v1/bottles/(\\d+)/dislike$", q -> {
            Account a = s.accounts.get(q.optMe());
            if (a != null) a.picked.add(bottle(s, q.m.group(1)).getString("id"));
            return null;
        });
        s.route("POST", "^/v1/bottles$", q -> {
            String me = q.me();
            if (q.p("kind").isEmpty() || q.p("body").isEmpty() && q.p("picture_url").isEmpty() && !q.has("attachment_id")) {
                throw new Fail(400, 400, "瓶子是空的");
            }
            JSONObject b = json("id", String.valueOf(s.sequence++), "user_id", me, "kind", q.p("kind"), "body", q.p("body"),
                    "picture_url", q.p("picture_url"), "created_at", now());
            if (q.has("attachment_id")) {
                JSONObject attachment = s.attachments.get(q.p("attachment_id"));
                if (attachment == null) throw new Fail(404, 404, "附件不存在");
                b.put("attachment", json("file_path", attachment.get("file_path"), "metadata", attachment.get("metadata")));
            }
            if (q.has("location")) b.put("location", new JSONObject(q.p("location")));
            s.bottles.add(b);
            return null;
        });

        s.route("PUT", "^/v1/user/online$", q -> {
            q.acc().user.put("active_at", now());
            return null;
        });
        for (String[] r : new String[][]{{"^/v1/system/log$", "log"}, {"^/v1/reports$", "report"}, {"^/v1/feedbacks$", "feedback"},
                {"^/v1/url_contents$", "url_content"}, {"^/v1/anti/report$", "anti_report"}, {"^/v1/bot/chatting$", "bot_chatting"}}) {
            s.route("POST", r[0], q -> {
                s.record(r[1], q);
                return null;
            });
        }
        s.route("GET", "^/v1/taboos$", q -> num(q.p("v")) == TABOOS_VERSION ? null
                : json("v", TABOOS_VERSION, "results", new JSONArray(Arrays.asList(TABOOS))));
        // A message with none of the taboo words passes the check, and the account needs no more checks.
        s.route("POST", "^/v1/anti/chat$", q -> {
            Account a = q.acc();
            boolean clean = Arrays.stream(TABOOS).noneMatch(q.p("message")::contains);
            if (clean) a.needExamine = false;
            return json("confirm", clean, "ethnic", a.ethnic);
        });
    }

    static JSONObject bottle(StandInServer s, String id) {
        for (JSONObject b : s.bottles) if (b.optString("id").equals(id)) return b;
        throw new Fail(404, 404, "瓶子不存在");
    }
}
