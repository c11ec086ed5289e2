/*
 * Reads text files for preview: checks that external storage is mounted, returns its root path,
 * and builds a summary from the first five non-empty lines of a file. Each file is decoded with
 * the charset BookPageFactory.getFileIncode detects, and each line is left-trimmed by
 * StringUtil.trimStrHead.
 */
package com.example.txtreader.util;

import android.os.Environment;
import android.text.TextUtils;

import com.example.txtreader.model.BookPageFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class FileUtil {
	/*
	 * 判断SD卡是否可用
	 */
	public static boolean existsSDCard() {
		return TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED);
    }
	/*
	 * 返回SDCard的路径
	 */
	public static String getSDCardPath() {
	    return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	/*
	 * 获取文件摘要
	 */
	public static String getTxtFileSummary(String filepath){
		return getTxtFileSummary(new File(filepath));
	}
	
	public static String getTxtFileSummary(File file){
		BufferedReader br=null;
		String str="";
		String summary="";
		int lineCount=0;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file),BookPageFactory.getFileIncode(file)));
			// Empty lines don't count toward the five, so "", "a", "", "b" gives "a\nb\n"; a line
			// of only spaces is not equal to "" and still counts, adding a lone newline.
			while((str=br.readLine())!=null && lineCount<5){
				if(!str.equals("")){
					summary+=StringUtil.trimStrHead(str)+"\n";
					lineCount++;
				}
			}
			br.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
            e.printStackTrace();
		}
		// If reading throws, the lines gathered so far are returned; a file that cannot be opened
		// yields an empty string.
		return summary;
	}

}
