/*
 * Stores the blogging model in one SQLite database and maps each table to a model object. Callers
 * reach a single shared instance through getInstance and must call open before any other method,
 * because every read and write goes through the handle that open obtains; each open is then paired
 * with a close. Model objects build their own row values through add and update, which receive
 * this manager, and their constructors rebuild them from cursors. Adding a blog item, section or
 * comment also asks the object to write its children. Updates delete stored children that the
 * object no longer holds.
 */
package com.lanranor.android.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.lanranor.android.model.objects.Blog;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Comment;
import com.lanranor.android.model.objects.Coordinate;
import com.lanranor.android.model.objects.File;
import com.lanranor.android.model.objects.FileSection;
import com.lanranor.android.model.objects.HTMLSection;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.ImagesSection;
import com.lanranor.android.model.objects.LinkSection;
import com.lanranor.android.model.objects.MapSection;
import com.lanranor.android.model.objects.MusicSection;
import com.lanranor.android.model.objects.QuoteSection;
import com.lanranor.android.model.objects.Section;
import com.lanranor.android.model.objects.Source;
import com.lanranor.android.model.objects.TextSection;
import com.lanranor.android.model.objects.UnknownSection;
import com.lanranor.android.model.objects.User;
import com.lanranor.android.model.objects.VideoSection;

import java.util.ArrayList;

/*
 * Object database manager.
 *
 */
public class DatabaseManager extends SQLiteOpenHelper {

	/*
	 * Constants
	 */
	public static final boolean DEBUG = true;
	
	//Database
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "LanraNor";
	
	//Tables
	private static final String DATABASE_USERS_TABLE = "users";
	private static final String DATABASE_BLOGS_TABLE = "blogs";
	private static final String DATABASE_BLOG_ITEMS_TABLE = "blog_items";
	private static final String DATABASE_SECTIONS_TABLE = "sections";
	private static final String DATABASE_FILES_TABLE = "files";
	private static final String DATABASE_IMAGES_TABLE = "images";
	private static final String DATABASE_SOURCES_TABLE = "sources";
	private static final String DATABASE_COORDINATES_TABLE = "coordinates";
	private static final String DATABASE_CENTER_TABLE = "center";
	private static final String DATABASE_COMMENTS_TABLE = "comments";
	
	/**
	 * Every section kind shares this one table. The class column names the kind, and getSection
	 * and getSections build the matching subclass from it, so on a given row the columns of other
	 * kinds stay null. Files, images, sources, coordinates and the center point back here through
	 * section_id.
	 */
	private static final String DATABASE_SECTIONS_TABLE_CREATE = 
			"CREATE TABLE sections(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"link TEXT, text TEXT, class TEXT, title TEXT, position INTEGER, description TEXT, " +
			"snippet TEXT, snippet_title TEXT, " + //links
			"album TEXT, artist TEXT, " + //music
			"author TEXT, " + // quotes
			"url TEXT, embed TEXT, path TEXT, scheme TEXT, authority TEXT, " + // videos
			"width INTEGER, height INTEGER, " + // videos
			"uploaded INTEGER, " +
			"representation TEXT, " + //unknown
			"blog_item_id INTEGER, " +
			"FOREIGN KEY (blog_item_id) REFERENCES blog_items(_id) ON DELETE CASCADE)";
	
	/**
	 * identifier is unique, and it is the key that getUser(String) and updateUser look rows up by.
	 */
	private static final String DATABASE_USERS_TABLE_CREATE =
			"CREATE TABLE users(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"city TEXT, username TEXT, password TEXT, nickname TEXT, biography TEXT, " +  
			"identifier TEXT, " +
			"avatar_id INTEGER, FOREIGN KEY (avatar_id) REFERENCES images(_id), " + 
			"UNIQUE (identifier))";
	
	/**
	 * A user has at most one blog per hostname. That pair is the key getBlog and updateBlog match
	 * on.
	 */
	private static final String DATABASE_BLOGS_TABLE_CREATE =
			"CREATE TABLE blogs(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT, hostname TEXT, language TEXT, description TEXT, " +
			"creation_date INTEGER, update_date INTEGER, " + 
			"identifier INTEGER, " +
			"user_id INTEGER, " +
			"avatar_id INTEGER, " +
			"FOREIGN KEY (user_id) REFERENCES users(_id) ON DELETE CASCADE, " +
			"FOREIGN KEY (avatar_id) REFERENCES images(_id), " +
			"UNIQUE (hostname, user_id))";
	
	/**
	 * status and is_blog_post are the filters the list queries combine with blog_id. is_blog_post
	 * holds 1 or 0, as bound by the private getBlogItems.
	 */
	private static final String DATABASE_BLOG_ITEMS_TABLE_CREATE =
			"CREATE TABLE blog_items(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"url TEXT, title TEXT, author TEXT, snippet TEXT, tags TEXT, origins TEXT, " +
			"date INTEGER, status INTEGER, number_of_comments INTEGER, identifier INTEGER, " +
			"is_published INTEGER, is_blog_post INTEGER, is_editing INTEGER, " +
		    "blog_id INTEGER, cover_id INTEGER, " +
			"FOREIGN KEY (blog_id) REFERENCES blogs(_id) ON DELETE CASCADE, " +
			"FOREIGN KEY (cover_id) REFERENCES images(_id), " +
			"UNIQUE (_id, blog_id, status))";
	
	private static final String DATABASE_FILES_TABLE_CREATE =
			"CREATE TABLE files(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"name TEXT, basepath TEXT, filepath TEXT, " +
			"section_id INTEGER, FOREIGN KEY (section_id) REFERENCES sections(_id) ON DELETE CASCADE)";
	
	/**
	 * An image row belongs to a section through section_id. Avatars and covers point the other
	 * way, from users, blogs and blog items into this table through avatar_id and cover_id.
	 */
	private static final String DATABASE_IMAGES_TABLE_CREATE =
			"CREATE TABLE images(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"url TEXT, path TEXT, title TEXT, scheme TEXT, basepath TEXT, filepath TEXT, " +
			"authority TEXT, alignment TEXT, description TEXT, size INTEGER, position INTEGER, " +
			"uploaded INTEGER, section_id INTEGER, " +
			"FOREIGN KEY (section_id) REFERENCES sections(_id) ON DELETE CASCADE)";
	
	/**
	 * Holds the source of a music section, read back by getSource.
	 */
	private static final String DATABASE_SOURCES_TABLE_CREATE =
			"CREATE TABLE sources(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"url TEXT, provider TEXT, deezer_id TEXT, " +
			"section_id INTEGER, FOREIGN KEY (section_id) REFERENCES sections(_id) ON DELETE CASCADE)";
	
	private static final String DATABASE_COORDINATES_TABLE_CREATE =
			"CREATE TABLE coordinates(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"title TEXT, description TEXT, " +
			"latitude REAL, longitude REAL, " + 
			"position INTEGER, section_id INTEGER, " +
			"FOREIGN KEY (section_id) REFERENCES sections(_id) ON DELETE CASCADE)";
	
	/**
	 * Same columns as coordinates, but section_id is unique, so a section can hold at most one
	 * center row. setCenterCoordinate deletes before inserting to keep that rule.
	 */
	private static final String DATABASE_CENTER_TABLE_CREATE =
			"CREATE TABLE center(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"title TEXT, description TEXT, " +
			"latitude REAL, longitude REAL, " + 
			"position INTEGER, section_id INTEGER UNIQUE, " +
			"FOREIGN KEY (section_id) REFERENCES sections(_id) ON DELETE CASCADE)";
	
	/**
	 * identifier is unique across all comments, which lets addComment skip duplicates.
	 * parent_comment_id links a reply to the _id of the comment it answers.
	 */
	private static final String DATABASE_COMMENTS_TABLE_CREATE =
			"CREATE TABLE comments(" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"text TEXT, author TEXT, " +
			"date INTEGER, state INTEGER, identifier INTEGER, " +
			"parent_element_id INTEGER, " +
			"blog_id INTEGER, blog_item_id INTEGER, " + 
			"parent_comment_id INTEGER, " +
			"FOREIGN KEY (blog_id) REFERENCES blogs(_id) ON DELETE CASCADE, " +
			"FOREIGN KEY (blog_item_id) REFERENCES blog_items(_id) ON DELETE CASCADE, " +
			"FOREIGN KEY (parent_comment_id) REFERENCES comments(_id) ON DELETE CASCADE, " +
			"UNIQUE (identifier))";
			
	private static final String DATABASE_QUOTE_SECTION_TABLE_CREATE =
			"author TEXT, ";
	
	private static final String DATABASE_MUSIC_SECTION_TABLE_CREATE =
			"album TEXT, artist TEXT, ";
	
	private static final String DATABASE_VIDEO_SECTION_TABLE_CREATE =
			"url TEXT, embed TEXT, path TEXT, scheme TEXT, authority TEXT, width INTEGER, height INTEGER, uploaded INTEGER, ";
	
	private static final String DATABASE_UNKNOWN_SECTION_TABLE_CREATE =
			"representation TEXT, ";
	
	private static final String DATABASE_LINK_SECTION_TABLE_CREATE =
			"snippet TEXT, snippet_title TEXT, ";
	
	
	/*
	 * Member variables
	 */
	private int mDatabaseOpenNumber;
	/**
	 * Handle used by every method that reads or writes rows. It stays null until the first open
	 * call, which is why open must come first. open sets it when the open count rises from zero,
	 * and close closes it when the count returns to zero.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static DatabaseManager mInstance;
	/**
	 * Application context given at construction, exposed through getContext.
	 */
	private Context mContext;
	
	/*
	 * Methods
	 */
	public static DatabaseManager getInstance(Context context) {
		// Wrapping in the application context means the shared instance does not keep the caller's
		// own context, such as an activity, alive.
		if (mInstance == null)
			mInstance = new DatabaseManager(context.getApplicationContext());
		return mInstance;
	}
	
	/*
	 * Constructor
	 */
	private DatabaseManager(Context context) {
		// Passes a null cursor factory, so the platform's default cursors are used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates all ten tables in this order. SQLite accepts a foreign key that names a table
		// created later, such as users pointing to images.
		db.execSQL(DATABASE_USERS_TABLE_CREATE);
		db.execSQL(DATABASE_BLOGS_TABLE_CREATE);
		db.execSQL(DATABASE_BLOG_ITEMS_TABLE_CREATE);
		db.execSQL(DATABASE_SECTIONS_TABLE_CREATE);
		db.execSQL(DATABASE_FILES_TABLE_CREATE);
		db.execSQL(DATABASE_IMAGES_TABLE_CREATE);
		db.execSQL(DATABASE_SOURCES_TABLE_CREATE);
		db.execSQL(DATABASE_COORDINATES_TABLE_CREATE);
		db.execSQL(DATABASE_CENTER_TABLE_CREATE);
		db.execSQL(DATABASE_COMMENTS_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table whatever the old and new versions are, then rebuilds the schema
		// through onCreate, so all local data is discarded on any version change.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_USERS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BLOGS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BLOG_ITEMS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_SECTIONS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_FILES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_IMAGES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_SOURCES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_COORDINATES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_CENTER_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_COMMENTS_TABLE);
		onCreate(db);
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public void open() {
		// Reference-counted: the writable database is fetched only when the count is zero.
		// Example: open, open, close leaves the count at 1 and the database open; the next close
		// brings it to 0 and closes it.
		if (mDatabaseOpenNumber == 0) 
			mDatabase = this.getWritableDatabase();
		mDatabaseOpenNumber++;
	}
	
	@Override
	public synchronized void close() {
		// Earlier calls only decrement the count. The handle and the helper are closed only when
		// the count reaches zero.
		mDatabaseOpenNumber--;
		if (mDatabase != null && mDatabase.isOpen() && mDatabaseOpenNumber == 0) {
			mDatabase.close();
			super.close();
		}
	}
	
	/* *********************************
	 *            DATABASE
	 * *********************************
	 */
	public void dump() {
		// Logs the row count of nine tables through their list getters. The center table is not
		// counted.
		ArrayList<User> users = getUsers();
		Log.i(getClass().getName(), "users: " + users.size() + " entries");
		
		ArrayList<Blog> blogs = getBlogs();
		Log.i(getClass().getName(), "blogs: " + blogs.size() + " entries");
		
		ArrayList<BlogItem> items = getBlogItems();
		Log.i(getClass().getName(), "blog_items: " + items.size() + " entries");
		
		ArrayList<Section> sections = getSections();
		Log.i(getClass().getName(), "sections: " + sections.size() + " entries");
		
		ArrayList<File> files = getFiles();
		Log.i(getClass().getName(), "files: " + files.size() + " entries");
		
		ArrayList<Image> images = getImages();
		Log.i(getClass().getName(), "images: " + images.size() + " entries");
		
		ArrayList<Source> sources = getSources();
		Log.i(getClass().getName(), "sources: " + sources.size() + " entries");
		
		ArrayList<Coordinate> coordinates = getCoordinates();
		Log.i(getClass().getName(), "coordinates: " + coordinates.size() + " entries");
		
		ArrayList<Comment> comments = getComments();
		Log.i(getClass().getName(), "comments: " + comments.size() + " entries");
	}
	
	/* *********************************
	 *              USERS
	 * *********************************
	 */
	public long addUser(User user) {
		// The user builds its own ContentValues through add, receiving this manager. The row id
		// that insert returns is written back onto the object, so later deletes by id find this
		// row.
		long id = mDatabase.insert(DATABASE_USERS_TABLE, null, user.add(this, null));
		user.setId(id);
		return id;
	}
	
	public User getUser(long id) {
		User user = null;
		// Returns null when no row matches. LIKE with a plain number as the pattern compares the
		// text forms, so it matches the same row as equality would.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_USERS_TABLE + " WHERE _id LIKE ?", 
				new String[] { Long.toString(id) });
		if (cursor.moveToFirst()) 
			user = new User(this, cursor);
		cursor.close();
		return user;
	}
	
	public User getUser(String identifier) {
		User user = null;
		// LIKE here matches ASCII letters without regard to case, and a % or _ in the identifier
		// acts as a wildcard. It returns the first matching row, or null.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_USERS_TABLE + " WHERE identifier LIKE ?", 
				new String[] { identifier });
		if (cursor.moveToFirst()) 
			user = new User(this, cursor);
		cursor.close();
		return user;
	}
	
	public ArrayList<User> getUsers() {
		ArrayList<User> users = new ArrayList<User>();
		
		// Rows come back sorted by username.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_USERS_TABLE + " ORDER BY username", null);
		while (cursor.moveToNext()) {
			User user = new User(this, cursor);
			users.add(user);
		}
		cursor.close();
		
		return users;
	}
	
	public int updateUser(User user) {
		// The row is found by identifier, not _id. The return value is the number of rows changed,
		// 0 when no stored user has that identifier.
		return mDatabase.update(DATABASE_USERS_TABLE, user.update(this, null), 
				"identifier LIKE ?", new String[] { user.getIdentifier() });
	}
	
	public void deleteUser(User user) {
		deleteUser(user.getId());
	}
	
	public void deleteUser(long id) {
		mDatabase.delete(DATABASE_USERS_TABLE, "_id = ?", 
				new String[] { Long.toString(id) });
	}
	
	public void clearUsers() {
		mDatabase.delete(DATABASE_USERS_TABLE, null, null);
	}
	
	
	/* *********************************
	 *             BLOGS
	 * *********************************
	 */
	public long addBlog(Blog blog) {
		long id = mDatabase.insert(DATABASE_BLOGS_TABLE, null, blog.add(this, null));
		blog.setId(id);
		return id;
	}
	
	public Blog getBlog(long userId, String hostname) {
		Blog blog = null;
		// Returns null when that user has no blog with this hostname. Because the pair is unique,
		// at most one row can match.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_BLOGS_TABLE + 
				" WHERE user_id = ? AND hostname = ?", new String[] { Long.toString(userId), hostname });
		if (cursor.moveToFirst()) 
			blog = new Blog(this, cursor);
		cursor.close();
		return blog;
	}
	
	public ArrayList<Blog> getBlogs(long userId) {
		ArrayList<Blog> blogs = new ArrayList<Blog>();
		
		// Only that user's blogs, sorted by hostname.
		Cursor cursor = mDatabase.query(DATABASE_BLOGS_TABLE, null, 
				"user_id = ?", new String[] { Long.toString(userId) }, 
				null, null, "hostname");
		while (cursor.moveToNext()) {
			Blog blog = new Blog(this, cursor);
			blogs.add(blog);
		}
		cursor.close();
		
		return blogs;
	}
	
	public ArrayList<Blog> getBlogs() {
		ArrayList<Blog> blogs = new ArrayList<Blog>();
		
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_BLOGS_TABLE + " ORDER BY hostname", null);
		while (cursor.moveToNext()) {
			Blog blog = new Blog(this, cursor);
			blogs.add(blog);
		}
		cursor.close();

		return blogs;
	}
	
	public int updateBlog(Blog blog) {
		// Matches on user id and hostname rather than _id, so the object's hostname must be the
		// one already stored for the row to be found. Returns the number of rows changed.
		return mDatabase.update(DATABASE_BLOGS_TABLE, blog.update(this, null), 
				"user_id = ? AND hostname = ?", 
				new String[] { Long.toString(blog.getUserId()), blog.getHostname() });
	}
	
	public void deleteBlog(Blog blog) {
		deleteBlog(blog.getId());
	}
	
	public void deleteBlog(long id) {
		mDatabase.delete(DATABASE_BLOGS_TABLE, 
				"_id = ?", new String[] { Long.toString(id) });
	}
	
	/**
	 * Deletes every blog of one user.
	 */
	public void deleteBlogs(long userId) {
		mDatabase.delete(DATABASE_BLOGS_TABLE, 
				"user_id = ?", new String[] { Long.toString(userId) });
	}
	
	public void clearBlogs() {
		mDatabase.delete(DATABASE_BLOGS_TABLE, null, null);
	}

	
	/* *********************************
	 *            BLOG ITEMS
	 * *********************************
	 */
	public long addBlogItem(BlogItem blogItem) {
		// setId comes before addSections, so the sections written next can be tied to this item's
		// new id.
		long id = mDatabase.insert(DATABASE_BLOG_ITEMS_TABLE, null, blogItem.add(this, null));
		blogItem.setId(id);
		blogItem.addSections(this);
		return id;
	}
	
	public BlogItem getBlogItem(long itemId) {
		BlogItem blogItem = null;
		// Looks up by local _id and returns null when absent.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_BLOG_ITEMS_TABLE + " WHERE _id = ?", 
				new String[] { Long.toString(itemId) });
		if (cursor.moveToFirst()) 
			blogItem = new BlogItem(this, cursor);
		cursor.close();
		return blogItem;
	}
	
	public BlogItem getBlogItem(long blogId, long identifier, int status) {
		BlogItem blogItem = null;
		// Finds an item by its blog, its identifier and its status, or returns null when none
		// matches.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_BLOG_ITEMS_TABLE + " " + 
				"WHERE blog_id = ? AND identifier = ? AND status = ?", 
				new String[] { Long.toString(blogId), Long.toString(identifier), Integer.toString(status) });
		if (cursor.moveToFirst()) 
			blogItem = new BlogItem(this, cursor);
		cursor.close();
		return blogItem;
	}
	
	public ArrayList<BlogItem> getBlogItems(long blogId, int status, boolean getUnpublishedItems) {
		ArrayList<BlogItem> blogItems = new ArrayList<BlogItem>();
		
		// Filtering on is_editing happens in Java after the query. With getUnpublishedItems true,
		// only items being edited are kept; with false, only the rest. The date order is written
		// into the selection text, so the newest items come first.
		Cursor cursor = mDatabase.query(DATABASE_BLOG_ITEMS_TABLE, null, 
				"blog_id = ? AND status = ? ORDER BY date DESC", 
				new String[] { Long.toString(blogId), Integer.toString(status) }, 
				null, null, null);
		while (cursor.moveToNext()) {
			BlogItem blogItem = new BlogItem(this, cursor);
			if (blogItem.isEditing() == getUnpublishedItems)
				blogItems.add(blogItem);
		}
		cursor.close();
		
		return blogItems;
	}
	
	public ArrayList<BlogItem> getBlogPosts(long blogId, int status, boolean getUnpublishedItems) {
		// Restricts to rows with is_blog_post = 1.
		return getBlogItems(blogId, status, true, getUnpublishedItems);
	}
	
	public ArrayList<BlogItem> getBlogPages(long blogId, int status, boolean getUnpublishedItems) {
		// Restricts to rows with is_blog_post = 0.
		return getBlogItems(blogId, status, false, getUnpublishedItems);
	}
	
	private ArrayList<BlogItem> getBlogItems(long blogId, int status, 
			boolean isBlogPost, boolean getUnpublishedItems) {
		ArrayList<BlogItem> blogItems = new ArrayList<BlogItem>();
		
		// Same as the public three-argument getBlogItems, plus the is_blog_post filter, whose
		// boolean is bound as the text 1 or 0.
		Cursor cursor = mDatabase.query(DATABASE_BLOG_ITEMS_TABLE, null, 
				"blog_id = ? AND status = ? AND is_blog_post = ? ORDER BY date DESC", 
				new String[] { Long.toString(blogId), Integer.toString(status), isBlogPost ? "1" : "0" }, 
				null, null, null);
		while (cursor.moveToNext()) {
			BlogItem blogItem = new BlogItem(this, cursor);
			if (blogItem.isEditing() == getUnpublishedItems)
				blogItems.add(blogItem);
		}
		cursor.close();
		
		return blogItems;
	}
	
	public ArrayList<BlogItem> getBlogItems() {
		ArrayList<BlogItem> blogItems = new ArrayList<BlogItem>();
		
		// All items of all blogs, oldest date first.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_BLOG_ITEMS_TABLE + " ORDER BY date", null);
		while (cursor.moveToNext()) {
			BlogItem blogItem = new BlogItem(this, cursor);
			blogItems.add(blogItem);
		}
		cursor.close();

		return blogItems;
	}
	
	public int updateBlogItem(BlogItem blogItem) {
		// Sections are written first. Then every stored section of this item whose id is not among
		// the object's sections is deleted. Example: stored sections 4, 5 and 6 with the object
		// holding 4 and 6 means 5 is deleted. Reading the ids after addSections puts any id it
		// assigns into the keep list.
		blogItem.addSections(this);
		
		//delete existing objects
		ArrayList<Long> sectionIds = new ArrayList<Long>();
		for (int i = 0, n = blogItem.getSections().size(); i < n; i++) {
			Section section = blogItem.getSections().get(i);
			sectionIds.add(section.getId());
		}
		
		ArrayList<Section> sections = getSections(blogItem.getId());
		for (int i = 0, n = sections.size(); i < n; i++) {
			Section section = sections.get(i);
			if (!sectionIds.contains(section.getId()))
				deleteSection(section);
		}
		
		// The row is matched by both blog id and _id. Returns the number of rows changed.
		return mDatabase.update(DATABASE_BLOG_ITEMS_TABLE, blogItem.update(this, null), 
				"blog_id = ? AND _id = ?", 
				new String[] { Long.toString(blogItem.getBlogId()), Long.toString(blogItem.getId()) });
	}
	
	public void deleteBlogItem(BlogItem blogItem) {
		deleteBlogItem(blogItem.getId());
	}
	
	public void deleteBlogItem(long itemId) {
		mDatabase.delete(DATABASE_BLOG_ITEMS_TABLE, 
				"_id = ?", 
				new String[] { Long.toString(itemId) });
	}
	
	public void deleteBlogItems(long blogId) {
		mDatabase.delete(DATABASE_BLOG_ITEMS_TABLE, 
				"blog_id = ?", 
				new String[] { Long.toString(blogId) });
	}
	
	public void deleteBlogItems(long blogId, int status) {
		mDatabase.delete(DATABASE_BLOG_ITEMS_TABLE, 
				"blog_id = ? AND status = ?", 
				new String[] { Long.toString(blogId), Integer.toString(status) });
	}
	
	public void deleteBlogItems(String startDate, String endDate, long blogId) {
		// Both bounds are inclusive. Each side is passed through SQLite's Datetime function before
		// comparing, and the bounds arrive as strings.
		mDatabase.delete(DATABASE_BLOG_ITEMS_TABLE, 
				"Datetime(date)>=Datetime(?) AND Datetime(date)<=Datetime(?) AND blog_id = ?",
				new String[] { startDate, endDate, Long.toString(blogId) });
	}
	
	public void clearBlogItems() {
		mDatabase.delete(DATABASE_BLOG_ITEMS_TABLE, null, null);
	}
	
	
	/* *********************************
	 *             SECTIONS
	 * *********************************
	 */
	public long addSection(Section section) {
		// The row is inserted and its id set before images and kind-specific children are written,
		// so those children can carry this section's id. Every kind gets images. Map sections also
		// get coordinates and a center, file sections a file, and music sections a source.
		long id = mDatabase.insert(DATABASE_SECTIONS_TABLE, null, section.add(this, null));
		section.setId(id);
		section.addImages(this);
		if (section instanceof MapSection) {
			((MapSection) section).addCoordinates(this);
			((MapSection) section).addCenterCoordinate(this);
		} else if (section instanceof FileSection)
			((FileSection) section).addFile(this);
		else if (section instanceof MusicSection)
			((MusicSection) section).addSource(this);
		return id;
	}
	
	public Section getSection(long id) {
		Section section = null;
		// Picks the subclass from the class column. Example: a row with class audio becomes a
		// MusicSection, and any unlisted value becomes an UnknownSection. Returns null when no row
		// has this id or the cursor has no class column.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_SECTIONS_TABLE + " WHERE _id = ?", 
				new String[] { Long.toString(id) });
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex("class");
			if (index != -1) {
				String sectionClass = cursor.getString(index);
				if (sectionClass.equals("text"))
					section = new TextSection(this, cursor);
				else if (sectionClass.equals("html"))
					section = new HTMLSection(this, cursor);
				else if (sectionClass.equals("link"))
					section = new LinkSection(this, cursor);
				else if (sectionClass.equals("map"))
					section = new MapSection(this, cursor);
				else if (sectionClass.equals("file"))
					section = new FileSection(this, cursor);
				else if (sectionClass.equals("audio"))
					section = new MusicSection(this, cursor);
				else if (sectionClass.equals("quote"))
					section = new QuoteSection(this, cursor);
				else if (sectionClass.equals("video"))
					section = new VideoSection(this, cursor);
				else if (sectionClass.equals("images"))
					section = new ImagesSection(this, cursor);
				else 
					section = new UnknownSection(this, cursor);
			}
		}
		cursor.close();
		return section;
	}
	
	public ArrayList<Section> getSections(long blogItemId) {
		ArrayList<Section> sections = new ArrayList<Section>();
		
		// Sections of one blog item in position order, built with the same class-to-subclass
		// mapping as getSection. Rows without a class column are skipped.
		Cursor cursor = mDatabase.query(DATABASE_SECTIONS_TABLE, null, 
				"blog_item_id = ?", new String[] { Long.toString(blogItemId) }, null, null, "position");
		
		while (cursor.moveToNext()) {
			int index = cursor.getColumnIndex("class");
			if (index != -1) {
				String sectionClass = cursor.getString(index);
				Section section = null;
				if (sectionClass.equals("text"))
					section = new TextSection(this, cursor);
				else if (sectionClass.equals("html"))
					section = new HTMLSection(this, cursor);
				else if (sectionClass.equals("link"))
					section = new LinkSection(this, cursor);
				else if (sectionClass.equals("map"))
					section = new MapSection(this, cursor);
				else if (sectionClass.equals("file"))
					section = new FileSection(this, cursor);
				else if (sectionClass.equals("audio"))
					section = new MusicSection(this, cursor);
				else if (sectionClass.equals("quote"))
					section = new QuoteSection(this, cursor);
				else if (sectionClass.equals("video"))
					section = new VideoSection(this, cursor);
				else if (sectionClass.equals("images"))
					section = new ImagesSection(this, cursor);
				else 
					section = new UnknownSection(this, cursor);
				if (section != null)
					sections.add(section);
			}
		}
		cursor.close();

		return sections;
	}
	
	public ArrayList<Section> getSections() {
		ArrayList<Section> sections = new ArrayList<Section>();
		
		// Every section of every blog item, grouped by blog_item_id.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_SECTIONS_TABLE + " ORDER BY blog_item_id", null);
		
		while (cursor.moveToNext()) {
			int index = cursor.getColumnIndex("class");
			if (index != -1) {
				String sectionClass = cursor.getString(index);
				Section section = null;
				if (sectionClass.equals("text"))
					section = new TextSection(this, cursor);
				else if (sectionClass.equals("html"))
					section = new HTMLSection(this, cursor);
				else if (sectionClass.equals("link"))
					section = new LinkSection(this, cursor);
				else if (sectionClass.equals("map"))
					section = new MapSection(this, cursor);
				else if (sectionClass.equals("file"))
					section = new FileSection(this, cursor);
				else if (sectionClass.equals("audio"))
					section = new MusicSection(this, cursor);
				else if (sectionClass.equals("quote"))
					section = new QuoteSection(this, cursor);
				else if (sectionClass.equals("video"))
					section = new VideoSection(this, cursor);
				else if (sectionClass.equals("images"))
					section = new ImagesSection(this, cursor);
				else 
					section = new UnknownSection(this, cursor);
				if (section != null)
					sections.add(section);
			}
		}
		cursor.close();

		return sections;
	}

	public int updateSection(Section section) {
		// Images are written first. Then any stored image of this section whose id the object no
		// longer holds is deleted, using the same keep-list pattern as updateBlogItem.
		section.addImages(this);
		
		//delete existing objects
		ArrayList<Long> imageIds = new ArrayList<Long>();
		for (int i = 0, n = section.getImages().size(); i < n; i++) {
			Image image = section.getImages().get(i);
			imageIds.add(image.getId());
		}
		
		ArrayList<Image> images = getImages(section.getId());
		for (int i = 0, n = images.size(); i < n; i++) {
			Image image = images.get(i);
			if (!imageIds.contains(image.getId()))
				deleteImage(image);
		}
		
		// Map sections repeat the keep-list pattern for coordinates. The center row is not checked
		// against any list here.
		if (section instanceof MapSection) {
			((MapSection) section).addCoordinates(this);
			((MapSection) section).addCenterCoordinate(this);
			ArrayList<Long> coordinateIds = new ArrayList<Long>();
			for (int i = 0, n = ((MapSection) section).getCoordinates().size(); i < n; i++) {
				Coordinate coordinate = ((MapSection) section).getCoordinates().get(i);
				coordinateIds.add(coordinate.getId());
			}
			
			ArrayList<Coordinate> coordinates = getCoordinates(section.getId());
			for (int i = 0, n = coordinates.size(); i < n; i++) {
				Coordinate coordinate = coordinates.get(i);
				if (!coordinateIds.contains(coordinate.getId()))
					deleteCoordinate(coordinate);
			}
		} else if (section instanceof FileSection) {
			((FileSection) section).addFile(this);
			// getFile returns only the first stored file by name. As for sources, it is deleted
			// only when both it and the section's file exist and their ids differ.
			File file = getFile(section.getId());
			if (file != null && ((FileSection) section).getFile() != null
					&& ((FileSection) section).getFile().getId() != file.getId())
				deleteFile(file);
		} else if (section instanceof MusicSection) {
			((MusicSection) section).addSource(this);
			Source source = getSource(section.getId());
			if (source != null && 
					((MusicSection) section).getSource() != null && 
					((MusicSection) section).getSource().getId() != source.getId())
				deleteSource(source);
		}
		
		// The row is matched by blog item id and _id. Returns the number of rows changed.
		return mDatabase.update(DATABASE_SECTIONS_TABLE, section.update(this, null), 
				"blog_item_id = ? AND _id = ?", 
				new String[] { Long.toString(section.getBlogItemId()), Long.toString(section.getId()) });
	}
	
	public void deleteSection(Section section) {
		deleteSection(section.getId());
	}
	
	public void deleteSection(long id) {
		mDatabase.delete(DATABASE_SECTIONS_TABLE, 
				"_id = ?", new String[] { Long.toString(id) });
	}
	
	/**
	 * Deletes every section of one blog item.
	 */
	public void deleteSections(long blogItemId) {
		mDatabase.delete(DATABASE_SECTIONS_TABLE, 
				"blog_item_id = ?", new String[] { Long.toString(blogItemId) });
	}
	
	public void clearSections() {
		mDatabase.delete(DATABASE_SECTIONS_TABLE, null, null);
	}
	
	
	/* *********************************
	 *              FILES
	 * *********************************
	 */
	public long addFile(File file) {
		long id = mDatabase.insert(DATABASE_FILES_TABLE, null, file.add(this, null));
		file.setId(id);
		return id;
	}
	
	/**
	 * Returns null when the section has no file. Unlike sections, the File constructor takes only
	 * the cursor.
	 */
	public File getFile(long sectionId) {
		File file = null;
		
		Cursor cursor = mDatabase.query(DATABASE_FILES_TABLE, null, 
				"section_id = ?", new String[] { Long.toString(sectionId) }, 
				null, null, "name");
		if (cursor.moveToFirst())
			file = new File(cursor);
		cursor.close();
		
		return file;
	}
	
	public ArrayList<File> getFiles() {
		ArrayList<File> files = new ArrayList<File>();
		
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_FILES_TABLE + " ORDER BY section_id", null);
		while (cursor.moveToNext()) {
			File file = new File(cursor);
			files.add(file);
		}
		cursor.close();
		
		return files;
	}
	
	public int updateFile(File file) {
		return mDatabase.update(DATABASE_FILES_TABLE, file.update(this, null), 
				"_id = ?", new String[] { Long.toString(file.getId()) });
	}
	
	public void deleteFile(File file) {
		deleteFile(file.getId());
	}
	
	public void deleteFile(long id) {
		mDatabase.delete(DATABASE_FILES_TABLE, 
				"_id = ?", new String[] { Long.toString(id) });
	}
	
	public void deleteFiles(long sectionId) {
		mDatabase.delete(DATABASE_FILES_TABLE, 
				"section_id = ?", new String[] { Long.toString(sectionId) });
	}
	
	public void clearFiles() {
		mDatabase.delete(DATABASE_FILES_TABLE, null, null);
	}
	
	
	/* *********************************
	 *              IMAGES
	 * *********************************
	 */
	public long addImage(Image image) {
		long id = mDatabase.insert(DATABASE_IMAGES_TABLE, null, image.add(this, null));
		image.setId(id);
		return id;
	}
	
	public Image getImage(long id) {
		Image image = null;
		
		Cursor cursor = mDatabase.query(DATABASE_IMAGES_TABLE, null, 
				"_id = ?", new String[] { Long.toString(id) }, 
				null, null, BaseColumns._ID);
		if (cursor.moveToFirst())
			image = new Image(cursor);
		cursor.close();
		
		return image;
	}
	
	public Image getAvatarImage(Image image, boolean isUserAvatarImage) {
		Image avatar = null;
		// With none of title, basepath, filepath or description set there is nothing to match on,
		// so no query runs and null is returned.
		if (image.getTitle() != null || image.getBasepath() != null || 
			image.getFilepath() != null || image.getDescription() != null) {
			ArrayList<String> params = new ArrayList<String>();
			
			StringBuilder query = new StringBuilder();
			if (isUserAvatarImage) {
				// Joins images to users, or to blogs, through avatar_id, so only an image used as
				// a user avatar, or as a blog avatar, can match.
				query.append("SELECT * FROM ");
				query.append(DATABASE_USERS_TABLE);
				query.append(" users INNER JOIN ");
				query.append(DATABASE_IMAGES_TABLE);
				query.append(" images ON users.avatar_id = images._id");
				query.append(" WHERE ");
			} else {
				query.append("SELECT * FROM ");
				query.append(DATABASE_BLOGS_TABLE);
				query.append(" blogs INNER JOIN ");
				query.append(DATABASE_IMAGES_TABLE);
				query.append(" images ON blogs.avatar_id = images._id");
				query.append(" WHERE ");
			}
			
			// Each non-null field adds one equality test, and AND is put in front of every test
			// after the first. Example: title t and filepath f give "WHERE images.title = ? AND
			// images.filepath = ?" with the arguments t and f.
			if (image.getTitle() != null) {
				query.append("images.title = ?");
				params.add(image.getTitle());
			}

			if (image.getBasepath() != null) {
				if (params.size() > 0) 
					query.append(" AND ");
				query.append("images.basepath = ?");
				params.add(image.getBasepath());
			}

			if (image.getFilepath() != null) {
				if (params.size() > 0) 
					query.append(" AND ");
				query.append("images.filepath = ?");
				params.add(image.getFilepath());
			}
			
			if (image.getDescription() != null) {
				if (params.size() > 0) 
					query.append(" AND ");
				query.append("images.description = ?");
				params.add(image.getDescription());
			}
			
			String[] args = new String[params.size()];
			params.toArray(args);
			
			Cursor cursor = mDatabase.rawQuery(query.toString(), args);
			// Only the first matching joined row is used.
			if (cursor.moveToFirst())
				avatar = new Image(cursor);
			cursor.close();
		}
		return avatar;
	}
	
	/**
	 * The image with the lowest position, because getImages sorts by position. Returns null for a
	 * section without images.
	 */
	public Image getFirstImage(long sectionId) {
		Image image = null;
		ArrayList<Image> images = getImages(sectionId);
		if (images.size() > 0)
			image = images.get(0);
		return image;
	}
	
	public ArrayList<Image> getImages(long sectionId) {
		ArrayList<Image> images = new ArrayList<Image>();

		// Images of one section in position order.
		Cursor cursor = mDatabase.query(DATABASE_IMAGES_TABLE, null, 
				"section_id = ?", new String[] { Long.toString(sectionId) }, null, null, "position");
		while (cursor.moveToNext()) {
			Image image = new Image(cursor);
			images.add(image);
		}
		cursor.close();

		return images;
	}
	
	public ArrayList<Image> getImages() {
		ArrayList<Image> images = new ArrayList<Image>();
		
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_IMAGES_TABLE + " ORDER BY section_id", null);
		while (cursor.moveToNext()) {
			Image image = new Image(cursor);
			images.add(image);
		}
		cursor.close();
		
		return images;
	}
	
	public int updateImage(Image image) {
		return mDatabase.update(DATABASE_IMAGES_TABLE, image.update(this, null), 
				"_id = ?", new String[] { Long.toString(image.getId()) });
	}
	
	public void deleteImage(Image image) {
		deleteImage(image.getId());
	}
	
	public void deleteImage(long id) {
		mDatabase.delete(DATABASE_IMAGES_TABLE, 
				"_id = ?", new String[] { Long.toString(id) });
	}
	
	public void deleteImages(long sectionId) {
		mDatabase.delete(DATABASE_IMAGES_TABLE, 
				"section_id = ?", new String[] { Long.toString(sectionId) });
	}
	
	public void clearImages() {
		mDatabase.delete(DATABASE_IMAGES_TABLE, null, null);
	}
	
	
	/* *********************************
	 *              SOURCES
	 * *********************************
	 */
	public long addSource(Source source) {
		long id = mDatabase.insert(DATABASE_SOURCES_TABLE, null, source.add(this, null));
		source.setId(id);
		return id;
	}
	
	public Source getSource(long sectionId) {
		Source source = null;
		
		Cursor cursor = mDatabase.query(DATABASE_SOURCES_TABLE, null, 
				"section_id = ?", new String[] { Long.toString(sectionId) }, 
				null, null, "url");
		if (cursor.moveToFirst())
			source = new Source(cursor);
		cursor.close();
		
		return source;
	}
	
	public ArrayList<Source> getSources() {
		ArrayList<Source> sources = new ArrayList<Source>();
		
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_SOURCES_TABLE + " ORDER BY section_id", null);
		while (cursor.moveToNext()) {
			Source source = new Source(cursor);
			sources.add(source);
		}
		cursor.close();
		
		return sources;
	}
	
	public int updateSource(Source source) {
		return mDatabase.update(DATABASE_SOURCES_TABLE, source.update(this, null), 
				"_id = ?", new String[] { Long.toString(source.getId()) });
	}
	
	public void deleteSource(Source source) {
		deleteSource(source.getId());
	}
	
	public void deleteSource(long id) {
		mDatabase.delete(DATABASE_SOURCES_TABLE, 
				"_id = ?", new String[] { Long.toString(id) });
	}
	
	public void deleteSources(long sectionId) {
		mDatabase.delete(DATABASE_SOURCES_TABLE, 
				"section_id = ?", new String[] { Long.toString(sectionId) });
	}
	
	public void clearSources() {
		mDatabase.delete(DATABASE_SOURCES_TABLE, null, null);
	}
	
	
	/* *********************************
	 *             COORDINATES
	 * *********************************
	 */
	public long setCenterCoordinate(Coordinate center) {
		// The center table allows one row per section, so any existing center for this section is
		// removed first. Inserting without this delete would hit the unique section_id constraint.
		mDatabase.delete(DATABASE_CENTER_TABLE, "section_id = ?", 
				new String[] { Long.toString(center.getSectionId()) });
		long id = mDatabase.insert(DATABASE_CENTER_TABLE, null, center.add(this, null));
		center.setId(id);
		return id;
	}
	
	public Coordinate getCenterCoordinate(long sectionId) {
		Coordinate center = null;
		Cursor cursor = mDatabase.query(DATABASE_CENTER_TABLE, null, 
			"section_id = ?", 
			new String[] { Long.toString(sectionId) }, null, null, null);
		// On a fresh cursor, moveToNext lands on the first row just as moveToFirst does. Returns
		// null when the section has no center.
		if (cursor.moveToNext()) 
			center = new Coordinate(cursor);
		cursor.close();
		return center;
	}
	
	public long addCoordinate(Coordinate coordinate) {
		long id = mDatabase.insert(DATABASE_COORDINATES_TABLE, null, coordinate.add(this, null));
		coordinate.setId(id);
		return id;
	}
	
	public ArrayList<Coordinate> getCoordinates(long sectionId) {
		ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
		// Coordinates of one section in position order.
		Cursor cursor = mDatabase.query(DATABASE_COORDINATES_TABLE, null, 
			"section_id = ?", new String[] { Long.toString(sectionId) }, null, null, "position");
		while (cursor.moveToNext()) {
			Coordinate coordinate = new Coordinate(cursor);
			coordinates.add(coordinate);
		}
		cursor.close();
		return coordinates;
	}
	
	public ArrayList<Coordinate> getCoordinates() {
		ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
		
		// Coordinates of all sections, ordered only by position, so rows of different sections
		// interleave.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_COORDINATES_TABLE + " ORDER BY position", null);
		while (cursor.moveToNext()) {
			Coordinate coordinate = new Coordinate(cursor);
			coordinates.add(coordinate);
		}
		cursor.close();
		
		return coordinates;
	}
	
	public int updateCoordinate(Coordinate coordinate) {
		return mDatabase.update(DATABASE_COORDINATES_TABLE, coordinate.update(this, null), 
				"_id = ?", new String[] { Long.toString(coordinate.getId()) });
	}
	
	public void deleteCoordinate(Coordinate coordinate) {
		deleteCoordinate(coordinate.getId());
	}
	
	public void deleteCoordinate(long id) {
		mDatabase.delete(DATABASE_COORDINATES_TABLE, 
				"_id = ?", new String[] { Long.toString(id) });
	}
	
	public void deleteCoordinates(long sectionId) {
		mDatabase.delete(DATABASE_COORDINATES_TABLE, 
				"section_id = ?", new String[] { Long.toString(sectionId) });
	}
	
	public void clearCoordinates() {
		mDatabase.delete(DATABASE_COORDINATES_TABLE, null, null);
	}
	
	
	/* *********************************
	 *              COMMENTS
	 * *********************************
	 */
	public long addComment(Comment comment) {
		// A row whose identifier already exists is ignored rather than raising an error. The value
		// insert returns is stored as the comment's id before addReplies runs, so the replies
		// written there can refer to it.
		long id = mDatabase.insertWithOnConflict(DATABASE_COMMENTS_TABLE, null, comment.add(this, null), 
				SQLiteDatabase.CONFLICT_IGNORE);
		comment.setId(id);
		comment.addReplies(this);
		return id;
	}
	
	public Comment getComment(long identifier) {
		Comment comment = null;
		// Looks up by the unique identifier, not by _id. Returns null when absent.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_COMMENTS_TABLE + " WHERE identifier = ?", 
				new String[] { Long.toString(identifier) });
		if (cursor.moveToFirst()) 
			comment = new Comment(this, cursor);
		cursor.close();
		return comment;
	}
	
	public Comment getBlogComment(long blogId, long identifier) {
		Comment comment = null;
		// Same identifier lookup, but the row must also belong to this blog.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_COMMENTS_TABLE + " " +
				"WHERE blog_id = ? AND identifier = ?", 
				new String[] { Long.toString(blogId), Long.toString(identifier) });
		if (cursor.moveToFirst()) 
			comment = new Comment(this, cursor);
		cursor.close();
		return comment;
	}
	
	public Comment getBlogItemComment(long blogItemId, long identifier) {
		Comment comment = null;
		// Same identifier lookup, but the row must also belong to this blog item.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_COMMENTS_TABLE + " " +
				"WHERE blog_item_id = ? AND identifier = ?", 
				new String[] { Long.toString(blogItemId), Long.toString(identifier) });
		if (cursor.moveToFirst()) 
			comment = new Comment(this, cursor);
		cursor.close();
		return comment;
	}
	
	public Comment getCommentReply(long parentCommentId, long identifier) {
		Comment comment = null;
		// Same identifier lookup, but the row must also be a reply to this parent comment's _id.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_COMMENTS_TABLE + " " +
				"WHERE parent_comment_id = ? AND identifier = ?", 
				new String[] { Long.toString(parentCommentId), Long.toString(identifier) });
		if (cursor.moveToFirst()) 
			comment = new Comment(this, cursor);
		cursor.close();
		return comment;
	}
	
	public ArrayList<Comment> getBlogComments(long blogId) {
		ArrayList<Comment> comments = new ArrayList<Comment>();

		// Deleted comments are left out. The ordering sits in the selection, so orderBy stays
		// null.
		Cursor cursor = mDatabase.query(DATABASE_COMMENTS_TABLE, null, 
				"blog_id = ? AND state != ? ORDER BY date DESC", 
				new String[] { Long.toString(blogId), Integer.toString(Comment.STATE_DELETED) }, 
				null, null, null);
		while (cursor.moveToNext()) {
			Comment comment = new Comment(this, cursor);
			comments.add(comment);
		}
		cursor.close();
		
		return comments;
	}
	
	public ArrayList<Comment> getBlogComments(long blogId, int state) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		// Only comments in exactly the given state, newest first.
		Cursor cursor = mDatabase.query(DATABASE_COMMENTS_TABLE, null, 
				"blog_id = ? AND state = ? ORDER BY date DESC", 
				new String[] { Long.toString(blogId), Integer.toString(state) }, 
				null, null, null);
		while (cursor.moveToNext()) {
			Comment comment = new Comment(this, cursor);
			comments.add(comment);
		}
		cursor.close();
		
		return comments;
	}

	public ArrayList<Comment> getBlogItemComments(long blogItemId) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		// All of the item's comments in every state, newest first.
		Cursor cursor = mDatabase.query(DATABASE_COMMENTS_TABLE, null, 
				"blog_item_id = ? ORDER BY date DESC", 
				new String[] { Long.toString(blogItemId) }, null, null, null);
		while (cursor.moveToNext()) {
			Comment comment = new Comment(this, cursor);
			comments.add(comment);
		}
		cursor.close();
		
		return comments;
	}
	
	public ArrayList<Comment> getBlogItemComments(long blogItemId, int state) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		Cursor cursor = mDatabase.query(DATABASE_COMMENTS_TABLE, null, 
				"blog_item_id = ? AND state != ? ORDER BY date DESC", 
				new String[] { Long.toString(blogItemId), Integer.toString(state) }, 
				null, null, null);
		while (cursor.moveToNext()) {
			Comment comment = new Comment(this, cursor);
			comments.add(comment);
		}
		cursor.close();

		return comments;
	}
	
	public ArrayList<Comment> getCommentReplies(long parentCommentId) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		// Direct replies to one comment, newest first. Replies to those replies are not included.
		Cursor cursor = mDatabase.query(DATABASE_COMMENTS_TABLE, null, 
				"parent_comment_id = ? ORDER BY date DESC", 
				new String[] { Long.toString(parentCommentId) }, null, null, null);
		while (cursor.moveToNext()) {
			Comment comment = new Comment(this, cursor);
			comments.add(comment);
		}
		cursor.close();
		
		return comments;
	}

	public ArrayList<Comment> getComments() {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		// Every comment, oldest first.
		Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + DATABASE_COMMENTS_TABLE + " ORDER BY date", null);
		while (cursor.moveToNext()) {
			Comment comment = new Comment(this, cursor);
			comments.add(comment);
		}
		cursor.close();
		
		return comments;
	}
	
	public int updateComment(Comment comment) {
		// Stored replies under this comment's _id are deleted before addReplies writes the
		// object's replies again. If addReplies stores them under that parent id, the other order
		// would delete the fresh replies too. The row itself is then matched by identifier alone,
		// and the number of changed rows is returned.
		deleteCommentReplies(comment.getId());
		comment.addReplies(this);
		return mDatabase.update(DATABASE_COMMENTS_TABLE, comment.update(this, null), 
				"identifier = ?", new String[] { Long.toString(comment.getIdentifier()) });
	}
	
	public int updateBlogComment(Comment comment) {
		// Same reply rewrite as updateComment, but the update also requires the row to belong to
		// the comment's blog.
		deleteCommentReplies(comment.getId());
		comment.addReplies(this);
		return mDatabase.update(DATABASE_COMMENTS_TABLE, comment.update(this, null), 
				"blog_id = ? AND identifier = ?", 
				new String[] { Long.toString(comment.getBlogId()), Long.toString(comment.getIdentifier()) });
	}
	
	public int updateBlogItemComment(Comment comment) {
		// Same reply rewrite as updateComment, but the update also requires the row to belong to
		// the comment's blog item.
		deleteCommentReplies(comment.getId());
		comment.addReplies(this);
		return mDatabase.update(DATABASE_COMMENTS_TABLE, comment.update(this, null), 
				"blog_item_id = ? AND identifier = ?",
				new String[] { Long.toString(comment.getBlogItemId()), Long.toString(comment.getIdentifier()) });
	}
	
	public int updateCommentReply(Comment comment) {
		// Same reply rewrite as updateComment, but the update also requires the row to be a reply
		// to the comment's parent.
		deleteCommentReplies(comment.getId());
		comment.addReplies(this);
		return mDatabase.update(DATABASE_COMMENTS_TABLE, comment.update(this, null), 
				"parent_comment_id = ? AND identifier = ?",
				new String[] { Long.toString(comment.getParentCommentId()), Long.toString(comment.getIdentifier()) });
	}
	
	public void deleteComment(Comment comment) {
		deleteComment(comment.getId());
	}
	
	public void deleteComment(long id) {
		mDatabase.delete(DATABASE_COMMENTS_TABLE, "_id = ?", 
				new String[] { Long.toString(id) });
	}
	
	public void deleteBlogComments(long blogId) {
		// Deletes every comment stored under one blog.
		mDatabase.delete(DATABASE_COMMENTS_TABLE, "blog_id = ?", 
				new String[] { Long.toString(blogId) });
	}
	
	public void deleteBlogItemComments(long blogItemId) {
		// Deletes every comment stored under one blog item.
		mDatabase.delete(DATABASE_COMMENTS_TABLE, "blog_item_id = ?", 
				new String[] { Long.toString(blogItemId) });
	}

	public void deleteCommentReplies(long parentCommentId) {
		// Removes only the rows whose parent_comment_id is this comment's _id.
		mDatabase.delete(DATABASE_COMMENTS_TABLE, "parent_comment_id = ?", 
				new String[] { Long.toString(parentCommentId) });
	}
	
	public void clearComments() {
		mDatabase.delete(DATABASE_COMMENTS_TABLE, null, null);
	}

}
