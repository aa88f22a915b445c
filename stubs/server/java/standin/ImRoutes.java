// Stand-in for the app's IM server (what the app's FayeIM client talks to). Registered by StandInServer.
// Bayeux over HTTP long-polling at POST /faye: JSON arrays of messages on /meta/handshake (-> clientId),
// /meta/subscribe to "/users/<user id>" with ext {user_id, access_token}, /meta/connect (held until something
// is queued for that client or 15 s pass; queued deliveries come first, then the connect reply) and
// /meta/disconnect. The IM REST API under /im (Authorization: Token <access token>):
//   POST   /im/messages    recipient_type=private, recipient_id, media_type, text, attachment_url, metadata, extra,
//                          client_id (the sender's own Bayeux client, which gets no echo) -> the message
//   GET    /im/messages    after_id -> {"results":[the caller's messages with a greater id, oldest first, 50 at most]}
//   GET    /im/conversations  offset -> {"results":[{recipient_type, recipient_id, user, last_message, updated_at}],
//                          "offset"}, newest first
//   DELETE /im/conversations/private/<user id>   clears that conversation's messages for the caller only
// A message: {id, created_at, sender_id, sender, recipient_type, recipient_id, recipient, media_type, text,
// attachment_url, metadata, extra}; it is pushed on "/users/<id>" to the recipient's and the sender's clients.
// Tests send as another account through POST /im/messages with that account's token.
// Gifts: GET /v1/gifts -> {"results":[{id, name, img (a data key), dcoin_price, vip_price}]}. Every account starts
// with START_DCOINS gold coins (dcoin_count in /v1/user); a gift message (media_type gift, extra {gift_id, ...})
// costs the gift's price, and one the sender cannot afford is refused (400, 4003010 "金币不足").
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Fail;

import static standin.StandInServer.json;
import static standin.StandInServer.now;
import static standin.StandInServer.num;
import static standin.StandInServer.page;

final class ImRoutes {
    static final long CONNECT_TIMEOUT = 15000, CLIENT_EXPIRY = 60000;
    static final int START_DCOINS = 100;
    /** id, name, price, colour of the placeholder picture. */
    static final Object[][] GIFTS = {{"1", "玫瑰", 10, 0xE53935}, {"2", "巧克力", 20, 0x6D4C41}, {"3", "蛋糕", 50, 0xFFB74D},
            {"4", "钻戒", 200, 0x4FC3F7}};

    /** A Bayeux client: its subscribed channels, and what waits for its next connect. */
    static class Client {
        final List<String> channels = new ArrayList<>();
        final List<JSONObject> queue = new ArrayList<>();
        long seen = System.currentTimeMillis();
        int polls;
    }

    final StandInServer s;
    final Map<String, Client> clients = new HashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final Map<String, Long> clearedUpTo = new HashMap<>();   // "<account>/<other user>" -> last cleared message id
    long nextId = 1;

    ImRoutes(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) throws Exception {
        ImRoutes im = new ImRoutes(s);
        JSONArray gifts = new JSONArray();
        for (Object[] g : GIFTS) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics graphics = img.getGraphics();
            graphics.setColor(new java.awt.Color((Integer) g[3]));
            graphics.fillRect(0, 0, 96, 96);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", png);
            s.store("gifts/" + g[0] + ".png", "image/png", png.toByteArray());
            gifts.put(json("id", g[0], "name", g[1], "img", "gifts/" + g[0] + ".png", "dcoin_price", g[2], "vip_price", g[2]));
        }
        s.route("GET", "^/v1/gifts$", q -> json("results", gifts));
        s.route("POST", "^/faye/?$", q -> {
            String body = new String(q.body, StandardCharsets.UTF_8).trim();
            JSONArray in = body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) im.bayeux(in.getJSONObject(i), out);
            return new StandInServer.Raw(200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        });
        s.route("POST", "^/im/messages$", q -> im.send(q.me(), q));
        s.route("GET", "^/im/messages$", q -> {
            String me = q.me();
            long after = num(q.p("after_id"));
            JSONArray results = new JSONArray();
            for (JSONObject m : im.messages) {
                if (m.getLong("id") > after && im.visible(me, m) && results.length() < 50) results.put(m);
            }
            return json("results", results);
        });
        s.route("GET", "^/im/conversations$", q -> {
            String me = q.me();
            Map<String, JSONObject> last = new LinkedHashMap<>();   // other user -> newest message, newest first
            for (int i = im.messages.size() - 1; i >= 0; i--) {
                JSONObject m = im.messages.get(i);
                String other = other(me, m);
                if (im.visible(me, m) && !last.containsKey(other) && s.users.containsKey(other)) last.put(other, m);
            }
            List<JSONObject> list = new ArrayList<>();
            for (Map.Entry<String, JSONObject> e : last.entrySet()) {
                list.add(json("recipient_type", "private", "recipient_id", e.getKey(), "user", s.view(e.getKey(), me),
                        "last_message", e.getValue(), "updated_at", e.getValue().getLong("created_at")));
            }
            return page(list, q.p("offset"), 20, false);
        });
        s.route("DELETE", "^/im/conversations/(private|group)/([^/]+)$", q -> {
            im.clearedUpTo.put(q.me() + "/" + q.m.group(2), im.nextId - 1);
            return null;
        });
    }

    static String other(String me, JSONObject m) {
        return m.optString("sender_id").equals(me) ? m.optString("recipient_id") : m.optString("sender_id");
    }

    /** Whether the message is between user and someone, and not cleared by user. */
    boolean visible(String user, JSONObject m) {
        if (!m.optString("sender_id").equals(user) && !m.optString("recipient_id").equals(user)) return false;
        Long cleared = clearedUpTo.get(user + "/" + other(user, m));
        return cleared == null || m.optLong("id") > cleared;
    }

    JSONObject send(String me, StandInServer.Req q) throws Exception {
        if (!q.p("recipient_type").equals("private")) throw new Fail(400, 400, "不支持的会话类型");
        String to = q.p("recipient_id");
        StandInServer.Account recipient = s.accounts.get(to);
        if (recipient == null) throw new Fail(404, 404, "用户不存在");
        if (recipient.blocks.containsKey(me)) throw new Fail(403, 403, "对方已将你拉黑");
        String mediaType = q.p("media_type").isEmpty() ? "text" : q.p("media_type");
        if (mediaType.equals("text") && q.p("text").trim().isEmpty()) throw new Fail(400, 400, "消息内容为空");
        if (mediaType.equals("gift")) {
            Object[] gift = null;
            String giftId = q.p("extra").isEmpty() ? "" : new JSONObject(q.p("extra")).optString("gift_id");
            for (Object[] g : GIFTS) if (g[0].equals(giftId)) gift = g;
            if (gift == null) throw new Fail(404, 404, "礼物不存在");
            StandInServer.Account sender = s.accounts.get(me);
            if (sender.dcoins < (Integer) gift[2]) throw new Fail(400, 4003010, "金币不足");
            sender.dcoins -= (Integer) gift[2];
        }
        JSONObject m = json("id", nextId++, "created_at", now(), "sender_id", me, "sender", s.view(me, null),
                "recipient_type", "private", "recipient_id", to, "recipient", s.view(to, null), "media_type", mediaType,
                "text", q.p("text"), "attachment_url", q.p("attachment_url"), "metadata", q.p("metadata"), "extra", q.p("extra"));
        messages.add(m);
        push(m, q.p("client_id"), "/users/" + to, "/users/" + me);
        return m;
    }

    /** Queues the message for every live client on those channels, except the one that sent it. */
    void push(JSONObject m, String exceptClient, String... channels) throws Exception {
        expire();
        for (Map.Entry<String, Client> e : clients.entrySet()) {
            if (e.getKey().equals(exceptClient)) continue;
            for (String channel : channels) {
                if (e.getValue().channels.contains(channel)) {
                    e.getValue().queue.add(json("channel", channel, "data", m));
                    break;
                }
            }
        }
        s.notifyAll();
    }

    /** Forgets clients that neither poll nor came back for a while (an app killed without disconnecting). */
    void expire() {
        long now = System.currentTimeMillis();
        for (Iterator<Client> it = clients.values().iterator(); it.hasNext(); ) {
            Client c = it.next();
            if (c.polls == 0 && now - c.seen > CLIENT_EXPIRY) it.remove();
        }
    }

    void bayeux(JSONObject msg, JSONArray out) throws Exception {
        String channel = msg.optString("channel"), clientId = msg.optString("clientId");
        JSONObject reply = json("channel", channel, "successful", true);
        if (msg.has("id")) reply.put("id", msg.get("id"));
        Client c = clients.get(clientId);
        if (c != null) c.seen = System.currentTimeMillis();
        switch (channel) {
            case "/meta/handshake":
                expire();
                String id = StandInServer.randomHex(16);
                clients.put(id, new Client());
                reply.put("clientId", id).put("version", "1.0").put("supportedConnectionTypes", new JSONArray().put("long-polling"))
                        .put("advice", json("reconnect", "retry", "interval", 0, "timeout", CONNECT_TIMEOUT));
                break;
            case "/meta/subscribe":
                reply.put("clientId", clientId).put("subscription", msg.optString("subscription"));
                JSONObject ext = msg.optJSONObject("ext");
                String userId = ext == null ? "" : ext.optString("user_id");
                if (c == null) {
                    unknown(reply);
                } else if (userId.isEmpty() || !userId.equals(s.tokens.get(ext.optString("access_token")))
                        || !msg.optString("subscription").equals("/users/" + userId)) {
                    reply.put("successful", false).put("error", "401::Unauthorized");
                } else {
                    if (!c.channels.contains("/users/" + userId)) c.channels.add("/users/" + userId);
                }
                break;
            case "/meta/connect":
                reply.put("clientId", clientId);
                if (c == null) {
                    unknown(reply);
                    break;
                }
                // Held until something is queued, the client goes away, a newer connect replaces this one, or the timeout.
                int poll = ++c.polls;
                s.notifyAll();
                long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
                try {
                    for (long left; c.queue.isEmpty() && clients.get(clientId) == c && c.polls == poll
                            && (left = end - System.currentTimeMillis()) > 0; ) {
                        s.wait(left);
                    }
                } finally {
                    if (c.polls == poll) c.polls = 0;
                    c.seen = System.currentTimeMillis();
                }
                for (JSONObject delivery : c.queue) out.put(delivery);
                c.queue.clear();
                if (clients.get(clientId) != c) {
                    unknown(reply);
                } else {
                    reply.put("advice", json("reconnect", "retry", "interval", 0, "timeout", CONNECT_TIMEOUT));
                }
                break;
            case "/meta/disconnect":
                reply.put("clientId", clientId);
                if (clients.remove(clientId) == null) unknown(reply);
                s.notifyAll();
                break;
            default:
                reply.put("successful", false).put("error", "403::Publishing is not allowed");
        }
        out.put(reply);
    }

    static void unknown(JSONObject reply) throws Exception {
        reply.put("successful", false).put("error", "402::Unknown client").put("advice", json("reconnect", "handshake"));
    }
}
