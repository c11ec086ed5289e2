/*
 * Keeps the allBookList table in step with .txt files that appear in or leave external storage
 * while the service runs. onStartCommand builds the observers once, and watch walks the folder
 * tree depth-first, giving each folder one FileObserver held in mObservers. Each observer passes
 * .txt events either to MainActivity.addFile2AllBookTable or to a provider delete keyed on the
 * absolute path. onDestroy stops every observer and empties the list.
 */
package com.example.txtreader.model;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import com.example.txtreader.MainActivity;
import com.example.txtreader.model.TxtReaderContentProvider.PhoneBookAllList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件变换监听服务: watches every folder of external storage and keeps allBookList in step with
 * the .txt files created, deleted or moved there while it runs.
 */
public class BookChangeService extends Service {
    /**
     * Only arrival and removal events are in the mask, so a file edited in place raises none of
     * them.
     */
    private static final int EVENTS = FileObserver.CREATE | FileObserver.MOVED_TO
            | FileObserver.DELETE | FileObserver.MOVED_FROM;
    // FileObservers stop watching once they are collected, so they are kept here.
    private final List<FileObserver> mObservers = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The list is empty only on the first start of this instance, so a repeated start command
        // does not register a second observer on each folder, which would handle every event
        // twice.
        if (mObservers.isEmpty()) {
            watch(Environment.getExternalStorageDirectory());
        }
        // START_STICKY lets the system recreate the service after it is killed, and the new
        // instance's empty list then triggers a fresh walk.
        return START_STICKY;
    }

    /**
     * The tree is walked once here. onEvent handles files only and registers no new folder.
     */
    private void watch(final File dir) {
        FileObserver observer = new FileObserver(dir.getPath(), EVENTS) {
            @Override
            public void onEvent(int event, String path) {
                // path is relative to the watched folder and can be null. The suffix test ignores
                // case, so "Book.TXT" passes.
                if (path == null || !path.toLowerCase().endsWith(".txt")) {
                    return;
                }
                File file = new File(dir, path);
                if ((event & (CREATE | MOVED_TO)) != 0) {
                    MainActivity.addFile2AllBookTable(BookChangeService.this, file);
                } else if ((event & (DELETE | MOVED_FROM)) != 0) {
                    // The row is matched on the absolute path that the file had inside the watched
                    // folder.
                    getContentResolver().delete(PhoneBookAllList.CONTENT_URI, "book_path = ? ",
                            new String[]{file.getAbsolutePath()});
                }
            }
        };
        observer.startWatching();
        mObservers.add(observer);
        // listFiles returns null for an unreadable folder, and the null check ends the recursion
        // there.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    watch(child);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        for (FileObserver observer : mObservers) {
            observer.stopWatching();
        }
        mObservers.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
