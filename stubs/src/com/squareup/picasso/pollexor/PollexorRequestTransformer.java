/*
 * Stand-in for com.squareup.picasso.pollexor.PollexorRequestTransformer (picasso-pollexor 2.5.2),
 * which no registry here serves for Picasso 2.5.2. A resized request for an http(s) image is sent
 * through the Thumbor server built by pollexor, which does the resizing; other requests pass
 * unchanged.
 */
package com.squareup.picasso.pollexor;

import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.pollexor.Thumbor;

public class PollexorRequestTransformer implements Picasso.RequestTransformer {

    private final Thumbor mThumbor;

    public PollexorRequestTransformer(Thumbor thumbor) {
        mThumbor = thumbor;
    }

    @Override
    public Request transformRequest(Request request) {
        Uri uri = request.uri;
        if (uri == null || !request.hasSize()) {
            return request;
        }
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return request;
        }
        String url = mThumbor.buildImage(uri.toString())
                .resize(request.targetWidth, request.targetHeight)
                .toUrl();
        return request.buildUpon().setUri(Uri.parse(url)).clearResize().build();
    }
}
