/*
 * Shared helpers for the Robolectric tests. They mount emulated external storage and write files
 * there in a chosen charset, seed the shelf table as an import would, start the manifest's
 * launcher activity, dispatch touches and dialog clicks, and count rows through the content
 * provider. waitFor reaches the app's background work by alternating main-looper idling with short
 * real sleeps, so results posted back from other threads get delivered. startApp and
 * clickDialogButton idle the looper after acting; touch does not, leaving that to its callers.
 */
package com.example.txtreader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.txtreader.model.BookPageFactory;
import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider.BookListTable;
import com.example.txtreader.util.BookListTableUtil;
import com.example.txtreader.util.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: storage, files, the app's start and waiting on its threads. */
final class TestSupport {
    private TestSupport() {
    }

    static Context context() {
        // Its content resolver reaches the app's own provider.
        return RuntimeEnvironment.getApplication();
    }

    /** Mounts external storage and returns its folder. */
    static File storage() {
        // Set on every call, so each write mounts storage even after a test marked it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    static File writeFile(String relativePath, String text, String charset) throws Exception {
        // relativePath may include folders, which are created first; encoding with charset lets
        // callers control the exact bytes, such as GBK or UTF-16.
        File file = new File(storage(), relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(charset));
        }
        return file;
    }

    /** Puts a book on the shelf as an import does, with its summary, chapters and progress. */
    static File shelfBook(String name, String text, String charset, double progress) throws Exception {
        File file = writeFile(name + ".txt", text, charset);
        // Summary and chapters come from the app's own FileUtil and BookPageFactory, the latter on
        // a 200 by 200 page opened at progress 0, and the row goes in through BookListTableUtil.
        TxtInfo info = new TxtInfo(name, file.getAbsolutePath(), file.length(), "",
                FileUtil.getTxtFileSummary(file));
        info.setChapters(new BookPageFactory(200, 200).openTxtFile(file.getAbsolutePath(), 0).getChapters());
        BookListTableUtil.addBook2Table(info, context().getContentResolver());
        // Progress is set afterwards by updating the row whose book_path is the file's absolute
        // path.
        ContentValues values = new ContentValues();
        values.put("book_progress", progress);
        context().getContentResolver().update(BookListTable.CONTENT_URI, values, "book_path = ?",
                new String[]{file.getAbsolutePath()});
        return file;
    }

    /** Starts the launcher activity that the manifest names, as Android does. */
    static ActivityController<MainActivity> startApp() throws Exception {
        // Resolving the class from the launch intent makes the tests follow whichever activity the
        // manifest marks as launcher; the cast assumes it is a MainActivity.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        @SuppressWarnings("unchecked")
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // Runs the work the start posted to the main looper.
        idle();
        return controller;
    }

    /** Clicks a button of the dialog shown last, as a person would. */
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // which is one of the dialog's button constants such as DialogInterface.BUTTON_POSITIVE;
        // idling lets the click's handlers finish.
        idle();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on the app's threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds with 50 ms sleeps, about 5 s of real time, before failing; the check
        // comes after each idle and before sleeping, so a condition already met returns at once.
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    /** The visible view under root whose text is text, or null. */
    static TextView findText(View root, CharSequence text) {
        // A view that is GONE or INVISIBLE hides its whole subtree, so text inside a collapsed
        // layout is not found.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match; the search is depth-first and returns the first match in
        // child order.
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0; the event goes straight to
        // view rather than through the window and is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static int count(Uri uri, String where, String... args) {
        // An empty vararg array becomes null selectionArgs, for a where with no placeholders or a
        // null where.
        Cursor cursor = context().getContentResolver().query(uri, null, where, args.length == 0 ? null : args, null);
        // Only the count is kept; the cursor is closed before returning.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }
}
