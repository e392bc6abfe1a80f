/*
 * Resizes and moves a tile view between a quarter-screen slot and an expanded size close to full
 * width, using property animators. screen() grows the view from its slot size to the expanded
 * size, and small() runs the reverse. Each first installs fresh RelativeLayout params on the view.
 * Their update listeners then cast those params back and rewrite the width, the height and, for
 * types 1 and 3, the left margin. Types 2 and 3 start one slot height lower. Because duration is
 * 0, each run jumps straight to its end values.
 */
package com.galravio.bysk_jima.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 利用反射来实现item变化的动画
 */
public class AnimatorUtils {
    /**
     * Used for every animator and for both sets, so each size and translation change is applied in
     * one step while the listener still gets start and end callbacks.
     */
    private static final int duration = 0;

    /**
     * 铺满动画
     */
    public static void screen(final View view, Activity activity, int margin, int width, int type, Animator.AnimatorListener animatorListener) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int w, h, w1, h1;
        final int t, l, l1;
        final int t1;
        // With margin 0 the start size is half the screen width minus 5 by the given width;
        // otherwise the view's current params size is kept. Example: a 1080-px screen, margin 0
        // and width 400 give a start of 535×400 and an end of 1075×800.
        w = margin == 0 ? CommonUtil.getScreenWidth(activity) / 2 - 5 : params.width;
        h = margin == 0 ? width : params.height;
        w1 = CommonUtil.getScreenWidth(activity) - 5;
        // The expanded height is twice the slot height when margin is 0, else the screen width
        // times 0.6818182, e.g. (int)(1080 × 0.6818182) = 736.
        h1 = margin == 0 ? width * 2 : (int) (CommonUtil.getScreenWidth(activity) * 0.6818182f);
        // The listeners below cast getLayoutParams() back to RelativeLayout.LayoutParams, which
        // holds because these are the params installed before the set runs.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.width = w;
        params1.height = h;
        // Right-hand slots keep their right edge two pixels from the screen edge through
        // leftMargin = screen - width, e.g. 1078 - 1075 = 3 at full width.
        int screen = CommonUtil.getScreenWidth(activity) - 2;
        switch (type) {
            case 0:
                t = margin == 0 ? 0 : margin;
                // t1 centres the expanded view over two slots and their margins: with margin 10, h
                // 368 and h1 736, t1 = (40 + 736 - 736) / 2 = 20.
                t1 = margin == 0 ? 0 : (margin * 4 + h * 2 - h1) / 2;
                l = 1;
                l1 = 1;
                break;
            case 1:
                t = margin == 0 ? 0 : margin;
                t1 = margin == 0 ? 0 : (margin * 4 + h * 2 - h1) / 2;
                l = w + 5 + 2;
                l1 = 1;
                break;
            case 2:
                // Bottom slots start one slot height lower, plus three margins when margin is
                // non-zero, e.g. 368 + 30 = 398 for margin 10.
                t = margin == 0 ? h : h + margin * 3;
                t1 = margin == 0 ? 0 : (margin * 4 + h * 2 - h1) / 2;
                l = 1;
                l1 = 1;
                break;
            case 3:
                t = margin == 0 ? h : h + margin * 3;
                t1 = margin == 0 ? 0 : (margin * 4 + h * 2 - h1) / 2;
                l = w + 5 + 2;
                l1 = 1;
                break;
            default:
                // 未知位置：尺寸动画从0到0
                w = 0;
                w1 = 0;
                h = 0;
                h1 = 0;
                t = 0;
                t1 = 0;
                l = 1;
                l1 = 1;
                break;
        }
        // The start size takes effect here, before the set runs.
        view.setLayoutParams(params1);
        ValueAnimator widthAnimator = ValueAnimator.ofInt(w, w1);
        widthAnimator.setDuration(duration);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.width = value;
                // Only right-hand slots shift their left margin, so the view widens leftward while
                // its right edge stays put.
                if (type == 1 || type == 3) {
                    params.leftMargin = screen - value;
                }
                LogUtil.i("width:" + value);
                view.requestLayout();
            }
        });
        ValueAnimator htightAnimator = ValueAnimator.ofInt(h, h1);
        htightAnimator.setDuration(duration);
        htightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.height = value;
                LogUtil.i("height:" + value);
                view.requestLayout();
            }
        });
        // With margin 0, bottom slots move up from h to 0 and top slots stay at 0.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "TranslationY", t, t1);
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(view, "TranslationX", l, l1);
        AnimatorSet animatorSet = new AnimatorSet();
        // Width, height and vertical translation start together; the set's duration replaces each
        // child's.
        animatorSet.play(widthAnimator).with(htightAnimator).with(objectAnimator);
        animatorSet.setDuration(duration);
        // The caller's listener receives the set's start and end callbacks, the point at which the
        // final layout is in place.
        animatorSet.addListener(animatorListener);

        animatorSet.start();
    }

    public static void small(final View view, final Activity activity, final int margin, int height, final int type, Animator.AnimatorListener animatorListener) {
        view.getLayoutParams();
        int h, h1, w, w1;
        final int t, t1, l, l1;
        // Example for a 1080-px screen: margin 0 and height 800 give a 535×400 slot and a 1075×800
        // expanded size; margin 10 gives 535×368 (540 × 0.6818182 truncated) and 1075×736.
        w = CommonUtil.getScreenWidth(activity) / 2 - 5;
        h = margin == 0 ? height / 2 : (int) (CommonUtil.getScreenWidth(activity) / 2 * 0.6818182f);
        w1 = CommonUtil.getScreenWidth(activity) - 5;
        h1 = margin == 0 ? height : (int) (CommonUtil.getScreenWidth(activity) * 0.6818182f);
        // Unlike screen(), the params are sized to the end (slot) size, while the animators below
        // run from the expanded size down to it.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.width = w;
        params1.height = h;
        switch (type) {//根据位置在此算出隐藏视频图像的位置
            case 0:
                l = 1;
                l1 = 1;
                t = margin == 0 ? 0 : margin;
                // Same offsets as screen(): with margin 10, h 368 and h1 736, t1 = (40 + 736 -
                // 736) / 2 = 20, and a bottom slot's t = 368 + 30 = 398.
                t1 = margin == 0 ? 0 : (margin * 4 + h * 2 - h1) / 2;
                break;
            case 1:
                l = w + 5 + 2;
                l1 = 1;
                t = margin == 0 ? 0 : margin;
                t1 = margin == 0 ? 0 : (margin * 4 + h * 2 - h1) / 2;
                break;
            case 2:
                l = 1;
                l1 = 1;
                t = margin == 0 ? h : h + margin * 3;
                t1 = margin == 0 ? 0 : (margin * 4 + h * 2 - h1) / 2;
                break;
            case 3:
                l = w + 5 + 2;
                l1 = 1;
                t = margin == 0 ? h : h + margin * 3;
                t1 = margin == 0 ? 0 : (margin * 4 + h * 2 - h1) / 2;
                break;
            default:
                // 未知位置：尺寸动画从0到0
                w = 0;
                w1 = 0;
                h = 0;
                h1 = 0;
                l = 0;
                l1 = 0;
                t = 0;
                t1 = 0;
                break;
        }
        view.setLayoutParams(params1);
        // Width and height run from expanded back to slot size, the reverse of screen().
        final ValueAnimator widthAnimator = ValueAnimator.ofInt(w1, w);
        // For right-hand slots the left margin tracks the width so the right edge stays at screen
        // width minus 2.
        final int screen = CommonUtil.getScreenWidth(activity) - 2;
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.width = value;
                if (type == 1 || type == 3) {
                    params.leftMargin = screen - value;
                }
                view.requestLayout();
            }
        });
        ValueAnimator htightAnimator = ValueAnimator.ofInt(h1, h);
        htightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.height = value;
                LogUtil.i("height:" + value);
                view.requestLayout();
            }
        });
        // TranslationY runs from the expanded offset back to the slot offset, e.g. 20 to 398 for a
        // bottom slot with margin 10.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "TranslationY", t1, t);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(widthAnimator).with(htightAnimator).with(objectAnimator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(animatorListener);
        animatorSet.start();
    }

}
