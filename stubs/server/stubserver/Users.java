/*
 * Stands in for the app's backend (written for this project's tests and start command): accounts
 * and sessions, locations and the lobby, profiles, follows and blocks, alarms and counters.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import stubserver.ReplacementServer.Req;
import stubserver.Store.Alarm;
import stubserver.Store.Say;
import stubserver.Store.Topic;
import stubserver.Store.User;

import static stubserver.Store.add;
import static stubserver.Store.day;
import static stubserver.Store.friends;
import static stubserver.Store.need;
import static stubserver.Store.now;
import static stubserver.Store.obj;

class Users {
    private static final int LOBBY_PAGE = 30;

    static Object route(Store st, String path, Req r) {
        switch (path) {
            case "/user/check_email":
                return obj("canUse", r.s("email").contains("@") && st.userByEmail(r.s("email")) == null ? 1 : 0);
            case "/user/join":
                return join(st, r);
            case "/user/login": {
                User u = st.userByEmail(r.s("email"));
                need(u != null && u.password.equals(r.s("password")), "이메일 또는 비밀번호가 일치하지 않습니다.");
                u.sess = Store.newSession();
                return login(st, u, r);
            }
            case "/user/autologin":
                return login(st, st.session(r.s("email"), r.s("sess")), r);
            case "/user/location/update": {
                User u = st.session(r.s("email"), r.s("sess"));
                u.lat = r.d("latitude");
                u.lng = r.d("longitude");
                u.locationAt = now();
                return obj();
            }
            case "/auth/leave": {
                User u = st.existing(r.i("user_id"));
                need(u.password.equals(r.s("user_pw")), "비밀번호가 일치하지 않습니다.");
                st.removeUser(u);
                return obj();
            }
            case "/auth/facebook/connect":
            case "/auth/facebook/disconnect": {
                User u = st.existing(r.i("user_id"));
                boolean on = path.endsWith("/connect");
                u.facebookId = on ? r.s("facebook_id") : "";
                u.facebookToken = on ? r.s("facebook_token") : "";
                return obj();
            }
            case "/auth/facebook/login": {
                User u = null;
                for (User x : st.users.values()) {
                    if (!x.facebookId.isEmpty() && x.facebookId.equals(r.s("facebook_id"))) {
                        u = x;
                    }
                }
                need(u != null, "페이스북과 연결된 계정이 없습니다.");
                u.sess = Store.newSession();
                return login(st, u, r);
            }
            case "/user/lobby":
                return lobby(st, r);
            case "/user/get": {
                User u = st.existing(r.i("id"));
                return user(st, u, st.user(r.i("user_id")));
            }
            case "/user/profile":
                return profile(st, r);
            case "/user/hasFollower": {
                User me = st.user(r.i("follower_id"));
                return obj("result", me != null && me.following.contains(r.i("id")));
            }
            case "/user/is_blocked": {
                User me = st.user(r.i("user_id"));
                return obj("result", me != null && me.blocked.contains(r.i("id")));
            }
            case "/user/get_latest_say": {
                Say last = null;
                for (Say s : st.says.values()) {
                    if (s.userId == r.i("user_id")) {
                        last = s;
                    }
                }
                need(last != null, "작성한 소문이 없습니다.");
                return Posts.say(st, last, st.user(r.i("user_id")));
            }
            case "/user/save":
                return save(st, r);
            case "/user/change_password": {
                User u = st.existing(r.i("user_id"));
                need(u.password.equals(r.s("pw_current")), "현재 비밀번호가 일치하지 않습니다.");
                need(r.s("pw_new").length() >= 4, "새 비밀번호는 4자 이상 입력해주세요.");
                need(r.s("pw_new").equals(r.s("pw_confirm")), "새 비밀번호가 일치하지 않습니다.");
                u.password = r.s("pw_new");
                return obj();
            }
            case "/user/find_password": {
                need(!r.s("email").trim().isEmpty(), 1, "이메일을 입력해주세요.");
                User u = st.userByEmail(r.s("email"));
                need(u != null, 2, "가입되지 않은 이메일입니다.");
                // the new password would be mailed; it is kept on the account
                u.password = UUID.randomUUID().toString().substring(0, 8);
                return obj();
            }
            case "/user/follow":
                return follow(st, r);
            case "/user/unfollow": {
                User me = st.existing(r.i("user_id"));
                need(me.following.remove(r.i("follow_id")), "팔로우하지 않은 회원입니다.");
                return obj("is_friend", false);
            }
            case "/user/listFollowing":
            case "/user/listFollower":
            case "/user/listFriend":
            case "/user/listTracking": {
                User me = st.existing(r.i("id"));
                return rows(me, people(st, me, path.substring(10)));
            }
            case "/user/listNavUser": {
                User me = st.existing(r.i("id"));
                return obj("following", rows(me, people(st, me, "Following")), "follower", rows(me, people(st, me, "Follower")),
                        "friend", rows(me, people(st, me, "Friend")));
            }
            case "/user/block":
            case "/user/unblock": {
                User me = st.existing(r.i("user_id"));
                User other = st.existing(r.i("block_id"));
                need(me != other, "자신을 차단할 수 없습니다.");
                if (path.equals("/user/block")) {
                    me.blocked.add(other.id);
                } else {
                    me.blocked.remove(other.id);
                }
                return obj();
            }
            case "/user/listBlock": {
                JSONArray list = new JSONArray();
                for (int id : st.existing(r.i("user_id")).blocked) {
                    User u = st.user(id);
                    list.put(obj("id", u.id, "nickname", u.nickname, "img_src", u.img[0]));
                }
                return list;
            }
            case "/user/update_user_active": {
                User u = st.existing(r.i("user_id"));
                u.active = true;
                u.lastActiveAt = now();
                st.regen(u);
                return obj("cnt_heart", u.hearts, "cnt_coin", u.coins, "nextheart_at", st.nextHeart(u));
            }
            case "/user/update_user_inactive":
                st.existing(r.i("user_id")).active = false;
                return obj();
            case "/user/get_alarm_cnt":
                return counts(st, st.existing(r.i("user_id")));
            case "/user/clear_user_cnt":
            case "/user/clear_msg_cnt":
            case "/user/clear_alarm_cnt":
                return clear(st, st.existing(r.i("user_id")), path.substring(12, path.length() - 4));
            case "/alarm/list": {
                int id = r.has("id") ? r.i("id") : r.i("user_id");
                String group = r.s("type").isEmpty() ? "ALARM" : r.s("type").toUpperCase();
                List<Alarm> list = new ArrayList<>();
                for (Alarm a : st.alarms.values()) {
                    if (a.receiverId == id && group(a).equals(group)) {
                        list.add(0, a);
                    }
                }
                JSONArray out = new JSONArray();
                for (Alarm a : list) {
                    out.put(alarm(st, a));
                }
                return out;
            }
            case "/alarm/read": {
                Alarm a = st.alarms.get(r.i("alarm_id"));
                need(a != null, "존재하지 않는 알림입니다.");
                a.viewed = true;
                return obj();
            }
            default:
                return null;
        }
    }

    private static Object join(Store st, Req r) {
        String email = r.s("email").trim();
        need(email.contains("@"), "1,이메일 주소를 확인해주세요.");
        need(st.userByEmail(email) == null, "1,이미 가입된 이메일입니다.");
        need(r.s("password").length() >= 4, "1,비밀번호는 4자 이상 입력해주세요.");
        need(r.s("password").equals(r.s("password_confirm")), "1,비밀번호가 일치하지 않습니다.");
        String nick = r.s("nickname").trim();
        need(nick.length() >= 2 && nick.length() <= 16, "2,닉네임은 2~16자로 입력해주세요.");
        for (User u : st.users.values()) {
            need(!u.nickname.equals(nick), "2,이미 사용중인 닉네임입니다.");
        }
        need(r.s("dob").matches("\\d{4}-\\d{2}-\\d{2}"), "2,생년월일을 확인해주세요.");
        need(r.s("sex").equals("male") || r.s("sex").equals("female"), "2,성별을 선택해주세요.");
        String town = r.s("town").trim();
        need(!town.isEmpty() && r.d("latitude") > 0 && r.d("longitude") > 0, "3,동네를 선택해주세요.");
        User u = st.createUser(email, r.s("password"), nick, r.s("sex"), r.s("dob"));
        // town1..3 from the picked town, completed from the address when the town is a single name
        String[] t = town.split("\\s+");
        String[] w = (t.length >= 3 ? town : r.s("address").trim() + " " + town).trim().split("\\s+");
        u.town1 = w.length > 2 ? w[0] : "";
        u.town2 = w.length > 2 ? w[1] : "";
        u.town3 = t[t.length - 1];
        u.townLat = r.d("latitude");
        u.townLng = r.d("longitude");
        return obj("id", u.id);
    }

    private static Object login(Store st, User u, Req r) {
        u.cid = r.s("cid").equals("null") ? "" : r.s("cid");
        u.did = r.s("did").equals("null") ? "" : r.s("did");
        u.active = true;
        u.lastActiveAt = now();
        st.regen(u);
        return add(user(st, u, u), "sess", u.sess);
    }

    /** The users nearest to the given position, `skip` rows in. */
    private static Object lobby(Store st, Req r) {
        final User me = r.s("email").isEmpty() ? null : st.userByEmail(r.s("email"));
        final double lat = r.d("latitude") > 0 ? r.d("latitude") : me != null ? pos(me)[0] : 37.566534;
        final double lng = r.d("longitude") > 0 ? r.d("longitude") : me != null ? pos(me)[1] : 126.977971;
        List<User> list = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u != me && !st.blockedEither(me, u)) {
                list.add(u);
            }
        }
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return Double.compare(distance(pos(a), lat, lng), distance(pos(b), lat, lng));
            }
        });
        JSONArray out = new JSONArray();
        for (int i = Math.max(r.i("skip"), 0); i < list.size() && out.length() < LOBBY_PAGE; i++) {
            User u = list.get(i);
            out.put(add(user(st, u, me), "distance", Math.round(distance(pos(u), lat, lng))));
        }
        return out;
    }

    /** current position if known, else the town's */
    static double[] pos(User u) {
        return u.lat > 0 && u.lng > 0 ? new double[] {u.lat, u.lng} : new double[] {u.townLat, u.townLng};
    }

    /** metres, flat-earth approximation */
    static double distance(double[] a, double lat, double lng) {
        double dy = (a[0] - lat) * 111320;
        double dx = (a[1] - lng) * 111320 * Math.cos(Math.toRadians(lat));
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static Object profile(Store st, Req r) {
        User u = st.existing(r.i("profile_id"));
        User me = st.user(r.i("user_id"));
        if (me != null && me != u) {
            String today = day(0);
            if (!today.equals(u.visitDay)) {
                u.visitDay = today;
                u.cntToday = 0;
            }
            u.cntToday++;
            u.cntTotal++;
            u.visitors.remove(Integer.valueOf(me.id));
            u.visitors.add(0, me.id);
        }
        return user(st, u, me);
    }

    private static Object save(Store st, Req r) {
        User u = st.existing(r.i("id"));
        if (r.has("dob")) {
            u.dob = r.s("dob");
        }
        if (r.has("job")) {
            u.job = r.s("job");
        }
        if (r.has("text")) {
            u.text = r.s("text");
        }
        for (int k = 0; k < 8; k++) {
            if (r.has("img" + (k + 1))) {
                u.img[k] = r.s("img" + (k + 1));
            }
        }
        u.updatedAt = now();
        return obj();
    }

    private static Object follow(Store st, Req r) {
        User me = st.existing(r.i("user_id"));
        User other = st.existing(r.i("follow_id"));
        need(me != other, "자신을 팔로우할 수 없습니다.");
        need(!st.blockedEither(me, other), "팔로우할 수 없는 회원입니다.");
        if (me.following.add(other.id)) {
            boolean mutual = friends(me, other);
            st.alarm(other, mutual ? "FRIEND" : "FOLLOW", me, me.id,
                    me.nickname + (mutual ? "님과 친구가 되었습니다." : "님이 회원님을 팔로우합니다."));
        }
        return obj("is_friend", friends(me, other));
    }

    /** Following, Follower, Friend or Tracking (profile visitors) of `me` */
    private static List<User> people(Store st, User me, String kind) {
        List<User> list = new ArrayList<>();
        if (kind.equals("Follower")) {
            list.addAll(st.followers(me));
        } else {
            for (int id : kind.equals("Tracking") ? me.visitors : new ArrayList<>(me.following)) {
                User u = st.user(id);
                if (u != null && (!kind.equals("Friend") || friends(me, u))) {
                    list.add(u);
                }
            }
        }
        return list;
    }

    private static JSONArray rows(User me, List<User> list) {
        JSONArray out = new JSONArray();
        for (User u : list) {
            out.put(obj("receiver_id", u.id, "nickname", u.nickname, "img_src", u.img[0],
                    "followed", me.following.contains(u.id) ? 1 : 0));
        }
        return out;
    }

    /** USER for follow alarms, ALARM for the say alarms */
    private static String group(Alarm a) {
        return a.type.startsWith("SAY_") ? "ALARM" : "USER";
    }

    private static JSONObject counts(Store st, User u) {
        int user = 0, alarm = 0, msg = 0;
        for (Alarm a : st.alarms.values()) {
            if (a.receiverId == u.id && !a.viewed && !a.cleared) {
                if (group(a).equals("USER")) {
                    user++;
                } else {
                    alarm++;
                }
            }
        }
        for (Topic t : st.topics.values()) {
            if (t.unread.contains(u.id) && !t.closed.contains(u.id) && !t.cleared.contains(u.id)) {
                msg++;
            }
        }
        return obj("cnt_user", user, "cnt_msg", msg, "cnt_alarm", alarm);
    }

    /** Clears one counter (user, msg or alarm), leaving what is unread as it is, and answers the counts left. */
    private static Object clear(Store st, User u, String which) {
        for (Alarm a : st.alarms.values()) {
            if (a.receiverId == u.id && group(a).equalsIgnoreCase(which)) {
                a.cleared = true;
            }
        }
        if (which.equals("msg")) {
            for (Topic t : st.topics.values()) {
                t.cleared.add(u.id);
            }
        }
        return counts(st, u);
    }

    /** A user as the client's User model reads it, with the flags seen by `me` (may be null). */
    static JSONObject user(Store st, User u, User me) {
        JSONObject o = obj("id", u.id, "user_id", u.id, "nickname", u.nickname, "email", u.email, "phone", u.phone,
                "img_src", u.img[0], "sex", u.sex, "dob", u.dob, "text", u.text, "job", u.job,
                "cnt_heart", u.hearts, "cnt_coin", u.coins, "nextheart_at", st.nextHeart(u),
                "cnt_following", u.following.size(), "cnt_follower", st.followers(u).size(),
                "cnt_today", day(0).equals(u.visitDay) ? u.cntToday : 0, "cnt_total", u.cntTotal,
                "town1", u.town1, "town2", u.town2, "town3", u.town3, "town_latitude", u.townLat, "town_longitude", u.townLng,
                "latitude", u.lat, "longitude", u.lng, "created_at", u.createdAt, "updated_at", u.updatedAt,
                "location_at", u.locationAt, "lastactive_at", u.lastActiveAt, "is_active", u.active ? 1 : 0,
                "facebook_id", u.facebookId,
                "is_blocked", me != null && me.blocked.contains(u.id) ? 1 : 0,
                "is_following", me != null && me.following.contains(u.id) ? 1 : 0,
                "is_friend", me != null && friends(me, u) ? 1 : 0,
                "is_auction", st.spotlight() == u.id ? 1 : 0);
        for (int k = 0; k < 8; k++) {
            add(o, "img" + (k + 1), u.img[k]);
        }
        return o;
    }

    static JSONObject alarm(Store st, Alarm a) {
        User from = st.user(a.senderId);
        User to = st.user(a.receiverId);
        return obj("id", a.id, "type", a.type, "img_src", from == null ? "" : from.img[0], "target_id", a.targetId,
                "sender_id", a.senderId, "sender_name", from == null ? "" : from.nickname, "receiver_id", a.receiverId,
                "count", a.senders.size(), "body", a.body, "created_at", a.createdAt, "is_viewed", a.viewed ? 1 : 0,
                "data", obj("is_following", from != null && to != null && to.following.contains(from.id)));
    }
}
