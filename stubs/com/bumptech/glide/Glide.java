// Stand-in for the Glide 4 image library: Glide.with(...) starts a load chain (see RequestManager).
package com.bumptech.glide;

import android.content.Context;
import android.view.View;

public final class Glide {
    private Glide() {
    }

    /**
     * Each call makes a new manager that is bound to no lifecycle, unlike Glide.
     */
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }
}
