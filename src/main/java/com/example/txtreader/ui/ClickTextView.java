/*
 * A TextView that drops to half alpha while pressed and returns to full alpha on release or
 * cancel, still passing every event on to TextView.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 自定义TextView(按下时透明度变化为：0.5f，恢复时透明度变为：1f.)
 */
public class ClickTextView extends TextView {

	public ClickTextView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
		// Being long-clickable makes the base onTouchEvent consume ACTION_DOWN, so UP or CANCEL
		// arrives and the alpha is restored.
		setLongClickable(true);
	}

	public ClickTextView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		setLongClickable(true);
	}

	public ClickTextView(Context context) {
		super(context);
		setLongClickable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setAlpha(0.5f);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setAlpha(1.0f);
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

}
