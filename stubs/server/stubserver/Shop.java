/*
 * Stands in for the app's backend (written for this project's tests and start command): chats,
 * reports, uploads, the item store and coin packs, settings and version, and the web pages.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import stubserver.ReplacementServer.Req;
import stubserver.Store.Item;
import stubserver.Store.Message;
import stubserver.Store.Place;
import stubserver.Store.PlazaItem;
import stubserver.Store.Purchase;
import stubserver.Store.Report;
import stubserver.Store.Say;
import stubserver.Store.Topic;
import stubserver.Store.User;

import static stubserver.Store.MAX_HEART;
import static stubserver.Store.day;
import static stubserver.Store.fmt;
import static stubserver.Store.need;
import static stubserver.Store.now;
import static stubserver.Store.obj;

class Shop {
    private static final int MSG_PAGE = 20;

    static Object route(Store st, String path, Req r) {
        switch (path) {
            case "/msg/topic/check": {
                User me = st.existing(r.i("sender_id"));
                User other = chatPartner(st, me, r.i("receiver_id"));
                Topic t = st.topics.get(topicName(me.id, other.id));
                st.regen(me);
                need(t != null && !t.closed.contains(me.id) || me.hearts >= 1, 3, "하트가 부족합니다.");
                return obj();
            }
            case "/msg/topic/open": {
                User me = st.existing(r.i("sender_id"));
                User other = chatPartner(st, me, r.i("receiver_id"));
                Topic t = st.topics.get(topicName(me.id, other.id));
                if (t == null || t.closed.contains(me.id)) {
                    // a new chat costs a heart
                    st.spendHeart(me, 1);
                }
                t = topic(st, me.id, other.id);
                t.closed.remove(me.id);
                t.unread.remove(me.id);
                return obj("id", t.id, "topic", t.name);
            }
            case "/msg/send": {
                User me = st.session(r.s("email"), r.s("sess"));
                User other = chatPartner(st, me, r.i("receiver_id"));
                need(!r.s("message").trim().isEmpty(), "메시지를 입력해주세요.");
                Topic t = topic(st, me.id, other.id);
                Message m = new Message();
                m.id = st.nextId();
                m.topic = t.name;
                m.senderId = me.id;
                m.receiverId = other.id;
                m.text = r.s("message");
                m.code = r.s("code");
                st.messages.add(m);
                t.lasttext = m.text;
                t.updatedAt = m.createdAt;
                t.unread.add(other.id);
                t.cleared.remove(other.id);
                t.closed.remove(me.id);
                t.closed.remove(other.id);
                st.push(other, obj("id", m.id, "type", "MESSAGE", "target", "MESSAGE", "target_id", me.id,
                        "receiver_id", other.id, "sender_id", me.id, "body", m.text, "sender_name", me.nickname,
                        "img_src", me.img[0], "count", 1, "topic", t.name, "created_at", m.createdAt));
                return message(m);
            }
            case "/msg/list": {
                String name = topicName(r.i("sender_id"), r.i("receiver_id"));
                int last = r.i("last_id");
                JSONArray out = new JSONArray();
                for (int i = st.messages.size() - 1; i >= 0 && out.length() < MSG_PAGE; i--) {
                    Message m = st.messages.get(i);
                    if (m.topic.equals(name) && (last <= 0 || m.id < last)) {
                        out.put(message(m));
                    }
                }
                return out;
            }
            case "/msg/read": {
                // read receipt: the other party of the topic has read the sender's messages
                Topic t = findTopic(st, r.s("topic"));
                int sender = r.i("sender_id");
                for (Message m : st.messages) {
                    if (m.topic.equals(t.name) && m.senderId == sender) {
                        m.read = true;
                    }
                }
                t.unread.remove(t.userA == sender ? t.userB : t.userA);
                return obj();
            }
            case "/msg/topic/close": {
                Topic t = findTopic(st, r.s("topic"));
                t.closed.add(r.i("user_id"));
                t.unread.remove(r.i("user_id"));
                return obj();
            }
            case "/msg/topic/list":
                return topics(st, st.existing(emailId(st, r.s("email"))));
            case "/report/add": {
                st.existing(r.i("user_id"));
                need(!r.s("target").isEmpty() && r.i("target_id") > 0, "신고 대상을 확인할 수 없습니다.");
                Report rep = new Report();
                rep.id = st.nextId();
                rep.userId = r.i("user_id");
                rep.target = r.s("target");
                rep.targetId = r.i("target_id");
                rep.reason = r.s("reason");
                st.reports.add(rep);
                return obj("id", rep.id);
            }
            case "/image/post": {
                byte[] img = r.files.isEmpty() ? null : r.files.containsKey("image") ? r.files.get("image")
                        : r.files.values().iterator().next();
                need(img != null && img.length > 0, "이미지가 없습니다.");
                return st.upload(img);
            }
            case "/store/item":
                return item(st, findItem(st, r.i("item_id")), st.user(r.i("user_id")));
            case "/store/purchase":
                return purchase(st, r);
            case "/store/google/start": {
                st.existing(r.i("user_id"));
                need(pack(r.s("sku")) > 0, "알 수 없는 상품입니다.");
                need(!r.s("payload").isEmpty(), "결제 정보가 없습니다.");
                st.payments.put(r.s("payload"), r.i("user_id") + " " + r.s("sku"));
                return obj();
            }
            case "/store/google/finish": {
                User u = st.existing(r.i("user_id"));
                String pending = st.payments.get(r.s("payload"));
                need(pending != null && pending.equals(u.id + " " + r.s("sku")), "결제 정보를 확인할 수 없습니다.");
                st.payments.remove(r.s("payload"));
                u.coins += pack(r.s("sku"));
                return obj("cnt_coin", u.coins);
            }
            case "/setting/filter":
                st.existing(r.i("user_id"));
                return obj();
            case "/app/version":
                return obj("version", st.appVersion);
            case "/app/first_login_message":
                return obj("message", st.firstLoginMessage);
            default:
                return null;
        }
    }

    /** The HTML pages the app's web views load. */
    static Object page(Store st, String path, Req r) {
        StringBuilder b = new StringBuilder();
        String title;
        if (path.equals("/webview/notice")) {
            title = "공지사항";
            List<PlazaItem> list = new ArrayList<>();
            for (PlazaItem p : st.plaza.values()) {
                if (p.type.equals("NOTICE")) {
                    list.add(0, p);
                }
            }
            for (PlazaItem p : list) {
                b.append("<h3>").append(esc(p.title)).append("</h3><p>").append(p.date).append("</p><p>")
                        .append(esc(p.body)).append("</p>");
            }
        } else if (path.equals("/webview/moim/store")) {
            Place p = st.places.get(r.i("id"));
            need(p != null, "존재하지 않는 매장입니다.");
            title = p.title;
            b.append("<p>").append(esc(p.address)).append("</p>");
            for (String img : p.img) {
                if (!img.isEmpty()) {
                    b.append("<img src=\"").append(esc(img)).append("\" width=\"100%\">");
                }
            }
            b.append("<p>").append(esc(p.info)).append("</p><ul><li>이용 시간: ").append(p.timeStart.substring(0, 5))
                    .append(" ~ ").append(p.timeEnd.substring(0, 5)).append("</li><li>최대 인원: ").append(p.maxAttend)
                    .append("명</li><li>남은 자리: ").append(Posts.place(st, p).optInt("seat")).append("석</li><li>모임 할인: ")
                    .append(p.discount > 0 ? p.discount + "%" : "없음").append("</li></ul>");
        } else {
            String[] text = st.pages.get(path.substring(9));
            if (text == null) {
                return null;
            }
            title = text[0];
            b.append(text[1]);
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + b + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- chats ----

    static String topicName(int a, int b) {
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    private static User chatPartner(Store st, User me, int otherId) {
        User other = st.existing(otherId);
        need(other != me, "자신과 대화할 수 없습니다.");
        need(!st.blockedEither(me, other), "대화할 수 없는 회원입니다.");
        return other;
    }

    private static Topic findTopic(Store st, String name) {
        Topic t = st.topics.get(name);
        need(t != null, "존재하지 않는 대화방입니다.");
        return t;
    }

    private static Topic topic(Store st, int a, int b) {
        String name = topicName(a, b);
        Topic t = st.topics.get(name);
        if (t == null) {
            t = new Topic();
            t.id = st.nextId();
            t.name = name;
            t.userA = Math.min(a, b);
            t.userB = Math.max(a, b);
            st.topics.put(name, t);
        }
        return t;
    }

    private static int emailId(Store st, String email) {
        User u = st.userByEmail(email);
        return u == null ? 0 : u.id;
    }

    /** The user's chats with messages, latest first. */
    private static JSONArray topics(Store st, User me) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : st.topics.values()) {
            if ((t.userA == me.id || t.userB == me.id) && !t.closed.contains(me.id) && !t.updatedAt.isEmpty()) {
                list.add(t);
            }
        }
        Collections.sort(list, new Comparator<Topic>() {
            @Override
            public int compare(Topic a, Topic b) {
                return b.updatedAt.compareTo(a.updatedAt);
            }
        });
        JSONArray out = new JSONArray();
        for (Topic t : list) {
            User other = st.user(t.userA == me.id ? t.userB : t.userA);
            out.put(obj("id", t.id, "topic", t.name, "user_id", other.id, "username", other.nickname,
                    "usericon", other.img[0], "lasttext", t.lasttext, "timestamp", t.updatedAt, "updated_at", t.updatedAt,
                    "is_read", t.unread.contains(me.id) ? 0 : 1));
        }
        return out;
    }

    private static JSONObject message(Message m) {
        return obj("id", m.id, "topic", m.topic, "sender_id", m.senderId, "receiver_id", m.receiverId, "message", m.text,
                "timestamp", m.createdAt, "code", m.code, "is_read", m.read ? 1 : 0);
    }

    // ---- item store ----

    private static Item findItem(Store st, int id) {
        Item i = st.items.get(id);
        need(i != null, "존재하지 않는 아이템입니다.");
        return i;
    }

    /** coins in a Play coin pack (dongnaemon_coin_10|50|100|500), 0 if unknown */
    private static int pack(String sku) {
        for (int n : new int[] {10, 50, 100, 500}) {
            if (sku.equals("dongnaemon_coin_" + n)) {
                return n;
            }
        }
        return 0;
    }

    /** auctions close at midnight */
    private static long midnight() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** the user's unexpired purchase of an item bought with BUY, or null */
    private static Purchase owned(Store st, Item i, User me) {
        Purchase found = null;
        for (Purchase p : st.purchases) {
            if (me != null && p.userId == me.id && p.itemId == i.id && p.expireAt.compareTo(now()) > 0) {
                found = p;
            }
        }
        return found;
    }

    /** reverse-auction bids, lowest (best) first */
    private static List<Integer> ranking(Item i) {
        List<Integer> list = new ArrayList<>(i.bids.values());
        Collections.sort(list);
        return list;
    }

    private static JSONObject item(Store st, Item i, User me) {
        boolean buy = i.method.equals("BUY");
        Purchase p = owned(st, i, me);
        List<Integer> ranks = ranking(i);
        boolean purchased = buy ? p != null
                : i.method.equals("AUCTION") ? me != null && i.topBidder == me.id : me != null && i.bids.containsKey(me.id);
        long end = buy ? 0 : midnight();
        String expire = buy ? p == null ? "" : p.expireAt : fmt(end - 1000);
        return obj("id", i.id, "category", i.category, "code", i.code, "type", i.type, "method", i.method,
                "price_coin", i.priceCoin, "price_heart", i.priceHeart, "title", i.title, "desc", i.desc, "info", i.info,
                "title-en", i.titleEn, "desc-en", i.descEn, "info-en", i.infoEn, "amount", i.amount,
                "is_selling", i.selling ? 1 : 0, "is_purchased", purchased ? 1 : 0,
                "remaining_sec", buy ? 0 : (end - System.currentTimeMillis()) / 1000, "expire_at", expire,
                "rank", me != null && i.bids.containsKey(me.id) ? ranks.indexOf(i.bids.get(me.id)) + 1 : 0,
                "list", new JSONArray(ranks));
    }

    private static Object purchase(Store st, Req r) {
        User me = st.existing(r.i("user_id"));
        Item i = findItem(st, r.i("item_id"));
        need(i.selling, "지금은 판매하지 않는 아이템입니다.");
        st.regen(me);
        boolean buy = i.method.equals("BUY");
        int bid = r.i("amount");
        if (buy) {
            need(owned(st, i, me) == null, "이미 구입한 아이템입니다.");
            need(i.id != 8 || me.hearts < MAX_HEART, "하트가 이미 가득 찼습니다.");
        } else {
            need(bid >= 10, "최소 10골드 이상 입력해주세요.");
            need(bid > i.amount, "현재 최고 금액보다 많은 골드를 입력해주세요.");
            need(i.topBidder != me.id && !i.bids.containsKey(me.id), "이미 입찰한 아이템입니다.");
            need(!i.bids.containsValue(bid), "다른 회원과 같은 금액은 걸 수 없습니다.");
        }
        int coin = buy ? i.priceCoin : bid;
        int heart = buy ? i.priceHeart : bid;
        boolean coins = !i.type.equals("HEART");
        boolean hearts = !i.type.equals("COIN");
        need(!hearts || me.hearts >= heart, 3, "하트가 부족합니다. 현재 " + me.hearts + "하트를 가지고 있습니다.");
        need(!coins || me.coins >= coin, 4, "골드가 부족합니다. 현재 " + me.coins + "골드를 가지고 있습니다.");
        if (coins) {
            me.coins -= coin;
        }
        if (hearts) {
            st.spendHeart(me, heart);
        }
        Purchase p = new Purchase();
        p.id = st.nextId();
        p.userId = me.id;
        p.itemId = i.id;
        p.method = i.method;
        p.amount = buy ? coin : bid;
        if (buy && i.days > 0) {
            p.expireAt = fmt(System.currentTimeMillis() + i.days * 86400000L);
        } else if (!buy) {
            p.expireAt = fmt(midnight() - 1000);
        }
        st.purchases.add(p);
        if (i.id == 8) {
            me.hearts = MAX_HEART;
            me.heartAt = 0;
        } else if (i.method.equals("AUCTION")) {
            // the outbid member gets the coins back
            User prev = st.user(i.topBidder);
            if (prev != null) {
                prev.coins += i.amount;
            }
            i.topBidder = me.id;
            i.amount = bid;
            if (i.id == 5) {
                plazaSay(st, me);
            }
        } else if (i.method.equals("AUCTION2")) {
            i.bids.put(me.id, bid);
        }
        return obj("item_id", i.id, "cnt_coin", me.coins, "cnt_heart", me.hearts);
    }

    /** Puts the top bidder's latest item-5 say on today's plaza, in place of the one outbid. */
    private static void plazaSay(Store st, User me) {
        Say last = null;
        for (Say s : st.says.values()) {
            if (s.userId == me.id && s.itemId == 5) {
                last = s;
            }
        }
        for (PlazaItem p : new ArrayList<>(st.plaza.values())) {
            if (p.type.equals("SAY") && p.date.equals(day(0))) {
                st.plaza.remove(p.id);
            }
        }
        if (last != null) {
            st.plazaItem(0, "SAY", "", "", last.body).sayId = last.id;
        }
    }
}
