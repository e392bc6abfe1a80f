package com.galravio.bysk_jima.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galravio.bysk_jima.interfas.BasePager;

/**
 * ViewPager 适配器: 每页一个 BasePager, 第一次显示时初始化
 */
public class RealTimeVideoAdapter extends PagerAdapter {

    private BasePager[] pagers;
    private boolean[] inited;

    public RealTimeVideoAdapter(BasePager[] pagers) {
        this.pagers = pagers;
        this.inited = new boolean[pagers.length];
    }

    @Override
    public int getCount() {
        return pagers.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BasePager pager = pagers[position];
        if (!inited[position]) {
            pager.init();
            pager.initData();
            inited[position] = true;
        }
        View view = pager.getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
