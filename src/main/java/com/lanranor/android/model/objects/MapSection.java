package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanranor.android.model.DatabaseManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class MapSection is the main class for geolocation. It contains
 * information about the place. It can be used as a text post, an image
 * post with a map, a video post with a map, etc. It extends from Section.
 */
public class MapSection extends Section {

    /** Class used in DatabaseManager. */
    public static final String CLASS = "map";

    /** Key for the description associated to the coordinate in the webservices. */
    private static final String KEY_DESCRIPTION = "description";

    /** Key for the coordinates of the place's center in the webservices. */
    private static final String KEY_CENTER = "center";

    /** Key for the points related to the place. */
    private static final String KEY_COORDINATES = "coordinates";

    /**
     * Width of the thumbnail available from maps.google.com.
     */
    private static final int THUMBNAIL_WIDTH = 592;

    /**
     * Height of the thumbnail available from maps.google.com.
     */
    private static final int THUMBNAIL_HEIGHT = 444;

    /** The zoom level. */
    public static final int ZOOM_LEVEL = 16;

    /** The description related to the place. */
    private String mDescription;

    /** The center of the map. */
    private Coordinate mCenter;

    /** Array of points related to the place. */
    private ArrayList<Coordinate> mCoordinates;

    /**
     * Instantiates a new map section.
     */
    public MapSection() {
        // mCenter stays null until setCenter, setCoordinate or parse assigns it.
        mClass = CLASS;
        mCoordinates = new ArrayList<Coordinate>();
    }

    /**
     * Instantiates a new map section.
     * 
     * @param cursor
     *            the cursor
     */
    public MapSection(DatabaseManager manager, Cursor cursor) {
        // The description uses the shared Section column. Coordinates and center are not columns
        // of the section row.
        super(manager, cursor);
        String columns[] = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            if (!cursor.isNull(i)) {
                String key = columns[i];
                if (key.equals(DATABASE_KEY_DESCRIPTION)) {
                    mDescription = cursor.getString(i);
                }
            }
        }
        // These lookups are keyed by mId, so they must run after the base constructor has read the
        // id.
        mCoordinates = manager.getCoordinates(mId);
        mCenter = manager.getCenterCoordinate(mId);
    }

    /*
     * (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#parse(org.json.JSONObject)
     */
    @Override
    public void parse(JSONObject object) {
        super.parse(object);
        if (object != null) {
            if (!object.isNull(KEY_DESCRIPTION)) {
                mDescription = object.optString(KEY_DESCRIPTION);
            }
            // The center is rebuilt on every parse, even when "center" is missing. optJSONObject
            // gives null when the key is absent or not an object.
            mCenter = new Coordinate(object.optJSONObject(KEY_CENTER));
            JSONArray coordinates = object.optJSONArray(KEY_COORDINATES);
            if (coordinates != null) {
                int length = coordinates.length();
                Coordinate coordinate;
                // Each coordinate gets its index as its position and one static map image with a
                // single marker. Example: with one point at 1.5, 2.5 the file path is
                // "/maps/api/staticmap?size=592x444&zoom=16&sensor=false&markers=1.5,2.5". Entries
                // are appended after any images already present.
                for (int i = 0; i < length; i++) {
                    coordinate = new Coordinate(coordinates.optJSONObject(i));
                    coordinate.setPosition(i);
                    mCoordinates.add(coordinate);
                    Image image = new Image();
                    image.setBasepath("http://maps.google.com");
                    image.setFilepath("/maps/api/staticmap?size="
                            + THUMBNAIL_WIDTH + "x" + THUMBNAIL_HEIGHT
                            + "&zoom=" + ZOOM_LEVEL + "&sensor=false&markers="
                            + coordinate.getLatitude() + ","
                            + coordinate.getLongitude());
                    image.setUploaded(true);
                    mImages.add(image);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#serialize()
     */
    @Override
    public JSONObject serialize() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_CLASS, CLASS);
            object.put(KEY_DESCRIPTION, (mDescription != null) ? mDescription
                    : JSONObject.NULL);
            // mCenter must be set before serializing; unlike the other fields it has no NULL
            // fallback.
            object.put(KEY_CENTER, mCenter.serialize());
            // The "coordinates" key is always written, as an empty array when there are no points.
            JSONArray array = new JSONArray();
            if (mCoordinates != null) {
                int size = mCoordinates.size();
                for (int i = 0; i < size; i++) {
                    array.put(mCoordinates.get(i).serialize());
                }
            }
            object.put(KEY_COORDINATES, array);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
    
    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#put(com.lanranor.android.model.DatabaseManager, android.content.ContentValues)
     */
    @Override
    protected ContentValues put(DatabaseManager manager, ContentValues values) {
        // Only the description goes into the section row. Coordinates and center are saved by
        // addCoordinates and addCenterCoordinate.
        values = super.put(manager, values);
        values.put(DATABASE_KEY_DESCRIPTION,
                mDescription);
        return values;
    }

    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The base clone has already copied the images. Coordinates and center are cloned too, so
        // editing the copy leaves the original's points untouched.
        MapSection section = (MapSection) super.clone();
        if (mCoordinates != null) {
            section.mCoordinates = new ArrayList<Coordinate>(mCoordinates.size());
            int size = mCoordinates.size();
            for (int i = 0; i < size; i++) {
                section.mCoordinates.add((Coordinate) mCoordinates.get(i).clone());
            }
        }
        if (mCenter != null) {
            section.mCenter = (Coordinate) mCenter.clone();
        }
        return section;
    }
    
    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // The section is empty when there are no coordinates, or when the first one is at latitude
        // 0 and longitude 0, which counts as unset. Later points and the center are not checked.
        return (mCoordinates == null || mCoordinates.size() == 0 || (mCoordinates
                .get(0).getLatitude() == 0 && mCoordinates.get(0)
                .getLongitude() == 0));
    }

    /* (non-Javadoc)
     * @see com.lanranor.android.model.objects.Section#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("\n" + DATABASE_KEY_DESCRIPTION + ": " + mDescription);
        return builder.toString();
    }

    /**
     * Sets the description related to the place.
     * 
     * @param description
     *            the new description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /** 
     * Fills the image attached to the map.
     */
    public void setImageMap() {
        // Each coordinate adds one "&markers=lat,lng", for example
        // "&markers=1.0,2.0&markers=3.0,4.0" for two points. With no coordinates the map is
        // centred on mCenter instead, which must then be non-null.
        String coordinates = "";
        if (mCoordinates.size() > 0) {
            for (Coordinate coordinate : mCoordinates) {
                coordinates += "&markers=" + coordinate.getLatitude() + ","
                        + coordinate.getLongitude();
            }
        } else {
            coordinates += "&center=" + mCenter.getLatitude() + ","
                    + mCenter.getLongitude();
        }
        Image image = new Image();
        // The id is -1, so addImages inserts this new image with addImage.
        image.setId(-1L);
        image.setBasepath("http://maps.google.com");
        image.setFilepath("/maps/api/staticmap?size=" + THUMBNAIL_WIDTH + "x"
                + THUMBNAIL_HEIGHT + "&zoom=" + ZOOM_LEVEL + "&sensor=false&"
                + coordinates);
        // Each call appends another map image; earlier ones are not removed.
        mImages.add(image);
    }

    /**
     * Sets the center coordinates of the map.
     * 
     * @param latitude
     *            the latitude of the point
     * @param longitude
     *            the longitude of the point
     * @param title
     *            the title of the point
     * @param description
     *            the description of the point
     */
    public void setCenter(double latitude, double longitude, String title,
            String description) {
        mCenter = new Coordinate(latitude, longitude, title, description);
    }

    /**
     * Sets the coordinates of the place.
     * 
     * @param latitude
     *            the latitude of the point
     * @param longitude
     *            the longitude of the point
     * @param title
     *            the title of the point
     * @param description
     *            the description of the point
     */
    public void setCoordinate(double latitude, double longitude, String title,
            String description) {
        Coordinate coordinate = new Coordinate(latitude, longitude, title,
                description);
        mCoordinates.add(coordinate);
        // The map is centred on the place, which serialize needs; a copy of its own, since the
        // center takes its id from the center table
        mCenter = new Coordinate(latitude, longitude, title, description);
        // The point's static map image, as parse gives each coordinate
        Image image = new Image();
        image.setBasepath("http://maps.google.com");
        image.setFilepath("/maps/api/staticmap?size=" + THUMBNAIL_WIDTH + "x"
                + THUMBNAIL_HEIGHT + "&zoom=" + ZOOM_LEVEL
                + "&sensor=false&markers=" + latitude + "," + longitude);
        mImages.add(image);
    }

    /**
     * Gets the description related to the place.
     * 
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Gets the coordinates of the place.
     * 
     * @return the coordinates
     */
    public ArrayList<Coordinate> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Gets the center coordinates of the map.
     * 
     * @return the center coordinate
     */
    public Coordinate getCenterCoordinate() {
        return mCenter;
    }

    /**
     * Removes all coordinates and associated images. Those elements will have
     * to be removed from the local database by a call to the
     * {@link com.lanranor.android.model.DatabaseManager}.
     */
    public void clearCoordinates() {
        // This clears every attached image, not only the map thumbnails made from coordinates.
        mCoordinates.clear();
        mImages.clear();
    }

    /**
     * Adds the center coordinates into the local database.
     * 
     * @param manager the  DatabaseManager.
     */
    public void addCenterCoordinate(DatabaseManager manager) {
        // The center is saved only once the section has a database id, linked to this section's
        // id as the points are.
        if (mId != -1L && mCenter != null) {
            mCenter.setSectionId(mId);
            manager.setCenterCoordinate(mCenter);
        }
    }

    /**
     * Adds the list of coordinates into the local database.
     * 
     * @param manager the  DatabaseManager.
     */
    public void addCoordinates(DatabaseManager manager) {
        // This must run after the section row exists. Each point is linked to this section's id;
        // points still at id -1 are inserted and the others are updated.
        if (mId != -1L && mCoordinates != null) {
            int size = mCoordinates.size();
            Coordinate coordinate;
            for (int i = 0; i < size; i++) {
                coordinate = mCoordinates.get(i);
                coordinate.setSectionId(mId);
                if (coordinate.getId() == -1L) {
                    manager.addCoordinate(coordinate);
                } else {
                    manager.updateCoordinate(coordinate);
                }
            }
        }
    }
    
}
