/*
 * Resizes a view between a half-width tile and a near full-width panel: screen grows it and small
 * shrinks it back. Each method works out start and end width, height and vertical offset from W
 * (the value of CommonUtil.getScreenWidth), top, bom and type. It then replaces the view's layout
 * params with new RelativeLayout.LayoutParams and runs width, height and TranslationY animators
 * together in one AnimatorSet that reports to the caller's listener. The width and height
 * animators write into the view's layout params on every frame and call requestLayout. For types 1
 * and 3 the width animator also moves the left margin.
 */
package com.galravio.bysk_weimai.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AnimatorUtils {

    /**
     * Set on every animator and on each AnimatorSet; with 0 the views move straight to their end
     * size and offset rather than through visible steps.
     */
    private static final int duration = 0;

    /***
     * 将视图从半屏大小放大到整屏宽度的缩放动画
     *
     * @param view
     * @param activity
     * @param top
     * @param bom
     * @param type 0、1、2、3 对应视图所在的位置，1、3 靠右
     */
    public static void screen(final View view, Activity activity, final int top, final int bom, final int type, Animator.AnimatorListener animatorListener) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // top picks one of two sizing modes. When top is 0, the view starts at W / 2 - 5 wide and
        // bom high, and the target height is bom * 2. Otherwise the view's current layout size is
        // the start, and the target height is W * 0.6818182. Example with W = 1080, top 0 and bom
        // 400: the view grows from 535x400 to 1075x800.
        final int width = top == 0 ? CommonUtil.getScreenWidth(activity) / 2 - 5 : layoutParams.width;
        final int height = top == 0 ? bom : layoutParams.height;
        final int valueWidth = CommonUtil.getScreenWidth(activity) - 5;
        final int valueHeight = top == 0 ? (bom * 2) : (int) (CommonUtil.getScreenWidth(activity) * 0.6818182f);

        // The new params drop any rules or margins the view had and fix the starting size. They
        // must be RelativeLayout.LayoutParams because both update listeners cast the view's params
        // to that type.
        RelativeLayout.LayoutParams pamrs = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pamrs.width = width;
        pamrs.height = height;
        // This is the right edge that right-column views keep: W - 2, so 1078 when W is 1080.
        final int screen = CommonUtil.getScreenWidth(activity) - 2;
        int w=0,w1=0,h=0,h1=0,t=0,t1=0,l=1,l1=1;
        // type picks the tile. Types 0 and 1 start at offset top (or 0 when top is 0), 2 and 3
        // start one tile height lower, and 1 and 3 get right-edge tracking in the width listener.
        // Any other value leaves start and end width, height and offset all at 0.
        switch (type) {
            case 0:
                w=width;
                w1=valueWidth;
                h=height;
                h1=valueHeight;
                t=top == 0 ? 0 : top;
                // End offset when top is not 0. Example: top 10, height 368 and valueHeight 736
                // give (40 + 736 - 736) / 2 = 20.
                t1=top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
                l=1;
                l1=1;
                break;
            case 1:
                w=width;
                w1=valueWidth;
                h=height;
                h1=valueHeight;
                t=top == 0 ? 0 : top;
                t1=top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
                l=width + 5+2;
                l1=1;
                break;
            case 2:
                w=width;
                w1=valueWidth;
                h=height;
                h1=valueHeight;

                // Lower tiles start one height down, plus 3 * top when top is set. With height 400
                // and top 0, the view starts at 400 and slides to 0.
                t=top == 0 ? height : (height + top * 3);
                t1=top == 0 ? 0 :(top * 4 + height * 2 - valueHeight)/2;
                l=1;
                l1=1;
                break;
            case 3:
                w=width;
                w1=valueWidth;
                h=height;
                h1=valueHeight;
                t=top == 0 ? height : (height + top * 3);
                t1=top == 0 ? 0 : (top * 4 + height * 2 - valueHeight)/2;
                l=width+5+2;
                l1=1;
                break;
        }
        view.setLayoutParams(pamrs);
        final int finalType = type;
        ValueAnimator animatorWidth = ValueAnimator.ofInt(w,w1);
        animatorWidth.setDuration(duration);
        animatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int wid = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = wid;
                // 靠右的视图随宽度变化调整左边距，保持右侧对齐
                if (finalType == 1 || finalType == 3) {
                    // With W = 1080, a width of 535 puts the left margin at 543 and a width of
                    // 1075 puts it at 3, so the right edge stays at 1078.
                    layoutParams.leftMargin = screen - wid;
                }
                LogUtil.i("width:"+wid);
                view.requestLayout();
            }
        });
        ValueAnimator animatorHeight = ValueAnimator.ofInt(h,h1);
        animatorHeight.setDuration(duration);
        animatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int hig = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = hig;
                LogUtil.i("height:"+hig);
                view.requestLayout();
            }
        });
        final ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "TranslationY", t, t1);
        final ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "TranslationX", l, l1);

        AnimatorSet objectAnimatorSet = new AnimatorSet();
        // with() starts the width, height and vertical slide together, so the listener sees one
        // start and one end for the whole resize.
        objectAnimatorSet.play(animatorWidth).with(animatorHeight).with(objectAnimatorY);
        objectAnimatorSet.setDuration(duration);
        objectAnimatorSet.addListener(animatorListener);
        objectAnimatorSet.start();
    }

    /***
     * 将视图从整屏宽度缩小回半屏大小的缩放动画
     */
    public static void small(final View view, Activity activity, final int top, final int bom, final int type, Animator.AnimatorListener animatorListener) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // small uses fixed tile sizes. The width is W / 2 - 5, and the height is bom / 2 when top
        // is 0. Otherwise the height is (W / 2) * 0.6818182, with the integer halving done first,
        // so W = 1080 gives 540 * 0.6818182, which is 368.
        final int width = CommonUtil.getScreenWidth(activity) / 2 - 5;
        final int height = top == 0 ? bom / 2 : (int) (CommonUtil.getScreenWidth(activity) / 2 * 0.6818182f);

        final int valueWidth = CommonUtil.getScreenWidth(activity) - 5;
        final int valueHeight = top == 0 ? bom : (int) (CommonUtil.getScreenWidth(activity) * 0.6818182f);

        RelativeLayout.LayoutParams pamrs = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pamrs.width = width;
        pamrs.height = height;

        int w=0,w1=0,h=0,h1=0,t=0,t1=0,l=1,l1=1;
        switch (type) {
            case 0:
                w=width;
                w1=valueWidth;
                h=height;
                h1=valueHeight;
                t=top == 0 ? 0 : top;
                t1=top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
                break;
            case 1:
                w=width;
                w1=valueWidth;
                h=height;
                h1=valueHeight;
                t=top == 0 ? 0 : top;
                t1=top == 0 ? 0 : (top * 4 + height * 2 - valueHeight) / 2;
                l=width + 5+2;
                break;
            case 2:
                w=width;
                w1=valueWidth;
                h=height;
                h1=valueHeight;
                t=top == 0 ? height : (height + top * 3);
                t1=top == 0 ? 0 :(top * 4 + height * 2 - valueHeight)/2;
                break;
            case 3:
                w=width;
                w1=valueWidth;
                h=height;
                h1=valueHeight;
                t=top == 0 ? height : (height + top * 3);
                t1=top == 0 ? 0 : (top * 4 + height * 2 - valueHeight)/2;
                l=width+5+2;
                break;
        }
        view.setLayoutParams(pamrs);
        // The ranges run the other way from screen (w1 to w, h1 to h, t1 to t), so the full-width
        // panel shrinks back to its tile spot. These animators take their duration from the set.
        ValueAnimator animatorWidth = ValueAnimator.ofInt(w1,w);
        final int screen = CommonUtil.getScreenWidth(activity) - 2;
        final int finalType = type;
        animatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int wid = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = wid;
                if (finalType == 1 || finalType == 3) {
                    layoutParams.leftMargin = screen - wid;
                }
                view.requestLayout();
            }
        });
        ValueAnimator animatorHeight = ValueAnimator.ofInt(h1,h);
        animatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int hig = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = hig;
                LogUtil.i("height:"+hig);
                view.requestLayout();
            }
        });
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "TranslationY", t1, t);

        AnimatorSet objectAnimatorSet = new AnimatorSet();
        objectAnimatorSet.play(animatorWidth).with(animatorHeight).with(objectAnimatorY);
        objectAnimatorSet.setDuration(duration);
        objectAnimatorSet.addListener(animatorListener);
        objectAnimatorSet.start();

    }
}
