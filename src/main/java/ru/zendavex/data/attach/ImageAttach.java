/*
 * Holds a photo attached to a message: its URL, which serves as the attach's media URL, and
 * optionally the server id of an uploaded photo.
 */
package ru.zendavex.data.attach;

/**
 * Фото в сообщении
 */
public class ImageAttach extends AbstractAttach {
    private String imageURL;
    private int uploadedPhotoId;

    public ImageAttach(String aImageURL) {
        super(ATTACH_TYPE_IMAGE_NAME);

        imageURL = aImageURL;
    }

    /**
     * @param aPhotoId id of the uploaded photo on the server
     */
    public ImageAttach(String aImageURL, int aPhotoId) {
        // Chains to the one-argument constructor so the type and URL are set in one place.
        this(aImageURL);

        uploadedPhotoId = aPhotoId;
    }

    @Override
    public String getMediaURL() {
        return imageURL;
    }

    /**
     * 0 when the message gave no photo id.
     */
    public int getUploadedPhotoId() {
        return uploadedPhotoId;
    }
}
