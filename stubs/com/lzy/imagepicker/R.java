// Stand-in for the ImagePicker library's resource ids: its colour "black" is the app's colour of that name.
package com.lzy.imagepicker;

public final class R {
    public static final class color {
        public static final int black = com.cyvonor.doctor.activity.R.color.black;
    }
}
