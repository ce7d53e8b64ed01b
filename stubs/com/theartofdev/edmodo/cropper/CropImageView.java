/*
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper): only its
 * guideline setting is used here; the stand-in cropper (CropImageActivity) shows no crop window.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** When the crop window shows its guidelines. */
    public enum Guidelines {
        ON
    }
}
