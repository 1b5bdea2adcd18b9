/*
 * Implements the input bar of an AI chat screen as a custom RelativeLayout: an auto-growing text
 * box, a send/stop button, a voice record toggle, a photo picker capped at three pending images, a
 * horizontal list of extra functions and a model selector label. User actions leave the view in
 * two ways: as calls on the ChatViewForAI given to setChatView, and as numbered messages posted to
 * the Handler given to initHandler. Both must be set before the user touches the bar. Integer
 * flags hold each button's state; the public refresh methods change them and onClick reads them.
 * initPicGridView must run before addPic or delPic, because both notify the adapter it creates.
 */
package com.tencent.qcloud.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.adapter.DiscoverFragmentWithoutBgAdapter;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV3;
import com.cyvonor.doctor.adapter.UploadPicGridAdapter;
import com.cyvonor.model.AIModel;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.HorizontalListView;
import com.bumptech.glide.Glide;
import com.tencent.qcloud.presentation.viewfeatures.ChatViewForAI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements TextWatcher and OnClickListener itself, so the text box and several buttons report
 * straight back to this view.
 */
public class ChatInputForAI extends RelativeLayout implements TextWatcher, View.OnClickListener {
    private static final String TAG = "ChatInputForAI";
    /**
     * Holds the last array passed to resetExtraFunc, which replaces it and may set it to null.
     */
    JSONArray extraFuncArr = new JSONArray();
    DiscoverFragmentWithoutBgAdapter centerAdapter1;
    private boolean isSendVisible;
    /**
     * Holds the mode last applied by updateView. A failed camera or audio permission check resets
     * it to NONE, so a later updateView(TEXT) is not skipped as a repeat.
     */
    private InputMode inputMode = InputMode.NONE;
    /**
     * Refers to the same object as context2, cast to Activity. It is used for resources, Glide
     * loads, toasts and permission checks.
     */
    private Activity context;
    private Context context2;

    private LinearLayout textPanel;
    private TextView voicePanel;
    private LinearLayout morePanel;
    public EditText editTextV2;
    private TextWatcher mTextWatcherV2;

    private ImageButton pickPhotoBtnV2;
    private ImageButton btnKeyboard;
    private ImageButton btnVoice;
    private ImageButton sendPicBtnV2;
    private GridView gridView1;
    private HorizontalListView extraFuncLV;

    private TextView btnMoreText;
    private ImageView btnMoreIcon;
    public TextView recordingStatusTV;
    private LinearLayout btnPicPre;
    private LinearLayout imgTextLL;
    private LinearLayout uploadPicLL;
    private GridView uploadPicGV;
    private LinearLayout mainLL;
    private RelativeLayout chatRecordRL;
    private RelativeLayout chatRecordDelRL;
    private TextView chatRecordConTV;

    private TextView aiNameTV;
    private ImageView aiIconView;
    private RelativeLayout selectAIModelRL;
    private TextView pointsTipTV;

    private RelativeLayout newSessionCon;
    private RelativeLayout newSessionBtn;
    private FrameLayout inputFrameFL;
    private View maskView;

    private ImageView recordStatusIV;


    private int mHeight;
    /**
     * Holds the extra height in pixels for each line past the first, recomputed from 18dp on every
     * multi-line resize.
     */
    private int mHeightV2;
    private int maxHeight;
    private int maxHeightV2;
    private int middleHeight;
    private int middleHeightV2;

    private float mPosX;
    private float mPosY;
    private float mCurPosX;
    private float mCurPosY;

    private final int REQUEST_CODE_ASK_PERMISSIONS = 100;

    private ChatViewForAI chatView;
    private Handler handler;
    private Integer showMoreMenu = 0;

    private String groupType = "";
    private boolean showAsGroup = false;

    /**
     * Lists the paths of pending images. pickPhoto and changePickPhotoIcon compare its size with
     * maxPics, and delPic strips null, empty and "add" entries from it.
     */
    private List<String> uploadPicPaths = new ArrayList<>();
    private UploadPicGridAdapter uploadAdapter;

    /**
     * Holds the send button state: 0 means a gray icon and onClick ignores the tap, 1 shows the
     * send icon, and -1 shows the stop icon. Both 1 and -1 reach chatView.sendImageText().
     */
    private Integer sendBtnV2Avail = 0;
    /**
     * Is 1 while the camera button accepts taps and 0 while it is grayed out. Both
     * changePickPhotoIcon overloads write it.
     */
    private Integer pickPhotoV2Avail = 1;
    /**
     * Voice button state: 0 means idle, 1 means recording, and -1 means disabled (gray icon). In
     * onClick only 1 takes the end-recording branch; -1 is ignored.
     */
    private Integer recording = 0;
    private boolean isEmoticonReady;
    private boolean lenTips = true;

    private boolean isHoldVoiceBtn;
    private int MAX_LENGTH = 100;


    /**
     * Sets the pending-image limit. For example, with 2 images stored, pickPhoto asks for 1 more,
     * and with 3 it shows a toast instead.
     */
    private int maxPics = 3;
    /**
     * Backs hAdapter. resetExtraFunc clears and refills this list in place rather than assigning a
     * new one.
     */
    private List<OptionVO> extraFuncList = new ArrayList<>();

    private HorizontalListAdapterV3 hAdapter;


    /**
     * Inflates the layout into this view before initView looks up children. The context must be an
     * Activity, or the cast throws ClassCastException.
     */
    public ChatInputForAI(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ai_chat_input, this);
        this.context = (Activity) context;
        this.context2 = context;
        initView();
    }

    /**
     * Stores the handler that every listener set in initView posts to. Set it before any tap,
     * focus change or text edit reaches those listeners.
     */
    public void initHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 键盘和更多面板切换
     */
    public enum InputMode {
        TEXT,
        VOICE,
        EMOTICON,
        MORE,
        VIDEO,
        NONE
    }

    /**
     * Looks up the child views and wires their listeners. The upload grid is not set up here;
     * initPicGridView does that separately.
     */
    private void initView() {
        textPanel = findViewById(R.id.text_panel);

        //v2版本
        gridView1 = findViewById(R.id.gridview1);

        inputFrameFL = findViewById(R.id.parent_container);
        maskView = findViewById(R.id.mask_view);

        sendPicBtnV2 = findViewById(R.id.btn_send_v2);
        sendPicBtnV2.setOnClickListener(this);

        //扩展功能列表
        extraFuncLV = findViewById(R.id.h_listview);
        hAdapter = new HorizontalListAdapterV3(context, extraFuncList);
        extraFuncLV.setAdapter(hAdapter);

        // Uses the tapped position only to skip a null entry. The same message, 114, is posted for
        // every item.
        extraFuncLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OptionVO optionVO = extraFuncList.get(position);
                if (optionVO == null) {
                    return;
                }
                handler.sendEmptyMessage(114);
            }
        });

        pickPhotoBtnV2 = findViewById(R.id.btn_pick_photo_v2);
        pickPhotoBtnV2.setOnClickListener(this);

        btnVoice = findViewById(R.id.btn_voice);
        btnVoice.setOnClickListener(this);

        uploadPicLL = findViewById(R.id.ll_upload_pic);

        setSendBtn();

        pointsTipTV = findViewById(R.id.tv_points_unavail);
        chatRecordRL = findViewById(R.id.rl_call_chat_records);
        chatRecordDelRL = findViewById(R.id.rl_del_called_record);
        chatRecordConTV = findViewById(R.id.tv_call_chatrecords);

        // Posts message 206 to the host handler.
        chatRecordDelRL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击删除问诊对话
                handler.sendEmptyMessage(206);
            }
        });

        pointsTipTV.setOnClickListener(this);


        aiNameTV = findViewById(R.id.tv_ai_model);
        aiIconView = findViewById(R.id.iv_ai_model);

        recordStatusIV = findViewById(R.id.iv_recording_status);
        recordingStatusTV = findViewById(R.id.tv_audio_status);
        editTextV2 = findViewById(R.id.et_input_v2);

        selectAIModelRL = findViewById(R.id.rl_select_ai_model);
        // Posts message 205 to the host handler.
        selectAIModelRL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //选择AI模型
                handler.sendEmptyMessage(205);
            }
        });


        // Runs last because it needs editTextV2, which is looked up just above.
        initEditTextV2();


    }


    /**
     * 禁用或者启动输入框
     *
     * @param flag
     */
    public void disableInput(boolean flag) {
        // A value of true shows the mask view over the input frame; false removes it from the
        // layout with GONE.
        if (flag) {
            maskView.setVisibility(VISIBLE);
        } else {
            maskView.setVisibility(GONE);
        }
    }

    /**
     * A blank first string hides the tip entirely. Otherwise the first string shows, with the
     * second marked within it in the fixed color and size 14.
     */
    public void setPointTips(String str, String str2) {
        if (UtilString.isNotBlank(str)) {
            CharSequence tipText = SystemUtils.createSpannableStringV2(str, str2, "#3789e8", 14);
            pointsTipTV.setText(tipText);
            pointsTipTV.setVisibility(VISIBLE);
        } else {
            pointsTipTV.setVisibility(GONE);
        }
    }

    /**
     * 同步诊断逻辑==
     *
     * @param str
     */
    public void setCallChatRecord(String str) {
        // A non-blank string shows the record row and hides both the upload panel and the camera
        // button. A blank string hides the row and shows the camera again but does not re-show the
        // upload panel.
        if (UtilString.isNotBlank(str)) {
            chatRecordConTV.setText(str);
            chatRecordRL.setVisibility(VISIBLE);
            uploadPicLL.setVisibility(GONE);
            pickPhotoBtnV2.setVisibility(GONE);
        } else {
            chatRecordConTV.setText("");
            chatRecordRL.setVisibility(GONE);
            pickPhotoBtnV2.setVisibility(VISIBLE);
        }
    }

    public void setPickPicBtn(boolean flag) {
        if (flag) {
            pickPhotoBtnV2.setVisibility(VISIBLE);
        } else {
            pickPhotoBtnV2.setVisibility(GONE);
        }
    }

    /**
     * 展示当前的模型
     *
     * @param aiModel
     */
    public void initCurrentAIModel(AIModel aiModel) {
        // Shows the selector row with the model's name. The icon string is resolved through
        // parseAnanUrl and loaded by Glide as a bitmap. aiModel must be non-null.
        selectAIModelRL.setVisibility(VISIBLE);
        aiNameTV.setText(aiModel.getName());

        String icon = aiModel.getIcon();

        String avatar = MyApplication.getInstance().parseAnanUrl(icon);


        Glide.with(context).asBitmap().load(avatar).into(aiIconView);
    }


    /**
     * Switches between the black send icon (state 1) and the gray one (state 0, which onClick
     * ignores).
     */
    public void changeSendBtnPic(boolean flag) {
        if (flag) {
            sendPicBtnV2.setBackground(context.getResources().getDrawable(R.drawable.icon_send_msg_black));
            sendBtnV2Avail = 1;
        } else {
            sendPicBtnV2.setBackground(context.getResources().getDrawable(R.drawable.icon_send_msg_gray));
            sendBtnV2Avail = 0;
        }
    }

    /**
     * A value of true shows the stop icon and sets state -1, which onClick still forwards to
     * sendImageText. A value of false shows the gray icon and sets state 1.
     */
    public void enableStopBtnPic(boolean flag) {
        if (flag) {
            sendPicBtnV2.setBackground(context.getResources().getDrawable(R.drawable.icon_stop_black));
            sendBtnV2Avail = -1;
        } else {
            sendPicBtnV2.setBackground(context.getResources().getDrawable(R.drawable.icon_send_msg_gray));
            sendBtnV2Avail = 1;
        }
    }

    /**
     * A value of false grays the voice icon and sets recording to -1, so taps on the voice button
     * do nothing until this is called with true.
     */
    public void changeVoiceBtnPic(boolean flag) {
        if (flag) {
            btnVoice.setBackground(context.getResources().getDrawable(R.drawable.ico_audio3x));
            recording = 0;
        } else {
            btnVoice.setBackground(context.getResources().getDrawable(R.drawable.icon_audio_gray));
            recording = -1;
        }
    }


    public void showUploadPicLL(boolean flag) {
        if (flag) {
            uploadPicLL.setVisibility(VISIBLE);
        } else {
            uploadPicLL.setVisibility(GONE);
        }
    }

    /**
     * Binds the grid to uploadPicPaths and the host handler. Call this before addPic or delPic,
     * which call notifyDataSetChanged on this adapter without a null check.
     */
    public void initPicGridView() {
        uploadPicGV = findViewById(R.id.gv_upload_pic);

        uploadAdapter = new UploadPicGridAdapter(context, handler, uploadPicPaths, 0, 3, 3);
        uploadPicGV.setAdapter(uploadAdapter);

        uploadPicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }


    /**
     * Ignores blank paths. After adding, it re-evaluates the camera icon, so the third image grays
     * it out.
     */
    public void addPic(String picPath) {
        if (UtilString.isNotBlank(picPath)) {
            uploadPicPaths.add(picPath);
            uploadAdapter.notifyDataSetChanged();
            changePickPhotoIcon();
        }
    }

    /**
     * Rebuilds the list without null, empty and "add" entries and without every copy of picPath;
     * for example, [a, b, a] minus a gives [b]. It then hides the upload panel when nothing is
     * left.
     */
    public void delPic(String picPath) {
        List<String> newList = new ArrayList<>();
        for (String p : uploadPicPaths) {
            if (p != null && !p.equals("") && !p.equals("add") && !p.equals(picPath)) {
                newList.add(p);
            }
        }

        uploadPicPaths.clear();
        uploadPicPaths.addAll(newList);
        uploadAdapter.notifyDataSetChanged();

        if (uploadPicPaths.size() == 0) {
            uploadPicLL.setVisibility(GONE);
        } else {
            uploadPicLL.setVisibility(VISIBLE);
        }

        changePickPhotoIcon();

    }


    /**
     * Unlike delPic, it leaves the upload panel's visibility unchanged. It also checks for a
     * missing adapter, so it can run before initPicGridView.
     */
    public void clearPic() {
        uploadPicPaths.clear();
        if (uploadAdapter != null) {
            uploadAdapter.notifyDataSetChanged();
        }

        changePickPhotoIcon();
    }


    /**
     * Adds two text watchers to the box: this view itself, and mTextWatcherV2, which handles the
     * send icon and the height.
     */
    public void initEditTextV2() {
        editTextV2.addTextChangedListener(this);
        // 监听输入框焦点变化
        editTextV2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus requests focus again through editRequestFocus, which also asks for
                // the soft keyboard.
                if (hasFocus) {
                    editRequestFocus(2);
                }

                // Posts message 113 after 300 ms on both gaining and losing focus.
                handler.sendEmptyMessageDelayed(113, 300);
            }
        });

        editTextV2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                editTextV2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Posts a delayed message before each edit, updates the send icon during it, and resizes
        // the box after it.
        mTextWatcherV2 = new TextWatcher() {
            private CharSequence tempV2;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                handler.sendEmptyMessageDelayed(113, 300);
            }

            // Uses trimmed text, so input made only of spaces keeps the send button gray and
            // ignored.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //处理按钮的切换功能
                initSendBtnByText(s.toString().trim());

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after the edit so that getLineCount reflects the new text.
                initEditText2Height();
            }
        };


        editTextV2.addTextChangedListener(mTextWatcherV2);

    }

    /**
     * Trims the text again; a blank result selects state 0 and any other result selects state 1.
     */
    private void initSendBtnByText(String str) {
        String innerStr = str.toString().trim();
        if (UtilString.isBlank(innerStr)) {
            changeSendBtnPic(false);
        } else {
            changeSendBtnPic(true);
        }
    }

    /**
     * Sets the height to 35dp for one line, plus 18dp for each extra line, up to five extra lines.
     * For example, 4 lines gives 35 + 3×18 = 89dp, and 9 lines is capped at 35 + 5×18 = 125dp. The
     * two terms are converted to pixels separately. Any exception, such as layout params that are
     * not LinearLayout params, is caught and printed, and the height stays as it was.
     */
    private void initEditText2Height() {
        try {
            int lineCount = editTextV2.getLineCount();
            LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) editTextV2.getLayoutParams();
            if (lineCount <= 1) {
                llParams.height = ScreenUtil.dip2px(context, 35);
                editTextV2.setLayoutParams(llParams);
            } else {
                mHeightV2 = ScreenUtil.dip2px(context, 18); // 获取每一行的高度
                lineCount = lineCount - 1;
                if (lineCount > 5) {
                    lineCount = 5;
                }
                llParams.height = ScreenUtil.dip2px(context, 35) + mHeightV2 * lineCount;
                editTextV2.setLayoutParams(llParams);
            }

            editTextV2.setLayoutParams(llParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the keyboard only if the focus request succeeds.
     */
    private void editRequestFocus(int type) {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editTextV2.requestFocus()) {
            imm.showSoftInput(editTextV2, InputMethodManager.SHOW_IMPLICIT);
        }

    }


    public void setInputContent(String str) {

    }


    /**
     * 切换到文字输入模式
     */
    public void changeToTextModel() {
        updateView(InputMode.TEXT);
    }

    /**
     * 切换输入状态
     *
     * @param mode 输入状态
     */
    private void updateView(final InputMode mode) {
        // Does nothing when the mode is unchanged. Otherwise it tears down the old mode before
        // recording the new one, so leavingCurrentState sees the previous mode. Only TEXT has
        // setup work; any other mode is recorded and nothing more.
        if (mode == inputMode) {
            return;

        }

        leavingCurrentState();
        inputMode = mode;
        InputMethodManager imm;
        switch (mode) {
            case TEXT:
                // Sets the hint text and re-enables the box before focusing it and asking for the
                // keyboard.
                editTextV2.setHint("有问题，尽管提");
                editTextV2.setEnabled(true);

                imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (editTextV2.requestFocus()) {
                    imm.showSoftInput(editTextV2, InputMethodManager.SHOW_IMPLICIT);

                }
                break;
        }

    }

    /**
     * 改变录音状态
     *
     * @param isRecording true=正在录音,false=未录音
     */
    public void changeRecordingStatus(boolean isRecording) {
        // A value of true sets recording to 1, shows the stop icon, the animated GIF and the
        // listening text, and hides the text box. A value of false reverses all of this and sets
        // recording back to 0.
        if (isRecording) {
            Log.e("audio==", "recording3==" + recording);
            recording = 1;
            btnVoice.setBackground(context.getResources().getDrawable(R.drawable.icon_record_stop));
            recordStatusIV.setVisibility(VISIBLE);
            recordingStatusTV.setVisibility(VISIBLE);
            recordingStatusTV.setText("正在聆听...");
            editTextV2.setVisibility(GONE);
            // Uses this view as the Glide context, so the GIF load is tied to the view rather than
            // to the Activity.
            Glide.with(this).asGif().load(R.drawable.audio_recording).into(recordStatusIV);
        } else {
            Log.e("audio==", "recording4==" + recording);
            recording = 0;
            recordStatusIV.setVisibility(GONE);
            recordingStatusTV.setVisibility(GONE);
            recordingStatusTV.setText("");
            editTextV2.setVisibility(VISIBLE);
            btnVoice.setBackground(context.getResources().getDrawable(R.drawable.ico_audio3x));
        }
    }


    /**
     * 离开当前状态,处理输入法及更多面板的显示及隐藏
     */
    public void leavingCurrentState() {
        // Hides the keyboard only when TEXT was the active mode and the Activity has a focused
        // view. Exceptions are caught and printed, so a failed teardown does not block the mode
        // change.
        try {
            switch (inputMode) {

                case TEXT:
                    Activity activity = (Activity) getContext();
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        IBinder windowToken = view.getWindowToken();
                        imm.hideSoftInputFromWindow(windowToken, 0);
                        // Clears focus after hiding the keyboard so the box does not keep the
                        // cursor.
                        editTextV2.clearFocus();
                    }
                    break;
                case MORE:
                    morePanel.setVisibility(GONE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setChatView(ChatViewForAI Chatview) {
        this.chatView = Chatview;
    }

    private void setSendBtn() {

    }

    /**
     * 文字输入框内容变化的监听
     *
     * @param s      变化后的字符串
     * @param start  为改变的位置
     * @param before 被改变的字符串长度
     * @param count  变化后的字符串长度
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-empty text, including spaces, counts as visible here and triggers
        // chatView.sending(), so setChatView must be called before text is entered.
        isSendVisible = s != null && s.length() > 0;
        setSendBtn();
        if (isSendVisible) {
            chatView.sending();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        final Activity activity = (Activity) getContext();

        int id = v.getId();
        // Blocks the tap only in state 0; both the send state (1) and the stop state (-1) call
        // sendImageText.
        if (id == R.id.btn_send_v2) {

            //发送按钮不可用时不处理
            if (sendBtnV2Avail == 0) {
                Log.e("sse==", "sendBtnV2Avail==0");
                return;
            }


            chatView.sendImageText();


        } else if (id == R.id.btn_photo) {
            if (activity != null && requestCamera(activity)) {
                pickPhoto();
            }
        } else if (id == R.id.btn_send_pic) {
            if (activity != null && requestCamera(activity)) {
                pickPhoto();
            }
        } else if (id == R.id.btn_pick_photo_v2) {
            //不可选择图片时不处理
            if (pickPhotoV2Avail == 0) {
                return;
            }

            // Runs only when the button is enabled and the permission check passes; pickPhoto then
            // checks the remaining slots.
            if (activity != null && requestCamera(activity)) {
                pickPhoto();
            }

        } else if (id == R.id.btn_voice) {
            // From state 0, the permission check must pass before the UI switches to recording and
            // voice capture starts.
            if (recording == 0) {
                if (activity != null && requestAudio(activity)) {
                    changeRecordingStatus(true);
                    chatView.startSendVoice();
                }
            } else if (recording == 1) {
                // Resets only the flag here. The stop icon, the GIF and the hidden text box stay
                // until changeRecordingStatus(false) runs.
                recording = 0;
                //结束录音
                chatView.endSendVoice();
            }

        } else if (id == R.id.btn_keyboard) {
            updateView(InputMode.TEXT);
        } else if (id == R.id.rl_new_session) {
            //新的会话功能
            chatView.clearAllMessage();
        } else if (id == R.id.tv_points_unavail) {
            chatView.addPoints();
        }
    }

    public void setRecordingStatus(String str) {
        recordingStatusTV.setText(str);
    }


    /**
     * Asks the chat view for as many photos as there are free slots. For example, 1 stored image
     * means sendPhoto(2). With no slots left it shows a toast.
     */
    private void pickPhoto() {
        int canSelectNum = maxPics - uploadPicPaths.size();
        if (canSelectNum > 0) {
            chatView.sendPhoto(canSelectNum);
        } else {
            Toast.makeText(context, "图片文件限3张", Toast.LENGTH_SHORT).show();
        }
    }


    private boolean afterM() {


        return false;
    }

    /**
     * A value of true makes the box unfocusable, dims the model name, sets the voice flag to -1,
     * grays the camera and shows the stop icon. A value of false restores focusability and colors
     * and clears the stop state.
     */
    public void refreshOptBtn(boolean flag) {
        if (flag) {
            editTextV2.setFocusable(false);
            editTextV2.setFocusableInTouchMode(false);
            editTextV2.setClickable(false);
            aiNameTV.setTextColor(ContextCompat.getColor(context, R.color.search_font_color));
            changeVoiceBtnPic(false);
            changePickPhotoIcon(false);
            enableStopBtnPic(true);
        } else {
            editTextV2.setFocusable(true);
            editTextV2.setFocusableInTouchMode(true);
            editTextV2.setClickable(true);
            aiNameTV.setTextColor(ContextCompat.getColor(context, R.color.c7));
            changeVoiceBtnPic(true);
            changePickPhotoIcon(true);
            enableStopBtnPic(false);
        }
    }

    /**
     * Derives camera availability from the free slot count. For example, 2 images leave 1 slot and
     * a black icon; 3 leave none, giving a gray icon and a flag of 0.
     */
    private void changePickPhotoIcon() {
        int canSelectNum = maxPics - uploadPicPaths.size();
        if (canSelectNum > 0) {
            pickPhotoV2Avail = 1;
            pickPhotoBtnV2.setBackground(context.getResources().getDrawable(R.drawable.icon_camera_black));
        } else {
            pickPhotoV2Avail = 0;
            pickPhotoBtnV2.setBackground(context.getResources().getDrawable(R.drawable.icon_camera_gray));
        }
    }

    /**
     * Forces camera availability without looking at the count, so pickPhoto still checks the limit
     * when the button is tapped.
     */
    public void changePickPhotoIcon(boolean flag) {
        if (flag) {
            pickPhotoV2Avail = 1;
            pickPhotoBtnV2.setBackground(context.getResources().getDrawable(R.drawable.icon_camera_black));
        } else {
            pickPhotoV2Avail = 0;
            pickPhotoBtnV2.setBackground(context.getResources().getDrawable(R.drawable.icon_camera_gray));
        }
    }


    public void hideMorePanel(boolean flag) {
        if (flag) {
            morePanel.setVisibility(GONE);
        } else {
            morePanel.setVisibility(VISIBLE);
        }
    }

    public Editable getText() {
        return editTextV2.getText();
    }

    public Editable getTextV2() {
        return editTextV2.getText();
    }


    public EditText getEditTextV2() {
        return editTextV2;
    }

    /**
     * str must be non-null because its length sets the cursor to the end. The resize is posted
     * because the new line count is only known after layout.
     */
    public void setTextV2(String str) {
        editTextV2.setText(str);
        editTextV2.setSelection(str.length());
        editTextV2.post(new Runnable() {
            @Override
            public void run() {
                initEditText2Height();
            }
        });
    }

    /**
     * Blank strings are ignored rather than clearing the box. Otherwise it sets the text, focuses
     * the box and moves the cursor to the end.
     */
    public void setText(String str) {
        if (UtilString.isNotBlank(str)) {
            editTextV2.setText(str);
            editTextV2.requestFocus();
            editTextV2.setSelection(str.length());
        }
    }

    public void setInputMode(InputMode mode) {
        updateView(mode);
    }


    /**
     * Only checks permissions and never requests them. On API 33 and above it needs CAMERA alone;
     * below that it also needs WRITE_EXTERNAL_STORAGE.
     */
    private boolean requestCamera(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 及以上版本
            if (ActivityCompat.checkSelfPermission(context, "android.permission.CAMERA") !=
                    PackageManager.PERMISSION_GRANTED) {
                // On denial it resets the mode and posts message 106 so the host handler can
                // react, and returns false so no photo pick starts.
                inputMode = InputMode.NONE;
                handler.sendEmptyMessage(106);
                return false;
            }
        } else {
            // Android 12 及以下版本
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                inputMode = InputMode.NONE;
                handler.sendEmptyMessage(106);
                return false;
            }
        }
        return true;
    }


    private boolean requestVideo(Activity activity) {
        afterM();
        return true;
    }

    /**
     * Follows the same pattern as requestCamera but checks RECORD_AUDIO, plus
     * WRITE_EXTERNAL_STORAGE below API 33, and posts message 105 on denial.
     */
    private boolean requestAudio(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 及以上版本
            if (ActivityCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") !=
                    PackageManager.PERMISSION_GRANTED) {
                inputMode = InputMode.NONE;
                handler.sendEmptyMessage(105);
                return false;
            }
        } else {
            // Android 12 及以下版本
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                inputMode = InputMode.NONE;
                handler.sendEmptyMessage(105);
                return false;
            }
        }
        return true;
    }


    private boolean requestStorage(Activity activity) {
        afterM();
        return true;
    }


    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public boolean isShowAsGroup() {
        return showAsGroup;
    }

    public void setShowAsGroup(boolean showAsGroup) {
        this.showAsGroup = showAsGroup;
    }

    public List<String> getUploadPicPaths() {
        return uploadPicPaths;
    }

    /**
     * Replaces the list that pickPhoto, addPic, delPic and changePickPhotoIcon work on.
     */
    public void setUploadPicPaths(List<String> uploadPicPaths) {
        this.uploadPicPaths = uploadPicPaths;
    }


    /**
     * Clears the list first, so a null or empty array leaves no items. The adapter is notified
     * even when parsing fails.
     */
    public void resetExtraFunc(JSONArray extraFuncJSONArray) {
        extraFuncList.clear();
        extraFuncArr = extraFuncJSONArray;
        try {
            if (extraFuncArr != null && extraFuncArr.length() > 0) {
                for (int i = 0; i < extraFuncArr.length(); i++) {
                    JSONObject jsonObject1 = extraFuncArr.getJSONObject(i);

                    // Uses the icon value for both icon arguments. A missing "name" or "icon" key
                    // throws JSONException, which stops the loop and keeps only the items built so
                    // far.
                    OptionVO optionVO = new OptionVO(jsonObject1.getString("name"), jsonObject1.getString("icon"), jsonObject1.getString("icon"), "", "");
                    // Marks the first item with "Y" and all others with an empty string. For
                    // example, three entries give Y, "", "".
                    if (i == 0) {
                        optionVO.setSelected("Y");
                    } else {
                        optionVO.setSelected("");
                    }
                    extraFuncList.add(optionVO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refreshes the list after both successful and failed parsing, so the view always matches
        // extraFuncList.
        hAdapter.notifyDataSetChanged();
    }

    public void showExtraFunc(boolean xFlag) {
        if (!xFlag) {
            extraFuncLV.setVisibility(GONE);
        } else {
            extraFuncLV.setVisibility(VISIBLE);
        }
    }
}
