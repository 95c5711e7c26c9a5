/*
 * Wraps an Android Bitmap as a GL texture. The bitmap is passed in directly, decoded at once with
 * BitmapFactory, or loaded later by Glide. setBitmap stores it, fits the target rectangle to its
 * aspect ratio and queues the texture with the game helper. init later allocates one handle and
 * uploads the bitmap, and deinit drops the handle; both are synchronized and guarded by the
 * initialized flag.
 */
package display.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import app.CoreApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import game.BaseGame;

import java.util.Arrays;
import java.util.Locale;

public class BitmapTexture extends GLTexture
{
    private Bitmap bitmap = null;

    public BitmapTexture() {
        super();
        setColor(Color.WHITE);
    }

    public BitmapTexture(Bitmap bitmap) {
        this(bitmap, true);
    }

    public BitmapTexture(Bitmap bitmap, boolean maintainTargetAspectRatio) {
        this();
        setMaintainTargetAspectRatio(maintainTargetAspectRatio);
        setBitmap(bitmap);
    }

    /**
     * Unboxes id, so a null Integer throws a NullPointerException before anything loads.
     */
    public BitmapTexture(Context context, Integer id) {
        this(context, id, true, false);
    }

    public BitmapTexture(Context context, int resourceId, boolean maintainTargetAspectRatio, boolean useGlide) {
        this();
        setMaintainTargetAspectRatio(maintainTargetAspectRatio);

        // Glide delivers the bitmap later through onResourceReady; until then bitmap is null and
        // init does nothing.
        if (useGlide) {
            Glide.with(context)
                    .asBitmap()
                    .load(resourceId)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                            CoreApplication.logMsg(String.format(Locale.ENGLISH, "BitmapTexture() Glide loaded: %dx%d", resource.getWidth(), resource.getHeight()), true);
                            setBitmap(resource);
                        }
                    });
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the resource's own pixel size rather than scaling for screen density.
            options.inScaled = false; // No pre-scaling
            setBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId, options));
        }
    }

    public BitmapTexture name(String name) {
        setName(name);
        return this;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A 400x200 bitmap gives aspectSize (1, .5) and, when the aspect ratio is kept, a target quad
     * half as tall as it is wide. A null bitmap leaves both unchanged but still queues the
     * texture.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (this.bitmap != null) {
            setAspectSize(this.bitmap.getWidth(), this.bitmap.getHeight());
            setTargetRectangleAspectRatio(this.bitmap.getWidth(), this.bitmap.getHeight());
        }

        // Add this texture to the loading queue of textures.
        BaseGame.helper().addTexture(this);
    }

    public synchronized void init() {
        if (isInitialized()) {
            return;
        }

        // The flag is set only once a usable bitmap exists, so a later setBitmap can still
        // initialize. It is set before the upload, so an error inside the try is logged and not
        // retried.
        if (bitmap == null || bitmap.isRecycled()) return;

        setInitialized(true);
        try {
            // Allocate texture
            allocTextures(1);

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "BitmapTexture.init() name=%s handle=%d %dx%d", name, getTextureHandle(0), width, height), true);

            // Load data to texture
            GLUtil.createBitmapTexture(getTextureHandle(0), bitmap);
            setTextureHandle(getTextureHandle(0));

            setSourceTextureRatio(1f, 1f);
        }
        catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "BitmapTexture.init() %s err=%s", name, e.getMessage()));
        }
    }

    public synchronized void deinit() {
        if (!isInitialized()) {
            return;
        }
        // The GL handles are freed only on API levels above 23, and the stored handle is then
        // reset to -1.
        setInitialized(false);
        try {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "BitmapTexture.deinit() name=%s dealloc handles=%s",
                    name, Arrays.toString(getTextureHandles())), true);
            // Delete texture
            if (Build.VERSION.SDK_INT > 23)
                deallocTextures();
            setTextureHandle(-1);
        }
        catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "BitmapTexture.deinit() %s err=%s", name, e.getMessage()));
        }
    }
}
