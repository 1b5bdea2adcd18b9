/*
 * Binds a list of AIChatMessage items into chat bubbles. Messages whose role is "user" go to the
 * right panel as plain text, an image/text JSON array or a chat-record summary. Every other role
 * goes to the left panel, rendered as Markdown with copy, refresh and share actions. One Markwon
 * instance is built in the constructor and reused for every bind; its plugin rewrites block
 * visitors so each block ends with one newline, and sets span factories for text and heading
 * sizes. Taps never act directly: each sends a Message through the Handler passed in, with what
 * codes 15, 2008, 2010 or 2011. Because holders are recycled, each bind first resets the views it
 * may change.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.AIChatMessage;
import com.cyvonor.util.DisplayUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.qcloud.ui.CircleImageView;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.recycler.table.TableEntryPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.commonmark.node.Heading;
import org.commonmark.node.ListBlock;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模型UI
 */
public class AIChatRecyclerAdapter extends RecyclerView.Adapter<AIChatRecyclerAdapter.ViewHolder>{
    private final String TAG = "AIChatAdapter";
    private Integer vip = 0;
    /**
     * Backing list, held by reference: the constructor and refreshData store the caller's list
     * itself, so later changes to that list show only after a notify call.
     */
    private List<AIChatMessage>         dataList;
    private Context context = null;
    private Map<String, String> avatarMap = new HashMap<String, String>();
    private ImageDownLoader mImageDownLoader;
    private SharedPreferences sharedata;
    /**
     * Avatar URL for user messages. onBindViewHolder overwrites this field when it lacks "http",
     * so the host prefix is added at most once.
     */
    private String selfFaceUrl;
    private String friendFaceUrl;
    /**
     * Receives every tap event from the rows, so it must be non-null before any row is clicked.
     */
    private Handler handler;
    private FinalDb finalDb;
    /**
     * Layout inflated for every row; it must contain each view id the ViewHolder looks up.
     */
    private int resourceId;
    private Markwon markwon;
    private Integer openAssistant = 0;
    private String doctorAccountNo;


    public AIChatRecyclerAdapter(Context context, int resourceId, List<AIChatMessage> data, String selfFaceUrl, Handler handler){
        this.resourceId = resourceId;
        this.context = context;
        mImageDownLoader = new ImageDownLoader(context);

        this.selfFaceUrl = selfFaceUrl;
        this.handler = handler;
        this.dataList = data;
        // Built once and shared by all binds, so every assistant message gets the same visitors
        // and span factories.
        this.markwon = Markwon.builder(context)
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                        // Markwon theme widths are in pixels, so bullets are 15px wide whatever
                        // the screen density.
                        builder.bulletWidth(15);
                    }

                    @Override
                    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
                        // Replaces Markwon's default heading handling: only the children's text is
                        // written, followed by a single newline.
                        builder.on(Heading.class, new MarkwonVisitor.NodeVisitor<Heading>() {
                            @Override
                            public void visit(@NonNull MarkwonVisitor visitor, @NonNull Heading heading) {
                                visitor.visitChildren(heading);
                                visitor.builder().append('\n');
                            }
                        });

                        // A whole list gets one newline after its items; the items themselves are
                        // still written by Markwon's own list item handling.
                        builder.on(ListBlock.class, new MarkwonVisitor.NodeVisitor<ListBlock>() {
                            @Override
                            public void visit(@NonNull MarkwonVisitor visitor, @NonNull ListBlock listBlock) {
                                visitor.visitChildren(listBlock);
                                visitor.builder().append('\n');
                            }
                        });

                        builder.on(ThematicBreak.class, new MarkwonVisitor.NodeVisitor<ThematicBreak>() {
                            @Override
                            public void visit(@NonNull MarkwonVisitor visitor, @NonNull ThematicBreak thematicBreak) {
                                // empty line block
                                final int length = visitor.builder().length();
                                visitor.builder().append('\n');
                                visitor.setSpansForNodeOptional(thematicBreak, length);
                            }
                        });

                        // Paragraphs end with one newline rather than a blank-line gap, which
                        // keeps model replies compact.
                        builder.on(Paragraph.class, new MarkwonVisitor.NodeVisitor<Paragraph>() {
                            @Override
                            public void visit(@NonNull MarkwonVisitor visitor, @NonNull Paragraph paragraph) {
                                visitor.visitChildren(paragraph);
                                visitor.builder().append('\n');
                            }
                        });

                        // A soft break inside a paragraph becomes a real line break; ensureNewLine
                        // adds nothing when the output already ends with one.
                        builder.on(SoftLineBreak.class, new MarkwonVisitor.NodeVisitor<SoftLineBreak>() {
                            @Override
                            public void visit(@NonNull MarkwonVisitor visitor, @NonNull SoftLineBreak softLineBreak) {

                                visitor.ensureNewLine();
                            }
                        });

                        super.configureVisitor(builder);
                    }

                    @Override
                    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
                        // 设置字体大小拦截
                        builder.setFactory(Text.class, new SpanFactory() {
                            @Override
                            public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps renderProps) {
                                return new TextAppearanceSpan(context, R.style.CustomTextSize);
                            }
                        });

                        // 设置标题字体大小拦截
                        builder.setFactory(Heading.class, new SpanFactory() {
                            @Override
                            public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps renderProps) {
                                // Level 1 gives 18dip and level 2 gives 17dip; any other level,
                                // for example an H3, keeps the 16dip default.
                                final int level = CoreProps.HEADING_LEVEL.get(renderProps);

                                // 根据不同级别设置不同的字体大小
                                int textSize = 16; // 默认字体大小
                                switch (level) {
                                    case 1:
                                        textSize = 18; // H1 字体大小
                                        break;
                                    case 2:
                                        textSize = 17; // H2 字体大小
                                        break;
                                }

                                // 设置字体大小的 Span
                                return new AbsoluteSizeSpan(textSize, true); // true 表示单位为 dip
                            }
                        });
                    }
                })
                .usePlugin(SoftBreakAddsNewLinePlugin.create())
                .usePlugin(TableEntryPlugin.create(context))
                .build();
    }

    /* 刷新数据
     *
     */
    public void refreshData(ArrayList<AIChatMessage> newList) {
        // A null or empty list is swapped for a new empty list so getItemCount can always call
        // size(); otherwise the caller's list is kept as is, not copied.
        if (newList == null || newList.size() == 0) {
            dataList = new ArrayList<AIChatMessage>();
        } else {
            dataList = newList;
        }
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but attach is false because RecyclerView attaches the
        // row itself.
        View view  = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount(){
        return dataList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.e("sse===position", position+"====");
        // Guards against a position beyond the current list, for example after refreshData shrank
        // it.
        if(position < getItemCount()) {
            Log.e("sse===position", position+"====" + getItemCount());

            AIChatMessage message       = dataList.get(position);
            // Records which position this holder was last bound to.
            holder.msgPosition          = position;

            String content      = message.getContent();
            String contentType  = message.getContentType();
            // Only the exact role "user" goes to the right panel; every other role is shown on the
            // left.
            boolean isMySelf    = message.getRole().equals("user");

            // Both spinners are hidden first because a recycled holder may still show one from its
            // previous message.
            holder.leftSending.setVisibility(View.GONE);
            holder.sending.setVisibility(View.GONE);

            // 思考状态
            if(message.getThinking() != null) {
                if (message.getThinking() == 1) {
                    holder.leftSending.setVisibility(View.VISIBLE);
                }else{
                    holder.rightMessageRL.setVisibility(View.GONE);
                    holder.sending.setVisibility(View.VISIBLE);
                }
                holder.optLL.setVisibility(View.GONE);
            }

            message.getBitmapList();
            if(isMySelf){
                //显示头像
                if (selfFaceUrl.indexOf("http") < 0) {
                    selfFaceUrl = "https://image.clinic.example" + selfFaceUrl;
                }
                if (!TextUtils.isEmpty(selfFaceUrl)) {
                    showAvatar(holder.rightAvatar, selfFaceUrl);
                }

                // Blank content is normalised to "" so the parsers and setText below never see
                // null.
                if(UtilString.isBlank(content)){
                    content = "";
                }

                // 如果是多模态图文内容
                holder.rightImagesLL.removeAllViews();
                holder.rightRecordMsgRL.setVisibility(View.GONE);
                // Image content is a JSON array such as
                // [{"type":"text","text":"a"},{"type":"image_url","image_url":{"url":"http…"}}],
                // which shows the text "a" above one image view.
                if(contentType != null && contentType.equals("image")) {
                    holder.rightMessage.setText("");
                    holder.rightMessage.setVisibility(View.GONE);
                    try {
                        JSONArray jsonArray = new JSONArray(content);
                        if(jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String type = jsonObject.getString("type");
                                // Each text part calls setText again, so when several exist only
                                // the last one stays visible.
                                if (type.equals("text")) {
                                    String text = jsonObject.getString("text");
                                    holder.rightMessage.setText(text);
                                    holder.rightMessage.setVisibility(View.VISIBLE);
                                } else if (type.equals("image_url")) {
                                    JSONObject image_url = jsonObject.getJSONObject("image_url");
                                    String picUrl = image_url.getString("url");

                                    // Only URLs containing "http" become image views, each with a
                                    // size value of 120; other URLs are skipped without notice.
                                    if (UtilString.isNotBlank(picUrl) && picUrl.indexOf("http") >= 0) {
                                        ImageView imageView = ScreenUtil.createImageViewV2(context, picUrl, 120.0F);
                                        holder.rightImagesLL.addView(imageView);

                                        // Each image gets its own listener, so a tap sends
                                        // the URL of the image tapped.
                                        imageView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // 查看图片
                                                Message msg = getHandler().obtainMessage(15);
                                                Bundle data = msg.getData();
                                                data.putString("picUrl", picUrl);
                                                getHandler().sendMessage(msg);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.rightMessage.setText("数据异常");
                        holder.rightMessage.setVisibility(View.VISIBLE);
                    }
                }else if(contentType != null && contentType.equals("chatRecord")) {
                    // 聊天记录内容
                    try {
                        // Record content uses the same array form; parts [text "hi", image] become
                        // the summary "hi\n[图片]\n", and other part types are ignored.
                        JSONArray jsonArray = new JSONArray(content);
                        if(jsonArray != null && jsonArray.length() > 0) {
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject   = jsonArray.getJSONObject(i);
                                String type             = jsonObject.getString("type");

                                if (type.equals("text")) {
                                    String text = jsonObject.getString("text");
                                    buffer.append(text+"\n");
                                } else if (type.equals("image_url")) {
                                    buffer.append("[图片]\n");
                                }
                            }

                            // The summary replaces the normal text bubble, which is hidden.
                            holder.rightRecordMsgTV.setText(buffer.toString());
                            holder.rightRecordMsgRL.setVisibility(View.VISIBLE);
                            holder.rightMessage.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    //显示纯文本内容
                    holder.rightMessage.setText(content);
                    holder.rightMessage.setVisibility(View.VISIBLE);
                }
                // The bubble is made visible again after the thinking branch may have hidden it
                // for an earlier message.
                holder.rightMessageRL.setVisibility(View.VISIBLE);

                //显示到右边 用户
                holder.rightPanel.setVisibility(View.VISIBLE);
                holder.leftPanel.setVisibility(View.GONE);
            }else{
                //显示到左边 模型
                holder.rightPanel.setVisibility(View.GONE);
                holder.leftPanel.setVisibility(View.VISIBLE);

               // Blank content hides the left text entirely instead of rendering an empty Markdown
               // block.
               if(UtilString.isBlank(content)){
                    holder.leftMessage.setVisibility(View.GONE);
                }else {
                    holder.leftMessage.setVisibility(View.VISIBLE);
                    // The custom visitors end every block with a newline, so the parsed text
                    // carries trailing newlines when it reaches DisplayUtil.trimTrailingNewlines.
                    markwon.setParsedMarkdown(holder.leftMessage, DisplayUtil.trimTrailingNewlines(markwon.toMarkdown(content)));
                }

               // The row is shown first, then hidden again for status 10 or a null status. This
               // also undoes a GONE left by the thinking branch or by a recycled holder.
               holder.optLL.setVisibility(View.VISIBLE);
               // A status of 1 or more counts as a finished reply: it gets a copy button and no
               // refresh button. For example, status 2 shows copy and the option row.
               if (message.getStatus() != null && message.getStatus() >= 1) {
                   //显示复制按钮
                   holder.leftCopyRL.setVisibility(View.VISIBLE);
                   // The content is stored as the view's tag, so the click handler copies the text
                   // of the message bound now, not an earlier one.
                   holder.leftCopyRL.setTag(content);
                   holder.leftCopyRL.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           String content = (String)view.getTag();
                           // 复制内容
                           Message msg = getHandler().obtainMessage(2008);
                           Bundle data = msg.getData();
                           data.putString("content", content);
                           getHandler().sendMessage(msg);
                       }
                   });

                   holder.leftRefreshLL.setVisibility(View.GONE);

                   // Status 10 hides the whole option row, copy included.
                   if (message.getStatus() == 10) {
                       holder.optLL.setVisibility(View.GONE);
                   }
               } else {
                   holder.leftCopyRL.setVisibility(View.GONE);
                   holder.leftRefreshLL.setVisibility(View.VISIBLE);
                   holder.leftRefreshLL.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           // 刷新
                           handler.sendEmptyMessage(2010);
                       }
                   });
               }

                // Share is wired on every assistant row, whatever the status, and sends code 2011
                // with no data.
                holder.leftShareLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 分享
                        handler.sendEmptyMessage(2011);
                    }
                });

                // A null status first set up refresh in the branch above; the whole option row is
                // then hidden here.
                if(message.getStatus() == null){
                    holder.optLL.setVisibility(View.GONE);
                }
           }
        }
    }

    private Handler getHandler(){
        return handler;
    }

    /**
     * Loads a circular avatar; a null or empty URL leaves the view unchanged.
     */
    private void showAvatar(CircleImageView headImageView, String checkUrl) {
        if(checkUrl == null || checkUrl.equals("")){
            return;
        }
        checkUrl = MyApplication.getInstance().parseAnanUrl(checkUrl);
        // Glide shows a quarter-size thumbnail first, crops to a circle, caches both source and
        // transformed images on disk, and shows the doctor icon until loading ends.
        Glide.with(context).load(checkUrl).thumbnail(0.25f)
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.icon_doctor)
                .into(headImageView);
    }

    /**
     * Looks up the row's views once per inflated row, so binds avoid repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout contentContainer;
        public LinearLayout rightMessageRL;
        public RelativeLayout leftPanel;
        public RelativeLayout rightPanel;
        public CircleImageView leftAvatar;
        public CircleImageView rightAvatar;
        public ProgressBar sending;
        public ImageView vipIV;
        public TextView sender;
        public TextView systemMessage;
        public TextView leftMessage;
        public TextView rightMessage;

        public RelativeLayout leftShareLL;

        public LinearLayout rightImagesLL;

        public TextView rightDesc;

        /**
         * Set on each bind to the position being shown.
         */
        public Integer msgPosition;
        public ProgressBar leftSending;
        public ImageView error;
        public RelativeLayout rightRecordMsgRL;
        public TextView rightRecordMsgTV;
        public RelativeLayout leftCopyRL;
        public RelativeLayout leftRefreshLL;

        public LinearLayout optLL;

        public ViewHolder(View view) {
            super(view);
            leftMessage     = view.findViewById(R.id.tv_left_message);
            rightImagesLL   = view.findViewById(R.id.ll_images);
            leftCopyRL      = view.findViewById(R.id.rl_left_copy);
            optLL           = view.findViewById(R.id.ll_qa_op);
            leftRefreshLL   = view.findViewById(R.id.rl_refresh);
            leftShareLL     = view.findViewById(R.id.rl_share);
            rightRecordMsgRL= view.findViewById(R.id.rl_msg_record);
            rightRecordMsgTV= view.findViewById(R.id.tv_msg_record);
            contentContainer= view.findViewById(R.id.contentContainer);
            rightMessage    = view.findViewById(R.id.tv_right_message);
            rightMessageRL  = view.findViewById(R.id.rightMessage);
            leftPanel       = view.findViewById(R.id.leftPanel);
            rightPanel      = view.findViewById(R.id.rightPanel);
            leftSending     = view.findViewById(R.id.pb_left_sending);
            sending         = view.findViewById(R.id.sending);
            rightAvatar     = view.findViewById(R.id.rightAvatar);
            leftAvatar      = view.findViewById(R.id.leftAvatar);
        }
    }
}
