/*
 * Image attached to a section, which can point at its content in three ways: a remote URL, a local
 * Uri split into path, scheme and authority, or an uploaded basepath plus filepath. The same
 * fields move through a database row (cursor constructor and put), a Parcel (private constructor
 * and writeToParcel, in the same order) and JSON (parse and serialize, which cover only title,
 * basepath, filepath and description). setUrl and setUri switch the source and mark the image not
 * uploaded, while parse marks it uploaded. Static helpers decode and rotate local bitmaps and load
 * any of the three sources into an ImageView through one shared Picasso instance.
 */
package com.lanranor.android.model.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.lanranor.android.LanranorApplication;
import com.lanranor.android.R;
import com.lanranor.android.model.DatabaseManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.pollexor.PollexorRequestTransformer;
import com.squareup.pollexor.Thumbor;

import fr.obdelor.webservices.model.JSONParsable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Image implements DatabaseObject, JSONParsable, Parcelable, Cloneable {

    public static final String ALIGNMENT_LEFT = "left";
    public static final String ALIGNMENT_RIGHT = "right";

    /**
     * Values for mSize; SIZE_ORIGINAL is 0, which is also what a new image holds until a size is
     * set.
     */
    public static final int SIZE_ORIGINAL = 0;
    public static final int SIZE_SMALL = 100;
    public static final int SIZE_MEDIUM = 300;
    public static final int SIZE_LARGE = 600;

    /**
     * Column names shared by the cursor constructor, put and toString; renaming one breaks the
     * round trip between them.
     */
    public static final String DATABASE_KEY_ID = "_id";
    public static final String DATABASE_KEY_SECTION_ID = "section_id";
    public static final String DATABASE_KEY_URL = "url";
    public static final String DATABASE_KEY_PATH = "path";
    public static final String DATABASE_KEY_TITLE = "title";
    public static final String DATABASE_KEY_SCHEME = "scheme";
    public static final String DATABASE_KEY_BASEPATH = "basepath";
    public static final String DATABASE_KEY_FILEPATH = "filepath";
    public static final String DATABASE_KEY_AUTHORITY = "authority";
    public static final String DATABASE_KEY_ALIGNMENT = "alignment";
    public static final String DATABASE_KEY_DESCRIPTION = "description";
    public static final String DATABASE_KEY_SIZE = "size";
    public static final String DATABASE_KEY_POSITION = "position";
    public static final String DATABASE_KEY_UPLOADED = "uploaded";

    /**
     * JSON keys, a subset of the database fields, so id, section, position, alignment, size and
     * the local source fields are not carried by serialize and parse.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_BASEPATH = "basepath";
    private static final String KEY_FILEPATH = "filepath";
    private static final String KEY_DESCRIPTION = "description";

    // Resizer Stuff
    public static final String RESIZE_SERVER_HOST = LanranorApplication.getContext().getString(R.string.resize_server_host);
    /**
     * Both values are read from string resources when the class loads, so the application context
     * must be available before Image is first used.
     */
    public static final String RESIZE_SERVER_KEY = LanranorApplication.getContext().getString(R.string.resize_server_key);

    // Private shared Picasso instance
    private static Picasso mPicasso;
    static {
        // Built once in the static initializer; every load in setImage goes through this instance
        // and its Thumbor request transformer, configured with the host and key above.
        Thumbor thumbor = Thumbor.create(RESIZE_SERVER_HOST, RESIZE_SERVER_KEY);
        Picasso.RequestTransformer requestTransformer = new PollexorRequestTransformer(thumbor);
        mPicasso = new Picasso.Builder(LanranorApplication.getContext())
        .requestTransformer(requestTransformer)
        .build();
    }

    /**
     * -1 means the image is not stored yet; the no-argument constructor sets it.
     */
    private long mId;
    private long mSectionId;
    private String mUrl;
    private String mPath;
    private String mTitle;
    private String mScheme;
    private String mBasepath;
    private String mFilepath;
    private String mAuthority;
    private String mAlignment;
    private String mDescription;
    private int mSize;
    private int mPosition;
    /**
     * Set to true by parse, for images that come from JSON, and to false when setUrl or setUri
     * changes the source locally.
     */
    private boolean mUploaded;

    public Image() {
        super();

        mId = -1;
    }

    public Image(JSONObject jsonImage) {
        this();
        parse(jsonImage);
    }

    /**
     * Alignment and size are not in the JSON, so the caller supplies them; they overwrite whatever
     * parse left.
     */
    public Image(JSONObject jsonImage, String alignment, int size) {
        this();
        parse(jsonImage);
        mAlignment = alignment;
        mSize = size;
    }

    /**
     * Null columns are skipped, so the matching field keeps its Java default, and unknown columns
     * are ignored. uploaded is read as an integer, and only 1 counts as true.
     */
    public Image(Cursor cursor) {
        String[] keys = cursor.getColumnNames();
        for (int i = 0; i < keys.length; i++) {
            if (cursor.isNull(i)) {
                continue;
            }
            String key = keys[i];
            if (key.equals(DATABASE_KEY_ID)) {
                mId = cursor.getLong(i);
            } else if (key.equals(DATABASE_KEY_SECTION_ID)) {
                mSectionId = cursor.getLong(i);
            } else if (key.equals(DATABASE_KEY_URL)) {
                mUrl = cursor.getString(i);
            } else if (key.equals(DATABASE_KEY_PATH)) {
                mPath = cursor.getString(i);
            } else if (key.equals(DATABASE_KEY_TITLE)) {
                mTitle = cursor.getString(i);
            } else if (key.equals(DATABASE_KEY_SCHEME)) {
                mScheme = cursor.getString(i);
            } else if (key.equals(DATABASE_KEY_BASEPATH)) {
                mBasepath = cursor.getString(i);
            } else if (key.equals(DATABASE_KEY_FILEPATH)) {
                mFilepath = cursor.getString(i);
            } else if (key.equals(DATABASE_KEY_AUTHORITY)) {
                mAuthority = cursor.getString(i);
            } else if (key.equals(DATABASE_KEY_ALIGNMENT)) {
                mAlignment = cursor.getString(i);
            } else if (key.equals(DATABASE_KEY_DESCRIPTION)) {
                mDescription = cursor.getString(i);
            } else if (key.equals(DATABASE_KEY_SIZE)) {
                mSize = cursor.getInt(i);
            } else if (key.equals(DATABASE_KEY_POSITION)) {
                mPosition = cursor.getInt(i);
            } else if (key.equals(DATABASE_KEY_UPLOADED)) {
                mUploaded = (cursor.getInt(i) == 1);
            }
        }
    }

    @Override
    public void parse(JSONObject jsonObject) {
        // Keys that are absent or JSON null keep their current values, yet mUploaded becomes true
        // for any non-null object.
        if (jsonObject == null) {
            return;
        }
        if (!jsonObject.isNull(KEY_TITLE)) {
            mTitle = jsonObject.optString(KEY_TITLE);
        }
        if (!jsonObject.isNull(KEY_BASEPATH)) {
            mBasepath = jsonObject.optString(KEY_BASEPATH);
        }
        if (!jsonObject.isNull(KEY_FILEPATH)) {
            mFilepath = jsonObject.optString(KEY_FILEPATH);
        }
        if (!jsonObject.isNull(KEY_DESCRIPTION)) {
            mDescription = jsonObject.optString(KEY_DESCRIPTION);
        }
        mUploaded = true;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void setId(long id) {
        mId = id;
    }

    /**
     * Insert and update write the same full set of columns.
     */
    @Override
    public ContentValues add(DatabaseManager databaseManager, ContentValues values) {
        return put(databaseManager, values);
    }

    @Override
    public ContentValues update(DatabaseManager databaseManager, ContentValues values) {
        return put(databaseManager, values);
    }

    /**
     * A null values argument starts a fresh ContentValues. Every field except the id is written,
     * nulls included, so an update also stores null in the columns of unset fields.
     */
    private ContentValues put(DatabaseManager databaseManager, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        values.put(DATABASE_KEY_SECTION_ID, mSectionId);
        values.put(DATABASE_KEY_URL, mUrl);
        values.put(DATABASE_KEY_PATH, mPath);
        values.put(DATABASE_KEY_TITLE, mTitle);
        values.put(DATABASE_KEY_SCHEME, mScheme);
        values.put(DATABASE_KEY_BASEPATH, mBasepath);
        values.put(DATABASE_KEY_FILEPATH, mFilepath);
        values.put(DATABASE_KEY_AUTHORITY, mAuthority);
        values.put(DATABASE_KEY_ALIGNMENT, mAlignment);
        values.put(DATABASE_KEY_DESCRIPTION, mDescription);
        values.put(DATABASE_KEY_SIZE, mSize);
        values.put(DATABASE_KEY_POSITION, mPosition);
        values.put(DATABASE_KEY_UPLOADED, mUploaded);
        return values;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    private Image(Parcel source) {
        mId = source.readLong();
        mSectionId = source.readLong();
        mUrl = source.readString();
        mPath = source.readString();
        mTitle = source.readString();
        mScheme = source.readString();
        mBasepath = source.readString();
        mFilepath = source.readString();
        mAuthority = source.readString();
        mAlignment = source.readString();
        mDescription = source.readString();
        mSize = source.readInt();
        mPosition = source.readInt();
        mUploaded = (source.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mSectionId);
        dest.writeString(mUrl);
        dest.writeString(mPath);
        dest.writeString(mTitle);
        dest.writeString(mScheme);
        dest.writeString(mBasepath);
        dest.writeString(mFilepath);
        dest.writeString(mAuthority);
        dest.writeString(mAlignment);
        dest.writeString(mDescription);
        dest.writeInt(mSize);
        dest.writeInt(mPosition);
        // Written as an int because the private constructor reads it back as readInt() == 1.
        dest.writeInt(mUploaded ? 1 : 0);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {

        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    /**
     * Shallow copy; the fields are primitives and immutable strings, so the copy does not share
     * mutable state.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setSectionId(long sectionId) {
        mSectionId = sectionId;
    }

    /**
     * Switching to a remote URL clears every local and uploaded location field, so setImage picks
     * the URL.
     */
    public void setUrl(String url) {
        mUrl = url;
        mPath = null;
        mScheme = null;
        mBasepath = null;
        mFilepath = null;
        mAuthority = null;
        setUploaded(false);
    }

    /**
     * The Uri is kept as its parts, and the URL and uploaded paths are cleared, so getUri becomes
     * the source that setImage uses.
     */
    public void setUri(Uri uri) {
        mUrl = null;
        mPath = uri.getPath();
        mScheme = uri.getScheme();
        mBasepath = null;
        mFilepath = null;
        mAuthority = uri.getAuthority();
        setUploaded(false);
    }

    public void setBasepath(String basepath) {
        mBasepath = basepath;
    }

    public void setFilepath(String filepath) {
        mFilepath = filepath;
    }

    public void setAlignment(String alignment) {
        mAlignment = alignment;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setUploaded(boolean uploaded) {
        mUploaded = uploaded;
    }

    public long getSectionId() {
        return mSectionId;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Rebuilds the Uri from the stored parts. When all three are null the built string is empty
     * and null is returned, which lets setImage skip this source.
     */
    public Uri getUri() {
        Uri uri = new Uri.Builder()
        .path(mPath)
        .scheme(mScheme)
        .authority(mAuthority)
        .build();
        if (uri.toString().length() == 0) {
            uri = null;
        }
        return uri;
    }

    public String getThumbnailUrl() {
        if (mBasepath != null && mBasepath.contains("maps.google.com")) {
            if (!mBasepath.startsWith("http://")) {
                return "http://" + mBasepath + mFilepath;
            } else {
                return mBasepath + mFilepath;
            }
        } else {
            return "http://" + mBasepath + mFilepath;
        }
    }

    public String getThumbnailUrl(int width, int height) {
        // The size is encoded as width x height, and basepath plus filepath are appended as the
        // query; for example, 200 and 100 give "200x100-ct.png?" followed by the path.
        return "http://thumbnails.example/" + width + "x" + height + "-ct.png?" + mBasepath + mFilepath;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBasepath() {
        return mBasepath;
    }

    public String getFilepath() {
        return mFilepath;
    }

    public String getAlignment() {
        return mAlignment;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getSize() {
        return mSize;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isUploaded() {
        return mUploaded;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("\n" + DATABASE_KEY_ID + ": " + mId);
        builder.append("\n" + DATABASE_KEY_SECTION_ID + ": " + mSectionId);
        builder.append("\n" + DATABASE_KEY_URL + ": " + mUrl);
        builder.append("\n" + DATABASE_KEY_PATH + ": " + mPath);
        builder.append("\n" + DATABASE_KEY_TITLE + ": " + mTitle);
        builder.append("\n" + DATABASE_KEY_SCHEME + ": " + mScheme);
        builder.append("\n" + DATABASE_KEY_BASEPATH + ": " + mBasepath);
        builder.append("\n" + DATABASE_KEY_FILEPATH + ": " + mFilepath);
        builder.append("\n" + DATABASE_KEY_AUTHORITY + ": " + mAuthority);
        builder.append("\n" + DATABASE_KEY_ALIGNMENT + ": " + mAlignment);
        builder.append("\n" + DATABASE_KEY_DESCRIPTION + ": " + mDescription);
        builder.append("\n" + DATABASE_KEY_SIZE + ": " + mSize);
        builder.append("\n" + DATABASE_KEY_POSITION + ": " + mPosition);
        builder.append("\n" + DATABASE_KEY_UPLOADED + ": " + mUploaded);
        return builder.toString();
    }

    public JSONObject serialize() throws JSONException {
        JSONObject jsonImage = new JSONObject();
        jsonImage.put(KEY_TITLE, (mTitle != null) ? mTitle : JSONObject.NULL);
        jsonImage.put(KEY_BASEPATH, (mBasepath != null) ? mBasepath : JSONObject.NULL);
        jsonImage.put(KEY_FILEPATH, (mFilepath != null) ? mFilepath : JSONObject.NULL);
        jsonImage.put(KEY_DESCRIPTION, (mDescription != null) ? mDescription : JSONObject.NULL);
        return jsonImage;
    }

    /**
     * Returns the degrees to rotate. For content Uris this is the MediaStore orientation column,
     * and for file Uris the EXIF tag mapped by exifOrientationToDegrees. Any other scheme, or an
     * IOException, gives 0.
     */
    public static float rotationForImage(Context context, Uri uri) {
        float rotation = 0;
        try {
            if (uri.getScheme().equals("content")) {
                String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor.moveToFirst()) {
                    rotation = cursor.getInt(0);
                }
                cursor.close();
            } else if (uri.getScheme().equals("file")) {
                ExifInterface exifReader = new ExifInterface(uri.getPath());
                int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                rotation = exifOrientationToDegrees(orientation);
            }
        } catch (IOException ioException) {
            Log.e("Images section", "Error checking exif", ioException);
        }
        return rotation;
    }

    /**
     * Only the three pure rotation tags map to angles; normal, flipped and transposed values all
     * give 0.
     */
    private static float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Decodes toward a 240-pixel target and re-encodes as PNG; PNG is lossless, so the quality
     * argument of 0 has no effect.
     */
    public static ByteArrayOutputStream getStream(Context context, Uri imageUri) throws FileNotFoundException {
        Bitmap bitmap = decodeUri(context, imageUri, 240);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        return bos;
    }

    /**
     * Opens the Uri twice: the first decode reads only the bounds, and the second decodes with the
     * sample size chosen from them. The result is then rotated when rotationForImage reports an
     * angle.
     */
    public static Bitmap decodeUri(Context context, Uri imageUri, int requiredSize) throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, options);

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int scale = 1;
        // Halves both sides while each half is still at least requiredSize. Example: 2000x1500
        // with 240 gives 1000x750 (scale 2), then 500x375 (scale 4). It stops there because 375/2
        // = 187 is below 240, so the image is decoded at one quarter.
        while (true) {
            if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, o2);

        // Rotation is applied after sampling, so the matrix works on the smaller bitmap.
        float rotation = rotationForImage(context, imageUri);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width_tmp, height_tmp, matrix, true);
        }
        return bitmap;
    }

    /**
     * Picks the source in a fixed order: URL, then local Uri, then uploaded basepath and filepath
     * through getThumbnailUrl. Only that last case is resized, and only when both width and height
     * are positive. Returns false without touching the view when image is null or has no source;
     * otherwise it queues the load with a placeholder and returns true.
     */
    public static boolean setImage(ImageView imageView, Image image, int width, int height) {
        if (image == null) {
            return false;
        }
        RequestCreator rm;
        if (image.getUrl() != null) {
            rm = mPicasso.load(image.getUrl());
        } else if (image.getUri() != null) {
            rm = mPicasso.load(image.getUri());
        } else if (image.getBasepath() != null && image.getFilepath() != null) {
            rm = mPicasso.load(image.getThumbnailUrl());
            if (width > 0 && height > 0) {
                rm.resize(width, height);
            }
        } else {
            return false;
        }
        rm.placeholder(R.drawable.default_image_background);
        rm.into(imageView);
        return true;
    }

    /**
     * Zero sizes mean an uploaded image loads without a resize.
     */
    public static boolean setImage(ImageView imageView, Image image) {
        return setImage(imageView, image, 0, 0);
    }
}
