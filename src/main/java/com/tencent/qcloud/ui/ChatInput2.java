/*
 * A chat input bar that switches between text, hold-to-talk voice, an emoticon grid and an
 * extra-actions panel, and hands user actions to a ChatView and a Handler. All panel visibility
 * hangs on one inputMode field. updateView first calls leavingCurrentState to undo what the old
 * mode showed, then shows the new mode's views. Text edits flip the add and send buttons and
 * notify the ChatView, and touches on the voice panel start and end recording through it. The
 * hosting context must be an Activity, and setChatView must be called before the user types, taps
 * send or holds the voice panel.
 */
package com.tencent.qcloud.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.BottomSelectDialogActivity;
import com.cyvonor.doctor.activity.R;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ChatInput2 extends RelativeLayout implements TextWatcher, View.OnClickListener {
    private static final String TAG = "ChatInput";

    /**
     * btnAdd and btnSend share one slot, and setSendBtn makes exactly one of them visible.
     * btnVoice and btnKeyboard swap places while in VOICE mode.
     */
    private ImageButton btnAdd, btnSend, btnVoice, btnEmotion, btnKeyboard;
    private EditText editText;
    private LinearLayout textPanel, morePanel, emoticonPanel;
    private TextView voicePanel;

    public enum InputMode {
        TEXT, VOICE, EMOTICON, MORE, VIDEO, NONE
    }

    /**
     * Starts as NONE, so the first updateView to any other mode always runs, and
     * leavingCurrentState has nothing to undo for NONE.
     */
    private InputMode inputMode = InputMode.NONE;
    /**
     * Tracks whether editText is non-empty. onTextChanged keeps it current, and setSendBtn reads
     * it.
     */
    private boolean isSendVisible;  //编辑的过程中是否可以点击发送
    private Activity context;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on voicePanel.
     */
    private boolean isHoldVoiceBtn;
    private ChatView chatView;
    /**
     * Set once prepareEmoticon has run, so the grid is built only on the first entry into EMOTICON
     * mode.
     */
    private boolean isEmoticonReady;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 100;
    /**
     * Set through initHandler. onClick posts message 1 for quick reply and 2 for paid answer, so
     * it must be set before those views are clicked.
     */
    private Handler handler;

    public ChatInput2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come before initView, because findViewById only finds children of the
        // inflated layout.
        LayoutInflater.from(context).inflate(R.layout.chat_input, this);
        // The cast throws ClassCastException if the view is inflated with a non-Activity context.
        // showDrugTypeSelect needs the Activity for startActivityForResult.
        this.context = (Activity) context;
        initView();

    }

    public void initHandler(Handler handler){
        this.handler = handler;
    }

    /**
     * setText runs the TextWatcher, so the send button and chatView.sending() follow this call as
     * they would follow typing.
     */
    public void setInputContent(String content){
        editText.setText(content);
    }

    private void initView() {
        textPanel = findViewById(R.id.text_panel);
        btnAdd = findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);
        btnSend = (ImageButton) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        btnVoice = (ImageButton) findViewById(R.id.btn_voice);
        btnVoice.setOnClickListener(this);
        btnEmotion = (ImageButton) findViewById(R.id.btnEmoticon);
        btnEmotion.setOnClickListener(this);
        morePanel = (LinearLayout) findViewById(R.id.morePanel);
        LinearLayout btnQuickReply = findViewById(R.id.btn_quick_reply);
        btnQuickReply.setOnClickListener(this);
        LinearLayout btnOnline = findViewById(R.id.btn_rp_online);
        btnOnline.setOnClickListener(this);
        // isSendVisible is still false at this point, so this shows btnAdd and hides btnSend.
        // Later text changes adjust them through onTextChanged.
        setSendBtn();
        btnKeyboard = (ImageButton) findViewById(R.id.btn_keyboard);
        btnKeyboard.setOnClickListener(this);
        voicePanel = findViewById(R.id.voice_panel);
        // Touch events are consumed, so voicePanel gets no click. DOWN starts a recording, and UP
        // or CANCEL ends it.
        voicePanel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        isHoldVoiceBtn = true;
                        updateVoiceView();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isHoldVoiceBtn = false;
                        updateVoiceView();
                        break;
                }
                return true;
            }
        });
        editText = findViewById(R.id.input);
        editText.addTextChangedListener(this);
        // Giving the edit box focus, for example by tapping it, switches to TEXT mode, which
        // closes any emoticon or more panel.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    updateView(InputMode.TEXT);
                }
            }
        });
        isSendVisible = editText.getText().length() == 0 ? false : true;
        emoticonPanel = (LinearLayout) findViewById(R.id.emoticonPanel);
    }

    private void updateView(InputMode mode) {
        // Returns at once when the mode is already current, so a repeated call does not hide and
        // reshow the keyboard or panels.
        if (mode == inputMode) {
            return;
        }
        // leavingCurrentState reads the old inputMode, so it must run before inputMode is
        // overwritten.
        leavingCurrentState();
        inputMode = mode;
        switch (mode) {
            case TEXT:
                // requestFocus fires the focus listener, which calls updateView(TEXT) again.
                // Because inputMode is already TEXT by then, that nested call returns early.
                if (editText.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            case VOICE:
                // VOICE swaps the text panel for the hold-to-talk panel and the voice button for
                // the keyboard button. leavingCurrentState reverses the same four views.
                voicePanel.setVisibility(VISIBLE);
                textPanel.setVisibility(GONE);
                btnVoice.setVisibility(GONE);
                btnKeyboard.setVisibility(VISIBLE);
                break;
            case EMOTICON:
                if (!isEmoticonReady) {
                    prepareEmoticon();
                }
                emoticonPanel.setVisibility(VISIBLE);
                break;
            case MORE:
                morePanel.setVisibility(VISIBLE);
                break;
            // VIDEO and NONE change no views.
            default:
                break;
        }
    }

    /**
     * Undoes only what the current mode showed. TEXT hides the keyboard using the window token of
     * the focused view.
     */
    private void leavingCurrentState() {
        switch (inputMode) {
            case TEXT:
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = ((Activity) getContext()).getCurrentFocus();
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Clearing focus lets a later tap on the edit box count as a new focus gain, so
                // the listener can return the bar to TEXT mode.
                editText.clearFocus();
                break;
            case VOICE:
                voicePanel.setVisibility(GONE);
                textPanel.setVisibility(VISIBLE);
                btnVoice.setVisibility(VISIBLE);
                btnKeyboard.setVisibility(GONE);
                break;
            case EMOTICON:
                emoticonPanel.setVisibility(GONE);
                break;
            case MORE:
                morePanel.setVisibility(GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Each ACTION_DOWN leads to one startSendVoice and each ACTION_UP or ACTION_CANCEL to one
     * endSendVoice. The label and background change with them.
     */
    private void updateVoiceView() {
        if (isHoldVoiceBtn) {
            voicePanel.setText(getResources().getString(R.string.chat_release_send));
            voicePanel.setBackground(getResources().getDrawable(R.drawable.btn_voice_pressed));
            chatView.startSendVoice();
        } else {
            voicePanel.setText(getResources().getString(R.string.chat_press_talk));
            voicePanel.setBackground(getResources().getDrawable(R.drawable.btn_voice_normal));
            chatView.endSendVoice();
        }
    }

    /**
     * Required before any text change, send click or voice touch, since those call chatView
     * without a null check.
     */
    public void setChatView(ChatView chatView) {
        this.chatView = chatView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including setText. While the text is non-empty, sending() is called
        // on each change, so typing "ab" calls it twice.
        isSendVisible = (s != null && s.length() > 0);
        setSendBtn();
        if (isSendVisible) {
            chatView.sending();
        }
    }

    private void setSendBtn() {
        if (isSendVisible) {
            btnAdd.setVisibility(GONE);
            btnSend.setVisibility(VISIBLE);
        } else {
            btnAdd.setVisibility(VISIBLE);
            btnSend.setVisibility(GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Builds 5 rows of 7, which is 35 image views, from the asset files emoticon/0.gif to
     * emoticon/34.gif. Each row gets layout weight 1.
     */
    private void prepareEmoticon() {
        final int dim = 5;
        final int line = 7;
        int index;
        if (emoticonPanel == null) {
            return;
        }
        for (int i = 0; i < dim; i++) {
            LinearLayout l = new LinearLayout(getContext());
            l.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            for (int j = 0; j < line; j++) {
                try {
                    AssetManager am = getContext().getAssets();
                    // Row-major index: row 2, column 3 gives 2*7+3 = 17, which loads
                    // "emoticon/17.gif".
                    index = i * line + j;
                    InputStream is = am.open(String.format("emoticon/%d.gif", index));
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    Matrix matrix = new Matrix();
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // Scales each image 3.5 times, so a 20×20 image becomes 70×70.
                    matrix.postScale(3.5f, 3.5f);
                    final Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            w, h, matrix, true);
                    ImageView iv = new ImageView(getContext());
                    iv.setImageBitmap(resizedBitmap);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    l.addView(iv);

                    // The index is copied into a final local so the anonymous click listener can
                    // capture it.
                    final int finalIndex = index;
                    iv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String strFirst = String.valueOf(finalIndex);
                            // Appends the index digits as text covered by an ImageSpan. The box
                            // shows the image, but getText returns the digits, for example "17".
                            SpannableString ss = new SpannableString(String.valueOf(finalIndex));
                            ImageSpan span = new ImageSpan(getContext(), resizedBitmap, ImageSpan.ALIGN_BASELINE);
                            ss.setSpan(span, 0, strFirst.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            editText.append(ss);
                        }
                    });
                    // An IOException, such as a missing asset, skips only that cell, and the row
                    // is still added with fewer images.
                    is.close();
                } catch (IOException ignored) {
                }
            }
            emoticonPanel.addView(l);
        }
        // Set even when some cells failed, so the grid is not rebuilt on the next entry.
        isEmoticonReady = true;
    }

    @Override
    public void onClick(View v) {
        // The ifs are independent checks on the view id, so each click matches at most one branch.
        Activity activity = (Activity) getContext();
        int id = v.getId();
        if (id == R.id.btn_send) {
            chatView.sendText();
        }
        if (id == R.id.btn_add) {
            // btn_add and btnEmoticon toggle: clicking again while their panel is open returns to
            // TEXT mode.
            updateView(inputMode == InputMode.MORE ? InputMode.TEXT : InputMode.MORE);
        }
        if (id == R.id.btn_photo) {
            if (activity != null && requestCamera(activity)) {
                chatView.sendPhoto();
            }
        }
        if (id == R.id.btn_image) {
            if (activity != null && requestStorage(activity)) {
                chatView.sendImage();
            }
        }
        if (id == R.id.btn_voice) {
            if (activity != null && requestAudio(activity)) {
                updateView(InputMode.VOICE);
                // Clearing the text runs onTextChanged, which brings back btnAdd in place of
                // btnSend.
                editText.setText("");
            }
        }
        if (id == R.id.btn_keyboard) {
            updateView(InputMode.TEXT);
        }
        if (id == R.id.btn_paid_answer) {
            handler.sendEmptyMessage(2);
        }
        if (id == R.id.btn_rp_online) {
            showDrugTypeSelect();
        }
        if (id == R.id.btn_quick_reply) {
            handler.sendEmptyMessage(1);
        }
        if (id == R.id.btnEmoticon) {
            updateView(inputMode == InputMode.EMOTICON ? InputMode.TEXT : InputMode.EMOTICON);
        }
    }

    /**
     * Starts BottomSelectDialogActivity for result with request code 12, passing three labels
     * under the "list" extra. The result arrives in the host Activity's onActivityResult, not in
     * this view.
     */
    private void showDrugTypeSelect() {
        Intent i = new Intent();
        ArrayList<String> list = new ArrayList<>();
        list.add("西药及中成药");
        list.add("中药饮片");
        list.add("中药颗粒剂");
        i.putStringArrayListExtra("list",list);
        i.setClass(context, BottomSelectDialogActivity.class);
        context.startActivityForResult(i, 12);
    }

    private boolean afterM() {
        return false;
    }

    /**
     * Returns the live Editable of the input box, so changes made to it show at once.
     */
    public Editable getText() {
        return editText.getText();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Public entry to updateView, with the same early return when the mode is unchanged.
     */
    public void setInputMode(InputMode mode) {
        updateView(mode);
    }

    private boolean requestCamera(Activity activity) {
        afterM();
        return true;
    }

    private boolean requestStorage(Activity activity) {
        afterM();
        return true;
    }

    private boolean requestAudio(Activity activity) {
        afterM();
        return true;
    }

    private boolean requestVideo(Activity activity) {
        afterM();
        return true;
    }
}
