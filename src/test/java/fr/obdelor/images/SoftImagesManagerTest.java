package fr.obdelor.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lanranor.android.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SoftImagesManagerTest extends AppTestCase {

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
        waitFor("avatar", () -> bitmap(avatar) != placeholder);
        assertEquals(300, bitmap(avatar).getWidth());

        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        assertSame(bitmap(avatar), images.get(again, URL, placeholder));
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
