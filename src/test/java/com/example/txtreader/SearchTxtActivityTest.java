/*
 * Robolectric tests of the import screen opened from the main screen's floating button. They cover
 * how the screen groups unopened text files, how a tapped book is imported and opened,
 * swipe-to-delete and long-press, and how it quits without storage. Each test writes files into
 * emulated external storage with a chosen modification age, starts the app, waits for its scan to
 * record them, then builds the screen from the very intent the main activity sent. Rows are read
 * two ways: boundRows binds every adapter position into fresh holders, while rowOf searches only
 * rows laid out on screen, which are the ones touches reach. The main activity and its pending
 * request stay in fields so the screen's result can be handed back.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookListTable;
import com.example.txtreader.model.TxtReaderContentProvider.PhoneBookAllList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.example.txtreader.TestSupport.context;
import static com.example.txtreader.TestSupport.count;
import static com.example.txtreader.TestSupport.findText;
import static com.example.txtreader.TestSupport.idle;
import static com.example.txtreader.TestSupport.startApp;
import static com.example.txtreader.TestSupport.touch;
import static com.example.txtreader.TestSupport.waitFor;
import static com.example.txtreader.TestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTxtActivityTest {
    /**
     * Milliseconds in a day, 86,400,000; the L on the last factor makes the final multiplication
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Set by openImportScreen; the shelf test hands the import screen's result back to it.
     */
    private MainActivity main;
    /**
     * The request the floating button started; its intent builds the import screen and later
     * identifies the result handed back to main.
     */
    private ShadowActivity.IntentForResult opened;

    /**
     * Writes UTF-8 text under external storage and backdates its modification time by age
     * milliseconds. In the listing test the age-0 files appear under the first header and the
     * three-day-old ones under letter groups.
     */
    private static File book(String name, String text, long age) throws Exception {
        File file = writeFile(name, text, "UTF-8");
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /** Starts the app, lets it scan, and opens the import screen from the floating button. */
    private ActivityController<SearchTxtActivity> openImportScreen(int books) throws Exception {
        // books is the number of text files the caller wrote; waiting for that many
        // PhoneBookAllList rows ensures the app's scan finished before the screen is built.
        main = startApp().get();
        waitFor(() -> count(PhoneBookAllList.CONTENT_URI, null) == books);
        main.findViewById(R.id.fab).performClick();
        // getNextStartedActivityForResult only records the request, so the screen is built by hand
        // from its intent.
        opened = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<SearchTxtActivity> controller =
                Robolectric.buildActivity(SearchTxtActivity.class, opened.intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.txtsearch_listview);
        // The adapter is set only after the screen's loading work, so waitFor idles until it
        // appears and callers get a filled list.
        waitFor(() -> list.getAdapter() != null);
        return controller;
    }

    /** Each row of the list as the adapter binds it. */
    @SuppressWarnings("unchecked")
    private static List<View> boundRows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        // The unchecked cast is what the SuppressWarnings covers; going through getItemViewType
        // makes header and book positions get their own layouts.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position means off-screen rows are included and each view carries
            // exactly what binding set, such as the divider's visibility.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (View row : boundRows(list)) {
            TextView title = row.findViewById(R.id.title);
            // Header rows have no title view, so their label comes from the letter view and the
            // result mixes header labels and book names in adapter order.
            rows.add(title != null ? title.getText().toString()
                    : ((TextView) row.findViewById(R.id.txtsearch_listview_item_letter)).getText().toString());
        }
        return rows;
    }

    private static void tap(View row) throws InterruptedException {
        // DOWN and UP land on the same point, so no movement can read as a swipe.
        touch(row, MotionEvent.ACTION_DOWN, 50, 10);
        // A tap lasts 50 to 300 ms of the clock the app reads.
        Thread.sleep(100);
        touch(row, MotionEvent.ACTION_UP, 50, 10);
        // Runs the click handling that the UP posted.
        idle();
    }

    private static void swipe(View row, float fromX, float toX) {
        touch(row, MotionEvent.ACTION_DOWN, fromX, 10);
        // The 400 ms is looper time between the only two events, so the row sees the whole jump in
        // x at once: 200 to 100 opens the delete button, 100 to 200 closes it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(row, MotionEvent.ACTION_UP, toX, 10);
        idle();
    }

    private static void confirmSnackbar(Activity activity) {
        // Import and delete wait for the Snackbar's action; the first idle shows the Snackbar and
        // the last runs what its click starts.
        idle();
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
    }

    /**
     * Searches attached children only, so it returns a row the RecyclerView laid out and that can
     * take touches; a missing title fails with AssertionError.
     */
    private static View rowOf(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void listsUnopenedFilesUnderHeadersWithALetterIndex() throws Exception {
        book("apple.txt", "a", 3 * DAY);
        book("cherry.txt", "bb", 3 * DAY);
        // 1536 'x' bytes, expected as 1.50 KB (1536 / 1024); apple's single byte is expected as 1
        // B.
        book("banana.txt", new String(new char[1536]).replace('\0', 'x'), 3 * DAY);
        book("123.txt", "c", 3 * DAY);
        // 新书 and zoo are modified just now; the other four are three days old.
        book("新书.txt", "d", 0);
        book("zoo.txt", "e", 0);
        SearchTxtActivity activity = openImportScreen(6).get();
        RecyclerView list = activity.findViewById(R.id.txtsearch_listview);
        // The two age-0 files sit under 最近 ahead of the letter groups, 123 starts with a digit and
        // falls under #, and each header precedes its books.
        assertEquals(Arrays.asList("最近", "zoo", "新书", "A", "apple", "B", "banana", "C", "cherry", "#", "123"),
                rows(list));
        List<View> bound = boundRows(list);
        // Indices follow the list above: 4 is apple, 6 banana, 10 is 123.
        assertNotNull(findText(bound.get(6), "1.50 KB"));
        assertNotNull(findText(bound.get(4), "1 B"));
        // The apple row also shows a text view reading just "/".
        assertNotNull(findText(bound.get(4), "/"));
        // The divider goes before a header and on the last row.
        assertEquals(View.VISIBLE, bound.get(1).findViewById(R.id.line).getVisibility());
        // zoo at 1 is followed by another book and keeps its line; apple at 4 is followed by
        // header B and 123 at 10 is last, and both hide it.
        assertEquals(View.GONE, bound.get(4).findViewById(R.id.line).getVisibility());
        assertEquals(View.GONE, bound.get(10).findViewById(R.id.line).getVisibility());

        ListView letters = activity.findViewById(R.id.letter_search_listview);
        // Five index entries for this data, with B at position 2.
        assertEquals(5, letters.getCount());
        View b = letters.getChildAt(2);
        assertEquals("B", ((TextView) b).getText().toString());
        // Pressing just inside B's top edge selects it: the overlay shows the letter and, once
        // idle, the list has scrolled away from position 0.
        touch(letters, MotionEvent.ACTION_DOWN, 5, b.getY() + 1);
        TextView current = activity.findViewById(R.id.currentletter);
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals("B", current.getText().toString());
        idle();
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        touch(letters, MotionEvent.ACTION_UP, 5, b.getY() + 1);
        // Three seconds of looper time after the finger lifts hide both the index and the overlay.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, letters.getVisibility());
        assertEquals(View.GONE, current.getVisibility());
    }

    @Test
    public void tapImportsTheBookOpensItAndTellsTheShelf() throws Exception {
        // Four lines with two chapter-style titles, so the import has chapters to find.
        File book = book("apple.txt", "第一章 起\n正文一\n第二章 承\n正文二\n", 3 * DAY);
        File gone = book("banana.txt", "b", 3 * DAY);
        ActivityController<SearchTxtActivity> controller = openImportScreen(2);
        SearchTxtActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.txtsearch_listview);

        // banana leaves the disk after the scan listed it, so importing it meets a missing file.
        assertTrue(gone.delete());
        tap(rowOf(list, "banana"));
        confirmSnackbar(activity);
        // The failure shows no_book with the name, drops banana's PhoneBookAllList row and removes
        // it and its header from the list.
        assertEquals(String.format(context().getString(R.string.no_book), "banana"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(PhoneBookAllList.CONTENT_URI, "book_name = ?", "banana"));
        assertEquals(Arrays.asList("A", "apple"), rows(list));

        tap(rowOf(list, "apple"));
        confirmSnackbar(activity);
        // Confirming apple starts ReadActivity with a TxtInfo under txt_info whose path is the
        // file.
        Intent read = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(book.getAbsolutePath(), ((TxtInfo) read.getSerializableExtra("txt_info")).getPath());
        // The book's row is marked if_opened = 1, and BookListTable gets a row whose summary
        // equals the whole four-line text.
        assertEquals(1, count(PhoneBookAllList.CONTENT_URI, "book_name = ? and if_opened = 1", "apple"));
        assertEquals(1, count(BookListTable.CONTENT_URI, "book_summary = ?", "第一章 起\n正文一\n第二章 承\n正文二\n"));
        // Chapters are polled for rather than checked at once, since they may be stored after the
        // summary.
        waitFor(() -> count(BookListTable.CONTENT_URI, "book_chapters like ?", "第一章 起%") == 1);
        // An opened book leaves the list, and its A header goes with it.
        assertTrue(rows(list).isEmpty());

        activity.onBackPressed();
        // Back press sets a result carrying searchtxt_notify_update true; handing it to main under
        // the original request makes the shelf show the one imported book.
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("searchtxt_notify_update", false));
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, result);
        idle();
        RecyclerView shelf = main.findViewById(R.id.book_list_recyclerview);
        assertEquals(1, shelf.getAdapter().getItemCount());
    }

    @Test
    public void swipesShowAndHideDeleteAndLongPressShowsThePath() throws Exception {
        File apple = book("apple.txt", "a", 3 * DAY);
        book("banana.txt", "b", 3 * DAY);
        SearchTxtActivity activity = openImportScreen(2).get();
        RecyclerView list = activity.findViewById(R.id.txtsearch_listview);

        // The message go_to_folder_position, filled with the absolute path, must appear somewhere
        // in the window.
        rowOf(list, "apple").performLongClick();
        idle();
        assertNotNull(findText(activity.getWindow().getDecorView(),
                String.format(context().getString(R.string.go_to_folder_position), apple.getAbsolutePath())));

        View row = rowOf(list, "apple");
        // Swiping left by 100 px reveals the delete button.
        swipe(row, 200, 100);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
        // While it is open, import and long-press are refused.
        tap(rowOf(list, "banana"));
        assertEquals(context().getString(R.string.cant_import_hint), ShadowToast.getTextOfLatestToast());
        // Swiping right by the same distance hides it again.
        swipe(row, 100, 200);
        assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility());

        swipe(row, 200, 100);
        // Delete also waits for the Snackbar; once confirmed, the file is gone from disk, its row
        // from PhoneBookAllList and the A group from the list.
        row.findViewById(R.id.delete).performClick();
        confirmSnackbar(activity);
        assertFalse(apple.exists());
        assertEquals(0, count(PhoneBookAllList.CONTENT_URI, "book_path = ?", apple.getAbsolutePath()));
        assertEquals(Arrays.asList("B", "banana"), rows(list));
    }

    @Test
    public void withoutStorageItSaysSoAndCloses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Storage is marked removed and the screen is built with no intent.
        SearchTxtActivity activity = Robolectric.buildActivity(SearchTxtActivity.class).setup().get();
        // Finishing may follow posted work, so waitFor idles until isFinishing before the latest
        // toast is read.
        waitFor(activity::isFinishing);
        assertEquals(context().getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
    }
}
