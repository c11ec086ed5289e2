/*
 * Shows a plain-text book one screen-sized bitmap at a time and turns pages by swipe or by a
 * timer, with a bottom menu for reading settings. Touch events build a sliding overlay that holds
 * a snapshot of the old page while BookPageFactory draws the next or previous page beneath it.
 * pageDeal then animates the overlay off screen or back into place. Menu buttons, the seek bar and
 * the chapter list all redraw through BookPageFactory setters that take a fresh canvas. Progress
 * and settings go to the book content provider and SharedPreferences in onPause and are read back
 * in onCreate.
 */
package com.example.txtreader;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.AnimationListenerAdapter;
import com.example.txtreader.model.BookPageFactory;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.BottomMenuWindow;
import com.example.txtreader.ui.StatusBarCompat;
import com.example.txtreader.util.BookListTableUtil;
import com.example.txtreader.util.ConstantUtil;
import com.example.txtreader.util.FileUtil;
import com.example.txtreader.util.ScreenBrightnessUtil;
import com.example.txtreader.util.SizeUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReadActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, PopupWindow.OnDismissListener {

    /**
     * Shows mCurrentPageBitmap, the page that lies beneath any overlay that is sliding during a
     * page turn.
     */
    private ImageView mReadImageView;
    private Context mContext;
    /**
     * Holds the most recently drawn page. Each page turn and each settings change puts a newly
     * allocated bitmap here instead of redrawing the old one, so the overlay can keep showing the
     * old bitmap while the new page sits underneath.
     */
    private Bitmap mCurrentPageBitmap;
    private BookPageFactory mBookPageFactory;
    private RelativeLayout mRoot;
    private int mScreenWidth;
    /**
     * The down and move coordinates of the current gesture. Their difference mMoveX - mDownX is
     * used directly as the overlay's x offset and as the swipe distance in pageDeal.
     */
    private float mMoveX;
    private float mDownX;
    private float mMoveY;
    private float mDownY;
    /**
     * Time of ACTION_DOWN in wall-clock milliseconds. pageDeal treats a gesture that ends within
     * 200 ms of it as a flick and completes the turn regardless of distance.
     */
    private long mDownTime;
    /**
     * Set once a move gesture has opened the bottom menu, so the matching ACTION_UP only clears
     * this flag and does not also try to finish a page turn.
     */
    private boolean misPopMenu;
    /**
     * Half-width in pixels (20dp) of the central strip where a near-stationary touch opens the
     * menu.
     */
    private int mMiddleSpace;
    private BottomMenuWindow mBottomMenuWindow;
    /**
     * Tells pageDeal's animation end handler how to undo a cancelled turn: -1 redraws backward
     * after a cancelled forward drag, -2 redraws forward after a cancelled backward drag, and 0
     * keeps the page that is already drawn.
     */
    private int mFlag = 0;
    private SharedPreferences mSpref;
    private int mBrightness;
    private TextView mProgressDisplay;

    /**
     * Auto-paging interval in whole seconds. The time buttons keep it at 2 or more, and
     * startAutoPage multiplies it by 1000 for the timer.
     */
    private int mAutoPageTime;

    /**
     * One-shot timer that hides mProgressDisplay after 3 s. newProgressTimer replaces it so
     * repeated taps extend the window.
     */
    private Timer mProgressTimer;
    private Timer mTimer;

    private Timer mReadAlertTimer;
    private PowerManager.WakeLock mWakeLock;
    private BatteryBroadcastReceiver mBatteryBroadcastReceiver;
    private RecyclerView mChapterList;
    /**
     * Message codes sent from Timer threads to mHandler, so view work runs on the thread that
     * created the activity and not on a timer thread.
     */
    private static final int READ_ALERT = 2;
    private static final int PROGRESS_DISPLAY = 1;
    private static final int PAGE_DOWN = 0;
    private TxtInfo mTxtInfo;
    private ContentResolver mContentResolver;
    /**
     * Snapshot of the page being turned away from. A non-null value makes pageForward and
     * pageBackward skip creating another overlay.
     */
    private Bitmap mTopBitmap;
    /**
     * Overlay that holds mTopBitmap and slides over mReadImageView. While it is non-null a turn is
     * in progress. Its tag (PAGE_DOWN or PAGE_UP) records the direction that ACTION_MOVE must keep
     * following.
     */
    private LinearLayout mTopLinearLayout;
    /**
     * Chapter entries parsed from the stored book_chapters string. Index 0 is the title and index
     * 1 is a decimal character offset that ChapterAdapter passes to changeReadBufBegin.
     */
    private List<String[]> mChapters;

    /**
     * Dispatches timer events: turns a page automatically, hides the value overlay, or ends
     * keep-screen-on and shows the rest hint after the reading alert fires.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == PAGE_DOWN) {
                autoPage();
            } else if (msg.what == PROGRESS_DISPLAY) {
                mProgressDisplay.setVisibility(View.GONE);
                // The progress timer is one-shot, so cancelling it here only frees its thread. A
                // later newProgressTimer creates a new one.
                mProgressTimer.cancel();
            } else if (msg.what == READ_ALERT) {
                quitKeepScreenOn();
                Snackbar.make(getWindow().getDecorView(), R.string.you_need_rest_hint, Snackbar.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Whether timed paging is active. It is saved in onPause and restored in onCreate, and it is
     * only set true through the auto_page_yes button.
     */
    private boolean mIsAutoPage;
    private String mTypefacePath;
    private double mProgress = 0;
    /**
     * Set just before the code moves the seek bar itself, so the next onProgressChanged only
     * clears the flag instead of applying the value a second time.
     */
    private boolean mSeekBarTypeSwitch = false;
    /**
     * False while a page-turn animation runs. onTouch ignores moves and releases until it is true
     * again, so two overlays cannot be animating at once.
     */
    private boolean mAnimationEnd = true;
    /**
     * True until the first onResume has run. It stops onResume from starting a second auto-page
     * timer after onCreate, and it stops onProgressChanged from reacting to the seek bar being set
     * during onCreate.
     */
    private boolean mFirsttime = true;


    /**
     * One timed page turn. It snapshots the current page, draws the next page beneath, and slides
     * the snapshot one screen width left in 200 ms. At the end it removes the overlay and stops
     * auto paging if the factory reports the end of the book.
     */
    private void autoPage() {
        mAnimationEnd = false;
        mTopBitmap = Bitmap.createBitmap(mCurrentPageBitmap);
        mCurrentPageBitmap = getForwardBitmap();
        mReadImageView.setImageBitmap(mCurrentPageBitmap);

        mTopLinearLayout = new LinearLayout(this);
        ImageView imageView = new ImageView(mContext);
        imageView.setImageBitmap(mTopBitmap);
        mTopLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams lm = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTopLinearLayout.addView(imageView, lm);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mRoot.addView(mTopLinearLayout, layoutParams);
        // Moves from x = 0 to x = -mScreenWidth, so the old page leaves fully to the left and
        // uncovers the page drawn at the previous step.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, -mScreenWidth, 0, 0);
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The overlay must leave mRoot even when the book is not over, or overlays from
                // successive timer ticks would pile up.
                mRoot.removeView(mTopLinearLayout);
                if (mBookPageFactory.isOver()) {
                    cancelAutoPage();
                    mTopBitmap = null;
                    if (mTopLinearLayout != null) {
                        mTopLinearLayout.removeAllViews();
                        mTopLinearLayout = null;
                    }

                }
                // Lets touch handling resume. ACTION_DOWN also clears any overlay this method
                // leaves behind.
                mAnimationEnd = true;

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mTopLinearLayout.startAnimation(translateAnimation);
    }

    /**
     * Restores saved display settings into a new BookPageFactory, resolves which book to show,
     * opens it at the stored progress and draws the first page. A file opened from another app
     * through ACTION_VIEW is added to the book table when its path is not yet there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_read);
        StatusBarCompat.compat(this, getResources().getColor(R.color.colorPrimary));
        mContext = this;
        mScreenWidth = SizeUtil.getScreenWidth(this);
        mMiddleSpace = SizeUtil.dip2px(this, 20);
        mSpref = getSharedPreferences("reader_settings", MODE_PRIVATE);
        // With no saved value, the current system brightness is used, so the first open keeps the
        // screen as it was.
        mBrightness = mSpref.getInt("reader_settings_brightness", ScreenBrightnessUtil.getScreenBrightness(this));
        ScreenBrightnessUtil.setBrightness(this, mBrightness);
        int textSize = mSpref.getInt("reader_settings_textsize", SizeUtil.dip2px(this, ConstantUtil.TEXT_DEFAULT_DP_SIZE));
        int textColor = mSpref.getInt("reader_settings_textcolor", ConstantUtil.TEXT_DEFAULT_COLOR);
        int bgColor = mSpref.getInt("reader_settings_bgcolor", ConstantUtil.BG_DEFAULT_COLOR);
        int lineSpace = mSpref.getInt("reader_settings_linespace", ConstantUtil.TEXT_DEFAULT_LINE_SPACE);
        mIsAutoPage = mSpref.getBoolean("reader_settings_autopage", false);
        mAutoPageTime = mSpref.getInt("reader_settings_autopage_time", ConstantUtil.DEFAULT_AUTOPAGE_TIME);
        mTypefacePath = mSpref.getString("reader_settings_typeface", null);
        // The factory paginates for the full screen size. All later drawing goes through this
        // instance.
        mBookPageFactory = new BookPageFactory(mScreenWidth, SizeUtil.getScreenHeight(this));
        mBookPageFactory.setTextColor(textColor);
        mBookPageFactory.setTextSize(textSize);
        mBookPageFactory.setBgColor(bgColor);
        mBookPageFactory.setLineSpace(lineSpace);
        // A saved typeface path is used only if the file still exists. Otherwise the factory keeps
        // its default typeface.
        if (mTypefacePath != null) {
            File file = new File(mTypefacePath);
            if (file.exists()) {
                mBookPageFactory.setTypeface(Typeface.createFromFile(mTypefacePath));
            }
        }
        mBottomMenuWindow = new BottomMenuWindow(this, this, this);
        // When auto paging was left on, it starts here. onResume skips its own start on this first
        // pass because mFirsttime is still true.
        if (mIsAutoPage) {
            startAutoPage();
            mBottomMenuWindow.mAutoPage.setBackgroundResource(R.drawable.menu_button_selected_bg);
            mBottomMenuWindow.mAutoPageYes.setVisibility(View.VISIBLE);
        } else {
            // While auto paging is off, the interval buttons cannot be pressed. The auto_page
            // toggle in onClick enables them again.
            mBottomMenuWindow.mAutoPageTimeMinus.setClickable(false);
            mBottomMenuWindow.mAutoPageTimePlus.setClickable(false);
            mBottomMenuWindow.mAutoPageTimeMinus.setLongClickable(false);
            mBottomMenuWindow.mAutoPageTimePlus.setLongClickable(false);
        }
        mBottomMenuWindow.mAutoPageTime.setText(mAutoPageTime + "s");
        mReadImageView = (ImageView) findViewById(R.id.read_imgview);
        mRoot = (RelativeLayout) findViewById(R.id.root);
        mRoot.setBackgroundColor(bgColor);
        mProgressDisplay = (TextView) findViewById(R.id.progress_display);
        mContentResolver = getContentResolver();
        // A file handed over by another app arrives as a URI whose path is used as the key for the
        // book table.
        if (getIntent().getAction() == Intent.ACTION_VIEW) {
            Uri uri = getIntent().getData();
            String path = uri.getPath();
            final File file = new File(path);
            mTxtInfo = new TxtInfo();
            mTxtInfo.setPath(path);
            // Looks for an existing row with this exact path. If one is found, its stored title,
            // summary, chapters, progress and chapter title are reused.
            Cursor query = mContentResolver.query(TxtReaderContentProvider.BookListTable.CONTENT_URI, new String[]{"book_name", "book_summary", "book_chapters", "book_progress", "current_chapter_title"}, "book_path = ?", new String[]{path}, null);
            if (query.moveToNext()) {
                mTxtInfo.setTitle(query.getString(0));
                mTxtInfo.setSummary(query.getString(1));
                mTxtInfo.setChapters(query.getString(2));
                mTxtInfo.setProgress(query.getDouble(3));
                mTxtInfo.setCurrentChapterTitle(query.getString(4));
            } else {
                // Drops the last four characters as the extension, so "novel.txt" becomes "novel".
                // Math.max keeps the end index at 0 for names shorter than four characters.
                mTxtInfo.setTitle(file.getName().substring(0, Math.max(0, file.getName().length() - 4)));
                mTxtInfo.setLength(file.length());
                mTxtInfo.setSummary(FileUtil.getTxtFileSummary(file));
                BookListTableUtil.addBook2Table(mTxtInfo, mContentResolver);
                // Scanning the whole file for chapters can be slow, so it runs on a worker thread
                // and only updates the new row afterwards. The chapter list reads that column when
                // first opened.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A separate small factory is used so the scan does not disturb the
                            // page state of the visible mBookPageFactory. Only its chapter string
                            // is kept.
                            BookPageFactory bookPageFactory = new BookPageFactory(200, 200);
                            String chapters = bookPageFactory.openTxtFile(mTxtInfo.getPath(), 0L).getChapters();
                            // An empty result is not written, so the row keeps its previous
                            // book_chapters value and the chapters button reports that there are
                            // none.
                            if (!chapters.equals("")) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("book_chapters", chapters);
                                mContentResolver.update(TxtReaderContentProvider.BookListTable.CONTENT_URI, contentValues, "book_path = ?", new String[]{mTxtInfo.getPath()});
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            query.close();
            // Records that a book was opened from outside the app, in the preferences file that
            // main_top_pref names.
            SharedPreferences mainSpref = getSharedPreferences("main_top_pref", MODE_PRIVATE);
            mainSpref.edit().putBoolean("open_book_outside", true).commit();

        } else {
            // Opened from inside the app, the TxtInfo comes as a serializable extra. It may be
            // null, in which case nothing is drawn and no battery receiver is registered here.
            mTxtInfo = (TxtInfo) getIntent().getSerializableExtra("txt_info");
        }
        // Bitmap for the first page, the same size as the factory's page area.
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        if (mTxtInfo != null) {
            try {
                // Progress is read again from the table, so a value saved by an earlier onPause
                // takes priority over the progress carried in the intent.
                Cursor cursor = mContentResolver.query(TxtReaderContentProvider.BookListTable.CONTENT_URI, new String[]{"book_progress"}, " book_path =?", new String[]{mTxtInfo.getPath()}, null);
                if (cursor.moveToNext()) {
                    mProgress = cursor.getDouble(0);
                }
                cursor.close();
                // Opens the file at the saved progress and draws the page at that position. Any
                // failure is only logged, and the activity stays open showing an empty page.
                mBookPageFactory.openTxtFile(mTxtInfo.getPath(), mProgress);
                mBookPageFactory.mChapterTitle = mTxtInfo.getCurrentChapterTitle();
                mBookPageFactory.drawForwardBitmap(canvas);
                mReadImageView.setImageBitmap(mCurrentPageBitmap);

                // Battery level changes redraw the page so its battery indicator stays current.
                // onPause unregisters this receiver.
                mBatteryBroadcastReceiver = new BatteryBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(mBatteryBroadcastReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Puts the seek bar at the saved progress. onProgressChanged ignores this call because
        // mFirsttime is still true.
        mBottomMenuWindow.mSeekBar.setProgress((int) mProgress);
        mRoot.setOnTouchListener(this);
        mBottomMenuWindow.setOnDismissListener(this);
        mFirsttime = true;
        mChapterList = (RecyclerView) findViewById(R.id.chapters_list);
        // The usage hint is shown only on the first ever read. The flag is then cleared, and the
        // action button just dismisses the snackbar.
        if (mSpref.getBoolean("if_first_time_read", true)) {
            Snackbar.make(mRoot, R.string.first_read_hint, Snackbar.LENGTH_LONG).setDuration(20000).setAction(R.string.know_it, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            }).show();
            mSpref.edit().putBoolean("if_first_time_read", false).commit();

        }
    }


    /**
     * Draws the previous page into a fresh screen-sized bitmap and returns it. The caller decides
     * whether it replaces mCurrentPageBitmap.
     */
    private Bitmap getBackwardBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(SizeUtil.getScreenWidth(mContext), SizeUtil.getScreenHeight(mContext), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mBookPageFactory.drawBackwardBitmap(canvas);
        return bitmap;
    }

    /**
     * Draws the next page into a fresh screen-sized bitmap, the mirror of getBackwardBitmap.
     */
    private Bitmap getForwardBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(SizeUtil.getScreenWidth(mContext), SizeUtil.getScreenHeight(mContext), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mBookPageFactory.drawForwardBitmap(canvas);
        return bitmap;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Saves reading position and settings whenever the activity leaves the foreground. Progress
     * and the current chapter title go to the row matched by book_path. Display settings go to
     * reader_settings, so onCreate can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mTxtInfo!=null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("book_progress", mBookPageFactory.getProgress());
            contentValues.put("current_chapter_title", mBookPageFactory.mChapterTitle);
            mContentResolver.update(TxtReaderContentProvider.BookListTable.CONTENT_URI, contentValues, " book_path =?", new String[]{mTxtInfo.getPath()});
        }
        // Auto paging stops while in the background. mIsAutoPage stays true, so onResume restarts
        // it.
        if (mIsAutoPage) {
            cancelAutoPage();
        }
        // Values are read back from the factory rather than from local variables, because menu
        // changes are applied straight to the factory.
        SharedPreferences.Editor edit = mSpref.edit();
        edit.putInt("reader_settings_textcolor", mBookPageFactory.getTextColor());
        edit.putInt("reader_settings_textsize", mBookPageFactory.getTextSize());
        edit.putInt("reader_settings_linespace", mBookPageFactory.getLineSpace());
        edit.putInt("reader_settings_brightness", mBrightness);
        edit.putInt("reader_settings_bgcolor", mBookPageFactory.getBgColor());
        edit.putInt("reader_settings_autopage_time", mAutoPageTime);
        edit.putBoolean("reader_settings_autopage", mIsAutoPage);
        edit.putString("reader_settings_typeface", mTypefacePath);
        edit.commit();
        // Registered again in onResume, so each resume pairs with this pause.
        if (mBatteryBroadcastReceiver != null) {
            unregisterReceiver(mBatteryBroadcastReceiver);
        }

    }

    /**
     * Stops page and rest-alert timers and releases keep-screen-on. Both timers must already
     * exist, meaning startAutoPage has run, since they are used without null checks.
     */
    private void cancelAutoPage() {
        mTimer.cancel();
        quitKeepScreenOn();
        mReadAlertTimer.cancel();
    }

    /**
     * Restarts auto paging after a pause, except on the first resume right after onCreate, which
     * has already started it. It registers the battery receiver each time to pair with onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mIsAutoPage && !mFirsttime) {
            startAutoPage();
        }
        if (mFirsttime) {
            mFirsttime = false;
        }
        if (mBatteryBroadcastReceiver == null)
            mBatteryBroadcastReceiver = new BatteryBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryBroadcastReceiver, intentFilter);
    }

    /**
     * Starts timed paging. It uses a repeating timer with the interval as both the first delay and
     * the period, so with 5 s the first turn comes at 5000 ms and then every 5000 ms. It keeps the
     * screen on and arms a one-shot rest alert. Each call creates new timers, so callers cancel
     * the old ones first.
     */
    private void startAutoPage() {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(PAGE_DOWN);
            }
        }, mAutoPageTime * 1000, mAutoPageTime * 1000);
        // Keeps the display awake while pages turn by themselves. quitKeepScreenOn clears this
        // when paging stops or the rest alert fires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // remind the reader to rest after 30 minutes of auto paging
        mReadAlertTimer = new Timer();
        mReadAlertTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(READ_ALERT);
            }
        }, 1800000L);
    }


    /**
     * Returns the book with its progress to the caller as the activity result before closing.
     * Without a book it simply falls through to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (mTxtInfo != null) {
            BigDecimal bigDecimal = new BigDecimal(mBookPageFactory.getProgress());
            // Progress is rounded to two decimals, so 37.4261 becomes 37.43.
            mTxtInfo.setProgress(bigDecimal.setScale(2, RoundingMode.HALF_DOWN).doubleValue());
            Intent intent = new Intent();
            intent.putExtra("txt_info", mTxtInfo);
            setResult(RESULT_OK, intent);
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Turns touches on the page into menu opening or page turns. ACTION_DOWN records the start and
     * clears any leftover overlay. ACTION_MOVE either opens the menu, starts a turn in the swipe
     * direction, or drags the overlay already in place. ACTION_UP hands the result to pageDeal.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch while the chapter list is visible slides it 400 px to the left and hides it,
        // and the touch still goes on to the handling below.
        if (mChapterList.getVisibility() == View.VISIBLE) {
            TranslateAnimation translateAnimation = new TranslateAnimation(0, -400, 0, 0);
            translateAnimation.setDuration(200);
            mChapterList.startAnimation(translateAnimation);
            mChapterList.setVisibility(View.GONE);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDownTime = System.currentTimeMillis();
                // A new gesture drops any overlay left over from an earlier turn, so pageForward
                // and pageBackward can create a new one.
                if (mTopBitmap != null) {
                    mTopBitmap = null;
                }
                if (mTopLinearLayout != null) {
                    mRoot.removeView(mTopLinearLayout);
                    mTopLinearLayout = null;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases during an animation are ignored. A release that ends a menu-opening
                // gesture only resets the flag. A turn finishes only if an overlay exists and the
                // finger actually moved.
                if (mAnimationEnd) {
                    if (misPopMenu) misPopMenu = false;
                    else if (mTopLinearLayout != null && mDownX - mMoveX != 0) {
                        pageDeal();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveX = event.getX();
                mMoveY = event.getY();
                if (mAnimationEnd && !misPopMenu) {
                    // Assigns and tests in one step. Once the menu check passes, later moves in
                    // this gesture skip all paging because misPopMenu is true.
                    if (misPopMenu = isPopMenu()) {
                        if (!mBottomMenuWindow.isShowing()) {
                            mBottomMenuWindow.showAtLocation(getWindow().getDecorView(),
                                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            quitFullScreen();
                            // Timed paging pauses while the menu is open. onDismiss restarts it.
                            if (mIsAutoPage) cancelAutoPage();
                        }

                    } else if (mTopLinearLayout == null) {
                        // A new turn needs more than 1dp of horizontal travel: leftward moves
                        // forward, unless the book is over, and rightward moves backward.
                        if (mMoveX - mDownX < -SizeUtil.dip2px(this, 1) && !mBookPageFactory.isOver()) {
                            pageForward();
                        } else if (mMoveX - mDownX > SizeUtil.dip2px(this, 1)) {
                            pageBackward();
                        }

                    } else {
                        // An ongoing turn keeps its first direction. If the finger crosses back
                        // past its start, mMoveX is pinned 1.1dp to the forward side, so the
                        // overlay stays just off origin and is not pulled the wrong way.
                        int direction = (int) mTopLinearLayout.getTag();
                        if (direction == ConstantUtil.PAGE_DOWN) {
                            if (mMoveX - mDownX > SizeUtil.dip2px(this, 1)) {
                                mMoveX = mDownX - SizeUtil.dip2px(this, 1.1f);
                            }
                            pageForward();
                        } else if (direction == ConstantUtil.PAGE_UP) {
                            if (mMoveX - mDownX < -SizeUtil.dip2px(this, 1)) {
                                mMoveX = mDownX + SizeUtil.dip2px(this, 1.1f);
                            }
                            pageBackward();
                        }
                    }
                }
                break;
        }
        // Returns false, so the root view's own touch handling still runs after this listener.
        return false;
    }

    /**
     * Every move opens the menu while auto paging is on. Otherwise the menu opens only for a
     * near-tap: both down and current x within mMiddleSpace of the screen centre, and less than
     * 3dp of movement on each axis.
     */
    private boolean isPopMenu() {
        return mIsAutoPage || mDownX > mScreenWidth / 2 - mMiddleSpace && mDownX < mScreenWidth / 2 + mMiddleSpace
                && mMoveX > mScreenWidth / 2 - mMiddleSpace && mMoveX < mScreenWidth / 2 + mMiddleSpace
                && Math.abs(mDownX - mMoveX) < SizeUtil.dip2px(this, 3)
                && Math.abs(mMoveY - mDownY) < SizeUtil.dip2px(this, 3);
    }

    /**
     * Removes the fullscreen flag so the status bar shows while the bottom menu is open. onDismiss
     * sets it again.
     */
    private void quitFullScreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Drops keep-screen-on so the device may sleep again once auto paging stops or the rest alert
     * fires.
     */
    private void quitKeepScreenOn() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    /**
     * Starts a backward turn once. It snapshots the current page into a PAGE_UP overlay and draws
     * the previous page beneath it, but only if the page does not start at offset 0. On every call
     * it moves the overlay to follow the finger.
     */
    private void pageBackward() {
        if (mBookPageFactory.getBufBegin() != 0 && mTopBitmap == null) {
            mTopBitmap = Bitmap.createBitmap(mCurrentPageBitmap);
            mCurrentPageBitmap = getBackwardBitmap();
            mReadImageView.setImageBitmap(mCurrentPageBitmap);
            mTopLinearLayout = new LinearLayout(this);
            ImageView imageView = new ImageView(mContext);
            imageView.setImageBitmap(mTopBitmap);
            mTopLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams lm = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mTopLinearLayout.addView(imageView, lm);
            mTopLinearLayout.setTag(ConstantUtil.PAGE_UP);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mRoot.addView(mTopLinearLayout, layoutParams);
        }
        // Offsets the overlay by the drag distance. A drag of 150 px to the right gives x = 150,
        // uncovering the previous page on the left.
        if (mTopLinearLayout != null) {
            mTopLinearLayout.setX(mMoveX - mDownX);
        }

    }

    /**
     * Forward counterpart of pageBackward. It creates a PAGE_DOWN overlay holding the current page
     * over the next page, then follows the finger. The end-of-book check is made by the caller in
     * onTouch.
     */
    private void pageForward() {
        if (mTopBitmap == null) {
            mTopBitmap = Bitmap.createBitmap(mCurrentPageBitmap);
            mCurrentPageBitmap = getForwardBitmap();
            mReadImageView.setImageBitmap(mCurrentPageBitmap);
            mTopLinearLayout = new LinearLayout(this);
            ImageView imageView = new ImageView(mContext);
            imageView.setImageBitmap(mTopBitmap);
            mTopLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            ViewGroup.LayoutParams lm = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mTopLinearLayout.addView(imageView, lm);
            mTopLinearLayout.setTag(ConstantUtil.PAGE_DOWN);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mRoot.addView(mTopLinearLayout, layoutParams);
        }
        if (mTopLinearLayout != null) {
            mTopLinearLayout.setX(mMoveX - mDownX);
        }
    }

    /**
     * Finishes a dragged turn on release. A flick or a long enough drag completes it, and a short
     * drag snaps it back. Completing slides the overlay off screen, while snapping back returns it
     * to x = 0 and sets mFlag so the page underneath is redrawn in the other direction, restoring
     * the page the reader started on.
     */
    private void pageDeal() {
        TranslateAnimation translateAnimation = null;
        // A positive difference is a rightward swipe, which is a backward turn.
        if (mMoveX - mDownX > 0) {
            // A release within 200 ms counts as a flick and completes the turn over a fixed 200
            // ms. A zero screen width also takes this path, which keeps the divisions below from
            // using it.
            if (System.currentTimeMillis() - mDownTime < 200 || mScreenWidth == 0) {
                translateAnimation = new TranslateAnimation(0, mScreenWidth, 0, 0);
                translateAnimation.setDuration(200);

            } else {

                // Less than a third of the width cancels the turn. The animation goes back by the
                // dragged distance, and its duration scales with that distance relative to half
                // the screen.
                if (mMoveX - mDownX < mScreenWidth / 3) {
                    translateAnimation = new TranslateAnimation(0, mDownX - mMoveX, 0, 0);
                    translateAnimation.setDuration((long) (200f * (mMoveX - mDownX) / (mScreenWidth / 2)));
                    // Cancelling a backward turn needs the forward page drawn again at the end of
                    // the animation.
                    mFlag = -2;
                } else {
                    // Completing moves the overlay the rest of the way to the right edge. For
                    // width 1080 and a 400 px drag, toX = 680 and the duration is 200 * 400 / 540,
                    // about 148 ms.
                    translateAnimation = new TranslateAnimation(0, mScreenWidth - (mMoveX - mDownX), 0, 0);
                    translateAnimation.setDuration((long) (200f * (mMoveX - mDownX) / (mScreenWidth / 2)));
                }
            }
        } else {
            if (System.currentTimeMillis() - mDownTime < 200 || mScreenWidth == 0) {
                translateAnimation = new TranslateAnimation(0, -mScreenWidth, 0, 0);
                translateAnimation.setDuration(200);

            } else {

                // Leftward swipe shorter than a third of the width. The forward turn is cancelled
                // and the overlay returns to origin.
                if (mDownX - mMoveX < mScreenWidth / 3) {
                    translateAnimation = new TranslateAnimation(0, mDownX - mMoveX, 0, 0);
                    translateAnimation.setDuration((long) (200f * (mDownX - mMoveX) / (mScreenWidth / 2)));
                    // Cancelling a forward turn needs the backward page drawn again at the end of
                    // the animation.
                    mFlag = -1;
                } else {
                    // Completes the forward turn. For width 1080 and a 500 px leftward drag, toX =
                    // -1080 + 500 = -580 and the duration is 200 * 580 / 540, about 214 ms.
                    translateAnimation = new TranslateAnimation(0, -mScreenWidth - (mMoveX - mDownX), 0, 0);
                    translateAnimation.setDuration((long) (200f * (mScreenWidth - (mDownX - mMoveX)) / (mScreenWidth / 2)));
                }
            }
        }
        if (translateAnimation != null) {
            // Blocks touch handling until the end callback clears the overlay and sets this back
            // to true.
            mAnimationEnd = false;
            mTopLinearLayout.startAnimation(translateAnimation);
            translateAnimation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Undoes a cancelled turn by drawing in the opposite direction, so
                    // mCurrentPageBitmap shows the original page again.
                    if (mFlag == -1) {
                        mCurrentPageBitmap = getBackwardBitmap();
                        mReadImageView.setImageBitmap(mCurrentPageBitmap);
                    } else if (mFlag == -2) {
                        mCurrentPageBitmap = getForwardBitmap();
                        mReadImageView.setImageBitmap(mCurrentPageBitmap);

                    }
                    // The overlay is removed and cleared in every case, so the next gesture starts
                    // a new turn.
                    mRoot.removeView(mTopLinearLayout);
                    mTopBitmap = null;
                    if (mTopLinearLayout != null) {
                        mTopLinearLayout.removeAllViews();
                        mTopLinearLayout = null;
                    }
                    mFlag = 0;
                    mAnimationEnd = true;
                }
            });
        }
    }


    /**
     * Handles every click from the bottom menu and its swatches. mMinus's tag gives the mode that
     * minus, plus and the seek bar act on. mBottomSelections's tag gives what a swatch click sets.
     * Unmatched ids fall to the default branch as swatch clicks.
     */
    @Override
    public void onClick(View v) {
        // Read before the switch, so mMinus must already carry an int tag even for clicks that do
        // not use it.
        int type = (int) mBottomMenuWindow.mMinus.getTag();
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.minus:
                // Minus steps the selected setting down by one unit and shows the new value in the
                // overlay.
                switch (type) {
                    case ConstantUtil.SEEKBAR_TYPE_READPROGRESS:
                        readLastChapter();
                        // Chapter jumps change progress, so the seek bar is moved with the switch
                        // flag set to keep onProgressChanged from jumping a second time.
                        double readProgress = mBookPageFactory.getProgress();
                        mSeekBarTypeSwitch = true;
                        mBottomMenuWindow.mSeekBar.setProgress((int) readProgress);
                        BigDecimal bigDecimal = new BigDecimal(readProgress);
                        mProgressDisplay.setText(bigDecimal.setScale(2, RoundingMode.HALF_DOWN).toString() + " %");
                        break;
                    case ConstantUtil.SEEKBAR_TYPE_TEXTSIZE:
                        int textSize = mBookPageFactory.getTextSize();
                        // Text size does not go below TEXT_SMALLEST_SIZE. The seek bar value for
                        // text size equals the size itself.
                        if (textSize - 1 >= ConstantUtil.TEXT_SMALLEST_SIZE) {
                            textSize--;
                            mBottomMenuWindow.mSeekBar.setProgress(textSize);
                            changeTextSize(textSize);
                        }
                        mProgressDisplay.setText(textSize + "");
                        break;
                    case ConstantUtil.SEEKBAR_TYPE_LINESPACE:
                        // Line space maps to the seek bar as value * 3, so 10 shows as 30. It
                        // stops at 1.
                        int lineSpace = mBookPageFactory.getLineSpace() - 1;
                        if (lineSpace > 0) {
                            mBottomMenuWindow.mSeekBar.setProgress(lineSpace * 3);
                            changeLineSpace(lineSpace);
                        }
                        mProgressDisplay.setText(lineSpace + "");
                        break;
                    case ConstantUtil.SEEKBAR_TYPE_LIGHT:
                        // Brightness is kept in 0..250 and shown on the seek bar as a percentage,
                        // so 125 becomes 50.
                        if (mBrightness > 0) {
                            mBrightness--;
                            ScreenBrightnessUtil.setBrightness(this, mBrightness);
                            mBottomMenuWindow.mSeekBar.setProgress((int) (mBrightness * 1.0f / 250 * 100));
                        }
                        mProgressDisplay.setText(mBrightness + "");
                        break;
                }
                // Shows the value overlay and restarts its 3 s hide timer, so it stays up while
                // the user keeps tapping.
                if (mProgressDisplay.getVisibility() == View.GONE) {
                    mProgressDisplay.setVisibility(View.VISIBLE);
                }
                newProgressTimer();
                break;
            case R.id.plus:
                switch (type) {
                    case ConstantUtil.SEEKBAR_TYPE_READPROGRESS:
                        readNextChapter();
                        double readProgress = mBookPageFactory.getProgress();
                        BigDecimal bigDecimal = new BigDecimal(readProgress);
                        mSeekBarTypeSwitch = true;
                        mBottomMenuWindow.mSeekBar.setProgress((int) readProgress);
                        mProgressDisplay.setText(bigDecimal.setScale(2, RoundingMode.HALF_DOWN).toString() + " %");
                        break;
                    case ConstantUtil.SEEKBAR_TYPE_TEXTSIZE:
                        int textSize = mBookPageFactory.getTextSize();
                        if (textSize >= ConstantUtil.TEXT_SMALLEST_SIZE) {
                            textSize++;
                            mBottomMenuWindow.mSeekBar.setProgress(textSize);
                            changeTextSize(textSize);
                        }
                        mProgressDisplay.setText(textSize + "");
                        break;
                    case ConstantUtil.SEEKBAR_TYPE_LINESPACE:
                        int lineSpace = mBookPageFactory.getLineSpace() + 1;
                        // The upper limit keeps lineSpace * 3 below 100, so the largest value
                        // reached here is 33.
                        if (lineSpace * 3 < 100) {
                            mBottomMenuWindow.mSeekBar.setProgress(lineSpace * 3);
                            changeLineSpace(lineSpace);
                        }
                        mProgressDisplay.setText(lineSpace + "");
                        break;
                    case ConstantUtil.SEEKBAR_TYPE_LIGHT:
                        // Brightness steps up until 250, matching the floor of 0 in the minus
                        // branch.
                        if (mBrightness < 250) {
                            mBrightness++;
                            ScreenBrightnessUtil.setBrightness(this, mBrightness);
                            mBottomMenuWindow.mSeekBar.setProgress((int) (mBrightness * 1.0f / 250 * 100));
                        }
                        mProgressDisplay.setText(mBrightness + "");
                        break;
                }
                if (mProgressDisplay.getVisibility() == View.GONE) {
                    mProgressDisplay.setVisibility(View.VISIBLE);
                }
                newProgressTimer();
                break;
            // Opens the chapter list with a 400 px slide from the left. On first use it loads and
            // parses the stored chapter string. After that it reuses the adapter built then.
            case R.id.chapters:

                TranslateAnimation translateAnimation = new TranslateAnimation(-400, 0, 0, 0);
                translateAnimation.setDuration(200);
                if (mChapterList.getAdapter() == null) {
                    Cursor cursor = mContentResolver.query(TxtReaderContentProvider.BookListTable.CONTENT_URI, new String[]{"book_chapters"}, "book_path = ? ", new String[]{mTxtInfo.getPath()}, null);
                    String string = "";
                    if (cursor.moveToNext()) {
                        string = cursor.getString(0);
                    }
                    cursor.close();
                    if (string != null && !string.equals("")) {
                        mChapters = new ArrayList<>();
                        List<String> list = new ArrayList<>();
                        // The stored string joins chapters with "~~~~~~", and each chapter splits
                        // on "%%%%%%" into title and offset.
                        String[] strings = string.split("~~~~~~");
                        for (String s : strings) {
                            // Empty pieces, such as after a trailing separator, are skipped so the
                            // adapter never sees a blank entry.
                            if (!s.equals(""))
                                mChapters.add(s.split("%%%%%%"));
                        }

                        mChapterList.setLayoutManager(new LinearLayoutManager(this));
                        mChapterList.setAdapter(new ChapterAdapter());
                        mChapterList.startAnimation(translateAnimation);
                        mChapterList.setVisibility(View.VISIBLE);
                        mBottomMenuWindow.dismiss();
                    } else {
                        Toast.makeText(this, R.string.no_chapter, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The adapter already exists, so the list is shown again without querying the
                    // table.
                    mChapterList.startAnimation(translateAnimation);
                    mChapterList.setVisibility(View.VISIBLE);
                    mBottomMenuWindow.dismiss();
                }
                break;
            // The four mode buttons behave alike. The chosen one is highlighted and the others
            // cleared, mMinus is tagged with the mode, and the seek bar is set to the current
            // value with the switch flag so that setting it applies nothing.
            case R.id.progress:
                mSeekBarTypeSwitch = true;
                mBottomMenuWindow.mTextSize.setBackground(null);
                mBottomMenuWindow.mLight.setBackground(null);
                mBottomMenuWindow.mLineSpace.setBackground(null);
                mBottomMenuWindow.mReadProgress.setBackgroundResource(R.drawable.menu_button_selected_bg);
                mBottomMenuWindow.mSeekBar.setProgress((int) mBookPageFactory.getProgress());
                mBottomMenuWindow.mMinus.setBackgroundResource(R.drawable.menu_progress_low);
                mBottomMenuWindow.mMinus.setTag(ConstantUtil.SEEKBAR_TYPE_READPROGRESS);
                mBottomMenuWindow.mPlus.setBackgroundResource(R.drawable.menu_progress_high);
                break;
            case R.id.textsize:
                mSeekBarTypeSwitch = true;
                mBottomMenuWindow.mLight.setBackground(null);
                mBottomMenuWindow.mLineSpace.setBackground(null);
                mBottomMenuWindow.mReadProgress.setBackground(null);
                mBottomMenuWindow.mTextSize.setBackgroundResource(R.drawable.menu_button_selected_bg);
                mBottomMenuWindow.mMinus.setBackgroundResource(R.drawable.menu_text_low);
                mBottomMenuWindow.mMinus.setTag(ConstantUtil.SEEKBAR_TYPE_TEXTSIZE);
                mBottomMenuWindow.mPlus.setBackgroundResource(R.drawable.menu_text_high);
                mBottomMenuWindow.mSeekBar.setProgress(mBookPageFactory.getTextSize());
                break;
            case R.id.light:
                mSeekBarTypeSwitch = true;
                mBottomMenuWindow.mTextSize.setBackground(null);
                mBottomMenuWindow.mLineSpace.setBackground(null);
                mBottomMenuWindow.mReadProgress.setBackground(null);
                mBottomMenuWindow.mLight.setBackgroundResource(R.drawable.menu_button_selected_bg);
                mBottomMenuWindow.mSeekBar.setProgress((int) (mBrightness * 1.0f / 250 * 100));
                mBottomMenuWindow.mMinus.setTag(ConstantUtil.SEEKBAR_TYPE_LIGHT);
                mBottomMenuWindow.mMinus.setBackgroundResource(R.drawable.menu_light_low);
                mBottomMenuWindow.mPlus.setBackgroundResource(R.drawable.menu_light_high);
                break;
            case R.id.line_space:
                mSeekBarTypeSwitch = true;
                mBottomMenuWindow.mTextSize.setBackground(null);
                mBottomMenuWindow.mLight.setBackground(null);
                mBottomMenuWindow.mReadProgress.setBackground(null);
                mBottomMenuWindow.mLineSpace.setBackgroundResource(R.drawable.menu_button_selected_bg);
                mBottomMenuWindow.mSeekBar.setProgress(mBookPageFactory.getLineSpace() * 3);
                mBottomMenuWindow.mMinus.setBackgroundResource(R.drawable.menu_linespace_low);
                mBottomMenuWindow.mMinus.setTag(ConstantUtil.SEEKBAR_TYPE_LINESPACE);
                mBottomMenuWindow.mPlus.setBackgroundResource(R.drawable.menu_linespace_high);
                break;
            // The three swatch tabs only set mBottomSelections's tag and fill the swatch row. The
            // default branch below applies a chosen swatch.
            case R.id.bg_color:
                mBottomMenuWindow.mBgColor.setBackgroundResource(R.drawable.menu_button_selected_bg);
                mBottomMenuWindow.mTextColor.setBackground(null);
                mBottomMenuWindow.mTypeface.setBackground(null);
                mBottomMenuWindow.mBottomSelections.setTag(ConstantUtil.COLOR_CHOOSE_TYPE_BG);
                mBottomMenuWindow.setBgColors();
                break;
            case R.id.text_color:
                mBottomMenuWindow.mTextColor.setBackgroundResource(R.drawable.menu_button_selected_bg);
                mBottomMenuWindow.mBgColor.setBackground(null);
                mBottomMenuWindow.mTypeface.setBackground(null);
                mBottomMenuWindow.mBottomSelections.setTag(ConstantUtil.COLOR_CHOOSE_TYPE_TEXT);
                mBottomMenuWindow.setTextColors();
                break;
            case R.id.text_typeface:
                mBottomMenuWindow.mTypeface.setBackgroundResource(R.drawable.menu_button_selected_bg);
                mBottomMenuWindow.mBgColor.setBackground(null);
                mBottomMenuWindow.mTextColor.setBackground(null);
                mBottomMenuWindow.mBottomSelections.setTag(ConstantUtil.CHOOSE_TYPEFACE);
                mBottomMenuWindow.setTextTypefaces();
                break;
            case R.id.auto_page:
                // A null background stands for the off state, so the button's look is its toggle
                // state. Turning it on only enables the interval controls; paging starts after
                // auto_page_yes.
                if (mBottomMenuWindow.mAutoPage.getBackground() == null) {
                    mBottomMenuWindow.mAutoPage.setBackgroundResource(R.drawable.menu_button_selected_bg);
                    mBottomMenuWindow.mAutoPageTimeMinus.setClickable(true);
                    mBottomMenuWindow.mAutoPageTimePlus.setClickable(true);
                    mBottomMenuWindow.mAutoPageTimeMinus.setLongClickable(true);
                    mBottomMenuWindow.mAutoPageTimePlus.setLongClickable(true);
                    mBottomMenuWindow.mAutoPageYes.setVisibility(View.VISIBLE);
                } else {
                    mBottomMenuWindow.mAutoPage.setBackground(null);
                    mBottomMenuWindow.mAutoPageTimeMinus.setClickable(false);
                    mBottomMenuWindow.mAutoPageTimePlus.setClickable(false);
                    mBottomMenuWindow.mAutoPageTimeMinus.setLongClickable(false);
                    mBottomMenuWindow.mAutoPageTimePlus.setLongClickable(false);
                    mBottomMenuWindow.mAutoPageYes.setVisibility(View.INVISIBLE);
                    // Turning it off clears the flag and any overlay. The timers were already
                    // cancelled when the menu opened, and onDismiss will not start them again.
                    mIsAutoPage = false;
                    if (mTopLinearLayout != null) {
                        mTopLinearLayout.removeAllViews();
                        mTopLinearLayout = null;
                        mTopBitmap = null;
                    }
                }
                break;
            case R.id.auto_page_time_minus:

                // The interval comes back from the displayed text, so "5s" gives 5. Values above 2
                // step down, so the interval never goes below 2 s.
                int time = Integer.parseInt(mBottomMenuWindow.mAutoPageTime.getText().toString().replace("s", ""));
                if (time > 2) {
                    mAutoPageTime = time - 1;
                    mBottomMenuWindow.mAutoPageTime.setText(mAutoPageTime + "s");

                }
                break;
            case R.id.auto_page_time_plus:
                time = Integer.parseInt(mBottomMenuWindow.mAutoPageTime.getText().toString().replace("s", ""));
                // There is no upper limit. A new interval takes effect the next time startAutoPage
                // runs.
                mAutoPageTime = time + 1;
                mBottomMenuWindow.mAutoPageTime.setText(mAutoPageTime + "s");

                break;
            case R.id.auto_page_yes:
                // Confirms auto paging. Dismissing the menu triggers onDismiss, which starts the
                // timers.
                mIsAutoPage = true;
                mBottomMenuWindow.dismiss();
                break;
            default:
                // A swatch click: color swatches carry their color in a ColorDrawable background,
                // and typeface entries carry the font in their TextView and its file path in their
                // tag.
                int tag = (int) mBottomMenuWindow.mBottomSelections.getTag();
                if (tag == ConstantUtil.COLOR_CHOOSE_TYPE_TEXT) {
                    changeTextColor(((ColorDrawable) v.getBackground()).getColor());
                } else if (tag == ConstantUtil.COLOR_CHOOSE_TYPE_BG) {
                    changeBgColor(((ColorDrawable) v.getBackground()).getColor());
                } else if (tag == ConstantUtil.CHOOSE_TYPEFACE) {
                    // The path is stored, so onPause can save it and onCreate can load the font
                    // again from that file.
                    mTypefacePath = (String) v.getTag();
                    changeTypeface(((TextView) v).getTypeface());
                }
                break;

        }

    }


    /**
     * Each change method below works the same way. It allocates a fresh screen-sized bitmap, lets
     * the factory apply the new value and redraw into that canvas, then shows the bitmap.
     */
    private void changeTextSize(int textsize) {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.setTextSize(textsize, canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
    }

    private void changeTypeface(Typeface typeface) {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.setTypeface(typeface, canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
    }

    /**
     * Redraws the current page with the new battery level from BatteryBroadcastReceiver.
     */
    private void changeBattary(int battary) {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.setBattary(battary, canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
    }

    /**
     * Jumps to the position given by the seek bar value and redraws there.
     */
    private void changeReadProgress(double progress) {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.setProgress(progress, canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
    }

    /**
     * Jumps to a character offset taken from a chapter entry and redraws from there.
     */
    private void changeReadBufBegin(long bufBegin) {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.setBufBegin(bufBegin, canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
    }

    /**
     * Used by the plus button in progress mode to go to the next chapter.
     */
    private void readNextChapter() {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.nextChapter(canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
    }

    /**
     * Used by the minus button in progress mode to go to the previous chapter.
     */
    private void readLastChapter() {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.lastChapter(canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
    }

    private void changeTextColor(int textcolor) {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.setTextColor(textcolor, canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
    }

    /**
     * The root background changes too, so any area the page bitmap does not cover matches the new
     * color.
     */
    private void changeBgColor(int bgcolor) {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.setBgColor(bgcolor, canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
        mRoot.setBackgroundColor(bgcolor);
    }

    private void changeLineSpace(int lineSpace) {
        mCurrentPageBitmap = Bitmap.createBitmap(mScreenWidth, SizeUtil.getScreenHeight(this), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mCurrentPageBitmap);
        mBookPageFactory.setLineSpace(lineSpace, canvas);
        mReadImageView.setImageBitmap(mCurrentPageBitmap);
    }


    /**
     * Applies seek bar movement according to the mode in mMinus's tag. Changes before the first
     * onResume are ignored, and the single change after a programmatic setProgress is ignored too.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!mFirsttime) {
            if (mSeekBarTypeSwitch) {
                mSeekBarTypeSwitch = false;
            } else {
                int type = (int) mBottomMenuWindow.mMinus.getTag();
                switch (type) {
                    case ConstantUtil.SEEKBAR_TYPE_READPROGRESS:
                        // In progress mode the value is used as it is, so 42 is passed to
                        // changeReadProgress and shown as "42 %".
                        changeReadProgress(progress);
                        if (mProgressDisplay.getVisibility() == View.GONE) {
                            mProgressDisplay.setVisibility(View.VISIBLE);
                        }
                        mProgressDisplay.setText(progress + " %");
                        break;
                    case ConstantUtil.SEEKBAR_TYPE_TEXTSIZE:
                        // Values below the smallest text size are clamped and the bar is moved
                        // back. That setProgress calls this method again with the clamped value.
                        if (progress < ConstantUtil.TEXT_SMALLEST_SIZE) {
                            progress = ConstantUtil.TEXT_SMALLEST_SIZE;
                            seekBar.setProgress(progress);
                        }
                        if (mProgressDisplay.getVisibility() == View.GONE) {
                            mProgressDisplay.setVisibility(View.VISIBLE);
                        }
                        mProgressDisplay.setText(progress + "");
                        changeTextSize(progress);
                        break;
                    case ConstantUtil.SEEKBAR_TYPE_LINESPACE:
                        // Reverses the * 3 mapping with integer division, so 31 gives line space
                        // 10.
                        int lineSpace = progress / 3;
                        changeLineSpace(lineSpace);
                        if (mProgressDisplay.getVisibility() == View.GONE) {
                            mProgressDisplay.setVisibility(View.VISIBLE);
                        }
                        mProgressDisplay.setText(lineSpace + "");
                        break;
                    case ConstantUtil.SEEKBAR_TYPE_LIGHT:
                        // Maps the 0..100 bar to the 0..250 brightness range, so 40 gives 100.
                        mBrightness = (int) (progress * 1.0f / 100 * 250);
                        ScreenBrightnessUtil.setBrightness(this, mBrightness);
                        if (mProgressDisplay.getVisibility() == View.GONE) {
                            mProgressDisplay.setVisibility(View.VISIBLE);
                        }
                        mProgressDisplay.setText(mBrightness + "");
                        break;
                }
                newProgressTimer();
            }


        }
    }

    /**
     * Shows the value overlay for another 3 s. Cancelling the previous timer first stops an
     * earlier tap from hiding the overlay too soon.
     */
    private void newProgressTimer() {
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
        }
        mProgressTimer = new Timer();
        mProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(PROGRESS_DISPLAY);
            }
        }, 3000L);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Closing the menu goes back to fullscreen reading and resumes timed paging, which was stopped
     * when the menu opened.
     */
    @Override
    public void onDismiss() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (mIsAutoPage) {
            startAutoPage();
        }
    }

    /**
     * Forwards battery level broadcasts to changeBattary, so the page redraws with the new level.
     */
    class BatteryBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // The raw EXTRA_LEVEL value is passed on, with 0 when the extra is missing.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                changeBattary(level);

            }
        }


    }

    /**
     * Lists chapters from mChapters. Tapping a row jumps to its stored offset and moves the seek
     * bar to the new progress without it jumping again.
     */
    class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder> {
        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChapterViewHolder(LayoutInflater.from(mContext).inflate(R.layout.letter_item, null));
        }

        @Override
        public void onBindViewHolder(ChapterViewHolder holder, int position) {
            // The title is shown, and the offset string rides in the view's tag until the click
            // parses it.
            holder.chapter.setText(mChapters.get(position)[0]);
            holder.chapter.setTag(mChapters.get(position)[1]);
            holder.chapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag must hold a decimal number. Long.parseLong throws on anything else.
                    changeReadBufBegin(Long.parseLong((String) v.getTag()));
                    mSeekBarTypeSwitch = true;
                    mBottomMenuWindow.mSeekBar.setProgress((int) mBookPageFactory.getProgress());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mChapters.size();
        }

        class ChapterViewHolder extends RecyclerView.ViewHolder {
            TextView chapter;

            public ChapterViewHolder(View itemView) {
                super(itemView);
                // Each row's text size is the pixel value of 4dp, passed to setTextSize.
                chapter = (TextView) itemView.findViewById(R.id.letter);
                chapter.setTextSize(SizeUtil.dip2px(mContext, 4));
            }
        }
    }

}
