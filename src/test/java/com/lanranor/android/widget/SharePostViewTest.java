/*
 * Checks under Robolectric that tapping the share view's network icons flips each icon's selected
 * state, recolours it and reports every tap to the listener. The test taps Facebook, Twitter, mail
 * and then Twitter again. That leaves Facebook and mail selected and Twitter unselected, so a
 * second tap is expected to undo the first.
 */
package com.lanranor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import com.lanranor.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePostViewTest {

    @Test
    public void tappingANetworkTogglesAndTintsItAndTellsTheListener() {
        SharePostView share = new SharePostView(RuntimeEnvironment.getApplication());
        final List<String> shares = new ArrayList<>();
        share.setListener(new SharePostView.OnShareListener() {
            @Override
            public void onShare(int viewId, boolean selected) {
                // Each callback is recorded as "id=selected", so both the order and the value of
                // every call can be checked against one list.
                shares.add(viewId + "=" + selected);
            }
        });
        ImageView facebook = (ImageView) share.findViewById(R.id.share_fb);
        ImageView twitter = (ImageView) share.findViewById(R.id.share_twitter);
        ImageView mail = (ImageView) share.findViewById(R.id.share_mail);
        int gray5 = RuntimeEnvironment.getApplication().getResources().getColor(R.color.gray5);
        // An unselected icon is expected to carry this gray5 SRC_ATOP filter, the same colour the
        // initial tint check reads.
        PorterDuffColorFilter gray = new PorterDuffColorFilter(gray5, PorterDuff.Mode.SRC_ATOP);
        // A selected icon is expected to carry a filter with colour 0, not to have its filter
        // removed, so the assertion compares against this object rather than null.
        PorterDuffColorFilter none = new PorterDuffColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        // Unselected at first, so gray as after a second tap.
        assertEquals(gray5, facebook.getImageTintList().getDefaultColor());

        facebook.performClick();
        twitter.performClick();
        mail.performClick();
        // This second tap on Twitter is the one that should clear its selection and produce the
        // last "=false" entry.
        twitter.performClick();

        assertTrue(facebook.isSelected());
        assertEquals(none, facebook.getColorFilter());
        assertFalse(twitter.isSelected());
        assertEquals(gray, twitter.getColorFilter());
        assertTrue(mail.isSelected());
        // One callback per tap, in tap order: three selections, then Twitter's deselection.
        assertEquals(List.of(R.id.share_fb + "=true", R.id.share_twitter + "=true", R.id.share_mail + "=true",
                R.id.share_twitter + "=false"), shares);
    }
}
