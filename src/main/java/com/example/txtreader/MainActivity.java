/*
 * Main screen of a txt reader. On every launch it scans external storage on background threads for
 * non-empty .txt files and records them through a content provider in a phone-wide table. It shows
 * the books in a separate book-list table in a RecyclerView. Tapping a row starts the reader for a
 * result, and the returned info replaces the row at mReadPosition; the floating button opens a
 * search screen whose result can trigger a reload. A header image and a draggable text can be
 * customised; both are saved to the "main_top_pref" preferences in onDestroy and restored in
 * initDatas, and the same preferences hold the first-launch flag and the last scan time.
 */
package com.example.txtreader;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookListTable;
import com.example.txtreader.model.TxtReaderContentProvider.PhoneBookAllList;
import com.example.txtreader.ui.StatusBarCompat;
import com.example.txtreader.util.FileUtil;
import com.example.txtreader.util.LogUtil;
import com.example.txtreader.util.SizeUtil;
import com.example.txtreader.util.StringUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One activity object handles clicks on the header image, the finish button and the fab, global
 * layout changes of the drawer root, focus and touch on the header text, and app bar offset
 * changes; initListeners wires each of these.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, View.OnFocusChangeListener, View.OnTouchListener,
        AppBarLayout.OnOffsetChangedListener {
    /**
     * Log tag, also used by the static addFile2AllBookTable.
     */
    private static final String TAG = "MainActivity";
    /**
     * Set to this in onCreate and used by the dialogs, toasts and the inner adapter.
     */
    private Context mContext;
    /**
     * Shared by the UI thread and the scan threads started in onCreate.
     */
    private ContentResolver mContentResolver;

    // 第一次打开
    private boolean mFirstTimeOpened = false;

    // 退出时标识
    private static final int ADD_BOOK_FROM_DISK = 1; // 添加txt文件
    /**
     * Request code for the reader; onActivityResult expects a "txt_info" extra and writes it back
     * at mReadPosition.
     */
    private static final int READ_BOOK = 2; // 阅读txt
    /**
     * Request code for the gallery pick; its result Uri is turned into a file path through the
     * MediaStore DATA column.
     */
    private static final int CHOOSE_PHOTO = 3; // 自定义头部

    // 记录跳转后选择的书本位置
    private int mReadPosition;

    /**
     * Backing list of the adapter. queryTxtInfosFromDB clears and refills it rather than creating
     * a new list after the first call.
     */
    private List<TxtInfo> mTxtInfos;

    /**
     * Replaced by a new instance each time initBookList runs.
     */
    private BookListAdapter mBookListAdapter;

    // 设置文件
    private SharedPreferences mSpref;

    // view摆放
    private Toolbar mToolbar;// 工具条
    private RecyclerView mBookList;// 列表
    private FloatingActionButton mFab;// 悬浮按钮
    private ImageView mTopImageView;// top区域图片
    private EditText mTopEditText;// top区域文字
    // top
    private TextView mFinishBtn;// 在编辑top时的完成按钮
    /**
     * App bar holding the header; collapsing it past half its height ends text editing in
     * onOffsetChanged.
     */
    private AppBarLayout mTop;
    /**
     * Drawer root, also used to measure layout height changes in onGlobalLayout.
     */
    private DrawerLayout mRoot;
    /**
     * Drawer menu with the about, rating, feedback and version items.
     */
    private NavigationView mNavigationView;

    // top自定义时用到
    private float mDownX,
            mDownY, // 记录按下时坐标
            mMoveX,
            mMoveY; // 记录移动时坐标

    // top自定义属性
    // 自定义编辑region时用到
    private String mPicturePath;
    /**
     * Decoded at half size and recycled before it is replaced or reset.
     */
    private Bitmap mPictureBitmap;

    /**
     * The scan threads start before the views exist, and initViews must run before initListeners
     * and initDatas because both dereference the view fields it fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // 修改statusbar颜色
        StatusBarCompat.compat(this, getResources().getColor(R.color.colorPrimary));

        mContext = this;
        // Kept in a field because the scan threads and the adapter dialogs all query through it.
        mContentResolver = getContentResolver();

        // 获取设置文件
        mSpref = getSharedPreferences("main_top_pref", MODE_PRIVATE);
        // The key defaults to true, so a missing key means first launch; it is set to false at
        // once, so only the very first onCreate sees the flag. findTxtFile uses the flag to skip
        // its per-file duplicate lookup.
        if (mSpref.getBoolean("if_first_time_open", true)) {
            mFirstTimeOpened = true;
            mSpref.edit().putBoolean("if_first_time_open", false).commit();
        }

        // 如果不是第一次打开，并且距离上次扫描超过且大于1小时，则先删除数据库中所有不存在的txt记录
        if (!mFirstTimeOpened
                && System.currentTimeMillis()
                - mSpref.getLong("bookchange_service_start_time", 0) > 3600000) {
            // The cleanup pass runs only on later launches and only when more than 3600000 ms (one
            // hour) has passed since the stored start time. Example: last start at T and now T
            // plus 30 minutes gives 1800000, which is not greater, so it is skipped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateAllBookListTable();
                }
            }).start();
        }

        // 更新AllBookList
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The scan runs on every onCreate, whether or not the cleanup pass was started.
                addFile2DB();
            }
        }).start();
        // 更新当前时间为监视开始时间
        mSpref.edit().putLong("bookchange_service_start_time", System.currentTimeMillis()).commit();

        // Finds the views first, because the next two calls use the fields it fills.
        initViews();
        initListeners();
        initDatas();

        // 弹隐藏提示
        if (!mSpref.getBoolean("main_top_know_edit", false)) {
            // The hint appears until "know it" is tapped, which stores main_top_know_edit as true.
            // setDuration with 60 * 1000 ms replaces LENGTH_LONG, so it stays for a minute unless
            // dismissed.
            Snackbar.make(mFab, R.string.main_top_img_and_text_hint, Snackbar.LENGTH_LONG)
                    .setAction(R.string.know_it, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSpref.edit().putBoolean("main_top_know_edit", true).commit();
                        }
                    })
                    .setDuration(60 * 1000)
                    .show();
        }

    }

    @Override
    protected void onResume() {
        // When the open_book_outside preference is true, it is reset before the list is reloaded,
        // so each raised flag causes only one reload from the book-list table.
        super.onResume();
        // 在其他程序打开本程序打开的文件时通知更新（如何判断是打开的本程序文件，而不是其他程序文件）
        if (mSpref.getBoolean("open_book_outside", false)) {
            mSpref.edit().putBoolean("open_book_outside", false).commit();
            queryTxtInfosFromDB();
            mBookListAdapter.notifyDataSetChanged();
            LogUtil.d(TAG, "update books as open book outside");
        }
    }

    // 删除全部书籍列表中不存在的book
    private void updateAllBookListTable() {
        // Reads only the path column of the phone-wide table; this runs on a background thread.
        Cursor cusor =
                mContentResolver.query(
                        PhoneBookAllList.CONTENT_URI,
                        new String[]{
                                "book_path",
                        },
                        null,
                        null,
                        null
                );
        // Each stored path is checked on disk, and the rows for files that no longer exist are
        // deleted by path.
        while (cusor.moveToNext()) {
            String path = cusor.getString(0);
            File f = new File(path);
            if (!f.exists()) {
                // Logs the deletion only when delete does not return -1.
                if (mContentResolver.delete(
                        PhoneBookAllList.CONTENT_URI,
                        "book_path = ? ",
                        new String[]{path}
                ) != -1) {
                    LogUtil.d(TAG, "delete inexistent book " + path);
                }
            }
        }
        cusor.close();
    }

    // 扫描手机，更新allbookslist
    private void addFile2DB() {
        // 判断sdcard是否存在
        if (!FileUtil.existsSDCard()) {
            // The caller is a worker thread, so the hint is posted to the UI thread, and the
            // activity is closed.
            showHintAndFinish(R.string.no_sdcard);
            return;
        }
        // Scanning starts at the root of external storage.
        File sdFile = Environment.getExternalStorageDirectory().getAbsoluteFile();
        LogUtil.e(TAG, System.currentTimeMillis() + " start finding txt files");
        if (sdFile.isDirectory()) {
            // Each top-level entry gets its own thread running the recursive findTxtFile, so
            // several subtrees are walked at the same time.
            final File[] files = sdFile.listFiles();
            // An empty or unreadable root listing shows a hint and closes the activity.
            if (files == null || files.length == 0) {
                showHintAndFinish(R.string.no_sdcard_file);
                return;
            }
            for (int i = 0; i < files.length; i++) {
                // Copies the loop index into a final local so the anonymous Runnable can capture
                // it.
                final int finalI = i;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        findTxtFile(files[finalI]);
                    }
                });
                t.start();
            }
        }
        // Written once all threads have been started, not when they finish, because the method
        // does not wait for them.
        LogUtil.e(TAG, System.currentTimeMillis() + " finish finding txt files and stat rank by letter");
    }

    // 扫描线程中没有Looper，提示要在UI线程中显示
    private void showHintAndFinish(final int hint) {
        // Toast needs a Looper, and the scan threads have none, so the work is run through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, hint, Toast.LENGTH_LONG).show();
                // Closes the main screen after the hint, because there is nothing to scan.
                finish();
            }
        });
    }

    // 遍历文件添加book信息到列表中
    private void findTxtFile(File file) {
        // Walks the tree recursively, and a null entry is ignored.
        if (file != null) {
            if (file.isFile()) {// 为文件
                // Matches the extension regardless of case; for example "Novel.TXT" becomes
                // "novel.txt" and is accepted.
                if (file.getName().toLowerCase().endsWith(".txt")) {
                    // Empty files are skipped.
                    if (file.length() != 0) {
                        // On the first launch every match is inserted without a lookup. On later
                        // launches the table is queried by path, and a row is inserted only when
                        // none exists, so rescans don't add the same path twice.
                        if (mFirstTimeOpened) {// 第一次扫描存储设备
                            addFile2AllBookTable(this, file);
                        } else {
                            // 检查唯一性
                            Cursor cursor =
                                    mContentResolver.query(
                                            PhoneBookAllList.CONTENT_URI,
                                            null,
                                            "book_path = ? ",
                                            new String[]{file.getPath()},
                                            null
                                    );
                            // An empty cursor means the path is not recorded yet.
                            if (!cursor.moveToNext()) {
                                addFile2AllBookTable(this, file);
                            }
                            cursor.close();
                        }
                    }
                }
            } else if (file.isDirectory()) {// 为文件夹
                // Directories that list as null (unreadable) or empty are skipped; otherwise each
                // child recurses.
                if (file.listFiles() != null && file.listFiles().length != 0) {
                    for (File f : file.listFiles()) {
                        findTxtFile(f);
                    }
                }
            }
        }
    }

    // 添加一个文件到全本存储table
    public static void addFile2AllBookTable(Context context, File file) {
        // 信息写入数据库
        String name = file.getName();
        // Drops the last four characters, which for files accepted by findTxtFile are the ".txt"
        // extension; for example "book.txt" becomes "book".
        name = name.substring(0, name.length() - 4);
        // The date is formatted with the pattern from R.string.date_format, and the last argument
        // is an empty string.
        TxtInfo txtInfo = new TxtInfo(
                name,
                file.getAbsolutePath(),
                file.length(),
                new SimpleDateFormat(context.getResources().getString(R.string.date_format)).format
                        (file.lastModified())
                ,
                ""
        );
        // The head character of the name is uppercased before it is stored as
        // book_name_firstletter.
        txtInfo.setFirstLetter(StringUtil.getHeadChar(name).toUpperCase());

        // The row stores the raw lastModified milliseconds, while the TxtInfo holds only the
        // formatted date string.
        ContentValues values = new ContentValues();
        values.put("book_path", txtInfo.getPath());
        values.put("book_name", txtInfo.getTitle());
        values.put("book_length", txtInfo.getLength());
        values.put("book_name_firstletter", txtInfo.getFirstLetter());
        values.put("last_modify_time", file.lastModified());
        Uri uri = context.getContentResolver().insert(PhoneBookAllList.CONTENT_URI, values);
        // A null Uri from insert is logged as a failed add; nothing is retried.
        if (uri != null) {
            LogUtil.d(TAG, "add " + file.getPath() + " to allBookList");
        } else {
            LogUtil.d(TAG, "add " + file.getPath() + " to allBookList error");
        }
    }

    /**
     * Sets up the toolbar, the list, the restored header and the version label. It runs after
     * initViews because every step uses view fields.
     */
    private void initDatas() {
        // The home icon set here is handled in onOptionsItemSelected, which opens the drawer.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        mToolbar.setNavigationIcon(R.drawable.menu_closed);

        // 初始化列表
        initBookList();

        // 初始化top信息
        mPicturePath = mSpref.getString("main_top_picture_path", null);
        // A saved path is decoded with inSampleSize 2, which halves each dimension; for example
        // 2000x1000 becomes 1000x500, a quarter of the pixels. Without a path the default bg
        // drawable is used.
        if (mPicturePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            mPictureBitmap = BitmapFactory.decodeFile(mPicturePath, options);
            mTopImageView.setImageBitmap(mPictureBitmap);
        } else {
            mTopImageView.setBackgroundResource(R.drawable.bg);
        }
        // A null saved text leaves the layout's own text in place.
        String text = mSpref.getString("main_top_text", null);
        if (text != null) {
            mTopEditText.setText(text);
        }

        // 初始化version
        PackageManager pm = this.getPackageManager();
        // Puts the installed version name into the versionname menu title through the format
        // string in R.string.versionname.
        try {
            mNavigationView
                    .getMenu()
                    .findItem(R.id.versionname)
                    .setTitle(
                            String.format(
                                    getResources().getString(R.string.versionname),
                                    pm.getPackageInfo(this.getPackageName(), 0).versionName
                            ));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the stack trace is printed and the menu title stays
            // unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Wires every listener that this activity implements, plus an anonymous handler for the drawer
     * menu.
     */
    private void initListeners() {
        mTopImageView.setOnClickListener(this);
        mTopEditText.setOnFocusChangeListener(this);
        mTopEditText.setOnTouchListener(this);
        mFab.setOnClickListener(this);
        // The drawer root's layout changes are watched so onGlobalLayout can end editing when the
        // heights change.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mFinishBtn.setOnClickListener(this);
        mTop.addOnOffsetChangedListener(this);
        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Item ids that match no case fall through with no action.
                        switch (item.getItemId()) {
                            case R.id.appinfo:
                                new AlertDialog.Builder(mContext)
                                        .setMessage(R.string.app_intro)
                                        .show();
                                break;
                            case R.id.thumb:
                                LogUtil.v(TAG, "thumb clicked");
                                try {
                                    // Opens this package's store page; if no app handles the
                                    // market scheme, a hint toast is shown instead.
                                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(mContext, R.string.no_app_hint,
                                            Toast.LENGTH_LONG).show();
                                }
                                break;
                            case R.id.feedback:
                                LogUtil.v(TAG, "feedback clicked");
                                // The address is copied to the clipboard before the mail app is
                                // tried, so the user still has it if no mail app exists.
                                String email = getResources().getString(R.string.myemail);
                                Toast.makeText(
                                        mContext,
                                        R.string.copy_email_hint,
                                        Toast.LENGTH_LONG
                                ).show();
                                StringUtil.copy(email, mContext);
                                try {
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                    emailIntent.setData(Uri.parse("mailto:" + email));
                                    emailIntent.putExtra(
                                            Intent.EXTRA_SUBJECT,
                                            getResources().getString(R.string.email_subject)
                                    );
                                    startActivity(emailIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(mContext, R.string.no_app_hint,
                                            Toast.LENGTH_LONG).show();
                                }
                        }
                        // Returning false tells NavigationView not to show the tapped item as
                        // selected.
                        return false;
                    }
                });
    }

    /**
     * Binds every view field; the later setup methods depend on these being non-null.
     */
    private void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mBookList = (RecyclerView) findViewById(R.id.book_list_recyclerview);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mTopImageView = (ImageView) findViewById(R.id.top_img);
        mTopEditText = (EditText) findViewById(R.id.top_txt);
        mFinishBtn = (TextView) findViewById(R.id.finish);
        mTop = (AppBarLayout) findViewById(R.id.top);
        mRoot = (DrawerLayout) findViewById(R.id.root);
        mNavigationView = (NavigationView) findViewById(R.id.navigationview);
    }

    // 初始化
    private void initBookList() {
        // Fills mTxtInfos before the adapter is attached, because getItemCount reads it.
        queryTxtInfosFromDB();

        // Rows store their position in a view tag set during binding. After a removal, the
        // remaining rows keep stale positions until they are rebound, so a full refresh follows
        // each finished remove animation.
        mBookList.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onRemoveFinished(RecyclerView.ViewHolder item) {
                mBookListAdapter.notifyDataSetChanged();
                super.onRemoveFinished(item);
            }
        });
        mBookList.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is set on each call, including the reload in onActivityResult.
        mBookList.setAdapter(mBookListAdapter = new BookListAdapter());
    }

    // 从数据库中查询txtinfo
    private void queryTxtInfosFromDB() {
        // The same list object is cleared and refilled on later calls.
        if (mTxtInfos == null) {
            mTxtInfos = new ArrayList<>();
        } else {
            mTxtInfos.clear();
        }

        // Column order fixes the getString/getDouble indexes used below: 0 name, 1 path, 2
        // progress, 3 summary, 4 chapter title.
        Cursor cursor =
                mContentResolver.query(
                        BookListTable.CONTENT_URI,
                        new String[]{
                                "book_name",
                                "book_path",
                                "book_progress",
                                "book_summary",
                                "current_chapter_title"
                        },
                        null,
                        null,
                        null
                );
        while (cursor.moveToNext()) {
            // 这里检测一下文件是否存在，丢失的文件(booklist)也删除掉
            String path = cursor.getString(1);
            // Only books whose file still exists are listed. The row for a missing file is deleted
            // from the book-list table during the same pass.
            if (new File(path).exists()) {
                TxtInfo info = new TxtInfo();
                info.setTitle(cursor.getString(0));
                info.setPath(path);
                // 进度保留两位小数
                double progress = cursor.getDouble(2);
                BigDecimal bigDecimal = new BigDecimal(progress);
                info.setProgress(bigDecimal
                        .setScale(2, RoundingMode.HALF_DOWN)
                        .doubleValue());
                // A null summary becomes an empty string so the row's TextView never gets null.
                info.setSummary(cursor.getString(3) == null ? "" : cursor.getString(3));
                info.setCurrentChapterTitle(cursor.getString(4));
                mTxtInfos.add(info);
            } else {
                mContentResolver.delete(
                        BookListTable.CONTENT_URI,
                        "book_path = ?",
                        new String[]{path}
                );
            }
        }
        cursor.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button only opens the drawer; it does nothing when the drawer is
        // already open, and the event is consumed either way.
        if (item.getItemId() == android.R.id.home) {
            if (!mRoot.isDrawerOpen(mNavigationView)) {
                mRoot.openDrawer(mNavigationView);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the header text and picture path synchronously. A null path, set by the reset option,
     * makes the next initDatas fall back to the default background.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSpref
                .edit()
                .putString("main_top_text", mTopEditText.getText().toString())
                .putString("main_top_picture_path", mPicturePath)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked here; any non-null data counts. For the search screen, a true
        // searchtxt_notify_update extra rebuilds the list from the database.
        if (requestCode == ADD_BOOK_FROM_DISK && data != null) { // 添加书籍时要同步列表
            if (data.getBooleanExtra("searchtxt_notify_update", false)) {
                initBookList();
                mBookListAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == READ_BOOK && data != null) {
            // 阅读回来要同步列表和进度
            TxtInfo info = (TxtInfo) data.getSerializableExtra("txt_info");
            // Replaces the row recorded by the adapter's onClick with the TxtInfo returned by the
            // reader, so the progress and chapter shown are updated.
            mTxtInfos.set(mReadPosition, info);
            mBookListAdapter.notifyDataSetChanged();
        } else if (requestCode == CHOOSE_PHOTO && data != null) {
            // The picked content Uri is resolved to a file path by reading the DATA column of its
            // first row, because the decode below needs a path.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor =
                    getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            mPicturePath = cursor.getString(columnIndex);
            cursor.close();

            // The previous bitmap is recycled before the new one is decoded, so two full images
            // are not held at once.
            if (mPictureBitmap != null && !mPictureBitmap.isRecycled()) {
                mPictureBitmap.recycle();
            }
            // 设置背景
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            // Decoded at half size, as in initDatas.
            mPictureBitmap = BitmapFactory.decodeFile(mPicturePath, options);
            mTopImageView.setImageBitmap(mPictureBitmap);
        }

        // Every request code is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The dialog offers three choices: cancel, pick a new image, or restore the default
            // background.
            case R.id.top_img:
                // 弹出框提供三种选择：放弃选择；选择图片；恢复默认背景
                new AlertDialog.Builder(this)
                        .setTitle(R.string.choose_operation)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(
                                R.string.choose_photo,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Asks any gallery app for an image from external storage;
                                        // the result arrives in the CHOOSE_PHOTO branch of
                                        // onActivityResult.
                                        Intent imgInent =
                                                new Intent(Intent.ACTION_PICK,
                                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                                );
                                        try {
                                            // Without a picker app, the failure is only logged.
                                            startActivityForResult(imgInent, CHOOSE_PHOTO);
                                        } catch (ActivityNotFoundException e) {
                                            LogUtil.e(
                                                    getClass().getName(),
                                                    "无程序可以选择图片！"
                                            );
                                        }
                                    }
                                }
                        )
                        .setNeutralButton(
                                R.string.reduction_photo,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Resetting clears the image and the path, so onDestroy
                                        // saves null and the next launch shows bg.
                                        mTopImageView.setImageBitmap(null);
                                        mPicturePath = null;
                                        if (mPictureBitmap != null) {
                                            mPictureBitmap.recycle();
                                        }
                                        mTopImageView.setBackgroundResource(R.drawable.bg);
                                    }
                                }
                        )
                        .show();
                break;
            case R.id.finish:
                // Clearing focus triggers onFocusChange with false, which hides the keyboard; the
                // button is then hidden.
                mTopEditText.clearFocus();
                // 点了这个按钮隐藏它，然后自动隐藏键盘
                mFinishBtn.setVisibility(View.GONE);
                break;
            case R.id.fab:
                // 跳转到搜索界面
                Intent it = new Intent(mContext, SearchTxtActivity.class);
                startActivityForResult(it, ADD_BOOK_FROM_DISK);
                break;
        }
    }

    // 监听键盘状态
    @Override
    public void onGlobalLayout() {
        // Compares the whole window's root height with the drawer's height; when they are equal,
        // the difference is 0 and nothing happens.
        int heightDiff = mRoot.getRootView().getHeight() - mRoot.getHeight();
        // Focus is cleared only when the difference is below minus a third of the screen height;
        // for example, a 1920 px screen gives a threshold of -640.
        if (heightDiff < -SizeUtil.getScreenHeight(this) / 3) {
            mTopEditText.clearFocus();
        }
    }

    // 编辑状态下的完成标识
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus shows the finish button; losing it hides the soft keyboard if the input
        // method is active.
        if (hasFocus) {
            if (mFinishBtn.getVisibility() == View.GONE) {
                mFinishBtn.setVisibility(View.VISIBLE);
            }
        } else {
            // 收起键盘
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(mTopEditText.getWindowToken(), 0);
            }
        }
    }

    // 编辑状态下文本可拖动
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Focus is cleared on every touch, so dragging never leaves the text in editing mode.
        mTopEditText.clearFocus();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both the down point and the last move point start at the touch location.
                mDownX = event.getX();
                mDownY = event.getY();
                mMoveX = event.getX();
                mMoveY = event.getY();
                break;

            // Dragging requires the text's layout params to be RelativeLayout params.
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) mTopEditText.getLayoutParams();
                // Margins move by the change since the previous event, truncated to int; for
                // example leftMargin 10, last x 100 and new x 130 give 40.
                lp.leftMargin = (int) (lp.leftMargin + (event.getX() - mMoveX));
                lp.topMargin = (int) (lp.topMargin + (event.getY() - mMoveY));
                mTopEditText.setLayoutParams(lp);
                mMoveX = event.getX();
                mMoveY = event.getY();
                break;
        }
        // Returning false lets the EditText handle the event as well.
        return false;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is 0 when the bar is expanded and grows negative as it collapses. With a
        // 600 px header, the threshold is -300, so an offset of -350 hides the finish button and
        // ends editing.
        if (verticalOffset < -mTop.getHeight() / 2) {
            if (mFinishBtn.getVisibility() == View.VISIBLE) {
                mFinishBtn.setVisibility(View.GONE);
                mTopEditText.clearFocus();
            }
        }
    }

    /**
     * Reads rows straight from mTxtInfos. One instance serves as the click and long-click listener
     * for every row, using the position stored in each row's tag.
     */
    class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookCoverViewHolder>
            implements View.OnClickListener,
            View.OnLongClickListener {

        @Override
        public BookCoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params, but not attached, as RecyclerView
            // requires.
            return new BookCoverViewHolder(
                    LayoutInflater.from(mContext)
                            .inflate(R.layout.book_cover,
                                    parent,
                                    false
                            )
            );
        }

        @Override
        public void onBindViewHolder(BookCoverViewHolder holder, int position) {
            TxtInfo txtInfo = mTxtInfos.get(position);
            holder.title.setText(txtInfo.getTitle());
            holder.summary.setText(txtInfo.getSummary());
            // Shows the rounded progress; for example 12.34 becomes "阅读至 12.34%".
            holder.readProgress.setText("阅读至 " + txtInfo.getProgress() + "%");

            // The tag holds the bound position, which the click handlers read back; it can be
            // stale until the row is rebound.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setOnLongClickListener(this);
        }

        @Override
        public int getItemCount() {
            return mTxtInfos.size();
        }

        // 跳转阅读界面
        @Override
        public void onClick(View v) {
            // Stores the tapped position in mReadPosition before starting the reader, so the
            // READ_BOOK result replaces the same row.
            Intent intent = new Intent(mContext, ReadActivity.class);
            mReadPosition = (int) v.getTag();
            TxtInfo txtInfo = mTxtInfos.get(mReadPosition);
            intent.putExtra("txt_info", txtInfo);

            startActivityForResult(intent, READ_BOOK);
        }

        @Override
        public boolean onLongClick(View v) {
            // Position is captured as final so both dialog handlers act on the row that was
            // long-pressed.
            final int postition = (int) v.getTag();
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.delete_hint)
                    .setPositiveButton(
                            R.string.delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the book from the shelf only: the book-list row is
                                    // deleted, and the phone-wide row is kept with if_opened set
                                    // back to 0.
                                    TxtInfo info = mTxtInfos.get(postition);
                                    mTxtInfos.remove(postition);
                                    mBookListAdapter.notifyItemRemoved(postition);
                                    // booklist要删除，全部列表还原成未打开状态
                                    mContentResolver.delete(BookListTable.CONTENT_URI,
                                            "book_path =? ",
                                            new String[]{info.getPath()});
                                    ContentValues values = new ContentValues();
                                    values.put("if_opened", 0);
                                    mContentResolver.update(PhoneBookAllList.CONTENT_URI,
                                            values,
                                            "book_path =? ",
                                            new String[]{info.getPath()});
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.no, null)
                    .setNeutralButton(
                            R.string.delete_resource_meantime,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the book entirely: the book-list row, the file on
                                    // disk and the phone-wide row are all deleted.
                                    TxtInfo info = mTxtInfos.get(postition);
                                    mTxtInfos.remove(postition);
                                    mBookListAdapter.notifyItemRemoved(postition);
                                    // booklist和全部列表都要删除，同时删除源文件
                                    mContentResolver.delete(BookListTable.CONTENT_URI,
                                            "book_path =? ",
                                            new String[]{info.getPath()});
                                    new File(info.getPath()).delete();
                                    mContentResolver.delete(PhoneBookAllList.CONTENT_URI,
                                            "book_path =? ",
                                            new String[]{info.getPath()});

                                }
                            }
                    )
                    .show();
            // Returning true consumes the long press, so the row's click does not also open the
            // reader.
            return true;
        }

        /**
         * Caches the three text views of a book row so binding doesn't look them up each time.
         */
        class BookCoverViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView readProgress;
            TextView summary;

            public BookCoverViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.book_cover_title);
                readProgress = (TextView) itemView.findViewById(R.id.book_cover_progress);
                summary = (TextView) itemView.findViewById(R.id.book_cover_summary);
            }
        }
    }
}
