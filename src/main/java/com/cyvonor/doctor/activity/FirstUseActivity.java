/*
 * Shows a four-page welcome pager on first use. Its last page has a button that sets "newfirstuse"
 * to false in the "data" preferences, opens the login screen through an intent action, and closes
 * this page. The pages are inflated once up front and handed to an adapter that adds and removes
 * those same views as the pager asks.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class FirstUseActivity extends BaseActivity {
    @ViewInject(id = R.id.viewpager)
    private MyViewPager viewpager;
    private ArrayList<View> viewList;
    private View view1;
    private View view2;
    private View view3;
    private View view5;

    private MyViewPagerAdapter myViewPagerAdapter;

    public void onCreate(Bundle savedInstanceState) {

        // 隐藏状态栏
        initTopStatusBar = false;
        super.onCreate(savedInstanceState);
        //沉浸式头部
        StatusBarUtil.setTranslucentStatus( this );
        setContentView(R.layout.activity_firstuse);
        initView();
    }

    private void initView() {
        viewList = new ArrayList<>();
        LayoutInflater inflater = getLayoutInflater();
        // 步骤1：填充ViewPager的数据适配器(填充数据)
        view1 = inflater.inflate(R.layout.viewpager_firstuse1, null);
        view2 = inflater.inflate(R.layout.viewpager_firstuse2, null);
        view3 = inflater.inflate(R.layout.viewpager_firstuse3, null);
        view5 = inflater.inflate(R.layout.viewpager_firstuse5, null);
        // Only the last page carries the button that leaves the guide.
        TextView gotoUse = view5.findViewById(R.id.gotouse);

        gotoUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedata.edit();
                edit.putBoolean("newfirstuse", false); // 将新用户标志置为false
                // commit writes the flag synchronously before the login screen starts.
                edit.commit();

                // 跳转到登陆页面
                Intent intent = new Intent();
                // The login screen is reached by action name rather than by class, and it starts
                // with FLAG_ACTIVITY_NEW_TASK.
                intent.setAction("com.cyvonor.doctor.activity.login");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        viewList.add(view1);
        viewList.add(view2);
        viewList.add(view3);
        viewList.add(view5);

        myViewPagerAdapter = new MyViewPagerAdapter(viewList);
        // 填充数据
        viewpager.setAdapter(myViewPagerAdapter);
    }

    // 自定义适配器
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {// 从ViewPager中删除集合中对应索引的view
            // The view is removed from the pager but kept in the list, so the same instance is
            // added again when the page returns.
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 往viewpager中添加view
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();// 返回页卡的数量
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
