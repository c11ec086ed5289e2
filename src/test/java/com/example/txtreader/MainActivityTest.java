/*
 * Robolectric tests that drive MainActivity through the TestSupport helpers and check what it
 * leaves behind: rows in the two provider tables, the main_top_pref preferences, started intents,
 * dialogs and toasts. Each test writes its own files or shelf rows first and then starts the
 * activity. Work that the activity does on other threads, such as the storage scan, is awaited
 * with waitFor polling rather than asserted at once. pref and allBooks read back persisted state.
 * PickedImages is registered as a content provider so that an image-pick result can be resolved to
 * a real file.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookListTable;
import com.example.txtreader.model.TxtReaderContentProvider.PhoneBookAllList;
import com.example.txtreader.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.example.txtreader.TestSupport.clickDialogButton;
import static com.example.txtreader.TestSupport.context;
import static com.example.txtreader.TestSupport.count;
import static com.example.txtreader.TestSupport.findText;
import static com.example.txtreader.TestSupport.shelfBook;
import static com.example.txtreader.TestSupport.startApp;
import static com.example.txtreader.TestSupport.storage;
import static com.example.txtreader.TestSupport.touch;
import static com.example.txtreader.TestSupport.waitFor;
import static com.example.txtreader.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same preferences file the activity writes. The tests read or set its
     * bookchange_service_start_time, main_top_know_edit and open_book_outside keys.
     */
    private static SharedPreferences pref() {
        return context().getSharedPreferences("main_top_pref", Activity.MODE_PRIVATE);
    }

    /**
     * Ordering by book_name keeps row order fixed, ASCII "apple" before "书". The column indexes
     * used below follow this projection's order: 0 name, 1 length, 2 first letter, 3 modify time,
     * 4 opened flag.
     */
    private static Cursor allBooks() {
        return context().getContentResolver().query(PhoneBookAllList.CONTENT_URI,
                new String[]{"book_name", "book_length", "book_name_firstletter", "last_modify_time", "if_opened"},
                null, null, "book_name");
    }

    @Test
    public void startOpensTheBookshelf() throws Exception {
        MainActivity activity = startApp().get();
        assertTrue(activity.findViewById(R.id.root) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.navigationview) instanceof NavigationView);
        assertTrue(activity.findViewById(R.id.top_img) instanceof ImageView);
        assertTrue(activity.findViewById(R.id.top_txt) instanceof EditText);
        assertTrue(activity.findViewById(R.id.fab) instanceof FloatingActionButton);
        RecyclerView list = activity.findViewById(R.id.book_list_recyclerview);
        assertEquals(View.VISIBLE, list.getVisibility());
        // With no shelf rows the adapter has no items, yet the list stays visible.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void storageScanFillsAllBookListAndKeepsItInStep() throws Exception {
        File apple = writeFile("apple.txt", "some text", "UTF-8");
        writeFile("deep/er/still/书.txt", "正文", "UTF-8");
        writeFile("empty.txt", "", "UTF-8");
        writeFile("notes.md", "not a book", "UTF-8");
        startApp();
        // Four files are written but only two rows are expected. The scan keeps non-empty .txt
        // files found at any depth, and leaves out empty.txt and notes.md.
        waitFor(() -> count(PhoneBookAllList.CONTENT_URI, null) == 2);
        Cursor cursor = allBooks();
        cursor.moveToFirst();
        assertEquals("apple", cursor.getString(0));
        assertEquals(apple.length(), cursor.getLong(1));
        // The first letter is stored uppercase, and a Chinese title also gets a Latin letter, "S"
        // for 书 below.
        assertEquals("A", cursor.getString(2));
        // last_modify_time holds the file's lastModified milliseconds, and if_opened is 0 for a
        // book never opened.
        assertEquals(apple.lastModified(), cursor.getLong(3));
        assertEquals(0, cursor.getInt(4));
        cursor.moveToNext();
        assertEquals("书", cursor.getString(0));
        assertEquals("S", cursor.getString(2));
        cursor.close();

        // A later start adds only the new file.
        writeFile("banana.txt", "more", "UTF-8");
        startApp();
        waitFor(() -> count(PhoneBookAllList.CONTENT_URI, null) == 3);
        // The pause gives a duplicate insert time to land before checking that a rescan kept
        // "apple" as a single row.
        Thread.sleep(300);
        assertEquals(1, count(PhoneBookAllList.CONTENT_URI, "book_name = ?", "apple"));

        // Within the hour a vanished file keeps its row; after it, the row goes.
        assertTrue(apple.delete());
        startApp();
        Thread.sleep(300);
        // Within the hour the deleted apple.txt still has its row, so the count stays 3.
        assertEquals(3, count(PhoneBookAllList.CONTENT_URI, null));
        // 3,700,000 ms is 61 minutes 40 seconds, 100,000 ms past the hour. Backdating the stored
        // start time lets the next start prune the vanished file.
        pref().edit().putLong("bookchange_service_start_time", System.currentTimeMillis() - 3700000).commit();
        startApp();
        waitFor(() -> count(PhoneBookAllList.CONTENT_URI, null) == 2);
        assertEquals(0, count(PhoneBookAllList.CONTENT_URI, "book_name = ?", "apple"));
    }

    @Test
    public void scanWithoutStorageShowsItsHintAndFinishes() throws Exception {
        // Mounted but empty.
        storage();
        MainActivity activity = startApp().get();
        // The activity finishes from the scan's result, so the test waits for it rather than
        // asserting at once.
        waitFor(activity::isFinishing);
        assertEquals(context().getString(R.string.no_sdcard_file), ShadowToast.getTextOfLatestToast());

        // A removed card gives a different hint from an empty one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity = startApp().get();
        waitFor(activity::isFinishing);
        assertEquals(context().getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookListShowsBooksOpensThemAndTakesBackProgress() throws Exception {
        // The stored progress 12.345 is shown rounded to two places, "12.35%".
        shelfBook("alpha", "第一行\n\n第二行\n", "UTF-8", 12.345);
        File gone = shelfBook("gone", "第一行\n", "UTF-8", 0);
        // A shelf row whose file is gone is dropped on start. It is not listed and leaves no
        // BookListTable row.
        assertTrue(gone.delete());
        MainActivity activity = startApp().get();
        RecyclerView list = activity.findViewById(R.id.book_list_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, count(BookListTable.CONTENT_URI, "book_path = ?", gone.getAbsolutePath()));
        View row = list.getChildAt(0);
        assertNotNull(findText(row, "alpha"));
        // The summary drops the blank line: "第一行\n\n第二行\n" shows as "第一行\n第二行\n".
        assertNotNull(findText(row, "第一行\n第二行\n"));
        assertNotNull(findText(row, "阅读至 12.35%"));

        row.performClick();
        // The reader is opened for a result, with the TxtInfo in the "txt_info" extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ReadActivity.class.getName(), started.intent.getComponent().getClassName());
        TxtInfo info = (TxtInfo) started.intent.getSerializableExtra("txt_info");
        assertEquals("alpha", info.getTitle());

        info.setProgress(42.5);
        // The reader's result carries the same TxtInfo with new progress. After idling, the row
        // shows "阅读至 42.5%", two places at most and no trailing zero.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("txt_info", info));
        TestSupport.idle();
        assertNotNull(findText(list, "阅读至 42.5%"));
    }

    @Test
    public void longPressDeletesFromShelfOrWithItsFile() throws Exception {
        File alpha = shelfBook("alpha", "第一行\n", "UTF-8", 0);
        File beta = shelfBook("beta", "第一行\n", "UTF-8", 0);
        MainActivity activity = startApp().get();
        waitFor(() -> count(PhoneBookAllList.CONTENT_URI, null) == 2);
        RecyclerView list = activity.findViewById(R.id.book_list_recyclerview);

        // Rows are in shelf order, so child 0 is alpha first and then, once alpha is removed,
        // beta.
        list.getChildAt(0).performLongClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, count(BookListTable.CONTENT_URI, "book_path = ?", alpha.getAbsolutePath()));
        // The positive button removes the book from the shelf only. Its allBookList row stays with
        // if_opened reset to 0, and the file is kept.
        assertEquals(1, count(PhoneBookAllList.CONTENT_URI, "book_path = ? and if_opened = 0", alpha.getAbsolutePath()));
        assertTrue(alpha.exists());

        list.getChildAt(0).performLongClick();
        // The neutral button deletes the file as well, which removes the book from both tables and
        // from disk.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, count(BookListTable.CONTENT_URI, null));
        assertEquals(0, count(PhoneBookAllList.CONTENT_URI, "book_path = ?", beta.getAbsolutePath()));
        assertFalse(beta.exists());
    }

    /** Answers the gallery's query for a picked image with the file's path. */
    public static class PickedImages extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test sets the
         * path here before the pick result arrives.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query, whatever the uri or projection, gets one row with a DATA column holding
            // the file path, which the activity reads to load the picked image.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void topBannerPicksAPhotoEditsDragsAndIsRestored() throws Exception {
        File photo = new File(storage(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PickedImages.path = photo.getAbsolutePath();
        Robolectric.setupContentProvider(PickedImages.class, "picked");

        ActivityController<MainActivity> controller = startApp();
        MainActivity activity = controller.get();
        ImageView image = activity.findViewById(R.id.top_img);
        image.performClick();
        // The positive button of the banner dialog starts the gallery pick.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/images/1")));
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        EditText text = activity.findViewById(R.id.top_txt);
        TextView finish = activity.findViewById(R.id.finish);
        text.requestFocus();
        // Focusing the banner text shows the finish button, and clicking it hides the button
        // again.
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        assertEquals(View.GONE, finish.getVisibility());
        text.setText("我的书架");
        int left = ((RelativeLayout.LayoutParams) text.getLayoutParams()).leftMargin;
        int top = ((RelativeLayout.LayoutParams) text.getLayoutParams()).topMargin;
        touch(text, MotionEvent.ACTION_DOWN, 10, 10);
        touch(text, MotionEvent.ACTION_MOVE, 30, 40);
        // The text follows the finger's movement: down at (10, 10) and move to (30, 40) shift the
        // margins by 20 left and 30 down.
        assertEquals(left + 20, ((RelativeLayout.LayoutParams) text.getLayoutParams()).leftMargin);
        assertEquals(top + 30, ((RelativeLayout.LayoutParams) text.getLayoutParams()).topMargin);
        // Destroying and starting again checks that the text and the picture are both stored and
        // restored.
        controller.pause().stop().destroy();

        activity = startApp().get();
        assertEquals("我的书架", ((EditText) activity.findViewById(R.id.top_txt)).getText().toString());
        image = activity.findViewById(R.id.top_img);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // Restoring the default drops the picture.
        image.performClick();
        // The neutral button restores the default: the image bitmap is cleared and a background
        // drawable is shown instead.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertNotNull(image.getBackground());
    }

    @Test
    public void drawerOffersIntroRatingFeedbackAndVersion() throws Exception {
        MainActivity activity = startApp().get();
        DrawerLayout drawer = activity.findViewById(R.id.root);
        NavigationView navigation = activity.findViewById(R.id.navigationview);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The drawer slides in frame by frame.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(navigation));
        assertEquals("版本 1.0", navigation.getMenu().findItem(R.id.versionname).getTitle().toString());

        navigation.getMenu().performIdentifierAction(R.id.appinfo, 0);
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.app_intro),
                ((TextView) intro.findViewById(android.R.id.message)).getText().toString());

        navigation.getMenu().performIdentifierAction(R.id.thumb, 0);
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The rating item opens the app's own market page by package id.
        assertEquals("market://details?id=com.example.txtreader", market.getDataString());

        navigation.getMenu().performIdentifierAction(R.id.feedback, 0);
        String email = context().getString(R.string.myemail);
        // Feedback copies the email address to the clipboard, which StringUtil.paste reads back,
        // and opens a mailto intent.
        assertEquals(email, StringUtil.paste(context()));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + email, mail.getDataString());

        // With nothing to handle the market link, a toast says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        navigation.getMenu().performIdentifierAction(R.id.thumb, 0);
        assertEquals(context().getString(R.string.no_app_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartHintIsRememberedOnceKnown() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        View decor = controller.get().getWindow().getDecorView();
        assertNotNull(findText(decor, context().getString(R.string.main_top_img_and_text_hint)));
        findText(decor, context().getString(R.string.know_it)).performClick();
        // Tapping know_it stores main_top_know_edit as true, and the next start then shows no
        // hint.
        assertTrue(pref().getBoolean("main_top_know_edit", false));
        controller.pause().stop().destroy();

        MainActivity again = startApp().get();
        assertNull(findText(again.getWindow().getDecorView(), context().getString(R.string.main_top_img_and_text_hint)));
    }
}
