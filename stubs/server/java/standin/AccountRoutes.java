// Stand-in for the app's own server: accounts (register, login, passwords, binding, deletion, auth codes),
// the caller's own user info, devices, avatar and attachments, and the VIP products on sale
// (GET /v1/vip/products -> {"results":[{id, name, price (yuan)}]}). Registered by StandInServer.
package standin;

import cn.smssdk.SMSSDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Account;
import standin.StandInServer.Fail;
import standin.StandInServer.Req;

import static standin.StandInServer.json;
import static standin.StandInServer.md5;
import static standin.StandInServer.now;
import static standin.StandInServer.num;

final class AccountRoutes {
    static final Pattern MOBILE = Pattern.compile("^\\+(\\d{1,4})-(\\d{4,15})$");
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    static final String[] TEXT_KEYS = {"nickname", "intro", "country", "province", "city", "industry", "occupation"};
    static final String[] NUMBER_KEYS = {"gender", "birthday", "relationship", "orientation", "height", "weight"};

    static void register(StandInServer s) {
        s.route("POST", "^/v1/account$", q -> {
            String mobile = q.p("mobile"), email = q.p("email");
            if (!mobile.isEmpty()) {
                unused(s, mobile, a -> a.mobile, mobileFormat(mobile));
                smsChecked(mobile, q.p("verify_code"));
            } else {
                unused(s, email, a -> a.email, EMAIL.matcher(email).matches());
            }
            Account a = newAccount(s, q);
            a.mobile = mobile;
            a.email = email;
            setPassword(a, q.p("password"));
            return login(s, a, q);
        });
        s.route("POST", "^/v1/account/uuid$", q -> {
            String uuid = uuidChecked(q, "account/uuid");
            if (s.find(a -> a.uuid, uuid) != null) throw new Fail(400, 4001020, "该设备已经注册过了");
            Account a = newAccount(s, q);
            a.uuid = uuid;
            return login(s, a, q);
        });
        s.route("POST", "^/v1/account/uuid/auth$", q -> {
            Account a = s.find(x -> x.uuid, uuidChecked(q, "account/uuid/auth"));
            if (a == null) throw new Fail(404, 404, "账号不存在");
            return login(s, a, q);
        });
        s.route("POST", "^/v1/account/auth$", q -> {
            Account a = q.has("email") ? s.find(x -> x.email, q.p("email")) : s.find(x -> x.mobile, q.p("mobile"));
            if (a == null || !passwordIs(a, q.p("password"))) throw new Fail(400, 4001050, "账号或密码错误");
            return login(s, a, q);
        });
        s.route("DELETE", "^/v1/account/auth$", q -> {
            q.me();
            s.tokens.remove(q.token());
            return null;
        });
        s.route("DELETE", "^/v1/account$", q -> {
            String me = q.me(), mobile = q.p("mobile");
            if (!mobileFormat(mobile)) throw new Fail(400, 4001030, "手机号或区号不正确");
            smsChecked(mobile, q.p("verify_code"));
            Account a = s.find(x -> x.mobile, mobile);
            if (a == null || !a.id.equals(me) || !passwordIs(a, q.p("password"))) throw new Fail(404, 404, "账号不存在或密码错误");
            s.accounts.remove(me);
            s.users.remove(me);
            s.tokens.values().removeIf(me::equals);
            s.bottles.removeIf(b -> b.optString("user_id").equals(me));
            return null;
        });
        s.route("GET", "^/v1/account/(mobiles|emails)/(.+)$", q -> {
            if (find(s, q) == null) throw new Fail(404, 404, "账号不存在");
            return null;
        });
        s.route("PATCH", "^/v1/account/(mobiles|emails)/(.+)$", q -> {
            if (q.m.group(1).equals("mobiles")) smsChecked(q.m.group(2), q.p("verify_code"));
            else emailCodeChecked(q.m.group(2), q.p("verify_code"));
            Account a = find(s, q);
            if (a == null) throw new Fail(404, 404, "账号不存在");
            setPassword(a, q.p("password"));
            return null;
        });
        s.route("POST", "^/v1/auth_codes$", q -> {
            String act = q.p("act"), address = q.p("mobile").isEmpty() ? q.p("email") : q.p("mobile");
            String[] token = q.p("token").split("_t");
            if (token.length != 2 || Math.abs(now() - num(token[1])) > 600
                    || !token[0].equals(md5(md5(act + ":" + address).substring(3, 29) + token[1]))) {
                throw new Fail(400, 400, "请求无效");
            }
            if (act.equals("findpassword") && s.find(a -> a.mobile, address) == null && s.find(a -> a.email, address) == null) {
                throw new Fail(404, 404, "账号不存在");
            }
            String code = String.valueOf(100000 + StandInServer.RANDOM.nextInt(900000));
            synchronized (StandInServer.class) {
                StandInServer.authCodes.put(address, code);
            }
            System.out.println("auth code for " + address + ": " + code);
            return null;
        });
        s.route("PATCH", "^/v1/user/account$", q -> {
            Account a = q.acc();
            String mobile = q.p("mobile"), email = q.p("email");
            if (q.has("mobile")) {
                if (!a.mobile.isEmpty()) throw new Fail(400, 4002010, "已经绑定过手机号了");
                unused(s, mobile, x -> x.mobile, mobileFormat(mobile));
                smsChecked(mobile, q.p("verify_code"));
                a.mobile = mobile;
            } else if (q.has("email")) {
                if (!a.email.isEmpty()) throw new Fail(400, 4002010, "已经绑定过邮箱了");
                unused(s, email, x -> x.email, EMAIL.matcher(email).matches());
                // "_default": the app binds an email without a code
                if (!q.p("verify_code").equals("_default")) emailCodeChecked(email, q.p("verify_code"));
                a.email = email;
            } else if (a.hash != null && !passwordIs(a, q.p("old_password"))) {
                throw new Fail(400, 4001050, "旧密码错误");
            }
            // binding and a change both send the password as MD5 hex, like the login does
            String password = q.p("password");
            if (!password.isEmpty()) setPassword(a, password);
            return null;
        });
        s.route("GET", "^/v1/user$", q -> {
            Account a = q.acc();
            return s.view(a.id, null).put("admin", false).put("mute", false).put("mobile", a.mobile).put("email", a.email)
                    .put("pw_version", a.pwVersion).put("vip_expired_at", 0).put("dcoin_count", a.dcoins)
                    .put("chat_must_gift", false).put("ethnic", a.ethnic).put("need_examine", a.needExamine)
                    .put("device", json("version_code", a.versionCode));
        });
        s.route("GET", "^/v1/vip/products$", q -> json("results", new JSONArray().put(json("id", "vip_1m", "name", "1个月会员", "price", 30))
                .put(json("id", "vip_3m", "name", "3个月会员", "price", 78)).put(json("id", "vip_12m", "name", "12个月会员", "price", 238))));
        s.route("PATCH", "^/v1/user$", q -> {
            JSONObject u = q.acc().user;
            for (String k : TEXT_KEYS) if (q.has(k)) u.put(k, q.p(k));
            for (String k : NUMBER_KEYS) if (q.has(k)) u.put(k, num(q.p(k)));
            JSONObject location = q.has("location") ? new JSONObject(q.p("location")) : new JSONObject();
            if (q.has("latitude") && q.has("longitude")) {
                location.put("latitude", Double.parseDouble(q.p("latitude"))).put("longitude", Double.parseDouble(q.p("longitude")));
            }
            if (location.has("latitude") && location.has("longitude")) u.put("location", location);
            u.put("active_at", now());
            return null;
        });
        s.route("POST", "^/v1/user/devices$", q -> {
            Account a = q.acc();
            a.versionCode = (int) num(q.header("X-Version-Code"));
            return null;
        });
        s.route("POST", "^/v1/user/device_token$", q -> {
            q.acc().deviceToken = q.p("device_token");
            return null;
        });
        s.route("POST", "^/v1/user/set_avatar$", q -> {
            String key = upload(s, q, "avatar");
            q.acc().user.put("avatar", key);
            return json("avatar", json("url", key));
        });
        s.route("PUT", "^/v1/user/avatar$", q -> {
            Account a = q.acc();
            s.file(q.p("avatar_url"));
            a.user.put("avatar", q.p("avatar_url"));
            return json("avatar", json("url", q.p("avatar_url")));
        });
        s.route("POST", "^/v1/attachments$", q -> {
            q.me();
            String key = q.files.containsKey("file") ? upload(s, q, q.p("module")) : q.p("file_path");
            return attachment(s, key, q.p("module"), q.p("metadata"));
        });
        s.route("POST", "^/v1/attachments/multi$", q -> {
            q.me();
            JSONArray list = new JSONArray(q.p("attachments")), results = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                results.put(attachment(s, o.optString("file_path"), o.optString("module"), o.optString("metadata")));
            }
            return json("results", results);
        });
    }

    static Account newAccount(StandInServer s, Req q) throws Exception {
        Account a = new Account();
        a.id = String.valueOf(s.nextId++);
        a.user = json("user_id", a.id, "username", "", "nickname", q.p("nickname"), "avatar", "", "intro", "", "badge", "",
                "vip", 0, "created_at", now(), "active_at", now(), "ethnic", a.ethnic,
                "country", q.p(q.has("country") ? "country" : "hometown"), "province", q.p("province"), "city", q.p("city"));
        for (String k : NUMBER_KEYS) a.user.put(k, num(q.p(k)));
        s.accounts.put(a.id, a);
        s.users.put(a.id, a.user);
        s.notice(a.id, "welcome", "欢迎来到漂流瓶！扔一个瓶子，或者捞一个瓶子，遇见有趣的人。", null);
        return a;
    }

    static JSONObject login(StandInServer s, Account a, Req q) throws Exception {
        if (q.has("device_token")) a.deviceToken = q.p("device_token");
        String token = StandInServer.randomHex(20);
        s.tokens.put(token, a.id);
        a.user.put("active_at", now());
        return json("user_id", a.id, "access_token", token, "pusher_id", a.id, "user", s.view(a.id, null));
    }

    /** The app sends MD5 hex; a salted SHA-256 of it is kept. */
    static void setPassword(Account a, String md5Hex) throws Exception {
        a.salt = StandInServer.randomHex(8);
        a.hash = StandInServer.sha256(a.salt + md5Hex);
        a.pwVersion++;
    }

    static boolean passwordIs(Account a, String md5Hex) throws Exception {
        return a.hash != null && a.hash.equals(StandInServer.sha256(a.salt + md5Hex));
    }

    static boolean mobileFormat(String mobile) {
        return MOBILE.matcher(mobile).matches();
    }

    /** A well-formed address no account has yet. */
    static void unused(StandInServer s, String value, java.util.function.Function<Account, String> field, boolean wellFormed) {
        if (!wellFormed) throw new Fail(400, 4001030, "格式不正确");
        if (s.find(field, value) != null) throw new Fail(400, 4001020, "已经被注册过了");
    }

    /** The SMS code of a mobile key "+cc-number", checked with the SMS service. */
    static void smsChecked(String mobile, String code) {
        Matcher m = MOBILE.matcher(mobile);
        if (!m.matches()) throw new Fail(400, 4001030, "手机号或区号不正确");
        if (!SMSSDK.checkCode(m.group(1), m.group(2), code)) throw new Fail(400, 4001040, "验证码不正确");
    }

    static void emailCodeChecked(String email, String code) {
        if (code.isEmpty() || !code.equals(StandInServer.lastAuthCode(email))) throw new Fail(400, 4001040, "验证码不正确");
    }

    static String uuidChecked(Req q, String path) throws Exception {
        String uuid = q.p("uuid");
        if (uuid.length() < 14 || !q.p("uuid_code").equals(md5(uuid.substring(3, 14) + path))) throw new Fail(400, 400, "请求无效");
        return uuid;
    }

    static Account find(StandInServer s, Req q) {
        return q.m.group(1).equals("mobiles") ? s.find(a -> a.mobile, q.m.group(2)) : s.find(a -> a.email, q.m.group(2));
    }

    /** Keeps the multipart part "file" under a new key and answers that key. */
    static String upload(StandInServer s, Req q, String module) {
        q.me();
        String name = q.fileNames.get("file"), type = q.fileTypes.get("file");
        if (name == null) throw new Fail(400, 400, "缺少文件");
        String folder = type.startsWith("image") ? "image" : type.startsWith("audio") ? "audio" : type.startsWith("video") ? "video" : "temp";
        String key = StandInServer.newKey(module, folder, name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        s.store(key, type, q.files.get("file"));
        return key;
    }

    static JSONObject attachment(StandInServer s, String key, String module, String metadata) throws Exception {
        s.file(key);
        String id = String.valueOf(s.attachments.size() + 1);
        s.attachments.put(id, json("id", id, "file_path", key, "module", module, "metadata", metadata));
        return json("id", id, "url", key);
    }
}
