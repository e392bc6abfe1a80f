/*
 * Inflates a search layout and passes each tap on its search button to a single registered
 * listener. The layout is inflated in the constructor, but the button is looked up and wired only
 * in init. A listener has to be set before the button is tapped.
 */
package com.galravio.bysk_5gyunsp.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.galravio.bysk_5gyunsp.R;
import com.galravio.bysk_5gyunsp.interfas.BasePager;

public class SearchViewPager extends BasePager {
    private View mView;
    private Button mSearchBtn;
    private Activity mActivity;
    private OnSearchOnClickListener searchOnClickListener;
    public void setSearchOnClickListener(OnSearchOnClickListener searchOnClickListener) {
        this.searchOnClickListener = searchOnClickListener;
    }

    /**
     * A callback with no arguments, fired once for each tap on the search button.
     */
    public interface OnSearchOnClickListener {
        void searchOnClickListener();
    }
    public SearchViewPager(Activity mContent) {
        this.mActivity = mContent;
        mView = View.inflate(mContent, R.layout.fragment_search_viewpager,null);

    }

    @Override
    public void init() {
        mSearchBtn = mView.findViewById(R.id.searchBtn);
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

}
