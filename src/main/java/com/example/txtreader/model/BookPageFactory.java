/*
 * Pages a plain-text file for a reader screen by memory-mapping it, detecting its charset, cutting
 * it into line-feed-ended paragraphs by scanning raw bytes, and wrapping each paragraph into
 * screen lines with Paint.breakText. The byte window from mBufBegin to mBufEnd marks the current
 * page: readPage moves it forward, pageUp walks it backward, and onDraw paints the resulting lines
 * with a header and a footer. Short paragraphs that match the title patterns count as chapter
 * headings, which end a page, start the next one and set the title shown in the header. One of the
 * openTxtFile overloads must run before any read or draw, because it sets up the buffer, the
 * charset and the line list.
 */
package com.example.txtreader.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.example.txtreader.util.ConstantUtil;
import com.example.txtreader.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class BookPageFactory {

	/** 章节数据分隔符 */
	public final static String CHAPTER_SPLIT = "~~~~~~";
	/** 章节与位置分隔符 */
	public final static String CHAPTER_POSITION_SPLIT = "%%%%%%";

	/** 日志标签 */
	private static final String TAG = "BookPageFactory";
	/** 获取的章节标题的最大长度 */
	private static final int CHAPTER_LENGTH = 25;
	/** 段落前空间 */
	private static final String PARAGRAPH_SPACE = "    ";

	private File mTxtFile;
	/**
	 * File name with its last four characters removed; drawn at the top left of every page.
	 */
	private String mTxtName;
	/**
	 * Byte length of the file; the end bound of every forward scan and the divisor in getProgress.
	 */
	private long mTxtTotalLength;
	/**
	 * Read-only view of the whole file; every paragraph read indexes it with int offsets.
	 */
	private MappedByteBuffer mMappedByteBuffer;
	/**
	 * Number printed inside the battery outline; only setBattary changes it.
	 */
	private int mBatteryProgress;
	/** 上下边距 */
	private int mMarginHeight = 0;
	/** 绘制文字的边距 */
	private int mMarginWidth = 20;
	/** 行间距 */
	private int mLineSpace = 20;
	/** 字体颜色 */
	private int mTextColor = Color.parseColor("#E6E6E6");
	/** 字体大小 */
	private int mTextSize = 40;
	/** 页内文本显示行数 */
	private int mPageLineCount;
	/** 当前页可以显示的行数 */
	private int mNowPageLine;

	/**
	 * Line budget that pageUp walks back over; readPage sets it to the line count of a page cut
	 * short by a heading, or to the full page count otherwise.
	 */
	private int mLastPageLine;
	/** 当前章节 */
	public String mChapterTitle;
	/** 当前页是否以新的章节开头 */
	private boolean mIsChapterTop = false;
	/** 上一页的章节 */
	private String mLastChapterTitle;

	/**
	 * A trimmed paragraph is a heading if any one pattern matches it in full; the last pattern
	 * accepts any text holding digits in parentheses, such as "(12)".
	 */
	private Pattern[] mChapterPatterns = {
			Pattern.compile(".*\u7b2c[\\u0391-\\uFFE50-9]+[\u7ae0|\u5377].*"),
			Pattern.compile(".*Chapter[\\u0391-\\uFFE50-9]{4}.*"),
			Pattern.compile(".*\u2606.*"),
			Pattern.compile("^[^\\u4E00-\\u9FA50-9]{0,6}[0-9]{1,4}[^\\u4E00-\\u9FA50-9A-Za-z]+"),
			Pattern.compile(".*\u756a\u5916.*"), Pattern.compile(".*\u6954\u5b50.*"),
			Pattern.compile(".*Part[\\u0391-\\uFFE50-9].*"), Pattern.compile(".*\\(\\d+\\).*") };

	private List<Long> mLastPageBegin;
	/** 缓冲区起点 */
	private long mBufBegin;
	/** 缓冲区结束 */
	private long mBufEnd;
	private int mScreenHeight;
	private int mScreenWith;
	private int mVisibleWidth;
	private int mVisibleHeight;
	private Bitmap mBgBitmap;
	/** 画笔 */
	private Paint mPaint;
	private int mBgColor = Color.parseColor("#0D5661");
	private String mCharsetName = "";
	/**
	 * Lines of the page on screen, where a null entry draws a rule under a heading; onDraw reads a
	 * new page only when this list is empty, so callers clear it to move.
	 */
	private List<String> mLines;

	public BookPageFactory(int w, int h) {
		mScreenWith = w;
		mScreenHeight = h;
		mVisibleWidth = mScreenWith - mMarginWidth * 2;
		mVisibleHeight = mScreenHeight - mMarginHeight * 2;

		mPaint = new Paint();
		mPaint.setColor(mTextColor);
		mPaint.setTextSize(mTextSize);

		// Example: a 1920-pixel height with size 40 and spacing 20 gives 1920 / 60 - 2 = 30 lines,
		// leaving one row for the title above the text and one for the footer below it.
		mPageLineCount = mVisibleHeight / (mTextSize + mLineSpace) - 2;
	}

	/**
	 * 根据字节进度打开文件
	 * @param strFilePath 文件路径
	 * @param progressByPercent 进度百分比
	 * @throws Exception
	 */
	public void openTxtFile(String strFilePath, double progressByPercent) throws Exception {
		if (progressByPercent > 100) {
			throw new RuntimeException("progress can not more than 1");
		}
		mTxtFile = new File(strFilePath);
		mTxtTotalLength = mTxtFile.length();
		mTxtName = mTxtFile.getName();
		// Drops the last four characters, as for a ".txt" suffix; a name shorter than four
		// characters gives an empty title.
		mTxtName = mTxtName.substring(0, Math.max(0, mTxtName.length() - 4));
		RandomAccessFile raf = new RandomAccessFile(mTxtFile, "r");
		// FileChannel.map rejects sizes above Integer.MAX_VALUE, which also keeps the int casts on
		// buffer offsets in range. The mapping stays valid after the file is closed.
		mMappedByteBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, mTxtTotalLength);
		raf.close();
		// The charset name decides how line feeds are found and how bytes are decoded in every
		// later read.
		mCharsetName = getFileIncode(mTxtFile);
		// Progress is on a 0 to 100 scale. Example: 50 on a 2000-byte file starts at byte 1000,
		// which may fall inside a paragraph or a multi-byte character. The offset rounds to the
		// nearest byte, so a stored getProgress() leads back to the byte it was taken at.
		mBufBegin = Math.round(mTxtTotalLength * progressByPercent / 100);
		// Both ends start at the same byte, so the first PAGE_DOWN read begins there.
		mBufEnd = mBufBegin;
		mLines = new ArrayList<String>();
	}

	/**
	 * 获取文件章节的描述
	 * @return
	 */
	public String getChapters() {
		// Builds entries of title, CHAPTER_POSITION_SPLIT and start offset, joined by
		// CHAPTER_SPLIT; headings at bytes 0 and 5300 give "T1%%%%%%0~~~~~~T2%%%%%%5300".
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		while (true) {
			// 前60段内没有找到章节则停止，否则一直读到文件末尾
			if (i < 60) {
				i++;
			}
			else if (buffer.toString().equals("")) {
				break;
			}
			// The scan starts at mBufEnd and leaves it where it stopped, so the page window moves
			// as well.
			if (mBufEnd == mTxtTotalLength) {
				break;
			}
			byte[] paraBuf = readParagraphForward(mBufEnd);
			if (paraBuf == null) {
				break;
			}
			mBufEnd += paraBuf.length;
			String paraStr = "";
			try {
				paraStr = new String(paraBuf, mCharsetName);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// Only paragraphs under 25 chars, line break included, are tested as headings.
			if (paraStr.length() < CHAPTER_LENGTH && isChapter(paraStr.trim())) {
				if (!buffer.toString().equals("")) {
					buffer.append(CHAPTER_SPLIT);
				}
				buffer.append(StringUtil.trimStrHead(paraStr));
				buffer.append(CHAPTER_POSITION_SPLIT);
				// mBufEnd has already passed the heading, so subtracting its byte length gives the
				// byte where the heading starts.
				buffer.append(mBufEnd - paraBuf.length);
			}
		}
		
		return buffer.toString();
	}

	/**
	 * Same setup as the percentage overload, but it starts at an absolute byte offset and returns
	 * this for chaining.
	 */
	public BookPageFactory openTxtFile(String path, long fromPosition) throws Exception {
		if (fromPosition < 0) {
			throw new RuntimeException("begin must more than 0");
		}
		mTxtFile = new File(path);
		mTxtTotalLength = mTxtFile.length();
		mTxtName = mTxtFile.getName();
		mTxtName = mTxtName.substring(0, Math.max(0, mTxtName.length() - 4));
		RandomAccessFile raf = new RandomAccessFile(mTxtFile, "r");
		mMappedByteBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, mTxtTotalLength);
		raf.close();
		mCharsetName = getFileIncode(mTxtFile);
		mBufBegin = fromPosition;
		mBufEnd = fromPosition;
		mLines = new ArrayList<String>();
		return this;
	}

	public int getTextSize() {
		return mTextSize;
	}

	/**
	 * Size changes both wrapping and lines per page, so the page is read again from its first
	 * byte: clearing mLines and rewinding mBufEnd makes the PAGE_DOWN read in onDraw start at
	 * mBufBegin.
	 */
	public void setTextSize(int textSize, Canvas c) {
		setTextSize(textSize);
		mPageLineCount = mVisibleHeight / (mTextSize + mLineSpace) - 2; // 重新计算每页可以显示的行数
		mLines.clear();
		mBufEnd = mBufBegin;
		onDraw(c, ConstantUtil.PAGE_DOWN);
	}

	/**
	 * mLines is kept, so onDraw repaints the same page with the new number.
	 */
	public void setBattary(int battery, Canvas c) {
		mBatteryProgress = battery;
		onDraw(c, ConstantUtil.PAGE_DOWN);
	}

	/**
	 * Sets the paint size only; unlike the Canvas overload, it leaves mPageLineCount unchanged.
	 */
	public void setTextSize(int textSize) {
		mTextSize = textSize;
		mPaint.setTextSize(mTextSize);
	}

	/**
	 * mLines is not cleared, so the page keeps its old wrapping under the new typeface.
	 */
	public void setTypeface(Typeface typeface, Canvas c) {
		mPaint.setTypeface(typeface);
		onDraw(c, ConstantUtil.PAGE_DOWN);
	}

	public int getLineSpace() {
		return mLineSpace;
	}

	public void setLineSpace(int lineSpace, Canvas c) {
		setLineSpace(lineSpace);
		mLines.clear();
		mBufEnd = mBufBegin;
		onDraw(c, ConstantUtil.PAGE_DOWN);
	}

	public void setLineSpace(int lineSpace) {
		mLineSpace = lineSpace;
		// Example: spacing 30 with size 40 on a 1920-pixel height gives 1920 / 70 - 2 = 25 lines.
		mPageLineCount = mVisibleHeight / (mTextSize + mLineSpace) - 2; // 重新计算每页可以显示的行数
	}

	public void setTypeface(Typeface typeface) {
		mPaint.setTypeface(typeface);
	}

	public void setBgColor(int bgColor, Canvas c) {
		mBgColor = bgColor;
		onDraw(c, ConstantUtil.PAGE_DOWN);
	}

	public void setBgColor(int bgColor) {
		mBgColor = bgColor;		
	}
	
	public int getBgColor(){
		return mBgColor;
	}

	public void setTextColor(int textColor, Canvas c) {
		setTextColor(textColor);
		onDraw(c, ConstantUtil.PAGE_DOWN);
	}
	
	public void setTextColor(int textColor) {
		mTextColor = textColor;
		mPaint.setColor(mTextColor);
	}
	
	public int getTextColor() {
		return mTextColor;
	}

	/**
	 * 绘制一页的内容
	 * @param c
	 * @param pageDirection 0代表下一页，1代表上一页。
	 */
	protected void onDraw(Canvas c, int pageDirection) {

		// When lines are already held, they are repainted and the byte window stays put.
		if (mLines.size() == 0) {
			mLines = readPage(pageDirection);
		}
		// 画背景
		if (mBgBitmap != null) {
			c.drawBitmap(mBgBitmap, 0, 0, null);
		}
		else {
			c.drawColor(mBgColor);
		}
		// 画title
		mPaint.setTextSize(mTextSize / 2f);
		c.drawText(mTxtName, mMarginWidth, mTextSize, mPaint);
		if (mChapterTitle != null) {
			c.drawText(mChapterTitle, mScreenWith - mMarginWidth - mPaint.measureText(mChapterTitle), mTextSize, mPaint);
		}
		// 画当前章节的内容
		mPaint.setTextSize(mTextSize);
		if (mLines.size() > 0) {
			// 内容开始绘制的各各坐标
			int y = mMarginHeight + mLineSpace + mTextSize;
			for (String strLine : mLines) {
				y += mLineSpace + mTextSize;
				if (strLine == null) {// 若此行数据为null，画一条横线
					c.drawLine(mMarginWidth, y, mMarginWidth + mVisibleWidth, y, mPaint);
				}
				else {
					c.drawText(strLine, mMarginWidth, y, mPaint);
				}
			}
		}

		float width;
		// 画进度百分比
		BigDecimal bigDecimal = new BigDecimal(getProgress());
		// Rounds to two decimals, half-down, so 33.3333 prints as "33.33 %".
		BigDecimal roundDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_DOWN);
		mPaint.setTextSize(mTextSize / 1.5f);
		String strPercent = roundDecimal.toString() + " %";
		c.drawText(strPercent, mMarginWidth, mScreenHeight - mMarginHeight - mLineSpace, mPaint);
		// 画电池
		float left = mScreenWith - mMarginWidth - mTextSize;
		float right = left + mTextSize;
		float bottom = mScreenHeight - mMarginHeight - mLineSpace;
		float top = bottom - (mTextSize) / 2;
		SimpleDateFormat sf = new SimpleDateFormat("HH:mm");
		String date = sf.format(System.currentTimeMillis());
		width = mPaint.measureText(date);
		c.drawText(date, left - width - mLineSpace, mScreenHeight - mMarginHeight - mLineSpace, mPaint);
		width = mPaint.measureText(mBatteryProgress + "");
		// Centres the number across the box width and sets it a fifth of the box height above the
		// bottom.
		c.drawText(mBatteryProgress + "", left + (mTextSize - width) / 2, bottom - (bottom - top) / 5, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		c.drawRect(left, top, right, bottom, mPaint);
		// The nub is an eighth of a text size wide and a quarter tall, centred on the right edge
		// of the box.
		c.drawRect(right, top + (bottom - top) / 2 - mTextSize / 8, right + mTextSize / 8, top + (bottom - top) / 2 + mTextSize / 8, mPaint);
		// Restores fill style and full size, so text drawn later is not outlined or shrunk.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(mTextSize);
	}

	/**
	 * 向后翻页
	 * @param c
	 */
	public void drawForwardBitmap(Canvas c) {
		// Clearing forces onDraw to read, and the PAGE_DOWN read starts where the last page ended.
		mLines.clear();
		onDraw(c, ConstantUtil.PAGE_DOWN);
	}

	/**
	 * 向前翻页
	 * @param c
	 */
	public void drawBackwardBitmap(Canvas c) {
		mLines.clear();
		onDraw(c, ConstantUtil.PAGE_UP);
	}

	/**
	 * 读取一页的数据
	 * <p>
	 * 注意：此处的“页”并非真正意义上的“页”。
	 * 
	 * @param pageDirection 翻页方向，前翻或后翻
	 * @return
	 */
	public List<String> readPage(int pageDirection) {
		List<String> lines = new ArrayList<String>();
		String strParagraph = "";
		// Going back, pageUp moves mBufBegin back over mLastPageLine lines and sets mBufEnd to it,
		// then the loop below reads forward again from there.
		if (pageDirection == ConstantUtil.PAGE_UP) {
			// Zero means no page has set a budget yet, so a full page is assumed.
			if (mLastPageLine == 0) {
				mLastPageLine = mPageLineCount;
			}
			// If the last budget was a full page, both counts reset to a full page; otherwise the
			// shorter count is reused for this read and the previous chapter title comes back.
			if (mNowPageLine == mLastPageLine) {
				mNowPageLine = mPageLineCount;
				mLastPageLine = mPageLineCount;
			}
			else {
				mNowPageLine = mLastPageLine;
				mChapterTitle = mLastChapterTitle;
				mIsChapterTop = false;
			}
			pageUp();
			if (mLastPageLine != mPageLineCount) {
				mLastPageLine = mPageLineCount;
			}
		}
		else {
			// Going forward, the new page begins where the last one ended.
			mBufBegin = mBufEnd;
			mNowPageLine = mPageLineCount;
		}
		mIsChapterTop = false;
		while (lines.size() < mNowPageLine && mBufEnd < mTxtTotalLength) {
			byte[] paraBuf = readParagraphForward(mBufEnd);
			if (paraBuf == null) {
				break;
			}
			mBufEnd += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, mCharsetName);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// A blank line takes one row and is not wrapped.
			if(strParagraph.equals("\r\n") || strParagraph.equals("\n")){
				lines.add(strParagraph);
				continue;
			}
			boolean isChapter = false;
			// A heading met after some lines ends the page early: the budget shrinks to the lines
			// read and mBufEnd backs up over the heading, so the next page starts with it.
			if (strParagraph.length() < CHAPTER_LENGTH && isChapter(strParagraph.trim())) {
				if (lines.size() > 0) {
					mLastPageLine = lines.size();
					mNowPageLine = mLastPageLine;
					if (strParagraph.length() != 0) {
						try {
							mBufEnd = mBufEnd - strParagraph.getBytes(mCharsetName).length;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				else {
					// A heading at the top of a page becomes the shown title; the old one is kept
					// for paging back.
					mLastChapterTitle = mChapterTitle;
					mChapterTitle = strParagraph;
					isChapter = true;
				}
			}
			else if(lines.size() == 0 && mBufBegin != 0 && 
					mMappedByteBuffer.get((int)(mBufBegin - 1)) == '\n'){
				strParagraph = PARAGRAPH_SPACE + strParagraph;
			}else if(lines.size() != 0 && strParagraph.length() > 0){
				strParagraph = PARAGRAPH_SPACE + strParagraph;
			}
			while (strParagraph.length() > 0) {
				// breakText gives how many chars fit in the visible width; if 18 fit, they form
				// one line and the rest is wrapped again.
				int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
				lines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
				if (lines.size() >= mNowPageLine) {
					break;
				}
			}
			if (isChapter) {
				// The null entry draws the rule under the heading, and mIsChapterTop tells pageUp
				// and nextChapter that this page opens a chapter.
				lines.add(null);
				mIsChapterTop = true;
			}
			// Text left over once the page is full is handed back by moving mBufEnd back by its
			// encoded length, so the next page starts with it.
			if (strParagraph.length() != 0) {
				try {
					mBufEnd = mBufEnd - (strParagraph).getBytes(mCharsetName).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		// A page that does not open a chapter stores its line count as the budget for the next
		// pageUp.
		if (!mIsChapterTop) {
			mLastPageLine = mNowPageLine;
		}
		return lines;
	}

	/**
	 * 上一章
	 * @param c 
	 */
	public void lastChapter(Canvas c) {
		// With titles known, it walks back from the page start to the nearest heading that ends
		// before it; without them, progress drops one point: 37.2 gives 36.2, and 0.6 gives 0.
		if (mChapterTitle != null || mLastChapterTitle != null) {
			mIsChapterTop = false;
			String strParagraph = "";
			while (mBufBegin > 0) {
				// Each call returns at least one byte while mBufBegin is positive, so the loop
				// always ends.
				byte[] paraBuf = readParagraphBack((int) mBufBegin);
				mBufBegin -= paraBuf.length;
				try {
					strParagraph = new String(paraBuf, mCharsetName);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "pageUp->转换编码失败", e);
				}
				if (strParagraph.length() < CHAPTER_LENGTH && isChapter(strParagraph.trim())) {
					// mBufEnd is set to the heading start, so the PAGE_DOWN read begins with the
					// heading.
					mBufEnd = mBufBegin;
					mLines.clear();
					mNowPageLine = mPageLineCount;
					mLines = readPage(ConstantUtil.PAGE_DOWN);
					// mLines is already filled, so onDraw only paints it.
					onDraw(c, ConstantUtil.PAGE_DOWN);
					return;
				}
			}
			// 前面没有章节标题，从文件开头绘制
			setBufBegin(mBufBegin, c);
		}
		else {
			double pro = getProgress();
			if (getProgress() > 1.0) {
				pro = pro - 1.0;
			}
			else {
				pro = 0.0;
			}
			setProgress(pro, c);
		}
	}

	/**
	 * 下一章
	 * @param c 
	 */
	public void nextChapter(Canvas c) {
		if (mChapterTitle != null || mLastChapterTitle != null) {
			mIsChapterTop = false;
			// Reads pages without drawing until one opens with a heading or the end of file is
			// reached, then draws that page.
			while (!mIsChapterTop) {
				mLines.clear();
				mLines = readPage(ConstantUtil.PAGE_DOWN);
				if (mBufEnd == mTxtTotalLength) {
					break;
				}
			}
			onDraw(c, ConstantUtil.PAGE_DOWN);
		}
		else {
			double pro = getProgress();
			// Without titles, progress rises one point and is capped at 100: 98.5 gives 99.5, and
			// 99.2 gives 100.
			if (getProgress() < 99.0) {
				pro = pro + 1.0;
			}
			else {
				pro = 100.0;
			}
			setProgress(pro, c);
		}
	}

	/**
	 * 是否为章节
	 * 
	 * @return
	 */
	private boolean isChapter(String text) {
		boolean result = false;
		for (Pattern pattern : mChapterPatterns) {
			if (pattern.matcher(text).matches()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Walks back paragraph by paragraph from mBufBegin, wrapping each paragraph just as readPage
	 * does to count lines, until mLastPageLine lines are passed; it leaves mBufBegin and mBufEnd
	 * at the new start for readPage.
	 */
	protected void pageUp() {
		if (mBufBegin < 0) {
			mBufEnd = 0;
			mBufBegin = 0;
			return;
		}
		else {
			String strParagraph = "";
			int lineCount = 0;
			int nLastPageLine = 0;
			while (lineCount < mLastPageLine && mBufBegin > 0) {
				byte[] paraBuf = readParagraphBack((int) mBufBegin);
				mBufBegin -= paraBuf.length;
				try {
					strParagraph = new String(paraBuf, mCharsetName);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "pageUp->转换编码失败", e);
				}
				// A blank line counts as one row.
				if(strParagraph.equals("\r\n") || strParagraph.equals("\n")){
					lineCount++;
					// When the page opens a chapter, each full budget of lines counts as one page
					// in nLastPageLine and the count restarts, so the walk goes on back to the
					// previous heading.
					if((lineCount == mLastPageLine) && mIsChapterTop){
						nLastPageLine ++;
						lineCount = 0;
					}
					continue;
				}
				boolean isChapter = false;
				if (strParagraph.length() < CHAPTER_LENGTH && isChapter(strParagraph.trim())) {
					lineCount++;
					if (lineCount == mLastPageLine && mIsChapterTop) {
						nLastPageLine++;
						lineCount = 0;
					}
					isChapter = true;
					if (mIsChapterTop) {
						mChapterTitle = strParagraph;
					}
				}
				else {
					// 与readPage一致：文件开头的段落不缩进
					if (strParagraph.length() > 0 && mBufBegin != 0) {
						strParagraph = PARAGRAPH_SPACE + strParagraph;
					}
				}
				Vector<String> strLines = new Vector<String>();
				int showLine = 0;
				while (strParagraph.length() > 0) {
					lineCount ++;
					int nSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
					strLines.add(strParagraph.substring(0, nSize));
					strParagraph = strParagraph.substring(nSize);
					// If the budget runs out inside a paragraph, showLine holds how many of its
					// wrapped lines belong to the page; with 5 wrapped lines and 2 lines of budget
					// left it is 2, and the first 3 lines are skipped.
					if (lineCount == mLastPageLine) {
						if (mIsChapterTop) {
							nLastPageLine++;
							lineCount = 0;
						}
						else {
							if(strParagraph.length() > 0){
								showLine = strLines.size();
							}
						}
					}
				}
				if(showLine != 0){
					String str = "";
					for (int i = 0; i < strLines.size() - showLine; i++) {
						str += strLines.get(i);
					}
					try {
						// The added indent is dropped before counting bytes, except where none was
						// added: at a heading or at the file start.
						str = isChapter || mBufBegin == 0 ? str : str.substring(PARAGRAPH_SPACE.length());//去掉段首加上的缩进
						mBufBegin += str.getBytes(mCharsetName).length;
						mBufEnd = mBufBegin;
						return;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// A heading ends the walk; on a chapter-opening page, pageCount pages are read
				// forward from it without drawing, so mBufBegin lands on the last page of the
				// previous chapter.
				if (isChapter) {
					if (mIsChapterTop) {
						mBufEnd = mBufBegin;
						int pageCount = nLastPageLine;
						if (lineCount == 0) {
							pageCount--;
						}
						for (int i = 0; i < pageCount; i++) {
							readPage(ConstantUtil.PAGE_DOWN);
						}
						mBufBegin = mBufEnd;
					}
					break;
				}
			}

			// When no heading was met, the window collapses to the new start for readPage.
			mBufEnd = mBufBegin;
			return;
		}
	}

	/**
	 * Example: 500 of 2000 bytes gives 25.0. An empty file gives 0.
	 */
	public double getProgress() {
		if (mTxtTotalLength == 0) {
			return 0;
		}
		return (double) mBufBegin / (double) mTxtTotalLength * 100.0;
	}

	public void setProgress(double progress, Canvas c) {
		mChapterTitle = null;
		// The cast truncates, so 33.3 on 1000 bytes gives byte 333; the title stays empty until a
		// page starts at a heading.
		mBufBegin = (long) (mTxtTotalLength * progress / 100);
		mBufEnd = mBufBegin;
		mLines.clear();
		onDraw(c, ConstantUtil.PAGE_DOWN);
	}
	
	/**
	 * Jumps to an absolute offset, such as one stored by getChapters, and draws the page that
	 * starts there.
	 */
	public void setBufBegin(long begin, Canvas c){
		mBufBegin = begin;
		mBufEnd = mBufBegin;
		mLines.clear();
		onDraw(c, ConstantUtil.PAGE_DOWN);
	}

	/**
	 * Returns the paragraph that ends at nFromPos, skipping a line feed that sits right at the
	 * end; with "ab\ncd\n" and nFromPos 6 it skips byte 5, stops at byte 2 and returns "cd\n".
	 */
	protected byte[] readParagraphBack(int nFromPos) {
		int nEnd = nFromPos;
		int i;
		byte b0, b1;
		// UTF-16 line feeds take two bytes, 0A 00 in LE and 00 0A in BE, and the scan steps back
		// one byte at a time.
		if (mCharsetName.equals("UTF-16LE")) {
			i = nEnd - 2;
			while (i > 0) {
				b0 = mMappedByteBuffer.get(i);
				b1 = mMappedByteBuffer.get(i + 1);
				if (b0 == 0x0a && b1 == 0x00 && i != nEnd - 2) {
					i += 2;
					break;
				}
				i--;
			}

		}
		else if (mCharsetName.equals("UTF-16BE")) {
			i = nEnd - 2;
			while (i > 0) {
				b0 = mMappedByteBuffer.get(i);
				b1 = mMappedByteBuffer.get(i + 1);
				if (b0 == 0x00 && b1 == 0x0a && i != nEnd - 2) {
					i += 2;
					break;
				}
				i--;
			}
		}
		else {
			i = nEnd - 1;
			while (i > 0) {
				b0 = mMappedByteBuffer.get(i);
				if (b0 == 0x0a && i != nEnd - 1) { //“\n”不处于末尾  
					i++;
					break;
				}
				i--;
			}
		}
		// i drops below zero only for very small nFromPos, and clamping keeps the copy inside the
		// buffer.
		if (i < 0)
			i = 0;
		int nParaSize = nEnd - i;
		int j;
		byte[] buf = new byte[nParaSize];
		for (j = 0; j < nParaSize; j++) {
			buf[j] = mMappedByteBuffer.get(i + j);
		}
		return buf;
	}

	/**
	 * Returns the bytes from nFromPos up to and including the next line feed, or up to the end of
	 * the file; a start at or past the end gives an empty array, and only a negative start gives
	 * null.
	 */
	private byte[] readParagraphForward(long nFromPos) {
		long nStart = nFromPos;
		if (nStart < 0) {
			return null;
		}
		long i = nStart;
		byte b0, b1;
		// 根据编码格式判断换行
		if (mCharsetName.equals("UTF-16LE")) {
			while (i < mTxtTotalLength - 1) {
				b0 = mMappedByteBuffer.get((int) i++);
				b1 = mMappedByteBuffer.get((int) i++);
				if (b0 == 0x0a && b1 == 0x00) {
					break;
				}
			}
		}
		else if (mCharsetName.equals("UTF-16BE")) {
			while (i < mTxtTotalLength - 1) {
				b0 = mMappedByteBuffer.get((int) i++);
				b1 = mMappedByteBuffer.get((int) i++);
				if (b0 == 0x00 && b1 == 0x0a) {
					break;
				}
			}
		}
		else {
			while (i < mTxtTotalLength) {
				b0 = mMappedByteBuffer.get((int) i++);
				if (b0 == 0x0a) {
					break;
				}
			}
		}
		int nParaSize = (int) (i - nStart);
		byte[] buf = new byte[nParaSize];
		for (i = 0; i < nParaSize; i++) {
			buf[(int) i] = mMappedByteBuffer.get((int) (nFromPos + i));
		}
		return buf;
	}

	public long getBufBegin() {
		return mBufBegin;
	}

	/**
	 * True once the last page read reached the end of the file.
	 */
	public boolean isOver() {
		if (mBufEnd == mTxtTotalLength) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Feeds the file to UniversalDetector in 4096-byte chunks until it is sure or the file ends,
	 * falls back to GB2312 when there is no verdict, and returns null for a missing file or a
	 * failed read.
	 */
	public static String getFileIncode(File file) {
		if (!file.exists()) {
			System.err.println("getFileIncode: file not exists!");
			return null;
		}
		byte[] buf = new byte[4096];
		UniversalDetector detector = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			detector = new UniversalDetector(null);
			int nread;
			while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}
			detector.dataEnd();
			String encoding = detector.getDetectedCharset();
			if (encoding != null) {
				System.out.println("Detected encoding = " + encoding);
			}
			else {
				encoding = "GB2312";
				System.out.println("No encoding detected.");
			}
			detector.reset();
			fis.close();
			return encoding;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
