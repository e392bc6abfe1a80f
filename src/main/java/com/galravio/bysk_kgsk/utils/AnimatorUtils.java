/*
 * Grows a view placed in one quadrant of a RelativeLayout to nearly the full screen width, and
 * shrinks it back again. Each method works out a start and end width, height and Y translation
 * from the screen width, top, bom and the quadrant type. It then resets the view's layout params
 * to the start size and runs a width animator, a height animator and a TranslationY animator
 * together in one AnimatorSet. For the right-hand quadrants the width listener also moves
 * leftMargin, which keeps the right edge in place. small() uses the same formulas but runs each
 * animation from its end value back to its start value.
 */
package com.galravio.bysk_kgsk.utils;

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
     * Shared by every AnimatorSet here. AnimatorSet.setDuration applies this value to all child
     * animators, including those in small() that set no duration of their own.
     */
    private static final int duration=0;

    /**
     * 将视图从半屏宽度放大到接近全屏宽度
     *
     * @param view
     * @param activity
     * @param top 为0时按bom计算尺寸和位置
     * @param bom
     * @param type 0左上,1右上,2左下,3右下
     * @param animatorListener
     */
    public static void screen(View  view, final Activity activity, final int top, final int bom, final int type, Animator.AnimatorListener animatorListener) {

        // Read only when top is nonzero; in that case the start width and height are the view's
        // current size rather than values derived from bom.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        final int width = top == 0 ? (CommonUtil.getScreenWidth(activity)/2) - 5 : layoutParams.width;
        final int height = top == 0?bom:layoutParams.height;

        // Example on a 1080-pixel-wide screen with top 0 and bom 400: width 535, height 400,
        // valueWidth 1075 and valueHeight 800, so the view doubles in height and gains 540 in
        // width.
        final int valueWidth = CommonUtil.getScreenWidth(activity) -5;
        // With top nonzero, the end height depends only on the screen width: 1080 * 0.6818182f is
        // about 736.36, which is truncated to 736.
        final int valueHeight = top == 0? bom * 2 : (int)( CommonUtil.getScreenWidth(activity)*0.6818182f);

        // The start size goes into fresh RelativeLayout.LayoutParams. The update listeners below
        // cast to that class, and the cast holds because these params are installed before the set
        // starts.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width =width;
        params.height = height;

        int start_width = 0;
        int finish_width = 0;
        int start_height = 0;
        int finish_height = 0;
        int start_Y_translated = 0;
        int finish_Y_translated = 0;
        int start_X_translated = 1;
        int finish_X_translated =1;

        // Only the TranslationY start differs between quadrants. Types 0 and 1 start at top (0
        // when top is 0), types 2 and 3 start lower, and all types end at the same Y. Any other
        // type leaves every value at 0.
        switch (type) {


            case 1:
                start_width = width;
                finish_width = valueWidth;
                start_height = height;
                finish_height = valueHeight;
                start_Y_translated = top==0?0: top;
                // Worked example with top 20, height 368 and valueHeight 736: (80 + 736 - 736) / 2
                // = 40, so the grown view rests 40 pixels down. With top 0 it ends at Y 0.
                finish_Y_translated =top == 0?0:(top * 4 + height * 2 - valueHeight)/2;
                start_X_translated = width + 5 + 2;
                finish_X_translated = 1;
                break;


            case 2:
                start_width = width;
                finish_width = valueWidth;
                start_height = height;
                finish_height = valueHeight;
                // Bottom quadrants start one view height plus three times top further down, for
                // example 368 + 60 = 428 with top 20. With top 0 the offset is just one height,
                // which is 400 in the earlier example.
                start_Y_translated = top==0? height : height + top * 3;
                finish_Y_translated =top == 0?0:(top * 4 + height * 2 - valueHeight)/2;
                start_X_translated = 1;
                finish_X_translated = 1;
                break;


            case 3:
                start_width = width;
                finish_width = valueWidth;
                start_height = height;
                finish_height = valueHeight;
                start_Y_translated = top==0? height : height + top * 3;
                finish_Y_translated =top == 0?0:(top * 4 + height * 2 - valueHeight)/2;
                start_X_translated = width + 5 + 2;
                finish_X_translated = 1;

                break;


            case 0:
                start_width = width;
                finish_width = valueWidth;
                start_height = height;
                finish_height = valueHeight;
                start_Y_translated = top==0?0:top;
                finish_Y_translated =top == 0?0:(top * 4 + height * 2 - valueHeight)/2;
                start_X_translated = 1;
                finish_X_translated = 1;
                break;


        }

        // Replacing the params drops any margins or layout rules the view had. Only the start
        // width and height carry over until the listeners change them.
        view.setLayoutParams(params);

        // Right anchor for types 1 and 3. Setting leftMargin = screen - width keeps the right edge
        // two pixels short of the screen edge.
        final int screen = CommonUtil.getScreenWidth(activity) - 2;

        ValueAnimator widthAnimator = ValueAnimator.ofInt(start_width, finish_width);
        widthAnimator.setDuration(duration);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int)animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.width  = value;
                // 右侧的视图贴右边放大
                if(type==1||type ==3) {
                    // Example: a 1080 screen gives screen 1078, so width 535 puts leftMargin at
                    // 543 and width 1075 puts it at 3.
                    params.leftMargin = screen - value;
                }
                LogUtil.i("width:"+value);
                // Changing LayoutParams fields in place does not start a layout pass by itself;
                // requestLayout makes the parent measure the view at the new size.
                view.requestLayout();
            }
        });

        ValueAnimator htightAnimator = ValueAnimator.ofInt(start_height, finish_height);
        htightAnimator.setDuration(duration);
        htightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int)animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.height  = value;
                LogUtil.i("height:"+value);
                view.requestLayout();
            }
        });

        // TranslationY shifts the view visually without changing its layout slot, so this offset
        // adds to wherever the margins place the view.
        ObjectAnimator objectAnimator =  ObjectAnimator.ofFloat(view,"TranslationY",start_Y_translated,finish_Y_translated);
        ObjectAnimator.ofFloat(view,"TranslationX",start_X_translated,finish_X_translated);
        AnimatorSet animatorSet = new AnimatorSet();
        // play().with().with() starts width, height and Y translation together. The caller's
        // listener receives the set's start and end callbacks, not those of the individual
        // children.
        animatorSet.play(widthAnimator).with(htightAnimator).with(objectAnimator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(animatorListener);
        animatorSet.start();
    }



    /**
     * 将视图从接近全屏宽度缩小回半屏宽度
     */
    public static void small(View view, Activity activity, int top, int bom, int type, Animator.AnimatorListener animatorListener){

        view.getLayoutParams();

        // Here the start sizes are the small ones and the value sizes the large ones, as in
        // screen(). With top 0, bom is the full height, so on a 1080 screen small(..., bom 800)
        // takes the view from 1075 x 800 back to 535 x 400, reversing screen(..., bom 400).
        final int width =  (CommonUtil.getScreenWidth(activity) / 2) - 5;
        // For top nonzero, getScreenWidth / 2 is integer division done before the float multiply:
        // 540 * 0.6818182f gives 368.
        final int height =  top==0? bom/2 : (int)( CommonUtil.getScreenWidth(activity) / 2*0.6818182f);


        final int valueWidth = CommonUtil.getScreenWidth(activity) - 5;
        final int valueHeight = top==0? bom : (int)( CommonUtil.getScreenWidth(activity)*0.6818182f);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width =width;
        params.height = height;

        int start_width = 0;
        int finish_width = 0;
        int start_height = 0;
        int finish_height = 0;
        int start_Y_translated=0;
        int finish_Y_translated=0;


        switch (type) {


            case 1:
                start_width = width;
                finish_width = valueWidth;
                start_height = height;
                finish_height = valueHeight;
                start_Y_translated = top==0?0:top;
                finish_Y_translated =top == 0?0:(top * 4 + height * 2 - valueHeight)/2;
                break;


            case 2:
                start_width = width;
                finish_width = valueWidth;
                start_height = height;
                finish_height = valueHeight;
                start_Y_translated = top==0? height : height + top * 3;
                finish_Y_translated =top == 0?0:(top * 4 + height * 2 - valueHeight)/2;
                break;


            case 3:

                start_width = width;
                finish_width = valueWidth;
                start_height = height;
                finish_height = valueHeight;
                start_Y_translated = top==0? height : height + top * 3;
                finish_Y_translated =top == 0?0:(top * 4 + height * 2 - valueHeight)/2;

                break;


            case 0:
                start_width = width;
                finish_width = valueWidth;
                start_height = height;
                finish_height = valueHeight;
                start_Y_translated = top==0?0:top;
                finish_Y_translated =top == 0?0:(top * 4 + height * 2 - valueHeight)/2;
                break;


        }



        // Installs the small size first, but the animators below immediately drive the view from
        // the large values downward.
        view.setLayoutParams(params);

        // The arguments are reversed compared with screen(), so each animator here runs from the
        // finish value to the start value.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(finish_width, start_width);
        final int screen = CommonUtil.getScreenWidth(activity) - 2;
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int)animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.width  = value;
                if(type==1||type ==3) {
                    // Same right anchoring as in screen(), so right-hand views shrink toward the
                    // right edge.
                    params.leftMargin = screen - value;
                }
                view.requestLayout();
            }
        });

        ValueAnimator htightAnimator = ValueAnimator.ofInt(finish_height, start_height);
        htightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int)animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.height  = value;
                LogUtil.i("height:"+value);
                view.requestLayout();
            }
        });

        // Y runs back from the grown position to the quadrant's start offset. For example, it goes
        // from 40 back to 428 for a bottom view with top 20 and height 368.
        ObjectAnimator objectAnimator =  ObjectAnimator.ofFloat(view,"TranslationY",finish_Y_translated,start_Y_translated);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(widthAnimator).with(htightAnimator).with(objectAnimator);
        animatorSet.setDuration(duration);
        animatorSet.addListener(animatorListener);
        animatorSet.start();


    }


}
