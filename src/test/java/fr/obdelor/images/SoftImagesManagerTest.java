/*
 * Tests the process-wide image manager against files served on port 8089. The first test checks
 * that a first get returns the placeholder and later puts the downloaded 300 px wide bitmap into
 * the view. It then checks that a second get for the same URL returns that very bitmap object. The
 * second test copies a served image to a temporary file, loads it through a file: URI, and checks
 * that afterwards the process holds no descriptor on that file. Waits go through AppTestCase's
 * waitFor with a condition.
 */
package fr.obdelor.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lanranor.android.AppTestCase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SoftImagesManagerTest extends AppTestCase {

    /**
     * The /files/ path of the local server on port 8089 serves stored files by their name.
     */
    private static final String URL = "http://localhost:8089/files/alice-portrait.png";

    @Test
    public void remoteImageIsDownloadedOnceThenServedFromTheCache() throws Exception {
        SoftImagesManager images = SoftImagesManager.getInstance();
        // The manager is a process-wide singleton that outlives earlier tests' images.
        images.clear();
        Bitmap placeholder = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        // As the menu binds the blog avatar: the placeholder first, the image once downloaded.
        final ImageView avatar = new ImageView(RuntimeEnvironment.getApplication());
        avatar.setImageBitmap(images.get(avatar, URL, placeholder));
        assertSame(placeholder, bitmap(avatar));
        // The download finishes on its own time, so the test waits until the view no longer shows
        // the placeholder instead of asserting at once.
        waitFor("avatar", () -> bitmap(avatar) != placeholder);
        // 300 is the expected width of the downloaded image, which tells it apart from the 10x10
        // placeholder.
        assertEquals(300, bitmap(avatar).getWidth());

        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        // assertSame requires the very same Bitmap instance, so the second view must be served
        // from the cache, not from a new download.
        assertSame(bitmap(avatar), images.get(again, URL, placeholder));
    }

    @Test
    public void aDownloadLeavesNoStreamOpen() throws Exception {
        final File file = File.createTempFile("portrait", ".png");
        file.deleteOnExit();
        // Copies the served image to a temporary file so the manager reads it from disk and the
        // test can look for the process's descriptors on that path.
        try (InputStream in = new java.net.URL(URL).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(SoftImagesManager.getInstance().get(view, file.toURI().toString(), null));
        waitFor("image", () -> view.getDrawable() != null);
        // The stream may be closed only after the image is shown, so this waits for the close
        // rather than checking once.
        waitFor("stream closed", () -> !isOpen(file));
    }

    /** Whether this process holds a descriptor on the file. */
    private static boolean isOpen(File file) throws Exception {
        // On Linux, /proc/self/fd holds one symbolic link per open descriptor of this process,
        // pointing at its target.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                // The link target is a resolved path, so it is compared with toRealPath; a temp
                // directory reached through a symlink would otherwise never match.
                if (Files.readSymbolicLink(descriptor.toPath()).equals(file.toPath().toRealPath())) {
                    return true;
                }
            } catch (IOException e) {
                // closed while listed
            }
        }
        return false;
    }

    private static Bitmap bitmap(ImageView view) {
        // The cast holds because setImageBitmap wraps the bitmap in a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
