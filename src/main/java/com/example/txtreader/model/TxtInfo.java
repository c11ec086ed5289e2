/*
 * Plain mutable record of one book's file metadata and reading state. It is Serializable, so it
 * can be put whole into an Intent extra, and the reader can send it back with updated progress.
 * Every accessor is a bare getter or setter with no checks, no copying and no derived values.
 */
package com.example.txtreader.model;

import java.io.Serializable;

/**
 * A book record: the shelf and the import list show it, and it travels between screens as the
 * "txt_info" extra.
 */
public class TxtInfo implements Serializable {
    private String title;
    private String path;
    private long length;
    private String firstLetter;
    private String createDate;
    private String summary;
    private String chapters;
    /**
     * A percentage of the file, not a fraction. The tests send 42.5 back from the reader, and the
     * shelf shows it as "阅读至 42.5%".
     */
    private double progress;
    private String currentChapterTitle;

    public TxtInfo() {
    }

    /**
     * firstLetter, chapters and currentChapterTitle stay null and progress stays 0.0 until their
     * setters are called.
     */
    public TxtInfo(String title, String path, long length, String createDate, String summary) {
        this.title = title;
        this.path = path;
        this.length = length;
        this.createDate = createDate;
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getChapters() {
        return chapters;
    }

    public void setChapters(String chapters) {
        this.chapters = chapters;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getCurrentChapterTitle() {
        return currentChapterTitle;
    }

    public void setCurrentChapterTitle(String currentChapterTitle) {
        this.currentChapterTitle = currentChapterTitle;
    }
}
