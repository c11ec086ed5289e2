/*
 * Fills OverlapGroupView with plain 200 by 100 child views under Robolectric, measures and lays it
 * out, and drives vertical drags with synthetic touch events. The tests then check the stacked
 * height, each card's alpha and scale, and whether the top card is moved to the bottom. The main
 * looper is idled after layout and after each drag so work the view posts, such as animations, has
 * run before asserting.
 */
package com.example.txtreader.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlapGroupViewTest {

    /**
     * Width is exact at 200 while height is at most 1000, so the group chooses its own height; the
     * last child added, at index cards - 1, is the top card.
     */
    private static OverlapGroupView stack(int cards) {
        OverlapGroupView group = new OverlapGroupView(RuntimeEnvironment.getApplication());
        for (int i = 0; i < cards; i++) {
            group.addView(new View(RuntimeEnvironment.getApplication()), new ViewGroup.LayoutParams(200, 100));
        }
        group.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        group.layout(0, 0, 200, group.getMeasuredHeight());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return group;
    }

    /**
     * Sends down, move and up at x 100 with one timestamp, straight to onTouchEvent, so no
     * intercept or dispatch step is involved.
     */
    private static void drag(OverlapGroupView group, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {fromY, toY, toY};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], 100, ys[i], 0);
            group.onTouchEvent(event);
            event.recycle();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void stacksCardsAndALongSwipeSendsTheTopOneToTheBottom() {
        OverlapGroupView group = stack(3);
        // indent is a tenth of the height: 100 + 10 + 5.
        assertEquals(115, group.getMeasuredHeight());
        // Alpha falls by 0.1 for each card further down the stack, and the second card is also
        // scaled to 0.9.
        assertEquals(1f, group.getChildAt(2).getAlpha(), 1e-6);
        assertEquals(0.9f, group.getChildAt(1).getAlpha(), 1e-6);
        assertEquals(0.8f, group.getChildAt(0).getAlpha(), 1e-6);
        assertEquals(0.9f, group.getChildAt(1).getScaleX(), 1e-6);

        View top = group.getChildAt(2);
        // A 30 px drag leaves the top card in place, while a 70 px drag moves it to index 0, the
        // bottom.
        drag(group, 20, 50);
        assertSame(top, group.getChildAt(2));
        drag(group, 20, 90);
        assertSame(top, group.getChildAt(0));
    }

    @Test
    public void cardsBelowTheFifthAreHidden() {
        OverlapGroupView group = stack(6);
        // The fourth and fifth cards add 3 and 2 px; the sixth, at index 0, adds nothing and has
        // alpha 0, while the fifth has 0.6.
        assertEquals(100 + 10 + 5 + 3 + 2, group.getMeasuredHeight());
        assertEquals(0f, group.getChildAt(0).getAlpha(), 1e-6);
        assertEquals(0.6f, group.getChildAt(1).getAlpha(), 1e-6);
    }
}
