/*
 * Builds the profile questionnaire structure and publishes it through getBlocks: an ordered map
 * from block name to ProfileBlock, where each block holds typed attribute descriptions.
 * initProfileStructure first parses the blocks sent by the account service. It then parses a
 * locale-specific asset and merges those blocks into the same map, reusing a remote block of the
 * same name so the asset's entities are appended to it. Both passes go through initAndAddBlock,
 * which reads block metadata, drops some keys and turns each entity into an attribute class by its
 * type, using initOptionsElement for option lists. The shared static map is replaced only after
 * both passes finish without a JSONException.
 */
package ru.zendavex.data.profile;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;

/**
 * Класс для описания структур анкеты (свойства и блоки).
 * При смене локали, необходимо выполнить инициализацию структуры анкеты через {@link #initProfileStructure()}
 */
public class ProfileManager {

    private static final String TAG = ProfileManager.class.getSimpleName();
    /**
     * LinkedHashMap keeps blocks in first-insertion order, and replacing the value of an existing
     * key does not move it. The whole map is swapped by initProfileStructure rather than edited,
     * so a reference taken earlier keeps the old structure.
     */
    private static Map<String, ProfileBlock> mapBlocks = new LinkedHashMap<String, ProfileBlock>();

    private ProfileManager() {
        // static only
    }

    /**
     * Returns the shared map itself, not a copy; it is empty until initProfileStructure first
     * succeeds.
     */
    public static Map<String, ProfileBlock> getBlocks() {
        return mapBlocks;
    }

    /**
     * Synchronized on the class so two rebuilds cannot interleave; the network call runs inside
     * the lock. Example: remote blocks a and b with asset blocks b and c give a, b, c in that
     * order, with b holding the remote entities followed by the asset entities. If parsing
     * succeeds, the service response is returned even when it was not ok.
     */
    public static synchronized LPResponse initProfileStructure() {
        // Built fresh so that a failed parse leaves mapBlocks as it was.
        Map<String, ProfileBlock> mapBlocksRemote = new LinkedHashMap<String, ProfileBlock>();
        // сначала подгружаем с сервера
        LPResponse response = LPApplication.getInstance().getAccountService().initProfile();

        try {
            // When the request fails, the remote pass is skipped and the asset alone fills the
            // map.
            if (response.ok) {
                JSONObject jsObj = response.jsResponse;
                final JSONArray blocks = jsObj.optJSONArray("blocks");

                if (blocks != null) {
                    for (int i = 0; i < blocks.length(); i++) {
                        JSONObject block = blocks.getJSONObject(i);
                        if (block != null) {
                            ProfileBlock profileBlock = new ProfileBlock(block.optString("name"));
                            initAndAddBlock(mapBlocksRemote, block, profileBlock);
                        }
                    }
                }
            }

            // теперь ассет
            String language = Arrays.asList(LPApplication.languages).contains(LPApplication.currentLocale.getLanguage()) ? LPApplication.currentLocale.getLanguage() : "en";
            // The language falls back to en when the current locale's language is not in
            // LPApplication.languages. A null from loadJSONFromAsset means no asset for that
            // language, and the ru asset is loaded instead.
            String jsonStr = LPApplication.getInstance().loadJSONFromAsset("blocks_" + language);
            if (jsonStr == null) {
                jsonStr = LPApplication.getInstance().loadJSONFromAsset("blocks_ru");
            }

            JSONObject json = new JSONObject(jsonStr);
            final JSONArray blocksLocal = json.optJSONArray("blocks");

            if (blocksLocal != null) {
                for (int i = 0; i < blocksLocal.length(); i++) {
                    JSONObject block = blocksLocal.getJSONObject(i);

                    if (block != null) {
                        String blockName = block.optString("name");
                        // Reusing the remote block appends the asset entities after the remote
                        // ones. The asset's desc, icon and chapter overwrite the remote values,
                        // even when the asset omits them.
                        ProfileBlock profileBlock = mapBlocksRemote.containsKey(blockName) ? mapBlocksRemote.get(blockName) : new ProfileBlock(blockName);
                        initAndAddBlock(mapBlocksRemote, block, profileBlock);
                    }
                }
            }

            // Reached only after both passes; a JSONException anywhere above jumps to the catch
            // and keeps the previous structure.
            mapBlocks = mapBlocksRemote;
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure the caller gets code -1 with the err_unknown text, still carrying
            // the raw server response string.
            return new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_unknown), response.strServerResponse);
        }

        return response;
    }

    /**
     * Преобразование JSON в сущность и добавление в мап
     */
    private static void initAndAddBlock(final Map<String, ProfileBlock> mapBlocksRemote, JSONObject block, ProfileBlock profileBlock) throws JSONException {
        profileBlock.setDescription(block.optString("desc"));
        profileBlock.setIcon(block.optString("icon"));
        profileBlock.setChapterHeader(block.optString("chapter"));

        // A block with no entities array returns here and is never put into the map, unless it is
        // a reused remote block already in it.
        JSONArray jsArr = block.optJSONArray("entities");

        if (jsArr == null) {
            return;
        }

        for (int j = 0, l = jsArr.length(); j < l; j++) {
            JSONObject objAttr = jsArr.getJSONObject(j);

            if (objAttr == null) {
                continue;
            }

            // Absent values default to empty strings, so an entity without a type matches none of
            // the type branches below.
            String key = objAttr.optString("key", "");
            String type = objAttr.optString("type", "");
            String desc = objAttr.optString("desc", "");

			// Фильтрация
			if ("m_purp_new".equals(key)) {
				continue;
			}
			if ("slang".equals(key)) {
				continue;
			}
			if ("flang".equals(key)) {
				continue;
			}
			if ("cohabit".equals(key)) {
				continue;
			}

            // min and max default to -1 when absent, and only the INT branch uses them; format
            // stays null when absent.
            int min = objAttr.optInt("min", -1);
            int max = objAttr.optInt("max", -1);
            String format = objAttr.optString("format", null);
            // Entities of the meet and self blocks get an empty icon; elsewhere a missing icon
            // defaults to misc.
            String icon = (profileBlock.name.equals("meet") || profileBlock.name.equals("self")) ? "" : objAttr.optString("icon", "misc");

			ProfileAttrAbstract elem = null;

            // Option types also need their fields arrays. getJSONArray throws when one is missing,
            // which aborts the whole rebuild.
            if (EProfileType.INT.equal(type)) {
                elem = new ProfileAttrInt(profileBlock.name, key, desc, icon, format, min, max);
            } else if (EProfileType.STRING.equal(type)) {
                elem = new ProfileAttrString(profileBlock.name, key, desc, icon, format);
            } else if (EProfileType.DATE.equal(type)) {
                elem = new ProfileAttrDate(profileBlock.name, key, desc, icon, format);
            } else if (EProfileType.OPTION_SINGLE.equal(type)) {
                elem = new ProfileAttrOptionSingle(profileBlock.name, key, desc, icon, format);
                ((ProfileAttrOptionSingle) elem).putElements(initOptionsElement(objAttr.getJSONArray("fields")));
                ((ProfileAttrOptionSingle) elem).setOther(objAttr.optInt("other"));
            } else if (EProfileType.OPTION_SINGLE_GENDER.equal(type)) {
                // Gender options carry two separate lists, fields_m and fields_w; other defaults
                // to 0 when absent.
                elem = new ProfileAttrOptionSingleGender(profileBlock.name, key, desc, icon, format);
                ((ProfileAttrOptionSingleGender) elem).putFieldsM(initOptionsElement(objAttr.getJSONArray("fields_m")));
                ((ProfileAttrOptionSingleGender) elem).putFieldsW(initOptionsElement(objAttr.getJSONArray("fields_w")));
                ((ProfileAttrOptionSingleGender) elem).setOther(objAttr.optInt("other"));
            } else if (EProfileType.OPTION_MULTI.equal(type)) {
                elem = new ProfileAttrOptionsMulti(profileBlock.name, key, desc, icon, format);
                ((ProfileAttrOptionsMulti) elem).putElements(initOptionsElement(objAttr.getJSONArray("fields")));
                ((ProfileAttrOptionsMulti) elem).setOther(objAttr.optInt("other"));
            }

            profileBlock.putElement(elem);
        }

        // Put only after every entity has parsed, so a block that throws midway is not added here.
        mapBlocksRemote.put(profileBlock.name, profileBlock);
    }

    /**
     * Парсинг массива с вариантами значений поля анкеты
     */
    private static ProfileAttrOptionFields[] initOptionsElement(JSONArray jsArr) throws JSONException {
        // The array is sized from the JSON array, so an empty JSON array gives an empty option
        // list.
        ProfileAttrOptionFields[] vars = new ProfileAttrOptionFields[jsArr.length()];

        for (int i = 0, l = vars.length; i < l; i++) {
            JSONObject jsVar = jsArr.getJSONObject(i);
            // value is required and throws when missing; a missing text falls back to the
            // str_not_set_value text.
            vars[i] = new ProfileAttrOptionFields(jsVar.getString("value"), jsVar.optString("text", LPApplication.getInstance().getString(R.string.str_not_set_value)));
        }

        return vars;
    }
}
