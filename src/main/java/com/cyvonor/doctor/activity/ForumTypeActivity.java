/*
 * Shows the forum discussion groups and opens ForumListActivity for the group the user taps. On
 * create it issues one asynchronous GET for the groups, with this activity as the callback.
 * onSuccess parses the reply into mData. FormTypeAdapter holds mData by reference and fills each
 * row through the MyCallBack refresh hook defined in initView. The back title view closes the
 * screen through the annotation-bound click method.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.activity.base.BaseListViewAdapter;
import com.cyvonor.doctor.activity.base.MyCallBack;
import com.cyvonor.doctor.activity.base.ViewHolder2;
import com.cyvonor.model.TopicGroup;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class ForumTypeActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
    /**
     * The afinal ViewInject annotation binds these fields to layout views, and clicks on the
     * toback view are routed by name to click.
     */
    @ViewInject(id = R.id.lv_formtype)
    private ListView lvFormType;
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;

    private FormTypeAdapter formTypeAdapter;
    private FinalBitmap mFb;
    /**
     * The adapter holds this same list, so it has to be refilled in place, as onSuccess does,
     * rather than replaced.
     */
    private List<TopicGroup> mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formtype);
        init();
    }

    private void init() {
        // FinalBitmap loads and caches row icons, so display calls do not block list scrolling.
        mFb = FinalBitmap.create(this);
        mData = new ArrayList<>();
        initView();
        initData();
    }

    private void initData() {
        WebRequestUtils.getInstance(getApplicationContext()).asynGet("https://m.clinic.example/gateway/getTopicGroups.action", this);
    }

    private void initView() {

        formTypeAdapter = new FormTypeAdapter(mData, R.layout.adapter_formtype, new MyCallBack() {
            @Override
            public void refresh(ViewHolder2 mHolder, int position) {
                Log.e("赋值", "赋值");
                ImageView iv_formtype = (ImageView) mHolder.getView(R.id.iv_formtype);
                mFb.display(iv_formtype, "https://image.clinic.example" + mData.get(position).getPic());
                TextView tv_groupName = (TextView) mHolder.getView(R.id.tv_groupName);
                tv_groupName.setText(mData.get(position).getGroupName());
                TextView tv_description = (TextView) mHolder.getView(R.id.tv_description);
                tv_description.setText(mData.get(position).getDescription());

            }
        });
        lvFormType.setAdapter(formTypeAdapter);

        lvFormType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(ForumTypeActivity.this,ForumListActivity.class);
                // The extra key groupId matches the one ForumPostActivity reads.
                intent.putExtra("groupId",mData.get(position).getGroupId());
                startActivity(intent);
            }
        });

    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String url, String result) {
        // The callback is matched on the request URL, so only the groups reply is handled here.
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getTopicGroups.action")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String errorCode = jsonObject.getString("errorCode");
                Log.e("社区讨论分组返回值", result);
                // ACK: the topicGroups array text is parsed by Gson into TopicGroup objects, which
                // replace the list contents. FAIL: the server's errorMsg is shown. Any other code,
                // or a parse error, leaves the list unchanged.
                if (TextUtils.equals(errorCode, "ACK")) {
                    String topicGroupsStr = jsonObject.getString("topicGroups");
                    List<TopicGroup> topicGroups = new Gson().fromJson(topicGroupsStr, new TypeToken<List<TopicGroup>>() {
                    }.getType());
                    mData.clear();
                    mData.addAll(topicGroups);
                    formTypeAdapter.notifyDataSetChanged();
                } else if (TextUtils.equals(errorCode, "FAIL")) {
                    Toast.makeText(ForumTypeActivity.this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(String msg) {

    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Adds no behaviour of its own; rows are filled by the callback passed in initView.
     */
    class FormTypeAdapter extends BaseListViewAdapter<TopicGroup> {

        public FormTypeAdapter(List<TopicGroup> mDatas, int layoutId, MyCallBack myCallBack) {
            super(mDatas, layoutId, myCallBack);
        }
    }
}
