/*
 * Animates a view held in a RelativeLayout between a half-width tile and a near-full-screen size,
 * either growing it (screen) or shrinking it back (small). Each method works out start and end
 * sizes from the screen width, or from bom when top is 0, and picks start and end Y offsets from
 * type. It then installs fresh RelativeLayout params and plays the width, height and TranslationY
 * animators together in one AnimatorSet. For types 1 and 3 the width listener also moves
 * leftMargin, so the right edge stays put. The caller's listener is attached to the set, so it
 * hears when the whole change starts and ends.
 */
package com.galravio.bysk_yueshan.utils;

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
     * Every animator set in both methods uses this value, so at 0 each change lands on its end
     * values in the first frame.
     */
    private static final int duration = 0;// 动画时长

    /**
     * 铺满状态
     */
    public static void screen(View view, Activity activity, int top, int bom,
                              int type, Animator.AnimatorListener animatorListener) {
        // The current params are used only when top is non-zero, so that the view's present width
        // and height become the start size.
        ViewGroup.LayoutParams param = view.getLayoutParams();
        // With top 0 the start tile is half the screen width less 5, and bom tall. The end size is
        // the screen width less 5 by bom*2, or by screen width*15/22 when top is set. On a
        // 1080-pixel screen that is 535 growing to 1075 wide, and an end height of 736 when top is
        // non-zero.
        final int width = top == 0 ? CommonUtil.getScreenWidth(activity) / 2 - 5
                : param.width;
        final int height = top == 0 ? bom : param.height;
        final int valueWidth = CommonUtil.getScreenWidth(activity) - 5;
        final int valueHeight = top == 0 ? bom * 2 : (int) (CommonUtil.getScreenWidth(activity) * (15f / 22f));
        // Fresh RelativeLayout params are installed before the animators start, so the casts in
        // the update listeners succeed; any rules or margins on the old params are dropped.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.width = width;
        p.height = height;
        int dis_w = 0, dis2_w = 0;
        int dis_h = 0, dis2_h = 0;
        int distanceX = 1, distanceX2 = 1;
        int distanceY = 0, distanceY2 = 0;
        // Going by the offsets, type picks the start cell of a 2x2 grid. Types 0 and 2 start at X
        // 1, and types 1 and 3 start one tile width plus 7 to the right. Types 2 and 3 start one
        // tile height lower, plus top*3 when top is set. Any other type leaves the size animators
        // running from 0 to 0.
        switch (type) {
            case 0:
                dis_w = width;
                dis2_w = valueWidth;
                dis_h = height;
                dis2_h = valueHeight;
                distanceX = 1;
                distanceX2 = 1;
                distanceY = top == 0 ? 0 : top;
                // With top 10 and height 368 the end offset is (10 + 736 + 30 - 736) / 2 = 20;
                // with top 0 every end offset is 0.
                distanceY2 = top == 0 ? 0 : (top + height * 2 + top * 3 - valueHeight) / 2;
                break;
            case 1:
                dis_w = width;
                dis2_w = valueWidth;
                dis_h = height;
                dis2_h = valueHeight;
                distanceX = width + 5 + 2;
                distanceX2 = 1;
                distanceY = top == 0 ? 0 : top;
                distanceY2 = top == 0 ? 0 : (top + height * 2 + top * 3 - valueHeight) / 2;
                break;
            case 2:
                dis_w = width;
                dis2_w = valueWidth;
                dis_h = height;
                dis2_h = valueHeight;
                distanceX = 1;
                distanceX2 = 1;
                distanceY = top == 0 ? height : height + top * 3;
                distanceY2 = top == 0 ? 0 : (top + height * 2 + top * 3 - valueHeight) / 2;
                break;
            case 3:
                dis_w = width;
                dis2_w = valueWidth;
                dis_h = height;
                dis2_h = valueHeight;
                distanceX = width + 5 + 2;
                distanceX2 = 1;
                distanceY = top == 0 ? height : height + top * 3;
                distanceY2 = top == 0 ? 0 : (top + height * 2 + top * 3 - valueHeight) / 2;
                break;
        }
        view.setLayoutParams(p);
        // For types 1 and 3, leftMargin = right - width keeps the view's right side at the screen
        // width less 2 while it grows. At width 535 on a 1080 screen, leftMargin is 545.
        final int right = CommonUtil.getScreenWidth(activity) - 2;
        // 绘制宽度改变动画
        ValueAnimator widht_anim = ValueAnimator.ofInt(dis_w, dis2_w);
        widht_anim.setDuration(duration);
        widht_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // This is the same params object the height listener edits, so both changes are
                // applied by whichever requestLayout runs next.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.width = value;
                if (type == 1 || type == 3) {
                    params.leftMargin = right - value;
                }
                LogUtil.i("width:" + value);
                view.requestLayout();
            }
        });
        // 绘制高度改变动画
        ValueAnimator hight_anim = ValueAnimator.ofInt(dis_h, dis2_h);
        hight_anim.setDuration(duration);
        hight_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.height = value;
                LogUtil.i("height:" + value);
                view.requestLayout();
            }
        });
        // 绘制位置Y改变动画
        ObjectAnimator Y_anim = ObjectAnimator.ofFloat(view, "TranslationY", distanceY, distanceY2);
        // 绘制位置X改变动画
        ObjectAnimator X_anim = ObjectAnimator.ofFloat(view, "TranslationX", distanceX, distanceX2);

        AnimatorSet animationSet = new AnimatorSet();
        // The width, height and Y animators start together and take the set's duration.
        animationSet.play(widht_anim).with(hight_anim).with(Y_anim);
        animationSet.setDuration(duration);
        // The caller's listener is attached to the set, not to a single animator, so its end
        // callback fires once all three are done.
        animationSet.addListener(animatorListener);
        animationSet.start();
    }

    /**
     * 窄化状态
     */
    public static void small(View view, Activity activity, int top, int bom,
                             int type, Animator.AnimatorListener animatorListener) {
        ViewGroup.LayoutParams param = view.getLayoutParams();
        // Here the sizes always come from the screen width rather than the current params. The
        // tile is half the screen width less 5 wide, and bom/2 or half the screen width*15/22 tall
        // (368 on a 1080 screen).
        final int width = CommonUtil.getScreenWidth(activity) / 2 - 5;
        final int height = top == 0 ? bom / 2 : (int) ((CommonUtil.getScreenWidth(activity) / 2) * (15f / 22f));
        final int valueWidth = CommonUtil.getScreenWidth(activity) - 5;
        final int valueHeight = top == 0 ? bom : (int) (CommonUtil.getScreenWidth(activity) * (15f / 22f));
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.width = width;
        p.height = height;
        int dis_w = 0, dis2_w = 0;
        int dis_h = 0, dis2_h = 0;
        int distanceX = 0, distanceX2 = 0;
        int distanceY = 0, distanceY2 = 0;
        // The grid choice is the same as in screen, but only the Y offsets feed an animator here,
        // and they run from distanceY2 back to distanceY.
        switch (type) {
            case 0:
                dis_w = width;
                dis2_w = valueWidth;
                dis_h = height;
                dis2_h = valueHeight;
                distanceY = top == 0 ? 0 : top;
                distanceY2 = top == 0 ? 0 : (top + height * 2 + top * 3 - valueHeight) / 2;
                break;
            case 1:
                dis_w = width;
                dis2_w = valueWidth;
                dis_h = height;
                dis2_h = valueHeight;
                distanceY = top == 0 ? 0 : top;
                distanceY2 = top == 0 ? 0 : (top + height * 2 + top * 3 - valueHeight) / 2;
                distanceX = width + 5 + 2;
                break;
            case 2:
                dis_w = width;
                dis2_w = valueWidth;
                dis_h = height;
                dis2_h = valueHeight;
                distanceY = top == 0 ? height : height + top * 3;
                distanceY2 = top == 0 ? 0 : (top + height * 2 + top * 3 - valueHeight) / 2;
                break;
            case 3:
                dis_w = width;
                dis2_w = valueWidth;
                dis_h = height;
                dis2_h = valueHeight;
                distanceY = top == 0 ? height : height + top * 3;
                distanceY2 = top == 0 ? 0 : (top + height * 2 + top * 3 - valueHeight) / 2;
                distanceX = width + 5 + 2;
                break;
        }
        // The new params start at tile size, but the width and height animators overwrite them
        // with the full size on their first frame, so the view visibly shrinks from full size.
        view.setLayoutParams(p);
        // 绘制宽度改变动画
        ValueAnimator widht_anim = ValueAnimator.ofInt(dis2_w, dis_w);
        final int right = CommonUtil.getScreenWidth(activity) - 2;
        widht_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.width = value;
                // For types 1 and 3 the shrinking width moves leftMargin right, so the right edge
                // stays at the screen width less 2.
                if (type == 1 || type == 3) {
                    params.leftMargin = right - value;
                }
                view.requestLayout();
            }
        });
        // 绘制高度改变动画
        ValueAnimator hight_anim = ValueAnimator.ofInt(dis2_h, dis_h);
        hight_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.height = value;
                LogUtil.i("height:" + value);
                view.requestLayout();
            }
        });
        // 绘制位置Y改变动画
        ObjectAnimator Y_anim = ObjectAnimator.ofFloat(view, "TranslationY", distanceY2, distanceY);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(widht_anim).with(hight_anim).with(Y_anim);
        // The animators have no duration of their own, so this set duration applies to all three.
        animationSet.setDuration(duration);
        animationSet.addListener(animatorListener);
        animationSet.start();
    }

}
