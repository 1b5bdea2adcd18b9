// Stand-in for the HtmlSpanner library: turns HTML into a Spannable with android.text.Html. Images become
// ImageSpans: a local file is shown scaled to the given width; a remote one (no network here) as an empty box.
package net.nightwhistler.htmlspanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class HtmlSpanner {
    private final Context context;
    private final int width;
    private final Handler handler;

    public HtmlSpanner(Context context, int width, Handler handler) {
        this.context = context;
        this.width = width;
        this.handler = handler;
    }

    public Spannable fromHtml(String html) {
        return new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY,
                this::image, null));
    }

    private Drawable image(String source) {
        String path = source == null ? null : source.startsWith("file:") ? Uri.parse(source).getPath() : source;
        Bitmap bitmap = path != null && path.startsWith("/") ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            Drawable empty = new ColorDrawable(Color.TRANSPARENT);
            empty.setBounds(0, 0, 1, 1);
            return empty;
        }
        Drawable d = new BitmapDrawable(context.getResources(), bitmap);
        int w = Math.min(width, bitmap.getWidth());
        d.setBounds(0, 0, w, bitmap.getHeight() * w / Math.max(1, bitmap.getWidth()));
        return d;
    }
}
