package net.ib.mn.model;

/**
 * 갤러리 항목: a hall-of-fame top entry with its second and third image.
 */
public class GalleryModel extends HallTopModel {
    private String imageUrl2;
    private String imageUrl3;
    private boolean expanded;

    public String getImageUrl2() {
        return imageUrl2;
    }

    public String getImageUrl3() {
        return imageUrl3;
    }

    public boolean getExpanded() {
        return expanded;
    }
}
