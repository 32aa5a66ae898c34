/*
 * Stream-gift attachment of type "anim" that holds an animation id; its media URL is always empty.
 */
package ru.zendavex.data.attach;

/**
 * Отображение стрим-подарка
 */
public class AnimAttach extends AbstractAttach {

    private int animId;

    public AnimAttach(int anim_id) {
        super(ATTACH_TYPE_STREAM_GIFT_NAME);

        animId = anim_id;
    }

    @Override
    public String getMediaURL() {
        return "";
    }
}
