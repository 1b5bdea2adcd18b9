/*
 * Displays a patient's paid question and the doctor's recorded voice answer, with pictures,
 * avatars and any rating. The question comes either as a serialized extra, drawn at once, or by
 * id, fetched from the server and drawn when onSuccess parses the reply; initView fills every view
 * from the shared question field. Pictures and avatars are looked up in ImageCache memory, then in
 * local files, then downloaded on background threads, which post message 1 to handler so the UI
 * thread redraws the matching view. Tapping the voice panel plays a local copy of the audio or
 * downloads it first, through one MediaPlayer that onPause releases.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.QuestionsBean;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.AudioUtils;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.ratingbar.ProperRatingBar;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the question detail reply through the WebRequestUtils callback methods at the end of
 * the class.
 */
public class VoiceResultActivty extends BaseActivity implements WebRequestUtils.CallBack<String>{
    /**
     * Each ViewInject field is bound to the layout view with the given id, and those naming click
     * = "click" send their taps to the click method.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(id=R.id.ll_comment)
    private LinearLayout llComment;
    @ViewInject(id=R.id.tv_report_content)
    private TextView tvContent;
    @ViewInject(click="click",id=R.id.pic_iv_1)
    private MyForumImageView mfiv1;
    @ViewInject(click="click",id=R.id.pic_iv_2)
    private MyForumImageView mfiv2;
    @ViewInject(click="click",id=R.id.pic_iv_3)
    private MyForumImageView mfiv3;
    @ViewInject(id=R.id.tv_answer_time)
    private TextView tvAnswerTime;
    @ViewInject(id=R.id.mriv_voice_icon2)
    private MyRoundImageView2 mriv2;
    @ViewInject(id=R.id.tv_doctor_name)
    private TextView tvDoctorName;
    @ViewInject(id=R.id.mriv_voice_icon)
    private MyRoundImageView2 mriv1;
    @ViewInject(id=R.id.iv_playicon)
    private ImageView ivPlayIcon;
    @ViewInject(id=R.id.tv_play)
    private TextView tvStatus;
    @ViewInject(id=R.id.tv_voice_time)
    private TextView tvVoiceTime;
    @ViewInject(id=R.id.tv_listener_number)
    private TextView tvListenerNumber;
    @ViewInject(id=R.id.rl_voice_listening)
    private RelativeLayout rlListening;
    @ViewInject(id=R.id.rl_loading)
    private RelativeLayout rlLoading;
    @ViewInject(id=R.id.lowerRatingBar)
    private ProperRatingBar ratBar;
    @ViewInject(id=R.id.et_consult_detail_comment)
    private EditText tvComment;
    @ViewInject(id=R.id.tv_title2)
    private TextView tvCost;
    @ViewInject(id=R.id.tv_title1)
    private TextView tvPatientName;
    @ViewInject(id=R.id.tv_question_time)
    private TextView tvCreateTime;
    @ViewInject(id=R.id.tv_comment_title)
    private TextView tvCommentTitle;
    /**
     * Only one player exists at a time: play releases the old one before creating a new one, and
     * onPause releases it and sets the field back to null.
     */
    private MediaPlayer mediaPlayer;
    private AnimationDrawable voiceAnimation;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private Doctor doctor;
    /**
     * The question on screen; initView reads it, and the handler compares its picture names and
     * patient account number with message keys.
     */
    private QuestionsBean question;
    /**
     * When non-empty, the question is fetched by this id instead of being taken from the question
     * extra.
     */
    private String questionId;
    /**
     * Base folder for downloaded pictures; a picture's local file is picDir plus its stored name,
     * and that same path becomes the picture view's tag for the preview.
     */
    private String picDir;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_result);
        // Screen width in pixels; loadPic derives thumbnail sizes from it, so it must be set
        // before init starts any load.
        width=getResources().getDisplayMetrics().widthPixels;
        picDir = MyApplication.getInstance().getFileFolder("/.anan");
        init();

    }
    /**
     * 呼叫其他初始化方法
     */
    private void init() {
        // initData must run first, since it fills question and questionId, which the branch below
        // reads.
        initData();
        // No id means the intent carried the full question, so it is drawn directly; otherwise
        // drawing waits for the server reply.
        if(TextUtils.isEmpty(questionId)){
            initView();
        }else{
            getQuestionInfo(questionId);
        }

    }
    private void initView() {
        // With no question, from neither the intent nor a reply yet, the layout is left as
        // inflated.
        if(question!=null){
            tvCost.setText("(已支付￥"+question.getPrice()+")");
            tvCreateTime.setText(question.getCreatedOn());
            tvContent.setText(question.getContent());
            String nickName=question.getNickName();
            tvPatientName.setText(nickName+"的提问");
            showIcon(mriv2, question.getPatientAccountNo(), question.getPatientPic(), question.getNickName());
            QuestionsBean.CommentBean comment=question.getComment();
            // A comment with text shows the rating and puts the text in the disabled, read-only
            // EditText; otherwise the whole comment block is hidden. The rate is cast to int, so
            // 4.5 is set as 4.
            if(!TextUtils.isEmpty(comment.getContent())){
                ratBar.setVisibility(View.VISIBLE);
                ratBar.setRating((int)comment.getRate());
                tvComment.setText(comment.getContent());
                tvComment.setBackgroundColor(getResources().getColor(R.color.white));
                tvComment.setEnabled(false);
                tvCommentTitle.setText("来自  "+comment.getNickName()+"的评分");

            }else{
                llComment.setVisibility(View.GONE);
            }
            String pic1=question.getPic1();
            String pic2=question.getPic2();
            String pic3=question.getPic3();
            // Each of the three picture slots is shown only when its name is non-empty; showPic
            // may hide it until its bitmap is ready, and the tag holds the local file path the
            // preview opens.
            if(!TextUtils.isEmpty(pic1)){
                showPic(pic1, mfiv1);
                mfiv1.setTag(picDir + pic1);
            }else{
                mfiv1.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(pic2)){
                showPic(pic2, mfiv2);
                mfiv2.setTag(picDir + pic2);
            }else{
                mfiv2.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(pic3)){
                showPic(pic3, mfiv3);
                mfiv3.setTag(picDir + pic3);
            }else{
                mfiv3.setVisibility(View.GONE);
            }
            tvAnswerTime.setText(question.getLatestAnswerTime());
            Doctor doctor=question.getDoctor();
            if(doctor!=null){
                // The doctor's avatar is taken only from memory or from a file already saved under
                // the account icon folder; nothing is downloaded here, so without either the view
                // keeps its layout image.
                if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {
                    mriv1.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                } else {
                    String fielDirStr = MyApplication.getInstance().getFileFolder("/.anan") +"/account/" + "icon/";
                    String iconTypeStr = "";
                    if (!TextUtils.isEmpty(doctor.getPic())) {
                        // The extension includes the dot, e.g. ".jpg" from "x/a.jpg", so the path
                        // below has the same form showIcon writes for an account.
                        iconTypeStr = doctor.getPic().substring(doctor.getPic().lastIndexOf("."));
                    }
                    String accountIconPath = fielDirStr + File.separator  + doctor.getAccountNo() + iconTypeStr;
                    File accountIcon = new File(accountIconPath);
                    if (accountIcon.exists()) {
                        ImageCache.getInstance().save(doctor.getAccountNo(),BitmapFactory.decodeFile(accountIconPath));
                        mriv1.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                    }

                }
                tvDoctorName.setText(doctor.getName()+" | "+doctor.getProfessional());
            }

            tvVoiceTime.setText(question.getSeconds()+"'");
            tvListenerNumber.setText(question.getListenerNum()+"人听过");
            // The voice URL is kept as the panel's tag and read back by the click listener.
            rlListening.setTag(question.getVoiceUrl());
            rlListening.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String downLoadAddress=(String) v.getTag();
                    if(TextUtils.isEmpty(downLoadAddress)){
                        return;
                    }
                    // The local file name is the fourth element of the URL split on slashes, and
                    // the audio is kept under the media folder by that name.
                    final String fileName[]=downLoadAddress.split("/",downLoadAddress.lastIndexOf("/"));
                    Log.e("文件名",fileName[3]+"");
                    final String voiceLocalPath=MyApplication.getInstance().getFileFolder("/.anan")+"/media/"+fileName[3];
                    File voiceLocalFile=new File(voiceLocalPath);
                    // A present, non-empty local copy plays at once; otherwise a loading overlay
                    // covers the panel until AudioUtils reports the download, then the returned
                    // path is played or a toast reports failure.
                    if(voiceLocalFile.exists()&&voiceLocalFile.length()>0){
                        Log.e("直接播放","直接播放");
                        play(getApplication(), voiceLocalPath, tvStatus, ivPlayIcon);
                    }else {
                        rlLoading.setVisibility(View.VISIBLE);
                        AudioUtils.downLoadAudio(getApplicationContext(),downLoadAddress,fileName[3], new AudioUtils.AudioDownLoadListener() {
                            @Override
                            public void onSuccess(String path) {
                                rlLoading.setVisibility(View.GONE);
                                play(getApplicationContext(), path, tvStatus, ivPlayIcon);
                            }

                            @Override
                            public void onFailure() {
                                rlLoading.setVisibility(View.GONE);
                                Toast.makeText(VoiceResultActivty.this,"录音下载失败",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

        }

    }

    /**
     * The reply comes back through onSuccess, which recognizes it by this same URL.
     */
    private void getQuestionInfo(String questionId) {
        Map<String, String> params = new HashMap<>();
        params.put("questionId", questionId);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.doctorapp.example/gateway/getQuestionDetail.action", params, this);

    }

    /**
     * The argument is a display name: a name containing "女士" gets the female icon, any other name
     * the male icon, and null leaves the view unchanged.
     */
    private void showDefaultIcon(String account, ImageView iv) {
        if (account != null) {
            if (account.contains("先生")) {
                iv.setImageResource(R.drawable.icon_man);
            } else if (account.contains("女士")) {
                iv.setImageResource(R.drawable.icon_women);
            } else {
                iv.setImageResource(R.drawable.icon_man);
            }

        }
    }
    /**
     * 加载头像
     *
     * @param accountNo
     * @param pic
     * @param iv
     */
    private void showIcon(final ImageView iv, final String accountNo, String pic,
                          final String genderName) {
        // Lookup order is the memory cache by account number, then the local icon file, then a
        // download; a blank pic name goes straight to the default icon.
        if (ImageCache.getInstance().getBitmap(accountNo) != null) {
            iv.setImageBitmap(ImageCache.getInstance().getBitmap(accountNo));
        } else {
            if (TextUtils.isEmpty(pic) || "".equals(pic.trim())) {
                showDefaultIcon(genderName, iv);
            } else {
                String fielDirStr = MyApplication.getInstance().getFileFolder("/.anan") + "/account/"
                        + "icon/";

                File dirFile = new File(fielDirStr);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }

                final String iconTypeStr = pic.trim().substring(pic.trim().lastIndexOf("."));

                final String accountIconPath = fielDirStr + File.separator
                        + accountNo + iconTypeStr;
                String urlStr;
                // A bare file name is taken to live under the media/account path, e.g. "a.jpg"
                // becomes .../media/account/a.jpg, while a name containing a slash is appended to
                // the host as a path.
                if(pic.indexOf("/")<0){
                    urlStr = "https://image.doctorapp.example/media/account/" + pic;
                }else{
                    urlStr= "https://image.doctorapp.example"+pic;
                }

                final String iconUrl = urlStr;
                final File accountIcon = new File(accountIconPath);
                // A saved file is decoded and also put in the memory cache, so later lookups by
                // this account number can be served from memory.
                if (accountIcon.exists()) {
                    Bitmap bitmap=BitmapUtil.getBitmap(accountIconPath);
                    ImageCache.getInstance().save(accountNo,bitmap);
                    iv.setImageBitmap(bitmap);
                } else {

                    // The default icon stays up during the download; the URL is registered with
                    // ImageCache before the thread starts, and calls that find it already
                    // registered start no thread.
                    showDefaultIcon(genderName, iv);
                    if(!ImageCache.getInstance().isDownloading(iconUrl))
                    {
                        ImageCache.getInstance().addDownloadingUrl(iconUrl);
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    InputStream i = new URL(iconUrl).openStream();
                                    Bitmap bitmap = BitmapFactory.decodeStream(i);
                                    i.close();
                                    if (bitmap != null) {
                                        // 缩为边长不超过180的正方形
                                        if (bitmap.getHeight() > 180 || bitmap.getWidth() > 180 || bitmap.getHeight() != bitmap.getWidth()) {
                                            int length = Math.min(180, Math.min(bitmap.getHeight(), bitmap.getWidth()));
                                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, length, length);
                                        }
                                        ImageCache.getInstance().save(accountNo, bitmap);
                                        // The cache is filled before the message is sent, so the
                                        // handler's lookup by account number finds the bitmap.
                                        handler.obtainMessage(1, accountNo).sendToTarget();
                                        // Lowers this thread's priority before the file write,
                                        // which the UI no longer waits on.
                                        this.setPriority(Thread.MIN_PRIORITY);
                                        Thread.yield();
                                        try {
                                            accountIcon.createNewFile();
                                            FileOutputStream fos = new FileOutputStream(accountIcon);
                                            // The file is written in the format its extension
                                            // names: PNG for ".png", JPEG for any other.
                                            if (iconTypeStr.equals(".png")) {
                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                            } else {
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                            }
                                            fos.flush();
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (IOException e) {
                                    // On a read error nothing is cached or written, and the URL is
                                    // recorded as failed in ImageCache.
                                    ImageCache.getInstance().recordDownloadFailure(iconUrl);
                                    e.printStackTrace();
                                }
                                super.run();
                            }
                        }.start();
                    }
                }
            }
        }
    }
    /**
     * 加载动画
     *
     * @param icon
     */
    private void showAnimation(ImageView icon, AnimationDrawable animation) {
        // The drawable is read back from the view after setting the animation resource, because
        // the view creates the AnimationDrawable instance that must be started.
        icon.setImageResource(R.anim.voice_advice_icon);
        animation = (AnimationDrawable) icon.getDrawable();
        animation.start();
    }

    /**
     * 停止动画
     *
     * @param icon
     */
    private void stopAnimation(ImageView icon, AnimationDrawable animation) {
        if (animation != null) {
            animation.stop();
        }
        // Setting the static play drawable replaces the animated one on the view, so the icon
        // stops changing even when no animation object is passed.
        icon.setImageResource(R.drawable.voice_play);

    }
    /**
     * 播放方法
     */
    public void play(Context context, String filePath, final TextView tv, final ImageView iv) {
        // The label and animation change right away; the audio itself starts only after
        // asynchronous preparation.
        tv.setText("正在播放");
        showAnimation(iv, voiceAnimation);
        try {
            // Stopping and releasing any earlier player makes a second tap restart playback
            // instead of overlapping it.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; the prepared listener starts playback in a later
            // callback.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer arg0) {
                    mediaPlayer.start();
                }

            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    tv.setText("点击收听");
                    stopAnimation(iv, voiceAnimation);
                }

            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false tells MediaPlayer the error was not handled, which makes it
                    // call the completion listener, so the label and icon are reset after an error
                    // as well.
                    return false;
                }

            });

        } catch (Exception e) {
            // setDataSource throws for a path it cannot open, which lands here with a toast.
            e.printStackTrace();
            Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onPause() {
        // Releasing here stops audio when the screen leaves the foreground; the next tap creates a
        // fresh player in play.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    private void initData() {
        // Login data lives in the private "data" preferences: the doctor's account number under
        // "loginname" and the doctor as JSON under "doctor" plus that number.
        sharedata =getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");// 获取医生账号
        String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
        // An empty string means no saved doctor, which leaves the doctor field null.
        if (!doctorJson.equals("")) {
            doctor = new Gson().fromJson(doctorJson, Doctor.class);
        }
        // Either extra may be absent; init picks the source by whether questionId is empty.
        question= (QuestionsBean) getIntent().getSerializableExtra("question");
        questionId=getIntent().getStringExtra("questionId");
    }

    public void click(View v){
        switch (v.getId()){
            case R.id.toback:
                finish();
                break;
            // The three picture views share one case; the tag set in initView is the local file
            // path picDir plus name, passed to the preview as "url".
            case R.id.pic_iv_1:
            case R.id.pic_iv_2:
            case R.id.pic_iv_3:
                String tag=(String) v.getTag();
                Intent first = new Intent(VoiceResultActivty.this,  PicturePreviewActivity.class);
                first.putExtra("url",tag);
                first.putExtra("isDemo","N");
                startActivity(first);
                break;
        }

    }
    /**
     * Created during the activity's construction on the main thread without an explicit Looper, so
     * handleMessage runs on the UI thread; the download threads post here instead of touching
     * views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            // msg.obj is the picture name as stored in the question, which maps the message back
            // to one of the three picture views, or the patient's account number once his icon is
            // cached; a message with no obj matches none of them unless a picture field is itself
            // null.
            if (msg.what == 1) {
                String pictureName=(String)msg.obj;
                if(TextUtils.equals(pictureName,question.getPic1())){
                    showPic(pictureName, mfiv1);
                }else if(TextUtils.equals(pictureName,question.getPic2())){
                    showPic(pictureName, mfiv2);
                }else if(TextUtils.equals(pictureName,question.getPic3())){
                    showPic(pictureName, mfiv3);
                }else if(TextUtils.equals(pictureName,question.getPatientAccountNo())){
                    // showIcon cached the patient's avatar under the account number, so it is read
                    // back by that same key.
                    mriv2.setImageBitmap(ImageCache.getInstance().getBitmap(pictureName));
                }
            }
        }

    };

    /**
     * 加载图片
     *
     * @param picPath
     * @param imageView
     */
    public void showPic(String picPath, ImageView imageView) {
        // An empty name hides the slot; otherwise the memory cache key is the full image URL, host
        // plus name.
        if (picPath == null || picPath.equals("")) {
            imageView.setVisibility(View.GONE);
        } else {
            if (ImageCache.getInstance().getBitmap("https://image.doctorapp.example" + picPath) != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(ImageCache.getInstance().getBitmap("https://image.doctorapp.example" + picPath));
            } else {
                // The slot stays hidden until loadPic caches the bitmap and the handler calls
                // showPic again with the same name.
                imageView.setVisibility(View.GONE);
                loadPic("https://image.doctorapp.example" + picPath, picPath, false);
            }
        }
    }
    /**
     * @param url
     * @param filename
     * @param isAccountIcon 是否为账户头像，头像需裁剪为圆形
     */
    private int width;
    /**
     * Pictures live on disk at picDir plus the given name and are cached in memory under the full
     * URL, the key showPic reads. Each path that caches a bitmap or finishes a download ends by
     * sending message 1 carrying the name.
     */
    public void loadPic(final String url,final String filename,final boolean isAccountIcon) {
        String filenameStr=picDir + filename;
        final File file = new File(filenameStr);
        // 先判断本地文件，不存在则从服务器下载
        if (file.exists()) {//判断本地是否存在
            Log.e("==getBitmapFromUrl==", "从本地获取图片");
            // Account icons on disk are cached as stored, without resizing.
            if(isAccountIcon){
                Bitmap bitmap = BitmapUtil.getBitmap(filenameStr);
                if (bitmap != null) {
                    ImageCache.getInstance().save(url, bitmap);
                    handler.sendEmptyMessage(1);
                    handler.obtainMessage(1,filename).sendToTarget();
                }
            }else{
                // Ordinary pictures are decoded near a fifth of the screen width and
                // center-cropped to a square of at most a sixth: on a 1080-pixel screen the decode
                // targets 216, and a 216x300 result becomes 180x180.
                int w=width;
                Bitmap bitmap = BitmapUtil.decodeWantedBitmap(filenameStr,w/5,w/5);
                if (bitmap != null) {
                    int x = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    x=x>w/6?w/6:x;
                    Bitmap bm = ThumbnailUtils.extractThumbnail(bitmap, x, x);
                    ImageCache.getInstance().save(url, bm);
                    handler.obtainMessage(1,filename).sendToTarget();
                }
            }
        } else {
            // A URL already registered as downloading returns without a refresh; the thread that
            // registered it sends the message when done.
            if (ImageCache.getInstance().isDownloading(url)) {
                return; //直接返回，不下载，也不刷新
            }
            ImageCache.getInstance().addDownloadingUrl(url);
            Log.e("ImageCache.getInstance()添加下载url",url);
            // Downloads run on the shared fixed pool; the Thread object serves only as the
            // Runnable.
            FixedThreadPool.getInstance().getFixedThreadPool().execute(new Thread() {
                        @Override
                        public void run() {
                            // 从网络下载
                            try {
                                InputStream i = new URL(url).openStream();
                                Log.e("执行图片下载",url);
                                Bitmap bm = null;
                                if (isAccountIcon) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(i);
                                    i.close();
                                    // The round icon's side is the shorter edge capped at
                                    // width*7/65, which is 116 pixels on a 1080-pixel screen
                                    // (7560/65 truncated).
                                    int x = Math.min(bitmap.getHeight(), bitmap.getWidth());
                                    x=x>width*7/65?width*7/65: x;

                                    bm = Bitmap.createBitmap(x, x, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bm);

                                    final Paint paint = new Paint();
                                    paint.setAntiAlias(true);
                                    // The circle is drawn first, and the SRC_IN mode then keeps
                                    // bitmap pixels only where the circle is opaque, giving a
                                    // round icon with transparent corners.
                                    canvas.drawCircle(x / 2, x / 2, x / 2, paint);
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                                    Rect rect = new Rect(0, 0, x, x);
                                    // The top-left square of the source, as large as its shorter
                                    // edge, is scaled into the x by x target: a 300x400 source
                                    // uses its top 300x300, drawn at 116x116 on that screen.
                                    canvas.drawBitmap(bitmap, new Rect(0, 0, Math.min(bitmap.getHeight(), bitmap.getWidth()), Math.min(bitmap.getHeight(), bitmap.getWidth())), rect, paint);
                                    ImageCache.getInstance().save(url, bm);
                                }
                                try {
                                    file.getParentFile().mkdirs();
                                    file.createNewFile();
                                    FileOutputStream fos = new FileOutputStream(file);
                                    // Account icons are saved from the cropped bitmap as PNG,
                                    // which keeps the transparent corners; other pictures copy the
                                    // downloaded bytes unchanged.
                                    if (isAccountIcon) {//以PNG格式写文件
                                        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    } else {
                                        int numRead;
                                        byte[] buf = new byte[1024];
                                        // Ordinary pictures are not decoded here; after the copy,
                                        // the message makes showPic call loadPic again, which
                                        // finds the file and decodes, crops and caches it in the
                                        // local branch.
                                        while ((numRead = i.read(buf, 0, 1024)) > 0) {
                                            fos.write(buf, 0, numRead);
                                        }
                                        i.close();
                                    }

                                    fos.flush();
                                    fos.close();
                                    Log.e("图片下载线程"+url,"完成");
                                    handler.obtainMessage(1,filename).sendToTarget();

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } catch (IOException e) {
                                // Deleting the partial file keeps the file.exists check from
                                // treating a broken copy as a finished download.
                                file.delete();
                                ImageCache.getInstance().recordDownloadFailure(url);
                                e.printStackTrace();
                            }
                            super.run();
                        }
                    }
            );
        }
    }

    /**
     * Progress is not used by this screen.
     */
    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onSuccess(final String url, final String content) {
        // The reply comes on OkHttp's thread; it is handled on the UI thread, which initView and
        // the toast need.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(url, content);
                }
            });
            return;
        }
        // Only the question detail reply is handled; replies for other URLs are ignored.
        if(TextUtils.equals(url,"https://m.doctorapp.example/gateway/getQuestionDetail.action")){
            try{
                JSONObject jsonObject=new JSONObject(content);
                String flag=jsonObject.getString("errorCode");
                // "ACK" carries the question as JSON, which replaces the field and redraws every
                // view; "FAI" shows the server's message; any other code does nothing.
                if(TextUtils.equals("ACK",flag)){
                    String questionJson=jsonObject.getString("question");
                    Log.e("推送中获取回复信息",questionJson);
                    question=new Gson().fromJson(questionJson, QuestionsBean.class);
                    initView();
                }else if(TextUtils.equals("FAI",flag)){
                    Toast.makeText(getApplicationContext(),jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                }

            }catch (JSONException e){
                // Malformed JSON is only logged, leaving the screen as it was.
                e.printStackTrace();
            }
        }
    }

    /**
     * No action is taken when a request fails.
     */
    @Override
    public void onFailure(String url) {

    }
}
