/*
 * Pairs a cover id with its set id and builds the cover's image URL from the static base in
 * CoverSet.
 */
package ru.zendavex.data.cover;

import ru.zendavex.app.LPApplication;

/**
 * Обложка (фон) гео-чата; its id is GeoChat.coverId
 */
public class Cover {
    public int coverId;
    public int coverSetId;

    public Cover(int aCoverId, int aCoverSetId) {
        coverId = aCoverId;
        coverSetId = aCoverSetId;
    }

    /**
     * The last "@" of CoverSet.img_cover_url_base replaced with the cover id.
     */
    public String getCoverImageURL() {
        // With base "a/@/b@.png" and coverId 12 this gives "a/@/b12.png", because only the last
        // "@" is replaced.
        return LPApplication.replaceFromEnd(CoverSet.img_cover_url_base, "@", String.valueOf(coverId));
    }
}
