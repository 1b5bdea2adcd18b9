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

    public EditText editText;

    private boolean showAsGroup;
    private String groupType;
    private String toAccountType;
    private boolean showAIMenu;
    private Handler handler;
    private final List<OptionVO> funcList = new ArrayList<>();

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

    @Override
    public void initHandler(Handler handler) {
        super.initHandler(handler);
        this.handler = handler;
    }

    /**
     * 按聊天对象类型初始化更多菜单：对医生不显示付费解答；对患者显示功能栏，点击后把功能对应的消息交给聊天页
     */
    public void initMenu(String toAccountType) {
        this.toAccountType = toAccountType;
        setShown(R.id.btn_paid_answer, !"doctor".equals(toAccountType));
        funcList.clear();
        if ("doctor".equals(toAccountType)) {
            funcList.add(new OptionVO("转诊患者", "", "27", "", ""));
            funcList.add(new OptionVO("邀请会诊", "", "102", "", ""));
        } else {
            funcList.add(new OptionVO("稍后处理", "", "35", "", ""));
            funcList.add(new OptionVO("随访提醒", "", "36", "", ""));
            funcList.add(new OptionVO("推荐医生", "", "26", "", ""));
            funcList.add(new OptionVO("诊断记录", "", "34", "", ""));
            funcList.add(new OptionVO("患教文章", "", "23", "", ""));
        }
        HorizontalListView funcLV = (HorizontalListView) findViewById(R.id.h_listview);
        if (funcLV == null) return;
        funcLV.setAdapter(new HorizontalListAdapterV3(getContext(), funcList));
        funcLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
