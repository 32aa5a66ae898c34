/*
 * Stand-in for the app's server (part of the in-process replacement in this package): endpoints
 * of contacts and folders, private messages with read marks, and geo chats (members, moderators,
 * bans, invites, karma rules). New messages reach the other side by long poll.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import server.ApiServer.ApiError;
import server.ApiServer.Request;
import server.Store.Account;
import server.Store.Contact;
import server.Store.GeoChat;
import server.Store.GeoMessage;
import server.Store.Member;
import server.Store.Message;

import static server.Endpoints.me;
import static server.Endpoints.user;
import static server.Store.json;

final class ChatEndpoints {

    private ChatEndpoints() {
    }

    static void register(ApiServer server, final Store store) {

        // ---- contacts and folders

        server.add("a-contacts", r -> {
            Account me = me(r);
            if (r.get("login") != null) {
                return json("user", new JSONArray().put(contactJson(store, me, user(store, r.get("login")), r.language)), "has_more", 0);
            }
            int type = r.getInt("type", 0), offset = Math.max(0, r.getInt("offset", 0)), limit = Math.max(1, r.getInt("limit", 10));
            List<Object[]> found = new ArrayList<>();
            for (Integer id : me.contacts.keySet()) {
                Account a = store.accounts.get(id);
                Contact c = me.contacts.get(id);
                List<Message> dialog = store.dialog(me, a);
                int unread = 0;
                for (Message m : dialog) {
                    unread += m.from == a && !m.read ? 1 : 0;
                }
                if (c.fid == 4 || type == 1 && !store.online(a) || type == 2 && unread == 0 || type == 3 && c.fid != 2) {
                    continue;
                }
                found.add(new Object[]{dialog.isEmpty() ? 0L : dialog.get(dialog.size() - 1).id, a});
            }
            found.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
            JSONArray users = new JSONArray();
            for (int i = offset; i < found.size() && i < offset + limit; i++) {
                users.put(contactJson(store, me, (Account) found.get(i)[1], r.language));
            }
            return json("user", users, "has_more", offset + limit < found.size() ? 1 : 0);
        });

        server.add("a-movetodir", r -> {
            Account me = me(r);
            Account other = user(store, r.get("login"));
            String dir = r.get("dir", "");
            int fid = "fav".equals(dir) ? 2 : "blk".equals(dir) ? 3 : "del".equals(dir) ? 4 : "res".equals(dir) ? 0 : -1;
            if (fid < 0 || other == me) {
                throw new ApiError(3, "Unknown folder " + dir);
            }
            Contact c = store.contact(me, other);
            c.fid = fid;
            if (fid == 4) {
                c.deletedBefore = store.newId();
            }
            return new JSONObject();
        });

        server.add("a-complain", r -> {
            Account me = me(r);
            user(store, r.get("login"));
            if (r.getInt("reason", 0) < 1) {
                throw new ApiError(3, "Choose a reason");
            }
            return Endpoints.report(store, r, "complain");
        });

        // ---- private messages

        server.add("a-messages", r -> {
            Account me = me(r);
            Account other = user(store, r.get("login"));
            int offset = Math.max(0, r.getInt("offset", 0)), limit = Math.max(1, r.getInt("limit", 50));
            List<Message> dialog = store.dialog(me, other);
            JSONArray list = new JSONArray();
            for (int i = offset; i < dialog.size() && i < offset + limit; i++) {
                Message m = dialog.get(dialog.size() - 1 - i);
                list.put(json("muid", m.id, "mid", m.id, "time", m.time, "type", m.from == me ? 1 : 0,
                        "status", m.read ? 0 : 1, "msg", m.text, "attach", m.attach));
            }
            return json("messages", list, "has_more", offset + limit < dialog.size() ? 1 : 0);
        });

        server.add("a-sendmessage", r -> {
            Account me = me(r);
            Account to = user(store, r.get("login"));
            if (to == me) {
                throw new ApiError(3, "You can't write to yourself");
            }
            JSONArray attach = attach(r);
            String text = r.get("msg", "");
            if (text.trim().isEmpty() && attach.length() == 0) {
                throw new ApiError(5, "The message is empty");
            }
            if (store.dialog(me, to).isEmpty() && store.dialog(to, me).isEmpty()) {
                // A new dialog: too many within an hour ask for a captcha, and more than the free
                // ones a day need premium (or an ad that releases the message).
                int lastHour = 0, lastDay = 0;
                for (long t : me.dialogsOpened) {
                    lastHour += Store.now() - t < 3600 ? 1 : 0;
                    lastDay += Store.now() - t < 86400 ? 1 : 0;
                }
                if (lastHour >= store.dialogsBeforeCaptcha && !store.solveCaptcha(r.get("capserv"), r.get("capcode"))) {
                    throw Endpoints.captcha(store);
                }
                if (!me.elite && lastDay >= store.freeDialogsPerDay && !"1".equals(r.get("ad"))) {
                    throw new ApiError(8, "Premium is needed to start more than " + store.freeDialogsPerDay + " dialogs a day");
                }
                me.dialogsOpened.add(Store.now());
            }
            Message m = store.sendMessage(me, to, text, attach);
            return json("time", m.time, "mid", m.id, "muid", m.id);
        });

        server.add("a-markread", r -> {
            store.markRead(me(r), user(store, r.get("login")));
            return new JSONObject();
        });

        // ---- geo chats

        server.add("a-geochats", r -> {
            Account me = me(r);
            int type = r.getInt("type", 2);
            List<GeoChat> list = new ArrayList<>();
            for (GeoChat c : store.geoChats.values()) {
                Member m = c.members.get(me.id);
                if (type == 1 ? m != null && m.subscribed : c.active || c.owner == me) {
                    list.add(c);
                }
            }
            if (type != 1) {
                list.sort((x, y) -> {
                    long dx = Store.distance(me.mapX, me.mapY, x.mapX, x.mapY), dy = Store.distance(me.mapX, me.mapY, y.mapX, y.mapY);
                    return dx != dy ? Long.compare(dx < 0 ? Long.MAX_VALUE : dx, dy < 0 ? Long.MAX_VALUE : dy)
                            : store.participants(y) - store.participants(x);
                });
            }
            JSONArray chats = new JSONArray();
            for (GeoChat c : list) {
                chats.put(store.geoChatJson(c, me));
            }
            return json("chats", chats, "may_create", owned(store, me) < maxOwned(me) ? 1 : 0);
        });

        server.add("a-geochatmessages", r -> {
            Account me = me(r);
            GeoChat c = chat(store, r);
            int offset = Math.max(0, r.getInt("offset", 0)), limit = Math.max(1, r.getInt("limit", 50));
            JSONArray list = new JSONArray();
            for (int i = offset; i < c.messages.size() && i < offset + limit; i++) {
                list.put(store.geoMessageJson(c, c.messages.get(c.messages.size() - 1 - i)));
            }
            JSONObject state = store.geoChatJson(c, me);
            return json("messages", list, "has_more", offset + limit < c.messages.size() ? 1 : 0,
                    "ban", state.optInt("ban"), "subscr", state.optInt("subscr"), "user_id", state.optLong("user_id"),
                    "owner_id", state.optLong("owner_id"), "is_moder", state.optInt("is_moder"));
        });

        server.add("a-geochatsend", r -> {
            Account me = me(r);
            GeoChat c = chat(store, r);
            if (!c.active) {
                throw new ApiError(2, "The chat is not open yet");
            }
            if (c.bans.contains(me.id)) {
                throw new ApiError(12, "You are banned in this chat");
            }
            Member m = c.members.get(me.id);
            if ((m == null || !m.subscribed) && !c.invited.contains(me.id) && !fits(c, me)) {
                throw new ApiError(12, "This chat is for other people");
            }
            JSONArray attach = attach(r);
            for (int i = 0; i < attach.length(); i++) {
                if ("image".equals(attach.getJSONObject(i).optString("type")) && me.karma < Catalog.KARMA_PIC_POST) {
                    throw new ApiError(12, "Posting photos needs at least " + Catalog.KARMA_PIC_POST + " karma");
                }
            }
            String text = r.get("msg", "");
            if (text.trim().isEmpty() && attach.length() == 0) {
                throw new ApiError(5, "The message is empty");
            }
            GeoMessage g = store.postGeoMessage(c, me, text, attach, 0);
            return json("mess", json("msg", g.text, "time", g.time, "muid", g.id, "user_id", g.userId, "avaurl", me.geoAvatar),
                    "avaurl", me.geoAvatar, "user_id", g.userId, "needpay_karma", 0);
        });

        server.add("a-geochatmarkread", r -> {
            Account me = me(r);
            GeoChat c = chat(store, r);
            Member m = c.members.get(me.id);
            if (m != null && !c.messages.isEmpty()) {
                m.lastRead = c.messages.get(c.messages.size() - 1).id;
                store.pushWithCount(me, null, null);
            }
            return new JSONObject();
        });

        server.add("a-geochatcreate", r -> {
            Account me = me(r);
            String title = r.get("title", "").trim();
            if (title.isEmpty() || title.length() > 60) {
                throw new ApiError(5, "The title must be 1 to 60 characters");
            }
            int sexSearch = r.getInt("sexSearch", 0);
            if (sexSearch != 0 && !me.elite) {
                throw new ApiError(8, "Chats with restrictions need premium");
            }
            int owned = owned(store, me);
            if (owned >= maxOwned(me)) {
                throw new ApiError(4, "You can't create more chats");
            }
            GeoChat c = store.createGeoChat(me, title);
            c.color = Math.max(1, Math.min(8, r.getInt("colorIndex", 0) + 1));
            c.background = Math.max(1, r.getInt("systemCoverId", 1));
            c.coverPhoto = ownPhotoId(store, me, r.getInt("customCoverId", -1));
            c.sexSearch = sexSearch;
            c.minAge = r.getInt("minAge", 0);
            c.maxAge = r.getInt("maxAge", 0);
            // One chat is free; a second one (without premium) is opened after paying "crgchat".
            c.active = me.elite || owned == 0;
            return json("chat_id", c.id, "needpay", c.active ? 0 : 1);
        });

        server.add("a-geochatedit", r -> {
            Account me = me(r);
            GeoChat c = chat(store, r);
            moderator(c, me);
            if (me.karma < Catalog.KARMA_EDIT_CHAT) {
                return json("needpay_karma", 1, "karmacost", Catalog.KARMA_EDIT_CHAT);
            }
            String title = r.get("title", "").trim();
            if (title.isEmpty() || title.length() > 60) {
                throw new ApiError(5, "The title must be 1 to 60 characters");
            }
            c.title = title;
            int custom = r.getInt("customCoverId", -1);
            if (custom > 0) {
                c.coverPhoto = ownPhotoId(store, me, custom);
            } else if (r.getInt("systemCoverId", 0) > 0) {
                c.background = r.getInt("systemCoverId", 1);
                c.coverPhoto = 0;
            }
            return json("needpay_karma", 0);
        });

        server.add("a-geochatleave", r -> {
            Account me = me(r);
            Member m = chat(store, r).members.get(me.id);
            if (m != null) {
                m.subscribed = false;
            }
            return new JSONObject();
        });

        server.add("a-geochatavatar", r -> {
            Account me = me(r);
            long chatId = r.getInt("chat_id", 0);
            int photoId = r.getInt("photoId", 0);
            GeoChat c = chatId == 0 ? null : chat(store, r);
            if (c != null) {
                moderator(c, me);
            }
            if (photoId != 0) {
                ownPhotoId(store, me, photoId);
                if (me.karma < Catalog.KARMA_AVATAR) {
                    return json("needpay_karma", 1, "karmacost", Catalog.KARMA_AVATAR, "karma", me.karma);
                }
                me.karma -= Catalog.KARMA_AVATAR;
            }
            if (c == null) {
                me.geoAvatar = store.photoUrl(photoId);
                me.geoAvatarModeration = photoId != 0;
            } else {
                c.avatarPhoto = photoId;
                c.avatarModeration = photoId != 0;
            }
            return json("needpay_karma", 0, "karma", me.karma);
        });

        server.add("a-geochatblock", r -> {
            Account me = me(r);
            GeoChat c = chat(store, r);
            Account target = member(store, c, r);
            Member mine = c.members.get(me.id);
            if (target == me || mine == null) {
                throw new ApiError(12, "You can't block this user");
            }
            Member theirs = c.members.get(target.id);
            theirs.complaints.add(me.id);
            if (mine.moderator || c.owner == me || theirs.complaints.size() >= 3) {
                c.bans.add(target.id);
                theirs.subscribed = false;
            }
            for (GeoMessage g : c.messages) {
                g.blamed |= g.from == target;
            }
            return new JSONObject();
        });

        server.add("a-geochatdating", r -> {
            Account me = me(r);
            GeoChat c = chat(store, r);
            Account target = member(store, c, r);
            Member mine = c.members.get(me.id);
            if (target == me || mine == null) {
                throw new ApiError(4, "You can't send a dating request to this user");
            }
            if (me.karma < Catalog.KARMA_DATING) {
                return json("needpay_karma", 1, "karmacost", Catalog.KARMA_DATING);
            }
            if (!c.members.get(target.id).datingFrom.add(me.id)) {
                throw new ApiError(4, "The request was already sent");
            }
            store.queueEvent(target, json("type", "dating", "avaurl", me.geoAvatar, "user_id", mine.userId,
                    "chat", json("title", c.title, "chat_id", c.id)), me);
            return json("needpay_karma", 0);
        });

        server.add("a-geochatmoderator", r -> {
            Account me = me(r);
            GeoChat c = chat(store, r);
            if (c.owner != me) {
                throw new ApiError(12, "Only the owner appoints moderators");
            }
            Account target = member(store, c, r);
            boolean moder = "1".equals(r.get("moder"));
            c.members.get(target.id).moderator = moder;
            store.queueEvent(target, json("type", moder ? "gcmoderadd" : "gcmoderdel",
                    "chat", json("title", c.title, "chat_id", c.id)), me);
            return new JSONObject();
        });

        server.add("a-geochatinvite", r -> {
            Account me = me(r);
            GeoChat to = store.geoChats.get((long) r.getInt("chat_id_to", 0));
            if (to == null) {
                throw new ApiError(2, "The chat was not found");
            }
            Member mine = to.members.get(me.id);
            if (mine == null || !mine.subscribed) {
                throw new ApiError(12, "Only members invite into a chat");
            }
            Account target;
            if (r.get("login") != null) {
                target = user(store, r.get("login"));
            } else {
                target = member(store, chat(store, r), r);
            }
            Member theirs = to.members.get(target.id);
            if (theirs != null && theirs.subscribed) {
                throw new ApiError(4, "The user is already in this chat");
            }
            to.invited.add(target.id);
            String avatar = to.avatarPhoto > 0 ? store.photoUrl(to.avatarPhoto) : "";
            if (r.get("login") != null) {
                store.sendMessage(me, target, to.title, new JSONArray().put(json("type", "gcinvite", "id", to.id,
                        "chat_id_to", to.id, "avaurl", avatar, "title", to.title, "csum", csum(store, to, target))));
            } else {
                GeoChat from = chat(store, r);
                store.queueEvent(target, json("type", "gcinvite", "avaurl", me.geoAvatar,
                        "user_id", from.members.containsKey(me.id) ? from.members.get(me.id).userId : 0,
                        "chat", json("title", from.title, "chat_id", from.id),
                        "chat_to", json("title", to.title, "chat_id", to.id)), me);
            }
            return new JSONObject();
        });

        server.add("a-geochatregister", r -> {
            Account me = me(r);
            GeoChat c = chat(store, r);
            Member m = c.members.get(me.id);
            if (m != null && m.subscribed) {
                throw new ApiError(4, "You are already in this chat", json("chat", store.geoChatJson(c, me)));
            }
            if (c.bans.contains(me.id)) {
                throw new ApiError(12, "You are banned in this chat");
            }
            String csum = r.get("csum");
            if (csum != null && !csum.equals(csum(store, c, me))) {
                throw new ApiError(11, "The invitation is not valid");
            }
            if (csum == null && !c.invited.contains(me.id) && !(c.active && fits(c, me))) {
                throw new ApiError(12, "This chat is for other people");
            }
            store.join(c, me);
            c.invited.remove(me.id);
            return json("chat", store.geoChatJson(c, me));
        });

        server.add("a-geochatprofile", r -> {
            Account me = me(r);
            GeoChat c = chat(store, r);
            Account target = member(store, c, r);
            if (target != me) {
                store.view(me, target);
            }
            return json("profile", store.otherProfile(me, target, r.language));
        });

        server.add("a-phonesimport", r -> {
            Account me = me(r);
            String phone = r.get("phone", "").replaceAll("\\D", "");
            if (phone.length() < 10 || phone.length() > 15) {
                throw new ApiError(3, "Wrong phone number");
            }
            me.phone = phone;
            return Endpoints.report(store, r, "phonesimport");
        });

        // ---- other users' profiles (they count as views)

        server.add("a-userprofile", r -> {
            Account me = me(r);
            Account other = user(store, r.get("login"));
            store.view(me, other);
            return json("profile", store.otherProfile(me, other, r.language));
        });
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject contactJson(Store store, Account me, Account a, String language) {
        JSONObject o = store.otherProfile(me, a, language);
        Store.put(o, "anonim", 0);
        Store.put(o, "service", 0);
        Store.put(o, "favor", o.optInt("fid") == 2 ? 1 : 0);
        return o;
    }

    /** The "attach" param: a JSON array of attachments, checked. */
    static JSONArray attach(Request r) throws ApiError {
        String text = r.get("attach");
        if (text == null || text.trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            JSONArray attach = new JSONArray(text);
            for (int i = 0; i < attach.length(); i++) {
                JSONObject a = attach.getJSONObject(i);
                String type = a.optString("type");
                boolean ok = "image".equals(type) ? !a.optString("url").isEmpty()
                        : "stick".equals(type) ? Catalog.stickerExists(a.optInt("id"))
                        : "gift".equals(type) ? Catalog.giftExists(a.optInt("id_gift"))
                        : "anim".equals(type) || "gcinvite".equals(type);
                if (!ok) {
                    throw new ApiError(11, "Bad attachment");
                }
            }
            return attach;
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw new ApiError(11, "Bad attachment");
        }
    }

    static GeoChat chat(Store store, Request r) throws ApiError {
        GeoChat c = store.geoChats.get((long) r.getInt("chat_id", 0));
        if (c == null) {
            throw new ApiError(2, "The chat was not found");
        }
        return c;
    }

    static Account member(Store store, GeoChat c, Request r) throws ApiError {
        Account a = store.memberAccount(c, r.getInt("user_id", 0));
        if (a == null) {
            throw new ApiError(2, "The user was not found in this chat");
        }
        return a;
    }

    static void moderator(GeoChat c, Account me) throws ApiError {
        Member m = c.members.get(me.id);
        if (c.owner != me && (m == null || !m.moderator)) {
            throw new ApiError(12, "Only the owner and moderators may do this");
        }
    }

    /** Whether the account passes the chat's restrictions (sex, age). */
    static boolean fits(GeoChat c, Account a) {
        int age = Store.age(a.birth);
        return (c.sexSearch == 0 || c.sexSearch == 3 || c.sexSearch == a.sex)
                && (c.minAge <= 0 || age >= c.minAge) && (c.maxAge <= 0 || age <= c.maxAge);
    }

    static int owned(Store store, Account me) {
        int owned = 0;
        for (GeoChat c : store.geoChats.values()) {
            owned += c.owner == me ? 1 : 0;
        }
        return owned;
    }

    static int maxOwned(Account me) {
        return me.elite ? 3 : 2;
    }

    static int ownPhotoId(Store store, Account me, int id) throws ApiError {
        if (id <= 0) {
            return 0;
        }
        return MediaEndpoints.ownPhoto(store, me, id).id;
    }

    /** The check sum of an invitation of one account into one chat. */
    static String csum(Store store, GeoChat c, Account a) {
        return Endpoints.crc32(c.id + ":" + a.id + ":" + store.secret);
    }
}
