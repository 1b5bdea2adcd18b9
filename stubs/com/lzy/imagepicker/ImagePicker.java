// Stand-in for the ImagePicker library (com.lzy.imagepicker): the result extra of its picker screen.
package com.lzy.imagepicker;

public class ImagePicker {
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
}
