// Stand-in for the uCrop image cropper: its request code and result extra (the stand-in opens no cropper).
package com.yalantis.ucrop;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
}
