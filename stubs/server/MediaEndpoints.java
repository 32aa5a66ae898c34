/*
 * Stand-in for the app's server (part of the in-process replacement in this package): endpoints
 * of photos and albums, search and the lists of people (gallery, promo, views and likes), gifts,
 * and payments. Paid services are charged from the wallet balance, which is 0 unless a test tops
 * it up, so by default they answer errno 17 (low balance); outside payments never complete.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import server.ApiServer.ApiError;
import server.ApiServer.Request;
import server.Store.Account;
import server.Store.Album;
import server.Store.Photo;

import static server.Endpoints.me;
import static server.Endpoints.user;
import static server.Store.json;

final class MediaEndpoints {

    private MediaEndpoints() {
    }

    static final int PAGE = 20;
    static final int ALBUM_SIZE = 50;

    static void register(ApiServer server, final Store store) {

        // ---- photos and albums

        server.add("a-mainalbum", r -> {
            JSONObject reply = new JSONObject();
            store.putMainAlbum(reply, me(r), true);
            return reply;
        });

        server.add("a-albums", r -> {
            Account me = me(r);
            Account owner = r.get("login") == null ? me : user(store, r.get("login"));
            JSONArray albums = new JSONArray();
            for (Album album : owner.albums) {
                albums.put(store.albumJson(owner, album, owner == me || album.passCRC == null));
            }
            return json("albums", albums);
        });

        server.add("a-album", r -> {
            Account me = me(r);
            Account owner = r.get("login") == null ? me : user(store, r.get("login"));
            Album album = store.album(owner, r.getInt("id", -1));
            if (album == null) {
                throw new ApiError(13, "The album was not found");
            }
            boolean open = owner == me || album.passCRC == null || album.passCRC.equals(r.get("pass"));
            JSONObject a = store.albumJson(owner, album, open);
            if (open && owner != me) {
                JSONArray visible = new JSONArray();
                for (Photo p : store.photosOf(owner, album.id, false)) {
                    visible.put(store.photoJson(p));
                }
                Store.put(a, "foto", visible);
            }
            return json("albums", new JSONArray().put(a));
        });

        server.add("a-addphoto", r -> {
            Account me = me(r);
            byte[] bytes = r.files.containsKey("addfoto") ? r.files.get("addfoto") : r.files.get("addfile");
            if (!isImage(bytes)) {
                throw new ApiError(11, "The file is not a JPEG or PNG image");
            }
            int album = r.get("sys") != null ? -Math.abs(r.getInt("sys", 0)) : r.getInt("num", 0);
            if (album > 0 && store.album(me, album) == null) {
                throw new ApiError(13, "The album was not found");
            }
            if (album >= 0 && store.photosOf(me, album, true).size() >= ALBUM_SIZE) {
                throw new ApiError(9, "The album is full");
            }
            Photo p = store.addPhoto(me, album, bytes, r.get("name", ""));
            return store.photoJson(p);
        });

        server.add("a-setavatar", r -> {
            Account me = me(r);
            Photo p = ownPhoto(store, me, r.getInt("id", 0));
            if (p.album != 0) {
                throw new ApiError(3, "Only a photo of the main album can be the avatar");
            }
            me.avatarPhotoId = p.id;
            return new JSONObject();
        });

        server.add("a-hidephoto", r -> {
            Account me = me(r);
            Photo p = ownPhoto(store, me, r.getInt("id", 0));
            if (p.album != 0) {
                throw new ApiError(3, "Only photos of the main album can be hidden");
            }
            p.state = "1".equals(r.get("hide")) ? 2 : 0;
            return new JSONObject();
        });

        server.add("a-setthumbnail", r -> {
            Account me = me(r);
            Photo p = ownPhoto(store, me, r.getInt("id", 0));
            Album album = store.album(me, r.getInt("album", -1));
            if (album == null || p.album != album.id) {
                throw new ApiError(13, "The photo is not in this album");
            }
            album.coverId = p.id;
            return new JSONObject();
        });

        server.add("a-deletephoto", r -> {
            Account me = me(r);
            Photo p = ownPhoto(store, me, r.getInt("id", 0));
            store.photos.remove(p.id);
            for (Album album : me.albums) {
                if (album.coverId == p.id) {
                    album.coverId = -1;
                }
            }
            if (me.avatarPhotoId == p.id) {
                List<Photo> main = store.photosOf(me, 0, false);
                me.avatarPhotoId = main.isEmpty() ? 0 : main.get(0).id;
            }
            return new JSONObject();
        });

        server.add("a-gotrendphoto", r -> {
            Account me = me(r);
            Photo p = ownPhoto(store, me, r.getInt("id", 0));
            String notice = r.get("notice", "").trim();
            if (notice.length() > 140) {
                throw new ApiError(5, "The notice is too long");
            }
            store.pendingTrends.put(me.id, new Object[]{p.id, notice});
            return new JSONObject();
        });

        // ---- search and lists of people

        server.add("a-search", r -> {
            Account me = me(r);
            int page = r.getInt("p", 0), spol = r.getInt("spol", 3), bage = r.getInt("bage", 18), tage = r.getInt("tage", 99);
            int country = r.getInt("country", 0), region = r.getInt("region", 0), city = r.getInt("city", 0);
            int purp = r.getInt("purp", 0), campaign = r.getInt("campaign", 0);
            boolean online = "1".equals(r.get("online")), near = "1".equals(r.get("gmap"));
            List<Account> found = new ArrayList<>();
            for (Account a : store.accounts.values()) {
                int age = Store.age(a.birth);
                if (a == me || a.deleted || spol != 3 && spol != 0 && a.sex != spol || age < bage || tage > 0 && age > tage
                        || country != 0 && a.country != country || region != 0 && a.region != region || city != 0 && a.city != city
                        || purp > 0 && (a.purpose & (1 << (purp - 1))) == 0 || online && !store.online(a)
                        || campaign > 0 && a.campaignAnswer != 1
                        || near && Store.distance(me.mapX, me.mapY, a.mapX, a.mapY) < 0) {
                    continue;
                }
                found.add(a);
            }
            if (near) {
                found.sort((x, y) -> Long.compare(Store.distance(me.mapX, me.mapY, x.mapX, x.mapY),
                        Store.distance(me.mapX, me.mapY, y.mapX, y.mapY)));
            } else {
                found.sort((x, y) -> store.online(x) != store.online(y) ? (store.online(x) ? -1 : 1) : Long.compare(y.lastSeen, x.lastSeen));
            }
            return page(store, me, found, page, r.language);
        });

        server.add("a-gallery", r -> {
            Account me = me(r);
            JSONArray list = new JSONArray();
            for (JSONObject entry : store.gallery) {
                Account a = store.account(entry.optString("login"));
                JSONObject p = store.otherProfile(me, a, r.language);
                Store.put(p, "gal_num", entry.optInt("gal_num"));
                Store.put(p, "gal_foto", entry.optString("gal_foto"));
                Store.put(p, "gal_notice", entry.optString("gal_notice"));
                list.put(p);
            }
            return json("gallery", list);
        });

        server.add("a-dom2promo", r -> {
            Account me = me(r);
            List<Object[]> scored = new ArrayList<>();
            for (Account a : store.accounts.values()) {
                if (a != me && !a.deleted) {
                    scored.add(new Object[]{store.likeList(a, 5).size() * 10 + a.karma, a});
                }
            }
            scored.sort((x, y) -> (Integer) y[0] - (Integer) x[0]);
            JSONArray data = new JSONArray();
            for (int i = 0; i < scored.size() && i < 50; i++) {
                JSONObject p = store.otherProfile(me, (Account) scored.get(i)[1], r.language);
                Store.put(p, "dom2_score", scored.get(i)[0]);
                data.put(p);
            }
            return json("data", data);
        });

        server.add("a-sympathy", r -> {
            Account me = me(r);
            int type = r.getInt("type", 0), page = r.getInt("page", 0);
            List<Account> list;
            if (type >= 1 && type <= 3) {
                list = store.viewers(me, type == 1 ? 86400 : type == 2 ? 7 * 86400 : 30 * 86400);
                if (page == 0 && me.lookNew > 0) {
                    me.lookNew = 0;
                    store.pushWithCount(me, null, null);
                }
            } else if (type >= 4 && type <= 6) {
                list = store.likeList(me, type);
                if (page == 0 && (type == 5 && me.likeNew > 0 || type == 6 && me.mutualNew > 0)) {
                    me.likeNew = type == 5 ? 0 : me.likeNew;
                    me.mutualNew = type == 6 ? 0 : me.mutualNew;
                    store.pushWithCount(me, null, null);
                }
            } else {
                throw new ApiError(3, "Unknown list type");
            }
            list.removeIf(a -> a.deleted);
            return page(store, me, list, page, r.language);
        });

        server.add("a-like", r -> {
            Account me = me(r);
            Account other = user(store, r.get("login"));
            int like = r.getInt("like", 0);
            if (other == me || like != 1 && like != 2) {
                throw new ApiError(3, "Bad like");
            }
            store.like(me, other, like, r.getInt("photoId", 0));
            return json("own_like", like, "usr_like", store.likeValue(other, me));
        });

        server.add("a-gifts", r -> {
            Account me = me(r);
            Account owner = user(store, r.get("login"));
            int offset = Math.max(0, r.getInt("offset", 0)), limit = Math.max(1, r.getInt("limit", 50));
            JSONArray gifts = new JSONArray();
            for (int i = offset; i < owner.gifts.size() && i < offset + limit; i++) {
                JSONObject g = owner.gifts.get(owner.gifts.size() - 1 - i);
                Account from = store.accounts.get(g.optInt("from"));
                boolean showSender = g.optInt("private") == 0 || me == owner || me == from;
                gifts.put(json("id_gift", g.optInt("id_gift"), "date", g.optLong("date"), "text", g.optString("text"),
                        "private", g.optInt("private"), "user", showSender && from != null ? store.otherProfile(me, from, r.language) : null));
            }
            return json("gifts", gifts, "more", offset + limit < owner.gifts.size() ? 1 : 0);
        });

        // ---- payments

        server.add("a-payservice", r -> pay(store, me(r), r.get("service", ""), r));

        server.add("a-payconfirm", r -> {
            Account me = me(r);
            String service = r.get("service", "");
            String token = r.get("token");
            if (token == null) {
                // A service waiting for a wallet top-up: paid from the balance now.
                return pay(store, me, service, r);
            }
            if (!store.validPurchaseTokens.remove(token)) {
                throw new ApiError(14, "The purchase could not be verified");
            }
            if ("wallet".equals(service)) {
                String digits = r.get("sku", "").replaceAll("\\D", "");
                me.balance += digits.isEmpty() ? 100 : Integer.parseInt(digits);
            } else if ("elite".equals(service) || "elite_trial".equals(service)) {
                me.elite = true;
                me.eliteUntil = Math.max(Store.now(), me.eliteUntil) + 30 * 86400;
            } else {
                throw new ApiError(14, "Unknown product");
            }
            return new JSONObject();
        });

        server.add("a-payphone", r -> {
            me(r);
            String phone = r.get("phone", "").replaceAll("\\D", "");
            if (phone.length() < 10 || phone.length() > 15) {
                throw new ApiError(3, "Wrong phone number");
            }
            // The operator is asked to charge the phone; no operator answers here, so it stays unpaid.
            return Endpoints.report(store, r, "payphone");
        });

        server.add("a-paycard", r -> {
            me(r);
            if ("1".equals(r.get("recurrent"))) {
                throw new ApiError(11, "No saved card");
            }
            Endpoints.report(store, r, "paycard");
            return json("bill_id", String.valueOf(store.newId()), "merchant_id", "1396424",
                    "callback_url", store.base + "/api/a-paycallback/");
        });
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject page(Store store, Account me, List<Account> list, int page, String language) {
        JSONArray data = new JSONArray();
        for (int i = page * PAGE; i >= 0 && i < list.size() && i < (page + 1) * PAGE; i++) {
            data.put(store.otherProfile(me, list.get(i), language));
        }
        return json("data", data, "more", (page + 1) * PAGE < list.size() ? 1 : 0);
    }

    static Photo ownPhoto(Store store, Account me, int id) throws ApiError {
        Photo p = store.photos.get(id);
        if (p == null || p.owner != me) {
            throw new ApiError(2, "The photo was not found");
        }
        return p;
    }

    static boolean isImage(byte[] b) {
        return b != null && b.length > 4 && (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8
                || b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G');
    }

    static void charge(Account a, int price) throws ApiError {
        if (a.balance < price) {
            throw new ApiError(17, "Not enough money in the wallet: " + price + " needed, " + a.balance + " there");
        }
        a.balance -= price;
    }

    /** Buys a service from the wallet: the checks first, then the charge, then the work. */
    static JSONObject pay(Store store, Account me, String service, Request r) throws Exception {
        switch (service) {
            case "elite":
            case "elite_trial":
                charge(me, Catalog.PRICE_ELITE);
                me.elite = true;
                me.eliteUntil = Math.max(Store.now(), me.eliteUntil) + 30 * 86400;
                store.queueEvent(me, json("type", "payment", "payment", 2), null);
                break;
            case "karma": {
                int unit = r.getInt("unit", 0);
                if (unit <= 0) {
                    throw new ApiError(3, "Bad karma amount");
                }
                charge(me, unit / 10);
                me.karma += unit;
                break;
            }
            case "gift": {
                Account to = user(store, r.get("login"));
                int giftId = r.getInt("id", 0);
                if (!Catalog.giftExists(giftId)) {
                    throw new ApiError(14, "Unknown gift");
                }
                charge(me, Catalog.PRICE_GIFT);
                String comment = r.get("comment", "");
                int isPrivate = "1".equals(r.get("private")) ? 1 : 0;
                to.gifts.add(json("id_gift", giftId, "date", Store.now(), "text", comment, "private", isPrivate, "from", me.id));
                to.karma += 5;
                store.queueEvent(to, json("type", "gift", "id_gift", giftId, "text", comment), me);
                store.sendMessage(me, to, comment, new JSONArray().put(json("type", "gift", "id_gift", giftId, "text", comment)));
                break;
            }
            case "sticks": {
                int setId = r.getInt("id", 0);
                int cost = Catalog.stickerSetCost(setId);
                if (cost < 0) {
                    throw new ApiError(14, "Unknown sticker set");
                }
                if (me.stickerSets.contains(setId)) {
                    throw new ApiError(4, "The sticker set is already yours");
                }
                charge(me, cost);
                me.stickerSets.add(setId);
                store.queueEvent(me, json("type", "payment", "payment", 5), null);
                break;
            }
            case "up": {
                Object[] trend = store.pendingTrends.get(me.id);
                if (trend == null) {
                    throw new ApiError(3, "Choose a photo for the gallery first");
                }
                charge(me, Catalog.PRICE_UP * Math.max(1, r.getInt("item", 1)));
                store.pendingTrends.remove(me.id);
                store.addToGallery(me, (Integer) trend[0], (String) trend[1], Math.max(1, r.getInt("item", 1)));
                store.queueEvent(me, json("type", "payment", "payment", 1, "pstn_site", 1, "balance", me.balance), null);
                break;
            }
            case "crgchat": {
                Store.GeoChat chat = store.geoChats.get((long) r.getInt("id", 0));
                if (chat == null || chat.owner != me) {
                    throw new ApiError(2, "The chat was not found");
                }
                if (chat.active) {
                    throw new ApiError(4, "The chat is already paid for");
                }
                charge(me, Catalog.PRICE_GEO_CHAT);
                chat.active = true;
                break;
            }
            default:
                throw new ApiError(14, "Unknown service " + service);
        }
        return new JSONObject();
    }
}
