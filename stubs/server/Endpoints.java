/*
 * Stand-in for the app's server (part of the in-process replacement in this package): the API
 * endpoints. This file registers all of them and holds those of sessions, sign-in, registration,
 * the password reminder, the own profile and settings, events, the dictionary, locations and the
 * records the app only reports. MediaEndpoints (photos, lists, likes, gifts, payments) and
 * ChatEndpoints (contacts, messages, geo chats) hold the rest. Names, parameters and reply keys
 * follow ru.zendavex.backend.AccountService (/work/cp/api-contract.md).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import server.ApiServer.ApiError;
import server.ApiServer.Request;
import server.Store.Account;
import server.Store.Session;

import static server.Store.json;

public final class Endpoints {

    private Endpoints() {
    }

    static final String[] SOCIAL_NAMES = {"", "", "", "VK", "Facebook", "Mail.ru", "OK"};

    public static void register(final ApiServer server) {
        final Store store = server.store;
        store.base = server.base();

        // ---- session, sign-in, registration

        server.add("a-lpool_init", r -> {
            me(r);
            Session s = store.session(r.session);
            synchronized (store) {
                // key and ts together, so no update queued in between is skipped
                return json("id", store.pollKey(s), "ts", String.valueOf(store.pollTs()), "url", store.base + "/lp");
            }
        });

        server.add("a-myprofile", r -> {
            JSONObject detail = json("vk", store.base + "/web/oauth/3", "mr", store.base + "/web/oauth/5",
                    "od", store.base + "/web/oauth/6");
            if (r.account == null) {
                throw new ApiError(1, "Authorization required", json("detail", detail));
            }
            return json("profile", store.ownProfile(r.account, r.language), "detail", detail);
        });

        server.add("a-initprofile", r -> Catalog.template());

        server.add("a-apitoken", r -> {
            store.reports.add(json("report", "apitoken", "device", r.get("device"), "version", r.get("version")));
            return new JSONObject();
        });

        server.add("a-oauth_token", r -> {
            String osys = r.get("osys", "");
            String token = r.get("access_token", "").trim();
            if (token.isEmpty() || osys.isEmpty()) {
                // the app reads "sess" before it looks at errno: errno 12 sends it on to the web login
                r.session = store.newSession(null).id;
                throw new ApiError(12, "The social network did not accept the sign-in", json("sess", r.session));
            }
            String userId = r.get("user_id", "").trim();
            String social = osys + ":" + (userId.isEmpty() ? token : userId);
            JSONObject profile = socialProfile(store, social);
            if (r.get("email") != null) {
                Store.put(profile, "email", r.get("email"));
            }
            Account linked = store.socialLinks.get(social);
            Session s = store.newSession(linked);
            r.session = s.id;
            JSONObject reply = json("sess", s.id, "detail", json("sess", s.id));
            if (linked == null) {
                s.social = social;
                throw new ApiError(2, "No user is registered with this social account", reply);
            }
            return reply;
        });

        server.add("a-userinfo", r -> {
            Session s = store.session(r.session);
            if (s == null || s.social == null) {
                throw new ApiError(3, "No social sign-in in this session");
            }
            JSONObject p = socialProfile(store, s.social);
            JSONObject detail = json("name", p.optString("name", ""), "pol", p.opt("pol"), "looksex", p.opt("looksex"),
                    "bday", p.opt("bday"), "bmonth", p.opt("bmonth"), "byear", p.opt("byear"), "foto", p.optString("foto", ""));
            Account existing = store.account(p.optString("email", null));
            if (existing != null) {
                Store.put(detail, "login", existing.email != null ? existing.email : existing.login);
                throw new ApiError(4, "A user with this e-mail exists: sign in to link the social account", json("detail", detail));
            }
            return json("detail", detail);
        });

        server.add("a-auth", r -> {
            String login = r.get("login", "").trim();
            String password = r.get("password", "");
            if (login.isEmpty() || password.isEmpty()) {
                throw new ApiError(2, "Enter the login and the password");
            }
            String key = login.toLowerCase();
            Integer failures = store.failedLogins.get(key);
            if (failures != null && failures >= store.captchaAfterFailures
                    && !store.solveCaptcha(r.get("capserv"), r.get("capcode"))) {
                throw captcha(store);
            }
            Account a = store.account(login);
            if (a == null || a.deleted || a.password == null || !a.password.equals(password)) {
                store.failedLogins.put(key, failures == null ? 1 : failures + 1);
                throw new ApiError(2, "Wrong login or password");
            }
            store.failedLogins.remove(key);
            Session old = store.session(r.session);
            if ("1".equals(r.get("social")) && old != null && old.social != null) {
                store.socialLinks.put(old.social, a);
            }
            r.session = store.newSession(a).id;
            return json("login", a.login);
        });

        server.add("a-register", r -> {
            boolean social = "1".equals(r.get("social"));
            Session s = store.session(r.session);
            String login = r.get("login", "").trim();
            String password = r.get("password", "");
            // a captcha answered once lets the rest of that registration (the location step) go on
            String registration = social ? r.session : login.toLowerCase();
            if (store.captchaOnRegistration && !store.captchaPassed.contains(registration)) {
                if (!store.solveCaptcha(r.get("capserv"), r.get("capcode"))) {
                    throw captcha(store);
                }
                store.captchaPassed.add(registration);
            }
            if (social) {
                if (s == null || s.social == null) {
                    throw new ApiError(3, "No social sign-in in this session: login required");
                }
            } else {
                if (!login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new ApiError(3, "Wrong e-mail in the login field");
                }
                if (store.account(login) != null) {
                    throw new ApiError(4, "A user with this e-mail already exists");
                }
                if (password.length() < 6 || password.length() > 16 || password.equalsIgnoreCase(login)) {
                    throw new ApiError(5, "Bad password: 6 to 16 characters, not the e-mail");
                }
                String crc = r.get("iphonecrc");
                if (crc != null && !crc.equals(crc32(login + "." + password + ".reg-mediaphone"))) {
                    throw new ApiError(3, "Bad iphonecrc");
                }
            }
            String name = r.get("name", "").trim();
            if (name.isEmpty() || name.length() > 30 || name.matches(".*[<>&\"].*")) {
                throw new ApiError(5, "Bad name: 1 to 30 characters without <, >, & or quotes");
            }
            String birth = r.get("bday", "") + "." + r.get("bmonth", "") + "." + r.get("byear", "");
            int age = Store.age(birth);
            if (Store.birthParts(birth) == null || age < 18 || age > 99) {
                throw new ApiError(3, "Bad byear: you must be 18 to 99 years old");
            }
            int sex = r.getInt("pol", 0);
            int lookFor = r.getInt("looksex", 3);
            if (sex != 1 && sex != 2 || lookFor < 1 || lookFor > 3) {
                throw new ApiError(3, "Bad pol or looksex");
            }
            int country = r.getInt("country", 0), region = r.getInt("region", 0), city = r.getInt("city", 0);
            if (!social && country == 0) {
                throw new ApiError(3, "Choose your country, region and city");
            }
            if (country != 0 && !Catalog.locationFits(country, region, city)) {
                throw new ApiError(3, "The city does not belong to the region or country");
            }
            Account a = store.newAccount();
            a.email = social ? null : login;
            a.password = social ? null : password;
            a.name = name;
            a.birth = Store.birthParts(birth)[0] + "." + Store.birthParts(birth)[1] + "." + Store.birthParts(birth)[2];
            a.sex = sex;
            a.lookFor = lookFor;
            a.purpose = r.getInt("m_purp", 0);
            a.country = country;
            a.region = region;
            a.city = city;
            a.mapX = r.getInt("x", 0);
            a.mapY = r.getInt("y", 0);
            Map<String, String> meet = new java.util.LinkedHashMap<>();
            meet.put("m_pol", String.valueOf(lookFor));
            if (a.purpose > 0) {
                meet.put("m_purp", String.valueOf(a.purpose));
            }
            a.blocks.put("meet", meet);
            if (social) {
                store.socialLinks.put(s.social, a);
                JSONObject p = store.socialProfiles.get(s.social);
                String email = r.get("email", p == null ? "" : p.optString("email", "")).trim();
                a.email = email.isEmpty() || store.account(email) != null ? null : email;
                s.social = null;
                s.account = a;
                a.lastSeen = Store.now();
            } else {
                r.session = store.newSession(a).id;
            }
            return json("login", a.login);
        });

        server.add("a-logout", r -> {
            Session s = store.session(r.session);
            if (s != null) {
                store.sessions.remove(s.id);
                if (s.pollKey != null) {
                    store.pollKeys.remove(s.pollKey);
                }
            }
            return new JSONObject();
        });

        server.add("a-remindpassword", r -> {
            Account a = store.account(r.get("login"));
            if (a == null || a.deleted || a.email == null) {
                throw new ApiError(2, "No user with this login or e-mail");
            }
            String code = r.get("code");
            if (code == null) {
                store.reminderCodes.put(a.id, store.code());
                store.reminderChecked.remove(a.id);
                return json("login", a.login);
            }
            String expected = store.reminderCodes.get(a.id);
            if (expected == null || !expected.equals(code.trim())) {
                throw new ApiError(1, "Wrong code");
            }
            store.reminderChecked.add(a.id);
            return new JSONObject();
        });

        server.add("a-newpassword", r -> {
            Account a = store.account(r.get("login"));
            if (a == null || !store.reminderChecked.contains(a.id)) {
                throw new ApiError(12, "Confirm the code from the letter first");
            }
            String password = r.get("password", "");
            if (!password.equals(r.get("password2"))) {
                throw new ApiError(5, "The passwords differ");
            }
            if (password.length() < 6 || password.length() > 16) {
                throw new ApiError(5, "Bad password: 6 to 16 characters");
            }
            a.password = password;
            store.reminderCodes.remove(a.id);
            store.reminderChecked.remove(a.id);
            store.failedLogins.remove(a.login.toLowerCase());
            if (a.email != null) {
                store.failedLogins.remove(a.email.toLowerCase());
            }
            r.session = store.newSession(a).id;
            return new JSONObject();
        });

        // ---- own profile and settings

        server.add("a-editblock", r -> {
            Account me = me(r);
            String block = r.get("block", "");
            List<String[]> keys = Catalog.blockKeys(block);
            if (keys == null) {
                throw new ApiError(3, "Unknown block " + block);
            }
            Map<String, String> values = new java.util.LinkedHashMap<>();
            for (String[] k : keys) {
                String value = r.get(k[0], "").trim();
                if ("option_multi".equals(k[1]) && !value.matches("\\d+")) {
                    int mask = 0;
                    for (int bit = 1; bit <= 30; bit++) {
                        mask |= "on".equals(r.get(k[0] + bit)) ? 1 << (bit - 1) : 0;
                    }
                    value = String.valueOf(mask);
                } else if ("int".equals(k[1]) && !value.isEmpty() && !value.matches("-?\\d+")) {
                    throw new ApiError(3, "Bad value of " + k[0]);
                }
                String other = r.get(k[0] + "o", "").trim();
                if (!other.isEmpty()) {
                    value = json("value", value, "other", other).toString();
                }
                if (!value.isEmpty() && !"0".equals(value)) {
                    values.put(k[0], value);
                }
            }
            me.blocks.put(block, values);
            if ("meet".equals(block)) {
                me.lookFor = values.containsKey("m_pol") ? Integer.parseInt(values.get("m_pol")) : 3;
                me.purpose = values.containsKey("m_purp") ? Integer.parseInt(values.get("m_purp")) : 0;
            }
            return new JSONObject();
        });

        server.add("a-editmainblock", r -> {
            Account me = me(r);
            String nick = r.get("nick", "").trim();
            if (nick.isEmpty() || nick.length() > 30 || nick.matches(".*[<>&\"].*")) {
                throw new ApiError(5, "Bad name: 1 to 30 characters without <, >, & or quotes");
            }
            int sex = r.getInt("sex", 0);
            if (sex != 1 && sex != 2) {
                throw new ApiError(3, "Bad sex");
            }
            int[] birth = Store.birthParts(r.get("birth"));
            int age = Store.age(r.get("birth"));
            if (birth == null || age < 18 || age > 99) {
                throw new ApiError(3, "Bad byear: you must be 18 to 99 years old");
            }
            me.name = nick;
            me.sex = sex;
            me.birth = birth[0] + "." + birth[1] + "." + birth[2];
            return new JSONObject();
        });

        server.add("a-editsettingsblock", r -> {
            Account me = me(r);
            for (String key : new String[]{"keeponline", "pushbegin", "pushend", "pushnotify", "pushsound", "emailnotify", "emailscribe"}) {
                if (r.get(key) != null) {
                    Store.put(me.settings, key, r.getInt(key, me.settings.optInt(key)));
                }
            }
            if (r.get("invisible") != null) {
                me.invisible = "1".equals(r.get("invisible"));
            }
            return new JSONObject();
        });

        server.add("a-updatestatus", r -> {
            Account me = me(r);
            String status = r.get("status", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&#39;", "'").replace("&amp;", "&").trim();
            if (status.length() > 200) {
                throw new ApiError(5, "The status is too long");
            }
            me.status = status;
            return new JSONObject();
        });

        server.add("a-eventaction", r -> {
            Account me = me(r);
            int id = r.getInt("id", -1);
            for (JSONObject event : me.events) {
                if (event.optInt("id") == id) {
                    me.events.remove(event);
                    if ("accept".equals(r.get("action"))) {
                        acceptEvent(store, me, event);
                    }
                    return new JSONObject();
                }
            }
            throw new ApiError(2, "The event is already gone");
        });

        server.add("a-livephone", r -> {
            Account me = me(r);
            String phone = r.get("phone", "").replaceAll("\\D", "");
            if (phone.length() < 10 || phone.length() > 15) {
                throw new ApiError(3, "Wrong phone number");
            }
            store.liveCodes.put(me.id, store.code());
            store.livePhones.put(me.id, phone);
            return new JSONObject();
        });

        server.add("a-livecode", r -> {
            Account me = me(r);
            String phone = r.get("phone", "").replaceAll("\\D", "");
            String code = store.liveCodes.get(me.id);
            if (code == null || !code.equals(r.get("code", "").trim()) || !phone.equals(store.livePhones.get(me.id))) {
                throw new ApiError(11, "Wrong code");
            }
            store.liveCodes.remove(me.id);
            me.phone = phone;
            me.live = true;
            return new JSONObject();
        });

        server.add("a-freekarma", r -> {
            Account me = me(r);
            if (me.freeKarma != 0) {
                throw new ApiError(12, "Free karma was already asked for");
            }
            me.freeKarma = 1;
            return json("profile", store.ownProfile(me, r.language));
        });

        server.add("a-updatelocation", r -> {
            Account me = me(r);
            me.mapX = r.getInt("x", me.mapX);
            me.mapY = r.getInt("y", me.mapY);
            return new JSONObject();
        });

        // ---- dictionary, locations, records

        server.add("a-constants", r -> Catalog.dictionary(store.base));

        server.add("a-location", r -> {
            String query = r.get("query", "");
            if (query.trim().length() < 2) {
                throw new ApiError(3, "The query is too short");
            }
            return json("geo", Catalog.suggest(r.getInt("filterType", 9), query, r.language));
        });

        server.add("a-notify", r -> {
            if (r.account != null && "fb_token".equals(r.get("key"))) {
                r.account.pushToken = r.get("value");
            }
            return report(store, r, "notify");
        });
        server.add("a-botnotify", r -> report(store, r, "botnotify"));
        server.add("a-premiumstat", r -> report(store, r, "premiumstat"));

        server.add("a-statistics", r -> {
            try {
                new JSONArray(r.get("data", ""));
            } catch (Exception e) {
                throw new ApiError(3, "Bad statistics data");
            }
            return report(store, r, "statistics");
        });

        server.add("a-vote", r -> {
            me(r);
            int rating = r.getInt("rating", 0);
            if (rating < 1 || rating > 5) {
                throw new ApiError(3, "The rating is 1 to 5");
            }
            return report(store, r, "vote");
        });

        server.add("a-campaignanswer", r -> {
            Account me = me(r);
            int answer = r.getInt("answer", -1);
            if (r.getInt("campaignId", 0) != 1 || answer != 0 && answer != 1) {
                throw new ApiError(3, "Unknown campaign or answer");
            }
            me.campaignAnswer = answer;
            return new JSONObject();
        });

        MediaEndpoints.register(server, store);
        ChatEndpoints.register(server, store);
    }

    // ---------------------------------------------------------------- helpers

    /** The signed-in account of the request, else errno 1. */
    static Account me(Request r) throws ApiError {
        if (r.account == null) {
            throw new ApiError(1, "Authorization required");
        }
        return r.account;
    }

    /** Another account by login, else errno 2. */
    static Account user(Store store, String login) throws ApiError {
        Account a = store.account(login);
        if (a == null || a.deleted) {
            throw new ApiError(2, "The user was not found");
        }
        return a;
    }

    /** What the social network knows of an identity ("osys:user"); an unknown one gets a plain profile. */
    static JSONObject socialProfile(Store store, String social) {
        JSONObject profile = store.socialProfiles.get(social);
        if (profile == null) {
            int net = social.matches("\\d+:.*") ? Integer.parseInt(social.substring(0, social.indexOf(':'))) : 0;
            profile = json("name", (net > 0 && net < SOCIAL_NAMES.length ? SOCIAL_NAMES[net] : "Social") + " user");
            store.socialProfiles.put(social, profile);
        }
        return profile;
    }

    /** errno 16 with a new captcha (detail.cappic, detail.capserv). */
    static ApiError captcha(Store store) {
        String token = store.newCaptcha();
        return new ApiError(16, "Enter the code from the picture",
                json("detail", json("cappic", store.captchaUrl(token), "capserv", token)));
    }

    static String crc32(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes());
        return String.valueOf(crc.getValue());
    }

    static JSONObject report(Store store, Request r, String what) {
        JSONObject record = new JSONObject(r.params);
        Store.put(record, "report", what);
        Store.put(record, "by", r.account == null ? null : r.account.login);
        store.reports.add(record);
        return new JSONObject();
    }

    /** What accepting an event does: a dating request makes both contacts, an invite lets in. */
    static void acceptEvent(Store store, Account me, JSONObject event) {
        JSONObject attach = event.optJSONObject("attach");
        JSONObject prof = event.optJSONObject("prof");
        String type = attach == null ? "" : attach.optString("type");
        if ("dating".equals(type) && prof != null) {
            Account from = store.account(prof.optString("login"));
            if (from != null) {
                store.contact(me, from);
                store.contact(from, me);
            }
        } else if ("gcinvite".equals(type)) {
            JSONObject to = attach.optJSONObject("chat_to");
            Store.GeoChat chat = to == null ? null : store.geoChats.get(to.optLong("chat_id"));
            if (chat != null) {
                chat.invited.add(me.id);
            }
        }
    }
}
