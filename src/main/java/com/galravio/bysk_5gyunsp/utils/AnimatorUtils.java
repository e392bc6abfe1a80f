/*
 * Resizes and moves a view between a half-width tile and a near full-width size: screen grows it
 * and small shrinks it back. Each computes start and end values for width, height and Y
 * translation and plays them together in one AnimatorSet. The view first gets fresh
 * RelativeLayout.LayoutParams. The update listeners write width or height into them and call
 * requestLayout, and for types 1 and 3 the width listener also moves leftMargin. The caller's
 * listener is attached to the whole set.
 */
package com.galravio.bysk_5gyunsp.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 
 *Fragment全屏和还原动画
 */
public class AnimatorUtils {

	/**
	 * 0000 is an octal literal equal to zero, so every set finishes in its first frame and the
	 * view jumps straight to its target size.
	 */
	private static  final int duration = 0000;
	/**
	 * top chooses the sizing mode: with 0 the heights come from bom, otherwise from the screen
	 * width, and the start size is the view's current params. type 2 and 3 start lower by about
	 * height, and 1 and 3 keep the right edge fixed. Any type outside 0 to 3 leaves every start
	 * and end at 0, so the view is animated to width and height 0.
	 */
	public static void screen(final View view, Activity activity, int top, int bom, int type, Animator.AnimatorListener animatorListener) {

		// 获取View的布局参数对象
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// 初始化动画的起始点和目标点
		int width;
		width = top == 0 ? com.galravio.bysk_5gyunsp.utils.CommonUtil.getScreenWidth(activity) / 2 - 5 : params.width;
		final int  height = top == 0 ? bom : params.height;
		final int valueWidth = com.galravio.bysk_5gyunsp.utils.CommonUtil.getScreenWidth(activity)-5;
		// If getScreenWidth returns 1080 and top is not 0, valueWidth is 1075 and valueHeight is
		// (int)(1080 * 0.6818182f) = 736.
		final int valueHeight = top == 0 ? bom * 2 : (int)(com.galravio.bysk_5gyunsp.utils.CommonUtil.getScreenWidth(activity) * 0.6818182f);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(-2, -2);
		params1.width = width;
		params1.height = height;
		int w = 0;
		int w1 =0;
		int h = 0;
		int h1 = 0;
		int t = 0;
		int t1 = 0;
		int l=1;
		int l1=1;
		switch (type){
			case 0:
				w = width;
				w1 = valueWidth;
				h = height;
				h1 = valueHeight;
				t = top == 0 ? 0 : top;
				// Example: top 10, height 400 and valueHeight 736 give (40 + 800 - 736) / 2 = 52
				// as the end Y offset; with top 0 the view ends at offset 0.
				t1= top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
				break;
			case 1:
				w = width;
				w1 = valueWidth;
				h = height;
				h1 = valueHeight;
				t = top == 0 ? 0 : top;
				t1 = top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
				l=width+5+2;
				break;
			case 2:
				w = width;
				w1 = valueWidth;
				h = height;
				h1 = valueHeight;
				t = top == 0 ? height : height + top * 3;
				t1 = top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
				break;
			case 3:
				w = width;
				w1 = valueWidth;
                h = height;
				h1 = valueHeight;
				t = top == 0 ? height : height + top * 3;
				t1 = top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
				l=width+5+2;
				break;

		}
		// The listeners cast getLayoutParams() to RelativeLayout.LayoutParams, so this replacement
		// must happen before start; without it a view with another params type would throw
		// ClassCastException on the first frame.
		view.setLayoutParams(params1);
		final int screen = CommonUtil.getScreenWidth(activity) - 2;
		ValueAnimator widthAnimator= ValueAnimator.ofInt(w,w1);
		widthAnimator.setDuration(duration);
		widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				params.width = value;
				if(type==1||type==3){
					// With a screen width of 1080, screen is 1078, so width 535 puts leftMargin at
					// 543 and width 1075 puts it at 3, keeping the right edge in place.
					params.leftMargin= screen-value;
				}
				LogUtil.i("width:"+value);
				view.requestLayout();
			}
		});
        ValueAnimator htightAnimator=ValueAnimator.ofInt(h,h1);
		htightAnimator.setDuration(duration);
		htightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				params.height = value;
				LogUtil.i("height:"+value);
				view.requestLayout();
			}
		});
			ObjectAnimator objectAnimator=ObjectAnimator.ofFloat(view,"TranslationY",t,t1);
			ObjectAnimator translationAnimator= ObjectAnimator.ofFloat(view,"TranslationX",l,l1);
		AnimatorSet animatorSet=new AnimatorSet();
		animatorSet.play(widthAnimator).with(htightAnimator).with(objectAnimator);
		animatorSet.setDuration(duration);
		animatorSet.addListener(animatorListener);
		animatorSet.start();
	}


	public static void small(final View view, Activity activity, int top, int bom,int type, Animator.AnimatorListener animatorListener) {
		// 获取View的布局参数对象
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// 初始化动画的起始点和目标点
		int width =  CommonUtil.getScreenWidth(activity) / 2 - 5;
		// If getScreenWidth returns 1080 and top is not 0, width is 535 and height is (int)(540 *
		// 0.6818182f) = 368, because the integer halving happens before the multiply.
		int height = top == 0 ? bom / 2 : (int) (CommonUtil.getScreenWidth(activity) / 2 * 0.6818182f);
		final int valueWidth = com.galravio.bysk_5gyunsp.utils.CommonUtil.getScreenWidth(activity)-5;
		final int valueHeight = top == 0 ? bom : (int)(com.galravio.bysk_5gyunsp.utils.CommonUtil.getScreenWidth(activity) * 0.6818182f);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(-2, -2);
		params1.width = width;
		params1.height = height;
		int w = 0;
		int w1 =0;
		int h = 0;
		int h1 = 0;
		int t = 0;
		int t1 = 0;
		int l=1;
		int l1=1;
		switch (type) {
			case 0:
				w = width;
				w1 = valueWidth;
				h = height;
				h1 = valueHeight;
				t = top == 0 ? 0 : top;
				t1 = top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
				break;
			case 1:
				w = width;
				w1 = valueWidth;
				h = height;
				h1 = valueHeight;
				t = top == 0 ? 0 : top;
				t1 = top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
				l=width+5+2;
				break;
			case 2:
				w = width;
				w1 = valueWidth;
                h = height;
				h1 = valueHeight;
				t = top == 0 ? height : height + top * 3;
				t1 = top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
				break;
			case 3:
				w = width;
				w1 = valueWidth;
                h = height;
				h1 = valueHeight;
				t = top == 0 ? height : height + top * 3;
				t1 = top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
				l=width+5+2;
				break;

		}
		view.setLayoutParams(params1);
		// These animators run from the large values back to the small ones, the reverse of screen;
		// they have no duration of their own, so the set's setDuration below supplies it.
		ValueAnimator widthAnimator=ValueAnimator.ofInt(w1,w);
		final int screen = CommonUtil.getScreenWidth(activity) - 2;
		widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				params.width = value;
				if(type==1||type==3){
					params.leftMargin= screen-value;
				}
				view.requestLayout();
			}
		});
		ValueAnimator htightAnimator=ValueAnimator.ofInt(h1,h);
		htightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (int) animation.getAnimatedValue();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				params.height = value;
				LogUtil.i("height:"+value);
				view.requestLayout();
			}
		});
		ObjectAnimator objectAnimator=ObjectAnimator.ofFloat(view,"TranslationY",t1,t);
		AnimatorSet animatorSet=new AnimatorSet();
		animatorSet.play(widthAnimator).with(htightAnimator).with(objectAnimator);
		animatorSet.setDuration(duration);
		animatorSet.addListener(animatorListener);
		animatorSet.start();
	}
}
