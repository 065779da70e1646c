package com.lanranor.android.model;

import android.content.Context;
import android.net.Uri;

import com.lanranor.android.R;
import com.lanranor.android.model.objects.Blog;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Comment;
import com.lanranor.android.model.objects.Embedly;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.Section;
import com.lanranor.android.model.objects.Stat;
import com.lanranor.android.model.objects.User;

import fr.obdelor.webservices.Reachability;
import fr.obdelor.webservices.model.JSONParsable;
import fr.obdelor.webservices.observers.SimpleWebServiceObserver;
import fr.obdelor.webservices.observers.WebServiceObserver;
import fr.obdelor.webservices.parsers.WebServiceJSONArrayParser;
import fr.obdelor.webservices.parsers.WebServiceJSONObjectParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * A single instance that runs the requests to the blog platform, signed with OAuth, and holds the
 * session, the current blog and the blog items the screens share by position.
 * Results are written to the database on the network thread, before the observers added with the
 * add...Observer methods get onSuccess on the main thread; the screens then reload from the
 * database. Only Embedly (getEmbedlyObject()) and the stats and tops (the public parsers) are read
 * from here.
 */
public class WebServicesManager {

	/***** ATTRIBUTES *****/

	private static WebServicesManager mInstance = null;
	private Context mContext = null;
	private DatabaseManager mDatabaseManager = null;
	private Reachability mReachability = null;
	private CommonsHttpOAuthConsumer mConsumer = null;

	private String mUserIdentifier = null;
	private String mAccessTokenKey = null;
	private String mAccessTokenSecret = null;
	private User mCurrentUser = null;
	private Blog mCurrentBlog = null;

	private ArrayList<BlogItem> mBlogItems = new ArrayList<BlogItem>();
	private BlogItem mEditingBlogItem = null;
	private Section mEditingSection = null;
	/** Server ids of items just published from here, which a refresh must not drop */
	private Set<Long> mNewIdentifiers = Collections.synchronizedSet(new HashSet<Long>());
	private Embedly mEmbedly = null;

	/** The posts request that getBlogPosts starts once the pages are done, null when none waits */
	private String mBlogPostsUrl = null;
	private HashMap<String, Object> mBlogPostsParameters = null;

	private WebServiceJSONObjectParser mAuthenticationParser;
	private WebServiceJSONObjectParser mRetrieveLostPasswordParser;
	private WebServiceJSONArrayParser<Blog> mGetUserBlogsParser;
	private WebServiceJSONArrayParser<BlogItem> mGetBlogPagesParser;
	private WebServiceJSONArrayParser<BlogItem> mGetBlogPostsParser;
	private WebServiceJSONObjectParser mGetBlogPostParser;
	private WebServiceJSONObjectParser mGetBlogPageParser;
	private WebServiceJSONArrayParser<Comment> mGetBlogCommentsParser;
	private WebServiceJSONArrayParser<Comment> mGetBlogPostCommentsParser;
	private WebServiceJSONObjectParser mNewCommentParser;
	private WebServiceJSONObjectParser mReplyToCommentParser;
	private WebServiceJSONObjectParser mGetEmbedlyParser;
	/** Read by StatsFragment on onSuccess(22) */
	public WebServiceJSONArrayParser<Stat> mRetrieveStatsParser;
	/** Read by StatsFragment on onSuccess(23); the tops are under "response" */
	public WebServiceJSONObjectParser mRetrieveTopsParser;

	/***** CONSTRUCTOR *****/

	/**
	 * The first call must come from the main thread, where the parsers bind their Handler.
	 */
	public static WebServicesManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new WebServicesManager(context.getApplicationContext());
		}
		return mInstance;
	}

	private WebServicesManager(Context context) {
		mContext = context;
		// Opened once and never closed: the screens use the database without opening it.
		mDatabaseManager = DatabaseManager.getInstance(context);
		mDatabaseManager.open();
		mReachability = new Reachability(context);
		mConsumer = new CommonsHttpOAuthConsumer(context.getString(R.string.oauth_consumer_key),
				context.getString(R.string.oauth_consumer_secret));

		// The ids are the ones the observers test.
		mAuthenticationParser = new SignedJSONObjectParser(0);
		mRetrieveLostPasswordParser = new SignedJSONObjectParser(1);
		mGetUserBlogsParser = new SignedJSONArrayParser<Blog>(2);
		mGetBlogPagesParser = new SignedJSONArrayParser<BlogItem>(7);
		mGetBlogPostsParser = new SignedJSONArrayParser<BlogItem>(8);
		mGetBlogPostParser = new SignedJSONObjectParser(9);
		mGetBlogPageParser = new SignedJSONObjectParser(10);
		mGetBlogCommentsParser = new SignedJSONArrayParser<Comment>(13);
		mGetBlogPostCommentsParser = new SignedJSONArrayParser<Comment>(14);
		mNewCommentParser = new SignedJSONObjectParser(19);
		mReplyToCommentParser = new SignedJSONObjectParser(20);
		mGetEmbedlyParser = new SignedJSONObjectParser(21);
		mRetrieveStatsParser = new SignedJSONArrayParser<Stat>(22);
		mRetrieveTopsParser = new SignedJSONObjectParser(23);

		// The single observer of each parser is told on the network thread, before onSuccess is
		// posted to the screens' observers, so it stores the results.
		mAuthenticationParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode, HashMap<String, Object> parameters) {
				JSONObject response = mAuthenticationParser.getObject().optJSONObject("response");
				setSession(response.optString("id"), response.optString("key"), response.optString("secret"),
						(String) parameters.get("username"), (String) parameters.get("password"));
			}
		});
		mGetUserBlogsParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode) {
				for (Blog blog : mGetUserBlogsParser.getObjects()) {
					blog.setUserId(mCurrentUser.getId());
					Blog storedBlog = mDatabaseManager.getBlog(mCurrentUser.getId(), blog.getHostname());
					if (storedBlog != null) {
						blog.setId(storedBlog.getId());
						mDatabaseManager.updateBlog(blog);
					} else {
						mDatabaseManager.addBlog(blog);
					}
				}
				setCurrentBlog();
			}
		});
		mGetBlogPagesParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode, HashMap<String, Object> parameters) {
				storeBlogItems(mGetBlogPagesParser.getObjects(), parameters, false);
				loadBlogPosts();
			}

			@Override
			public void onError(int requestCode, int errorCode, int statusCode) {
				// On 401 and 403 the screens log out, so the posts are not asked for.
				if (statusCode != 401 && statusCode != 403) {
					loadBlogPosts();
				}
			}
		});
		mGetBlogPostsParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode, HashMap<String, Object> parameters) {
				storeBlogItems(mGetBlogPostsParser.getObjects(), parameters, true);
			}
		});
		mGetBlogPostParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode, HashMap<String, Object> parameters) {
				storeFetchedBlogItem(mGetBlogPostParser.getObject(), parameters, true);
			}
		});
		mGetBlogPageParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode, HashMap<String, Object> parameters) {
				storeFetchedBlogItem(mGetBlogPageParser.getObject(), parameters, false);
			}
		});
		mGetBlogCommentsParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode, HashMap<String, Object> parameters) {
				long blogId = ((Blog) parameters.get("blog")).getId();
				mDatabaseManager.clearComments();
				for (Comment comment : mGetBlogCommentsParser.getObjects()) {
					storeComment(comment, blogId, 0);
				}
			}
		});
		mGetBlogPostCommentsParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode, HashMap<String, Object> parameters) {
				long blogId = ((Blog) parameters.get("blog")).getId();
				long blogItemId = ((BlogItem) parameters.get("blogItem")).getId();
				for (Comment comment : mGetBlogPostCommentsParser.getObjects()) {
					storeComment(comment, blogId, blogItemId);
				}
			}
		});
		mNewCommentParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode, HashMap<String, Object> parameters) {
				storeComment(new Comment(mNewCommentParser.getObject().optJSONObject("response")),
						((Blog) parameters.get("blog")).getId(), ((BlogItem) parameters.get("blogItem")).getId());
			}
		});
		mReplyToCommentParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode, HashMap<String, Object> parameters) {
				Comment comment = (Comment) parameters.get("comment");
				Comment reply = new Comment(mReplyToCommentParser.getObject().optJSONObject("response"));
				reply.setParentCommentId(comment.getId());
				storeComment(reply, comment.getBlogId(), comment.getBlogItemId());
			}
		});
		mGetEmbedlyParser.setObserver(new SimpleWebServiceObserver() {
			@Override
			public void onSuccess(int requestCode) {
				Embedly embedly = new Embedly();
				embedly.parse(mGetEmbedlyParser.getObject().optJSONObject("response"));
				mEmbedly = embedly;
			}
		});

		// Restore the session saved at the last sign in
		LoginManager loginManager = LoginManager.getInstance(context);
		if (loginManager.isAuthentified()) {
			setSession(loginManager.getUserIdentifier(), loginManager.getAccessTokenKey(),
					loginManager.getAccessTokenSecret(), loginManager.getUsername(), loginManager.getPassword());
			setCurrentBlog();
		}
	}

	/***** INFRASTRUCTURE *****/

	/**
	 * @param path a path below the web services, without a leading slash, e.g. "user/blogs"
	 * @return the absolute URL
	 */
	public String getWebServiceUrl(String path) {
		return mContext.getString(R.string.web_service_url) + path;
	}

	/**
	 * @return the consumer that signs every request, carrying the session's token
	 */
	public OAuthConsumer getConsumer() {
		return mConsumer;
	}

	/**
	 * Builds the request as NetworkThread.getResponse() does, signs it and runs it. Without a
	 * network it fails at once, which the parsers report as error 0.
	 */
	private HttpResponse execute(String url, HttpEntity entity, int timeout) throws IOException {
		if (!mReachability.isConnected()) {
			throw new IOException("No network");
		}
		HttpUriRequest request;
		if (entity != null) {
			request = new HttpPost(url);
			((HttpPost) request).setEntity(entity);
		} else {
			request = new HttpGet(url);
		}
		try {
			mConsumer.sign(request);
		} catch (OAuthException e) {
			throw new IOException(e);
		}
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, timeout);
		return new DefaultHttpClient(params).execute(request);
	}

	/**
	 * @param namesAndValues the form fields, name then value
	 * @return a UTF-8 form body
	 */
	private static HttpEntity form(String... namesAndValues) {
		ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			fields.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		try {
			return new UrlEncodedFormEntity(fields, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param keysAndValues the values the request's post-processing needs, key then value
	 */
	private static HashMap<String, Object> parameters(Object... keysAndValues) {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return parameters;
	}

	/***** SESSION *****/

	/**
	 * Sets the token on the consumer and makes the users row of this identifier current, adding
	 * it if needed.
	 */
	private void setSession(String userIdentifier, String accessTokenKey, String accessTokenSecret,
			String username, String password) {
		mUserIdentifier = userIdentifier;
		mAccessTokenKey = accessTokenKey;
		mAccessTokenSecret = accessTokenSecret;
		mConsumer.setTokenWithSecret(accessTokenKey, accessTokenSecret);
		mCurrentUser = mDatabaseManager.getUser(userIdentifier);
		if (mCurrentUser == null) {
			mCurrentUser = new User(userIdentifier, username, password);
			mDatabaseManager.addUser(mCurrentUser);
		}
	}

	public String getUserIdentifier() {
		return mUserIdentifier;
	}

	public String getAccessTokenKey() {
		return mAccessTokenKey;
	}

	public String getAccessTokenSecret() {
		return mAccessTokenSecret;
	}

	public User getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * @return the current blog, a stored blogs row, or null when the user has no blog
	 */
	public Blog getCurrentBlog() {
		return mCurrentBlog;
	}

	/**
	 * Makes current the user's blog whose hostname BlogsFragment saved in the preferences, or the
	 * user's first blog when there is none.
	 */
	public void setCurrentBlog() {
		String hostname = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE)
				.getString("com.lanranor.android.preferences.blog.hostname", "");
		mCurrentBlog = mDatabaseManager.getBlog(mCurrentUser.getId(), hostname);
		if (mCurrentBlog == null) {
			ArrayList<Blog> blogs = mDatabaseManager.getBlogs(mCurrentUser.getId());
			mCurrentBlog = blogs.isEmpty() ? null : blogs.get(0);
		}
	}

	/**
	 * Forgets the session and everything held for it. LoginManager keeps its own copy.
	 */
	public synchronized void logout() {
		mUserIdentifier = null;
		mAccessTokenKey = null;
		mAccessTokenSecret = null;
		mConsumer.setTokenWithSecret(null, null);
		mCurrentUser = null;
		mCurrentBlog = null;
		mBlogItems = new ArrayList<BlogItem>();
		mEditingBlogItem = null;
		mEditingSection = null;
		mNewIdentifiers.clear();
	}

	/***** SHARED STATE *****/

	public synchronized BlogItem getBlogItem(int position) {
		return mBlogItems.get(position);
	}

	/**
	 * @return the list itself, whose positions the blog items screen shares
	 */
	public synchronized ArrayList<BlogItem> getBlogItems() {
		return mBlogItems;
	}

	public synchronized void setBlogItems(ArrayList<BlogItem> blogItems) {
		mBlogItems = blogItems;
	}

	/**
	 * @param position the item's position, or -1 for a new item, which goes first
	 */
	public synchronized void setBlogItem(int position, BlogItem blogItem) {
		if (position == -1) {
			mBlogItems.add(0, blogItem);
		} else {
			mBlogItems.set(position, blogItem);
		}
	}

	public synchronized void removeBlogItem(int position) {
		mBlogItems.remove(position);
	}

	public BlogItem getEditingBlogItem() {
		return mEditingBlogItem;
	}

	public void setEditingBlogItem(BlogItem blogItem) {
		mEditingBlogItem = blogItem;
	}

	public Section getEditingSection() {
		return mEditingSection;
	}

	public void setEditingSection(Section section) {
		mEditingSection = section;
	}

	public void addNewIdentifier(long identifier) {
		mNewIdentifiers.add(identifier);
	}

	public void clearNewIdentifiers() {
		mNewIdentifiers.clear();
	}

	/**
	 * Puts an uploaded image in place of the image with the same id in the held blog items and the
	 * section being edited.
	 */
	public synchronized void updateImage(Image image) {
		for (BlogItem blogItem : mBlogItems) {
			blogItem.updateImage(image);
		}
		if (mEditingBlogItem != null) {
			mEditingBlogItem.updateImage(image);
		}
		if (mEditingSection != null) {
			mEditingSection.updateImage(image);
		}
	}

	/**
	 * Puts an uploaded section in place of the section with the same id in the held blog items and
	 * the blog item being edited.
	 */
	public synchronized void updateSection(Section section) {
		for (BlogItem blogItem : mBlogItems) {
			blogItem.updateSection(section);
		}
		if (mEditingBlogItem != null) {
			mEditingBlogItem.updateSection(section);
		}
	}

	/***** STORAGE *****/

	/**
	 * Stores a blog item of the request's blog and status, updating the row of the same
	 * identifier if there is one.
	 */
	private void storeBlogItem(BlogItem blogItem, HashMap<String, Object> parameters, boolean isBlogPost) {
		blogItem.setBlogId(((Blog) parameters.get("blog")).getId());
		blogItem.setStatus((Integer) parameters.get("status"));
		blogItem.setBlogPost(isBlogPost);
		blogItem.setPublished(true);
		blogItem.setEditing(false);
		BlogItem storedBlogItem = mDatabaseManager.getBlogItem(blogItem.getBlogId(), blogItem.getIdentifier(),
				blogItem.getStatus());
		if (storedBlogItem != null) {
			blogItem.setId(storedBlogItem.getId());
			mDatabaseManager.updateBlogItem(blogItem);
		} else {
			mDatabaseManager.addBlogItem(blogItem);
		}
	}

	/**
	 * Stores the posts or pages of a list request. A refresh also drops the published items of
	 * that blog, status and kind the server no longer lists, except those just published from here.
	 */
	private void storeBlogItems(ArrayList<BlogItem> blogItems, HashMap<String, Object> parameters, boolean isBlogPost) {
		ArrayList<Long> identifiers = new ArrayList<Long>();
		for (BlogItem blogItem : blogItems) {
			storeBlogItem(blogItem, parameters, isBlogPost);
			identifiers.add(blogItem.getIdentifier());
		}
		if ((Boolean) parameters.get("refreshing")) {
			long blogId = ((Blog) parameters.get("blog")).getId();
			int status = (Integer) parameters.get("status");
			ArrayList<BlogItem> storedBlogItems = isBlogPost ? mDatabaseManager.getBlogPosts(blogId, status, false)
					: mDatabaseManager.getBlogPages(blogId, status, false);
			for (BlogItem storedBlogItem : storedBlogItems) {
				if (storedBlogItem.isPublished() && !identifiers.contains(storedBlogItem.getIdentifier())
						&& !mNewIdentifiers.contains(storedBlogItem.getIdentifier())) {
					mDatabaseManager.deleteBlogItem(storedBlogItem);
				}
			}
		}
	}

	/**
	 * Stores the post or page of a one-item request and puts it in place of the held item with the
	 * same identifier.
	 */
	private void storeFetchedBlogItem(JSONObject result, HashMap<String, Object> parameters, boolean isBlogPost) {
		BlogItem blogItem = new BlogItem();
		blogItem.parse(result.optJSONObject("response"));
		storeBlogItem(blogItem, parameters, isBlogPost);
		synchronized (this) {
			for (int i = 0; i < mBlogItems.size(); i++) {
				if (mBlogItems.get(i).getIdentifier() == blogItem.getIdentifier()) {
					mBlogItems.set(i, blogItem);
				}
			}
		}
	}

	/**
	 * Stores a comment (and its replies) of the given blog and blog item rows, updating the row of
	 * the same identifier if there is one.
	 */
	private void storeComment(Comment comment, long blogId, long blogItemId) {
		comment.setBlogId(blogId);
		comment.setBlogItemId(blogItemId);
		Comment storedComment = mDatabaseManager.getComment(comment.getIdentifier());
		if (storedComment != null) {
			comment.setId(storedComment.getId());
			mDatabaseManager.updateComment(comment);
		} else {
			mDatabaseManager.addComment(comment);
		}
	}

	/***** REQUESTS *****/

	/**
	 * Request 0. On success the session is set and the users row stored; the caller saves the
	 * credentials to LoginManager.
	 */
	public void authenticate(String username, String password) {
		mAuthenticationParser.load(getWebServiceUrl("user/authenticate"), null, form("username", username, "password", password),
				null, parameters("username", username, "password", password));
	}

	/**
	 * Signs in with the text of the sign-up result page, "key=...&secret=...&id=...", saves the
	 * session to LoginManager and then gets the user's blogs (request 2).
	 */
	public void authenticate(String username, String password, String response) {
		Uri uri = Uri.parse("?" + response.trim());
		setSession(uri.getQueryParameter("id"), uri.getQueryParameter("key"), uri.getQueryParameter("secret"),
				username, password);
		LoginManager loginManager = LoginManager.getInstance(mContext);
		loginManager.setUsername(username);
		loginManager.setPassword(password);
		loginManager.setUserIdentifier(mUserIdentifier);
		loginManager.setAccessTokenKey(mAccessTokenKey);
		loginManager.setAccessTokenSecret(mAccessTokenSecret);
		getUserBlogs();
	}

	public void addAuthenticationObserver(WebServiceObserver observer) {
		mAuthenticationParser.addObserver(observer);
	}

	public void removeAuthenticationObserver(WebServiceObserver observer) {
		mAuthenticationParser.removeObserver(observer);
	}

	public boolean isAuthenticating() {
		return mAuthenticationParser.isLoading();
	}

	public void cancelAuthentication() {
		mAuthenticationParser.cancel();
	}

	/** Request 1 */
	public void retrieveLostPassword(String email) {
		mRetrieveLostPasswordParser.load(getWebServiceUrl("user/password/lost"), form("email", email));
	}

	public void addRetrieveLostPasswordObserver(WebServiceObserver observer) {
		mRetrieveLostPasswordParser.addObserver(observer);
	}

	public void removeRetrieveLostPasswordObserver(WebServiceObserver observer) {
		mRetrieveLostPasswordParser.removeObserver(observer);
	}

	public boolean isRetrievingLostPassword() {
		return mRetrieveLostPasswordParser.isLoading();
	}

	public void cancelRetrieveLostPassword() {
		mRetrieveLostPasswordParser.cancel();
	}

	/**
	 * Request 2. On success the blogs are stored for the current user and the current blog is set.
	 */
	public void getUserBlogs() {
		mGetUserBlogsParser.load(Blog.class, getWebServiceUrl("user/blogs"), "response");
	}

	public void addGetUserBlogsObserver(WebServiceObserver observer) {
		mGetUserBlogsParser.addObserver(observer);
	}

	public void removeGetUserBlogsObserver(WebServiceObserver observer) {
		mGetUserBlogsParser.removeObserver(observer);
	}

	public boolean isGettingUserBlogs() {
		return mGetUserBlogsParser.isLoading();
	}

	public void cancelGetUserBlogs() {
		mGetUserBlogsParser.cancel();
	}

	/**
	 * Gets the blog's pages (request 7), then its posts (request 8), so that both are stored when
	 * onSuccess(8) is told.
	 *
	 * @param refreshing whether the stored items the server no longer lists are dropped
	 */
	public void getBlogPosts(Blog blog, int status, int limit, int offset, boolean refreshing) {
		String query = "?status=" + status + "&limit=" + limit + "&offset=" + offset;
		HashMap<String, Object> parameters = parameters("blog", blog, "status", status, "refreshing", refreshing);
		synchronized (this) {
			mBlogPostsUrl = getWebServiceUrl("blog/" + blog.getHostname() + "/posts" + query);
			mBlogPostsParameters = parameters;
		}
		mGetBlogPagesParser.load(BlogItem.class, getWebServiceUrl("blog/" + blog.getHostname() + "/pages" + query),
				"response", null, null, parameters);
	}

	/**
	 * Starts the posts request getBlogPosts left waiting, if any.
	 */
	private synchronized void loadBlogPosts() {
		if (mBlogPostsUrl != null) {
			mGetBlogPostsParser.load(BlogItem.class, mBlogPostsUrl, "response", null, null, mBlogPostsParameters);
			mBlogPostsUrl = null;
		}
	}

	public void addGetBlogPostsObserver(WebServiceObserver observer) {
		mGetBlogPostsParser.addObserver(observer);
	}

	public void removeGetBlogPostsObserver(WebServiceObserver observer) {
		mGetBlogPostsParser.removeObserver(observer);
	}

	public boolean isGettingBlogPosts() {
		return mGetBlogPostsParser.isLoading();
	}

	public void cancelGetBlogPosts() {
		mGetBlogPostsParser.cancel();
	}

	public void addGetBlogPagesObserver(WebServiceObserver observer) {
		mGetBlogPagesParser.addObserver(observer);
	}

	public void removeGetBlogPagesObserver(WebServiceObserver observer) {
		mGetBlogPagesParser.removeObserver(observer);
	}

	public boolean isGettingBlogPages() {
		return mGetBlogPagesParser.isLoading();
	}

	/**
	 * Also drops the posts request waiting for the pages.
	 */
	public synchronized void cancelGetBlogPages() {
		mBlogPostsUrl = null;
		mGetBlogPagesParser.cancel();
	}

	/**
	 * Request 9, after a publish: stores the post and puts it in place of the held item with the
	 * same identifier.
	 */
	public void getBlogPost(Blog blog, long identifier, int status) {
		mGetBlogPostParser.load(getWebServiceUrl("blog/" + blog.getHostname() + "/post/" + identifier), null, null,
				null, parameters("blog", blog, "status", status));
	}

	public void addGetBlogPostObserver(WebServiceObserver observer) {
		mGetBlogPostParser.addObserver(observer);
	}

	public void removeGetBlogPostObserver(WebServiceObserver observer) {
		mGetBlogPostParser.removeObserver(observer);
	}

	/** Request 10, as getBlogPost for a page */
	public void getBlogPage(Blog blog, long identifier, int status) {
		mGetBlogPageParser.load(getWebServiceUrl("blog/" + blog.getHostname() + "/page/" + identifier), null, null,
				null, parameters("blog", blog, "status", status));
	}

	public void addGetBlogPageObserver(WebServiceObserver observer) {
		mGetBlogPageParser.addObserver(observer);
	}

	public void removeGetBlogPageObserver(WebServiceObserver observer) {
		mGetBlogPageParser.removeObserver(observer);
	}

	/**
	 * Request 11, not observed. The caller deletes the row itself. Each call has its own parser,
	 * so calls in a row do not cancel each other; the same holds for the comment actions below.
	 */
	public void deleteBlogPost(Blog blog, BlogItem blogItem) {
		new SignedJSONObjectParser(11).load(getWebServiceUrl("blog/" + blog.getHostname() + "/post/"
				+ blogItem.getIdentifier() + "/delete"), form());
	}

	/** Request 12, not observed */
	public void deleteBlogPage(Blog blog, BlogItem blogItem) {
		new SignedJSONObjectParser(12).load(getWebServiceUrl("blog/" + blog.getHostname() + "/page/"
				+ blogItem.getIdentifier() + "/delete"), form());
	}

	/**
	 * Request 13. On success the comments (with their replies) replace the stored ones.
	 */
	public void getBlogComments(Blog blog, int limit, int offset) {
		mGetBlogCommentsParser.load(Comment.class, getWebServiceUrl("blog/" + blog.getHostname() + "/comments?limit="
				+ limit + "&offset=" + offset), "response", null, null, parameters("blog", blog));
	}

	public void addGetBlogCommentsObserver(WebServiceObserver observer) {
		mGetBlogCommentsParser.addObserver(observer);
	}

	public void removeGetBlogCommentsObserver(WebServiceObserver observer) {
		mGetBlogCommentsParser.removeObserver(observer);
	}

	public boolean isGettingBlogComments() {
		return mGetBlogCommentsParser.isLoading();
	}

	public void cancelGetBlogComments() {
		mGetBlogCommentsParser.cancel();
	}

	/**
	 * Request 14. On success the comments (with their replies) are stored for the blog and the
	 * blog item's row.
	 */
	public void getBlogPostComments(Blog blog, BlogItem blogItem, int limit, int offset) {
		mGetBlogPostCommentsParser.load(Comment.class, getWebServiceUrl("blog/" + blog.getHostname() + "/post/"
				+ blogItem.getIdentifier() + "/comments?limit=" + limit + "&offset=" + offset), "response", null, null,
				parameters("blog", blog, "blogItem", blogItem));
	}

	public void addGetBlogPostCommentsObserver(WebServiceObserver observer) {
		mGetBlogPostCommentsParser.addObserver(observer);
	}

	public void removeGetBlogPostCommentsObserver(WebServiceObserver observer) {
		mGetBlogPostCommentsParser.removeObserver(observer);
	}

	public boolean isGettingBlogPostComments() {
		return mGetBlogPostCommentsParser.isLoading();
	}

	public void cancelGetBlogPostComments() {
		mGetBlogPostCommentsParser.cancel();
	}

	/** Request 19. On success the new comment is stored. */
	public void newComment(Blog blog, BlogItem blogItem, String text) {
		mNewCommentParser.load(getWebServiceUrl("blog/" + blog.getHostname() + "/post/" + blogItem.getIdentifier()
				+ "/comment/create"), null, form(Comment.KEY_TEXT, text), null,
				parameters("blog", blog, "blogItem", blogItem));
	}

	public void addNewCommentObserver(WebServiceObserver observer) {
		mNewCommentParser.addObserver(observer);
	}

	public void removeNewCommentObserver(WebServiceObserver observer) {
		mNewCommentParser.removeObserver(observer);
	}

	public boolean isCreatingNewComment() {
		return mNewCommentParser.isLoading();
	}

	public void cancelNewComment() {
		mNewCommentParser.cancel();
	}

	/** Request 20. On success the reply is stored under the comment. */
	public void replyToComment(Blog blog, Comment comment, String text) {
		mReplyToCommentParser.load(getWebServiceUrl("blog/" + blog.getHostname() + "/comment/"
				+ comment.getIdentifier() + "/reply"), null, form(Comment.KEY_TEXT, text), null,
				parameters("comment", comment));
	}

	public void addReplyToCommentObserver(WebServiceObserver observer) {
		mReplyToCommentParser.addObserver(observer);
	}

	public void removeReplyToCommentObserver(WebServiceObserver observer) {
		mReplyToCommentParser.removeObserver(observer);
	}

	public boolean isReplyingToComment() {
		return mReplyToCommentParser.isLoading();
	}

	public void cancelReplyToComment() {
		mReplyToCommentParser.cancel();
	}

	/** Request 15, not observed. The caller sets the state and updates the row itself. */
	public void approveComment(Blog blog, Comment comment) {
		new SignedJSONObjectParser(15).load(getWebServiceUrl("blog/" + blog.getHostname() + "/comment/"
				+ comment.getIdentifier() + "/approve"), form());
	}

	/** Request 16, not observed */
	public void unapproveComment(Blog blog, Comment comment) {
		new SignedJSONObjectParser(16).load(getWebServiceUrl("blog/" + blog.getHostname() + "/comment/"
				+ comment.getIdentifier() + "/unapprove"), form());
	}

	/** Request 17, not observed */
	public void deleteComment(Blog blog, Comment comment) {
		new SignedJSONObjectParser(17).load(getWebServiceUrl("blog/" + blog.getHostname() + "/comment/"
				+ comment.getIdentifier() + "/delete"), form());
	}

	/** Request 21. On success getEmbedlyObject() returns the video's description. */
	public void getEmbedly(String url) {
		mGetEmbedlyParser.load(getWebServiceUrl("embedly?url=" + Uri.encode(url)));
	}

	public Embedly getEmbedlyObject() {
		return mEmbedly;
	}

	public void addGetEmbedlyObserver(WebServiceObserver observer) {
		mGetEmbedlyParser.addObserver(observer);
	}

	public void removeGetEmbedlyObserver(WebServiceObserver observer) {
		mGetEmbedlyParser.removeObserver(observer);
	}

	public boolean isGettingEmbedly() {
		return mGetEmbedlyParser.isLoading();
	}

	public void cancelGetEmbedly() {
		mGetEmbedlyParser.cancel();
	}

	/** Request 22, the daily visits of the month of the given date, read from mRetrieveStatsParser */
	public void retrieveStats(Blog blog, Date month) {
		mRetrieveStatsParser.load(Stat.class, getWebServiceUrl("blog/" + blog.getHostname() + "/stats?month="
				+ new SimpleDateFormat("yyyy-MM", Locale.US).format(month)), "response");
	}

	public void addRetrieveStatsObserver(WebServiceObserver observer) {
		mRetrieveStatsParser.addObserver(observer);
	}

	public void removeRetrieveStatsObserver(WebServiceObserver observer) {
		mRetrieveStatsParser.removeObserver(observer);
	}

	/** Request 23, the tops of the month of the given date, read from mRetrieveTopsParser */
	public void retrieveTops(Blog blog, Date month) {
		mRetrieveTopsParser.load(getWebServiceUrl("blog/" + blog.getHostname() + "/tops?month="
				+ new SimpleDateFormat("yyyy-MM", Locale.US).format(month)));
	}

	public void addRetrieveTopsObserver(WebServiceObserver observer) {
		mRetrieveTopsParser.addObserver(observer);
	}

	public void removeRetrieveTopsObserver(WebServiceObserver observer) {
		mRetrieveTopsParser.removeObserver(observer);
	}

	/***** SIGNED PARSERS *****/

	/**
	 * A JSON object parser whose requests go through execute(), signed.
	 */
	private class SignedJSONObjectParser extends WebServiceJSONObjectParser {

		public SignedJSONObjectParser(int id) {
			super(id, WebServicesManager.this.mReachability);
		}

		@Override
		public void load(String url, DefaultHttpClient httpClient, HttpEntity entity, HttpContext context,
				HashMap<String, Object> parameters) {
			cancel();
			mLoading = true;
			mNetworkThread = new MyNetworkThread(url, httpClient, entity, context, parameters) {
				@Override
				protected HttpResponse getResponse() throws IOException {
					return execute(mUrl, mEntity, mTimeout);
				}
			};
			mNetworkThread.start();
		}
	}

	/**
	 * A JSON array parser whose requests go through execute(), signed.
	 */
	private class SignedJSONArrayParser<T extends JSONParsable> extends WebServiceJSONArrayParser<T> {

		public SignedJSONArrayParser(int id) {
			super(id, WebServicesManager.this.mReachability);
		}

		@Override
		public void load(Class<T> clazz, String url, String key, DefaultHttpClient client, HttpContext context,
				HashMap<String, Object> parameters) {
			cancel();
			mLoading = true;
			mNetworkThread = new MyNetworkThread(clazz, url, key, client, context, parameters) {
				@Override
				protected HttpResponse getResponse() throws IOException {
					return execute(mUrl, mEntity, mTimeout);
				}
			};
			mNetworkThread.start();
		}
	}
}
