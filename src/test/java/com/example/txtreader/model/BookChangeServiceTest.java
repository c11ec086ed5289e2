/*
 * Checks that a boot broadcast starts BookChangeService and stores its start time. It then checks
 * that the running service keeps PhoneBookAllList in step with a text file being created and
 * deleted in a storage folder. The service is built by hand from the intent the broadcast
 * recorded. Each check polls the provider by the file's path with real sleeps until the expected
 * row count appears.
 */
package com.example.txtreader.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.example.txtreader.model.TxtReaderContentProvider.PhoneBookAllList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookChangeServiceTest {

    /**
     * Counts PhoneBookAllList rows whose book_path equals path.
     */
    private static int rows(Context context, String path) throws Exception {
        Cursor cursor = context.getContentResolver().query(PhoneBookAllList.CONTENT_URI, null,
                "book_path = ?", new String[]{path}, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    private static void waitForRows(Context context, String path, int n) throws Exception {
        // Up to 100 polls 50 ms apart, about 5 s; the final assert then reports the actual count.
        for (int i = 0; i < 100 && rows(context, path) != n; i++) {
            Thread.sleep(50);
        }
        assertEquals(n, rows(context, path));
    }

    @Test
    public void bootStartsTheServiceThatKeepsAllBookListInStep() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "books");
        // mkdirs must create the folder, so it starts out empty.
        assertTrue(folder.mkdirs());
        Context context = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BookChangeService.class.getName(), started.getComponent().getClassName());
        // The time is read from main_top_pref with 0 as default and must not predate the
        // broadcast.
        assertTrue(context.getSharedPreferences("main_top_pref", Context.MODE_PRIVATE)
                .getLong("bookchange_service_start_time", 0) >= before);

        // Flags 0 and startId 1.
        Robolectric.buildService(BookChangeService.class, started).create().startCommand(0, 1);
        File book = new File(folder, "新书.txt");
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write("正文".getBytes("UTF-8"));
        }
        // A non-text file is written next to the book; the waits below look only at the book's
        // row.
        new File(folder, "picture.png").createNewFile();
        // Creating the .txt yields one row for its path, and deleting it brings the count back to
        // 0.
        waitForRows(context, book.getAbsolutePath(), 1);
        assertTrue(book.delete());
        waitForRows(context, book.getAbsolutePath(), 0);
    }
}
