// Stand-in for the PictureSelector library's picker helper: opens no gallery or camera. Each call answers on the
// main thread as a user who cancels, unless a test handed the next pick with setNextResult.
package com.luck.pictureselector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

public class PictureSelectorUtils {
    private static List<LocalMedia> nextResult;

    private final Context context;

    public PictureSelectorUtils(Context context) {
        this.context = context;
    }

    /** The pictures the next picker call returns (null: the user cancels). */
    public static void setNextResult(List<LocalMedia> media) {
        nextResult = media;
    }

    public void showMultiplePhotoPicker(int maxSelectNum, OnResultCallbackListener<LocalMedia> listener) {
        answer(maxSelectNum, listener);
    }

    public void showCropPhotoPicker(OnResultCallbackListener<LocalMedia> listener) {
        answer(1, listener);
    }

    private void answer(int max, OnResultCallbackListener<LocalMedia> listener) {
        final List<LocalMedia> picked = nextResult;
        nextResult = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (picked == null || picked.isEmpty()) {
                listener.onCancel();
            } else {
                listener.onResult(new ArrayList<>(picked.subList(0, Math.min(max, picked.size()))));
            }
        });
    }
}
