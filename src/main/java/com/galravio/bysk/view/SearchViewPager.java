/*
 * Inflates the search page layout and turns taps on its search button into a call on a listener
 * that the host registers. init wires the button. setSearchOnClickListener must be called before
 * the first tap, because the click handler calls the listener with no null check.
 */
package com.galravio.bysk.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.galravio.bysk.R;
import com.galravio.bysk.interfas.BasePager;

public class SearchViewPager extends BasePager {

    private View mView;

    private Activity mActivity;

    private Button mSearchBtn;

    private OnSearchOnClickListener searchOnClickListener;

    public void setSearchOnClickListener(OnSearchOnClickListener searchOnClickListener) {
        this.searchOnClickListener = searchOnClickListener;
    }

    public SearchViewPager(Activity mContent) {
        this.mActivity = mContent;
        // Inflated with a null parent, so the root's layout params do not apply until a container
        // adds the view.
        mView = View.inflate(mContent, R.layout.fragment_search_viewpager, null);
    }


    @Override
    public void init() {
        // init must run after construction, since the button is looked up inside the view inflated
        // there.
        mSearchBtn = (Button) mView.findViewById(R.id.searchBtn);

        //查询按钮点击事件
        mSearchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchOnClickListener.searchOnClickListener();
            }
        });

    }


    @Override
    public void onDestroy() {

    }

    @Override
    public void initData() {

    }

    @Override
    public View getView() {
        return mView;
    }


    //查询按钮点击事件的回调接口
    public interface OnSearchOnClickListener{
        /**
         * Carries no arguments; only the fact of the tap reaches the host.
         */
        void searchOnClickListener();
    }


}
