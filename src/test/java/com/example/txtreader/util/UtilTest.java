/*
 * Checks StringUtil's initial-letter, head-trimming and clipboard helpers and FileUtil's text
 * summary and storage path under Robolectric, which supplies the context, clipboard and external
 * storage directory.
 */
package com.example.txtreader.util;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void headCharIsThePinyinInitialOrTheLetterOrHash() {
        // Chinese gives a lowercase pinyin initial, even after leading ideographic and no-break
        // spaces; a Latin letter is uppercased, and a digit or an all-blank string gives "#".
        assertEquals("s", StringUtil.getHeadChar("书名"));
        assertEquals("z", StringUtil.getHeadChar("\u3000\u00a0 中文"));
        assertEquals("A", StringUtil.getHeadChar("apple"));
        assertEquals("#", StringUtil.getHeadChar("1984"));
        assertEquals("#", StringUtil.getHeadChar("   "));
    }

    @Test
    public void trimsAndCopiesThroughTheClipboard() {
        // Ideographic, no-break and plain spaces at the head are removed, and the expected value
        // shows the trailing space goes too.
        assertEquals("正文", StringUtil.trimStrHead("\u3000\u00a0 正文 "));
        assertEquals("", StringUtil.trimStrHead("\u3000"));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", StringUtil.paste(context));
        // Text pasted after this copy comes back without its surrounding spaces and newline.
        StringUtil.copy("  me@example.com \n", context);
        assertEquals("me@example.com", StringUtil.paste(context));
    }

    @Test
    public void summaryIsTheFirstFiveNonEmptyLinesTrimmedAtTheHead() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "summary.txt");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as GBK, so the summary must decode GBK; blank lines are skipped, the sixth
            // line is dropped, and each kept line ends with a newline.
            out.write("\u3000\u3000一\n\n二\n三\n\n四\n五\n六\n".getBytes("GBK"));
        }
        assertEquals("一\n二\n三\n四\n五\n", FileUtil.getTxtFileSummary(file.getAbsolutePath()));
        // The File overload returns an empty string for a file that does not exist.
        assertEquals("", FileUtil.getTxtFileSummary(new File(file.getParent(), "missing.txt")));
        assertTrue(FileUtil.getSDCardPath().endsWith(file.getParentFile().getName()));
    }
}
