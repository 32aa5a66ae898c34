/*
 * Describes a gift and builds its image URLs from base URLs that are kept per size. The base URLs
 * are static, so every gift shares them. setGiftBaseURL must store a base for a size before
 * getGiftImageURL is used for that size; otherwise a null base is passed on. Both methods treat
 * any size other than BIG or HUGE as SMALL.
 */
package ru.zendavex.data.gift;

import ru.zendavex.app.LPApplication;

/**
 * Класс, характеризующий подарок, в том числе и стрим-подарок
 *
 */
public class Gift {
    public int giftId;
    public String giftName;
    protected boolean isVisible;
    public int groupId;


    public static final int GIFT_IMAGE_SIZE_SMALL = 0;
    public static final int GIFT_IMAGE_SIZE_BIG = 1;
    public static final int GIFT_IMAGE_SIZE_HUGE = 2;

    protected static String img_small_url_base;
    protected static String img_big_url_base;
    protected static String img_huge_url_base;


    public Gift(int aGiftId, String aGiftName, int aVisible, int aGiftGroup) {
        giftId = aGiftId;
        giftName = aGiftName;
        // Only 1 counts as visible; 0, 2 and -1 all give false.
        isVisible = (aVisible == 1);
        groupId = aGiftGroup;

    }

    /**
     * Виден ли подарок
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Получить путь до изображения подарка
     *
     * @param size размер изображения
     */
    public String getGiftImageURL(int size) {
        String img_base;
        switch (size) {
            case GIFT_IMAGE_SIZE_BIG:
                img_base = img_big_url_base;
                break;
            case GIFT_IMAGE_SIZE_HUGE:
                img_base = img_huge_url_base;
                break;
            default:
                img_base = img_small_url_base;
                break;
        }

        // The gift id goes in as decimal text, and "@" is passed to replaceFromEnd as the marker
        // inside the base template.
        return LPApplication.replaceFromEnd(img_base, "@", String.valueOf(giftId));
    }

    /**
     * Установить базовый путь до изображений заданного размера
     *
     * @param size размер изображения
     * @param aUrl базовый путь
     */
    public static void setGiftBaseURL(int size, String aUrl) {
        switch (size) {
            case GIFT_IMAGE_SIZE_BIG:
                img_big_url_base = aUrl;
                break;
            case GIFT_IMAGE_SIZE_HUGE:
                img_huge_url_base = aUrl;
                break;
            // An unknown size such as 7 overwrites the small base, which matches how
            // getGiftImageURL reads the sizes.
            default:
                img_small_url_base = aUrl;
                break;
        }
    }
}
