/*
 * Shows an inflated search layout whose button passes taps on to a listener supplied by the host.
 * The layout is inflated in the constructor, and init then finds the button and wires its click.
 * setSearchOnClickListener must be called before the first tap, because the click handler calls
 * the listener without a null check.
 */
package com.galravio.bysk_kgsk.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.galravio.bysk_kgsk.R;
import com.galravio.bysk_kgsk.interfas.BasePager;

public class SearchViewPager extends BasePager {

    private Activity mActivity;
    private View mView;
    private Button mSearchBtn;
    private OnSearchOnClickListener searchOnClickListener;

    public void setSearchOnClickListener(OnSearchOnClickListener searchOnClickListener) {
        this.searchOnClickListener = searchOnClickListener;
    }


    public SearchViewPager(Activity mContent) {
        this.mActivity = mContent;
        mView = View.inflate(mContent, R.layout.fragment_search_viewpager, null);
    }

    @Override
    public void init() {
        mSearchBtn = (Button) mView.findViewById(R.id.searchBtn);
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchOnClickListener.searchOnClickListener();
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void onDestroy() {

    }


    /**
     * 提供一个点击查询按钮的点击接口
     */
    public interface OnSearchOnClickListener{
        /**
         * Called once for each tap on the search button.
         */
        void searchOnClickListener();
    }
}
