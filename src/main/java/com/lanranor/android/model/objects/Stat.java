/*
 * Holds one day of hit counts parsed from JSON, with a year-month-day date, and can write it back
 * to JSON. parse and serialize use the instance's own date formatter.
 */
package com.lanranor.android.model.objects;

import android.util.Log;

import fr.obdelor.webservices.model.JSONParsable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Stat implements JSONParsable, Cloneable {

    private static final String KEY_DATE = "date";
    private static final String KEY_HITS = "hits";
    private static final String KEY_UNIQUES = "uniques";

    /**
     * Pattern is year-month-day with no time part. Each Stat has its own formatter, as one is
     * not safe to share between threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Public fields, written directly by parse and read directly by callers.
     */
    public Date mDate;
    public int mHits;
    public int mUniques;

    public Stat() {
        Log.i("Stat", "constructor");
    }

    /**
     * Synchronized on the Stat so two threads parsing into the same instance do not use its
     * formatter at once. A date that fails to parse is logged and leaves mDate unchanged; optInt
     * yields 0 for a value that is not a number.
     */
    @Override
    public synchronized void parse(JSONObject object) {
        if (object != null) {
            if (!object.isNull(KEY_DATE)) {
                try {
                    mDate = dateFormat.parse(object.optString(KEY_DATE));
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
            }
            if (!object.isNull(KEY_HITS)) {
                mHits = object.optInt(KEY_HITS);
            }
            if (!object.isNull(KEY_UNIQUES)) {
                mUniques = object.optInt(KEY_UNIQUES);
            }
        }
    }

    /**
     * The date is formatted with the same pattern parse reads, so it can be read back; a null date
     * is written as JSONObject.NULL.
     */
    public JSONObject serialize() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DATE, mDate != null ? dateFormat.format(mDate) : JSONObject.NULL);
            object.put(KEY_HITS, String.valueOf(mHits) != null ? String.valueOf(mHits) : JSONObject.NULL);
            object.put(KEY_UNIQUES, String.valueOf(mUniques) != null ? String.valueOf(mUniques) : JSONObject.NULL);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return object;
    }

    /**
     * Shallow copy: the clone shares the same Date object as the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(super.toString());
        s.append("\n" + KEY_DATE + ": " + mDate);
        s.append("\n" + KEY_HITS + ": " + mHits);
        s.append("\n" + KEY_UNIQUES + ": " + mUniques);
        return s.toString();
    }
}
