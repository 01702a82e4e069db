/*
 * Stands in for the app's backend (written for this project's tests and start command): its
 * in-memory state, the seed data, and the rules and JSON helpers that several areas share.
 * Tests read and set the public fields; hold the store's lock (synchronized (store)) while doing so.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {
    public static final String BASE = "http://203.0.113.10:31000";
    public static final int MAX_HEART = 5;
    static final long HEART_MS = 30 * 60 * 1000L;

    public static class User {
        public int id;
        public String email, password, nickname, sex, dob;
        public String job = "", text = "", phone = "", town1 = "", town2 = "", town3 = "";
        public String sess = "", cid = "", did = "", facebookId = "", facebookToken = "";
        public double townLat, townLng, lat, lng;
        public int hearts = MAX_HEART, coins;
        /** start of the running heart refill period, 0 when hearts are full */
        public long heartAt;
        /** img[0] is img1, the main avatar (img_src) */
        public final String[] img = {"", "", "", "", "", "", "", ""};
        public boolean active;
        public String lastActiveAt = "", locationAt = "", createdAt = now(), updatedAt = now();
        public final Set<Integer> following = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        /** profile visitors, latest first */
        public final List<Integer> visitors = new ArrayList<>();
        public int cntTotal, cntToday;
        public String visitDay = "";
    }

    public static class Say {
        public int id, userId, itemId;
        public String body, img = "", createdAt = now();
        public double lat, lng;
        public final Set<Integer> likers = new LinkedHashSet<>();
    }

    /** a comment on a say, a moim or a plaza item: kind SAY, MOIM or PLAZA */
    public static class Comment {
        public int id, parentId, userId;
        public String kind, body, createdAt = now();
        public double lat, lng;
    }

    public static class Moim {
        public int id, userId, storeId, itemId, priceOrig, priceDiscount, maxAttendee;
        public String title, content, address, town, meetAt, createdAt = now(), updatedAt = now();
        public double lat, lng;
        public final String[] img = {"", "", "", "", "", ""};
        public final List<Integer> attendees = new ArrayList<>();
    }

    /** a moim store (a venue that hosts moims) */
    public static class Place {
        public int id, seats, maxAttend, discount;
        public String title, town, address, timeStart, timeEnd, info;
        public double lat, lng;
        public final String[] img = {"", "", "", "", "", ""};
    }

    /** a plaza entry on the page of its date: type NOTICE, ARTICLE or SAY (then sayId) */
    public static class PlazaItem {
        public int id, sayId;
        public String date, type, title = "", body = "", img = "", thumb = "", section = "";
        public final Set<Integer> likers = new LinkedHashSet<>();
    }

    public static class Topic {
        public int id, userA, userB;
        public String name, lasttext = "", updatedAt = "";
        public final Set<Integer> unread = new LinkedHashSet<>(), closed = new LinkedHashSet<>(), cleared = new LinkedHashSet<>();
    }

    public static class Message {
        public int id, senderId, receiverId;
        public String topic, text, code, createdAt = now();
        public boolean read;
    }

    public static class Alarm {
        public int id, receiverId, senderId, targetId;
        public String type, body, createdAt = now();
        public boolean viewed, cleared;
        public final Set<Integer> senders = new LinkedHashSet<>();
    }

    public static class Report {
        public int id, userId, targetId;
        public String target, reason, createdAt = now();
    }

    public static class Item {
        public int id, category, priceCoin, priceHeart, amount, topBidder, days;
        public String code, type, method, title, desc, info, titleEn, descEn, infoEn;
        public boolean selling = true;
        /** reverse auction bids: user id to amount */
        public final Map<Integer, Integer> bids = new LinkedHashMap<>();
    }

    public static class Purchase {
        public int id, userId, itemId, amount;
        public String method, createdAt = now(), expireAt = "";
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Say> says = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    public final Map<Integer, Moim> moims = new LinkedHashMap<>();
    public final Map<Integer, Place> places = new LinkedHashMap<>();
    public final Map<Integer, PlazaItem> plaza = new LinkedHashMap<>();
    public final Map<String, Topic> topics = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<Integer, Alarm> alarms = new LinkedHashMap<>();
    public final List<Report> reports = new ArrayList<>();
    public final Map<Integer, Item> items = new LinkedHashMap<>();
    public final List<Purchase> purchases = new ArrayList<>();
    final Map<Integer, byte[]> uploads = new LinkedHashMap<>();
    /** pending coin-pack payments: payload to "userId sku" */
    public final Map<String, String> payments = new LinkedHashMap<>();
    /** information pages: name to {title, body} */
    final Map<String, String[]> pages = new LinkedHashMap<>();
    /** pushes waiting to be published: {cid, payload} */
    final List<String[]> outbox = new ArrayList<>();
    public String appVersion, firstLoginMessage;
    private int seq;

    public Store() {
        seed();
    }

    /** Clears all state back to the seed. */
    public synchronized void reset() {
        users.clear(); says.clear(); comments.clear(); moims.clear(); places.clear(); plaza.clear();
        topics.clear(); messages.clear(); alarms.clear(); reports.clear(); items.clear(); purchases.clear();
        uploads.clear(); payments.clear(); pages.clear(); outbox.clear();
        seq = 0;
        seed();
    }

    synchronized int nextId() {
        return ++seq;
    }

    // ---- test-facing helpers ----

    /** Creates an account in the default town (Seoul city hall) with full hearts and no coins. */
    public synchronized User createUser(String email, String password, String nickname, String sex, String dob) {
        User u = new User();
        u.id = nextId();
        u.email = email;
        u.password = password;
        u.nickname = nickname;
        u.sex = sex;
        u.dob = dob;
        u.town1 = "서울특별시";
        u.town2 = "중구";
        u.town3 = "태평로1가";
        u.townLat = 37.566534;
        u.townLng = 126.977971;
        users.put(u.id, u);
        return u;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    /** Stores image bytes and returns the absolute URL they are served at. */
    public synchronized String upload(byte[] bytes) {
        int n = nextId();
        uploads.put(n, bytes);
        return BASE + "/upload/" + n + ".jpg";
    }

    /** The bytes behind an upload URL or path, size suffixes (".200x200xCROP.jpg") ignored. */
    public synchronized byte[] uploaded(String url) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/upload/(\\d+)\\.jpg").matcher(url);
        return m.find() ? uploads.get(Integer.valueOf(m.group(1))) : null;
    }

    // ---- shared rules ----

    User session(String email, String sess) {
        User u = userByEmail(email);
        need(u != null && !u.sess.isEmpty() && u.sess.equals(sess), 2, "로그인 정보가 만료되었습니다. 다시 로그인해주세요.");
        return u;
    }

    User existing(int id) {
        User u = users.get(id);
        need(u != null, "존재하지 않는 회원입니다.");
        return u;
    }

    static String newSession() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    boolean blockedEither(User a, User b) {
        return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id));
    }

    static boolean friends(User a, User b) {
        return a.following.contains(b.id) && b.following.contains(a.id);
    }

    List<User> followers(User u) {
        List<User> list = new ArrayList<>();
        for (User f : users.values()) {
            if (f.following.contains(u.id)) {
                list.add(f);
            }
        }
        return list;
    }

    /** Adds the hearts refilled since the running period started (one per 30 minutes). */
    void regen(User u) {
        long t = System.currentTimeMillis();
        while (u.hearts < MAX_HEART && u.heartAt > 0 && t >= u.heartAt + HEART_MS) {
            u.hearts++;
            u.heartAt += HEART_MS;
        }
        if (u.hearts >= MAX_HEART) {
            u.heartAt = 0;
        } else if (u.heartAt == 0) {
            u.heartAt = t;
        }
    }

    String nextHeart(User u) {
        return u.hearts < MAX_HEART && u.heartAt > 0 ? fmt(u.heartAt + HEART_MS) : "";
    }

    void spendHeart(User u, int n) {
        regen(u);
        need(u.hearts >= n, 3, "하트가 부족합니다.");
        if (u.hearts >= MAX_HEART) {
            u.heartAt = System.currentTimeMillis();
        }
        u.hearts -= n;
    }

    /** The current top bidder of the profile-spotlight auction (item 4), 0 if none. */
    int spotlight() {
        Item i = items.get(4);
        return i == null ? 0 : i.topBidder;
    }

    /**
     * Records an alarm for `to` (one row per receiver, type and target, counting its senders) and
     * pushes it to the receiver's device.
     */
    void alarm(User to, String type, User from, int targetId, String body) {
        if (to == null || to.id == from.id) {
            return;
        }
        Alarm a = null;
        for (Alarm x : alarms.values()) {
            if (x.receiverId == to.id && x.type.equals(type) && x.targetId == targetId) {
                a = x;
            }
        }
        if (a == null) {
            a = new Alarm();
            a.id = nextId();
            a.receiverId = to.id;
            a.type = type;
            a.targetId = targetId;
        }
        alarms.remove(a.id);
        alarms.put(a.id, a);
        a.senderId = from.id;
        a.senders.add(from.id);
        a.body = body;
        a.viewed = false;
        a.cleared = false;
        a.createdAt = now();
        boolean say = type.startsWith("SAY_");
        JSONObject p = Users.alarm(this, a);
        add(p, "type", say ? "SAY" : "USER", "target", say ? type.substring(4) : type);
        push(to, p);
    }

    void push(User to, JSONObject payload) {
        if (to != null && !to.cid.isEmpty()) {
            outbox.add(new String[] {to.cid, payload.toString()});
        }
    }

    synchronized List<String[]> drainOutbox() {
        List<String[]> list = new ArrayList<>(outbox);
        outbox.clear();
        return list;
    }

    /** Deletes an account with its edges, posts and chats. */
    void removeUser(User u) {
        users.remove(u.id);
        for (User o : users.values()) {
            o.following.remove(u.id);
            o.blocked.remove(u.id);
            o.visitors.remove(Integer.valueOf(u.id));
        }
        for (Say s : new ArrayList<>(says.values())) {
            s.likers.remove(u.id);
            if (s.userId == u.id) {
                Posts.removeSay(this, s);
            }
        }
        for (Moim m : new ArrayList<>(moims.values())) {
            m.attendees.remove(Integer.valueOf(u.id));
            if (m.userId == u.id) {
                moims.remove(m.id);
            }
        }
        for (Comment c : new ArrayList<>(comments.values())) {
            if (c.userId == u.id) {
                comments.remove(c.id);
            }
        }
        for (Topic t : new ArrayList<>(topics.values())) {
            if (t.userA == u.id || t.userB == u.id) {
                topics.remove(t.name);
            }
        }
    }

    int countComments(String kind, int parentId) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.kind.equals(kind) && c.parentId == parentId) {
                n++;
            }
        }
        return n;
    }

    // ---- JSON and time helpers ----

    /** A JSON object from key/value pairs; null values become "" (the client reads "null" otherwise). */
    static JSONObject obj(Object... kv) {
        return add(new JSONObject(), kv);
    }

    static JSONObject add(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static void need(boolean ok, String msg) {
        need(ok, 1, msg);
    }

    static void need(boolean ok, int code, String msg) {
        if (!ok) {
            throw new ReplacementServer.Fail(code, msg);
        }
    }

    static String fmt(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static String now() {
        return fmt(System.currentTimeMillis());
    }

    /** yyyy-MM-dd of today plus `offset` days */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    // ---- seed data ----

    private void seed() {
        appVersion = "1.0";
        firstLoginMessage = "동네몬에 오신 것을 환영합니다! 가입 축하 하트 5개를 드렸어요.";

        item(1, "BUY", "COIN", 30, 0, 30, "나를 본 사람", "최근 내 프로필을 본 회원 목록을 볼 수 있습니다.", "30일 동안 사용할 수 있습니다.",
                "Who viewed me", "See the members who viewed your profile.", "Valid for 30 days.");
        item(2, "BUY", "COIN", 20, 0, 7, "실버 배지", "프로필에 실버 배지를 답니다.", "7일 동안 사용할 수 있습니다.",
                "Silver badge", "A silver badge for your profile.", "Valid for 7 days.");
        item(3, "BUY", "HEART", 0, 3, 7, "하트 배지", "프로필에 하트 배지를 답니다.", "7일 동안 사용할 수 있습니다.",
                "Heart badge", "A heart badge for your profile.", "Valid for 7 days.");
        item(4, "AUCTION", "COIN", 0, 0, 1, "오늘의 주인공", "최고 금액을 건 회원이 로비에 주인공으로 표시됩니다.", "오늘 자정에 마감됩니다.",
                "Star of the day", "The top bidder is the lobby's star.", "Closes at midnight.");
        item(5, "AUCTION", "COIN", 0, 0, 1, "광장에 한마디", "최고 금액을 건 회원의 소문이 광장에 실립니다.", "오늘 자정에 마감됩니다.",
                "Say on the plaza", "The top bidder's say goes on the plaza.", "Closes at midnight.");
        item(6, "BUY", "BOTH", 10, 1, 7, "골드 배지", "프로필에 골드 배지를 답니다.", "7일 동안 사용할 수 있습니다.",
                "Gold badge", "A gold badge for your profile.", "Valid for 7 days.");
        item(7, "AUCTION2", "COIN", 0, 0, 1, "추천 모임 만들기", "가장 적은 골드를 건 회원의 모임이 추천 모임에 실립니다.", "오늘 자정에 마감됩니다.",
                "Featured moim", "The lowest bidders' moims are featured.", "Closes at midnight.");
        item(8, "BUY", "COIN", 10, 0, 0, "하트 충전", "하트를 가득 채웁니다.", "바로 적용됩니다.",
                "Heart refill", "Fills your hearts.", "Applied at once.");
        items.get(4).amount = 10;
        items.get(5).amount = 10;
        items.get(7).amount = 10;

        place("카페 골목", "서울특별시 중구", "서울특별시 중구 세종대로 110", 37.5663, 126.9779, 30, 10, "10:00:00", "22:00:00", 10,
                "넓은 테이블과 조용한 2층 공간이 있는 카페입니다.");
        place("보드게임 라운지", "서울특별시 마포구", "서울특별시 마포구 양화로 160", 37.5572, 126.9245, 24, 8, "12:00:00", "23:00:00", 20,
                "보드게임 300종을 갖춘 라운지입니다.");
        place("한강 자전거 대여소", "서울특별시 영등포구", "서울특별시 영등포구 여의동로 330", 37.5284, 126.9326, 40, 20, "09:00:00", "20:00:00", 0,
                "자전거 모임을 위한 대여소입니다.");

        plazaItem(0, "NOTICE", "", "동네몬 광장이 열렸습니다", "매일 새로운 동네 소식과 공지가 광장에 올라옵니다.");
        plazaItem(0, "ARTICLE", "topic", "오늘의 동네 이야기", "우리 동네에서 가장 맛있는 떡볶이집은 어디인가요?");
        plazaItem(-1, "ARTICLE", "news", "주말 벼룩시장 소식", "이번 주말 구청 앞 광장에서 벼룩시장이 열립니다.");
        plazaItem(-1, "ARTICLE", "people", "동네 사람들", "30년째 같은 자리를 지키는 동네 세탁소 사장님을 만났습니다.");
        plazaItem(-2, "NOTICE", "", "하트 충전 안내", "하트는 30분마다 1개씩, 최대 5개까지 채워집니다.");
        plazaItem(-2, "ARTICLE", "topic", "산책하기 좋은 길", "여러분이 즐겨 걷는 동네 산책길을 알려주세요.");

        pages.put("faq", new String[] {"자주 묻는 질문", "<h3>하트는 어떻게 채워지나요?</h3><p>30분마다 1개씩, 최대 5개까지 채워집니다.</p>"
                + "<h3>소문은 어떻게 쓰나요?</h3><p>소문 쓰기에는 하트 1개가 필요합니다.</p>"});
        pages.put("tou", new String[] {"이용약관", "<p>이 약관은 동네 기반 모임 서비스의 이용 조건을 정합니다.</p>"});
        pages.put("privacy", new String[] {"개인정보 처리방침", "<p>회원의 이메일, 닉네임, 생년월일, 성별과 위치는 서비스 제공에만 쓰입니다.</p>"});
        pages.put("lbs", new String[] {"위치기반서비스 이용약관", "<p>회원의 위치는 가까운 이웃과 모임을 보여주는 데에만 쓰입니다.</p>"});
    }

    private void item(int id, String method, String type, int coin, int heart, int days, String title, String desc, String info,
                      String titleEn, String descEn, String infoEn) {
        Item i = new Item();
        i.id = id;
        i.category = method.equals("BUY") ? 1 : 2;
        i.code = "ITEM_" + id;
        i.method = method;
        i.type = type;
        i.priceCoin = coin;
        i.priceHeart = heart;
        i.days = days;
        i.title = title;
        i.desc = desc;
        i.info = info;
        i.titleEn = titleEn;
        i.descEn = descEn;
        i.infoEn = infoEn;
        items.put(id, i);
    }

    private void place(String title, String town, String address, double lat, double lng, int seats, int maxAttend,
                       String start, String end, int discount, String info) {
        Place p = new Place();
        p.id = nextId();
        p.title = title;
        p.town = town;
        p.address = address;
        p.lat = lat;
        p.lng = lng;
        p.seats = seats;
        p.maxAttend = maxAttend;
        p.timeStart = start;
        p.timeEnd = end;
        p.discount = discount;
        p.info = info;
        places.put(p.id, p);
    }

    PlazaItem plazaItem(int dayOffset, String type, String section, String title, String body) {
        PlazaItem p = new PlazaItem();
        p.id = nextId();
        p.date = day(dayOffset);
        p.type = type;
        p.section = section;
        p.title = title;
        p.body = body;
        plaza.put(p.id, p);
        return p;
    }
}
