/*
 * Serves two SQLite tables, bookList and allBookList, to other components through one
 * ContentProvider authority. DataBaseHelper creates both tables from each table class's
 * CREATE_TABLE_SQL when the database file is first made. query, update and delete turn a URI into
 * a table, a where clause and arguments through SqlArguments, while insert and getType go through
 * the static UriMatcher instead. A URI with a second path segment limits an operation to rows
 * whose book_path equals that decoded segment, which is the form the getContentUri helpers build.
 * Successful inserts and every update or delete post a change notification, and query cursors
 * watch their query URI.
 */
package com.example.txtreader.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class TxtReaderContentProvider extends ContentProvider{
	
	// 数据库名和版本号
	public static final String DB_NAME = "TXTReader";
	
	/**
	 * Passed to SQLiteOpenHelper; onUpgrade is empty, so raising this number leaves the existing
	 * tables exactly as they are.
	 */
	public static final int VERSION = 1;
	// 自定义URI的authority
	public static final String AUTHORITY = "com.example.txtreader";
	/**
	 * Column that a two-segment URI filters on; both tables declare a book_path column with this
	 * same name, which lets SqlArguments use it for either table.
	 */
	public static final String BOOK_PATH = "book_path";
	// 为以下两种创建一个自定义MIME类型 ：集合（数据库）+单条纪录（项目的数据库）
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.example.txtreader";
	public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.example.txtreader";
	// 用来从传入的Uri匹配判断一个结果
	private static UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static{
		// Codes 1 to 4 are used only by insert and getType; "#" matches digits only, so a
		// getContentUri(path) URI matches ITEM_ID only when its encoded path is all digits, and
		// otherwise gives NO_MATCH.
		mUriMatcher.addURI(AUTHORITY, BookListTable.TABLE_NAME,BookListTable.ITEM );
		mUriMatcher.addURI(AUTHORITY, BookListTable.TABLE_NAME+"/#",BookListTable.ITEM_ID );
		mUriMatcher.addURI(AUTHORITY, PhoneBookAllList.TABLE_NAME,PhoneBookAllList.ITEM );
		mUriMatcher.addURI(AUTHORITY, PhoneBookAllList.TABLE_NAME+"/#",PhoneBookAllList.ITEM_ID );
	}
	
	DataBaseHelper mDBHelper;
	
    /**
     * Opened lazily by the first getWritableDatabase call in a CRUD method; onCreate below runs
     * only when the database file does not exist yet.
     */
    class DataBaseHelper extends SQLiteOpenHelper{

		public DataBaseHelper(Context context) {
			super(context, DB_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(BookListTable.CREATE_TABLE_SQL);
			db.execSQL(PhoneBookAllList.CREATE_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
    	
    }
	
    // 通过Uri解析获取查询条件
    public static class SqlArguments {
        public final String table;
        public final String where;
        public final String[] args;
        
       // 只接受仅含表名的Uri
        public SqlArguments(Uri url) {
            // Accepts only a bare table URI and has no selection of its own; any other segment
            // count throws.
            if (url.getPathSegments().size() == 1) {
                table = tableName(url);
                where = null;
                args = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + url);
            }
        }
        public SqlArguments(Uri url, String where, String[] args) {
            // 只有表名时，直接使用传入的条件
            if (url.getPathSegments().size() == 1) {
                table = tableName(url);
                this.where = where;
                this.args = args;
            }	// 有两段时，第二段为书籍路径，作为查询条件
          else if (url.getPathSegments().size() == 2) {
                table = tableName(url);
                this.where = BOOK_PATH + " = ? "
                        + (!TextUtils.isEmpty(where)?  " AND " + where : "") ;
                // With null args only the path argument remains, so a caller's where must then
                // hold no placeholders of its own.
                int extra = args == null ? 0 : args.length;
                String[] all = new String[extra + 1];
                all[0] = url.getPathSegments().get(1);
                if (extra > 0) {
                    System.arraycopy(args, 0, all, 1, extra);
                }
                this.args = all;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + url);
            }
        }

        /**
         * Limits the first segment to the two table names, so an unknown table throws before any
         * SQL runs.
         */
        private static String tableName(Uri url) {
            String name = url.getPathSegments().get(0);
            if (BookListTable.TABLE_NAME.equals(name) || PhoneBookAllList.TABLE_NAME.equals(name)) {
                return name;
            }
            throw new IllegalArgumentException("Invalid URI: " + url);
        }
    }    
	
	@Override
	public boolean onCreate() {
		// Only builds the helper; no database is opened here.
		mDBHelper = new DataBaseHelper(getContext());
		return false;
	}
	
// 这里需要用到的参数：URI, 用来描述你想查询的项目和字段
// ProjectionMap，为了选择某些列而要返回的列，为null时返回所有列
// Selection，用来限制返回的行，为null时返回所有行
// SelectionArgs，选择中的可变项目
// sortOrder，如何对返回Cursor中的数据进行排序，为null时无顺序

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder){
		SQLiteDatabase db = mDBHelper.getWritableDatabase();//可读可写的数据库对象
        final SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
		
		// No GROUP BY or HAVING; projection and sortOrder pass straight through, where null means
		// all columns and no ORDER BY.
		Cursor cursor = db.query(args.table, projection, args.where, args.args, null, null, sortOrder);
		// Watching the query URI lets the notifyChange calls in insert, update and delete reach
		// observers of this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
	
	//辨认出其类型返回类型MIME
	@Override
	public String getType(Uri uri) {
		// Only bookList URIs get a MIME type; allBookList URIs and path URIs with a non-numeric
		// segment throw IllegalArgumentException.
		switch(mUriMatcher.match(uri)){
		case BookListTable.ITEM:
			return CONTENT_TYPE;
		case BookListTable.ITEM_ID:
			return CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " +uri);	
		}

	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		long id = 0;
		// Only bare table URIs insert; an ITEM_ID or path URI falls into default and throws.
		switch(mUriMatcher.match(uri)){
			case BookListTable.ITEM:
				id = db.insert(BookListTable.TABLE_NAME, null, values);
				break;
			case PhoneBookAllList.ITEM:
				id = db.insert(PhoneBookAllList.TABLE_NAME, null, values);
				break;
			default:
				throw new IllegalArgumentException("Illegal URI " +uri);
		}
		//如果id大于0，返回一个uri通过ContentUris.withAppendedId方法，他返回一个具有添加id的uri。
		if(id > 0){
			Uri uurl = ContentUris.withAppendedId(uri, id);
			// 通知监听对象该消息已经发生变化，这个监听对象在ContentObserver回调接口中
			getContext().getContentResolver().notifyChange(uurl, null);
			//返回被添加的数据的uri,uurl.
			return uurl;
		}
		// db.insert returns -1 when the row is rejected, for example when a NOT NULL column such
		// as book_progress is missing, so that failure surfaces here as an
		// IllegalArgumentException instead of a null return.
		throw new IllegalArgumentException("Unknown URI " +uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		final SqlArguments sqlArgs = new SqlArguments(uri,selection,selectionArgs);
		// Returns the number of rows removed; a null selection on a bare table URI removes every
		// row, and the notification below is sent even when the count is 0.
		int  res = db.delete(sqlArgs.table,sqlArgs.where,sqlArgs.args);
		getContext().getContentResolver().notifyChange(uri,null); //通知监听器--uri有变化
		return res;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		final SqlArguments sqlArgs = new SqlArguments(uri,selection,selectionArgs);
		// Same URI handling as delete; values must name columns of the table the URI resolves to.
		int  res = db.update(sqlArgs.table,values, sqlArgs.where, sqlArgs.args);
		getContext().getContentResolver().notifyChange(uri,null); //通知监听器--uri有变化
		return res;
	}
	
	/** 特定表的字段-----用户本地小说列表*/
    public static class BookListTable implements BaseColumns{
        public static final String TABLE_NAME = "bookList";
        
        /**
         * Bare table URI, the only form insert accepts.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" 
            + AUTHORITY + "/" + TABLE_NAME);
       
        /**
         * Uri.encode also escapes "/", so a file path such as /sdcard/a.txt stays one segment and
         * SqlArguments reads it back decoded as the book_path filter.
         */
        public static Uri getContentUri(String path) {
            return Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/" + Uri.encode(path));
        }
        
        public static final int ITEM = 1;
        public static final int ITEM_ID = 2;
        
        public static final String BOOK_NAME = "book_name";
        public static final String BOOK_PATH = "book_path";//做为查询整个表的关键字
        public static final String BOOK_SUMMARY = "book_summary";//简介
        public static final String BOOK_CHAPTERS = "book_chapters";//所有章节名
        public static final String CURRENT_CHAPTER_TITLE = "current_chapter_title";//当前阅读的章节
        public static final String BOOK_LENGTH = "book_length";
        public static final String BOOK_PROGRESS = "book_progress";
        
        /**
         * book_name, book_path and book_progress are NOT NULL with no default, so every insert
         * into bookList must supply all three or db.insert returns -1.
         */
        private static final String CREATE_TABLE_SQL
                = "create table " + TABLE_NAME + "("
                + BookListTable._ID + " integer primary key autoincrement not null, " //primary key
                + BOOK_NAME + " text not null, "
                + BOOK_PATH + " text not null, "
                + BOOK_SUMMARY + " text, "
                + BOOK_CHAPTERS + " text, "
                + CURRENT_CHAPTER_TITLE + " text, "
                + BOOK_LENGTH + " long, "
                + BOOK_PROGRESS + " double not null );";//NOT NULL Constraint：确保某列不能有NULL值
    }
    
    public static class PhoneBookAllList implements BaseColumns{
        public static final String TABLE_NAME = "allBookList";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" 
            + AUTHORITY + "/" + TABLE_NAME);
        
        public static final int ITEM = 3;
        public static final int ITEM_ID = 4;
        
        public static final String BOOK_NAME = "book_name";
        public static final String BOOK_PATH = "book_path";//做为查询整个表的关键字
        public static final String BOOK_NAME_FIRSTLETTER = "book_name_firstletter";
        public static final String BOOK_LENGTH = "book_length";
        public static final String IF_OPENED = "if_opened";
        public static final String LAST_MODIFY_TIME = "last_modify_time";
        
        /**
         * book_name, book_path and book_name_firstletter must be supplied on insert; if_opened
         * becomes 0 when omitted.
         */
        private static final String CREATE_TABLE_SQL
                = "create table " + TABLE_NAME + "("
                + PhoneBookAllList._ID + " integer primary key autoincrement not null, " //primary key
                + BOOK_NAME + " text not null, "
                + BOOK_PATH + " text not null, "
                + BOOK_NAME_FIRSTLETTER + " text not null, "//NOT NULL Constraint：确保某列不能有NULL值
                + BOOK_LENGTH + " long, "
                + IF_OPENED + " int default 0, "
                + LAST_MODIFY_TIME + " long);";
        
        public static Uri getContentUri(String path) {
            // Same form as BookListTable.getContentUri; a null path becomes the segment "null"
            // through string concatenation.
            return Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/" + Uri.encode(path));
        }
    }
    
}
