// Stand-in for the app's own server: other users (profiles, visits, photos, search, discovery, shakes), likes,
// visitors, friendships, blacklists, trends, notices and conversation settings. Registered by StandInServer.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer.Account;
import standin.StandInServer.Fail;

import static standin.StandInServer.json;
import static standin.StandInServer.now;
import static standin.StandInServer.num;
import static standin.StandInServer.page;

final class PeopleRoutes {
    static final int PAGE = 20;

    static void register(StandInServer s) {
        s.route("GET", "^/v1/users/(\\d+)$", q -> s.view(q.m.group(1), q.optMe()));
        s.route("GET", "^/v1/users/(\\d+)/profile$", q -> {
            String id = q.m.group(1), me = q.optMe();
            JSONObject user = s.view(id, me);
            Account host = s.accounts.get(id);
            if (me != null && host != null && !me.equals(id)) {
                Long last = host.visitors.put(me, now());
                if (last == null || now() - last > 3600) {
                    s.notice(id, "visit", s.users.get(me).optString("nickname") + " 看过你的资料", me);
                }
            }
            return user;
        });
        s.route("GET", "^/v1/users/(\\d+)/simple_info$", q -> {
            JSONObject u = s.view(q.m.group(1), null);
            return json("user_id", u.get("user_id"), "nickname", u.optString("nickname"), "avatar", u.optString("avatar"),
                    "gender", u.optInt("gender"), "vip", u.optInt("vip"));
        });
        s.route("GET", "^/v1/users/(\\d+)/photos$", q -> {
            Account a = s.accounts.get(q.m.group(1));
            if (a == null) throw new Fail(404, 404, "用户不存在");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : a.photos) if (a.id.equals(q.optMe()) || !p.optBoolean("is_private")) list.add(p);
            return page(list, q.p("offset"), PAGE, false);
        });
        s.route("POST", "^/v1/photos$", q -> {
            Account a = q.acc();
            s.file(q.p("photo_url"));
            JSONObject p = json("id", StandInServer.randomHex(6), "url", q.p("photo_url"), "is_private", q.p("is_private").equals("1"));
            a.photos.add(0, p);
            return p;
        });
        s.route("DELETE", "^/v1/photos/(\\w+)$", q -> {
            if (!q.acc().photos.removeIf(p -> p.optString("id").equals(q.m.group(1)))) throw new Fail(404, 404, "照片不存在");
            return null;
        });
        s.route("GET", "^/v1/search/users$", q -> {
            String me = q.optMe(), text = q.p("q").trim();
            List<String> ids = new ArrayList<>();
            for (String id : others(s, me)) {
                if (!text.isEmpty() && (id.equals(text) || s.users.get(id).optString("nickname").contains(text))) ids.add(id);
            }
            return page(s.views(ids, me), q.p("offset"), PAGE, false);
        });
        s.route("GET", "^/v1/discover/nearby_users$", q -> {
            String me = q.optMe();
            JSONObject here = me == null ? null : s.accounts.get(me).user.optJSONObject("location");
            if (q.has("latitude")) here = json("latitude", Double.parseDouble(q.p("latitude")), "longitude", Double.parseDouble(q.p("longitude")));
            long gender = num(q.p("gender")), active = num(q.p("active_at")), ageFrom = num(q.p("age_from"));
            long ageTo = q.has("age_to") && num(q.p("age_to")) < 40 ? num(q.p("age_to")) : 200, distance = num(q.p("distance"));
            List<JSONObject> found = new ArrayList<>();
            for (String id : others(s, me)) {
                JSONObject u = s.view(id, me), there = u.optJSONObject("location");
                long age = (now() - u.optLong("birthday")) / 31557600;
                u.remove("distance");
                if (here != null && there != null) u.put("distance", StandInServer.km(here.optDouble("latitude"), here.optDouble("longitude"), there));
                if (gender != 0 && u.optLong("gender") != gender || active != 0 && now() - u.optLong("active_at") > active
                        || age < ageFrom || age > ageTo || distance != 0 && u.optDouble("distance", Double.MAX_VALUE) > distance) continue;
                found.add(u);
            }
            if (here != null) found.sort(Comparator.comparingDouble(u -> u.optDouble("distance", Double.MAX_VALUE)));
            return page(found, q.p("offset"), PAGE, false);
        });
        s.route("GET", "^/v1/discover/moment_users$", q -> {
            String me = q.optMe();
            List<String> others = others(s, me);
            Set<String> ids = new LinkedHashSet<>();
            for (int i = s.bottles.size() - 1; i >= 0; i--) {
                String owner = s.bottles.get(i).optString("user_id");
                if (others.contains(owner)) ids.add(owner);
            }
            return page(s.views(ids, me), q.p("offset"), PAGE, false);
        });
        s.route("GET", "^/v1/shakes$", q -> {
            String me = q.optMe();
            List<String> ids = others(s, me);
            if (ids.isEmpty()) throw new Fail(404, 404, "现在没有人在摇一摇");
            return json("type", "user", "data", s.view(ids.get(StandInServer.RANDOM.nextInt(ids.size())), me));
        });

        s.route("PUT", "^/v1/user/likes/(\\d+)$", q -> {
            Account a = q.acc(), b = other(s, q.m.group(1), a);
            if (a.likes.put(b.id, now()) == null) {
                String name = a.user.optString("nickname");
                s.notice(b.id, "like", name + " 喜欢了你", a.id);
                if (b.likes.containsKey(a.id)) {
                    s.notice(b.id, "match", "你和 " + name + " 互相喜欢了", a.id);
                    s.notice(a.id, "match", "你和 " + b.user.optString("nickname") + " 互相喜欢了", b.id);
                }
            }
            return null;
        });
        s.route("DELETE", "^/v1/user/likes/(\\d+)$", q -> {
            q.acc().likes.remove(q.m.group(1));
            return null;
        });
        s.route("GET", "^/v1/user/likes$", q -> page(s.views(newest(q.acc().likes), q.me()), q.p("offset"), PAGE, false));
        s.route("GET", "^/v1/user/(likers|matches)$", q -> {
            Account a = q.acc();
            boolean likers = q.m.group(1).equals("likers");
            if (q.p("offset").isEmpty() && likers) a.likersReadAt = now();
            if (q.p("offset").isEmpty() && !likers) a.matchesReadAt = now();
            return page(s.views(newest(likers ? likers(s, a) : matches(s, a)), a.id), q.p("offset"), PAGE, false);
        });
        s.route("GET", "^/v1/user/(likers|matches)/novip$", q -> {
            Account a = q.acc();
            boolean likers = q.m.group(1).equals("likers");
            return teaser(s, newest(likers ? likers(s, a) : matches(s, a)), a.id, likers ? "有 %d 个人喜欢了你" : "你有 %d 个互相喜欢的人");
        });
        s.route("GET", "^/v1/visitors$", q -> {
            Account a = q.acc();
            if (q.p("offset").isEmpty()) a.visitorsReadAt = now();
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject u : s.views(newest(a.visitors), a.id)) {
                list.add(json("visitor", u, "visited_at", a.visitors.get(u.getString("user_id"))));
            }
            return page(list, q.p("offset"), PAGE, false);
        });
        s.route("GET", "^/v1/visitors/novip$", q -> teaser(s, newest(q.acc().visitors), q.me(), "最近有 %d 位访客看过你"));
        s.route("GET", "^/v1/trends$", q -> {
            Account a = q.acc();
            return json("new_likers", since(likers(s, a), a.likersReadAt), "new_matches", since(matches(s, a), a.matchesReadAt),
                    "new_visitors", since(a.visitors, a.visitorsReadAt), "new_gifts", 0);
        });

        s.route("GET", "^/v1/user/friendships$", q -> {
            Account a = q.acc();
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject u : s.views(newest(a.friends), a.id)) all.add(json("friend", u.put("favored", 0)));
            String offset = String.valueOf((Math.max(1, num(q.p("page"))) - 1) * PAGE);
            return page(all, offset, PAGE, false).put("count", all.size()).put("page_size", PAGE);
        });
        s.route("PUT", "^/v1/user/friendships/(\\d+)$", q -> {
            Account a = q.acc();
            a.friends.put(other(s, q.m.group(1), a).id, now());
            return null;
        });
        s.route("DELETE", "^/v1/user/friendships/(\\d+)$", q -> {
            q.acc().friends.remove(q.m.group(1));
            return null;
        });
        s.route("PUT", "^/v1/user/blocks/(\\d+)$", q -> {
            Account a = q.acc();
            a.blocks.put(other(s, q.m.group(1), a).id, now());
            return null;
        });
        s.route("DELETE", "^/v1/user/blocks/(\\d+)$", q -> {
            q.acc().blocks.remove(q.m.group(1));
            return null;
        });
        s.route("GET", "^/v1/user/blocked_users$", q -> page(s.views(newest(q.acc().blocks), q.me()), q.p("offset"), PAGE, false));
        s.route("GET", "^/v1/user/blacklists$", q -> {
            Account a = q.acc();
            List<String> byOthers = new ArrayList<>();
            for (Account o : s.accounts.values()) if (o.blocks.containsKey(a.id)) byOthers.add(o.id);
            return json("blacklist_by_me", new JSONArray(s.views(newest(a.blocks), a.id)),
                    "blacklist_by_others", new JSONArray(s.views(byOthers, a.id)));
        });

        s.route("GET", "^/v1/notices$", q -> {
            Account a = q.acc();
            boolean unread = q.p("type").equals("unread");
            long minID = num(q.p("min_id")), maxID = q.has("max_id") ? num(q.p("max_id")) : Long.MAX_VALUE;
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject n : a.notices) {
                long id = n.getLong("id"), at = n.getLong("created_at");
                if (unread ? id > minID && at > a.noticesReadAt : id < maxID) {
                    list.add(new JSONObject(n.toString()).put("readed", at <= a.noticesReadAt));
                }
            }
            return page(list, q.p("offset"), PAGE, unread);
        });
        s.route("PUT", "^/v1/notices$", q -> {
            Account a = q.acc();
            long at = num(q.p("last_read_at"));
            a.noticesReadAt = Math.max(a.noticesReadAt, at > 100000000000L ? at / 1000 : at);
            return null;
        });
        s.route("GET", "^/v1/user/conversations/settings$", q -> page(new ArrayList<>(q.acc().conversations.values()), q.p("offset"), PAGE, true));
        s.route("PUT", "^/v1/user/conversations/(private|group)/([^/]+)$", q -> {
            q.acc().conversations.put(q.m.group(1) + "/" + q.m.group(2), json("recipient_type", q.m.group(1),
                    "recipient_id", q.m.group(2), "stuck_at", q.p("stick").equals("true") ? now() : 0));
            return null;
        });
        s.route("DELETE", "^/v1/user/conversations/(private|group)/([^/]+)$", q -> {
            q.acc().conversations.remove(q.m.group(1) + "/" + q.m.group(2));
            return null;
        });
    }

    /** Accounts other than me and not blocked either way, last active first. */
    static List<String> others(StandInServer s, String me) {
        Account a = me == null ? null : s.accounts.get(me);
        List<String> ids = new ArrayList<>();
        for (Account o : s.accounts.values()) {
            if (a == null || !o.id.equals(me) && !a.blocks.containsKey(o.id) && !o.blocks.containsKey(me)) ids.add(o.id);
        }
        ids.sort(Comparator.comparingLong(id -> -s.users.get(id).optLong("active_at")));
        return ids;
    }

    /** Another existing account, 404 otherwise. */
    static Account other(StandInServer s, String id, Account me) {
        Account b = s.accounts.get(id);
        if (b == null || b == me) throw new Fail(404, 404, "用户不存在");
        return b;
    }

    /** Who likes a, with when. */
    static Map<String, Long> likers(StandInServer s, Account a) {
        Map<String, Long> m = new HashMap<>();
        for (Account o : s.accounts.values()) if (o.likes.containsKey(a.id)) m.put(o.id, o.likes.get(a.id));
        return m;
    }

    /** Who likes a and is liked by a, with when the second like came. */
    static Map<String, Long> matches(StandInServer s, Account a) {
        Map<String, Long> m = likers(s, a);
        m.keySet().retainAll(a.likes.keySet());
        m.replaceAll((id, at) -> Math.max(at, a.likes.get(id)));
        return m;
    }

    static List<String> newest(Map<String, Long> times) {
        List<String> ids = new ArrayList<>(times.keySet());
        ids.sort(Comparator.comparingLong(id -> -times.get(id)));
        return ids;
    }

    static int since(Map<String, Long> times, long readAt) {
        int n = 0;
        for (long at : times.values()) if (at > readAt) n++;
        return n;
    }

    /** What a member would see, for non-members: a few avatars and two lines of text. */
    static JSONObject teaser(StandInServer s, List<String> ids, String me, String text) throws Exception {
        List<JSONObject> users = s.views(ids.subList(0, Math.min(6, ids.size())), me);
        return json("results", new JSONArray(users), "infos", new JSONArray().put(String.format(text, ids.size())).put("开通会员即可查看全部"));
    }
}
