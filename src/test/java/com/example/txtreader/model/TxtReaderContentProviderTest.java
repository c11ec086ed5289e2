/*
 * Exercises the content provider through the application's ContentResolver under Robolectric:
 * insert, query, update, delete and MIME types on the book list and all-books tables. It also
 * checks how SqlArguments turns a URI and selection into a table, a where clause and arguments,
 * and which URIs are refused with IllegalArgumentException. The static and instance helpers build
 * a minimal book row, count matching rows and assert that a call is rejected.
 */
package com.example.txtreader.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.example.txtreader.model.TxtReaderContentProvider.BookListTable;
import com.example.txtreader.model.TxtReaderContentProvider.PhoneBookAllList;
import com.example.txtreader.model.TxtReaderContentProvider.SqlArguments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TxtReaderContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Minimal book row with a fixed name and progress 0; only the path varies, so tests can pick
     * rows out by book_path.
     */
    private static ContentValues book(String path) {
        ContentValues values = new ContentValues();
        values.put("book_name", "name");
        values.put("book_path", path);
        values.put("book_progress", 0);
        return values;
    }

    /**
     * Queries every column with the given selection and returns the row count, closing the cursor;
     * a call with no args passes an empty array.
     */
    private int count(Uri uri, String where, String... args) {
        Cursor cursor = resolver.query(uri, null, where, args, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /**
     * Passes only when the call throws IllegalArgumentException; the AssertionError from fail is
     * not caught, so a call that returns normally fails the test, and any other exception escapes
     * too.
     */
    private static void assertRejected(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void servesBothTablesUnderItsAuthority() {
        ContentValues first = book("/a.txt");
        first.put(BookListTable.BOOK_LENGTH, 10L);
        // The returned URI ends in the new row id, which parseId reads; a positive id shows a row
        // was written.
        Uri inserted = resolver.insert(BookListTable.CONTENT_URI, first);
        assertTrue(ContentUris.parseId(inserted) > 0);
        ContentValues all = new ContentValues();
        all.put("book_name", "b");
        all.put("book_path", "/b.txt");
        all.put("book_name_firstletter", "B");
        // The all-books insert returns a URI whose first path segment is that table's name.
        assertEquals(PhoneBookAllList.TABLE_NAME, resolver.insert(PhoneBookAllList.CONTENT_URI, all).getPathSegments().get(0));
        // if_opened was never put, yet one row matches "0", so the test expects that column to
        // default to 0.
        assertEquals(1, count(PhoneBookAllList.CONTENT_URI, "if_opened = ?", "0"));

        ContentValues progress = new ContentValues();
        progress.put("book_progress", 42.5);
        // Exactly one row has this path; a delta of 0 below means 42.5 must read back unrounded.
        assertEquals(1, resolver.update(BookListTable.CONTENT_URI, progress, "book_path = ?", new String[]{"/a.txt"}));
        Cursor cursor = resolver.query(BookListTable.CONTENT_URI, new String[]{"book_progress"}, null, null, null);
        cursor.moveToFirst();
        assertEquals(42.5, cursor.getDouble(0), 0);
        cursor.close();

        // A table URI gets the directory type, while the inserted row URI gets the item type.
        assertEquals(TxtReaderContentProvider.CONTENT_TYPE, resolver.getType(BookListTable.CONTENT_URI));
        assertEquals(TxtReaderContentProvider.CONTENT_ITEM_TYPE, resolver.getType(inserted));
        assertEquals(1, resolver.delete(PhoneBookAllList.CONTENT_URI, "book_path = ?", new String[]{"/b.txt"}));
        // With a null selection this counts every row, so the table must be empty after the
        // delete.
        assertEquals(0, count(PhoneBookAllList.CONTENT_URI, null));
    }

    @Test
    public void aSecondSegmentIsTheBookPathBeforeTheGivenCondition() {
        Uri uri = Uri.parse("content://com.example.txtreader/bookList/abc");
        SqlArguments both = new SqlArguments(uri, "book_name = ?", new String[]{"x"});
        assertEquals("bookList", both.table);
        // The book_path clause comes first and keeps its trailing space before " AND ", hence the
        // two spaces; its argument "abc" likewise comes first, so each placeholder meets its own
        // value.
        assertEquals("book_path = ?  AND book_name = ?", both.where);
        assertArrayEquals(new String[]{"abc", "x"}, both.args);
        SqlArguments alone = new SqlArguments(uri, null, null);
        assertEquals("book_path = ? ", alone.where);
        assertArrayEquals(new String[]{"abc"}, alone.args);

        // The one-argument form on a bare table URI gives the table name and leaves where null.
        SqlArguments table = new SqlArguments(PhoneBookAllList.CONTENT_URI);
        assertEquals("allBookList", table.table);
        assertNull(table.where);

        resolver.insert(BookListTable.CONTENT_URI, book("abc"));
        resolver.insert(BookListTable.CONTENT_URI, book("def"));
        // Of the two rows only "abc" matches the item URI's path, so it alone is counted and
        // deleted, leaving "def".
        assertEquals(1, count(uri, null));
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals(1, count(BookListTable.CONTENT_URI, null));

        // The tables' item URIs carry a whole path as that segment.
        resolver.insert(BookListTable.CONTENT_URI, book("/sd/a b.txt"));
        // A path holding slashes and a space still matches exactly that row through getContentUri.
        assertEquals(1, count(BookListTable.getContentUri("/sd/a b.txt"), null));
        ContentValues all = new ContentValues();
        all.put("book_name", "b");
        all.put("book_path", "/sd/b.txt");
        all.put("book_name_firstletter", "B");
        resolver.insert(PhoneBookAllList.CONTENT_URI, all);
        assertEquals(1, resolver.delete(PhoneBookAllList.getContentUri("/sd/b.txt"), null, null));
    }

    @Test
    public void badUrisAreRejected() {
        // The one-argument constructor refuses a URI with a second segment.
        assertRejected(() -> new SqlArguments(Uri.parse("content://com.example.txtreader/bookList/abc")));
        // Three path segments are refused, as is an unknown table name below.
        assertRejected(() -> new SqlArguments(Uri.parse("content://com.example.txtreader/bookList/a/b"), null, null));
        assertRejected(() -> new SqlArguments(Uri.parse("content://com.example.txtreader/users"), null, null));
        // Only the book list table answers getType; the all-books table URI is refused.
        assertRejected(() -> resolver.getType(PhoneBookAllList.CONTENT_URI));
        // Inserting through an item URI is refused; inserts go to a table URI.
        assertRejected(() -> resolver.insert(ContentUris.withAppendedId(BookListTable.CONTENT_URI, 1), book("/c.txt")));
        assertRejected(() -> resolver.insert(Uri.parse("content://com.example.txtreader/users"), book("/c.txt")));
    }
}
