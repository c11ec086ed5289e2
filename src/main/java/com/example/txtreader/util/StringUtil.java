/*
 * Text helpers: they derive an index letter from a string's first character using pinyin4j for
 * Chinese, strip leading spaces, no-break spaces and ideographic spaces, normalize blank strings,
 * and copy to or read from the system clipboard.
 */
package com.example.txtreader.util;

import android.content.ClipboardManager;
import android.content.Context;

import java.util.Random;

import net.sourceforge.pinyin4j.PinyinHelper;

public class StringUtil {
	/*
	 * 判断字符是否为中文
	 */
	public static boolean ifChineseStr(char str){
		// Only the range 0x4E00 to 0x9FBB counts; other Chinese characters outside it return
		// false.
		if(str>=0x4E00 && str<=0x9FBB) return true;
		else return false;
	}
	/*
	 * 获取字符串的拼音首字母
	 */
	public static String getHeadChar(String in){
		
		String str = trimStrHead(in);
		char getChar;
		if(str.length()==0){
			// Empty input becomes char 0, which falls through to "#".
			getChar=0;
		}else {
			getChar = str.charAt(0);
		}
		
		String result="";
		if(StringUtil.ifChineseStr(getChar)){
			String[] str2 = PinyinHelper.toHanyuPinyinStringArray(getChar);
	    	
			if(str2!=null){
				// First letter of the first reading; pinyin4j's default format is lower case, so
				// unlike the Latin branch this letter is not uppercased.
				result+=str2[0].charAt(0);
			}else {//若为其他特殊字符，则将首字母以随机数的形式实现
				Random rand = new Random();
				// nextInt(25) gives 0 to 24, so the letter is A to Y and never Z.
				result+=(char)('A'+rand.nextInt(25));
			}
		}
		else if((getChar>='A' && getChar<='Z') || (getChar>='a' && getChar<='z')){
			result+=String.valueOf(getChar).toUpperCase();
		}
		else {
			// Digits, punctuation and other scripts all map to "#".
			result="#";
		}
		
		return result;
	}
	
	/**
     * 如果是null或empty的话返回true否则false。
     * @param str
     * @return boolean
     */
    public static boolean isNullOrEmpty(String str) {
        return (str == null || "".equals(str.trim()));
    }

    /**
     * 如果是空的转换成""
     * @param str
     * @return String
     */
    public static String nullToString(String str) {
        // A non-blank string is returned untrimmed, so " a " stays " a ".
        return (str == null || str.trim().equals("")) ? "" : str;
    }
    
    /*
     * 删除字符串前面的空格及\u3000
     */
    public static String trimStrHead(String str){
    	str = str.trim();
    	while (str.length() != 0 && (str.charAt(0) == ' ' || str.charAt(0) == (char)0x0000a0 || str.charAt(0)==(char)0x003000)){
    		if(str.length()>1) str = str.substring(1);
    		else {
    			str="";
    			break;
    		}
    	}
    	return str;
    }
    
    @SuppressWarnings("deprecation")
	public static void copy(String content, Context context)   
    {   
        //得到剪贴板管理器   
        ClipboardManager cmb = (ClipboardManager) context 
                .getSystemService(Context.CLIPBOARD_SERVICE);   
        // A null content throws NullPointerException on trim().
        cmb.setText(content.trim());   
    }
    
    /**
     * 获取系统剪贴板内容  
     */  
    @SuppressWarnings("deprecation")
	public static String paste(Context context)   
    {   
        ClipboardManager clip = (ClipboardManager) context   
                .getSystemService(Context.CLIPBOARD_SERVICE);   
        CharSequence text = clip.getText();
        //剪贴板为空时返回空字符串
        if (text == null) return "";
        return text.toString().trim();   
    }  

}
