/*
 * Runs the pinyin4j demo's main with System.out redirected to a UTF-8 buffer, restoring the
 * original stream in finally even if main throws, and checks the first two printed lines: numbered
 * tones, then uppercase letters with tone marks.
 */
package demo;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class Pinyin4jCommandLineDemoTest {

    @Test
    public void printsThePinyin() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Pinyin4jCommandLineDemo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString("UTF-8").split("\n");
        assertEquals("tai4 yang2 chu1 lai2 le5", lines[0]);
        assertEquals("CHÚN CÈ SHÌ", lines[1]);
    }
}
