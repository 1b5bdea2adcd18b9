// Stand-in for the Glide 4 image library: cache strategies are recorded only (the stand-in keeps no cache).
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    /**
     * Glide's NONE and AUTOMATIC are absent here.
     */
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy();
    public static final DiskCacheStrategy DATA = new DiskCacheStrategy();
    public static final DiskCacheStrategy RESOURCE = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
