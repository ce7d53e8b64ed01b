package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;

/**
 * Loads pictures with Glide: a URL into an image view or a bitmap target, or a local file.
 */
public class ImageLoader {

    public static void loadImage(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * Shows the placeholder drawable until the picture is in.
     */
    public static void loadImage(Context context, ImageView imageView, String url, int placeholder) {
        Glide.with(context).load(url).placeholder(placeholder).into(imageView);
    }

    /**
     * Reports the outcome to the listener. The picture's name keys the cache, so a new picture
     * under the same URL is fetched again.
     */
    @SuppressWarnings("unchecked")
    public static void loadImage(Context context, ImageView imageView, String url, RequestListener listener, String pictureName) {
        DrawableRequestBuilder<String> request = Glide.with(context).load(url).listener(listener);
        if (pictureName != null) {
            request = request.signature(new StringSignature(pictureName));
        }
        request.into(imageView);
    }

    public static void loadBitmap(Context context, String url, SimpleTarget<Bitmap> target) {
        Glide.with(context).load(url).asBitmap().into(target);
    }

    /**
     * The file is read afresh each time, since the app rewrites its picture files in place.
     */
    public static void loadImageFile(Context context, ImageView imageView, File file) {
        Glide.with(context).load(file).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
    }
}
