package com.tencent.qcloud.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;

/**
 * 聊天页输入栏：在ChatInput2的基础上加上引用、倒计时、AI菜单等开关
 */
public class ChatInput extends ChatInput2 {

    public EditText editText;

    private boolean showAsGroup;
    private String groupType;
    private String toAccountType;
    private boolean showAIMenu;

    public ChatInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = (EditText) findViewById(R.id.input);
    }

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
        return morePanel != null && morePanel.getVisibility() == VISIBLE ? 1 : 0;
    }

    /**
     * flag为true时隐藏"更多"按钮和面板
     */
    public void hideMorePanel(boolean flag) {
        setShown(R.id.btn_add, !flag);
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

    /**
     * 按聊天对象类型初始化更多菜单：对医生不显示付费解答
     */
    public void initMenu(String toAccountType) {
        this.toAccountType = toAccountType;
        setShown(R.id.btn_paid_answer, !"doctor".equals(toAccountType));
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public void setShowAsGroup(boolean showAsGroup) {
        this.showAsGroup = showAsGroup;
    }

    public void showAIMenu(boolean show) {
        this.showAIMenu = show;
    }

    public void showCountdownMenu(boolean show) {
        setShown(R.id.rl_countdown, show);
    }

    /**
     * 显示或隐藏整个输入栏
     */
    public void showMain(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * 显示或隐藏输入栏上方的引用消息
     */
    public void showQuoteInfo(boolean show, String quoteType, String quoteNickname, String quoteContent,
                              String quoteLink, String quoteTypeName) {
        setShown(R.id.rl_quote, show);
        if (!show) return;
        TextView nickTV = (TextView) findViewById(R.id.tv_quote_nickname);
        if (nickTV != null) nickTV.setText(quoteNickname);
        boolean isText = "text".equals(quoteType);
        TextView textTV = (TextView) findViewById(R.id.tv_quote_text);
        if (textTV != null) {
            textTV.setVisibility(isText ? VISIBLE : GONE);
            textTV.setText(quoteContent);
        }
        setShown(R.id.ll_quote_type, !isText);
        TextView typeTV = (TextView) findViewById(R.id.tv_quote_type_name);
        if (typeTV != null) typeTV.setText(UtilString.isBlank(quoteTypeName) ? "" : quoteTypeName);
    }
}
