/*
 * Holds one found post's download links and titles, paired by index, with the details that list
 * rows and dialogs read. The constructor copies both lists, and the getters hand back those copies
 * themselves, so callers share them.
 */
package com.daltazo.instaplusdownloader.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One found post or profile picture: its download links with their titles (index-aligned), and
 * what the list rows and the info dialog show. Serializable, so a list of them fits in a Bundle.
 */
public class ItemDownload implements Serializable {

    /**
     * Typed as ArrayList, which is Serializable, unlike the List interface.
     */
    private ArrayList<String> download_links;
    private ArrayList<String> download_titles;
    private String thumbnail;
    /**
     * 1 marks a video, as BrowserTest's video post shows.
     */
    private int type;
    private String username;
    private String source;
    private String caption;
    private String name;
    /**
     * Kept as given; BrowserTest's page date 1489000000 is stored unchanged.
     */
    private long date;
    private String views;

    public ItemDownload(List<String> download_links, List<String> download_titles, String thumbnail, int type, String username, String source, String caption, String name, long date, String views) {
        // Copies, so later changes to the caller's lists do not reach this object.
        this.download_links = new ArrayList<>(download_links);
        this.download_titles = new ArrayList<>(download_titles);
        this.thumbnail = thumbnail;
        this.type = type;
        this.username = username;
        this.source = source;
        this.caption = caption;
        this.name = name;
        this.date = date;
        this.views = views;
    }

    public ArrayList<String> getDownload_links() {
        return download_links;
    }

    public ArrayList<String> getDownload_titles() {
        return download_titles;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getSource() {
        return source;
    }

    public String getCaption() {
        return caption;
    }

    public String getName() {
        return name;
    }

    public long getDate() {
        return date;
    }

    public String getViews() {
        return views;
    }
}
