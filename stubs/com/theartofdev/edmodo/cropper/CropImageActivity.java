/*
 * Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper): crops
 * the picture at the source URI to the largest centred area of the asked aspect ratio, shrinks it
 * to fit inside the requested size, writes it as a JPEG to a new file in the cache folder and
 * returns RESULT_OK with its URI; a picture that cannot be read or written returns result code
 * 204 with the error. It crops at once and shows no crop window.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            Uri cropped = crop(request.getParcelableExtra(CropImage.EXTRA_SOURCE),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0), request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0),
                    request.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0), request.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0));
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, cropped));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, e));
        }
        finish();
    }

    private Uri crop(Uri source, int aspectX, int aspectY, int maxWidth, int maxHeight) throws IOException {
        Bitmap picture;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            picture = BitmapFactory.decodeStream(in);
        }
        if (picture == null) {
            throw new IOException("Cannot read the picture at " + source);
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        Bitmap result = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        }
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
