/*
 * Feeds a chat list with ChatMsgEntity rows. Each row uses a left or right layout chosen by the
 * entity's comFlag and is filled as a voice, image or text message. addItem skips entities whose
 * local record id is a key in recordsMap, and marks the first entity of each date-plus-hour key so
 * getView shows a time header there. Image rows look in the shared ImageCache first, then for a
 * small copy on disk; otherwise a background thread downloads, scales and caches the picture,
 * writes small and full-size files, and sends message 1 to the supplied Handler. Only names
 * recorded in readyBitmaps open the image viewer, and voice rows play through one shared
 * MediaPlayer.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ChatMsgEntity;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class ChatMsgViewAdapter extends BaseAdapter {
    private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
    /**
     * The caller's own list object is stored, not a copy, so emptyList and addItem change the
     * caller's list too.
     */
    private List<ChatMsgEntity> coll;
    private Context ctx;

    private LayoutInflater mInflater;

    /**
     * Used as a set of "date HH" keys that already have a time header; each key maps to itself.
     */
    private Map<String, String> sendTimeMap;
    /**
     * Only read here, by addItem, to skip entities whose local record id is already a key.
     */
    private Map<String, String> recordsMap;
    private Handler handler;
    /**
     * Target edge length in pixels for downloaded image thumbnails; all scaling cases below derive
     * their sizes from it.
     */
    private int iconSize;
    /**
     * One player shared by every row, so starting a clip stops the one already playing.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Entity text values (file names) whose full-size image file is known to exist; an image tap
     * opens the viewer only for these.
     */
    private List<String> readyBitmaps;

    /**
     * Puts "defaultIcon" (decoded from icon_man) into ImageCache only when it is absent; getView
     * uses it as the fallback avatar on a cache miss.
     */
    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll, Handler handler, int iconSize) {
        ctx = context;
        this.coll = coll;
        this.sendTimeMap = new HashMap<>();
        this.recordsMap = new HashMap<>();
        this.mInflater = LayoutInflater.from(context);
        this.handler = handler;
        this.iconSize = iconSize;
        if (null == ImageCache.getInstance().getBitmap("defaultIcon")) {
            ImageCache.getInstance().save("defaultIcon", BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_man));
        }
        readyBitmaps = new ArrayList<>();
    }

    /**
     * Clears the caller's list as well. sendTimeMap is kept, so call emptyMap as well if later
     * items should get their hour headers again.
     */
    public void emptyList() {
        coll.clear();
    }

    public void emptyMap() {
        sendTimeMap.clear();
    }

    /**
     * Lets the owner mark a file name as viewable, for example after it saved the full-size image
     * itself.
     */
    public void addReadyBitmap(String fileName) {
        readyBitmaps.add(fileName);
    }


    @Override
    public int getCount() {
        return coll.size();
    }

    /**
     * getTime must be non-null and at least two characters long, or the substring below throws.
     */
    public void addItem(ChatMsgEntity chatEntity) {
        if (recordsMap.containsKey(chatEntity.getLocalChatRecordId())) {//如果本地已经存在则不添加
            return;
        }
        // With time "14:05:33" and date D the key is "D 14". A later entity at "14:40:00" on D
        // gets the same key and no header, and one at "15:00:00" starts a new hour.
        String key = chatEntity.getDate() + " " + chatEntity.getTime().substring(0, 2);//每个小时只一次显示时间
        if (!sendTimeMap.containsKey(key)) {
            // Only the first entity per key gets "Y"; any others keep whatever showTime they
            // already carried.
            chatEntity.setShowTime("Y");
            sendTimeMap.put(key, key);
        }

        // Nothing here calls notifyDataSetChanged, so the owner must do so after adding.
        coll.add(chatEntity);
    }

    public void addItems(List<ChatMsgEntity> chatEntitys) {
        for (ChatMsgEntity chatEntity : chatEntitys) {
            addItem(chatEntity);
        }
    }

    @Override
    public Object getItem(int position) {
        return coll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * comFlag 1 gives type 0 and any other value gives type 1. Both stay below getViewTypeCount,
     * so a recycled view always has the layout of the matching side, which getView relies on
     * because it inflates only when convertView is null.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMsgEntity entity = coll.get(position);
        if (entity.getComFlag() == 1) {
            return IMsgViewType.IMVT_COM_MSG;
        } else {
            return IMsgViewType.IMVT_TO_MSG;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Everything after the first line runs inside one try. An exception is only printed, and the
     * view is returned possibly only partly bound.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMsgEntity entity = coll.get(position);
        int comFlag = entity.getComFlag();
        try {

            ViewHolder holder;
            // Only new views are inflated; a recycled view is reused with its holder, and every
            // field below is set again.
            if (convertView == null) {
                if (comFlag == 1) {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
                } else {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
                }

                holder = new ViewHolder();
                holder.tvSendTime = convertView.findViewById(R.id.tv_sendtime);

                holder.tvContent = convertView.findViewById(R.id.tv_chatcontent);
                holder.tvTime = convertView.findViewById(R.id.tv_time);
                holder.ivPic = convertView.findViewById(R.id.tv_chat_img);
                holder.iconPic = convertView.findViewById(R.id.iv_userhead);
                holder.timeLL = convertView.findViewById(R.id.chat_time_ll2);
                holder.comFlag = comFlag;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The play icon is chatto_voice_playing for outgoing rows and chatto_voice_playing2
            // for incoming ones.
            int playImg = R.drawable.chatto_voice_playing;
            if (comFlag == 1) {
                playImg = R.drawable.chatto_voice_playing2;
                // Incoming rows use the patient account number as the avatar cache key, outgoing
                // rows the doctor's. When chatVO or the account number is null, iconPic is left
                // with whatever image it already had.
                if (null != entity.getChatVO() && null != entity.getChatVO().getPatientAccountNo()) {
                    if (null != ImageCache.getInstance().getBitmap(entity.getChatVO().getPatientAccountNo())) {
                        holder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap(entity.getChatVO().getPatientAccountNo()));
                    } else {
                        holder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
                    }
                }
            } else {
                if (null != entity.getChatVO() && null != entity.getChatVO().getDoctorAccountNo()) {
                    if (null != ImageCache.getInstance().getBitmap(entity.getChatVO().getDoctorAccountNo())) {
                        holder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap(entity.getChatVO().getDoctorAccountNo()));
                    } else {
                        holder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
                    }
                }
            }

            if (null == entity.getShowTime() || !entity.getShowTime().equals("Y")) {
                holder.timeLL.setVisibility(View.GONE);
            } else {
                holder.timeLL.setVisibility(View.VISIBLE);
                String currentDate = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
                // Plain string comparison against today's date formatted with DATE_EN, so both
                // must share a format whose text order is date order. Today or later shows the
                // first five characters of the time ("14:05:33" gives "14:05"); earlier dates show
                // the date.
                if (entity.getDate().compareTo(currentDate) >= 0 && entity.getTime() != null) {
                    holder.tvSendTime.setText(entity.getTime().substring(0, 5));
                } else {
                    holder.tvSendTime.setText(entity.getDate());
                }
            }


            // "vedio" rows are audio clips stored under getFileFolder("/.anan") with the entity
            // text as file name. Both branches show the same empty text with a play icon; only a
            // missing file triggers a download.
            if (entity.getMsgType().equals("vedio")) {
                holder.ivPic.setVisibility(View.GONE);
                holder.tvContent.setVisibility(View.VISIBLE);
                String audioFolder = MyApplication.getInstance().getFileFolder("/.anan");
                String audioPath = audioFolder + "/" + entity.getText();
                if (new File(audioPath).exists()) {
                    holder.tvContent.setText("");
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, playImg, 0);
                } else {
                    holder.tvContent.setText("");
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, playImg, 0);
                    String url = "https://image.example/media/vedio/" + entity.getFromAccountNo() + "/" + entity.getText();
                    // The resolved audioPath must lie inside audioFolder, so a name containing
                    // ".." or separators cannot place the download elsewhere.
                    if (isInFolder(audioFolder, audioPath)) {
                        FinalHttp fh = new FinalHttp();
                        // FinalHttp saves the response to audioPath; the callback is empty, so
                        // nothing refreshes the row when it finishes.
                        fh.download(url, audioPath, new AjaxCallBack<File>() {
                        });
                    }

                }
                holder.tvTime.setText("");
            } else if (entity.getMsgType().equals("img")) {
                holder.tvContent.setText("");
                // INVISIBLE rather than GONE, so the text view still takes up its space next to
                // the picture.
                holder.tvContent.setVisibility(View.INVISIBLE);
                holder.tvTime.setText("");
                holder.ivPic.setVisibility(View.VISIBLE);
                String name = entity.getText();
                String path = MyApplication.getInstance().getFileFolder() + "/";
                // The cache is keyed by the entity's URL, not by its file name.
                if (null == ImageCache.getInstance().getBitmap(entity.getUrl())) {
                    holder.ivPic.setImageResource(R.drawable.frame_loading);
                    try {
                        // The cast sits in its own try because the loading drawable might not be
                        // an AnimationDrawable; a failure only skips the animation.
                        AnimationDrawable drawable = (AnimationDrawable) holder.ivPic.getDrawable();
                        drawable.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String smallImageFilePath = path + BitmapUtil.getSmallImageName(name);
                    final File bitmapFile = new File(smallImageFilePath);
                    final String url = entity.getUrl();
                    // The small copy is found on disk: it is decoded into the cache and shown. The
                    // name is marked ready only if the full-size file exists as well.
                    if (bitmapFile.exists()) {//如果图片未加载到imageCache中，且本地存在，在imageCache中加载图片
                        Log.e("==getBitmapFromUrl==", "从本地获取图片");
                        ImageCache.getInstance().save(entity.getUrl(), BitmapUtil.getBitmap(smallImageFilePath));
                        holder.ivPic.setImageBitmap(ImageCache.getInstance().getBitmap(entity.getUrl()));
                        if (!readyBitmaps.contains(entity.getText())) {
                            String imageFilePath = path + name;
                            File bitmapFile2 = new File(imageFilePath);
                            if (bitmapFile2.exists()) {
                                readyBitmaps.add(entity.getText());
                            }
                        }


                    } else {
                        // Both target files must resolve inside the image folder, and the URL must
                        // not already be downloading. It is marked as downloading before the
                        // thread starts, so later getView calls for the same row start no second
                        // download.
                        if (isInFolder(path, smallImageFilePath) && isInFolder(path, path + name)
                                && !ImageCache.getInstance().isDownloading(url)) {//判断图片是否正在下载
                            ImageCache.getInstance().addDownloadingUrl(url);
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        URL urlC = new URL(url);
                                        InputStream inputStream = urlC.openStream();
                                        Bitmap originalBmp = BitmapFactory.decodeStream(inputStream);
                                        inputStream.close();
                                        // If decodeStream returns null, nothing is cached, written
                                        // or signalled.
                                        if (null != originalBmp) {
                                            // 原图宽高
                                            int bw = originalBmp.getWidth();
                                            int bh = originalBmp.getHeight();
                                            Bitmap bitmap = null;
                                            // Worked example with iconSize 200: 150x100 is kept as
                                            // is. 1000x300 is wider than twice its height and is
                                            // cropped to 200x100, while 300x1000 is cropped to
                                            // 100x200. 800x600 is scaled to 200x(600*200/800)=150,
                                            // and 600x800 to 150x200.
                                            if (bw <= iconSize && bh <= iconSize) {//如果图片本身小于等于要显示尺寸，则不缩放
                                                bitmap = originalBmp;
                                            } else {
                                                if (bw > bh * 2) {//宽图按宽缩放
                                                    // ThumbnailUtils.extractThumbnail scales and
                                                    // center-crops to exactly the given size, so very
                                                    // wide or tall images are cut instead of squeezed.
                                                    bitmap = ThumbnailUtils.extractThumbnail(originalBmp, iconSize, iconSize / 2);
                                                } else {
                                                    if (bw * 2 < bh) {//长图按高缩放
                                                        bitmap = ThumbnailUtils.extractThumbnail(originalBmp, iconSize / 2, iconSize);
                                                    } else {
                                                        if (bw > bh)
                                                        {//按宽缩放
                                                            bitmap = Bitmap.createScaledBitmap(originalBmp, iconSize, bh * iconSize / bw, true);
                                                        } else {//按高缩放
                                                            bitmap = Bitmap.createScaledBitmap(originalBmp, bw * iconSize / bh, iconSize, true);
                                                        }
                                                    }
                                                }
                                            }

                                            // The bitmap is cached and the Handler told before the
                                            // slower file writes, so the list can refresh as soon
                                            // as the image is decoded.
                                            ImageCache.getInstance().save(url, bitmap);   //添加到缓存
                                            // 通知主线程刷新Adapter
                                            handler.sendEmptyMessage(1);
                                            //将线程的优先级调低
                                            setPriority(Thread.MIN_PRIORITY);
                                            Thread.yield();
                                            // The scaled bitmap goes to the small file and the
                                            // original to path+name, both as JPEG at quality 100;
                                            // the name is marked ready only after both writes.
                                            FileOutputStream fos;
                                            try {
                                                if (!bitmapFile.exists())
                                                    bitmapFile.createNewFile();
                                                fos = new FileOutputStream(bitmapFile);
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                fos.flush();
                                                fos.close();

                                                String imageFilePath = path + name;
                                                File bitmapFile2 = new File(imageFilePath);
                                                if (!bitmapFile2.exists())
                                                    bitmapFile2.createNewFile();
                                                fos = new FileOutputStream(bitmapFile2);
                                                originalBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                fos.flush();
                                                fos.close();

                                                readyBitmaps.add(entity.getText());

                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    } catch (IOException e) {
                                        // An open, read or write error records url as failed in
                                        // ImageCache.
                                        ImageCache.getInstance().recordDownloadFailure(url);//添加到下载失败列表
                                        e.printStackTrace();
                                    }
                                    super.run();
                                }
                            }.start();

                        }
                    }

                } else {
                    // Cache hit: the cached bitmap is shown directly, and the full-size file is
                    // checked so the tap gate can open.
                    holder.ivPic.setImageBitmap(ImageCache.getInstance().getBitmap(entity.getUrl()));
                    if (!readyBitmaps.contains(entity.getText())) {
                        String imageFilePath = path + name;
                        File bitmapFile2 = new File(imageFilePath);
                        if (bitmapFile2.exists()) {
                            readyBitmaps.add(entity.getText());
                        }
                    }
                }
            } else {
                holder.ivPic.setVisibility(View.GONE);
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(entity.getText());
                holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.tvTime.setText("");
            }

            // Set on every bind, so a recycled view drops the previous row's listener. Only names
            // containing ".amr" or ".wav" play, from the same folder the voice branch downloads
            // into.
            holder.tvContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (entity.getText().contains(".amr") || entity.getText().contains(".wav")) {
                        String audioPath = MyApplication.getInstance().getFileFolder("/.anan") + "/" + entity.getText();
                        playMusic(audioPath);
                    }
                }
            });
            holder.ivPic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the viewer only for ".jpg" names whose full-size file has been
                    // recorded as ready.
                    if (entity.getText().contains(".jpg") && readyBitmaps.contains(entity.getText())) {
                        String imagePath = MyApplication.getInstance().getFileFolder() + "/" + entity.getText();
                        showPic(imagePath, entity.getText(), entity.getFromAccountNo());
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Adding the separator stops folder
     * "/a/b" from accepting "/a/bc/x". The folder itself is not accepted, and any IOException
     * gives false.
     */
    private static boolean isInFolder(String folder, String filePath) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 播放音乐
     */
    private void playMusic(String audioPath) {
        // Does nothing if the file is absent. Otherwise it stops any clip that is playing, resets
        // the player, prepares synchronously on the calling thread and starts; any error is only
        // printed.
        try {
            if (new File(audioPath).exists()) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(audioPath);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer arg0) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player and sets it to null; the null check makes a second call do nothing.
     */
    public void stopMediaPlayer() {

        if (null != mMediaPlayer) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }

    /**
     * 打开图片查看页面
     *
     * @param imagePath
     */
    private void showPic(String imagePath, String fileName, String fromAccountNo) {
        // Uses an implicit intent with a custom action and the extras "imageFilePath", "fileName"
        // and "fromAccountNo". If no activity handles the action, the exception is only printed.
        try {
            Intent intent = new Intent();
            intent.setAction("com.cyvonor.doctor.activity.showimage");
            intent.putExtra("imageFilePath", imagePath);
            intent.putExtra("fileName", fileName);
            intent.putExtra("fromAccountNo", fromAccountNo);
            ctx.startActivity(intent);
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Holds the views looked up once per inflated row; comFlag records which side's layout the row
     * was inflated with.
     */
    static class ViewHolder {
        public LinearLayout timeLL;
        public TextView tvSendTime;
        public TextView tvUserName;

        public TextView tvContent;
        public TextView tvTime;
        public ImageView ivPic;
        public ImageView iconPic;
        public int comFlag = 0;

    }

    /**
     * Returned by getItemViewType; the values must stay 0 and 1 to fit getViewTypeCount of 2.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    /**
     * Works only when external storage is mounted, creating the folder if needed and writing the
     * bitmap as PNG at quality 100. A write error deletes the file, yet its absolute path is still
     * returned. A null bitmap leaves an empty file, and an unmounted state returns "".
     */
    public String savePhotoToSDCard(String path, String photoName, Bitmap photoBitmap) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File photoFile = new File(path, photoName);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                if (photoBitmap != null) {
                    if (photoBitmap.compress(
                            Bitmap.CompressFormat.PNG, 100,
                            fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return photoFile.getAbsolutePath();
        } else
            return "";
    }

}
