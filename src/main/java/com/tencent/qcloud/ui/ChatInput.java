/*
 * Chat input bar built on ChatInput2. It adds switches for the quote row, the countdown row, the
 * more panel and the paid-answer button, plus a horizontal function bar. fillMenu builds that bar
 * from showAsGroup, groupType, toAccountType and showAIMenu, and a tap sends the item's numeric
 * code to the Handler as an empty message. The setters for group mode and group type do not
 * rebuild the bar, so they and initHandler should run before initMenu. showMain temporarily swaps
 * the whole bar for a single analysis item and restores it afterwards.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV3;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页输入栏：在ChatInput2的基础上加上引用、倒计时、AI菜单等开关
 */
public class ChatInput extends ChatInput2 {

    /**
     * Taken from R.id.input; it may be null in a layout without that view, which the edit-text
     * helpers check.
     */
    public EditText editText;

    private boolean showAsGroup;
    private String groupType;
    private String toAccountType;
    private boolean showAIMenu;
    private Handler handler;
    private final List<OptionVO> funcList = new ArrayList<>();

    public ChatInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = findViewById(R.id.input);
        // 更多面板里的拍照、图片交给ChatInput2.onClick处理
        for (int id : new int[]{R.id.btn_photo, R.id.btn_image}) {
            // Layouts without these buttons are skipped.
            View view = findViewById(id);
            if (view != null) view.setOnClickListener(this);
        }
    }

    /**
     * Shows or hides a view by ID; IDs missing from the layout are ignored.
     */
    private void setShown(int id, boolean show) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * 更多面板是否展开：1展开，0收起
     */
    public int getShowMoreMenu() {
        View morePanel = findViewById(R.id.morePanel);
        // A missing panel counts as collapsed.
        return morePanel != null && morePanel.getVisibility() == VISIBLE ? 1 : 0;
    }

    /**
     * flag为true时隐藏"更多"按钮和面板
     */
    public void hideMorePanel(boolean flag) {
        setShown(R.id.btn_add, !flag);
        // Showing the button again does not reopen the panel; it stays hidden until opened.
        if (flag) {
            setShown(R.id.morePanel, false);
        }
    }

    /**
     * 可以聊天时恢复输入框
     */
    public void initEditText() {
        if (editText == null) return;
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
    }

    /**
     * 发送后输入框恢复一行的高度
     */
    public void initEditTextHeight() {
        if (editText == null) return;
        editText.setMinLines(1);
        editText.requestLayout();
    }

    @Override
    public void initHandler(Handler handler) {
        super.initHandler(handler);
        // Kept locally so function-bar taps can post to the same Handler that ChatInput2 receives.
        this.handler = handler;
    }

    /**
     * 按聊天对象类型初始化更多菜单：对医生不显示付费解答；功能栏按聊天对象（患者、医生、群）列出功能，点击后把功能对应的消息交给聊天页
     */
    public void initMenu(String toAccountType) {
        this.toAccountType = toAccountType;
        // The comparison is on the constant, so a null account type still shows the paid-answer
        // button.
        setShown(R.id.btn_paid_answer, !"doctor".equals(toAccountType));
        fillMenu();
    }

    private void addFunc(String name, int code) {
        // The code is stored as a string in OptionVO's value field and parsed back to an int when
        // tapped.
        funcList.add(new OptionVO(name, "", String.valueOf(code), "", ""));
    }

    private void fillMenu() {
        // Clearing first lets initMenu, showAIMenu and showMain rebuild the bar repeatedly without
        // duplicate items.
        funcList.clear();
        // Group mode takes precedence over toAccountType.
        if (showAsGroup) {
            // 医生群、患者群（team）
            if ("doctor".equals(groupType)) addFunc("病例分享", 215);
            if ("team".equals(groupType)) addFunc("患教文章", 23);
            addFunc("出诊时间", 22);
            addFunc("诊断记录", 34);
            addFunc("聊天记录", 216);
        } else if ("doctor".equals(toAccountType)) {
            addFunc("转诊患者", 27);
            addFunc("邀请会诊", 102);
            addFunc("转账", 28);
            addFunc("聊天记录", 216);
            addFunc("举报投诉", 220);
        } else {
            // 患者单聊和群助手（groupType为assistant）
            addFunc("稍后处理", 35);
            addFunc("随访提醒", 36);
            addFunc("推荐医生", 26);
            addFunc("诊断记录", 34);
            addFunc("患教文章", 23);
            addFunc("医疗服务", 21);
            addFunc("基因检测", 37);
            addFunc("检测报告", 38);
            addFunc("慢病管理", 39);
            addFunc("我的药房", 25);
            addFunc("开方备忘", 217);
            addFunc("出诊时间", 22);
            addFunc("复诊价格", 24);
            // The call items appear only when groupType is blank, which excludes the assistant
            // case.
            if (UtilString.isBlank(groupType)) {
                // 音视频通话按单聊的患者账号查预约
                addFunc("视频通话", 116);
                addFunc("语音通话", 33);
            }
            // The AI items appear only in this branch, after showAIMenu(true).
            if (showAIMenu) {
                addFunc("AI分析", 221);
                addFunc("分析记录", 227);
            }
            addFunc("聊天记录", 216);
            addFunc("退款", 219);
            addFunc("举报投诉", 220);
        }
        HorizontalListView funcLV = findViewById(R.id.h_listview);
        if (funcLV == null) return;
        funcLV.setAdapter(new HorizontalListAdapterV3(getContext(), funcList));
        funcLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes funcList as it is at tap time; with no Handler the
                // tap is ignored.
                if (handler != null) handler.sendEmptyMessage(Integer.parseInt(funcList.get(position).getVal()));
            }
        });
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public void setShowAsGroup(boolean showAsGroup) {
        this.showAsGroup = showAsGroup;
    }

    public void showAIMenu(boolean show) {
        // The bar is rebuilt at once so the AI items appear or disappear immediately.
        this.showAIMenu = show;
        fillMenu();
    }

    public void showCountdownMenu(boolean show) {
        setShown(R.id.rl_countdown, show);
    }

    /**
     * AI分析选消息时收起输入栏，功能栏只留"开始分析"；恢复时重新显示输入栏和功能
     */
    public void showMain(boolean show) {
        HorizontalListView funcLV = findViewById(R.id.h_listview);
        int[] mainIds = {R.id.input, R.id.text_panel, R.id.btn_add, R.id.btn_send, R.id.btn_voice, R.id.btnEmoticon,
                R.id.btn_keyboard, R.id.voice_panel, R.id.morePanel, R.id.emoticonPanel};
        for (int id : mainIds) {
            View view = findViewById(id);
            // Views that contain the function bar, or are the bar itself, are skipped so hiding
            // the input does not hide the bar.
            if (view == null || isAncestor(view, funcLV)) continue;
            if (!show) {
                // The current visibility is saved in a tag keyed by R.id.h_listview, so restoring
                // returns each view to exactly its earlier state.
                view.setTag(R.id.h_listview, view.getVisibility());
                view.setVisibility(GONE);
            } else if (view.getTag(R.id.h_listview) != null) {
                // Only views with a saved visibility are restored; the others are left as they
                // are.
                view.setVisibility((Integer) view.getTag(R.id.h_listview));
            }
        }
        if (show) {
            fillMenu();
        } else if (funcLV != null) {
            funcList.clear();
            // While the bar is collapsed it holds only the start-analysis item, and its tap goes
            // through the listener fillMenu installed.
            addFunc("开始分析", 226);
            funcLV.setAdapter(new HorizontalListAdapterV3(getContext(), funcList));
        }
    }

    private static boolean isAncestor(View view, View child) {
        // Walks up from child through its parents until reaching a parent that is not a View, such
        // as the window root.
        for (View v = child; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == view) return true;
        }
        return false;
    }

    /**
     * 显示或隐藏输入栏上方的引用消息
     */
    public void showQuoteInfo(boolean show, String quoteType, String quoteNickname, String quoteContent,
                              String quoteLink, String quoteTypeName) {
        setShown(R.id.rl_quote, show);
        if (!show) return;
        TextView nickTV = findViewById(R.id.tv_quote_nickname);
        if (nickTV != null) nickTV.setText(quoteNickname);
        // Text quotes show their content; every other type shows the type row instead.
        boolean isText = "text".equals(quoteType);
        TextView textTV = findViewById(R.id.tv_quote_text);
        if (textTV != null) {
            textTV.setVisibility(isText ? VISIBLE : GONE);
            textTV.setText(quoteContent);
        }
        setShown(R.id.ll_quote_type, !isText);
        TextView typeTV = findViewById(R.id.tv_quote_type_name);
        // A blank type name is shown as an empty string.
        if (typeTV != null) typeTV.setText(UtilString.isBlank(quoteTypeName) ? "" : quoteTypeName);
    }
}
