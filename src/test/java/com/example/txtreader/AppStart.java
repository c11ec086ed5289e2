/*
 * main runs this single test class through JUnitCore, so the app can be started from a plain Java
 * command line. start points the shadowed external storage at the given folder and marks it
 * mounted. It then launches the app and polls the allBookList row count until the count stays the
 * same for several polls in a row. Finally it walks the visible view tree and renders the decor
 * view into a bitmap. The count, the printed texts and the screenshot path go to standard output,
 * and failure traces go to standard error.
 */
package com.example.txtreader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.txtreader.model.TxtReaderContentProvider.PhoneBookAllList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: external storage is the folder named by the
 * system property "books", the launcher activity comes from the manifest, and once the storage
 * scan has finished the text on screen is printed and the window is saved as
 * target/bookshelf.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The process exit status is 0 only when every test passed, and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Without a "books" system property, getProperty returns null and the File constructor
        // throws NullPointerException.
        File books = new File(System.getProperty("books")).getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(books.toPath());
        // The state is set explicitly because the app checks it: with media removed it shows its
        // no-card hint and finishes instead of scanning.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = TestSupport.context();
        Activity activity = TestSupport.startApp().get();

        // The scan runs on its own threads: wait until allBookList stops growing.
        int last = -1;
        // stable counts consecutive polls whose row count equals the previous one, and any change
        // resets it to 0. The loop therefore ends after five equal polls, at least a second with
        // no growth. For example, counts 0, 4, 9, 9, 9, 9, 9, 9 end on the eighth poll.
        for (int stable = 0; stable < 5; ) {
            Thread.sleep(200);
            // Idling the main looper runs whatever the scan threads posted back to the UI, such as
            // list refreshes, before the table is queried.
            shadowOf(getMainLooper()).idle();
            Cursor cursor = context.getContentResolver().query(PhoneBookAllList.CONTENT_URI, null, null, null, null);
            int count = cursor.getCount();
            // Each poll opens a new cursor, so each one is closed before the next sleep.
            cursor.close();
            stable = count == last ? stable + 1 : 0;
            last = count;
        }
        System.out.println(".txt files found on storage: " + last);

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap rejects a zero width or height, so the decor view must already be measured
        // and laid out when this runs.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        File png = new File("target/bookshelf.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with its whole subtree, even if its children
        // are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts print in depth-first pre-order, parents before children and siblings in child
        // order. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
