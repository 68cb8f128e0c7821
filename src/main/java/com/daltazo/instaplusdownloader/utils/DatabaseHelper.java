/*
 * Keeps download history in the "history" table of instaface.db at schema version 3.
 * insertDownload flattens the link and title lists into comma-joined strings and escapes the
 * caption. getHistory reverses both steps and returns rows newest first. Any version upgrade drops
 * and recreates the table, so stored history is lost.
 */
package com.daltazo.instaplusdownloader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltazo.instaplusdownloader.models.ItemDownload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    private Context context;

    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, "instaface.db", factory, 3);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + "history" + "( "
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "downloadlinks" + " TEXT ,"
                + "downloadtitles" + " TEXT ,"
                + "username" + " TEXT ,"
                + "fullname" + " TEXT ,"
                + "caption" + " TEXT ,"
                + "sourcelink" + " TEXT ,"
                + "thumbnail" + " TEXT ,"
                + "type" + " INT ,"
                + "views" + " INT ,"
                + "date" + " INT "
                + " );";
        sqLiteDatabase.execSQL(query);
    }

    /**
     * Ignores both version numbers; the schema is rebuilt from scratch each time.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "history");
        String query = "CREATE TABLE IF NOT EXISTS "
                + "history" + "( "
                + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "downloadlinks" + " TEXT ,"
                + "downloadtitles" + " TEXT ,"
                + "username" + " TEXT ,"
                + "fullname" + " TEXT ,"
                + "caption" + " TEXT ,"
                + "sourcelink" + " TEXT ,"
                + "thumbnail" + " TEXT ,"
                + "type" + " INT ,"
                + "views" + " INT ,"
                + "date" + " INT "
                + " );";

        sqLiteDatabase.execSQL(query);
    }

    /**
     * Titles and links must not contain commas, or getHistory splits them into extra elements. The
     * database is left open here, so callers close the helper.
     */
    public void insertDownload(ItemDownload itemDownload) {

        // Lists are joined with ","; getHistory splits each joined string back into its elements.
        StringBuilder title_builder = new StringBuilder();
        StringBuilder link_builder = new StringBuilder();

        // The title count drives the loop, so the links list must have at least that many entries.
        // For example, titles [A, B] and links [x, y] give "A,B" and "x,y".
        for (int i = 0; i < itemDownload.getDownload_titles().size(); i++) {
            title_builder.append(itemDownload.getDownload_titles().get(i));
            if (i != itemDownload.getDownload_titles().size() - 1)
                title_builder.append(",");
            link_builder.append(itemDownload.getDownload_links().get(i));
            if (i != itemDownload.getDownload_titles().size() - 1)
                link_builder.append(",");
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("fullname", itemDownload.getName());
        values.put("username", itemDownload.getUsername());
        values.put("caption", StringEscapeUtils.escapeJava(itemDownload.getCaption()));
        values.put("sourcelink", itemDownload.getSource());
        values.put("thumbnail", itemDownload.getThumbnail());
        values.put("type", itemDownload.getType());
        values.put("views", itemDownload.getViews());
        values.put("date", itemDownload.getDate());
        values.put("downloadtitles", title_builder.toString());
        values.put("downloadlinks", link_builder.toString());

        db.insert("history", null, values);
    }

    public void deleteBySourceLink(String source_link) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "sourcelink= ?";

        // Deletes every row with that source link, using a bound argument instead of building SQL
        // from the value.
        db.delete("history", query, new String[]{source_link});
        db.close();
    }

    public void clearHistory() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Empties the table but keeps it. AUTOINCREMENT ids keep rising after this, because SQLite
        // does not reset its sequence.
        db.execSQL("delete from " + "history");
        db.close();
    }

    /**
     * An empty table returns an empty list. If a row fails to read, the error is printed and the
     * rows collected so far are returned. The cursor and database are closed in every case.
     */
    public List<ItemDownload> getHistory() {
        List<ItemDownload> itemDownloads = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorting by id in descending order puts the newest insert first.
        String query = "SELECT * FROM " + "history" + " ORDER BY " + "history" + "." + "id" + " DESC";
        Cursor c = db.rawQuery(query, null);

        try {
            if (c.moveToFirst()) {
                do {
                    String titles_string = c.getString(c.getColumnIndex("downloadtitles"));
                    String links_string = c.getString(c.getColumnIndex("downloadlinks"));
                    ArrayList<String> titles = new ArrayList<String>();
                    ArrayList<String> links = new ArrayList<String>();
                    Collections.addAll(titles, titles_string.split(","));
                    Collections.addAll(links, links_string.split(","));

                    int type = c.getInt(c.getColumnIndex("type"));
                    long date = c.getInt(c.getColumnIndex("date"));
                    String views = c.getString(c.getColumnIndex("views"));
                    String fullname = c.getString(c.getColumnIndex("fullname"));
                    String username = c.getString(c.getColumnIndex("username"));
                    String sourcelink = c.getString(c.getColumnIndex("sourcelink"));
                    String caption = StringEscapeUtils.unescapeJava(c.getString(c.getColumnIndex("caption")));
                    String thumbnail = c.getString(c.getColumnIndex("thumbnail"));

                    ItemDownload itemDownload = new ItemDownload(links, titles, thumbnail, type, username, sourcelink, caption, fullname, date, views);
                    itemDownloads.add(itemDownload);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            if (db.isOpen()) {
                db.close();
            }
        }

        return itemDownloads;
    }


}
