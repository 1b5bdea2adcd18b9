/*
 * Binds a list of Article objects to list rows, picking one of two row layouts from the article
 * type string given at construction. For each row, getView inflates the layout, fills a
 * ViewHolder, and asks existArticleRead whether the current account already has an ArticleRead
 * record for the article, which decides the title colour. The medicalLiterature layout shows a
 * summary and a read count; the other layout shows a shortened title and a circular picture loaded
 * through Glide. The account number, article type and FinalDb handle are set once in the
 * constructor and shared by every row.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleRead;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class ArticleAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Article> list;
    private String articleType;
    private Context context;
    private ImageDownLoader mImageDownLoader;
    private FinalDb finalDb;
    private Bitmap defaultBitmap;
    private String accountNo;

    public ArticleAdapter(final Context context,String accountNo,List<Article> list, String articleType) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.articleType = articleType;
        this.context = context;
        this.mImageDownLoader = new ImageDownLoader(context);
        // The database is opened through the application instance rather than the passed context;
        // existArticleRead queries it for read markers on every row bind.
        this.finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        this.defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_pic);
        this.accountNo = accountNo;
    }

    /**
     * Reports whether at least one ArticleRead row exists for this adapter's account and the given
     * id. With an empty account or a null id it answers false without querying, so such articles
     * always display as unread. Single quotes in the account number are doubled before it goes
     * inside the quoted where clause: account ab'c with id 7 gives accountNo='ab''c' and
     * articleId=7.
     */
    private boolean existArticleRead(Long articleId) {
        if (TextUtils.isEmpty(this.accountNo)) {
            return false;
        }
        if (articleId == null) {
            return false;
        }
        String _condition = "accountNo='" + this.accountNo.replace("'", "''") + "' and articleId=" + articleId;
        List<ArticleRead> _list = finalDb.findAllByWhere(ArticleRead.class, _condition, " articleId desc");
        if (_list != null && _list.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused, so each row gets its
        // own fresh holder.
        ViewHolder holder = new ViewHolder();

        // The layout is chosen from articleType. Only the "medicalLiterature" layout fills
        // summaryTV and readNumTV, and only the other layout fills picTV. The branches below rely
        // on this same test.
        if (articleType.equals("medicalLiterature")) {
            convertView = inflater.inflate(R.layout.adaptor_article_list_v2, null);
            holder.titleTV = convertView.findViewById(R.id.tv_title);
            holder.createdonTV = convertView.findViewById(R.id.tv_time);
            holder.sourceTV = convertView.findViewById(R.id.tv_source);

            holder.readNumTV = convertView.findViewById(R.id.tv_readnum);
            holder.readnumIV = convertView.findViewById(R.id.iv_readnum);
            holder.summaryTV = convertView.findViewById(R.id.tv_summary);

            convertView.setTag(holder);
        } else {
            convertView = inflater.inflate(R.layout.adaptor_article_list, null);
            holder = new ViewHolder();
            holder.titleTV = convertView.findViewById(R.id.tv_title);
            holder.picTV = convertView.findViewById(R.id.iv_pic);
            holder.createdonTV = convertView.findViewById(R.id.tv_time);
            holder.sourceTV = convertView.findViewById(R.id.tv_source);
            convertView.setTag(holder);
        }
        try {
            // Any exception while binding, such as an index past the list end, is caught below and
            // logged; the row view is still returned with whatever was set before the failure.
            Article _article = list.get(position);
            if (_article != null) {
                String _title = _article.getTitle();
                if (null == _title) {
                    _title = "";

                }

                //已经看过就用灰色显示
                if (existArticleRead(_article.getArticleId())) {
                    holder.titleTV.setTextColor(context.getResources().getColor(R.color.gray2));
                    // summaryTV is null in the non-literature layout, so this guard is needed.
                    if (holder.summaryTV != null) {
                        holder.summaryTV.setTextColor(context.getResources().getColor(R.color.gray2));
                    }

                } else {
                    holder.titleTV.setTextColor(context.getResources().getColor(R.color.custom_font_color));
                    if (holder.summaryTV != null) {
                        holder.summaryTV.setTextColor(context.getResources().getColor(R.color.gray11));
                    }

                }

                // The date prefers publishDate and falls back to createdOn, then to an empty
                // string. Only the first 10 characters are kept, so a 19-character value is cut to
                // its leading 10.
                String _createdon = _article.getPublishDate();

                if (UtilString.isBlank(_createdon)) {
                    if (_article.getCreatedOn() != null) {
                        _createdon = _article.getCreatedOn();
                    } else {
                        _createdon = "";
                    }

                }


                if (_createdon.length() > 10) {
                    _createdon = _createdon.substring(0, 10);
                }
                holder.createdonTV.setText(_createdon);

                // A missing or blank source hides the source view instead of showing an empty
                // label.
                String _source = _article.getSource();
                if (_source == null) {
                    _source = "";
                }

                if (UtilString.isBlank(_source)) {
                    holder.sourceTV.setVisibility(View.GONE);
                } else {
                    holder.sourceTV.setText(_source);
                    holder.sourceTV.setVisibility(View.VISIBLE);
                }

                if (articleType.equals("medicalLiterature")) {
                    String _summary = _article.getSummary();
                    if (_summary == null) {
                        _summary = "";
                    }

                    holder.summaryTV.setText(_summary);
                    // A null read count is treated as 0; the count and its icon appear only when
                    // the value is above zero, and the shown text comes from NumberUtils.getNum.
                    Long _readnum = _article.getReadNum();
                    if (_readnum == null) {
                        _readnum = Long.valueOf(0);
                    }
                    if (_readnum > 0) {

                        holder.readNumTV.setText("" + NumberUtils.getNum(_readnum + ""));
                        holder.readNumTV.setVisibility(View.VISIBLE);
                        if (holder.readnumIV != null) {
                            holder.readnumIV.setVisibility(View.VISIBLE);
                        }

                    } else {
                        holder.readNumTV.setVisibility(View.GONE);
                        if (holder.readnumIV != null) {
                            holder.readnumIV.setVisibility(View.GONE);
                        }
                    }
                } else {

                    // Titles in this layout are capped at 30 characters plus an ellipsis: a
                    // 45-character title becomes its first 30 characters followed by ..., 33 in
                    // all. The literature layout keeps the full title.
                    if (_title.length() > 30) {
                        _title = _title.substring(0, 30) + "...";
                    }
                    String _pic3 = _article.getPic3();
                    // pic3 is turned into a full URL by parseAnanUrl and shown cropped to a
                    // circle; the default picture covers both loading and failure.
                    String optionUrl = MyApplication.getInstance().parseAnanUrl(_pic3);

                    Glide.with(context)
                            .load(optionUrl).thumbnail(0.25f) //Loads the thumb bitmap if no full size image was retrieved
                            .circleCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.icon_default_pic)
                            .error(R.drawable.icon_default_pic)
                            .into(holder.picTV);

                }
                // The title is set last so that the truncation in the non-literature branch
                // applies to it.
                holder.titleTV.setText(_title);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("==ArticleAdapter==", "出错了");

        }

        return convertView;
    }


    /**
     * Holds the looked-up child views of one row; picTV is only set for the non-literature layout,
     * and readNumTV, readnumIV and summaryTV only for the literature one.
     */
    private class ViewHolder {
        TextView titleTV;
        ImageView picTV;
        TextView createdonTV;
        TextView summaryTV;
        TextView sourceTV;
        TextView readNumTV;
        ImageView readnumIV;


    }


}
