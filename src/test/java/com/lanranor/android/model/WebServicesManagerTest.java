/*
 * Exercises WebServicesManager against the stub server the way the screens do, through an
 * observer. mRecorder appends one string per success or error callback to mEvents, and the tests
 * either compare that list or poll it with waitFor. signIn stores a session and fetches the user
 * blogs, so each test starts with a current blog. refreshPublished clears mEvents before each
 * refresh and waits for that refresh's success event.
 */
package com.lanranor.android.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.model.objects.Blog;
import com.lanranor.android.model.objects.BlogItem;
import com.lanranor.android.model.objects.Comment;
import com.lanranor.android.model.objects.Stat;

import fr.obdelor.webservices.observers.SimpleWebServiceObserver;
import fr.obdelor.webservices.observers.WebServiceObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules of the web-service layer that the screens rely on, driven through WebServicesManager
 * with an observer as the screens do.
 */
public class WebServicesManagerTest extends AppTestCase {

    /**
     * Events in callback order, as "success request" or "error request,error,status", so one
     * equality check covers both order and count.
     */
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * One observer registered for several requests; the request code in each string tells their
     * events apart.
     */
    private final WebServiceObserver mRecorder = new SimpleWebServiceObserver() {
        @Override
        public void onSuccess(int requestCode) {
            mEvents.add("success " + requestCode);
        }

        @Override
        public void onError(int requestCode, int errorCode, int statusCode) {
            mEvents.add("error " + requestCode + "," + errorCode + "," + statusCode);
        }
    };

    @Test
    public void errorsReachTheObserverOnceWithTheirCode() throws Exception {
        final WebServicesManager manager = signIn();
        manager.addAuthenticationObserver(mRecorder);
        manager.addGetBlogPostObserver(mRecorder);
        manager.addGetUserBlogsObserver(mRecorder);

        // A wrong password makes the server reject the authentication.
        manager.authenticate("alice", "wrong-pass");
        waitFor("authentication", () -> !manager.isAuthenticating());
        idle();
        manager.getBlogPost(manager.getCurrentBlog(), 999, 2);
        // Two events are expected here: the authentication error and the unknown post's error.
        waitFor("unknown post", () -> mEvents.size() == 2);

        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as disconnected, so the next request fails without reaching the
        // server.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        manager.getUserBlogs();
        waitFor("user blogs", () -> !manager.isGettingUserBlogs());
        idle();

        // Each error arrives exactly once, in order. The offline request reports error 0 and
        // status -1 instead of an HTTP status.
        assertEquals(Arrays.asList("error 0,2,401", "error 9,2,404", "error 2,0,-1"), mEvents);
    }

    @Test
    public void aRefreshStoresPublishedPostsAndPagesAndDropsThoseNoLongerListed() throws Exception {
        WebServicesManager manager = signIn();
        DatabaseManager database = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        Blog blog = manager.getCurrentBlog();
        manager.addGetBlogPostsObserver(mRecorder);

        refreshPublished(manager, blog);
        // Compared as sorted sets of identifiers, so row order and duplicates in the database do
        // not matter.
        assertEquals(Arrays.asList(101L, 102L, 103L), identifiers(database.getBlogPosts(blog.getId(), 2, false)));
        assertEquals(Arrays.asList(107L), identifiers(database.getBlogPages(blog.getId(), 2, false)));

        // Moved back to the drafts on the web
        mServer.getItem(102).mStatus = 1;
        refreshPublished(manager, blog);
        // After the status change, the refresh removes post 102 from the local store, while the
        // others stay.
        assertEquals(Arrays.asList(101L, 103L), identifiers(database.getBlogPosts(blog.getId(), 2, false)));
    }

    /**
     * A blog, post and comment whose dates are written in another offset style, a post whose tags
     * are JSON null and origin a plain string, and a day's visits serialized on a device with
     * Arabic digits: parsed and stored without a crash.
     */
    @Test
    public void oddServerValuesAreParsedAndStored() throws Exception {
        WebServicesManager manager = signIn();
        DatabaseManager database = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        Blog blog = new Blog();
        blog.parse(new JSONObject("{\"main_host\": \"odd.localhost\", \"created_at\": \"2014-05-01T10:00:00+02:00\","
                + " \"modified_at\": \"2014-05-02T10:00:00Z\"}"));
        blog.setUserId(manager.getCurrentBlog().getUserId());
        database.addBlog(blog);
        assertEquals("odd.localhost", database.getBlog(blog.getUserId(), "odd.localhost").getHostname());

        BlogItem blogItem = new BlogItem();
        blogItem.parse(new JSONObject("{\"id\": 900, \"title\": \"Odd\", \"tags\": null, \"origin\": \"web\","
                + " \"date\": \"2014-05-01T10:00:00+02:00\"}"));
        blogItem.setBlogId(manager.getCurrentBlog().getId());
        database.addBlogItem(blogItem);
        assertEquals("Odd", database.getBlogItem(blogItem.getId()).getTitle());

        Comment comment = new Comment(new JSONObject("{\"id\": 900, \"text\": \"Odd\","
                + " \"created_at\": \"2014-05-01T10:00:00+02:00\"}"));
        comment.setBlogItemId(blogItem.getId());
        // Writing the comment to a parcel checks that its odd date serializes without throwing;
        // the parcel is then recycled.
        Parcel parcel = Parcel.obtain();
        comment.writeToParcel(parcel, 0);
        parcel.recycle();
        database.addComment(comment);
        assertEquals("Odd", database.getBlogItemComment(blogItem.getId(), 900).getText());

        Locale locale = Locale.getDefault();
        // A default locale with Arabic digits; the serialized date must still come out in the form
        // it was parsed from.
        Locale.setDefault(Locale.forLanguageTag("ar-u-nu-arab"));
        try {
            Stat stat = new Stat();
            stat.parse(new JSONObject("{\"date\": \"2014-05-01\"}"));
            assertEquals("2014-05-01", stat.serialize().get("date"));
        } finally {
            // Restored in finally so later tests keep the original default locale.
            Locale.setDefault(locale);
        }
    }

    /** Signs alice in as a stored session and gets her blogs, as the start does. */
    private WebServicesManager signIn() throws Exception {
        storeSession("alice");
        final WebServicesManager manager = WebServicesManager.getInstance(RuntimeEnvironment.getApplication());
        manager.getUserBlogs();
        waitFor("user blogs", () -> !manager.isGettingUserBlogs());
        idle();
        assertEquals("alice.localhost", manager.getCurrentBlog().getHostname());
        return manager;
    }

    private void refreshPublished(WebServicesManager manager, Blog blog) throws Exception {
        mEvents.clear();
        manager.getBlogPosts(blog, 2, 20, 0, true);
        // Waits for the success event with request code 8, which the refresh reports.
        waitFor("posts", () -> mEvents.contains("success 8"));
    }

    private static List<Long> identifiers(List<BlogItem> blogItems) {
        TreeSet<Long> identifiers = new TreeSet<Long>();
        for (BlogItem blogItem : blogItems) {
            identifiers.add(blogItem.getIdentifier());
        }
        return new ArrayList<Long>(identifiers);
    }
}
