// Stand-in for the Glide 4 image library: the size constant of its load targets.
package com.bumptech.glide.request.target;

public interface Target {
    int SIZE_ORIGINAL = Integer.MIN_VALUE;
}
