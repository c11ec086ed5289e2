/*
 * Robolectric tests of BookPageFactory with native graphics, so text is measured and wrapped as on
 * a device. Files are written as raw bytes to external storage and opened at a given progress on a
 * 400 by 660 page. Pages are read with readPage, where 0 moves one page forward and 1 returns the
 * page before the one last shown. The tests cover paging over page and paragraph boundaries,
 * chapter detection with UTF-8 byte offsets, charset detection, and progress as a share of the
 * file's bytes.
 */
package com.example.txtreader.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // lines are measured and wrapped for real
public class BookPageFactoryTest {
    // 660 / (40 + 20) - 2 = 9 lines a page.
    private static final int WIDTH = 400;
    private static final int HEIGHT = 660;

    private static File write(String name, byte[] bytes) throws Exception {
        // Storage is not mounted here and the bytes are written as given, so BOMs and encodings
        // are exactly what the caller built.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static BookPageFactory open(File file) throws Exception {
        // Opens at progress 0, the start of the file.
        return new BookPageFactory(WIDTH, HEIGHT).openTxtFile(file.getAbsolutePath(), 0L);
    }

    private static Canvas canvas() {
        // A blank ARGB_8888 bitmap the size of a page, for calls that draw.
        return new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
    }

    private static String numbered(String prefix, int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) {
            text.append(prefix).append(i).append('\n');
        }
        return text.toString();
    }

    @Test
    public void pagesForwardAndBackOverPageBoundaries() throws Exception {
        BookPageFactory factory = open(write("lines.txt", numbered("line ", 10, 40).getBytes("UTF-8")));
        List<String> first = factory.readPage(0);
        // The first page holds 9 lines; the file's first line has no indent, while each later
        // paragraph starts with four spaces.
        assertEquals(9, first.size());
        assertEquals("line 10\n", first.get(0));
        assertEquals("    line 11\n", first.get(1));
        List<String> second = factory.readPage(0);
        assertEquals("    line 19\n", second.get(0));
        // Back from the second page returns the first, and forward again returns the second.
        assertEquals(first, factory.readPage(1));
        assertEquals(second, factory.readPage(0));

        // A paragraph longer than a page goes on where the page stopped, and back again.
        StringBuilder digits = new StringBuilder();
        // 2000 digits with no break form one paragraph far longer than a page.
        for (int i = 0; i < 2000; i++) {
            digits.append(i % 10);
        }
        String paragraph = digits.toString();
        factory = open(write("long.txt", (paragraph + "\nend\n").getBytes("UTF-8")));
        List<String> shown = new ArrayList<>(factory.readPage(0));
        shown.addAll(factory.readPage(0));
        StringBuilder joined = new StringBuilder();
        for (String line : shown) {
            joined.append(line);
        }
        assertTrue(joined.length() > first.size());
        // Two pages' lines joined equal the paragraph's prefix, so the page break neither drops
        // nor repeats a character and adds no indent.
        assertEquals(paragraph.substring(0, joined.length()), joined.toString());
        // Back from the second page yields exactly the first page's 9 lines.
        assertEquals(shown.subList(0, 9), factory.readPage(1));

        // Back into a paragraph that is indented on screen, the page starts where it did forward.
        factory = open(write("indented.txt", ("intro\n" + paragraph + "\n").getBytes("UTF-8")));
        factory.readPage(0);
        List<String> middle = factory.readPage(0);
        factory.readPage(0);
        // Back from the third page gives the same lines as the second page read forward.
        assertEquals(middle, factory.readPage(1));
    }

    @Test
    public void findsChaptersWithTheirByteOffsets() throws Exception {
        // Three titles are expected: 第一章 开始, Chapter0002 and 番外, each followed by body lines.
        String text = "第一章 开始\n" + numbered("正文", 0, 12) + "Chapter0002\n" + numbered("正文", 0, 3) + "番外\n正文\n";
        File file = write("chapters.txt", text.getBytes("UTF-8"));
        // Offsets count UTF-8 bytes: the first title line takes 17 (five 3-byte CJK characters, a
        // space, a newline), 正文0 to 正文9 take 8 each and 正文10, 正文11 take 9, so second is 17 + 80 +
        // 18 = 115.
        int second = text.substring(0, text.indexOf("Chapter")).getBytes("UTF-8").length;
        // extra adds Chapter0002 with its newline (12 bytes) and three 8-byte lines: 115 + 12 + 24
        // = 151.
        int extra = text.substring(0, text.indexOf("番外")).getBytes("UTF-8").length;
        // Each entry is title, %%%%%%, offset, and entries are joined with ~~~~~~.
        assertEquals("第一章 开始%%%%%%0~~~~~~Chapter0002%%%%%%" + second + "~~~~~~番外%%%%%%" + extra,
                open(file).getChapters());

        // A title ends the page above it and heads the next one, followed by its rule.
        BookPageFactory factory = open(file);
        List<String> top = factory.readPage(0);
        assertEquals("第一章 开始\n", top.get(0));
        // Position 1 holds null for the rule; the page still counts 9 entries, leaving room for 7
        // body lines.
        assertNull(top.get(1));
        assertEquals(9, top.size());
        List<String> before = factory.readPage(0);
        // The remaining 5 of the 12 body lines fill this page, which stops short of the next
        // title.
        assertEquals(5, before.size());
        assertEquals("Chapter0002\n", factory.readPage(0).get(0));
        // Reaching a title page sets mChapterTitle to that title, newline included.
        assertEquals("Chapter0002\n", factory.mChapterTitle);

        // Back a chapter, the next turn goes on past that title's page; above the first title the
        // start of the file is drawn.
        factory.lastChapter(canvas());
        // The first step back lands on the first title's page, so the next forward read repeats
        // the page after it.
        assertEquals(before, factory.readPage(0));
        factory.lastChapter(canvas());
        Bitmap page = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        factory.lastChapter(new Canvas(page));
        // The bitmap starts fully transparent, 0, so a non-zero corner pixel shows the page was
        // painted.
        assertNotEquals(0, page.getPixel(0, 0));
        assertEquals(before, factory.readPage(0));

        // With no title in the first 60 paragraphs the scan gives up.
        file = write("late.txt", (numbered("正文", 0, 70) + "第二章 迟到\n").getBytes("UTF-8"));
        // The only title follows 70 body paragraphs, so getChapters returns empty.
        assertEquals("", open(file).getChapters());
    }

    @Test
    public void readsGbkUtf8AndUtf16Files() throws Exception {
        String text = "第一行中文。\n第二行内容。\n" + numbered("这是用来识别编码的中文", 0, 20);
        // Pairs of the charset written and the name getFileIncode must report; GBK bytes are
        // reported as GB18030.
        String[][] cases = {{"GBK", "GB18030"}, {"UTF-8", "UTF-8"}, {"UTF-16LE", "UTF-16LE"}, {"UTF-16BE", "UTF-16BE"}};
        for (String[] c : cases) {
            // UTF-16 files get a BOM encoded in front; the other two charsets are written without
            // one.
            String content = c[0].startsWith("UTF-16") ? "\uFEFF" + text : text;
            File file = write(c[0] + ".txt", content.getBytes(c[0]));
            assertEquals(c[1], BookPageFactory.getFileIncode(file));
            List<String> lines = open(file).readPage(0);
            // Whatever the charset, the first decoded line ends with 第一行中文。 and the second is
            // indented.
            assertTrue(c[0], lines.get(0).endsWith("第一行中文。\n"));
            assertEquals(c[0], "    第二行内容。\n", lines.get(1));
        }
        // A missing file yields null rather than an exception.
        assertNull(BookPageFactory.getFileIncode(new File("/no/such/file.txt")));
    }

    @Test
    public void progressIsTheShareOfBytesBeforeThePage() throws Exception {
        File file = write("progress.txt", numbered("line ", 100, 300).getBytes("UTF-8"));
        BookPageFactory factory = new BookPageFactory(WIDTH, HEIGHT);
        factory.openTxtFile(file.getAbsolutePath(), 50.0);
        // 50 % of 1800 bytes puts the page start at 900.
        assertEquals(file.length() / 2, factory.getBufBegin());
        assertEquals(50.0, factory.getProgress(), 1e-9);
        Canvas canvas = canvas();
        factory.setProgress(25, canvas);
        // 25 % of 1800 gives 450.
        assertEquals(file.length() / 4, factory.getBufBegin());

        // Without chapters the chapter steps move by 1 %, and not below 0.
        factory.nextChapter(canvas);
        // nextChapter with no chapters moves one point: 25 to 26.
        assertEquals(26.0, factory.getProgress(), 1e-9);
        factory.setProgress(0.5, canvas);
        factory.lastChapter(canvas);
        // From 0.5 a one-point step back stops at 0.
        assertEquals(0.0, factory.getProgress(), 1e-9);

        // An empty file opens at 0 % and draws.
        BookPageFactory empty = open(write("empty.txt", new byte[0]));
        // Drawing an empty file must not throw and leaves progress at 0.
        empty.drawForwardBitmap(canvas);
        assertEquals(0.0, empty.getProgress(), 0);

        factory.setProgress(99.9, canvas);
        // 99.9 % already counts as the end for isOver.
        assertTrue(factory.isOver());
        try {
            // Opening beyond 100 % must throw a RuntimeException, as must a negative progress
            // below.
            factory.openTxtFile(file.getAbsolutePath(), 100.5);
            fail("past 100 %");
        } catch (RuntimeException expected) {
        }
        try {
            factory.openTxtFile(file.getAbsolutePath(), -1L);
            fail("before the start");
        } catch (RuntimeException expected) {
        }
    }
}
