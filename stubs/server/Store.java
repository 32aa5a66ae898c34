/*
 * Stand-in for the app's server (part of the in-process replacement in this package): the
 * in-memory state — accounts, sessions, photos and albums, messages, geo chats, likes, views,
 * gifts, events and the long-poll queues — and the JSON shapes the app's parsers read.
 * Everything here is guarded by the Store's own monitor (ApiServer calls in under it).
 * Public fields and methods not used by ApiServer are hooks for tests.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    /** When true every API request answers errno 1000 (server maintenance). */
    public volatile boolean maintenance;
    /** Failed logins for one login after which a captcha is asked for. */
    public int captchaAfterFailures = 3;
    /** New dialogs a user may open within an hour before sending a message needs a captcha. */
    public int dialogsBeforeCaptcha = 5;
    /** When set, every API reply carries it as "warn" (the app shows it as a toast). */
    public volatile String warning;
    /** When true, registration asks for a captcha (errno 16) like a login does after failures. */
    public boolean captchaOnRegistration;
    /** New dialogs a user without premium may open a day; more need premium (errno 8) or an ad. */
    public int freeDialogsPerDay = 10;
    /** How long a long poll is held when there is nothing to send, in milliseconds. */
    public long pollHoldMillis = 8000;

    String base = "http://api.zendavex.ru:" + ApiServer.DEFAULT_PORT;

    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Account> pollKeys = new HashMap<>();
    final Map<Integer, Photo> photos = new HashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<Long, GeoChat> geoChats = new LinkedHashMap<>();
    final Map<String, Like> likes = new HashMap<>();
    final List<View> views = new ArrayList<>();
    final List<JSONObject> gallery = new ArrayList<>();
    final Map<String, String> captchas = new HashMap<>();
    /** Registrations (e-mail, or the session of a social one) whose captcha was answered. */
    final Set<String> captchaPassed = new HashSet<>();
    final Map<String, Integer> failedLogins = new HashMap<>();
    final Map<Integer, String> reminderCodes = new HashMap<>();
    final Set<Integer> reminderChecked = new HashSet<>();
    final Map<Integer, String> liveCodes = new HashMap<>();
    final Map<Integer, String> livePhones = new HashMap<>();
    /**
     * What the social networks know: "osys:user_id" (osys 3 VK, 4 Facebook, 5 Mail.ru, 6 OK; the
     * access token when no user id is sent) to the profile a-userinfo hands on (name, pol,
     * looksex, bday, bmonth, byear, foto, email). Unknown identities get a plain one.
     */
    public final Map<String, JSONObject> socialProfiles = new HashMap<>();
    final Map<String, Account> socialLinks = new HashMap<>();
    final Set<String> validPurchaseTokens = new HashSet<>();
    final Map<Integer, Object[]> pendingTrends = new HashMap<>();
    /** Everything the app reported that the server only records (notifies, statistics, votes, complaints). */
    public final List<JSONObject> reports = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    final String secret = token();
    private int nextAccountId = 1000;
    private int nextPhotoId = 1;
    private int nextAlbumId = 100;
    private long nextId = 1;
    private long seq;

    // ---------------------------------------------------------------- data

    public static class Account {
        public final int id;
        /** Public login, short enough for the app's 17-byte uid; e-mail accounts also sign in by e-mail. */
        public final String login;
        public String email;
        public String password;
        public String name;
        public int sex = 1;
        public int lookFor = 3;
        public int purpose;
        public String birth = "1.1.1990";
        public int country, region, city;
        public String status = "";
        public boolean elite;
        public long eliteUntil;
        public int karma = 25;
        public int freeKarma = 0;
        public int balance;
        public String phone;
        public boolean live;
        public boolean invisible;
        public int mapX, mapY;
        public int avatarPhotoId;
        public String geoAvatar = "";
        public boolean geoAvatarModeration;
        public boolean deleted;
        public long lastSeen;
        public int campaignAnswer = -1;
        public String pushToken;
        public int likeNew, lookNew, mutualNew;
        public final JSONObject settings = new JSONObject();
        public final Map<String, Map<String, String>> blocks = new LinkedHashMap<>();
        public final Set<Integer> stickerSets = new HashSet<>();
        public final List<Album> albums = new ArrayList<>();
        public final Map<Integer, Contact> contacts = new HashMap<>();
        public final List<JSONObject> events = new ArrayList<>();
        public final List<JSONObject> gifts = new ArrayList<>();
        final LinkedList<Object[]> updates = new LinkedList<>();
        final List<Long> dialogsOpened = new ArrayList<>();

        Account(int id, String login) {
            this.id = id;
            this.login = login;
        }
    }

    public static class Session {
        public final String id;
        public Account account;
        /** A social identity ("osys:user") not yet linked to an account. */
        public String social;
        String pollKey;

        Session(String id) {
            this.id = id;
        }
    }

    public static class Photo {
        public final int id;
        public final Account owner;
        /** 0 main album, > 0 a user album, < 0 a system album (-6 is the geo-chat avatar album). */
        public int album;
        public String name;
        public int intim;
        /** 0 visible, 1 on moderation, 2 hidden. */
        public int state;
        public byte[] bytes;

        Photo(int id, Account owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    public static class Album {
        public final int id;
        public String name;
        public int intim;
        /** CRC32 of the album password, as AccountService.getAlbumPass sends it; null when open. */
        public String passCRC;
        public int coverId = -1;

        Album(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Contact {
        /** 0 plain, 2 favourite, 3 blocked, 4 deleted. */
        public int fid;
        public long deletedBefore;
    }

    public static class Message {
        public long id;
        public Account from, to;
        public long time;
        public String text;
        public JSONArray attach = new JSONArray();
        public boolean read;
        /** Held back because the recipient blocked the sender. */
        public boolean restricted;
    }

    public static class GeoChat {
        public final long id;
        public String title;
        public final Account owner;
        public int color = 1, background = 1, coverPhoto, avatarPhoto;
        public boolean avatarModeration;
        public int sexSearch, minAge, maxAge;
        public int mapX, mapY;
        public boolean active = true;
        public int origin = 1;
        public final Map<Integer, Member> members = new LinkedHashMap<>();
        public final Set<Integer> bans = new HashSet<>();
        public final Set<Integer> invited = new HashSet<>();
        public final List<GeoMessage> messages = new ArrayList<>();
        int nextMemberId = 2;

        GeoChat(long id, String title, Account owner) {
            this.id = id;
            this.title = title;
            this.owner = owner;
        }
    }

    public static class Member {
        public final long userId;
        public boolean moderator, subscribed;
        public long lastRead;
        public final Set<Integer> complaints = new HashSet<>();
        public final Set<Integer> datingFrom = new HashSet<>();

        Member(long userId) {
            this.userId = userId;
        }
    }

    public static class GeoMessage {
        public long id, userId, userIdTo, time;
        public Account from;
        public String text;
        public JSONArray attach = new JSONArray();
        public boolean blamed;
    }

    static class Like {
        int value;
        long time;
        int photoId;
    }

    static class View {
        Account viewer, target;
        long time;
    }

    // ---------------------------------------------------------------- helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    long newId() {
        return nextId++;
    }

    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    String code() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    /** A JSON object from name/value pairs; a null value leaves the name out. */
    static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    o.put((String) pairs[i], pairs[i + 1]);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static void put(JSONObject o, String name, Object value) {
        try {
            o.put(name, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String photoUrl(int photoId) {
        return photoId == 0 ? "" : base + "/img/@" + photoId + ".jpg";
    }

    // ---------------------------------------------------------------- accounts and sessions

    /** Test hook: an e-mail account with a location, as registration makes it. */
    public synchronized Account createAccount(String email, String password, String name, int sex, String birth) {
        Account a = newAccount();
        a.email = email;
        a.password = password;
        a.name = name;
        a.sex = sex;
        a.lookFor = sex == 1 ? 2 : 1;
        a.birth = birth;
        a.country = 3159;
        a.region = 4312;
        a.city = 4400;
        return a;
    }

    Account newAccount() {
        int id = nextAccountId++;
        Account a = new Account(id, "u" + id);
        a.stickerSets.add(Catalog.FREE_STICKER_SET);
        put(a.settings, "keeponline", 0);
        put(a.settings, "pushbegin", 0);
        put(a.settings, "pushend", 24);
        put(a.settings, "pushnotify", 0xff);
        put(a.settings, "pushsound", 0xff);
        put(a.settings, "emailnotify", 0);
        put(a.settings, "emailscribe", 0);
        accounts.put(id, a);
        return a;
    }

    /** An account by public login or sign-in e-mail (case-insensitive), or null. */
    public synchronized Account account(String login) {
        if (login == null) {
            return null;
        }
        String l = login.trim();
        for (Account a : accounts.values()) {
            if (a.login.equalsIgnoreCase(l) || a.email != null && a.email.equalsIgnoreCase(l)) {
                return a;
            }
        }
        return null;
    }

    public synchronized Account accountForSession(String id) {
        Session s = id == null ? null : sessions.get(id);
        if (s == null || s.account == null) {
            return null;
        }
        s.account.lastSeen = now();
        return s.account;
    }

    Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    /** A new session, signed in to the account (or anonymous when null). */
    synchronized Session newSession(Account account) {
        Session s = new Session(token());
        s.account = account;
        sessions.put(s.id, s);
        if (account != null) {
            account.lastSeen = now();
        }
        return s;
    }

    /** The session id to send back as the ext_session cookie. */
    public synchronized String sessionOf(ApiServer.Request request) {
        return request.session != null && sessions.containsKey(request.session) ? request.session : null;
    }

    /** Test hook: ends the account's sessions, so its next request answers errno 1 (re-login). */
    public synchronized void expireSessions(Account a) {
        sessions.values().removeIf(s -> s.account == a);
        pollKeys.values().removeIf(k -> k == a);
        notifyAll();
    }

    public boolean online(Account a) {
        return !a.invisible && now() - a.lastSeen < 600;
    }

    // ---------------------------------------------------------------- captcha, reminder, live codes

    /** A new captcha token; its code is drawn on the image at {@link #captchaUrl(String)}. */
    String newCaptcha() {
        String token = token();
        captchas.put(token, code());
        return token;
    }

    String captchaUrl(String token) {
        return base + "/img/captcha/" + token + ".png";
    }

    /** Checks and uses up a captcha answer. */
    boolean solveCaptcha(String token, String code) {
        String expected = token == null ? null : captchas.get(token);
        if (expected != null && expected.equals(code == null ? null : code.trim())) {
            captchas.remove(token);
            return true;
        }
        return false;
    }

    /** Test hook: the code drawn on a captcha. */
    public synchronized String captchaCode(String token) {
        return captchas.get(token);
    }

    /** Test hook: the password reminder code last sent for a login, or null. */
    public synchronized String reminderCode(String login) {
        Account a = account(login);
        return a == null ? null : reminderCodes.get(a.id);
    }

    // ---------------------------------------------------------------- money

    /** Test hook: tops up the wallet (a completed outside payment) and tells the app (payment event 0). */
    public synchronized void topUp(Account a, int amount) {
        a.balance += amount;
        queueEvent(a, json("type", "payment", "payment", 0), null);
    }

    /** Test hook: a Google Play purchase token the server will accept once at a-payconfirm. */
    public synchronized void acceptPurchaseToken(String token) {
        validPurchaseTokens.add(token);
    }

    // ---------------------------------------------------------------- long polling

    /** A long-poll key for a session: the id the poll URL carries. */
    String pollKey(Session s) {
        if (s.pollKey == null) {
            s.pollKey = token();
        }
        pollKeys.put(s.pollKey, s.account);
        return s.pollKey;
    }

    long pollTs() {
        return seq;
    }

    /** Test hook: whether the account has registered for long polling (a-lpool_init) and not lost it. */
    public synchronized boolean isPolling(Account a) {
        return pollKeys.containsValue(a);
    }

    /** Queues a long-poll update for an account and wakes its polls. */
    public synchronized void push(Account to, JSONObject update) {
        to.updates.add(new Object[]{++seq, update});
        while (to.updates.size() > 200) {
            to.updates.removeFirst();
        }
        notifyAll();
    }

    /** Queues the account's counters, alone or with another update. */
    void pushWithCount(Account to, String key, Object value) {
        JSONObject update = json("count", counts(to));
        if (key != null) {
            put(update, key, value);
        }
        push(to, update);
    }

    /** Answers a poll: waits up to pollHoldMillis for updates after ts. */
    public synchronized JSONObject poll(String id, String ts) {
        Account a = pollKeys.get(id);
        if (a == null) {
            return json("errno", 2, "error", "Unknown long-poll key");
        }
        long after;
        try {
            after = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            after = 0;
        }
        long deadline = System.currentTimeMillis() + pollHoldMillis;
        while (true) {
            a.lastSeen = now();
            JSONArray updates = new JSONArray();
            long last = after;
            for (Object[] u : a.updates) {
                if ((Long) u[0] > after) {
                    updates.put(u[1]);
                    last = (Long) u[0];
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (updates.length() > 0 || left <= 0 || !pollKeys.containsKey(id)) {
                return json("ts", String.valueOf(last), "errno", 0, "updates", updates);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return json("ts", String.valueOf(last), "errno", 0, "updates", updates);
            }
        }
    }

    JSONObject counts(Account a) {
        int newmess = 0;
        for (Message m : messages) {
            if (m.to == a && !m.read && !m.restricted) {
                newmess++;
            }
        }
        return json("newmess", newmess, "chatmess", geoUnread(a), "like_new", a.likeNew, "look_new", a.lookNew);
    }

    // ---------------------------------------------------------------- events

    /** Test hook: queues a server event for an account and pushes it by long poll. */
    public synchronized JSONObject queueEvent(Account to, JSONObject attach, Account from) {
        JSONObject event = json("id", (int) newId(), "time", now(), "attach", attach,
                "prof", from == null ? null : eventProfile(from));
        to.events.add(event);
        push(to, json("event", event));
        return event;
    }

    JSONObject eventProfile(Account a) {
        return json("login", a.login, "uid", a.id, "foto", photoUrl(a.avatarPhotoId), "avatarURL", photoUrl(a.avatarPhotoId),
                "name", a.name, "sex", a.sex, "elite", a.elite ? 1 : 0);
    }

    // ---------------------------------------------------------------- photos

    /** Stores an uploaded photo (also a test hook, album 0 = main album). */
    public synchronized Photo addPhoto(Account owner, int album, byte[] bytes, String name) {
        Photo p = new Photo(nextPhotoId++, owner);
        p.album = album;
        p.bytes = bytes;
        p.name = name == null ? "" : name;
        photos.put(p.id, p);
        if (album == 0 && owner.avatarPhotoId == 0) {
            owner.avatarPhotoId = p.id;
        }
        return p;
    }

    /** Test hook: a user album, locked with the password when one is given. */
    public synchronized Album addAlbum(Account owner, String name, String password) {
        Album album = new Album(nextAlbumId++, name);
        album.passCRC = password == null ? null : Endpoints.crc32(password);
        owner.albums.add(album);
        return album;
    }

    /** Test hook: a stored photo by id, or null. */
    public synchronized Photo photo(int id) {
        return photos.get(id);
    }

    /** Test hook: the photos of an album (0 = main album, hidden ones too). */
    public synchronized List<Photo> photos(Account owner, int album) {
        return photosOf(owner, album, true);
    }

    List<Photo> photosOf(Account owner, int album, boolean hidden) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.owner == owner && p.album == album && (hidden || p.state != 2)) {
                list.add(p);
            }
        }
        list.sort((x, y) -> x.id - y.id);
        return list;
    }

    JSONObject photoJson(Photo p) {
        return json("id", p.id, "intim", p.intim, "name", p.name, "state", p.state, "url", photoUrl(p.id));
    }

    /** Main-album photos ("photos") and the avatar's index in them ("ava_idx"), put into o. */
    void putMainAlbum(JSONObject o, Account a, boolean own) {
        JSONArray list = new JSONArray();
        int avaIdx = 0;
        for (Photo p : photosOf(a, 0, own)) {
            if (p.id == a.avatarPhotoId) {
                avaIdx = list.length();
            }
            list.put(photoJson(p));
        }
        put(o, "photos", list);
        put(o, "ava_idx", avaIdx);
    }

    JSONObject albumJson(Account owner, Album album, boolean withPhotos) {
        JSONObject o = json("id", album.id, "name", album.name, "intim", album.intim, "locked", album.passCRC != null ? 1 : 0,
                "cover_id", album.coverId, "cover", album.coverId > 0 ? photoUrl(album.coverId) : "");
        if (withPhotos) {
            JSONArray list = new JSONArray();
            for (Photo p : photosOf(owner, album.id, true)) {
                list.put(photoJson(p));
            }
            put(o, "foto", list);
        }
        return o;
    }

    Album album(Account owner, int id) {
        for (Album album : owner.albums) {
            if (album.id == id) {
                return album;
            }
        }
        return null;
    }

    /** Bytes served at /img/&lt;file&gt;: uploaded photos whatever the size prefix, else a drawn PNG. */
    public synchronized byte[] photoBytes(String file) {
        String f = file;
        int cut = f.indexOf('&');
        if (cut >= 0) {
            f = f.substring(0, cut);
        }
        if (f.startsWith("captcha/")) {
            String code = captchas.get(f.substring(8).replace(".png", ""));
            return code == null ? null : Png.captcha(code);
        }
        if (f.contains("/")) {
            return f.endsWith(".html") ? ("<html><body><h1>" + f + "</h1></body></html>").getBytes() : Png.plain(f.hashCode());
        }
        f = f.substring(Math.max(f.lastIndexOf('_'), f.lastIndexOf('@')) + 1);
        int dot = f.indexOf('.');
        try {
            Photo p = photos.get(Integer.parseInt(dot < 0 ? f : f.substring(0, dot)));
            return p == null ? null : p.bytes;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- profiles

    static int age(String birth) {
        int[] d = birthParts(birth);
        if (d == null) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - d[2];
        if (today.get(Calendar.MONTH) + 1 < d[1] || today.get(Calendar.MONTH) + 1 == d[1] && today.get(Calendar.DAY_OF_MONTH) < d[0]) {
            age--;
        }
        return age;
    }

    /** {day, month, year} of a birth date written d.M.yyyy or d/M/yyyy, or null. */
    static int[] birthParts(String birth) {
        if (birth == null) {
            return null;
        }
        String[] p = birth.trim().split("[./-]");
        try {
            int[] d = {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
            return p.length == 3 && d[0] >= 1 && d[0] <= 31 && d[1] >= 1 && d[1] <= 12 && d[2] > 1900 ? d : null;
        } catch (Exception e) {
            return null;
        }
    }

    static int zodiac(String birth) {
        int[] d = birthParts(birth);
        if (d == null) {
            return 0;
        }
        int[] starts = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
        // 1 = Aries (from 21 March) ... 12 = Pisces.
        int sign = d[0] >= starts[d[1] - 1] ? d[1] : d[1] - 1;
        return (sign + 9) % 12 + 1;
    }

    void putCommon(JSONObject o, Account a, String language) {
        put(o, "login", a.login);
        put(o, "name", a.name);
        put(o, "nick", a.name);
        put(o, "sex", a.sex);
        put(o, "age", age(a.birth));
        put(o, "zodiac", zodiac(a.birth));
        put(o, "client", 2);
        put(o, "country", a.country);
        put(o, "region", a.region);
        put(o, "city", a.city);
        put(o, "country_n", Catalog.name(Catalog.COUNTRIES, a.country, language));
        put(o, "region_n", Catalog.name(Catalog.REGIONS, a.region, language));
        put(o, "city_n", Catalog.name(Catalog.CITIES, a.city, language));
        put(o, "intim", 0);
        put(o, "elite", a.elite ? 1 : 0);
        put(o, "birth", a.birth);
        put(o, "orient", 1);
        put(o, "status", a.status);
        put(o, "gifts", a.gifts.isEmpty() ? 0 : 1);
        put(o, "map_x", a.mapX);
        put(o, "map_y", a.mapY);
        put(o, "karma", a.karma);
        put(o, "avaurl", a.geoAvatar);
        put(o, "foto", photoUrl(a.avatarPhotoId));
        JSONObject blocks = new JSONObject();
        for (Map.Entry<String, Map<String, String>> b : a.blocks.entrySet()) {
            put(blocks, b.getKey(), new JSONObject(b.getValue()));
        }
        put(o, "blocks", blocks);
        for (JSONObject g : gallery) {
            if (g.optString("login").equals(a.login)) {
                put(o, "gal_foto", g.optString("gal_foto"));
                put(o, "gal_notice", g.optString("gal_notice"));
            }
        }
    }

    /** The own profile (User.updateUserData). */
    synchronized JSONObject ownProfile(Account a, String language) {
        JSONObject o = new JSONObject();
        putCommon(o, a, language);
        if (a.elite && a.eliteUntil > 0 && a.eliteUntil < now()) {
            a.elite = false;
        }
        put(o, "elite", a.elite ? 1 : 0);
        put(o, "elite_t", a.elite ? a.eliteUntil : 0);
        put(o, "elite_trial", 0);
        put(o, "live", a.live ? 1 : 0);
        put(o, "phone", a.phone != null ? 1 : 0);
        put(o, "invisible", a.invisible ? 1 : 0);
        put(o, "ad_enabled", 0);
        put(o, "campaign", a.campaignAnswer < 0 ? 1 : 0);
        put(o, "design_avatar", 0);
        put(o, "free_karma", a.freeKarma);
        put(o, "avaurl_moder", a.geoAvatarModeration ? 1 : 0);
        put(o, "likesblocked", a.elite ? 0 : 1);
        put(o, "card_mask", "");
        int[] positions = positions(a);
        put(o, "rank", positions[2]);
        JSONObject counts = counts(a);
        put(counts, "look_day", viewers(a, 86400).size());
        put(counts, "look_week", viewers(a, 7 * 86400).size());
        put(counts, "look_month", viewers(a, 30 * 86400).size());
        put(counts, "like_self", likeList(a, 4).size());
        put(counts, "like_me", likeList(a, 5).size());
        put(counts, "mutual", likeList(a, 6).size());
        put(counts, "mutual_new", a.mutualNew);
        put(counts, "pstn_site", positions[0]);
        put(counts, "pstn_city", positions[1]);
        put(o, "counts", counts);
        put(o, "settings", a.settings);
        put(o.optJSONObject("blocks"), "balance", json("balance", a.balance));
        put(o, "mysticks", new JSONArray(a.stickerSets));
        put(o, "events", new JSONArray(a.events));
        putMainAlbum(o, a, true);
        return o;
    }

    /** {place on the site, place in the city, percent of users ranked below} by karma. */
    int[] positions(Account a) {
        int site = 1, city = 1, total = 0;
        for (Account b : accounts.values()) {
            if (b != a && !b.deleted) {
                total++;
                if (b.karma > a.karma) {
                    site++;
                    if (b.city == a.city) {
                        city++;
                    }
                }
            }
        }
        return new int[]{site, city, total == 0 ? 100 : 100 * (total + 1 - site) / (total + 1)};
    }

    /** Another user's profile as the viewer sees it (OtherUser.updateUserData). */
    synchronized JSONObject otherProfile(Account viewer, Account a, String language) {
        JSONObject o = new JSONObject();
        putCommon(o, a, language);
        if (a.deleted) {
            put(o, "deleted", 1);
        }
        if (!online(a)) {
            put(o, "lastvisit", a.lastSeen);
        }
        put(o, "distance", distance(viewer.mapX, viewer.mapY, a.mapX, a.mapY));
        put(o, "own_like", likeValue(viewer, a));
        put(o, "usr_like", likeValue(a, viewer));
        int in = 0, out = 0, unread = 0;
        Message last = null;
        for (Message m : dialog(viewer, a)) {
            if (m.from == a) {
                in++;
                unread += m.read ? 0 : 1;
            } else {
                out++;
            }
            last = m;
        }
        put(o, "newmess", unread);
        put(o, "inmess", in);
        put(o, "outmess", out);
        if (last != null) {
            put(o, "message", json("msg", last.text, "time", last.time, "type", last.from == viewer ? 1 : 0));
        }
        Contact c = viewer.contacts.get(a.id);
        put(o, "fid", c == null ? 0 : c.fid);
        Contact theirs = a.contacts.get(viewer.id);
        if (theirs != null && theirs.fid == 3) {
            put(o, "block_code", 3);
            put(o, "block_msg", a.name + " does not accept your messages\nThis user has limited who may write to them.");
        } else {
            put(o, "block_code", 0);
        }
        int count = photosOf(a, 0, false).size();
        put(o, "photo", count);
        putMainAlbum(o, a, false);
        return o;
    }

    /** Distance in metres between two points in the app's Mercator units, -1 when one is unknown. */
    static long distance(int x1, int y1, int x2, int y2) {
        if (x1 <= 0 || y1 <= 0 || x2 <= 0 || y2 <= 0) {
            return -1;
        }
        double world = 256.0 * (1 << 20);
        double lon1 = Math.toRadians(x1 / world * 360 - 180), lon2 = Math.toRadians(x2 / world * 360 - 180);
        double lat1 = Math.atan(Math.sinh(Math.PI * (1 - 2 * y1 / world)));
        double lat2 = Math.atan(Math.sinh(Math.PI * (1 - 2 * y2 / world)));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
        return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    // ---------------------------------------------------------------- likes and views

    static String likeKey(Account from, Account to) {
        return from.id + ">" + to.id;
    }

    int likeValue(Account from, Account to) {
        Like like = likes.get(likeKey(from, to));
        return like == null ? 0 : like.value;
    }

    /** Sets a like (1) or a no (2); a new like raises the target's counters and karma. */
    public synchronized void like(Account from, Account to, int value, int photoId) {
        Like like = likes.get(likeKey(from, to));
        boolean wasLike = like != null && like.value == 1;
        if (like == null) {
            like = new Like();
            likes.put(likeKey(from, to), like);
        }
        like.value = value;
        like.time = now();
        like.photoId = photoId;
        if (value == 1 && !wasLike) {
            to.likeNew++;
            to.karma++;
            if (likeValue(to, from) == 1) {
                to.mutualNew++;
                from.mutualNew++;
            }
            pushWithCount(to, null, null);
        }
    }

    /** Users for a sympathy list: 4 I liked, 5 liked me, 6 mutual; newest first. */
    List<Account> likeList(Account me, int type) {
        List<Object[]> found = new ArrayList<>();
        for (Account other : accounts.values()) {
            Like mine = likes.get(likeKey(me, other));
            Like theirs = likes.get(likeKey(other, me));
            boolean iLike = mine != null && mine.value == 1, likesMe = theirs != null && theirs.value == 1;
            if (type == 4 && iLike || type == 5 && likesMe || type == 6 && iLike && likesMe) {
                long time = Math.max(iLike ? mine.time : 0, likesMe ? theirs.time : 0);
                found.add(new Object[]{time, other});
            }
        }
        found.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
        List<Account> list = new ArrayList<>();
        for (Object[] f : found) {
            list.add((Account) f[1]);
        }
        return list;
    }

    /** Records a profile view (once a day per pair) and tells the owner. */
    public synchronized void view(Account viewer, Account target) {
        if (viewer == target || viewer.invisible) {
            return;
        }
        for (View v : views) {
            if (v.viewer == viewer && v.target == target) {
                boolean sameDay = now() - v.time < 86400;
                v.time = now();
                if (sameDay) {
                    return;
                }
                views.remove(v);
                break;
            }
        }
        View v = new View();
        v.viewer = viewer;
        v.target = target;
        v.time = now();
        views.add(v);
        target.lookNew++;
        pushWithCount(target, null, null);
    }

    /** Who viewed the account within the last period seconds, newest first. */
    List<Account> viewers(Account target, long period) {
        List<Account> list = new ArrayList<>();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v.target == target && now() - v.time <= period) {
                list.add(v.viewer);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- messages

    List<Message> dialog(Account me, Account other) {
        Contact c = me.contacts.get(other.id);
        long since = c == null ? 0 : c.deletedBefore;
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            boolean mine = m.from == me && m.to == other;
            boolean theirs = m.from == other && m.to == me && !m.restricted;
            if ((mine || theirs) && m.id > since) {
                list.add(m);
            }
        }
        return list;
    }

    Contact contact(Account owner, Account other) {
        Contact c = owner.contacts.get(other.id);
        if (c == null) {
            c = new Contact();
            owner.contacts.put(other.id, c);
        }
        if (c.fid == 4) {
            c.fid = 0;
        }
        return c;
    }

    /** Sends a private message (also a test hook) and pushes "mess" and "count" to the recipient. */
    public synchronized Message sendMessage(Account from, Account to, String text, JSONArray attach) {
        Message m = new Message();
        m.id = newId();
        m.from = from;
        m.to = to;
        m.time = now();
        m.text = text == null ? "" : text;
        if (attach != null) {
            m.attach = attach;
        }
        Contact theirs = to.contacts.get(from.id);
        m.restricted = theirs != null && theirs.fid == 3;
        messages.add(m);
        contact(from, to);
        if (!m.restricted) {
            contact(to, from);
            pushWithCount(to, "mess", json("prof", otherProfile(to, from, "en"), "muid", m.id, "mid", m.id, "time", m.time,
                    "date", "", "msg", m.text, "attach", m.attach));
        }
        return m;
    }

    /** Marks the messages from other to me as read and tells other by an "isread" update. */
    public synchronized void markRead(Account me, Account other) {
        long last = 0;
        for (Message m : messages) {
            if (m.from == other && m.to == me && !m.read && !m.restricted) {
                m.read = true;
                last = Math.max(last, m.time);
            }
        }
        if (last > 0) {
            push(other, json("isread", json("prof", json("login", me.login), "time", last)));
            pushWithCount(me, null, null);
        }
    }

    // ---------------------------------------------------------------- geo chats

    /** Test hook: a geo chat owned by the account, which becomes its first member. */
    public synchronized GeoChat createGeoChat(Account owner, String title) {
        GeoChat c = new GeoChat(newId(), title, owner);
        c.mapX = owner.mapX;
        c.mapY = owner.mapY;
        geoChats.put(c.id, c);
        join(c, owner).moderator = true;
        return c;
    }

    Member join(GeoChat c, Account a) {
        Member m = c.members.get(a.id);
        if (m == null) {
            m = new Member(c.nextMemberId++);
            m.lastRead = c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).id;
            c.members.put(a.id, m);
        }
        m.subscribed = true;
        return m;
    }

    Account memberAccount(GeoChat c, long userId) {
        for (Map.Entry<Integer, Member> e : c.members.entrySet()) {
            if (e.getValue().userId == userId) {
                return accounts.get(e.getKey());
            }
        }
        return null;
    }

    int geoUnread(Account a) {
        int unread = 0;
        for (GeoChat c : geoChats.values()) {
            Member m = c.members.get(a.id);
            if (m != null && m.subscribed) {
                for (GeoMessage g : c.messages) {
                    unread += g.id > m.lastRead && g.from != a ? 1 : 0;
                }
            }
        }
        return unread;
    }

    int participants(GeoChat c) {
        int n = 0;
        for (Member m : c.members.values()) {
            n += m.subscribed ? 1 : 0;
        }
        return n;
    }

    /** A geo chat as the account sees it (GeoChat.initGeoChat). */
    JSONObject geoChatJson(GeoChat c, Account a) {
        Member m = c.members.get(a.id);
        Member owner = c.members.get(c.owner.id);
        int unread = 0;
        for (GeoMessage g : c.messages) {
            unread += m != null && m.subscribed && g.id > m.lastRead && g.from != a ? 1 : 0;
        }
        long dist = distance(a.mapX, a.mapY, c.mapX, c.mapY);
        return json("title", c.title, "chat_id", c.id, "msgtotal", c.messages.size(), "participants", participants(c),
                "unread", unread, "color_id", c.color, "cover_url", c.coverPhoto > 0 ? photoUrl(c.coverPhoto) : null,
                "background_id", c.background,
                "lastdate", c.messages.isEmpty() ? now() : c.messages.get(c.messages.size() - 1).time,
                "dist", dist < 0 ? 0 : Math.max(dist, 1), "user_id", m == null ? -1 : m.userId,
                "subscr", m != null && m.subscribed ? 1 : 0, "ban", c.bans.contains(a.id) ? 1 : 0,
                "owner_id", owner == null ? 0 : owner.userId, "is_moder", m != null && m.moderator ? 1 : 0,
                "can_pic_post", a.karma >= Catalog.KARMA_PIC_POST ? 1 : 0,
                "avaurl", c.avatarPhoto > 0 ? photoUrl(c.avatarPhoto) : "", "avaurl_moder", c.avatarModeration ? 1 : 0,
                "origin", c.origin);
    }

    JSONObject geoMessageJson(GeoChat c, GeoMessage g) {
        Member m = c.members.get(g.from.id);
        return json("muid", g.id, "user_id", g.userId, "user_id_to", g.userIdTo, "msg", g.text, "time", g.time,
                "blamed", g.blamed ? 1 : 0, "avaurl", g.from.geoAvatar, "adv", 0, "is_moder", m != null && m.moderator ? 1 : 0,
                "subscr", m != null && m.subscribed ? 1 : 0, "name", g.from.name, "attach", g.attach);
    }

    /** Posts to a geo chat (also a test hook) and pushes the message to the other members. */
    public synchronized GeoMessage postGeoMessage(GeoChat c, Account from, String text, JSONArray attach, long userIdTo) {
        Member m = join(c, from);
        GeoMessage g = new GeoMessage();
        g.id = newId();
        g.from = from;
        g.userId = m.userId;
        g.userIdTo = userIdTo;
        g.time = now();
        g.text = text == null ? "" : text;
        if (attach != null) {
            g.attach = attach;
        }
        c.messages.add(g);
        m.lastRead = g.id;
        for (Map.Entry<Integer, Member> e : c.members.entrySet()) {
            Account to = accounts.get(e.getKey());
            if (to != from && e.getValue().subscribed) {
                JSONObject mess = geoMessageJson(c, g);
                put(mess, "chat", geoChatJson(c, to));
                pushWithCount(to, "mess", mess);
            }
        }
        return g;
    }

    // ---------------------------------------------------------------- gallery

    /**
     * Puts a photo into the trends gallery (also a test hook) for the number of places bought (the
     * "up" payment's item, which the long poll's gal_num carries) and pushes it to everyone online.
     */
    public synchronized JSONObject addToGallery(Account a, int photoId, String notice, int places) {
        for (int i = gallery.size() - 1; i >= 0; i--) {
            if (gallery.get(i).optString("login").equals(a.login)) {
                gallery.remove(i);
            }
        }
        JSONObject entry = json("login", a.login, "gal_num", places, "gal_foto", photoUrl(photoId), "gal_notice", notice == null ? "" : notice);
        gallery.add(0, entry);
        for (Account to : accounts.values()) {
            if (online(to)) {
                JSONObject prof = otherProfile(to, a, "en");
                put(prof, "gal_num", entry.optInt("gal_num"));
                put(prof, "gal_foto", entry.optString("gal_foto"));
                put(prof, "gal_notice", entry.optString("gal_notice"));
                push(to, json("gallery", json("prof", prof, "gal_num", entry.optInt("gal_num"),
                        "gal_foto", entry.optString("gal_foto"), "gal_notice", entry.optString("gal_notice"))));
            }
        }
        return entry;
    }

    // ---------------------------------------------------------------- pages for the social web login

    /**
     * The social network's login page (the app's web auth, a-myprofile detail.vk/mr/od):
     * without "uid" a form, with it a redirect to a zendavex.ru URL whose fragment carries
     * errno and sess. Returns {redirect location or null, html}.
     */
    public synchronized String[] webPage(String path, Map<String, String> query) {
        if (path.endsWith("/done")) {
            return new String[]{null, "<html><body>Signed in, back to the app.</body></html>"};
        }
        if (path.startsWith("/web/banner/")) {
            // a banner event's page (attach url, its "@" replaced by the size the app picks)
            return new String[]{null, "<html><body><a href=\"" + base + "/web/banner/offer\">Summer offer</a></body></html>"};
        }
        String[] parts = path.split("/");
        String osys = parts[parts.length - 1];
        String uid = query.get("uid");
        if (uid == null || uid.trim().isEmpty()) {
            return new String[]{null, "<html><body><form method=\"get\">User id <input name=\"uid\"/>"
                    + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>"};
        }
        String social = osys + ":" + uid.trim();
        Account linked = socialLinks.get(social);
        Session s = newSession(linked);
        if (linked == null) {
            s.social = social;
        }
        String location = base + "/web/done#errno=" + (linked == null ? 2 : 0) + "&sess=" + s.id;
        return new String[]{location, "<html><body><a href=\"" + location + "\">Continue</a></body></html>"};
    }
}
