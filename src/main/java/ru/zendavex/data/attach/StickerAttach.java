/*
 * Holds a sticker sent in a message by id only; its media URL is built anew on each call.
 */
package ru.zendavex.data.attach;

import ru.zendavex.data.sticker.Sticker;

/**
 * Стикер в сообщении
 */
public class StickerAttach extends AbstractAttach {
    private int stickerId;

    public StickerAttach(int aStickerId) {
        super(ATTACH_TYPE_STICKER_NAME);

        stickerId = aStickerId;
    }

    public int getStickerID() {
        return stickerId;
    }

    /**
     * URL of the sticker image.
     */
    @Override
    public String getMediaURL() {
        // The result is only right once StickerSet.img_sticker_url_base has been set.
        return Sticker.getStickerImageURL(stickerId);
    }
}
