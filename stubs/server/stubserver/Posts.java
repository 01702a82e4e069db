/*
 * Stands in for the app's backend (written for this project's tests and start command): says,
 * moims, moim stores and the plaza, with their likes, attendees and comments.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubserver.ReplacementServer.Req;
import stubserver.Store.Comment;
import stubserver.Store.Moim;
import stubserver.Store.Place;
import stubserver.Store.PlazaItem;
import stubserver.Store.Say;
import stubserver.Store.User;

import static stubserver.Store.add;
import static stubserver.Store.day;
import static stubserver.Store.friends;
import static stubserver.Store.need;
import static stubserver.Store.now;
import static stubserver.Store.obj;

class Posts {
    private static final int PAGE = 20;
    private static final int MOIM_PAGE = 15;
    private static final int SIMPLE = 7;

    static Object route(Store st, String path, Req r) {
        if (path.matches("/moim/\\d+/update")) {
            return writeMoim(st, r, Integer.parseInt(path.split("/")[2]));
        }
        switch (path) {
            case "/say/post":
                return postSay(st, r);
            case "/say/lobby":
                return says(st, r, viewer(st, r), 0);
            case "/say/list":
                return says(st, r, st.userByEmail(r.s("email")), r.i("user_id"));
            case "/say/get":
                return say(st, findSay(st, r.has("say_id") ? r.i("say_id") : r.i("id")), st.user(r.i("user_id")));
            case "/say/like":
            case "/say/unlike": {
                User me = st.existing(r.i("user_id"));
                Say s = findSay(st, r.i("say_id"));
                if (path.equals("/say/unlike")) {
                    s.likers.remove(me.id);
                } else if (s.likers.add(me.id)) {
                    st.alarm(st.user(s.userId), "SAY_LIKE", me, s.id, me.nickname + "님이 회원님의 소문을 좋아합니다.");
                }
                return obj("say_id", s.id, "cnt_like", s.likers.size(), "liked", s.likers.contains(me.id) ? 1 : 0);
            }
            case "/say/delete": {
                Say s = findSay(st, r.i("say_id"));
                need(s.userId == r.i("user_id"), "본인이 쓴 소문만 삭제할 수 있습니다.");
                removeSay(st, s);
                return obj();
            }
            case "/say/edit": {
                Say s = findSay(st, r.i("say_id"));
                need(s.userId == r.i("user_id"), "본인이 쓴 소문만 수정할 수 있습니다.");
                if (!r.s("say_body").trim().isEmpty()) {
                    s.body = r.s("say_body").trim();
                }
                return say(st, s, st.user(s.userId));
            }
            case "/say/like_list":
                return likers(st, findSay(st, r.i("say_id")).likers, r);
            case "/say/comment/post": {
                Say s = findSay(st, r.i("say_id"));
                User me = st.existing(r.i("user_id"));
                Comment c = comment(st, "SAY", s.id, me, r);
                User author = st.user(s.userId);
                st.alarm(author, "SAY_COMMENT", me, s.id, me.nickname + "님이 회원님의 소문에 댓글을 남겼습니다.");
                Set<Integer> others = new LinkedHashSet<>();
                for (Comment o : st.comments.values()) {
                    if (o.kind.equals("SAY") && o.parentId == s.id && o.userId != s.userId) {
                        others.add(o.userId);
                    }
                }
                for (int id : others) {
                    st.alarm(st.user(id), "SAY_OTHER_COMMENT", me, s.id, me.nickname + "님도 소문에 댓글을 남겼습니다.");
                }
                return add(comment(st, c), "cnt_comment", st.countComments("SAY", s.id));
            }
            case "/say/comment/list":
                return comments(st, "SAY", findSay(st, r.i("say_id")).id, r.i("last_id"), PAGE);
            case "/say/comment/delete": {
                Comment c = st.comments.get(r.i("comment_id"));
                need(c != null && c.kind.equals("SAY"), "존재하지 않는 댓글입니다.");
                Say s = st.says.get(c.parentId);
                need(c.userId == r.i("user_id") || s != null && s.userId == r.i("user_id"), "삭제할 수 없는 댓글입니다.");
                st.comments.remove(c.id);
                return obj("cnt_comment", st.countComments("SAY", c.parentId));
            }
            case "/moim/featured": {
                // moims made through the featured-moim item or at a store, still to come, newest first
                JSONArray list = new JSONArray();
                User me = st.user(r.i("user_id"));
                for (Moim m : reversed(st.moims.values())) {
                    if ((m.itemId == 7 || m.storeId > 0) && m.meetAt.compareTo(now()) > 0 && list.length() < 5) {
                        list.put(moim(st, m, me));
                    }
                }
                return obj("data", list);
            }
            case "/moim/lobby": {
                JSONArray list = new JSONArray();
                List<Moim> all = reversed(st.moims.values());
                for (int i = offset(r); i < all.size() && list.length() < MOIM_PAGE; i++) {
                    list.put(moim(st, all.get(i), st.user(r.i("user_id"))));
                }
                return obj("data", list, "page", r.i("page"));
            }
            case "/moim/get":
                return moim(st, findMoim(st, r.i("moim_id")), st.user(r.i("user_id")));
            case "/moim/attendee":
                return likers(st, findMoim(st, r.i("moim_id")).attendees, r);
            case "/moim/attend": {
                User me = st.existing(r.i("user_id"));
                Moim m = findMoim(st, r.i("moim_id"));
                need(!m.attendees.contains(me.id), "이미 참석한 모임입니다.");
                need(m.meetAt.compareTo(now()) > 0, "이미 지난 모임입니다.");
                need(m.attendees.size() < m.maxAttendee, "정원이 가득 찼습니다.");
                m.attendees.add(me.id);
                return obj("cnt_attendee", m.attendees.size(), "attended", true);
            }
            case "/moim/leave": {
                User me = st.existing(r.i("user_id"));
                Moim m = findMoim(st, r.i("moim_id"));
                need(m.userId != me.id, "모임을 만든 회원은 나갈 수 없습니다.");
                need(m.attendees.remove(Integer.valueOf(me.id)), "참석하지 않은 모임입니다.");
                return obj("cnt_attendee", m.attendees.size(), "attended", false);
            }
            case "/moim/comment/post": {
                Moim m = findMoim(st, r.i("moim_id"));
                Comment c = comment(st, "MOIM", m.id, st.existing(r.i("user_id")), r);
                return add(comment(st, c), "cnt_comment", st.countComments("MOIM", m.id));
            }
            case "/moim/comment/delete": {
                Moim m = findMoim(st, r.i("moim_id"));
                Comment c = st.comments.get(r.i("comment_id"));
                need(c != null && c.kind.equals("MOIM") && c.parentId == m.id, "존재하지 않는 댓글입니다.");
                need(c.userId == r.i("user_id") || m.userId == r.i("user_id"), "삭제할 수 없는 댓글입니다.");
                st.comments.remove(c.id);
                return obj("cnt_comment", st.countComments("MOIM", m.id));
            }
            case "/moim/comment/list":
                return comments(st, "MOIM", findMoim(st, r.i("moim_id")).id, r.i("last_id"), PAGE);
            case "/moim/write":
                return writeMoim(st, r, 0);
            case "/moim/delete": {
                Moim m = findMoim(st, r.i("id"));
                need(m.userId == r.i("user_id"), "모임을 만든 회원만 삭제할 수 있습니다.");
                st.moims.remove(m.id);
                for (Comment c : new ArrayList<>(st.comments.values())) {
                    if (c.kind.equals("MOIM") && c.parentId == m.id) {
                        st.comments.remove(c.id);
                    }
                }
                return obj();
            }
            case "/moim/store/list": {
                JSONArray list = new JSONArray();
                List<Place> all = new ArrayList<>(st.places.values());
                for (int i = offset(r); i < all.size() && list.length() < MOIM_PAGE; i++) {
                    list.put(place(st, all.get(i)));
                }
                return obj("data", list, "page", r.i("page"));
            }
            case "/moim/store/get":
                return place(st, findPlace(st, r.i("item_id")));
            case "/plaza/lobby":
                return plazaPage(st, r);
            case "/plaza/get_item":
                return plazaItem(st, findPlaza(st, r.i("item_id")), st.user(r.i("user_id")));
            case "/plaza/like":
            case "/plaza/unlike": {
                User me = st.existing(r.i("user_id"));
                PlazaItem p = findPlaza(st, r.i("item_id"));
                if (path.equals("/plaza/like")) {
                    p.likers.add(me.id);
                } else {
                    p.likers.remove(me.id);
                }
                return obj("is_liked", p.likers.contains(me.id), "cnt_like", p.likers.size());
            }
            case "/plaza/comment/post": {
                PlazaItem p = findPlaza(st, r.i("item_id"));
                Comment c = comment(st, "PLAZA", p.id, st.existing(r.i("user_id")), r);
                return add(comment(st, c), "cnt_comment", st.countComments("PLAZA", p.id));
            }
            case "/plaza/comment/delete": {
                Comment c = st.comments.get(r.i("comment_id"));
                need(c != null && c.kind.equals("PLAZA"), "존재하지 않는 댓글입니다.");
                need(c.userId == r.i("user_id"), "본인이 쓴 댓글만 삭제할 수 있습니다.");
                st.comments.remove(c.id);
                return obj("cnt_comment", st.countComments("PLAZA", c.parentId));
            }
            case "/plaza/comment/list":
                return comments(st, "PLAZA", findPlaza(st, r.i("item_id")).id, r.i("last_id"), PAGE);
            case "/plaza/like_list":
                return likers(st, findPlaza(st, r.i("item_id")).likers, r);
            default:
                return null;
        }
    }

    /** First row of a moim or store page: the client asks page 0 first, then 2, 3... (pages 0 and 1 are both the first). */
    private static int offset(Req r) {
        return Math.max(r.i("page") - 1, 0) * MOIM_PAGE;
    }

    /** The caller, by `user_id` or `email`; null when logged out. */
    private static User viewer(Store st, Req r) {
        return r.i("user_id") > 0 ? st.user(r.i("user_id")) : st.userByEmail(r.s("email"));
    }

    private static <T> List<T> reversed(Iterable<T> values) {
        List<T> list = new ArrayList<>();
        for (T v : values) {
            list.add(0, v);
        }
        return list;
    }

    private static Say findSay(Store st, int id) {
        Say s = st.says.get(id);
        need(s != null, "존재하지 않는 소문입니다.");
        return s;
    }

    private static Moim findMoim(Store st, int id) {
        Moim m = st.moims.get(id);
        need(m != null, "존재하지 않는 모임입니다.");
        return m;
    }

    private static Place findPlace(Store st, int id) {
        Place p = st.places.get(id);
        need(p != null, "존재하지 않는 매장입니다.");
        return p;
    }

    private static PlazaItem findPlaza(Store st, int id) {
        PlazaItem p = st.plaza.get(id);
        need(p != null, "존재하지 않는 광장 글입니다.");
        return p;
    }

    private static Object postSay(Store st, Req r) {
        User u = st.session(r.s("email"), r.s("sess"));
        String body = r.s("say_body").trim();
        byte[] img = r.files.get("say_image");
        need(!body.isEmpty() || img != null, "내용을 입력해주세요.");
        st.spendHeart(u, 1);
        Say s = new Say();
        s.id = st.nextId();
        s.userId = u.id;
        s.body = body;
        s.itemId = r.i("item_id");
        s.img = img == null ? "" : st.upload(img);
        double[] pos = Users.pos(u);
        s.lat = pos[0];
        s.lng = pos[1];
        st.says.put(s.id, s);
        return say(st, s, u);
    }

    /** Says newest first below `last_id`, without blocked authors; only `authorId`'s when > 0. */
    private static JSONArray says(Store st, Req r, User me, int authorId) {
        int last = r.i("last_id");
        JSONArray out = new JSONArray();
        for (Say s : reversed(st.says.values())) {
            User a = st.user(s.userId);
            if ((last <= 0 || s.id < last) && (authorId <= 0 || s.userId == authorId) && a != null
                    && !st.blockedEither(me, a) && out.length() < PAGE) {
                out.put(say(st, s, me));
            }
        }
        return out;
    }

    static void removeSay(Store st, Say s) {
        st.says.remove(s.id);
        for (Comment c : new ArrayList<>(st.comments.values())) {
            if (c.kind.equals("SAY") && c.parentId == s.id) {
                st.comments.remove(c.id);
            }
        }
        for (PlazaItem p : new ArrayList<>(st.plaza.values())) {
            if (p.sayId == s.id) {
                st.plaza.remove(p.id);
            }
        }
    }

    private static Comment comment(Store st, String kind, int parentId, User me, Req r) {
        String body = r.s("comment_body").trim();
        need(!body.isEmpty(), "댓글 내용을 입력해주세요.");
        need(body.length() <= 500, "댓글은 500자까지 쓸 수 있습니다.");
        Comment c = new Comment();
        c.id = st.nextId();
        c.kind = kind;
        c.parentId = parentId;
        c.userId = me.id;
        c.body = body;
        c.lat = r.d("latitude");
        c.lng = r.d("longitude");
        st.comments.put(c.id, c);
        return c;
    }

    /** Comments newest first below `lastId`. */
    private static JSONArray comments(Store st, String kind, int parentId, int lastId, int size) {
        JSONArray out = new JSONArray();
        for (Comment c : reversed(st.comments.values())) {
            if (c.kind.equals(kind) && c.parentId == parentId && (lastId <= 0 || c.id < lastId) && out.length() < size) {
                out.put(comment(st, c));
            }
        }
        return out;
    }

    /** Users of a like or attendee list; `method=simple` gives the first few. */
    private static JSONArray likers(Store st, Iterable<Integer> ids, Req r) {
        JSONArray out = new JSONArray();
        for (int id : ids) {
            User u = st.user(id);
            if (u != null && (!r.s("method").equals("simple") || out.length() < SIMPLE)) {
                out.put(Users.user(st, u, null));
            }
        }
        return out;
    }

    private static Object writeMoim(Store st, Req r, int id) {
        User me = st.existing(r.i("user_id"));
        Moim m = id > 0 ? findMoim(st, id) : new Moim();
        need(id == 0 || m.userId == me.id, "모임을 만든 회원만 수정할 수 있습니다.");
        need(!r.s("title").trim().isEmpty(), "모임 이름을 입력해주세요.");
        need(r.s("content").length() <= 4000, "모임 내용은 4000자까지 쓸 수 있습니다.");
        int max = r.i("max_attendee");
        need(max >= 1 && max <= 20, "참석 인원은 1~20명으로 정해주세요.");
        need(max >= m.attendees.size(), "이미 참석한 인원보다 적게 정할 수 없습니다.");
        String meetAt = r.s("meet_at").trim();
        need(meetAt.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"), "모임 시간을 확인해주세요.");
        Place p = r.i("store_id") > 0 ? findPlace(st, r.i("store_id")) : null;
        if (p != null) {
            need(max <= p.maxAttend, "이 매장은 " + p.maxAttend + "명까지 모일 수 있습니다.");
            String time = meetAt.substring(11);
            need(time.compareTo(p.timeStart) >= 0 && time.compareTo(p.timeEnd) <= 0, "매장 이용 시간에만 모일 수 있습니다.");
            need(max <= seatsLeft(st, p, m), "매장에 남은 자리가 부족합니다.");
        }
        if (id == 0) {
            m.id = st.nextId();
            m.userId = me.id;
            m.itemId = r.i("item_id");
            m.attendees.add(me.id);
            st.moims.put(m.id, m);
        }
        m.title = r.s("title").trim();
        m.content = r.s("content");
        m.lat = r.d("latitude");
        m.lng = r.d("longitude");
        m.address = r.s("address").trim();
        String[] w = m.address.split("\\s+");
        m.town = p != null ? p.town : w.length > 1 ? w[0] + " " + w[1] : m.address;
        m.meetAt = meetAt;
        m.priceOrig = r.i("price_orig");
        m.priceDiscount = r.i("price_discount");
        m.maxAttendee = max;
        m.storeId = p == null ? 0 : p.id;
        for (int k = 0; k < 6; k++) {
            m.img[k] = r.s("img_" + (k + 1));
        }
        m.updatedAt = now();
        return obj("id", m.id);
    }

    /** A store's seats not yet taken by its moims still to come (other than `except`). */
    private static int seatsLeft(Store st, Place p, Moim except) {
        int left = p.seats;
        for (Moim m : st.moims.values()) {
            if (m != except && m.storeId == p.id && m.meetAt.compareTo(now()) > 0) {
                left -= m.maxAttendee;
            }
        }
        return Math.max(left, 0);
    }

    /** The plaza page of the latest date with entries on or before `date`, {} if there is none. */
    private static Object plazaPage(Store st, Req r) {
        TreeSet<String> dates = new TreeSet<>();
        for (PlazaItem p : st.plaza.values()) {
            dates.add(p.date);
        }
        String date = dates.floor(r.s("date").isEmpty() ? day(0) : r.s("date"));
        if (date == null) {
            return obj();
        }
        JSONArray items = new JSONArray();
        for (PlazaItem p : st.plaza.values()) {
            if (p.date.equals(date)) {
                items.put(plazaItem(st, p, st.user(r.i("user_id"))));
            }
        }
        return obj("date", date, "prev_date", dates.lower(date), "next_date", dates.higher(date), "items", items);
    }

    static JSONObject say(Store st, Say s, User me) {
        User a = st.user(s.userId);
        return obj("id", s.id, "user_id", s.userId, "usericon", a == null ? "" : a.img[0], "username", a == null ? "" : a.nickname,
                "img_src", s.img, "body", s.body, "latitude", s.lat, "longitude", s.lng, "cnt_like", s.likers.size(),
                "cnt_comment", st.countComments("SAY", s.id), "created_at", s.createdAt, "item_id", s.itemId,
                "liked", me != null && s.likers.contains(me.id) ? 1 : 0,
                "is_friend", me != null && a != null && friends(me, a) ? 1 : 0,
                "is_following", me != null && me.following.contains(s.userId) ? 1 : 0,
                "is_auction", s.itemId == 5 ? 1 : 0);
    }

    static JSONObject comment(Store st, Comment c) {
        User a = st.user(c.userId);
        return obj("id", c.id, c.kind.equals("SAY") ? "say_id" : c.kind.equals("MOIM") ? "moim_id" : "item_id", c.parentId,
                "user_id", c.userId, "body", c.body, "created_at", c.createdAt, "latitude", c.lat, "longitude", c.lng,
                "usericon", a == null ? "" : a.img[0], "username", a == null ? "" : a.nickname);
    }

    static JSONObject moim(Store st, Moim m, User me) {
        User a = st.user(m.userId);
        Place p = st.places.get(m.storeId);
        JSONObject o = obj("id", m.id, "user_id", m.userId, "user_name", a == null ? "" : a.nickname,
                "usericon", a == null ? "" : a.img[0], "title", m.title, "content", m.content,
                "latitude", m.lat, "longitude", m.lng, "town", m.town, "address", m.address, "meet_at", m.meetAt,
                "price_orig", m.priceOrig, "price_discount", m.priceDiscount, "cnt_attendee", m.attendees.size(),
                "max_attendee", m.maxAttendee, "cnt_comment", st.countComments("MOIM", m.id),
                "created_at", m.createdAt, "updated_at", m.updatedAt, "attended", me != null && m.attendees.contains(me.id),
                "store_id", m.storeId, "item_id", m.itemId, "discount", p == null ? 0 : p.discount);
        for (int k = 0; k < 6; k++) {
            add(o, "img_" + (k + 1), m.img[k]);
        }
        return o;
    }

    static JSONObject place(Store st, Place p) {
        JSONObject o = obj("id", p.id, "title", p.title, "town", p.town, "address", p.address, "latitude", p.lat,
                "longitude", p.lng, "seat", seatsLeft(st, p, null), "max_attend", p.maxAttend, "time_start", p.timeStart,
                "time_end", p.timeEnd, "discount", p.discount, "info", p.info);
        for (int k = 0; k < 6; k++) {
            add(o, "img" + (k + 1), p.img[k], "img_" + (k + 1), p.img[k]);
        }
        return o;
    }

    static JSONObject plazaItem(Store st, PlazaItem p, User me) {
        Object data = p.type.equals("SAY") ? say(st, st.says.get(p.sayId), me)
                : obj("title", p.title, "body", p.body, "img_src", p.img, "thumb_src", p.thumb, "plaza_title", p.section);
        return obj("id", p.id, "plaza_id", Integer.parseInt(p.date.replace("-", "")), "date", p.date, "data_type", p.type,
                "cnt_like", p.likers.size(), "cnt_comment", st.countComments("PLAZA", p.id),
                "is_liked", me != null && p.likers.contains(me.id), "data", data);
    }
}
