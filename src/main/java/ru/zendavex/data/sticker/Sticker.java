/*
 * Describes one sticker and builds its image URL from the static base in StickerSet. It is
 * Serializable, so it can be stored in serialized form along with its set.
 */
package ru.zendavex.data.sticker;

import java.io.Serializable;

import ru.zendavex.app.LPApplication;

/**
 * Стикер: its id, its set and its size in dp (multiplied by StickerSet.getDensity() on screen)
 */
public class Sticker implements Serializable {
    public int stickerId;
    public int stickerSetId;
    public int width;
    public int height;

    /**
     * x and y are the width and height, stored exactly as given.
     */
    public Sticker(int stickerId, int stickerSetId, int x, int y) {
        this.stickerId = stickerId;
        this.stickerSetId = stickerSetId;
        this.width = x;
        this.height = y;
    }

    /**
     * The last "@" of the sticker image base URL replaced with the sticker id.
     */
    public String getStickerImageURL() {
        return getStickerImageURL(stickerId);
    }

    /**
     * Static, so callers that hold only an id, such as StickerAttach, get the same URL. For id 57
     * the last "@" of the base becomes "57".
     */
    public static String getStickerImageURL(int stickerId) {
        return LPApplication.replaceFromEnd(StickerSet.img_sticker_url_base, "@", String.valueOf(stickerId));
    }
}
