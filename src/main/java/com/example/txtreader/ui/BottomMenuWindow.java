/*
 * Builds a bottom popup for the reading screen from R.layout.bottom_menu: a seek bar, a row of
 * text buttons and a strip, mBottomSelections, whose children are swapped between
 * background-colour swatches, text-colour swatches and font entries. The constructor looks up
 * every view, gives them all the one click listener passed in, and then fills the strip with
 * background swatches. setBgColors, setTextColors and setTextTypefaces each clear the strip before
 * refilling it and attach that same listener to each new child.
 */
package com.example.txtreader.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.txtreader.R;
import com.example.txtreader.util.ConstantUtil;
import com.example.txtreader.util.SizeUtil;

import java.io.File;

/**
 * 底部菜单
 */
public class BottomMenuWindow extends PopupWindow {
	private Context mContext;
	public SeekBar mSeekBar;
	public String[] mBgColors;
	public String[] mTextColors;
	public TextView mChapters;
	public TextView mMinus;
	public TextView mPlus;
	public TextView mTextSize;
	public TextView mLight;
	public TextView mLineSpace;
	public TextView mReadProgress;
	public TextView mTypeface;
	public TextView mBack;
	public TextView mBgColor;
	public TextView mTextColor;
	public TextView mAutoPage;
	public TextView mAutoPageYes;
	public TextView mAutoPageTime;
	public TextView mAutoPageTimeMinus;
	public TextView mAutoPageTimePlus;
	public LinearLayout mBottomSelections;
	private View.OnClickListener mOnClickListener;

	public BottomMenuWindow(Context context,
			final View.OnClickListener onClickListener, SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.bottom_menu, null);
		mContext = context;
		mSeekBar = (SeekBar) v.findViewById(R.id.seekbar);
		// Progress runs from 0 to 100, so onSeekBarChangeListener receives values in that range.
		mSeekBar.setMax(100);
		mChapters = (TextView) v.findViewById(R.id.chapters);
		mMinus = (TextView) v.findViewById(R.id.minus);
		mMinus.setTag(ConstantUtil.SEEKBAR_TYPE_READPROGRESS);
		mPlus = (TextView) v.findViewById(R.id.plus);
		mTextSize = (TextView) v.findViewById(R.id.textsize);
		mLight = (TextView) v.findViewById(R.id.light);
		mLineSpace = (TextView) v.findViewById(R.id.line_space);
		mReadProgress = (TextView) v.findViewById(R.id.progress);
		mTypeface = (TextView) v.findViewById(R.id.text_typeface);
		mBack = (TextView) v.findViewById(R.id.back);
		mBgColor = (TextView) v.findViewById(R.id.bg_color);
		mTextColor = (TextView) v.findViewById(R.id.text_color);
		mAutoPage = (TextView) v.findViewById(R.id.auto_page);
		mAutoPageYes = (TextView) v.findViewById(R.id.auto_page_yes);
		mAutoPageTime = (TextView) v.findViewById(R.id.auto_page_time);
		mAutoPageTimeMinus = (TextView) v.findViewById(R.id.auto_page_time_minus);
		mAutoPageTimePlus = (TextView) v.findViewById(R.id.auto_page_time_plus);
		mBottomSelections = (LinearLayout) v
				.findViewById(R.id.bottom_selections);
		// Marks the strip as holding background swatches, matching the setBgColors call below;
		// setTextColors and setTextTypefaces leave this tag unchanged.
		mBottomSelections.setTag(ConstantUtil.COLOR_CHOOSE_TYPE_BG);
		
		// Each entry must be a string Color.parseColor accepts, such as "#RRGGBB"; a malformed
		// entry throws while the strip is being filled.
		mBgColors = context.getResources().getStringArray(R.array.bg_colors);
		mTextColors = context.getResources().getStringArray(R.array.text_colors);
		
		if(onSeekBarChangeListener != null) {
			mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		}
		
		// With a null listener none of these buttons gets one, and the swatches built later stay
		// without one as well.
		if (onClickListener != null) {
			this.mOnClickListener = onClickListener;
			mChapters.setOnClickListener(mOnClickListener);
			mMinus.setOnClickListener(mOnClickListener);
			mPlus.setOnClickListener(mOnClickListener);
			mTextSize.setOnClickListener(mOnClickListener);
			mLight.setOnClickListener(mOnClickListener);
			mLineSpace.setOnClickListener(mOnClickListener);
			mReadProgress.setOnClickListener(mOnClickListener);
			mBgColor.setOnClickListener(mOnClickListener);
			mTextColor.setOnClickListener(mOnClickListener);
			mTypeface.setOnClickListener(mOnClickListener);
			mAutoPage.setOnClickListener(mOnClickListener);
			mAutoPageYes.setOnClickListener(mOnClickListener);
			mAutoPageTimeMinus.setOnClickListener(mOnClickListener);
			mAutoPageTimePlus.setOnClickListener(mOnClickListener);
			mBack.setOnClickListener(mOnClickListener);
		}
		
		// Must run after mOnClickListener is assigned above, because setBgColors reads that field
		// to wire each swatch.
		setBgColors();
		
		setContentView(v);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		// With the background drawable set, a touch outside the window dismisses it;
		// setFocusable(true) also lets the back key close it.
		this.setOutsideTouchable(true);
	}

	/**
	 * Each call rebuilds the strip with one 15dp square per mBgColors entry, 5dp margins on each
	 * side, in array order; calling it again replaces the swatches rather than appending.
	 */
	public void setBgColors() {
		mBottomSelections.removeAllViews();
		// 动态添加背景颜色选项
		for (int i = 0; i < mBgColors.length ; i++) {
			TextView textView = new ClickTextView(mContext);
			textView.setBackgroundColor(Color.parseColor(mBgColors[i]));
			// 设置textView的属性
			LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
					SizeUtil.dip2px(mContext, 15.0f),
					SizeUtil.dip2px(mContext, 15.0f));
			Params.rightMargin = SizeUtil.dip2px(mContext, 5.0f);
			Params.leftMargin = SizeUtil.dip2px(mContext, 5.0f);
			if(mOnClickListener != null)
				textView.setOnClickListener(mOnClickListener);
			mBottomSelections.addView(textView, Params);
		}
	}
	
	/**
	 * Same as setBgColors but from mTextColors and with 8dp margins; each swatch shows the text
	 * colour as its background.
	 */
	public void setTextColors() {
		mBottomSelections.removeAllViews();
		// 动态添加字体颜色选项
		for (int i = 0; i < mTextColors.length ; i++) {
			TextView textView = new ClickTextView(mContext);
			textView.setBackgroundColor(Color.parseColor(mTextColors[i]));

			// 设置textView的属性
			LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
					SizeUtil.dip2px(mContext, 15.0f),
					SizeUtil.dip2px(mContext, 15.0f));
			Params.rightMargin = SizeUtil.dip2px(mContext, 8.0f);
			Params.leftMargin = SizeUtil.dip2px(mContext, 8.0f);
			if (mOnClickListener != null)
				textView.setOnClickListener(mOnClickListener);
			mBottomSelections.addView(textView, Params);
		}
	}
	
	/**
	 * Lists fonts from the txtReader/fonts folder under ConstantUtil.getSDPath(), creating it when
	 * missing; if the path still is not a directory, the strip stays empty.
	 */
	public void setTextTypefaces() {
		//取得字体
		mBottomSelections.removeAllViews();
		File dir = new File(ConstantUtil.getSDPath() + "/txtReader/fonts");
		if(!dir.exists()) {
			dir.mkdirs();
		}
		if(dir.isDirectory()) {
			File files[] = dir.listFiles();
			// A "typeface" label comes first and is clickable too; a folder holding only non-.ttf
			// files shows this label with no font entries after it.
			if(files != null && files.length > 0) {
				TextView hintTv = new ClickTextView(mContext);
				hintTv.setTextColor(Color.WHITE);
				hintTv.setText(R.string.typeface);
				LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				Params.rightMargin = SizeUtil.dip2px(mContext, 8.0f);
				Params.leftMargin = SizeUtil.dip2px(mContext, 8.0f);
				if (mOnClickListener != null)
					hintTv.setOnClickListener(mOnClickListener);
				mBottomSelections.addView(hintTv, Params);
				for(File file : files) {
					// The match is case-sensitive, so a file named "A.TTF" is not listed.
					if(file.getAbsolutePath().endsWith(".ttf")) {
						TextView textView = new ClickTextView(mContext);
						textView.setTextColor(Color.WHITE);
						try {
							textView.setTypeface(Typeface.createFromFile(file));
						} catch (RuntimeException e) {
							continue; // 损坏的字体文件不列出
						}
						textView.setText(R.string.typeface);
						// The absolute path in the tag is what ties this entry to its font file,
						// and it is drawn in that font.
						textView.setTag(file.getAbsolutePath());
						if (mOnClickListener != null)
							textView.setOnClickListener(mOnClickListener);
						mBottomSelections.addView(textView, Params);
					}
				}
			}else {
				// An empty or unreadable folder shows no_typeface_hint, formatted with the folder
				// path and rendered as HTML.
				TextView hintTv = new ClickTextView(mContext);
				hintTv.setTextColor(Color.WHITE);
				String hint = mContext.getResources().getString(R.string.no_typeface_hint);
				hintTv.setText(Html.fromHtml(String.format(hint, "/txtReader/fonts")));
				File file = new File("/txtReader/fonts");
				if(!file.exists()) {
					file.mkdirs();
				}
				LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				Params.rightMargin = SizeUtil.dip2px(mContext, 8.0f);
				Params.leftMargin = SizeUtil.dip2px(mContext, 8.0f);
				if (mOnClickListener != null)
					hintTv.setOnClickListener(mOnClickListener);
				mBottomSelections.addView(hintTv, Params);
			}
		}
	}
	
}
