/*
 * Wraps a search layout as a pager page whose only behavior is passing its search button's click
 * to a listener. The layout is inflated in the constructor. init looks up the button and attaches
 * the click handler, and getView returns the inflated view.
 */
package com.galravio.bysk_weimai.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.galravio.bysk_weimai.R;
import com.galravio.bysk_weimai.interfas.BasePager;

public class SearchViewPager extends BasePager{

    private Activity mActivity;
    private View mView;
    private Button mSearchBtn;
    private OnSearchOnClickListener  searchOnClickListener;

    /**
     * Must be set before the first click, because the click handler calls the listener without a
     * null check.
     */
    public void setSearchOnClickListener(OnSearchOnClickListener searchOnClickListener){
        this.searchOnClickListener = searchOnClickListener;
    }

    public SearchViewPager(Activity mContent) {
        this.mActivity = mContent;
        mView = View.inflate(mContent, R.layout.fragment_search_viewpager,null);
    }

    @Override
    public void init() {

        // Until init runs, the button has no click handler.
        mSearchBtn = (Button)mView.findViewById(R.id.searchBtn);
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
     * Called once for each search button click and takes no arguments.
     */
    public interface OnSearchOnClickListener {

        void searchOnClickListener();
    }


}
