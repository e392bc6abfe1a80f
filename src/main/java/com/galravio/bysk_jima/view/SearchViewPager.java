/*
 * Inflates a search layout once in the constructor and passes taps on its search button to a
 * listener set from outside. init must run before the button responds. The listener must be set
 * before the first tap, because the click handler calls it without a null check.
 */
package com.galravio.bysk_jima.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.galravio.bysk_jima.R;
import com.galravio.bysk_jima.interfas.BasePager;

/**
 * 用于搜索的viewpager
 */
public class SearchViewPager extends BasePager {
	private Activity mActivity;
	private View mView;
	
	/** 搜索按钮 */
	private Button mSearchBtn;
	
	/** 搜索按钮点击事件 */
	private OnSearchOnClickListener searchOnClickListener;

	
	
	public void setSearchOnClickListener(OnSearchOnClickListener searchOnClickListener) {
		this.searchOnClickListener = searchOnClickListener;
	}

	public SearchViewPager(Activity mContent) {
		this.mActivity = mContent;
		mView = View.inflate(mActivity, R.layout.fragment_search_viewpager, null);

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
	 * The host implements this to start a search when the button is tapped.
	 */
	public interface OnSearchOnClickListener{
		public void searchOnClickListener();
	}

}
