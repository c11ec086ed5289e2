/*
 * Robolectric tests for ReadActivity, reached the way a user reaches it: a shelf book is tapped in
 * MainActivity, and the intent that tap starts is handed to a newly built ReadActivity. Reading
 * position is checked indirectly. Pausing makes the activity write book_progress and
 * current_chapter_title to its BookListTable row, which row reads back. Reader options are checked
 * in the reader_settings preferences. Gestures are down, move and up touches on the root view, and
 * the main looper is advanced explicitly so animations and timers run.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookListTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.example.txtreader.TestSupport.context;
import static com.example.txtreader.TestSupport.count;
import static com.example.txtreader.TestSupport.idle;
import static com.example.txtreader.TestSupport.shelfBook;
import static com.example.txtreader.TestSupport.startApp;
import static com.example.txtreader.TestSupport.touch;
import static com.example.txtreader.TestSupport.waitFor;
import static com.example.txtreader.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

    /** 200 lines of equal length: 12 bytes each in GBK, 2400 in all. */
    private static String lines() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            // In UTF-8 the same line takes 16 bytes, 3200 in all.
            text.append(String.format("第%03d行内容\n", i));
        }
        return text.toString();
    }

    private static String chapters() {
        // Two chapters, each a heading line and 40 body lines of 13 UTF-8 bytes. The whole text is
        // 1074 bytes, and the second heading starts at byte 537.
        StringBuilder text = new StringBuilder("第一章 开始\n");
        for (int i = 0; i < 40; i++) {
            text.append("一行正文\n");
        }
        text.append("第二章 继续\n");
        for (int i = 0; i < 40; i++) {
            text.append("二行正文\n");
        }
        return text.toString();
    }

    /** Opens the shelf's first book as a tap on it does. */
    private static ActivityController<ReadActivity> read() throws Exception {
        MainActivity main = startApp().get();
        ((RecyclerView) main.findViewById(R.id.book_list_recyclerview)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric does not launch started activities, so the reader is built here from the
        // captured intent.
        ActivityController<ReadActivity> controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        // Idling runs the posted work that renders the first page.
        idle();
        return controller;
    }

    /**
     * The returned cursor is on the book's BookListTable row, and the caller must close it.
     */
    private static Cursor row(File file) {
        Cursor cursor = context().getContentResolver().query(BookListTable.CONTENT_URI,
                new String[]{"book_progress", "current_chapter_title"}, "book_path = ?",
                new String[]{file.getAbsolutePath()}, null);
        cursor.moveToFirst();
        return cursor;
    }

    /** The progress that onPause stores, read after a pause and resume. */
    private static double storedProgress(ActivityController<ReadActivity> controller, File file) {
        // Pausing writes the row, and resuming puts the activity back so the test can go on.
        controller.pause().resume();
        try (Cursor cursor = row(file)) {
            return cursor.getDouble(0);
        }
    }

    /** The chapter title that onPause stores, read after a pause and resume. */
    private static String storedChapter(ActivityController<ReadActivity> controller, File file) {
        controller.pause().resume();
        try (Cursor cursor = row(file)) {
            return cursor.getString(1);
        }
    }

    private static SharedPreferences settings() {
        return context().getSharedPreferences("reader_settings", Activity.MODE_PRIVATE);
    }

    /**
     * A right-to-left swipe (250 to 100) turns forward and left-to-right turns back. The 500 ms
     * idle lets the page-turn animation finish.
     */
    private static void swipe(View root, float fromX, float toX) {
        touch(root, MotionEvent.ACTION_DOWN, fromX, 200);
        touch(root, MotionEvent.ACTION_MOVE, toX, 200);
        touch(root, MotionEvent.ACTION_UP, toX, 200);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the centre of the page and returns the bottom menu it opens. */
    private static View openMenu(ReadActivity activity) {
        View root = activity.findViewById(R.id.root);
        // Down, move and up at one point make a tap with no horizontal travel, so no page turns.
        touch(root, MotionEvent.ACTION_DOWN, 160, 200);
        touch(root, MotionEvent.ACTION_MOVE, 160, 200);
        touch(root, MotionEvent.ACTION_UP, 160, 200);
        idle();
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView();
    }

    private static void click(View menu, int id, int times) {
        for (int i = 0; i < times; i++) {
            menu.findViewById(id).performClick();
        }
        // A single idle after all clicks lets the page and the display catch up.
        idle();
    }

    @Test
    public void opensAShelfBookAtItsProgressAndSwipesPagesBothWays() throws Exception {
        // The progress that onPause stores for a page at byte 684, the start of line 58; in
        // doubles it leads back to a hair under 684, which must not start the page a byte early.
        double start = 684.0 / 2400 * 100.0;
        File book = shelfBook("lines", lines(), "GBK", start);
        ActivityController<ReadActivity> controller = read();
        ImageView page = controller.get().findViewById(R.id.read_imgview);
        assertTrue(page.getDrawable() instanceof BitmapDrawable);
        // Opening at the stored percentage and storing it back gives the same value, so the page
        // starts exactly at byte 684.
        assertEquals(start, storedProgress(controller, book), 1e-9);

        View root = controller.get().findViewById(R.id.root);
        swipe(root, 250, 100);
        double forward = storedProgress(controller, book);
        // One page forward adds 9.5%: 228 of 2400 bytes, which is 19 lines of 12 bytes.
        assertEquals(start + 9.5, forward, 1e-9);
        swipe(root, 100, 250);
        assertEquals(start, storedProgress(controller, book), 1e-9);
    }

    @Test
    public void opensATextFileHandedOverByAnotherApp() throws Exception {
        File file = writeFile("outside.txt", chapters(), "UTF-8");
        ActivityController<MainActivity> main = startApp();
        // A file uri in ACTION_VIEW is how another app hands a text file to the reader.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        ActivityController<ReadActivity> controller = Robolectric.buildActivity(ReadActivity.class, view).setup();
        // The reader adds the outside file to the shelf, named after its file name without ".txt",
        // and sets open_book_outside.
        assertEquals(1, count(BookListTable.CONTENT_URI, "book_path = ? and book_name = ?", file.getAbsolutePath(), "outside"));
        assertTrue(controller.get().getSharedPreferences("main_top_pref", Activity.MODE_PRIVATE)
                .getBoolean("open_book_outside", false));
        // Chapters are parsed off the main thread, so the test waits until book_chapters begins
        // with the first heading.
        waitFor(() -> count(BookListTable.CONTENT_URI, "book_chapters like ?", "第一章 开始%") == 1);
        swipe(controller.get().findViewById(R.id.root), 250, 100);
        double progress = storedProgress(controller, file);
        assertTrue(progress > 0);
        controller.pause().stop().destroy();

        // Known now: it resumes where it was left, with no second row.
        controller = Robolectric.buildActivity(ReadActivity.class, view).setup();
        assertEquals(progress, storedProgress(controller, file), 1e-9);
        assertEquals(1, count(BookListTable.CONTENT_URI, null));

        // The shelf refreshes when it resumes.
        main.pause().resume();
        assertEquals(1, ((RecyclerView) main.get().findViewById(R.id.book_list_recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void pauseSavesProgressAndChapterAndBackReturnsRoundedProgress() throws Exception {
        File book = shelfBook("chapters", chapters(), "UTF-8", 0);
        ActivityController<ReadActivity> controller = read();
        View root = controller.get().findViewById(R.id.root);
        for (int i = 0; i < 3; i++) {
            swipe(root, 250, 100);
        }
        controller.pause();
        Cursor cursor = row(book);
        double progress = cursor.getDouble(0);
        assertTrue(progress > 0);
        // Three forward pages reach the second chapter, and its title is stored with the trailing
        // newline it has in the text.
        assertEquals("第二章 继续\n", cursor.getString(1));
        cursor.close();
        controller.resume();

        controller.get().onBackPressed();
        TxtInfo info = (TxtInfo) shadowOf(controller.get()).getResultIntent().getSerializableExtra("txt_info");
        // Back returns progress rounded to two places, within 0.005 of the stored value, so
        // progress times 100 is a whole number. For example, 12.3456 comes back as 12.35.
        assertEquals(progress, info.getProgress(), 0.005);
        assertEquals(Math.round(info.getProgress() * 100), info.getProgress() * 100, 1e-6);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void bottomMenuChangesSettingsThatTheNextOpenUses() throws Exception {
        File book = shelfBook("chapters", chapters(), "UTF-8", 0);
        // The fonts folder under txtReader on storage supplies the typeface choices. Under the
        // default graphics mode this empty file still gives two entries.
        writeFile("txtReader/fonts/serif.ttf", "", "UTF-8");
        ActivityController<ReadActivity> controller = read();
        View menu = openMenu(controller.get());

        // Chapter steps and the progress bar.
        click(menu, R.id.plus, 1);
        // In the default menu mode, plus jumps to the next chapter and minus goes back to the
        // first, at 0%.
        assertEquals("第二章 继续\n", storedChapter(controller, book));
        click(menu, R.id.minus, 1);
        assertEquals(0.0, storedProgress(controller, book), 1e-9);
        ((SeekBar) menu.findViewById(R.id.seekbar)).setProgress(30);
        idle();
        assertEquals(30.0, storedProgress(controller, book), 0.1);

        click(menu, R.id.textsize, 1);
        click(menu, R.id.plus, 3);
        click(menu, R.id.line_space, 1);
        click(menu, R.id.minus, 2);
        click(menu, R.id.light, 1);
        click(menu, R.id.plus, 5);
        // The display shows the brightness after five plus steps, and it must exceed 125.
        int brightness = Integer.parseInt(((TextView) controller.get().findViewById(R.id.progress_display)).getText().toString());
        assertTrue(brightness > 125);
        click(menu, R.id.bg_color, 1);
        ((LinearLayout) menu.findViewById(R.id.bottom_selections)).getChildAt(1).performClick();
        click(menu, R.id.text_color, 1);
        ((LinearLayout) menu.findViewById(R.id.bottom_selections)).getChildAt(1).performClick();
        click(menu, R.id.text_typeface, 1);
        LinearLayout fonts = menu.findViewById(R.id.bottom_selections);
        assertEquals(2, fonts.getChildCount());
        fonts.getChildAt(1).performClick();
        controller.pause().stop().destroy();

        String[] bg = context().getResources().getStringArray(R.array.bg_colors);
        String[] text = context().getResources().getStringArray(R.array.text_colors);
        String font = new File(TestSupport.storage(), "txtReader/fonts/serif.ttf").getAbsolutePath();
        // The values are checked after this reader closes and again after another open and close,
        // which shows that opening reads them back and saving leaves them unchanged.
        for (int open = 0; open < 2; open++) {
            assertEquals(15, settings().getInt("reader_settings_textsize", 0));
            assertEquals(8, settings().getInt("reader_settings_linespace", 0));
            assertEquals(brightness, settings().getInt("reader_settings_brightness", 0));
            assertEquals(Color.parseColor(bg[1]), settings().getInt("reader_settings_bgcolor", 0));
            assertEquals(Color.parseColor(text[1]), settings().getInt("reader_settings_textcolor", 0));
            assertEquals(font, settings().getString("reader_settings_typeface", null));
            // The next open reads them back and saves them again as they were.
            read().pause().stop().destroy();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // fonts are parsed for real
    public void aBrokenFontIsLeftOutOfTheTypefaceMenu() throws Exception {
        shelfBook("chapters", chapters(), "UTF-8", 0);
        writeFile("txtReader/fonts/broken.ttf", "", "UTF-8");
        View menu = openMenu(read().get());
        click(menu, R.id.text_typeface, 1);
        // With real font parsing, the empty broken.ttf fails to load and is not offered, so one
        // entry remains.
        assertEquals(1, ((LinearLayout) menu.findViewById(R.id.bottom_selections)).getChildCount());
    }

    @Test
    public void menuKeepsTextSizeLineSpaceAndBrightnessInRange() throws Exception {
        shelfBook("lines", lines(), "UTF-8", 0);
        settings().edit().putInt("reader_settings_linespace", 32)
                .putInt("reader_settings_brightness", 249).commit();
        ActivityController<ReadActivity> controller = read();
        View menu = openMenu(controller.get());
        TextView display = controller.get().findViewById(R.id.progress_display);

        click(menu, R.id.textsize, 1);
        click(menu, R.id.minus, 1);
        // The text size stops at 12. Minus stays there, and moving the bar to 5 is pulled back to
        // 12.
        assertEquals("12", display.getText().toString());
        ((SeekBar) menu.findViewById(R.id.seekbar)).setProgress(5);
        assertEquals(12, ((SeekBar) menu.findViewById(R.id.seekbar)).getProgress());
        click(menu, R.id.line_space, 1);
        click(menu, R.id.plus, 3);
        // From the preset 32, three plus steps show 34, while 33 is what gets saved.
        assertEquals("34", display.getText().toString());
        click(menu, R.id.light, 1);
        click(menu, R.id.plus, 3);
        // Brightness stops at 250 on the way up from 249, and at 0 on the way down from 1.
        assertEquals("250", display.getText().toString());
        controller.pause();
        assertEquals(12, settings().getInt("reader_settings_textsize", 0));
        assertEquals(33, settings().getInt("reader_settings_linespace", 0));
        assertEquals(250, settings().getInt("reader_settings_brightness", 0));

        settings().edit().putInt("reader_settings_brightness", 1).commit();
        controller = read();
        menu = openMenu(controller.get());
        click(menu, R.id.light, 1);
        click(menu, R.id.minus, 3);
        controller.pause();
        // The default of -1 tells a stored 0 apart from a missing key.
        assertEquals(0, settings().getInt("reader_settings_brightness", -1));
    }

    @Test
    public void chapterListJumpsToTheChapter() throws Exception {
        File book = shelfBook("chapters", chapters(), "UTF-8", 0);
        ActivityController<ReadActivity> controller = read();
        View menu = openMenu(controller.get());
        click(menu, R.id.chapters, 1);
        RecyclerView list = controller.get().findViewById(R.id.chapters_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        TextView second = (TextView) list.getChildAt(1);
        // List items show the heading without its trailing newline.
        assertEquals("第二章 继续", second.getText().toString());
        second.performClick();
        long offset = chapters().substring(0, chapters().indexOf("第二章")).getBytes("UTF-8").length;
        // The jump lands on the heading's byte offset: 537 of 1074 UTF-8 bytes, exactly 50%.
        assertEquals(offset * 100.0 / book.length(), storedProgress(controller, book), 1e-9);
    }

    @Test
    public void autoPageTurnsPagesOnItsTimer() throws Exception {
        File book = shelfBook("lines", lines(), "UTF-8", 0);
        ActivityController<ReadActivity> controller = read();
        View menu = openMenu(controller.get());
        click(menu, R.id.auto_page, 1);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.auto_page_yes).getVisibility());
        click(menu, R.id.auto_page_time_minus, 30);
        // Thirty presses leave the interval at 2s.
        assertEquals("2s", ((TextView) menu.findViewById(R.id.auto_page_time)).getText().toString());
        click(menu, R.id.auto_page_yes, 1);
        ImageView page = controller.get().findViewById(R.id.read_imgview);
        Bitmap first = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // The timer has fired once a new bitmap replaces the first one. The extra 300 ms lets that
        // page turn settle before progress is read.
        waitFor(() -> ((BitmapDrawable) page.getDrawable()).getBitmap() != first);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // One timed turn moves one page, 9.5% of this UTF-8 copy: 304 of 3200 bytes, 19 lines of
        // 16 bytes.
        assertEquals(9.5, storedProgress(controller, book), 1e-9);
        assertTrue(settings().getBoolean("reader_settings_autopage", false));
        assertEquals(2, settings().getInt("reader_settings_autopage_time", 0));
    }

    @Test
    public void batteryChangesRedrawThePage() throws Exception {
        shelfBook("lines", lines(), "UTF-8", 0);
        ActivityController<ReadActivity> controller = read();
        ImageView page = controller.get().findViewById(R.id.read_imgview);
        Bitmap before = ((BitmapDrawable) page.getDrawable()).getBitmap();
        context().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        idle();
        // A battery broadcast makes the reader redraw the page into a new Bitmap object rather
        // than reuse the old one.
        assertNotSame(before, ((BitmapDrawable) page.getDrawable()).getBitmap());
    }
}
