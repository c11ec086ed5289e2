/*
 * Command-line demo of pinyin4j: it prints a phrase in the default format, then another phrase
 * with ü, tone marks and upper case. It then prints all readings of two single characters, the
 * first after resetting the format and the second after applying the custom settings again. One
 * format object is reused and changed throughout, so the order of setter calls decides each
 * output.
 */
package demo;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class Pinyin4jCommandLineDemo {

	public static void main(String[] args) throws Exception {
		
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
    	
    	// The third argument separates syllables with a space.
    	System.out.println(PinyinHelper.toHanyuPinyinString("太阳出来了", defaultFormat, " "));
    	
    	defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
    	defaultFormat.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
    	defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
    	String pinyinStr = PinyinHelper.toHanyuPinyinString("纯测试", defaultFormat, " ");
    	
    	System.out.println(pinyinStr);
    	
    	// Resets the case, tone and ü settings, so the lookup below uses default lower case with
    	// numbered tones.
    	defaultFormat.restoreDefault();
    	
    	// The array holds one entry per reading, so the loop can print several lines.
    	String[] strSimpleArray = PinyinHelper.toHanyuPinyinStringArray('的', defaultFormat);
		if (strSimpleArray!=null && strSimpleArray.length > 0) {
			for(int i=0;i<strSimpleArray.length;i++)
				System.out.println(strSimpleArray[i]);
    	}
		
		// Needed again because restoreDefault cleared these settings.
		defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
    	defaultFormat.setToneType(HanyuPinyinToneType.WITH_TONE_MARK);
    	defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		
		String[] strComplexArray = PinyinHelper.toHanyuPinyinStringArray('传', defaultFormat);
    	if (strComplexArray!=null && strComplexArray.length > 0) {
			for(int i=0;i<strComplexArray.length;i++)
				System.out.println(strComplexArray[i]);
    	}

	}

}
