/* Stand-in for PictureSelector 2.x (com.luck.picture.lib) written for this project: media kinds. */
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private PictureMimeType() {
    }

    /** Images only: the picker asks for image/*. */
    public static int ofImage() {
        return 1;
    }
}
