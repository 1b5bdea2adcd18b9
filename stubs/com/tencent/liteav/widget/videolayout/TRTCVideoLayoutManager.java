// Stand-in for the TRTC demo UI's video layout: a layout holding one TXCloudVideoView per user and
// stream type, with the per-user status the call screens report to it.
package com.tencent.liteav.widget.videolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.List;

public class TRTCVideoLayoutManager extends RelativeLayout {
    private final List<Entry> entries = new ArrayList<Entry>();
    private String mySelfUserId;
    private String fullscreenUserId;
    private IVideoLayoutListener listener;
    private boolean audioVolumeProgressBarShown;

    public interface IVideoLayoutListener {
        void onClickItemFill(String userId, int streamType, boolean fillMode);

        void onClickItemMuteAudio(String userId, boolean mute);

        void onClickItemMuteVideo(String userId, int streamType, boolean mute);
    }

    private static class Entry {
        String userId;
        int streamType;
        TXCloudVideoView view;
        boolean videoAvailable;
        int audioVolume;
        int networkQuality;
    }

    public TRTCVideoLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMySelfUserId(String userId) {
        mySelfUserId = userId;
    }

    public void setIVideoLayoutListener(IVideoLayoutListener listener) {
        this.listener = listener;
    }

    public String getFullscreenUserId() {
        return fullscreenUserId;
    }

    public TXCloudVideoView allocCloudVideoView(String userId, int streamType) {
        TXCloudVideoView existing = findCloudViewView(userId, streamType);
        if (existing != null) {
            return existing;
        }
        Entry entry = new Entry();
        entry.userId = userId;
        entry.streamType = streamType;
        entry.view = new TXCloudVideoView(getContext());
        entries.add(entry);
        addView(entry.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (fullscreenUserId == null) {
            fullscreenUserId = userId;
        }
        return entry.view;
    }

    public TXCloudVideoView findCloudViewView(String userId, int streamType) {
        Entry entry = find(userId, streamType);
        return entry == null ? null : entry.view;
    }

    public TXCloudVideoView findFirstCloudViewView(int streamType) {
        for (Entry entry : entries) {
            if (entry.streamType == streamType) {
                return entry.view;
            }
        }
        return null;
    }

    public void recyclerCloudViewView(String userId, int streamType) {
        Entry entry = find(userId, streamType);
        if (entry == null) {
            return;
        }
        entries.remove(entry);
        removeView(entry.view);
        if (userId != null && userId.equals(fullscreenUserId)) {
            fullscreenUserId = entries.isEmpty() ? null : entries.get(0).userId;
        }
    }

    public void showAtMainScreen(String userId) {
        for (Entry entry : entries) {
            if (entry.userId != null && entry.userId.equals(userId)) {
                fullscreenUserId = userId;
                entry.view.bringToFront();
                return;
            }
        }
    }

    public void updateVideoStatus(String userId, boolean available) {
        for (Entry entry : entries) {
            if (entry.userId != null && entry.userId.equals(userId)) {
                entry.videoAvailable = available;
            }
        }
    }

    public void updateAudioVolume(String userId, int volume) {
        for (Entry entry : entries) {
            if (entry.userId != null && entry.userId.equals(userId)) {
                entry.audioVolume = volume;
            }
        }
    }

    public void updateNetworkQuality(String userId, int quality) {
        for (Entry entry : entries) {
            if (entry.userId != null && entry.userId.equals(userId)) {
                entry.networkQuality = quality;
            }
        }
    }

    /**
     * This only sets a flag. No bar is drawn, and the volumes kept by updateAudioVolume are never
     * shown.
     */
    public void showAllAudioVolumeProgressBar() {
        audioVolumeProgressBarShown = true;
    }

    public void hideAllAudioVolumeProgressBar() {
        audioVolumeProgressBarShown = false;
    }

    private Entry find(String userId, int streamType) {
        for (Entry entry : entries) {
            if (entry.streamType == streamType && entry.userId != null && entry.userId.equals(userId)) {
                return entry;
            }
        }
        return null;
    }
}
