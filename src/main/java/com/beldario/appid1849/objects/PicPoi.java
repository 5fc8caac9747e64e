package com.beldario.appid1849.objects;

/**
 * One picture of a place's "gallery" JSON array, read with Gson; the JSON keys are the field names.
 */
public class PicPoi {
    /**
     * Gson matches by field name, so renaming one breaks the JSON mapping. A key missing from the
     * JSON leaves its field null.
     */
    private String picture_url;
    private String author;
    private String pictureLicense;
    private String picLink;

    public String getPicture_url() {
        return picture_url;
    }

    public String getAuthor() {
        return author;
    }

    public String getPictureLicense() {
        return pictureLicense;
    }

    public String getPicLink() {
        return picLink;
    }
}
