/*
 * Wraps an IM file message for the chat list. It is built either around a received SDK message or
 * from a local path; from a path, the SDK creates a file message named after the file. showMessage
 * puts a plain text label with the summary into the bubble. save downloads the file into the cache
 * directory and reports the result with a toast.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.tencent.imsdk.v2.V2TIMDownloadCallback;
import com.tencent.imsdk.v2.V2TIMElem;
import com.tencent.imsdk.v2.V2TIMFileElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.FileUtil;

import java.io.File;

/**
 * 文件消息
 */
public class FileMessage extends Message {

    public FileMessage(V2TIMMessage message) {
        this.message = message;
    }

    public FileMessage(String filePath) {
        // The file name is the last path segment, so "/sdcard/a/report.pdf" gives "report.pdf".
        message = V2TIMManager.getMessageManager().createFileMessage(filePath, new File(filePath).getName());
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context, Handler handler) {
        clearView(viewHolder);
        TextView tv = new TextView(MyApplication.getContext());
        tv.setTextSize(16);
        // The text colour switches on isSelf: the white resource for the user's own messages and
        // the black one for others.
        tv.setTextColor(MyApplication.getContext().getResources().getColor(isSelf() ? R.color.white : R.color.black));
        tv.setText(getSummary());
        getBubbleView(viewHolder).addView(tv);
        showStatus(viewHolder);
    }

    @Override
    public String getSummary() {
        V2TIMFileElem elem = message.getFileElem();
        // A missing element or file name yields just the prefix.
        return "[文件]" + (elem == null || elem.getFileName() == null ? "" : elem.getFileName());
    }

    /**
     * 保存文件到缓存目录
     */
    @Override
    public void save() {
        V2TIMFileElem elem = message.getFileElem();
        // A message without a file element makes save a no-op.
        if (elem == null) {
            return;
        }
        // The file keeps its original name inside the cache directory.
        final String path = FileUtil.getCacheFilePath(elem.getFileName());
        elem.downloadFile(path, new V2TIMDownloadCallback() {
            @Override
            public void onProgress(V2TIMElem.V2ProgressInfo progressInfo) {
            }

            @Override
            public void onSuccess() {
                // The toast shows the full saved path; a failure shows only a generic message.
                Toast.makeText(MyApplication.getContext(), "文件已保存：" + path, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(MyApplication.getContext(), "保存失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
