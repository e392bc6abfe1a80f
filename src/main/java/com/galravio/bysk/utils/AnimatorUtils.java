/*
 * Resizes and repositions a view inside a RelativeLayout, switching it between a half-width size
 * and a near full-width size. screen grows the view and small shrinks it. Each one replaces the
 * view's layout params with fresh RelativeLayout params, then runs width, height and
 * vertical-translation animators together in one AnimatorSet. The type argument picks a start
 * position: types 2 and 3 start lower, and types 1 and 3 keep the right edge fixed by moving the
 * left margin. Screen width comes from CommonUtil, and the caller's listener is attached to the
 * set.
 */
package com.galravio.bysk.utils;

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
     * Every animator and set here uses this value, so each animation jumps straight to its end
     * values instead of tweening, and the resize is effectively instant.
     */
    private static final int duration = 0;


    /**
     * 小视频转大视频动画
     * top     距离顶部宽度
     * type    0，1，2，3  位置
     */
    public static void screen(final View view, final Activity activity,
                              final int top, final int bom, final int type,
                              final Animator.AnimatorListener animatorListener) {
        // These are read before setLayoutParams replaces them below, because when top is non-zero
        // the current width and height become the starting size.
        final ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) view
                .getLayoutParams();
        final int width, height, valueWidth, valueHeight;
        int w, w1, h, h1, t, t1, l, l1;

        // With top 0 the start size is half the screen minus 5 wide and bom high, e.g. screen
        // width 1080 and bom 300 give 535 x 300, with a 1075 x 600 target below.
        width = top == 0 ? CommonUtil.getScreenWidth(activity) / 2 - 5
                : params.width;
        height = top == 0 ? bom : params.height;
        valueWidth = CommonUtil.getScreenWidth(activity) - 5;
        // The target height is twice bom when top is 0, otherwise a fixed fraction of the screen
        // width, e.g. 1080 gives 736 after the int cast.
        valueHeight = (top == 0) ? bom * 2 : (int) (CommonUtil
                .getScreenWidth(activity) * 0.6818182f);
        // Fresh params sized to the start size; the update listeners cast the view's params to
        // RelativeLayout.LayoutParams, so these must be installed before the animators run.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.width = width;
        params1.height = height;
        // Any type outside 0 to 3 leaves every animated value at 0, so the view is driven to zero
        // width and height.
        w = w1 = h = h1 = t = t1 = 0;
        l = l1 = 1;
        // Types 0 and 1 start at translation top, types 2 and 3 start one height lower, and types
        // 1 and 3 also get the left-margin update in the width listener.
        switch (type) {
            case 0:
                w = width;
                w1 = valueWidth;
                h = height;
                h1 = valueHeight;
                t = top == 0 ? 0 : top;
                // Vertical target when top is non-zero, e.g. top 10, height 300 and valueHeight
                // 736 give (40 + 600 - 736) / 2 = -48, which moves the view up.
                t1 = top == 0 ? 0 : ((top * 4 + height * 2 - valueHeight) / 2);
                l = 1;
                l1 = 1;

                break;
            case 1:
                w = width;
                w1 = valueWidth;
                h = height;
                h1 = valueHeight;
                t = top == 0 ? 0 : top;
                t1 = top == 0 ? 0 : ((top * 4 + height * 2 - valueHeight) / 2);
                l = width + 5 + 2;
                l1 = 1;
                break;
            case 2:
                w = width;
                w1 = valueWidth;
                h = height;
                h1 = valueHeight;
                // Start of the lower row: with top 0 this is one height down, e.g. 300; otherwise
                // it is the height plus three times top.
                t = top == 0 ? height : height + (top * 3);
                t1 = top == 0 ? 0 : ((top * 4 + height * 2 - valueHeight) / 2);
                l = 1;
                l1 = 1;
                break;
            case 3:
                w = width;
                w1 = valueWidth;
                h = height;
                h1 = valueHeight;
                t = top == 0 ? height : height + (top * 3);
                t1 = top == 0 ? 0 : ((top * 4 + height * 2 - valueHeight) / 2);
                l = width + 5 + 2;
                l1 = 1;
                break;
        }

        view.setLayoutParams(params1);
        // The right edge, two pixels in from the screen edge, that types 1 and 3 keep fixed.
        final int screen = CommonUtil.getScreenWidth(activity) - 2;

        ValueAnimator widthAnimator = ValueAnimator.ofInt(w, w1);
        widthAnimator.setDuration(duration);
        widthAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = ((Integer) animation.getAnimatedValue())
                                .intValue();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
                                .getLayoutParams();
                        params.width = value;
                        // Right-hand types keep the right edge fixed by moving the left margin,
                        // e.g. screen 1078 and width 535 give leftMargin 543.
                        if (type == 1 || type == 3) {
                            params.leftMargin = screen - value;
                        }
                        LogUtil.i("width:" + value);
                        // Changing the params object in place does not start a new layout pass, so
                        // one is requested on each frame.
                        view.requestLayout();
                    }

                });

        ValueAnimator htightAnimator = ValueAnimator.ofInt(h, h1);
        htightAnimator.setDuration(duration);
        htightAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = ((Integer) animation.getAnimatedValue())
                                .intValue();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
                                .getLayoutParams();
                        params.height = value;
                        LogUtil.i("height:" + value);
                        view.requestLayout();
                    }
                });

        ObjectAnimator objectAnimator = ObjectAnimator
                .ofFloat(view, "TranslationY", new float[]{t, t1});
        ObjectAnimator hAnimator = ObjectAnimator.ofFloat(view,
                "TranslationX", new float[]{l, l1});

        AnimatorSet animatorSet = new AnimatorSet();

        // The three animators start together; setDuration on the set below overrides each child's
        // own duration.
        animatorSet.play(widthAnimator).with(htightAnimator)
                .with(objectAnimator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(animatorListener);//AnimatorSet加监听
        animatorSet.start();
    }

    /**
     * 大视频转小视频动画
     */
    public static void small(final View view, final Activity activity,
                             final int top, final int bom, final int type,
                             final Animator.AnimatorListener animatorListener) {

        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) view
                .getLayoutParams();
        final int width, height, valueWidth, valueHeight;
        int w, w1, h, h1, t, t1;

        width = CommonUtil.getScreenWidth(activity) / 2 - 5;
        // The small height is bom / 2 when top is 0, otherwise the fraction applied to half the
        // screen width, e.g. 1080 gives 540 * 0.6818182, cast to 368.
        height = (top == 0) ? bom / 2 : (int) (CommonUtil
                .getScreenWidth(activity) / 2 * 0.6818182f);
        // The large size is where the shrink starts: full width minus 5, and bom or the
        // screen-width fraction in height.
        valueWidth = CommonUtil.getScreenWidth(activity) - 5;
        valueHeight = (top == 0) ? bom : (int) (CommonUtil
                .getScreenWidth(activity) * 0.6818182f);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.width = width;
        params1.height = height;
        w = w1 = h = h1 = t = t1 = 0;
        switch (type) {
            case 0:
                w = width;
                w1 = valueWidth;
                h = height;
                h1 = valueHeight;
                t = top == 0 ? 0 : top;
                t1 = top == 0 ? 0 : ((top * 4 + height * 2 - valueHeight) / 2);
                break;
            case 1:
                w = width;
                w1 = valueWidth;
                h = height;
                h1 = valueHeight;
                t = top == 0 ? 0 : top;
                t1 = top == 0 ? 0 : ((top * 4 + height * 2 - valueHeight) / 2);
                int l = width + 5 + 2;
                break;
            case 2:
                w = width;
                w1 = valueWidth;
                h = height;
                h1 = valueHeight;
                t = top == 0 ? height : height + (top * 3);
                t1 = top == 0 ? 0 : ((top * 4 + height * 2 - valueHeight) / 2);
                break;
            case 3:
                w = width;
                w1 = valueWidth;
                h = height;
                h1 = valueHeight;
                t = top == 0 ? height : height + (top * 3);
                t1 = top == 0 ? 0 : ((top * 4 + height * 2 - valueHeight) / 2);
                int l2 = width + 5 + 2;
                break;
        }

        // The small params go in first so the listeners can cast to RelativeLayout.LayoutParams;
        // the animators then drive width and height from the large values down to these.
        view.setLayoutParams(params1);

        // Runs from large to small, the reverse of screen; no duration is set on this animator
        // because the set's setDuration applies to every child.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(w1, w);

        final int screen = CommonUtil.getScreenWidth(activity) - 2;
        widthAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = ((Integer) animation.getAnimatedValue())
                                .intValue();
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
                                .getLayoutParams();
                        lp.width = value;
                        if (type == 1 || type == 3) {
                            // Uses the same right-edge anchoring as screen, so for types 1 and 3
                            // the view shrinks toward the right edge.
                            lp.leftMargin = screen - value;
                        }
                        view.requestLayout();
                    }

                });

        ValueAnimator htightAnimator = ValueAnimator.ofInt(h1, h);
        htightAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = ((Integer) animation.getAnimatedValue())
                                .intValue();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
                                .getLayoutParams();
                        params.height = value;
                        LogUtil.i("height:" + value);
                        view.requestLayout();
                    }
                });

        ObjectAnimator objectAnimator = ObjectAnimator
                .ofFloat(view, "TranslationY", new float[]{t1, t});
        AnimatorSet animatorSet = new AnimatorSet();
        // Only width, height and vertical position change together here, with no horizontal
        // translation.
        animatorSet.play(widthAnimator).with(htightAnimator)
                .with(objectAnimator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(animatorListener);//AnimatorSet加监听
        animatorSet.start();
    }

}
