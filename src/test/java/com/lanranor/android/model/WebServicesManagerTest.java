package com.lanranor.android.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanranor.android.AppTestCase;
import com.lanranor.android.model.objects.Blog;
import com.lanranor.android.model.objects.BlogItem;

import fr.obdelor.webservices.observers.SimpleWebServiceObserver;
import fr.obdelor.webservices.observers.WebServiceObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules of the web-service layer that the screens rely on, driven through WebServicesManager
 * with an observer as the screens do.
 */
public class WebServicesManagerTest extends AppTestCase {

    private final List<String> mEvents = new ArrayList<String>();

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

        manager.authenticate("alice", "wrong-pass");
        waitFor("authentication", () -> !manager.isAuthenticating());
        idle();
        manager.getBlogPost(manager.getCurrentBlog(), 999, 2);
        waitFor("unknown post", () -> mEvents.size() == 2);

        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        manager.getUserBlogs();
        waitFor("user blogs", () -> !manager.isGettingUserBlogs());
        idle();

        assertEquals(Arrays.asList("error 0,2,401", "error 9,2,404", "error 2,0,-1"), mEvents);
    }

    @Test
    public void aRefreshStoresPublishedPostsAndPagesAndDropsThoseNoLongerListed() throws Exception {
        WebServicesManager manager = signIn();
        DatabaseManager database = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        Blog blog = manager.getCurrentBlog();
        manager.addGetBlogPostsObserver(mRecorder);

        refreshPublished(manager, blog);
        assertEquals(Arrays.asList(101L, 102L, 103L), identifiers(database.getBlogPosts(blog.getId(), 2, false)));
        assertEquals(Arrays.asList(107L), identifiers(database.getBlogPages(blog.getId(), 2, false)));

        // Moved back to the drafts on the web
        mServer.getItem(102).mStatus = 1;
        refreshPublished(manager, blog);
        assertEquals(Arrays.asList(101L, 103L), identifiers(database.getBlogPosts(blog.getId(), 2, false)));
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
