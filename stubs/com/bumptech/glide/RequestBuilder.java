// Stand-in for the Glide 4 image library: a load chain. into(ImageView) shows the placeholder, then decodes a
// local source (resource id, file, path, file/content/resource Uri, Bitmap, Drawable) or a remote URL (fetched from
// the backend of the app's setting, BackendSetting) with BitmapFactory on the calling thread; what can't be had
// leaves the error image (if any).
package com.bumptech.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class RequestBuilder<T> {
    private final Context context;
    private final Class<T> resourceClass;
    private final RequestOptions options = new RequestOptions();
    private Object model;
    private boolean fitCenter;

    RequestBuilder(Context context, Class<T> resourceClass) {
        this.context = context;
        this.resourceClass = resourceClass;
    }

    public RequestBuilder<T> load(Object model) {
        this.model = model;
        return this;
    }

    /** The stand-in loads the full image at once, so no smaller copy is shown first. */
    public RequestBuilder<T> thumbnail(float sizeMultiplier) {
        return this;
    }

    public RequestBuilder<T> apply(RequestOptions requestOptions) {
        options.apply(requestOptions);
        return this;
    }

    public RequestBuilder<T> diskCacheStrategy(DiskCacheStrategy strategy) {
        options.diskCacheStrategy(strategy);
        return this;
    }

    public RequestBuilder<T> placeholder(int resourceId) {
        options.placeholder(resourceId);
        return this;
    }

    public RequestBuilder<T> error(int resourceId) {
        options.error(resourceId);
        return this;
    }

    public RequestBuilder<T> circleCrop() {
        options.circleCrop();
        return this;
    }

    /** The image is shown whole inside the view (done here by the view's scale type). */
    public RequestBuilder<T> fitCenter() {
        fitCenter = true;
        return this;
    }

    /**
     * Glide loads off the main thread and returns before the image arrives. Here the whole decode
     * runs before into returns. Nothing goes into a memory or disk cache, and the image is decoded
     * at full size with override ignored.
     */
    public void into(ImageView view) {
        if (fitCenter) {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        view.setImageDrawable(resourceDrawable(options.placeholderId));
        Drawable result = null;
        try {
            result = loadDrawable();
        } catch (Exception e) {
            // falls through to the error image
        }
        if (result != null) {
            view.setImageDrawable(result);
        } else if (options.errorId != 0) {
            view.setImageDrawable(resourceDrawable(options.errorId));
        }
    }

    /** Loads now, on the calling thread; get() throws ExecutionException when the source can't be had. */
    public Future<T> submit() {
        FutureTask<T> task = new FutureTask<>(() -> {
            Object result;
            // Glide's asFile downloads the source into its disk cache and yields that file, so a
            // remote URL works. Here only a File, an absolute path or a file Uri gives a result,
            // and a URL ends in ExecutionException.
            if (resourceClass == File.class) {
                File file = localFile(model);
                result = file != null && file.isFile() ? file : null;
            } else {
                Drawable d = loadDrawable();
                result = resourceClass == Bitmap.class ? toBitmap(d) : d;
            }
            if (result == null) {
                throw new FileNotFoundException("cannot load " + model);
            }
            return resourceClass.cast(result);
        });
        task.run();
        return task;
    }

    private Drawable resourceDrawable(int id) {
        if (id == 0) {
            return null;
        }
        try {
            return context.getDrawable(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private Drawable loadDrawable() throws Exception {
        Bitmap bitmap;
        if (model instanceof Drawable) {
            return options.circleCrop ? circle(toBitmap((Drawable) model)) : (Drawable) model;
        } else if (model instanceof Integer) {
            Drawable d = resourceDrawable((Integer) model);
            return d == null || !options.circleCrop ? d : circle(toBitmap(d));
        } else if (model instanceof Bitmap) {
            bitmap = (Bitmap) model;
        } else if (localFile(model) != null) {
            bitmap = BitmapFactory.decodeFile(localFile(model).getPath());
        } else if (model instanceof Uri || model instanceof String) {
            Uri uri = model instanceof Uri ? (Uri) model : Uri.parse((String) model);
            String scheme = uri.getScheme();
            boolean remote = "http".equals(scheme) || "https".equals(scheme);
            if (!remote && !"content".equals(scheme) && !"android.resource".equals(scheme)) {
                return null;
            }
            try (InputStream in = remote ? new java.net.URL(uri.toString()).openStream() : context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } else {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        return options.circleCrop ? circle(bitmap) : new BitmapDrawable(context.getResources(), bitmap);
    }

    private static File localFile(Object model) {
        if (model instanceof File) {
            return (File) model;
        }
        Uri uri = null;
        if (model instanceof Uri) {
            uri = (Uri) model;
        } else if (model instanceof String) {
            String s = (String) model;
            if (s.startsWith("/")) {
                return new File(s);
            }
            uri = Uri.parse(s);
        }
        return uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null ? new File(uri.getPath()) : null;
    }

    private static Bitmap toBitmap(Drawable d) {
        if (d == null) {
            return null;
        }
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bitmap;
    }

    private Drawable circle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return new BitmapDrawable(context.getResources(), out);
    }
}
