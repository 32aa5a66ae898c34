/*
 * Stand-in for the app's server (part of the in-process replacement in this package): the fixed
 * data the server hands out — the constant dictionary (gifts, stickers, covers, prices, karma
 * rules, campaign), the questionnaire template and a small dictionary of countries, regions and
 * cities for location suggestions.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Catalog {

    private Catalog() {
    }

    // Prices in wallet units; karma costs of geo-chat actions (the "rulezconst" values).
    static final int PRICE_ELITE = 100;
    static final int PRICE_GIFT = 10;
    static final int PRICE_UP = 80;
    static final int PRICE_GEO_CHAT = 50;
    static final int KARMA_PIC_POST = 10;
    static final int KARMA_AVATAR = 20;
    static final int KARMA_EDIT_CHAT = 10;
    static final int KARMA_DATING = 5;
    static final int FREE_STICKER_SET = 1;

    /** Gift catalogue: {category id, category name, gift ids...}. */
    static final Object[][] GIFTS = {
            {1, "Flowers", 1, 2, 3},
            {2, "Sweets", 4, 5},
            {3, "Romance", 6, 7, 8},
    };
    static final String[] GIFT_NAMES = {"", "Rose", "Tulips", "Bouquet", "Cake", "Chocolate", "Heart", "Kiss", "Ring"};

    /** Sticker sets: {set id, name, cost, sticker ids...}. Set 1 is free and owned by everyone. */
    static final Object[][] STICKER_SETS = {
            {1, "Smiles", 0, 101, 102, 103, 104},
            {2, "Cats", 30, 201, 202, 203},
            {3, "Love", 50, 301, 302, 303},
    };

    static int stickerSetCost(int setId) {
        for (Object[] set : STICKER_SETS) {
            if ((Integer) set[0] == setId) {
                return (Integer) set[2];
            }
        }
        return -1;
    }

    static boolean giftExists(int giftId) {
        return giftId > 0 && giftId < GIFT_NAMES.length;
    }

    static boolean stickerExists(int stickerId) {
        for (Object[] set : STICKER_SETS) {
            for (int i = 3; i < set.length; i++) {
                if ((Integer) set[i] == stickerId) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The constant dictionary; image URLs point at this server. */
    static JSONObject dictionary(String base) throws Exception {
        JSONObject d = new JSONObject();
        JSONArray giftcat = new JSONArray();
        for (Object[] cat : GIFTS) {
            JSONArray gifts = new JSONArray();
            for (int i = 2; i < cat.length; i++) {
                int id = (Integer) cat[i];
                gifts.put(new JSONObject().put("id", id).put("name", GIFT_NAMES[id]).put("show", 1));
            }
            giftcat.put(new JSONObject().put("id", cat[0]).put("name", cat[1]).put("gifts", gifts));
        }
        d.put("gifts", new JSONObject()
                .put("img_small", base + "/img/gift/s@.png")
                .put("img_big", base + "/img/gift/b@.png")
                .put("img_huge", base + "/img/gift/h@.png")
                .put("giftcat", giftcat));

        JSONArray sets = new JSONArray();
        for (Object[] set : STICKER_SETS) {
            JSONArray stickers = new JSONArray();
            for (int i = 3; i < set.length; i++) {
                stickers.put(new JSONObject().put("id", set[i]).put("x", 128).put("y", 128));
            }
            sets.put(new JSONObject().put("id", set[0]).put("name", set[1]).put("new", (Integer) set[0] == 3 ? 1 : 0)
                    .put("cost", set[2]).put("set", stickers));
        }
        d.put("sticks", new JSONObject()
                .put("img_stick", base + "/img/stick/@.png")
                .put("img_set", base + "/img/stickset/@.png")
                .put("img_setico", base + "/img/stickico/@.png")
                .put("sets", sets));

        JSONArray backgrounds = new JSONArray();
        for (int id = 1; id <= 6; id++) {
            backgrounds.put(new JSONObject().put("id", id));
        }
        d.put("covers", new JSONObject().put("img", base + "/img/cover/@.png")
                .put("sets", new JSONArray().put(new JSONObject().put("id", 1).put("background", backgrounds))));

        d.put("purse", new JSONArray()
                // no "prod": the app takes the product at the same place of its own SKU list
                .put(new JSONObject().put("title", "100 coins").put("desc", "Top up the wallet by 100"))
                .put(new JSONObject().put("title", "500 coins").put("desc", "Top up the wallet by 500")));
        d.put("service", new JSONObject()
                .put("purse_mcp", prices("purse", "purse_mcp", 100, 500))
                .put("purse_card", prices("purse", "purse_card", 100, 500))
                .put("purse_up_card", prices("purse", "purse_up_card", 100, 500))
                .put("elite_mcp", prices("elite", "elite_mcp", 149, 399))
                .put("elite_card", prices("elite", "elite_card", 149, 399)));
        d.put("rulezconst", new JSONObject()
                .put("min_karma_pic_post", KARMA_PIC_POST)
                .put("pen_ava_set", -KARMA_AVATAR)
                .put("photo", KARMA_PIC_POST)
                .put("chat", KARMA_EDIT_CHAT)
                .put("avatar", KARMA_AVATAR)
                .put("dating", KARMA_DATING));
        d.put("campaign", new JSONObject().put("id", 1).put("title", "Summer walks")
                .put("ask", "Would you like to meet for a walk this summer?"));
        d.put("var", new JSONObject().put("my_target_ad_enabled", 0));
        return d;
    }

    private static JSONArray prices(String service, String prod, int... amounts) throws Exception {
        JSONArray list = new JSONArray();
        for (int amount : amounts) {
            list.put(new JSONObject().put("label", amount + " RUB").put("amount", amount).put("currency", "RUB")
                    .put("prod", prod + "_" + amount).put("service", service).put("notify", ""));
        }
        return list;
    }

    /**
     * The questionnaire template: {block name, desc, icon, chapter, entities...}; an entity is
     * {key, type, desc, extra} where extra is "min-max" for int or the option texts joined by '|'.
     */
    private static final String[][] TEMPLATE = {
            {"meet", "Looking for", "meet", "Dating",
                    "m_pol", "option_single", "Looking for", "Man|Woman|Man or woman",
                    "m_bage", "int", "Age from", "18-80",
                    "m_tage", "int", "Age to", "18-80",
                    "m_purp", "option_multi", "Purpose", "Friendship|Dating|Relationship|Marriage|Chat",
                    "m_who", "string", "Who I want to meet", ""},
            // no entities: the profile screens place the m_who and selfwr texts under these two
            {"find", "", "", ""},
            {"about", "", "", ""},
            {"type", "Main information", "type", "",
                    "family", "option_single_gender", "Marital status", "Single|In a relationship|Married",
                    "children", "option_single", "Children", "No children|Have children|Want children",
                    "lprioo", "option_single", "Life priorities", "Family|Career|Travel|Creativity"},
            {"me", "Appearance", "me", "About me",
                    "height", "int", "Height", "140-220",
                    "weight", "int", "Weight", "40-150",
                    "hair", "option_single", "Hair", "Blond|Brown|Black|Red|Grey",
                    "body", "option_single", "Body", "Slim|Average|Athletic|Large"},
            {"self", "About me", "self", "About me",
                    "selfwr", "string", "About me", "",
                    "interests", "option_multi", "Interests", "Music|Sport|Cinema|Books|Travel|Cooking"},
            {"personal", "Habits", "personal", "",
                    "smoking", "option_single", "Smoking", "Don't smoke|Smoke sometimes|Smoke",
                    "alcohol", "option_single", "Alcohol", "Don't drink|Drink sometimes|Drink"},
    };

    static JSONObject template() throws Exception {
        JSONArray blocks = new JSONArray();
        for (String[] b : TEMPLATE) {
            JSONArray entities = new JSONArray();
            for (int i = 4; i < b.length; i += 4) {
                JSONObject e = new JSONObject().put("key", b[i]).put("type", b[i + 1]).put("desc", b[i + 2]);
                String extra = b[i + 3];
                if ("int".equals(b[i + 1])) {
                    String[] range = extra.split("-");
                    e.put("min", Integer.parseInt(range[0])).put("max", Integer.parseInt(range[1]));
                } else if (!extra.isEmpty()) {
                    JSONArray fields = new JSONArray();
                    String[] texts = extra.split("\\|");
                    for (int v = 0; v < texts.length; v++) {
                        fields.put(new JSONObject().put("value", String.valueOf(v + 1)).put("text", texts[v]));
                    }
                    if ("option_single_gender".equals(b[i + 1])) {
                        e.put("other", 0).put("fields_m", fields).put("fields_w", fields);
                    } else {
                        e.put("fields", fields);
                    }
                }
                entities.put(e);
            }
            blocks.put(new JSONObject().put("name", b[0]).put("desc", b[1]).put("icon", b[2]).put("chapter", b[3])
                    .put("entities", entities));
        }
        return new JSONObject().put("blocks", blocks);
    }

    /** Template keys of a block, with their types: {key, type, key, type, ...}; null if unknown. */
    static List<String[]> blockKeys(String block) {
        for (String[] b : TEMPLATE) {
            if (b[0].equals(block)) {
                List<String[]> keys = new ArrayList<>();
                for (int i = 4; i < b.length; i += 4) {
                    keys.add(new String[]{b[i], b[i + 1]});
                }
                return keys;
            }
        }
        return null;
    }

    // ---- Locations: {code, English name, Russian name, parent code} ----
    // Russia and its places have the codes the app itself knows (AbstractUser.isFromRussia, the
    // default cities of LocationAutoCompleteAdapter).

    static final Object[][] COUNTRIES = {
            {3159, "Russia", "Россия"},
            {2, "Germany", "Германия"},
            {3, "United Kingdom", "Великобритания"},
            {4, "USA", "США"},
    };
    static final Object[][] REGIONS = {
            {4312, "Moscow", "Москва", 3159},
            {4925, "Saint Petersburg", "Санкт-Петербург", 3159},
            {4528, "Novosibirsk Oblast", "Новосибирская область", 3159},
            {20, "Berlin", "Берлин", 2},
            {21, "Bavaria", "Бавария", 2},
            {30, "England", "Англия", 3},
            {40, "California", "Калифорния", 4},
            {41, "New York State", "Штат Нью-Йорк", 4},
    };
    static final Object[][] CITIES = {
            {4400, "Moscow", "Москва", 4312},
            {4962, "Saint Petersburg", "Санкт-Петербург", 4925},
            {4549, "Novosibirsk", "Новосибирск", 4528},
            {4550, "Berdsk", "Бердск", 4528},
            {200, "Berlin", "Берлин", 20},
            {201, "Munich", "Мюнхен", 21},
            {202, "Nuremberg", "Нюрнберг", 21},
            {300, "London", "Лондон", 30},
            {301, "Manchester", "Манчестер", 30},
            {400, "Los Angeles", "Лос-Анджелес", 40},
            {401, "San Francisco", "Сан-Франциско", 40},
            {402, "New York", "Нью-Йорк", 41},
    };

    static Object[] find(Object[][] table, int code) {
        for (Object[] row : table) {
            if ((Integer) row[0] == code) {
                return row;
            }
        }
        return null;
    }

    static String name(Object[][] table, int code, String language) {
        Object[] row = find(table, code);
        return row == null ? "" : (String) row["ru".equals(language) ? 2 : 1];
    }

    /** Country, region and city codes that fit together (a zero part is left out). */
    static boolean locationFits(int country, int region, int city) {
        if (find(COUNTRIES, country) == null) {
            return false;
        }
        Object[] r = region == 0 ? null : find(REGIONS, region);
        if (region != 0 && (r == null || (Integer) r[3] != country)) {
            return false;
        }
        Object[] c = city == 0 ? null : find(CITIES, city);
        return city == 0 || c != null && (Integer) c[3] == region;
    }

    static int regionOfCity(int city) {
        Object[] c = find(CITIES, city);
        return c == null ? 0 : (Integer) c[3];
    }

    static int countryOfRegion(int region) {
        Object[] r = find(REGIONS, region);
        return r == null ? 0 : (Integer) r[3];
    }

    /** Suggestions whose name starts with the query: cities only (type 5) or anything (type 9). */
    static JSONArray suggest(int type, String query, String language) throws Exception {
        String q = query.trim().toLowerCase();
        JSONArray geo = new JSONArray();
        int ru = "ru".equals(language) ? 2 : 1;
        for (Object[] c : CITIES) {
            if (matches(c, q)) {
                int region = (Integer) c[3];
                int country = countryOfRegion(region);
                geo.put(new JSONObject().put("code", c[0]).put("name", c[ru])
                        .put("code_country", country).put("name_country", find(COUNTRIES, country)[ru])
                        .put("code_region", region).put("name_region", find(REGIONS, region)[ru]));
            }
        }
        if (type != 5) {
            for (Object[] r : REGIONS) {
                if (matches(r, q)) {
                    int country = (Integer) r[3];
                    geo.put(new JSONObject().put("code", r[0]).put("name", r[ru])
                            .put("code_country", country).put("name_country", find(COUNTRIES, country)[ru]));
                }
            }
            for (Object[] c : COUNTRIES) {
                if (matches(c, q)) {
                    geo.put(new JSONObject().put("code", c[0]).put("name", c[ru]));
                }
            }
        }
        return geo;
    }

    private static boolean matches(Object[] row, String q) {
        return !q.isEmpty() && (((String) row[1]).toLowerCase().startsWith(q) || ((String) row[2]).toLowerCase().startsWith(q));
    }
}
