/*
 * Holds a month's lists of pages, referers and social sources parsed from JSON, each list built
 * from an object that maps a URL to a hit count. Pages and referers are sorted by hits, highest
 * first, and getMapPages and getMapReferers turn them into title and description maps for display;
 * serialize writes only the month.
 */
package com.lanranor.android.model.objects;

import fr.obdelor.webservices.model.JSONParsable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Tops implements JSONParsable, Cloneable {


    private static final String KEY_MONTH = "month";
    private static final String KEY_PAGES = "pages";
    private static final String KEY_REFERERS = "referers";
    private static final String KEY_SOCIAL = "social";

    /**
     * Static, so one formatter is used by every Tops instance.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public Date mMonth;
    public List<Top> mPages = new ArrayList<>();
    public List<Top> mReferers = new ArrayList<>();
    public List<Top> mSocial = new ArrayList<>();

    /**
     * Rank starts at 1 and follows list order, so it matches the order set by parse. URLs longer
     * than 40 characters are cut to their first 40 and get "..."; for example, rank 2 with a
     * 50-character URL gives "2.   " plus 40 characters and "...", and 120 hits gives "120 VU".
     */
    public List<HashMap<String, String>> getMapPages() {
        List<HashMap<String, String>> list = new ArrayList<>();

        int rank = 1;
        for (Top top : mPages) {
            HashMap<String, String> map = new HashMap<>();
            if (top.url.length() <= 40) {
                map.put("title", String.format("%d.   %s", rank, top.url));
            } else {
                map.put("title", String.format("%d.   %s...", rank, top.url.substring(0, 40)));
            }
            map.put("description", String.format("%d VU", top.hits));
            list.add(map);
            rank++;
        }

        return list;
    }

    /**
     * Builds the same title and description maps as getMapPages, from mReferers.
     */
    public List<HashMap<String, String>> getMapReferers() {

        List<HashMap<String, String>> list = new ArrayList<>();

        int rank = 1;
        for (Top top : mReferers) {
            HashMap<String, String> map = new HashMap<>();
            if (top.url.length() <= 40) {
                map.put("title", String.format("%d.   %s", rank, top.url));
            } else {
                map.put("title", String.format("%d.   %s...", rank, top.url.substring(0, 40)));
            }
            map.put("description", String.format("%d VU", top.hits));
            list.add(map);
            rank++;
        }

        return list;
    }

    /**
     * Inner class, so each Top is tied to the enclosing Tops instance.
     */
    public class Top implements Comparable<Top> {
        public Top() {
        }

        public Top(String url, int hits) {
            this.url = url;
            this.hits = hits;
        }

        public String url;
        public int hits;

        /**
         * Reversed ordering: a Top with more hits compares as smaller, so Collections.sort puts
         * the highest hit count first; for hits 5 and 9, 5 compares as greater and sorts after 9.
         */
        @Override
        public int compareTo(Top another) {
            return this.hits < another.hits ? 1 : this.hits == another.hits ? 0 : -1;
        }
    }

    /**
     * Lists are appended to, not cleared, so parsing twice into the same object adds the entries
     * again. A key holding no number gives 0 hits via optInt, and a month that fails to parse is
     * logged and leaves mMonth unchanged.
     */
    @Override
    public void parse(JSONObject object) {
        if (object != null) {
            if (!object.isNull(KEY_MONTH)) {
                try {
                    mMonth = dateFormat.parse(object.optString(KEY_MONTH));
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
            }
            if (!object.isNull(KEY_PAGES)) {
                try {
                    JSONObject pages = object.getJSONObject(KEY_PAGES);
                    Iterator<String> iterator = pages.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        mPages.add(new Top(key, pages.optInt(key)));
                    }
                    Collections.sort(mPages);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (!object.isNull(KEY_REFERERS)) {
                try {
                    JSONObject referers = object.getJSONObject(KEY_REFERERS);
                    Iterator<String> iterator = referers.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        mReferers.add(new Top(key, referers.optInt(key)));
                    }
                    Collections.sort(mReferers);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            // Social entries are not sorted and stay in the key iteration order.
            if (!object.isNull(KEY_SOCIAL)) {
                try {
                    JSONObject social = object.getJSONObject(KEY_SOCIAL);
                    Iterator<String> iterator = social.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        mSocial.add(new Top(key, social.optInt(key)));
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    public JSONObject serialize() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_MONTH, mMonth != null ? dateFormat.format(mMonth) : JSONObject.NULL);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return object;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(super.toString());
        s.append("\n" + KEY_MONTH + ": " + mMonth);
        s.append("\n" + KEY_PAGES + ": " + mPages);
        s.append("\n" + KEY_REFERERS + ": " + mReferers);
        s.append("\n" + KEY_SOCIAL + ": " + mSocial);
        return s.toString();
    }
}
