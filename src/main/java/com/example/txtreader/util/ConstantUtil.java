/*
 * Holds shared preference file names and keys, page-turn directions, seekbar and chooser type
 * codes, and the reader's default text and colour values, plus a helper that returns the external
 * storage root path.
 */
package com.example.txtreader.util;

import android.graphics.Color;
import android.os.Environment;

public class ConstantUtil {
	
	//main_top_activity相关
	public static final String MAIN_TOP_PREF="main_top_pref";
	public static final String MAIN_TOP_TEXT="main_top_text";
	public static final String MAIN_TOP_PICTURE_PATH="main_top_picture_path";
	public static final String MAIN_TOP_KNOW_EDIT="main_top_know_edit";
	public static final String FONTS_PATH="/txtReader/fonts";
	
	public static final String IF_FIRST_TIME_OPEN = "if_first_time_open";
	public static final String IF_FIRST_TIME_READ="if_first_time_read";
	public static final String OPEN_BOOK_OUTSIDE = "open_book_outside";
	
	public static final String TXT_PATH = "txt_path";
	public static final String TXT_INFO = "txt_info";
	
	//翻页方向
	public static final int PAGE_UP = 1;
	/**
	 * PAGE_DOWN is 0 and PAGE_UP is 1, so a direction can be stored or compared as a plain int.
	 */
	public static final int PAGE_DOWN = 0;
	
	//阅读设置相关的键
	public static final String READER_SETTINGS="reader_settings";
	public static final String READER_SETTINGS_TEXTCOLOR="reader_settings_textcolor";
	public static final String READER_SETTINGS_BGCOLOR="reader_settings_bgcolor";
	public static final String READER_SETTINGS_TEXTSIZE="reader_settings_textsize";
	public static final String READER_SETTINGS_LINESPACE="reader_settings_linespace";
	public static final String READER_SETTINGS_BRIGHTNESS="reader_settings_brightness";
	public static final String READER_SETTINGS_AUTOPAGE="reader_settings_autopage";
	public static final String READER_SETTINGS_AUTOPAGE_TIME="reader_settings_autopage_time";
	public static final String READER_SETTINGS_TYPEFACE="reader_settings_typeface";
	
	public static final String BOOKCHANGE_SERVICE_START_TIME="bookchange_service_start_time";
	public static final String SEARCHTXT_NOTIFY_UPDATE="searchtxt_notify_update";
	
	/**
	 * Default auto page interval; the unit is fixed by the code that reads it, not here.
	 */
	public static final int DEFAULT_AUTOPAGE_TIME = 20;
	
	/**
	 * Seekbar types 1 to 4 and chooser types 5 to 7 share one int range without overlap, so a
	 * single handler can switch on any of them.
	 */
	public static final int SEEKBAR_TYPE_READPROGRESS=1;
	public static final int SEEKBAR_TYPE_TEXTSIZE=2;
	public static final int SEEKBAR_TYPE_LINESPACE=3;
	public static final int SEEKBAR_TYPE_LIGHT=4;
	public static final int COLOR_CHOOSE_TYPE_BG=5;
	public static final int COLOR_CHOOSE_TYPE_TEXT=6;
	public static final int CHOOSE_TYPEFACE=7;
	
	/**
	 * Default and smallest text size are both 12, so the default text size is already the smallest
	 * one.
	 */
	public static final int TEXT_DEFAULT_DP_SIZE=12;
	public static final int TEXT_SMALLEST_SIZE=12;
	public static final int TEXT_DEFAULT_LINE_SPACE=10;
	/**
	 * A six-digit colour string has no alpha part, so parseColor yields a fully opaque ARGB int.
	 */
	public static final int TEXT_DEFAULT_COLOR=Color.parseColor("#ffffff");
	public static final int BG_DEFAULT_COLOR=Color.parseColor("#0D5661");
	
	/**
	 * Does not check the mount state; FileUtil.existsSDCard does that separately.
	 */
	public static String getSDPath(){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

}
