// Stand-in for the Glide 4 image library: the options of a load (placeholder, error image, circle crop...).
package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class RequestOptions {
    public int placeholderId;
    public int errorId;
    public boolean circleCrop;
    public DiskCacheStrategy diskCacheStrategy;
    public int overrideSize;

    public RequestOptions placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public RequestOptions error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    public RequestOptions circleCrop() {
        circleCrop = true;
        return this;
    }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        diskCacheStrategy = strategy;
        return this;
    }

    public RequestOptions override(int size) {
        overrideSize = size;
        return this;
    }

    /** Copies the options set in other over this one's. */
    public RequestOptions apply(RequestOptions other) {
        // An option counts as set here only when it is non-zero, true or non-null, so an explicit
        // 0 or false in other never overrides. Glide instead tracks which options were set.
        if (other.placeholderId != 0) placeholderId = other.placeholderId;
        if (other.errorId != 0) errorId = other.errorId;
        if (other.circleCrop) circleCrop = true;
        if (other.diskCacheStrategy != null) diskCacheStrategy = other.diskCacheStrategy;
        if (other.overrideSize != 0) overrideSize = other.overrideSize;
        return this;
    }
}
