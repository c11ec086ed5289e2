/*
 * Registers a book in the book list table through the content resolver, then marks the same file
 * path as opened in the full phone book list table.
 */
package com.example.txtreader.util;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.example.txtreader.model.TxtInfo;
import com.example.txtreader.model.TxtReaderContentProvider;

public class BookListTableUtil {
	
	public static void addBook2Table(TxtInfo txtInfo,ContentResolver contentResolver){
		ContentValues values = new ContentValues();
		values.put("book_name", txtInfo.getTitle());
		values.put("book_path", txtInfo.getPath());
		// Every new entry starts at progress 0, whatever the book's earlier reading state.
		values.put("book_progress", 0);
		values.put("book_chapters", txtInfo.getChapters());
		values.put("book_summary", txtInfo.getSummary());
		contentResolver.insert(TxtReaderContentProvider.BookListTable.CONTENT_URI, values);
		
		//在全部书籍表中将该书标记为已打开
		try{
			// Exceptions from the opened-flag update are only printed, so the book stays inserted
			// even when marking it opened fails.
			ContentValues value = new ContentValues();
			value.put("if_opened" , 1);
			contentResolver.update(TxtReaderContentProvider.PhoneBookAllList.CONTENT_URI
					, value
					, "book_path = ?"
					, new String[]{txtInfo.getPath()});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
