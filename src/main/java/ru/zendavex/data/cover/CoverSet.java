/*
 * Groups the covers of one set by cover id and holds the static base URL that every Cover uses to
 * build its image URL.
 */
package ru.zendavex.data.cover;

import java.util.Map;
import java.util.TreeMap;

/**
 * Набор обложек гео-чатов
 */
public class CoverSet {
    /** base URL of cover images from the constants ("covers.img"); "@" stands for the cover id */
    public static String img_cover_url_base;

    public int coverSetId;
    /** covers of the set by cover id */
    public Map<Integer, Cover> coverMap = new TreeMap<Integer, Cover>();

    public CoverSet(int aCoverSetId) {
        coverSetId = aCoverSetId;
    }

    public void addCover(Cover aCover) {
        // A second cover with the same id replaces the first, and the TreeMap iterates in
        // ascending cover id.
        coverMap.put(aCover.coverId, aCover);
    }
}
