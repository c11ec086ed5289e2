/*
 * Stacks its children like a deck of cards, the last child in front and each earlier one smaller,
 * higher and fainter behind it. onMeasure adds height for the layers peeking out above the front
 * card. onLayout animates every child to its scale, offset and alpha and stores its resting
 * translationY in the child's tag. onTouchEvent drags the front card vertically from that offset;
 * a swipe past half a card's height animates it away, then moves it to index 0 so the next layout
 * pass restacks the deck.
 */
package com.example.txtreader.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.nineoldandroids.view.ViewHelper;

public class OverlapGroupView extends FrameLayout {

    private float moveX;
    private float moveY;
    private float downX;
    private float downY;

    /**
     * Set once from the first measured height and never recomputed, so later size changes keep
     * that first value.
     */
    private int indent;


    public OverlapGroupView(Context context) {
        this(context, null);
    }

    public OverlapGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlapGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(getChildAt(0) != null){
            int mes = getMeasuredHeight();
            // Example: a measured height of 400 gives indent 40, and with 3 children the height
            // becomes 400 + 40 + 20 = 460; from five children on, the extra stops growing at
            // indent + indent/2 + indent/3 + indent/4.
            if(indent == 0)
                indent = mes / 10;
            if(getChildCount() >= 5){
                mes += indent + indent/2 + indent/3 + indent/4;
            }else {
                for (int i = 1; i < getChildCount(); i++) {
                    mes += indent / i;
                }
            }
            setMeasuredDimension(getMeasuredWidth(),mes);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            int margin;
            int translationY;
            // Depth is counted from the front, the last child being depth 0; cards deeper than 4
            // are hidden and use the capped margin.
            if (getChildCount() - 1 - i > 4) {
                //超过4层后不再继续缩小，并且隐藏掉
                margin = indent +  indent / 2  +  indent / 3  + indent / 4  ;
                translationY = 0;
                child.setAlpha(0f);
            } else {
                margin = 0;
                for (int j = 0; j < getChildCount() - 1 - i; j++) {
                    margin += indent / (j + 1);
                }
                // Example with indent 40, parent height 460, cards 300x400 at depth 1: margin 40,
                // translationY 460 − 400 − 40 = 20, scale 220/300 ≈ 0.733, scaled height 293,
                // shift (400 − 293)/2 = 53, final −33, so the scaled card's visible top sits at
                // 20, 40px above the front card's at 60.
                translationY = getMeasuredHeight() - getChildAt(0).getHeight() - margin;//设置top
                child.setAlpha(1 - 0.1f * (getChildCount() - 1 - i));
            }
            //原图宽减去两侧margin后的宽度 / 原图宽度 = 缩小倍数
            float scaleFloat = (child.getWidth() - margin * 2) * 1f / child.getWidth();
            child.setTag(scaleFloat);
            //计算缩放后的高度
            int height = (int) (child.getHeight() * scaleFloat);
            //设置缩放后，向上移动y方向缩放后的差值（差值一半）
            translationY -= (child.getHeight() - height) / 2;

            AnimatorSet set = new AnimatorSet();
            set
                    .play(ObjectAnimator.ofFloat(child,"scaleX",scaleFloat))
                    .with(ObjectAnimator.ofFloat(child,"scaleY",scaleFloat))
                    .with(ObjectAnimator.ofFloat(child,"translationY",translationY));
            set.setDuration(500).start();
            // Overwrites the scale stored above with the Integer translationY, which onTouchEvent
            // casts back with (int) as the card's resting offset.
            child.setTag(translationY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View v = null;
        // The front card is the last child; v stays null when the group is empty.
        if(getChildCount()-1 >= 0)
            v = getChildAt(getChildCount()-1);
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moveX = event.getX();
                moveY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (v != null){
                    // Compared with the layout top, which ignores translationY; since this return
                    // skips updating moveY, a gesture that began above the card never moves it.
                    if(moveY < v.getTop()){
                        return true;
                    }
                    float movePxY = event.getY() - downY;
                    ViewHelper.setTranslationY(v,(int) v.getTag() + movePxY); //设置随手指移动而滚动
                }
                moveX = event.getX();
                moveY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                final View target = v;
                ObjectAnimator objectAnimator = null;
                if (v != null){
                    if(moveY < v.getTop()){
                        return true;
                    }
                    //如果上下滑动超过了View高度的一半，执行切换动画，否则执行恢复动画
                    if (moveY - downY > v.getHeight() / 2) {
                        objectAnimator = ObjectAnimator.ofFloat(v, "translationY", (moveY - downY) + (int) v.getTag(), v.getHeight() + (int) v.getTag()).setDuration(400);
                    } else if (downY - moveY > v.getHeight() / 2) {
                        objectAnimator = ObjectAnimator.ofFloat(v, "translationY", (moveY - downY) + (int) v.getTag(), -v.getHeight() - (int) v.getTag()).setDuration(400);
                    } else {
                        // The snap-back runs without a listener, so the card keeps its index.
                        ObjectAnimator.ofFloat(v, "translationY", (moveY - downY) + (int) v.getTag(), (int) v.getTag()).setDuration(400).start();
                    }
                    if (objectAnimator != null) {
                        objectAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Re-adding at index 0 makes the card the rearmost, and addView
                                // triggers a new layout that restacks every card.
                                removeView(target);
                                addView(target, 0);
                                invalidate();
                            }

                        });
                        objectAnimator.start();
                    }
                }
                break;
        }
        // MOVE and UP reach this view only if DOWN was consumed, and the base result is true only
        // for a clickable view.
        return super.onTouchEvent(event);
    }


}
