package lanvivel.commons.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * Helpers for the profile photo: the file a camera writes the photo to, and reading a picture file
 * back as a bitmap.
 */
public class SocialUtils {
    private static String photoName;

    /**
     * Starts a new photo: from now on getPhotoFile names a new file.
     */
    public static void init() {
        photoName = "IMG_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * The file the camera writes the current photo to, in the app's Pictures folder (external
     * files when there are any, else internal files). The same file until init is called again.
     */
    public static File getPhotoFile(Context context) {
        if (photoName == null) {
            init();
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        return new File(dir, photoName);
    }

    /**
     * The picture in the file, or null when it cannot be read.
     */
    public static Bitmap decodeBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
