/*
 * A section carrying HTML text and images, extending Section with a text column and JSON keys;
 * only the first image of mImages is serialized. parse and serialize keep that image with its size
 * and alignment side by side at the top level of the object. getHtmlSpannedText rewrites the
 * HTML's tags into ones Html.fromHtml understands or passes to the inner tag handler, which turns
 * strike, heading and pre tags into spans on the built text.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.lanranor.android.model.DatabaseManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class TextSection extends Section {


    public static final String CLASS = "text";

    /**
     * KEY_TEXT also names the database column read by the Cursor constructor and written by put.
     */
    private static final String KEY_TEXT = "text";
    private static final String KEY_SIZE = "size";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_ALIGNMENT = "align";

    private String mText;
    /**
     * Text sizes for the three heading tags, in pixels as passed to AbsoluteSizeSpan; read when
     * each tag is handled, so changing them affects later conversions.
     */
    public static int SIZE_HEADING1 = 46;
    public static int SIZE_HEADING2 = 40;
    public static int SIZE_HEADING3 = 34;

    public TextSection() {
        mClass = CLASS;
    }

    /**
     * Section reads its own columns first; here only the text column is picked up, and a NULL text
     * leaves mText null.
     */
    public TextSection(DatabaseManager databaseManager, Cursor cursor) {
        super(databaseManager, cursor);
        String[] keys = cursor.getColumnNames();
        for (int i = 0; i < keys.length; i++) {
            if (!cursor.isNull(i)) {
                String key = keys[i];
                if (key.equals(KEY_TEXT)) {
                    mText = cursor.getString(i);
                }
            }
        }
    }

    /**
     * An image is appended to mImages only when the image key holds an object; its alignment and
     * size are read from the same level and fall back to an empty string and 0.
     */
    @Override
    public void parse(JSONObject object) {
        super.parse(object);
        if (object != null) {
            if (!object.isNull(KEY_TEXT)) {
                mText = object.optString(KEY_TEXT);
            }
            JSONObject imageJSON = object.optJSONObject(KEY_IMAGE);
            if (imageJSON != null) {
                String alignment = object.optString(KEY_ALIGNMENT);
                int size = object.optInt(KEY_SIZE);
                mImages.add(new Image(imageJSON, alignment, size));
            }
        }
    }

    /**
     * Only the first image is written, with its size and alignment; with no images the image key
     * is JSON null and the size and alignment keys are left out.
     */
    @Override
    public JSONObject serialize() {
        JSONObject object = new JSONObject();
        try {
            object.put("class", CLASS);
            object.put(KEY_TEXT, mText != null ? mText : JSONObject.NULL);
            if (mImages != null && mImages.size() > 0) {
                Image image = mImages.get(0);
                object.put(KEY_IMAGE, image.serialize());
                object.put(KEY_SIZE, image.getSize());
                object.put(KEY_ALIGNMENT, image.getAlignment());
            } else {
                object.put(KEY_IMAGE, JSONObject.NULL);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return object;
    }

    @Override
    protected ContentValues put(DatabaseManager databaseManager, ContentValues contentValues) {
        contentValues = super.put(databaseManager, contentValues);
        contentValues.put(KEY_TEXT, mText);
        return contentValues;
    }

    /**
     * A paragraph with nothing in it, "<p></p>", counts as empty just like a null or zero-length
     * text.
     */
    @Override
    public boolean isEmpty() {
        return mText == null || mText.length() == 0 || mText.equals("<p></p>");
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(super.toString());
        s.append("\n" + KEY_TEXT + ": " + mText);
        return s.toString();
    }


    public void setText(String text) {
        mText = text;
    }

    /**
     * A null image resets the list to a new empty one; otherwise the image takes slot 0, replacing
     * whatever was there, and any later images in the list stay.
     */
    public void setImage(Image image) {
        if (image == null) {
            mImages = new ArrayList<>();
        } else {
            if (mImages.size() == 0) {
                mImages.add(image);
            } else {
                mImages.set(0, image);
            }
        }
    }

    /**
     * The tag rewrites run before Html.fromHtml: bold, italic and deletion tags become forms Html
     * handles, and h3, h4 and h5 become bold around custom heading1 to heading3 tags so the
     * handler can size them. For example "<h3>Hi</h3>" becomes "<b><heading1>Hi</b></heading1>". A
     * null text converts as an empty string.
     */
    public Spanned getHtmlSpannedText() {
        String value = "";
        if (mText != null) {
            value = new String(mText);
        }

        value = value.replaceAll("<strong>", "<b>").replaceAll("</strong>", "</b>");
        value = value.replaceAll("<em>", "<i>").replaceAll("</em>", "</i>");
        value = value.replaceAll("<del>", "<strike>").replaceAll("</del>", "</strike>");

        value = value.replaceAll("<h3>", "<b><heading1>").replaceAll("</h3>", "</b></heading1>");
        value = value.replaceAll("<h4>", "<b><heading2>").replaceAll("</h4>", "</b></heading2>");
        value = value.replaceAll("<h5>", "<b><heading3>").replaceAll("</h5>", "</b></heading3>");

        return Html.fromHtml(value, null, new MoreTagHandler());
    }

    /**
     * Each handled tag follows two steps: the opening tag leaves a zero-length SPAN_MARK_MARK
     * marker at the current end, and the closing tag finds the newest marker of that span class,
     * removes it and sets a real span from the marker to the current end.
     */
    private class MoreTagHandler implements Html.TagHandler {

        @Override
        public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("strike")) {
                processStrike(opening, output);
            } else if (tag.equalsIgnoreCase("heading1")) {
                processHeading(opening, output, SIZE_HEADING1);
            } else if (tag.equalsIgnoreCase("heading2")) {
                processHeading(opening, output, SIZE_HEADING2);
            } else if (tag.equalsIgnoreCase("heading3")) {
                processHeading(opening, output, SIZE_HEADING3);
            } else if (tag.equalsIgnoreCase("pre")) {
                processPreformatted(opening, output);
            }
        }

        /**
         * i is read before the newline is appended, so the marker sits before the newline and the
         * gray span includes it.
         */
        private void processPreformatted(final boolean opening, final Editable output) {
            int i = output.length();
            if (opening) {
                output.append("\n");
                output.setSpan(new ForegroundColorSpan(Color.GRAY), i, i, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, ForegroundColorSpan.class);
                int where = output.getSpanStart(obj);
                output.removeSpan(obj);
                if (where != i) {
                    output.setSpan(new ForegroundColorSpan(Color.GRAY), where, i,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * When nothing was appended between the tags, the marker position equals the end and no
         * span is set.
         */
        private void processStrike(final boolean opening, final Editable output) {
            int i = output.length();
            if (opening) {
                output.setSpan(new StrikethroughSpan(), i, i, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, StrikethroughSpan.class);
                int where = output.getSpanStart(obj);
                output.removeSpan(obj);
                if (where != i) {
                    output.setSpan(new StrikethroughSpan(), where, i,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * The end position is read before the two newlines are appended, so the size span stops at
         * the heading text. For example, a heading opening at length 10 and closing at 25 gets a
         * span over 10 to 25, followed by the newlines.
         */
        private void processHeading(final boolean opening, final Editable output, final int size) {
            int i = output.length();
            if (opening) {
                output.setSpan(new AbsoluteSizeSpan(size), i, i, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, AbsoluteSizeSpan.class);
                int where = output.getSpanStart(obj);
                output.removeSpan(obj);
                output.append("\n\n");
                if (where != i) {
                    output.setSpan(new AbsoluteSizeSpan(size), where, i,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }
        }

        /**
         * Walks the spans from the end of the array back and returns the first whose flags are
         * exactly SPAN_MARK_MARK, skipping finished spans of the same class; returns null when
         * none match.
         */
        private Object getLast(Editable text, Class<?> kind) {
            Object[] objs = text.getSpans(0, text.length(), kind);

            if (objs.length == 0) {
                return null;
            } else {
                for (int i = objs.length; i > 0; i--) {
                    if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                        return objs[i - 1];
                    }

                }
                return null;
            }
        }
    }


    public String getText() {
        return mText;
    }
}
