/*
 * Stand-in for the blog platform's web service, which can't be had here. It replaces the
 * platform's REST API (OAuth 1.0a, JSON replies wrapped as {"response": ...}), its sign-up page,
 * its file store, its Thumbor resize server, its Embedly look-up and the push manager, with
 * in-memory state seeded from stubs/server/data.json. Loopback only, port 8089.
 */
package com.lanranor.stubs.server;

import com.lanranor.stubs.server.Records.Blog;
import com.lanranor.stubs.server.Records.Comment;
import com.lanranor.stubs.server.Records.Device;
import com.lanranor.stubs.server.Records.Item;
import com.lanranor.stubs.server.Records.Token;
import com.lanranor.stubs.server.Records.Upload;
import com.lanranor.stubs.server.Records.User;
import com.lanranor.stubs.server.Records.Visit;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The stand-in blog platform. Tests call {@link #start()} once and {@link #reset()} before each
 * test; the accessors give the live records for assertions.
 */
public class BlogServer {

	public static final int PORT = 8089;
	public static final String HOST = "localhost:" + PORT;
	public static final String BASE_URL = "http://" + HOST;
	/** Basepath of every file the server stores; files are served at http://basepath/name. */
	public static final String FILES_BASEPATH = HOST + "/files";
	public static final String CONSUMER_KEY = "lanranor-android";
	public static final String RESIZE_KEY = "lanranor-resize-key";

	private static final String DATA_FILE = "stubs/server/data.json";
	private static final long HOUR = 3600000L;

	private static BlogServer sServer;

	private final HttpServer mHttpServer;
	private final SecureRandom mRandom = new SecureRandom();

	private final List<User> mUsers = new ArrayList<User>();
	private final Map<String, Token> mTokens = new LinkedHashMap<String, Token>();
	private final List<Blog> mBlogs = new ArrayList<Blog>();
	private final List<Item> mItems = new ArrayList<Item>();
	private final List<Comment> mComments = new ArrayList<Comment>();
	private final List<Visit> mVisits = new ArrayList<Visit>();
	private final Map<String, Upload> mUploads = new LinkedHashMap<String, Upload>();
	private final List<Device> mDevices = new ArrayList<Device>();
	private final List<String> mPasswordResets = new ArrayList<String>();
	private long mNextUserId, mNextBlogId, mNextItemId, mNextCommentId;
	private int mNextUpload;

	private BlogServer() throws IOException {
		reset();
		mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
		mHttpServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mHttpServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "blog-server");
				thread.setDaemon(true);
				return thread;
			}
		}));
		mHttpServer.start();
	}

	/**
	 * Start the server once per JVM.
	 * @return the running server
	 */
	public static synchronized BlogServer start() {
		if (sServer == null) {
			try {
				sServer = new BlogServer();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot start the blog server on port " + PORT, e);
			}
		}
		return sServer;
	}

	public static void main(String[] args) {
		start();
		System.out.println("Blog server on " + BASE_URL + "/api/ (sign-up " + BASE_URL + "/signup); users alice/alice-pass, bob/bob-pass");
	}

	/***** TEST HOOKS *****/

	/**
	 * Drop every change and token and reload the seed data, with dates relative to now.
	 */
	public synchronized void reset() {
		mUsers.clear();
		mTokens.clear();
		mBlogs.clear();
		mItems.clear();
		mComments.clear();
		mVisits.clear();
		mUploads.clear();
		mDevices.clear();
		mPasswordResets.clear();
		mNextUpload = 1;
		try {
			seed((Map<?, ?>) new JSONParser().parse(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)));
		} catch (IOException | ParseException e) {
			throw new IllegalStateException("Cannot read " + DATA_FILE, e);
		}
	}

	/**
	 * Revoke every token issued to a user, so that requests carrying them get 401.
	 */
	public synchronized void revokeTokens(String username) {
		User user = user(username);
		for (Token token : mTokens.values()) {
			if (user != null && token.mUserId == user.mId) {
				token.mRevoked = true;
			}
		}
	}

	/**
	 * Issue a token as a successful authentication does.
	 * @return the token, or null for an unknown user
	 */
	public synchronized Token issueToken(String username) {
		User user = user(username);
		return user == null ? null : issue(user);
	}

	public synchronized List<Token> getTokens() {
		return new ArrayList<Token>(mTokens.values());
	}

	public synchronized List<Item> getItems() {
		return new ArrayList<Item>(mItems);
	}

	public synchronized List<Comment> getComments() {
		return new ArrayList<Comment>(mComments);
	}

	public synchronized List<Visit> getVisits() {
		return new ArrayList<Visit>(mVisits);
	}

	public synchronized List<Upload> getUploads() {
		return new ArrayList<Upload>(mUploads.values());
	}

	public synchronized List<Device> getDevices() {
		return new ArrayList<Device>(mDevices);
	}

	/** E-mails a lost-password request was accepted for. */
	public synchronized List<String> getPasswordResets() {
		return new ArrayList<String>(mPasswordResets);
	}

	/** The user with this user name or e-mail, or null. */
	public synchronized User getUser(String username) {
		return user(username);
	}

	public synchronized Blog getBlog(String hostname) {
		return blog(hostname);
	}

	public synchronized Item getItem(long id) {
		for (Item item : mItems) {
			if (item.mId == id) {
				return item;
			}
		}
		return null;
	}

	public synchronized Comment getComment(long id) {
		for (Comment comment : mComments) {
			if (comment.mId == id) {
				return comment;
			}
		}
		return null;
	}

	/***** SEED *****/

	private void seed(Map<?, ?> data) throws IOException {
		long now = System.currentTimeMillis();
		for (Object object : (List<?>) data.get("users")) {
			Map<?, ?> json = (Map<?, ?>) object;
			User user = new User();
			user.mId = number(json.get("id"), 0);
			user.mUsername = (String) json.get("username");
			user.mPassword = (String) json.get("password");
			user.mEmail = (String) json.get("email");
			mUsers.add(user);
		}
		for (Object object : (List<?>) data.get("blogs")) {
			Map<?, ?> json = (Map<?, ?>) object;
			Blog blog = new Blog();
			blog.mId = number(json.get("id"), 0);
			blog.mUserId = user((String) json.get("user")).mId;
			blog.mName = (String) json.get("name");
			blog.mHostname = (String) json.get("hostname");
			blog.mLanguage = (String) json.get("lang");
			blog.mDescription = (String) json.get("description");
			blog.mCreationDate = new Date(now - number(json.get("createdDaysAgo"), 0) * 24 * HOUR);
			blog.mUpdateDate = new Date(now - number(json.get("modifiedDaysAgo"), 0) * 24 * HOUR);
			mBlogs.add(blog);
		}
		for (Object object : (List<?>) data.get("files")) {
			Map<?, ?> json = (Map<?, ?>) object;
			String name = (String) json.get("name");
			byte[] bytes;
			if (json.get("text") != null) {
				bytes = ((String) json.get("text")).getBytes(StandardCharsets.UTF_8);
			} else {
				bytes = Media.png((int) number(json.get("width"), 320), (int) number(json.get("height"), 240),
						Color.decode((String) json.get("color")));
			}
			store(name, bytes, 0);
		}
		for (Object object : (List<?>) data.get("items")) {
			Map<?, ?> json = (Map<?, ?>) object;
			Item item = new Item();
			item.mId = number(json.get("id"), 0);
			item.mBlogId = blog((String) json.get("blog")).mId;
			item.mPost = "post".equals(json.get("type"));
			item.mStatus = (int) number(json.get("status"), 0);
			item.mTitle = (String) json.get("title");
			item.mAuthor = (String) json.get("author");
			item.mDate = new Date(now - number(json.get("hoursAgo"), 0) * HOUR);
			item.mTags = strings((List<?>) json.get("tags"));
			item.mSocial = strings((List<?>) json.get("social"));
			item.mCover = (Map<?, ?>) json.get("cover");
			item.mSections = (List<?>) json.get("sections");
			mItems.add(item);
		}
		for (Object object : (List<?>) data.get("comments")) {
			Map<?, ?> json = (Map<?, ?>) object;
			Comment comment = new Comment();
			comment.mId = number(json.get("id"), 0);
			comment.mItemId = number(json.get("item"), 0);
			comment.mParentId = number(json.get("parent"), 0);
			comment.mAuthor = (String) json.get("author");
			comment.mText = (String) json.get("text");
			comment.mState = (int) number(json.get("state"), 1);
			comment.mDate = new Date(now - number(json.get("hoursAgo"), 0) * HOUR);
			mComments.add(comment);
		}
		LocalDate today = LocalDate.now();
		for (Object object : (List<?>) data.get("visits")) {
			Map<?, ?> json = (Map<?, ?>) object;
			for (Object daysAgo : (List<?>) json.get("daysAgo")) {
				Visit visit = new Visit();
				visit.mBlogId = blog((String) json.get("blog")).mId;
				visit.mDay = today.minusDays(number(daysAgo, 0));
				visit.mPage = (String) json.get("page");
				visit.mReferer = (String) json.get("referer");
				visit.mSocial = (String) json.get("social");
				visit.mVisitor = (String) json.get("visitor");
				visit.mHits = (int) number(json.get("hits"), 1);
				mVisits.add(visit);
			}
		}
		mNextUserId = 1;
		for (User user : mUsers) {
			mNextUserId = Math.max(mNextUserId, user.mId + 1);
		}
		mNextBlogId = 1;
		for (Blog blog : mBlogs) {
			mNextBlogId = Math.max(mNextBlogId, blog.mId + 1);
		}
		mNextItemId = 1;
		for (Item item : mItems) {
			mNextItemId = Math.max(mNextItemId, item.mId + 1);
		}
		mNextCommentId = 1;
		for (Comment comment : mComments) {
			mNextCommentId = Math.max(mNextCommentId, comment.mId + 1);
		}
	}

	/***** HTTP *****/

	/** An error reply: the status and a message under response.error. */
	private static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int mStatus;

		Failure(int status, String message) {
			super(message);
			mStatus = status;
		}
	}

	/** One request: method, decoded path segments, query, form fields and OAuth parameters. */
	private static class Call {
		final HttpExchange mExchange;
		final String mMethod;
		final List<String> mSegments = new ArrayList<String>();
		final Map<String, String> mQuery;
		final byte[] mBody;
		final Map<String, String> mForm;

		Call(HttpExchange exchange, String rawPath) throws IOException {
			mExchange = exchange;
			mMethod = exchange.getRequestMethod();
			for (String segment : rawPath.split("/")) {
				if (segment.length() > 0) {
					mSegments.add(decode(segment));
				}
			}
			mQuery = form(exchange.getRequestURI().getRawQuery());
			mBody = read(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				mForm = form(new String(mBody, StandardCharsets.UTF_8));
			} else {
				mForm = new LinkedHashMap<String, String>();
			}
		}

		String segment(int index) {
			return index < mSegments.size() ? mSegments.get(index) : null;
		}

		boolean is(String... segments) {
			if (segments.length != mSegments.size()) {
				return false;
			}
			for (int i = 0; i < segments.length; i++) {
				if (segments[i] != null && !segments[i].equals(mSegments.get(i))) {
					return false;
				}
			}
			return true;
		}

		void expect(String method) {
			if (!mMethod.equals(method)) {
				throw new Failure(405, method + " expected");
			}
		}

		int number(String name, int fallback) {
			String value = mQuery.get(name);
			if (value == null || value.length() == 0) {
				return fallback;
			}
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new Failure(400, "bad " + name);
			}
		}

		/** The parameters of the "Authorization: OAuth ..." header. */
		Map<String, String> oauth() {
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			String header = mExchange.getRequestHeaders().getFirst("Authorization");
			if (header != null && header.regionMatches(true, 0, "OAuth ", 0, 6)) {
				for (String pair : header.substring(6).split(",")) {
					int equals = pair.indexOf('=');
					if (equals > 0) {
						String value = pair.substring(equals + 1).trim();
						if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
							value = value.substring(1, value.length() - 1);
						}
						parameters.put(pair.substring(0, equals).trim(), decode(value));
					}
				}
			}
			return parameters;
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			if (path.startsWith("/api/")) {
				Call call = new Call(exchange, path.substring(5));
				Object response;
				if (call.is("embedly")) {
					response = embedly(call);
				} else {
					synchronized (this) {
						response = api(call);
					}
				}
				sendJson(exchange, 200, response);
			} else if (path.equals("/signup")) {
				signUp(new Call(exchange, ""));
			} else if (path.startsWith("/files/")) {
				file(new Call(exchange, path.substring(7)));
			} else if (path.startsWith("/thumbor/")) {
				thumbor(new Call(exchange, ""), path.substring(9));
			} else if (path.startsWith("/notifications/")) {
				notifications(new Call(exchange, path.substring(15)));
			} else {
				throw new Failure(404, "No such path");
			}
		} catch (Failure failure) {
			sendJson(exchange, failure.mStatus, map("error", failure.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			sendJson(exchange, 500, map("error", String.valueOf(e)));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	private static void sendJson(HttpExchange exchange, int status, Object response) throws IOException {
		String json = JSONValue.toJSONString(Collections.singletonMap("response", response));
		send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	/***** API (/api/...) *****/

	private Object api(Call call) {
		if (call.is("user", "authenticate")) {
			call.expect("POST");
			authorize(call, false);
			User user = user(call.mForm.get("username"));
			if (user == null || !user.mPassword.equals(call.mForm.get("password"))) {
				throw new Failure(401, "Wrong user name or password");
			}
			Token token = issue(user);
			return map("key", token.mKey, "secret", token.mSecret, "id", String.valueOf(user.mId));
		} else if (call.is("user", "password", "lost")) {
			call.expect("POST");
			authorize(call, false);
			String email = call.mForm.get("email");
			if (email == null || email.length() == 0) {
				throw new Failure(400, "E-mail missing");
			}
			User user = null;
			for (User candidate : mUsers) {
				if (candidate.mEmail.equalsIgnoreCase(email.trim())) {
					user = candidate;
				}
			}
			if (user == null) {
				throw new Failure(404, "Unknown e-mail");
			}
			mPasswordResets.add(user.mEmail);
			return map();
		} else if (call.is("user", "blogs")) {
			call.expect("GET");
			User user = authorize(call, true);
			List<Object> blogs = new ArrayList<Object>();
			for (Blog blog : mBlogs) {
				if (blog.mUserId == user.mId) {
					blogs.add(blogJson(blog));
				}
			}
			return blogs;
		} else if ("blog".equals(call.segment(0)) && call.mSegments.size() >= 3) {
			return blog(call);
		}
		throw new Failure(404, "No such path");
	}

	private Object blog(Call call) {
		User user = authorize(call, true);
		Blog blog = blog(call.segment(1));
		if (blog == null) {
			throw new Failure(404, "Unknown blog");
		}
		if (blog.mUserId != user.mId) {
			throw new Failure(403, "Not your blog");
		}
		String host = call.segment(1);
		if (call.is("blog", host, "posts") || call.is("blog", host, "pages")) {
			call.expect("GET");
			return items(call, blog, call.segment(2).equals("posts"));
		} else if (call.is("blog", host, "comments")) {
			call.expect("GET");
			return comments(call, blog, null);
		} else if (call.is("blog", host, "stats")) {
			call.expect("GET");
			return stats(blog, month(call));
		} else if (call.is("blog", host, "tops")) {
			call.expect("GET");
			return tops(blog, month(call));
		} else if (call.is("blog", host, "image", "upload")) {
			call.expect("PUT");
			return uploadImage(call, blog);
		} else if (call.is("blog", host, "video", "upload")) {
			call.expect("PUT");
			return uploadVideo(call, blog);
		} else if ("post".equals(call.segment(2)) || "page".equals(call.segment(2))) {
			boolean post = call.segment(2).equals("post");
			if (call.is("blog", host, null, "create")) {
				call.expect("POST");
				Item item = new Item();
				item.mBlogId = blog.mId;
				item.mPost = post;
				item.mDate = new Date();
				item.mAuthor = user.mUsername;
				fill(item, call, true);
				item.mId = mNextItemId++;
				mItems.add(item);
				blog.mUpdateDate = new Date();
				return map("id", item.mId);
			}
			Item item = item(blog, post, call.segment(3));
			if (call.is("blog", host, null, null)) {
				call.expect("GET");
				return itemJson(item);
			} else if (call.is("blog", host, null, null, "edit")) {
				call.expect("POST");
				fill(item, call, false);
				blog.mUpdateDate = new Date();
				return map("id", item.mId);
			} else if (call.is("blog", host, null, null, "delete")) {
				call.expect("POST");
				mItems.remove(item);
				for (Iterator<Comment> iterator = mComments.iterator(); iterator.hasNext();) {
					if (iterator.next().mItemId == item.mId) {
						iterator.remove();
					}
				}
				blog.mUpdateDate = new Date();
				return map();
			} else if (call.is("blog", host, null, null, "comments")) {
				call.expect("GET");
				return comments(call, blog, item);
			} else if (call.is("blog", host, null, null, "comment", "create")) {
				call.expect("POST");
				return commentJson(addComment(call, item.mId, 0, user));
			}
		} else if ("comment".equals(call.segment(2)) && call.mSegments.size() == 5) {
			Comment comment = comment(blog, call.segment(3));
			call.expect("POST");
			String action = call.segment(4);
			if (action.equals("reply")) {
				return commentJson(addComment(call, comment.mItemId, comment.mId, user));
			} else if (action.equals("approve")) {
				comment.mState = 1;
				return map();
			} else if (action.equals("unapprove")) {
				comment.mState = 0;
				return map();
			} else if (action.equals("delete")) {
				comment.mState = 2;
				return map();
			}
		}
		throw new Failure(404, "No such path");
	}

	/**
	 * The consumer key must be the app's; when a token is needed it must be one this server issued
	 * and has not revoked.
	 * @return the token's user, or null when no token is needed
	 */
	private User authorize(Call call, boolean tokenNeeded) {
		// Only the consumer key and the token are checked; oauth_signature, oauth_timestamp and
		// oauth_nonce are never verified, so a wrongly signed request is accepted here, whereas an
		// OAuth 1.0a provider recomputes the signature with the consumer and token secrets and
		// rejects a mismatch.
		Map<String, String> oauth = call.oauth();
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) {
			throw new Failure(401, "Unknown consumer");
		}
		if (!tokenNeeded) {
			return null;
		}
		Token token = mTokens.get(oauth.get("oauth_token"));
		if (token == null || token.mRevoked) {
			throw new Failure(401, "Invalid or revoked token");
		}
		for (User user : mUsers) {
			if (user.mId == token.mUserId) {
				return user;
			}
		}
		throw new Failure(401, "Unknown user");
	}

	private Token issue(User user) {
		Token token = new Token();
		token.mKey = random(16);
		token.mSecret = random(20);
		token.mUserId = user.mId;
		mTokens.put(token.mKey, token);
		return token;
	}

	/***** ITEMS *****/

	private List<Object> items(Call call, Blog blog, boolean posts) {
		int status = call.number("status", 0);
		if (status < 0 || status > 4) {
			throw new Failure(400, "Bad status");
		}
		List<Item> items = new ArrayList<Item>();
		for (Item item : mItems) {
			if (item.mBlogId == blog.mId && item.mPost == posts && (status == 0 || item.mStatus == status)) {
				items.add(item);
			}
		}
		Collections.sort(items, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				int order = b.mDate.compareTo(a.mDate);
				return order != 0 ? order : Long.compare(b.mId, a.mId);
			}
		});
		List<Object> json = new ArrayList<Object>();
		for (Item item : page(call, items)) {
			json.add(itemJson(item));
		}
		return json;
	}

	private Item item(Blog blog, boolean post, String id) {
		for (Item item : mItems) {
			if (String.valueOf(item.mId).equals(id) && item.mBlogId == blog.mId && item.mPost == post) {
				return item;
			}
		}
		throw new Failure(404, "Unknown " + (post ? "post" : "page"));
	}

	/**
	 * Store the publish form: tags comma-joined, status, title, author, cover (Image JSON or
	 * "null"), sections ({"sections":[...]}) and social (comma list).
	 */
	private void fill(Item item, Call call, boolean creation) {
		Map<String, String> form = call.mForm;
		if (form.get("status") != null) {
			int status;
			try {
				status = Integer.parseInt(form.get("status"));
			} catch (NumberFormatException e) {
				status = 0;
			}
			if (status < 1 || status > 4) {
				throw new Failure(400, "Bad status");
			}
			if (!creation && status == 2 && item.mStatus != 2) {
				item.mDate = new Date();
			}
			item.mStatus = status;
		} else if (creation) {
			throw new Failure(400, "Status missing");
		}
		if (form.containsKey("title")) {
			item.mTitle = form.get("title");
		}
		if (form.get("author") != null) {
			item.mAuthor = form.get("author");
		}
		if (form.containsKey("tags")) {
			item.mTags = split(form.get("tags"));
		}
		if (form.containsKey("social")) {
			item.mSocial = split(form.get("social"));
		}
		if (form.containsKey("cover")) {
			String cover = form.get("cover");
			if (cover == null || cover.length() == 0 || cover.equals("null")) {
				item.mCover = null;
			} else if (parse(cover) instanceof Map) {
				item.mCover = (Map<?, ?>) parse(cover);
			} else {
				throw new Failure(400, "Bad cover");
			}
		}
		if (form.get("sections") != null) {
			Object sections = parse(form.get("sections"));
			if (sections instanceof Map && ((Map<?, ?>) sections).get("sections") instanceof List) {
				item.mSections = (List<?>) ((Map<?, ?>) sections).get("sections");
			} else {
				throw new Failure(400, "Bad sections");
			}
		} else if (creation) {
			throw new Failure(400, "Sections missing");
		}
	}

	private Map<String, Object> itemJson(Item item) {
		Blog blog = null;
		for (Blog candidate : mBlogs) {
			if (candidate.mId == item.mBlogId) {
				blog = candidate;
			}
		}
		int comments = 0;
		for (Comment comment : mComments) {
			if (comment.mItemId == item.mId && visible(comment)) {
				comments++;
			}
		}
		Map<String, Object> json = map("id", item.mId,
				"url", "http://" + blog.mHostname + "/" + (item.mPost ? "post/" : "page/") + item.mId,
				"type", item.mPost ? "post" : "page",
				"status", item.mStatus,
				"title", item.mTitle,
				"author", item.mAuthor,
				"snippet", snippet(item.mSections),
				"date", format(item.mDate),
				"tags", item.mTags,
				"social", item.mSocial,
				"total_comment", comments);
		if (item.mCover != null) {
			json.put("cover", item.mCover);
		}
		json.put("body", map("sections", item.mSections));
		return json;
	}

	/**
	 * The first text of the sections, without markup, cut at 140 characters.
	 */
	private static String snippet(List<?> sections) {
		for (Object object : sections) {
			if (object instanceof Map) {
				Map<?, ?> section = (Map<?, ?>) object;
				String[] keys = { "text", "html", "snippet", "description" };
				for (String key : keys) {
					if (section.get(key) instanceof String) {
						String text = unescape(((String) section.get(key)).replaceAll("(?i)</?(p|br|div|li|h\\d)\\b[^>]*>", " ").replaceAll("<[^>]*>", "")).replaceAll("\\s+", " ").trim();
						if (text.length() > 0) {
							return text.length() > 140 ? text.substring(0, 137) + "..." : text;
						}
					}
				}
			}
		}
		return "";
	}

	/***** COMMENTS *****/

	private List<Object> comments(Call call, Blog blog, Item item) {
		List<Comment> comments = new ArrayList<Comment>();
		for (Comment comment : mComments) {
			if (comment.mParentId == 0 && comment.mState != 2
					&& (item != null ? comment.mItemId == item.mId : blogOf(comment) == blog)) {
				comments.add(comment);
			}
		}
		Collections.sort(comments, new Comparator<Comment>() {
			@Override
			public int compare(Comment a, Comment b) {
				int order = b.mDate.compareTo(a.mDate);
				return order != 0 ? order : Long.compare(b.mId, a.mId);
			}
		});
		List<Object> json = new ArrayList<Object>();
		for (Comment comment : page(call, comments)) {
			json.add(commentJson(comment));
		}
		return json;
	}

	/** Neither the comment nor a comment it answers is deleted. */
	private boolean visible(Comment comment) {
		for (Comment parent : mComments) {
			if (parent.mId == comment.mParentId) {
				return comment.mState != 2 && visible(parent);
			}
		}
		return comment.mState != 2;
	}

	private Blog blogOf(Comment comment) {
		for (Item item : mItems) {
			if (item.mId == comment.mItemId) {
				for (Blog blog : mBlogs) {
					if (blog.mId == item.mBlogId) {
						return blog;
					}
				}
			}
		}
		return null;
	}

	private Comment comment(Blog blog, String id) {
		for (Comment comment : mComments) {
			if (String.valueOf(comment.mId).equals(id) && comment.mState != 2 && blogOf(comment) == blog) {
				return comment;
			}
		}
		throw new Failure(404, "Unknown comment");
	}

	private Comment addComment(Call call, long itemId, long parentId, User user) {
		String text = call.mForm.get("text");
		if (text == null || text.trim().length() == 0) {
			throw new Failure(400, "Text missing");
		}
		Comment comment = new Comment();
		comment.mId = mNextCommentId++;
		comment.mItemId = itemId;
		comment.mParentId = parentId;
		comment.mAuthor = user.mUsername;
		comment.mText = text;
		comment.mDate = new Date();
		comment.mState = 1;
		mComments.add(comment);
		return comment;
	}

	private Map<String, Object> commentJson(Comment comment) {
		List<Comment> replies = new ArrayList<Comment>();
		for (Comment reply : mComments) {
			if (reply.mParentId == comment.mId && reply.mState != 2) {
				replies.add(reply);
			}
		}
		Collections.sort(replies, new Comparator<Comment>() {
			@Override
			public int compare(Comment a, Comment b) {
				return a.mDate.compareTo(b.mDate);
			}
		});
		List<Object> json = new ArrayList<Object>();
		for (Comment reply : replies) {
			json.add(commentJson(reply));
		}
		return map("id", comment.mId,
				"text", comment.mText,
				"author", comment.mAuthor,
				"created_at", format(comment.mDate),
				"state", comment.mState,
				"id_element_parent", comment.mItemId,
				"replies", json);
	}

	/***** STATS *****/

	private static YearMonth month(Call call) {
		try {
			return YearMonth.parse(String.valueOf(call.mQuery.get("month")));
		} catch (DateTimeParseException e) {
			throw new Failure(400, "Month expected as yyyy-MM");
		}
	}

	private List<Object> stats(Blog blog, YearMonth month) {
		List<Object> days = new ArrayList<Object>();
		for (int day = 1; day <= month.lengthOfMonth(); day++) {
			LocalDate date = month.atDay(day);
			int hits = 0;
			Set<String> visitors = new HashSet<String>();
			for (Visit visit : mVisits) {
				if (visit.mBlogId == blog.mId && visit.mDay.equals(date)) {
					hits += visit.mHits;
					visitors.add(visit.mVisitor);
				}
			}
			days.add(map("date", date.toString(), "hits", hits, "uniques", visitors.size()));
		}
		return days;
	}

	private Map<String, Object> tops(Blog blog, YearMonth month) {
		Map<String, Integer> pages = new LinkedHashMap<String, Integer>();
		Map<String, Integer> referers = new LinkedHashMap<String, Integer>();
		Map<String, Integer> social = new LinkedHashMap<String, Integer>();
		for (Visit visit : mVisits) {
			if (visit.mBlogId == blog.mId && YearMonth.from(visit.mDay).equals(month)) {
				add(pages, "http://" + blog.mHostname + visit.mPage, visit.mHits);
				add(referers, visit.mReferer, visit.mHits);
				add(social, visit.mSocial, visit.mHits);
			}
		}
		return map("month", month.atDay(1).toString(), "pages", sorted(pages), "referers", sorted(referers), "social", sorted(social));
	}

	private static void add(Map<String, Integer> counts, String key, int hits) {
		if (key != null) {
			Integer count = counts.get(key);
			counts.put(key, (count == null ? 0 : count) + hits);
		}
	}

	private static Map<String, Integer> sorted(final Map<String, Integer> counts) {
		List<String> keys = new ArrayList<String>(counts.keySet());
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				int order = counts.get(b).compareTo(counts.get(a));
				return order != 0 ? order : a.compareTo(b);
			}
		});
		Map<String, Integer> sorted = new LinkedHashMap<String, Integer>();
		for (String key : keys) {
			sorted.put(key, counts.get(key));
		}
		return sorted;
	}

	/***** UPLOADS AND FILES *****/

	private Map<String, Object> uploadImage(Call call, Blog blog) {
		String type = Media.imageType(call.mBody);
		if (type == null) {
			throw new Failure(400, "Not an image");
		}
		String name = "upload-" + mNextUpload++ + "." + (type.equals("jpeg") ? "jpg" : type);
		store(name, call.mBody, blog.mId);
		int[] size = Media.size(call.mBody);
		String description = type.toUpperCase() + " image" + (size != null ? ", " + size[0] + "x" + size[1] : "");
		return map("title", name, "basepath", FILES_BASEPATH, "filepath", "/" + name, "description", description);
	}

	private Map<String, Object> uploadVideo(Call call, Blog blog) {
		if (call.mBody.length == 0) {
			throw new Failure(400, "Empty video");
		}
		String name = "upload-" + mNextUpload++ + "." + Media.videoExtension(call.mBody);
		store(name, call.mBody, blog.mId);
		String embed = "<iframe width=\"640\" height=\"360\" src=\"" + BASE_URL + "/files/" + name + "\" frameborder=\"0\" allowfullscreen></iframe>";
		return map("class", "video", "embed", embed, "title", name, "description", null);
	}

	private Upload store(String name, byte[] data, long blogId) {
		Upload upload = new Upload();
		upload.mName = name;
		upload.mContentType = Media.contentType(name);
		upload.mData = data;
		upload.mBlogId = blogId;
		mUploads.put(name, upload);
		return upload;
	}

	private void file(Call call) throws IOException {
		call.expect("GET");
		Upload upload;
		synchronized (this) {
			upload = mUploads.get(call.segment(0));
		}
		if (upload == null || call.mSegments.size() != 1) {
			throw new Failure(404, "No such file");
		}
		send(call.mExchange, 200, upload.mContentType, upload.mData);
	}

	/***** THUMBOR (/thumbor/<signature|unsafe>/<w>x<h>/<url>, the plain resize pollexor sends) *****/

	private void thumbor(Call call, String rawPath) throws IOException {
		call.expect("GET");
		String query = call.mExchange.getRequestURI().getRawQuery();
		String path = rawPath + (query != null ? "?" + query : "");
		int slash = path.indexOf('/');
		if (slash < 0) {
			throw new Failure(404, "No such path");
		}
		String signature = path.substring(0, slash);
		path = path.substring(slash + 1);
		if (!signature.equals("unsafe") && !signature.equals(sign(path)) && !signature.equals(sign(decode(path)))) {
			throw new Failure(403, "Bad signature");
		}
		// Only the plain WxH/url form is matched; URLs with the further options that Thumbor
		// itself accepts, such as fit-in, trim, crop boxes or filters, get 404 here.
		Matcher size = Pattern.compile("([1-9]\\d*)x([1-9]\\d*)/(.+)").matcher(path);
		if (!size.matches()) {
			throw new Failure(404, "No such path");
		}
		path = size.group(3);
		byte[] image = fetch(path.startsWith("http%3A") || path.startsWith("https%3A") ? decode(path) : path);
		byte[] resized;
		try {
			resized = Media.resize(image, Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)));
		} catch (IOException e) {
			throw new Failure(400, "Not an image");
		}
		// The reply is always PNG, while Thumbor by default answers in the format of the source
		// image.
		send(call.mExchange, 200, "image/png", resized);
	}

	static String sign(String path) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(RESIZE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getUrlEncoder().encodeToString(mac.doFinal(path.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The bytes at a URL of this machine: this server's files directly, other loopback URLs over
	 * HTTP.
	 */
	private byte[] fetch(String url) throws IOException {
		URI uri;
		try {
			uri = new URI(url.contains("://") ? url : "http://" + url);
		} catch (URISyntaxException e) {
			throw new Failure(400, "Bad image URL");
		}
		// Only images on loopback hosts are fetched; Thumbor's HTTP loader fetches from any host
		// unless allowed sources are configured.
		if (uri.getHost() == null || !loopback(uri.getHost())) {
			throw new Failure(400, "Only images on this machine can be fetched");
		}
		if (uri.getPort() == PORT && uri.getRawPath() != null && uri.getRawPath().startsWith("/files/")) {
			Upload upload;
			synchronized (this) {
				upload = mUploads.get(decode(uri.getRawPath().substring(7)));
			}
			if (upload == null) {
				throw new Failure(404, "No such file");
			}
			return upload.mData;
		}
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(5000);
		try {
			if (connection.getResponseCode() != 200) {
				throw new Failure(400, "Image fetch failed with status " + connection.getResponseCode());
			}
			return read(connection.getInputStream());
		} catch (IOException e) {
			throw new Failure(400, "Image fetch failed: " + e);
		} finally {
			connection.disconnect();
		}
	}

	private static boolean loopback(String host) {
		try {
			return host.equalsIgnoreCase("localhost") || InetAddress.getByName(host).isLoopbackAddress();
		} catch (IOException e) {
			return false;
		}
	}

	/***** EMBEDLY *****/

	/**
	 * oEmbed fields for a video or link URL: the provider from the host, for YouTube the video id
	 * into the embed URL, a thumbnail generated under /files, and the page's title and description
	 * when the page can be fetched.
	 */
	private Object embedly(Call call) {
		synchronized (this) {
			call.expect("GET");
			authorize(call, true);
		}
		String url = call.mQuery.get("url");
		URI uri;
		try {
			uri = new URI(url == null ? "" : url.trim());
		} catch (URISyntaxException e) {
			throw new Failure(400, "Bad URL");
		}
		if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
			throw new Failure(400, "Bad URL");
		}
		String host = uri.getHost().toLowerCase(Locale.US).replaceFirst("^(www|m|player)\\.", "");
		String path = uri.getPath() == null ? "" : uri.getPath();
		String provider = null, name = null, providerUrl = null, embed = null, id = null;
		int width = 480, height = 360;
		// YouTube is the only provider recognised; every other http or https URL comes back as
		// type "link", while Embedly itself recognises many video and rich-media providers.
		if (host.equals("youtube.com") || host.equals("youtu.be") || host.equals("youtube-nocookie.com")) {
			provider = "youtube";
			name = "YouTube";
			providerUrl = "https://www.youtube.com/";
			if (host.equals("youtu.be")) {
				id = first(path);
			} else if (path.matches("/(embed|v|shorts)/.+")) {
				id = first(path.substring(path.indexOf('/', 1)));
			} else {
				id = form(uri.getRawQuery()).get("v");
			}
			embed = "https://www.youtube.com/embed/";
		}
		if (provider != null && (id == null || !id.matches("[A-Za-z0-9_-]+"))) {
			throw new Failure(404, "No " + name + " video in this URL");
		}
		String[] page = page(uri);
		// The thumbnail is a PNG generated by Media.png and stored under /files, not an image
		// taken from the page or the provider as Embedly returns.
		String thumbnail = provider != null ? "embed-" + provider + "-" + id + ".png" : "embed-link-" + md5(uri.toString()).substring(0, 12) + ".png";
		synchronized (this) {
			if (!mUploads.containsKey(thumbnail)) {
				try {
					store(thumbnail, Media.png(width, height, Media.color(thumbnail)), 0);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Map<String, Object> json = map("url", provider != null ? embed + id : uri.toString(),
				"type", provider != null ? "video" : "link",
				"title", page[0] != null ? page[0] : provider != null ? name + " video " + id : host + path,
				"description", page[1] != null ? page[1] : "",
				"provider_url", provider != null ? providerUrl : uri.getScheme() + "://" + uri.getRawAuthority() + "/",
				"provider_name", provider != null ? name : host,
				"thumbnail_url", BASE_URL + "/files/" + thumbnail,
				"thumbnail_width", width,
				"thumbnail_height", height);
		return json;
	}

	private static String first(String path) {
		String[] parts = path.split("/");
		return parts.length > 1 ? parts[1] : null;
	}

	/**
	 * Title and description of an HTML page (og: values first), or nulls when it can't be
	 * fetched.
	 */
	private static String[] page(URI uri) {
		String[] result = new String[2];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(3000);
			try {
				String type = connection.getContentType();
				if (connection.getResponseCode() != 200 || type == null || !type.contains("html")) {
					return result;
				}
				String html = new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
				Map<String, String> meta = new LinkedHashMap<String, String>();
				Matcher tags = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
				while (tags.find()) {
					Map<String, String> attributes = new LinkedHashMap<String, String>();
					Matcher attribute = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')").matcher(tags.group());
					while (attribute.find()) {
						attributes.put(attribute.group(1).toLowerCase(Locale.US), attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
					}
					String key = attributes.containsKey("property") ? attributes.get("property") : attributes.get("name");
					if (key != null && attributes.get("content") != null) {
						meta.put(key.toLowerCase(Locale.US), unescape(attributes.get("content")).trim());
					}
				}
				Matcher title = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
				result[0] = meta.containsKey("og:title") ? meta.get("og:title") : title.find() ? unescape(title.group(1)).replaceAll("\\s+", " ").trim() : null;
				result[1] = meta.containsKey("og:description") ? meta.get("og:description") : meta.get("description");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// no page: the look-up goes on with what the URL tells
		}
		return result;
	}

	/***** SIGN-UP PAGE *****/

	private void signUp(Call call) throws IOException {
		if (call.mMethod.equals("GET")) {
			send(call.mExchange, 200, "text/html; charset=utf-8", signUpForm(null, "").getBytes(StandardCharsets.UTF_8));
			return;
		}
		call.expect("POST");
		String email = call.mForm.get("Signup_email");
		String password = call.mForm.get("Signup_password");
		email = email == null ? "" : email.trim();
		String error = null;
		Token token = null;
		User user = null;
		synchronized (this) {
			if (!email.matches("[^@\\s]+@[^@\\s]+")) {
				error = "Please enter a valid e-mail address.";
			} else if (password == null || password.length() == 0) {
				error = "Please choose a password.";
			} else if (user(email) != null) {
				error = "An account already exists for this e-mail address.";
			} else {
				user = new User();
				user.mId = mNextUserId++;
				user.mUsername = email;
				user.mPassword = password;
				user.mEmail = email;
				mUsers.add(user);
				String local = email.substring(0, email.indexOf('@'));
				String host = local.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
				host = host.length() == 0 ? "blog" : host;
				String hostname = host + ".localhost";
				for (int i = 2; blog(hostname) != null; i++) {
					hostname = host + "-" + i + ".localhost";
				}
				Blog blog = new Blog();
				blog.mId = mNextBlogId++;
				blog.mUserId = user.mId;
				blog.mName = local + "'s blog";
				blog.mHostname = hostname;
				blog.mLanguage = "en";
				blog.mDescription = "";
				blog.mCreationDate = new Date();
				blog.mUpdateDate = blog.mCreationDate;
				mBlogs.add(blog);
				token = issue(user);
			}
		}
		if (error != null) {
			send(call.mExchange, 400, "text/html; charset=utf-8", signUpForm(error, email).getBytes(StandardCharsets.UTF_8));
		} else {
			// The app reads document.documentElement.textContent, which must start with key=
			String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>key=" + token.mKey
					+ "&amp;secret=" + token.mSecret + "&amp;id=" + user.mId + "</body></html>";
			send(call.mExchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String signUpForm(String error, String email) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>Sign up</title></head>\n<body>\n<h1>Create your blog</h1>\n"
				+ (error != null ? "<p class=\"error\">" + escape(error) + "</p>\n" : "")
				+ "<form method=\"post\" action=\"/signup\">\n"
				+ "<p><label for=\"Signup_email\">E-mail</label><br><input type=\"email\" id=\"Signup_email\" name=\"Signup_email\" value=\"" + escape(email) + "\"></p>\n"
				+ "<p><label for=\"Signup_password\">Password</label><br><input type=\"password\" id=\"Signup_password\" name=\"Signup_password\"></p>\n"
				+ "<p><button type=\"submit\">Sign up</button></p>\n</form>\n</body></html>\n";
	}

	/***** PUSH MANAGER (/notifications/...) *****/

	private void notifications(Call call) throws IOException {
		if (call.is("register") || call.is("unregister")) {
			call.expect("POST");
			Object message = parse(String.valueOf(call.mForm.get("jsonMessage")));
			if (!(message instanceof Map)) {
				throw new Failure(400, "jsonMessage expected");
			}
			Map<?, ?> json = (Map<?, ?>) message;
			String macAddress = (String) json.get("macAddr");
			String bundleName = (String) json.get("applicationBundleName");
			if (macAddress == null || bundleName == null) {
				throw new Failure(400, "macAddr and applicationBundleName expected");
			}
			synchronized (this) {
				Device device = null;
				for (Device candidate : mDevices) {
					if (candidate.mMacAddress.equals(macAddress) && candidate.mApplicationBundleName.equals(bundleName)) {
						device = candidate;
					}
				}
				if (call.is("unregister")) {
					if (device == null) {
						throw new Failure(404, "Not registered");
					}
					mDevices.remove(device);
				} else {
					if (json.get("token") == null) {
						throw new Failure(400, "token expected");
					}
					if (device == null) {
						device = new Device();
						mDevices.add(device);
					}
					device.mMacAddress = macAddress;
					device.mApplicationBundleName = bundleName;
					device.mApplicationUdid = (String) json.get("appUdid");
					device.mRegistrationId = (String) json.get("token");
					device.mMessage = json;
				}
			}
			sendJson(call.mExchange, 200, map());
		} else if (call.is("getRegisteredApps")) {
			call.expect("GET");
			String macAddress = call.mQuery.get("macAddr");
			if (macAddress == null) {
				throw new Failure(400, "macAddr expected");
			}
			// The push manager reads a bare JSON array of the device's registered bundle names
			List<String> applications = new ArrayList<String>();
			synchronized (this) {
				for (Device device : mDevices) {
					if (device.mMacAddress.equals(macAddress) && !applications.contains(device.mApplicationBundleName)) {
						applications.add(device.mApplicationBundleName);
					}
				}
			}
			send(call.mExchange, 200, "application/json; charset=utf-8", JSONValue.toJSONString(applications).getBytes(StandardCharsets.UTF_8));
		} else {
			throw new Failure(404, "No such path");
		}
	}

	/***** HELPERS *****/

	private Map<String, Object> blogJson(Blog blog) {
		return map("id_blog", blog.mId,
				"name", blog.mName,
				"hostname", blog.mHostname,
				"lang", blog.mLanguage,
				"description", blog.mDescription,
				"created_at", format(blog.mCreationDate),
				"modified_at", format(blog.mUpdateDate));
	}

	/** The user with this user name or e-mail. */
	private User user(String name) {
		for (User user : mUsers) {
			if (name != null && (user.mUsername.equals(name) || user.mEmail.equalsIgnoreCase(name))) {
				return user;
			}
		}
		return null;
	}

	private Blog blog(String hostname) {
		for (Blog blog : mBlogs) {
			if (blog.mHostname.equalsIgnoreCase(hostname)) {
				return blog;
			}
		}
		return null;
	}

	private static <T> List<T> page(Call call, List<T> list) {
		int offset = call.number("offset", 0);
		int limit = call.number("limit", -1);
		if (offset < 0) {
			throw new Failure(400, "Bad offset");
		}
		int from = Math.min(offset, list.size());
		int to = limit < 0 ? list.size() : Math.min(list.size(), from + limit);
		return list.subList(from, to);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static Object parse(String json) {
		try {
			return new JSONParser().parse(json);
		} catch (ParseException e) {
			return null;
		}
	}

	private static long number(Object value, long fallback) {
		return value instanceof Number ? ((Number) value).longValue() : fallback;
	}

	private static List<String> strings(List<?> values) {
		List<String> strings = new ArrayList<String>();
		if (values != null) {
			for (Object value : values) {
				strings.add(String.valueOf(value));
			}
		}
		return strings;
	}

	private static List<String> split(String list) {
		List<String> values = new ArrayList<String>();
		if (list != null) {
			for (String value : list.split(",")) {
				if (value.trim().length() > 0) {
					values.add(value.trim());
				}
			}
		}
		return values;
	}

	/** Form or query fields; a field without "=" has a null value. */
	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				if (pair.length() > 0) {
					int equals = pair.indexOf('=');
					fields.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? null : decode(pair.substring(equals + 1)));
				}
			}
		}
		return fields;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			return value;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
	}

	private String random(int bytes) {
		byte[] data = new byte[bytes];
		mRandom.nextBytes(data);
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
