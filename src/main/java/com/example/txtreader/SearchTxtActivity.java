/*
 * Shows the stored text files that have not yet been opened as one scrollable list grouped under
 * letter headers, with a side strip of those letters for jumping between groups. onCreate starts a
 * worker thread that queries the content provider, builds a mixed list of header strings and
 * TxtInfo rows, and then posts the adapters to the UI thread. The activity and its inner adapter
 * share that same list object, so rows the adapter removes also disappear from the letter lookups.
 * Tapping a row imports the book and opens it in ReadActivity, and swiping a row reveals a delete
 * button. One reusable Runnable posted to mHandler hides the side strip after a delay.
 */
package com.example.txtreader;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.AnimationListenerAdapter;
import com.example.txtreader.model.BookPageFactory;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider;
import com.example.txtreader.ui.StatusBarCompat;
import com.example.txtreader.util.BookListTableUtil;
import com.example.txtreader.util.FileUtil;
import com.example.txtreader.util.LogUtil;
import com.example.txtreader.util.SizeUtil;
import com.example.txtreader.util.StringUtil;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles touches on the side letter strip; each row view in the RecyclerView gets its touch,
 * click and long-click listeners from the inner adapter.
 */
public class SearchTxtActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * The what value that mHandler handles by sliding the letter strip out and hiding it.
     */
    private static final int DISAPPEAR_LETTER_LIST = 0;
    private ListView mLetterListview;
    private RecyclerView mSearchTxtListview;
    private List<TxtInfo> mallTxtFiles;
    /**
     * Holds header Strings and TxtInfo rows in display order, each header directly followed by its
     * rows; the adapter receives this same list object.
     */
    private List<Object> mInfos;
    /**
     * Backs the side strip's SimpleAdapter, one map per header that has rows, each under the key
     * "letter".
     */
    private List<HashMap<String, String>> mLetters;
    private TextView mCurrentLetterTextView;
    private Toolbar mToolbar;
    private SearchTxtAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private ContentResolver mContentResolver;
    private LinearLayoutManager mLayoutManager;
    private static final String TAG = "SearchTxtActivity";
    /**
     * Slides the strip 100 px to the right over 200 ms and hides it along with the big letter
     * overlay. It then drops the Runnable so the next disappearLetterDelayed call builds a new
     * one.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == DISAPPEAR_LETTER_LIST) {
                TranslateAnimation animation = new TranslateAnimation(0, 100, 0, 0);       //设置动画移动列表
                animation.setDuration(200);
                mLetterListview.startAnimation(animation);
                mLetterListview.setVisibility(View.GONE);
                if (mCurrentLetterTextView.getVisibility() == View.VISIBLE) {
                    mCurrentLetterTextView.setVisibility(View.GONE);
                }
                mHandler.removeCallbacks(mdisappearLetter);
                mdisappearLetter = null;
            }
        }
    };
    /**
     * The single pending hide task; while it is non-null, each new delay cancels and reposts it
     * instead of queueing a second copy.
     */
    private Runnable mdisappearLetter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchtxt);
        StatusBarCompat.compat(this, getResources().getColor(R.color.colorPrimary));
        // Must be set before initViews, because the worker thread that initViews starts queries
        // through mContentResolver.
        mContentResolver = getContentResolver();
        initViews();
        initListeners();
    }

    private void initListeners() {
        mLetterListview.setOnTouchListener(this);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        mSearchTxtListview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll brings a hidden strip back, sliding it in from 100 px, and schedules
                // it to hide again after 3 seconds of no further scrolling or strip touches.
                if (mLetterListview.getVisibility() == View.GONE) {
                    TranslateAnimation animation = new TranslateAnimation(100, 0, 0, 0);       //设置动画移动列表
                    animation.setDuration(200);
                    mLetterListview.startAnimation(animation);
                    mLetterListview.setVisibility(View.VISIBLE);
                    disappearLetterDelayed(3000);
                }
            }
        });
    }

    private void initViews() {
        mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Stays up until the worker thread has posted both adapters; touching outside the dialog
        // does not close it.
        mProgressDialog.show();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        mLetterListview = (ListView) findViewById(R.id.letter_search_listview);
        mSearchTxtListview = (RecyclerView) findViewById(R.id.txtsearch_listview);
        mCurrentLetterTextView = (TextView) findViewById(R.id.currentletter);

        // Runs the query and the sorting off the UI thread; the adapters are attached later
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initFileList();
            }
        }).start();
    }

    private void initFileList() {
        mSearchTxtListview.setLayoutManager(mLayoutManager = new LinearLayoutManager(this));
        // Handles the end of a removal animation: it rebinds every row so the position tags stored
        // in their views match the shorter list.
        mSearchTxtListview.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onRemoveFinished(RecyclerView.ViewHolder item) {
                super.onRemoveFinished(item);
                mAdapter.notifyDataSetChanged();
                // getRemovedLetter clears the stored header as it returns it. When a row and its
                // header are removed together, this callback runs twice, and only the first run
                // gets the letter.
                String removedLetter = mAdapter.getRemovedLetter();
                if (removedLetter != null) {
                    // A new map works here because HashMap equality compares entries, so it
                    // matches the stored map that has the same "letter" value.
                    HashMap<String, String> letter = new HashMap<>();
                    letter.put("letter", removedLetter);
                    mLetters.remove(letter);
                    ((SimpleAdapter) mLetterListview.getAdapter()).notifyDataSetChanged();   //删除一个item之后将侧边栏的字母也删除
                }
            }
        });
        mInfos = new ArrayList<>();
        mallTxtFiles = new ArrayList<>();
        if (!FileUtil.existsSDCard()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SearchTxtActivity.this, R.string.no_sdcard, Toast.LENGTH_LONG).show();
                    finish();                                                   //退出本界面
                }
            });
        }

        // Asks for books whose if_opened is not "1", sorted by their first-letter column.
        Cursor cursor = mContentResolver.query(TxtReaderContentProvider.PhoneBookAllList.CONTENT_URI, new String[]{
                "book_path",
                "book_name",
                "book_length",
                "book_name_firstletter",
                "last_modify_time"
        }, "if_opened != ? ", new String[]{
                "1"
        }, "book_name_firstletter");
        TxtInfo txtInfo;
        while (cursor.moveToNext()) {
            txtInfo = new TxtInfo();
            txtInfo.setPath(cursor.getString(0));
            txtInfo.setTitle(cursor.getString(1));
            txtInfo.setLength(cursor.getLong(2));
            // A file modified within the last 24 h (86,400,000 ms) is filed under the recent
            // header instead of its own letter.
            if (System.currentTimeMillis() - cursor.getLong(4) < 24 * 3600 * 1000) {
                txtInfo.setFirstLetter("最近");
            } else {
                txtInfo.setFirstLetter(cursor.getString(3));
            }
            txtInfo.setCreateDate(new SimpleDateFormat(getResources().getString(R.string.date_format)).format(cursor.getLong(4)));
            mallTxtFiles.add(txtInfo);
        }
        cursor.close();
        LogUtil.e(TAG, System.currentTimeMillis() + " finish finding txt files and stat rank by letter");

        //对mallTxtFilelist进行过滤排序，使它按照A-Z的排列并去掉空余的字母

        for (int i = 64; i <= 91; i++) {
            // Seeds 28 headers. i = 64 gives the recent label at index 0, 65 to 90 give "A" to "Z"
            // at indexes 1 to 26, and 91 gives "#" at index 27.
            if (i == 64) {
                mInfos.add("最近");
                continue;
            }
            if (i == 91) {
                mInfos.add("#");
                continue;
            }
            mInfos.add(String.valueOf(((char) i)));
        }
        for (TxtInfo f : mallTxtFiles) {
            // indexOf finds the header's current position, which shifts as rows are inserted. A
            // first letter that matches no header gives -1, so the row is inserted at index 0,
            // ahead of every header.
            int index = mInfos.indexOf(f.getFirstLetter());
            // Recent rows are kept sorted by the head character of the title. The loop inserts
            // before the next header or before the first row whose head char is greater than or
            // equal to the new one. Example: inserting 'C' and then 'B' gives B then C.
            if (f.getFirstLetter() == "最近") {
                for (int j = index + 1; j < mInfos.size(); j++) {
                    if (mInfos.get(j) instanceof String) {
                        mInfos.add(j, f);
                        break;
                    }
                    TxtInfo t = (TxtInfo) mInfos.get(j);
                    if (StringUtil.getHeadChar(t.getTitle()).charAt(0) > StringUtil.getHeadChar(f.getTitle()).charAt(0)) {
                        mInfos.add(j, f);
                        break;
                    }
                    if (StringUtil.getHeadChar(t.getTitle()).charAt(0) == StringUtil.getHeadChar(f.getTitle()).charAt(0)) {
                        mInfos.add(j, f);
                        break;
                    }
                }
            } else {
                // Every other row goes directly after its header, so rows that share a letter end
                // up in the reverse of their cursor order.
                mInfos.add(index + 1, f);
            }
        }
        mLetters = new ArrayList<>();
        List<Object> removes = new ArrayList<>();
        // Marks for removal each header followed by another header, and a header that ends the
        // list. Each header that keeps at least one row becomes an entry in mLetters, in display
        // order.
        for (int i = 0; i < mInfos.size(); i++) {
            if (i == mInfos.size() - 1) {
                if (mInfos.get(i) instanceof String) {
                    removes.add(mInfos.get(i));
                }
                break;
            }
            if (mInfos.get(i) instanceof String) {
                if (mInfos.get(i + 1) instanceof String) {
                    removes.add(mInfos.get(i));
                } else {
                    HashMap<String, String> letter = new HashMap<>();
                    letter.put("letter", (String) mInfos.get(i));
                    mLetters.add(letter);
                }
            }
        }
        // Only header Strings were collected, and each header text occurs once, so TxtInfo rows
        // are untouched.
        mInfos.removeAll(removes);
        LogUtil.e(TAG, System.currentTimeMillis() + " finish rank");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter gets the same mInfos list, so its removals are also seen by indexOf
                // in onTouch.
                mSearchTxtListview.setAdapter(mAdapter = new SearchTxtAdapter(mInfos, getBaseContext()));
                mLetterListview.setAdapter(new SimpleAdapter(getBaseContext(), mLetters, R.layout.letter_item, new String[]{"letter"}, new int[]{R.id.letter}));
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishActivity();
        super.onBackPressed();
    }

    private void finishActivity() {
        Intent intent = new Intent();
        // Tells the caller whether any book was imported, so it can refresh; the flag is false if
        // the adapter was never built.
        intent.putExtra("searchtxt_notify_update", mAdapter != null && mAdapter.getIfAddBook());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Finds the strip child whose vertical span contains the touch and moves the list to that
        // letter's header. Returning true consumes every strip touch, and each one restarts the
        // 2-second hide timer.
        if (v == mLetterListview) {
            disappearLetterDelayed(2000);
            float ev_y = event.getY();
            // getChildAt takes an index among the views on screen, so indexes past the visible
            // children return null and are skipped.
            for (int i = 0; i < mLetterListview.getCount(); i++) {
                TextView tv = (TextView) mLetterListview.getChildAt(i);
                if (tv == null) {
                    continue;
                }
                if (ev_y >= tv.getY() && ev_y <= (tv.getY() + tv.getHeight())) {
                    // Looks up the header string in the current mInfos, so the position stays
                    // right after rows are removed.
                    int position = mInfos.indexOf(tv.getText().toString());
                    int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
                    // A header below the first visible row is jumped to directly; one at or above
                    // it is reached by a smooth scroll.
                    if (position > firstVisiblePosition) {
                        mLayoutManager.scrollToPositionWithOffset(position, -mSearchTxtListview.getHeight());
                    } else {
                        mSearchTxtListview.smoothScrollToPosition(position);
                    }
                    // The big letter overlay shows while the finger is down or moving and hides on
                    // up or cancel.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                        mCurrentLetterTextView.setVisibility(View.VISIBLE);
                        mCurrentLetterTextView.setText(tv.getText().toString());
                    } else {
                        mCurrentLetterTextView.setVisibility(View.GONE);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Posts the hide task after delayed ms and restarts any pending countdown. Example: scrolling
     * schedules a hide at 3000 ms, then a strip touch reposts it at 2000 ms. A delay of 0 hides
     * the strip on the next message-loop turn.
     */
    private void disappearLetterDelayed(long delayed) {
        if (mdisappearLetter == null) {
            mdisappearLetter = new Runnable() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(DISAPPEAR_LETTER_LIST);
                }
            };
        } else {
            mHandler.removeCallbacks(mdisappearLetter);
        }
        mHandler.postDelayed(mdisappearLetter, delayed);
    }

    /**
     * Binds mInfos to two view types and turns raw touches on rows into taps (import) and
     * horizontal swipes (show or hide delete).
     */
    public class SearchTxtAdapter extends RecyclerView.Adapter<SearchTxtAdapter.SearchTxtViewHolder> implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
        private static final int FIRST_LETTER = 0;
        private static final int TXTINFO = 1;
        private List<Object> mInfos;
        private Context mContext;
        /**
         * mDownTime and mDownX are recorded on ACTION_DOWN and compared on up or cancel to tell a
         * tap from a swipe.
         */
        private long mDownTime;
        private float mDownX;
        private boolean mIfAddBook = false;
        /**
         * Position of the row whose delete button is open, or -1 when none is; at most one row
         * shows it after a rebind.
         */
        private int mDelPostion = -1;
        private String nSdPath;
        private String mRemovedLetter;

        public SearchTxtAdapter(List<Object> infos, Context context) {
            this.mInfos = infos;
            this.mContext = context;
            // Used in onBindViewHolder to strip the storage root from each displayed path.
            nSdPath = FileUtil.getSDCardPath();    //获取内存卡路径
        }

        @Override
        public SearchTxtViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SearchTxtViewHolder viewHolder;
            // One holder class serves both layouts; onBindViewHolder uses only firstLetter for
            // headers and only the other fields for rows.
            if (viewType == FIRST_LETTER) {
                viewHolder = new SearchTxtViewHolder(LayoutInflater.from(mContext).inflate(R.layout.txtsearch_listview_firstletter_item, parent, false));

            } else {
                viewHolder = new SearchTxtViewHolder(LayoutInflater.from(mContext).inflate(R.layout.txtsearch_listview_txtinfo_item, parent, false));
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SearchTxtViewHolder holder, int position) {
            if (getItemViewType(position) == FIRST_LETTER) {
                String letter = (String) mInfos.get(position);
                holder.firstLetter.setText(letter);
            } else {
                final TxtInfo txtInfo = (TxtInfo) mInfos.get(position);
                holder.title.setText(txtInfo.getTitle());
                holder.createDate.setText(txtInfo.getCreateDate());
                String len;
                // Under 1024 bytes the size is shown raw. Otherwise it is shown in KB, or in MB
                // once it exceeds 1024 KB, rounded half-down to 2 places. Example: 1536 B gives
                // "1.50 KB", 3,145,728 B gives "3.00 MB", and exactly 1,048,576 B gives "1024.00
                // KB".
                if (txtInfo.getLength() < 1024) {
                    len = txtInfo.getLength() + " B";
                } else {
                    float length = txtInfo.getLength() * 1.0f / 1024;
                    String units;
                    if (length > 1024) {
                        length = length / 1024;
                        units = " MB";
                    } else {
                        units = " KB";
                    }
                    BigDecimal b = new BigDecimal(length).setScale(2, BigDecimal.ROUND_HALF_DOWN);
                    len = b.toString() + units;
                }
                holder.length.setText(len);
                // The divider is hidden under the last row of each group, that is, when a header
                // or the end of the list follows.
                if (position == getItemCount() - 1) {
                    holder.line.setVisibility(View.GONE);
                } else if (getItemViewType(position + 1) == FIRST_LETTER) {
                    holder.line.setVisibility(View.GONE);
                } else {
                    holder.line.setVisibility(View.VISIBLE);
                }
                // Shows only the folder relative to the storage root, keeping everything up to and
                // including the last '/'. Example: "/sdcard/books/a.txt" with root "/sdcard" gives
                // "/books/". A path with no '/' shows as empty.
                String path = txtInfo.getPath().replace(nSdPath, "");
                path = path.substring(0, path.lastIndexOf("/")+1);
                holder.path.setText(path);

                // The bind-time position is stored on both the row and its delete button; onTouch,
                // onClick and onLongClick read it back.
                holder.itemView.setTag(position);
                holder.itemView.setOnTouchListener(this);
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);
                holder.delete.setTag(position);
                // Rebinding keeps the delete button open only on the row recorded in mDelPostion.
                if (mDelPostion == position) {
                    holder.delete.setVisibility(View.VISIBLE);
                } else {
                    holder.delete.setVisibility(View.GONE);
                }
                holder.delete.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            return mInfos.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are stored as Strings and every other entry is a TxtInfo.
            return (mInfos.get(position) instanceof String) ? FIRST_LETTER : TXTINFO;
        }

        /**
         * Any row touch hides the letter strip at once. The listener always returns false, so
         * click and long-click handling still run after it.
         */
        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            if(mLetterListview.getVisibility() == View.VISIBLE){
                disappearLetterDelayed(0);
            }
            TextView delete = (TextView) v.findViewById(R.id.delete);                   //如果onTouch和onClick都同时存在,那么onTouch消耗事件后,onClick就收不到了。
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A tap is an up or cancel 50 to 300 ms after down, with at most 5 px of
                    // horizontal movement. Example: a 120 ms touch that moved 3 px counts as a
                    // tap, while a 20 px leftward move is a swipe.
                    if ((System.currentTimeMillis() - mDownTime < 300) && (System.currentTimeMillis() - mDownTime > 50) && Math.abs(event.getX() - mDownX) <= 5) {
                        // While any delete button is open, taps do not import; the list scrolls
                        // back to the open row instead.
                        if (mDelPostion != -1) {
                            Toast.makeText(mContext, R.string.cant_import_hint, Toast.LENGTH_LONG).show();
                            mSearchTxtListview.smoothScrollToPosition(mDelPostion);
                            break;
                        }
                        // v is the row view, so the delete child's tag holds this row's position.
                        final int p = (int) delete.getTag();
                        final TxtInfo txtInfo = (TxtInfo) mInfos.get(p);
                        Snackbar.make(v, mContext.getResources().getString(R.string.import_hint) + txtInfo.getTitle() + "？", Snackbar.LENGTH_LONG)
                                .setAction(android.R.string.yes, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        importBook(txtInfo, p);
                                    }
                                }).show();
                    } else if (event.getX() - mDownX < -SizeUtil.dip2px(mContext, 15)) {
                        // A leftward move of more than 15 dp slides the delete button in from 200
                        // px. If another row already had its button open, the rebind after the
                        // animation closes that one.
                        if (delete.getVisibility() == View.GONE) {
                            TranslateAnimation translateAnimation = new TranslateAnimation(200, 0, 0, 0);
                            translateAnimation.setDuration(200);
                            if (mDelPostion != -1) {
                                translateAnimation.setAnimationListener(new AnimationListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        super.onAnimationEnd(animation);
                                        notifyDataSetChanged();
                                    }
                                });
                            }

                            delete.startAnimation(translateAnimation);
                            delete.setVisibility(View.VISIBLE);
                            mDelPostion = (int) delete.getTag();
                        }

                    } else if (event.getX() - mDownX > SizeUtil.dip2px(mContext, 15)) {

                        // A rightward move of more than 15 dp closes the open button and clears
                        // mDelPostion.
                        if (mDelPostion != -1 && delete.getVisibility() == View.VISIBLE) {
                            TranslateAnimation translateAnimation = new TranslateAnimation(0, 200, 0, 0);
                            translateAnimation.setDuration(200);
                            delete.startAnimation(translateAnimation);
                            delete.setVisibility(View.GONE);
                            mDelPostion = -1;
                        }
                    }
                    break;

            }
            return false;
        }

        /**
         * A missing file is purged from the provider's full list and from this list. An existing
         * one is added to the book table, given its chapters in the background, removed from this
         * list and opened for reading.
         */
        private void importBook(TxtInfo txtInfo, int position) {
            File f = new File(txtInfo.getPath());
            if (!f.exists()) {
                String text = mContext.getResources().getString(R.string.no_book);
                Toast.makeText(mContext, String.format(text, txtInfo.getTitle()), Toast.LENGTH_LONG).show();
                mContentResolver.delete(TxtReaderContentProvider.PhoneBookAllList.CONTENT_URI, "book_path = ?", new String[]{
                        txtInfo.getPath()
                });
                removeItem(position);
                return;
            }
            // Read back through getIfAddBook when the activity finishes, so the caller knows to
            // refresh.
            mIfAddBook = true;
            txtInfo.setSummary(FileUtil.getTxtFileSummary(txtInfo.getPath()));
            BookListTableUtil.addBook2Table(txtInfo, mContentResolver);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Runs on a worker thread. An empty chapter string leaves the row as
                        // addBook2Table wrote it, and any exception is only printed.
                        String chapters = new BookPageFactory(200,200).openTxtFile(txtInfo.getPath(), 0).getChapters();
                        if(!chapters.equals("")){
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("book_chapters", chapters);
                            mContentResolver.update(TxtReaderContentProvider.BookListTable.CONTENT_URI, contentValues, "book_path = ?", new String[]{
                                    txtInfo.getPath()
                            });
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
            removeItem(position);
            Intent intent = new Intent(mContext, ReadActivity.class);
            intent.putExtra("txt_info", txtInfo);
            // mContext is the base context rather than an Activity, and Android needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }

        public boolean getIfAddBook() {
            return mIfAddBook;
        }

        /**
         * Both the row and its delete button send clicks here. Only the delete button does more
         * than hide the letter strip.
         */
        @Override
        public void onClick(View v) {
            if(mLetterListview.getVisibility() == View.VISIBLE){
                disappearLetterDelayed(0);
            }
            if (v.getId() == R.id.delete) {
                // The position is read when the button is clicked, and the Snackbar's yes action
                // uses it later.
                final int p = (int) v.getTag();
                Snackbar.make(v, R.string.delete_hint, Snackbar.LENGTH_LONG).setAction(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After confirmation, the file on storage, its allBookList row and the
                        // list row are removed here.
                        TxtInfo txtInfo = (TxtInfo) mInfos.get(p);
                        File file = new File(txtInfo.getPath());
                        file.delete();
                        mContentResolver.delete(TxtReaderContentProvider.PhoneBookAllList.CONTENT_URI, "book_path = ? ", new String[]{txtInfo.getPath()});
                        removeItem(p);
                        mDelPostion = -1;
                    }
                }).show();
            }
        }

        /**
         * When the row sits alone under its header (a header or the end of the list follows), the
         * header above it goes too. The row at p is removed first, so p - 1 still points to that
         * header. The header is kept in mRemovedLetter for onRemoveFinished.
         */
        private void removeItem(int p) {
            // A header is a String directly before p; the row is alone when p is the last index or
            // the next entry is also a String.
            if (mInfos.get(p - 1) instanceof String && (p == getItemCount() - 1 || mInfos.get(p+1) instanceof String)) {
                mRemovedLetter = (String) mInfos.get(p - 1);
                mInfos.remove(p);
                notifyItemRemoved(p);
                mInfos.remove(p - 1);
                notifyItemRemoved(p - 1);
            } else {
                mInfos.remove(p);
                notifyItemRemoved(p);
            }
        }

        /**
         * Hands out the stored header once and clears it, so the side strip drops that letter only
         * one time.
         */
        public String getRemovedLetter() {
            String res = mRemovedLetter;
            mRemovedLetter = null;
            return res;
        }

        /**
         * With no delete button open, shows the row's full path in a Snackbar whose action only
         * dismisses it. Otherwise it warns, rebinds, and scrolls to the open row.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mDelPostion == -1) {
                int p = (int) v.getTag();
                TxtInfo txtInfo = (TxtInfo) mInfos.get(p);
                String text = mContext.getResources().getString(R.string.go_to_folder_position);
                Snackbar.make(v, String.format(text, txtInfo.getPath()), Snackbar.LENGTH_LONG).setAction(R.string.know_it, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
            } else {
                Toast.makeText(mContext, R.string.cant_import_hint, Toast.LENGTH_LONG).show();
                notifyDataSetChanged();
                mSearchTxtListview.smoothScrollToPosition(mDelPostion);
            }

            // Returns false, so the long click is not marked as handled.
            return false;
        }

        /**
         * Holds the header label for header rows, and title, date, size, divider, delete button
         * and folder path for book rows.
         */
        class SearchTxtViewHolder extends RecyclerView.ViewHolder {
            TextView firstLetter;
            TextView title;
            TextView createDate;
            TextView length;
            TextView line;
            TextView delete;
            TextView path;


            public SearchTxtViewHolder(View itemView) {
                super(itemView);
                firstLetter = (TextView) itemView.findViewById(R.id.txtsearch_listview_item_letter);
                title = (TextView) itemView.findViewById(R.id.title);
                length = (TextView) itemView.findViewById(R.id.length);
                createDate = (TextView) itemView.findViewById(R.id.create_date);
                line = (TextView) itemView.findViewById(R.id.line);
                delete = (TextView) itemView.findViewById(R.id.delete);
                path = (TextView) itemView.findViewById(R.id.path);
            }
        }
    }

}
