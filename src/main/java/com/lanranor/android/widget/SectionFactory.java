/*
 * Builds and binds Android views for blog item sections, choosing the layout from each section's
 * class string. createSection inflates a plain list of views for one section. getItemViewType
 * turns the class into a number from 1 to 10, and getSectionView uses that number to inflate or
 * recycle a list row and bind it through a holder stored in the row's tag. updateSectionView later
 * reloads the row's image at screen size through the same holder, and editSectionView hands a copy
 * of a section to an edit activity. All holders share a reorder mode that shows a drag icon, dims
 * images and disables buttons.
 */
package com.lanranor.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.UIUtils;
import com.lanranor.android.activities.EditActivity;
import com.lanranor.android.activities.EditMapSectionActivity;
import com.lanranor.android.fragments.EditBlogItemFragment;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.android.model.objects.HTMLSection;
import com.lanranor.android.model.objects.Image;
import com.lanranor.android.model.objects.LinkSection;
import com.lanranor.android.model.objects.MapSection;
import com.lanranor.android.model.objects.QuoteSection;
import com.lanranor.android.model.objects.Section;
import com.lanranor.android.model.objects.TextSection;
import com.lanranor.android.model.objects.VideoSection;

import java.util.ArrayList;

public class SectionFactory {
    /**
     * Returns the views that show one section, in display order; for "text" and "html" an optional
     * image view comes before the text view. Each branch casts the section to the subclass its
     * class string names, so getSectionClass must agree with the object's real type or a
     * ClassCastException follows. A class with no branch, such as "file" or "audio", yields an
     * empty list. Views are inflated with no parent, so the root element's layout_ attributes in
     * XML are not applied; the caller's container decides their layout.
     */
    public static ArrayList<View> createSection(final Context context, Section section, LayoutInflater inflater) {

        ArrayList<View> result = new ArrayList<View>();

        String sClass = section.getSectionClass();

        // The class must not be null here, unlike getItemViewType, which maps null to 10.
        if (sClass.equals("map")) {
            ImageView imageView = (ImageView) inflater.inflate(R.layout.section_map, null);
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(imageView, image);
            }
            // Map and images sections add their image view even when there is no image, leaving
            // the layout's own default content.
            result.add(imageView);
        }
        else if (sClass.equals("link")) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.section_link, null);
            String sText = ((LinkSection)section).getLink();
            // Each link field is set only when it is non-empty; otherwise its TextView keeps
            // whatever text the layout defines.
            if (sText != null && sText.length() > 0) {
                TextView textView = (TextView) view.findViewById(R.id.text_url);
                textView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                textView.setText(sText);
            }
            sText = ((LinkSection)section).getText();
            if (sText != null && sText.length() > 0) {
                TextView textView = (TextView) view.findViewById(R.id.text);
                textView.setText(sText);
            }
            sText = ((LinkSection)section).getSnippetTitle();
            if (sText != null && sText.length() > 0) {
                TextView textView = (TextView) view.findViewById(R.id.snippet_title);
                textView.setText(sText);
            }
            Image image = section.getFirstImage();
            if (image != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                // The image view is made visible only when an image exists, so without one it
                // keeps the visibility given in the layout.
                imageView.setVisibility(View.VISIBLE);
                Image.setImage(imageView, image);
            }
            sText = ((LinkSection)section).getSnippet();
            if (sText != null && sText.length() > 0) {
                TextView textView = (TextView) view.findViewById(R.id.snippet);
                textView.setText(sText);
            }
            result.add(view);
        }
        else if (sClass.equals("text")) {
            Image image = section.getFirstImage();
            if (image != null) {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.section_images, null);
                Image.setImage(imageView, image);
                result.add(imageView);
            }
            TextView textView = (TextView) inflater.inflate(R.layout.section_text, null);
            textView.setText(((TextSection)section).getHtmlSpannedText());
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
            result.add(textView);
        }
        else if (sClass.equals("html")) {
            Image image = section.getFirstImage();
            if (image != null) {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.section_images, null);
                Image.setImage(imageView, image);
                result.add(imageView);
            }
            TextView textView = (TextView) inflater.inflate(R.layout.section_text, null);
            textView.setText(Html.fromHtml(((HTMLSection) section).getText()));
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
            result.add(textView);
        }
        else if (sClass.equals("quote")) {
            TextView view = (TextView) inflater.inflate(R.layout.section_quote, null);
            StringBuilder sb = new StringBuilder();
            String sText = ((QuoteSection)section).getText();
            if (sText != null && sText.length() > 0) {
                // The quote text is wrapped in italics, and the author follows after a line break
                // only when text came first. For example, text "Hi" and author "Ann" give
                // "<i>Hi</i><br>Ann", while an author alone gives just "Ann".
                sb.append("<i>"+sText+"</i>");
            }
            sText = ((QuoteSection)section).getAuthor();
            if (sText != null && sText.length() > 0) {
                if (sb.length()>0)
                    sb.append("<br>");
                sb.append(sText);
            }
            // Html.fromHtml turns the markup into styled spans, and the SPANNABLE buffer type
            // keeps those spans on the TextView.
            view.setText(Html.fromHtml(sb.toString()), TextView.BufferType.SPANNABLE);
            result.add(view);
        }
        else if (sClass.equals("video")) {
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.section_video, null);
            Image image = section.getFirstImage();
            if (image != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                Image.setImage(imageView, image);
            }
            Button button = (Button) view.findViewById(R.id.play_button);
            // The listener reads the section back from the button's tag, which is set just below,
            // rather than capturing the section parameter.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoSection section = (VideoSection) v.getTag();
                    String sUrl = section.getUrl();
                    // The URL in the "src" query parameter (a player's address) is opened, else
                    // the URL itself.
                    String sVideoUrl = Uri.parse(sUrl).getQueryParameter("src");
                    if (sVideoUrl == null) {
                        sVideoUrl = sUrl;
                    }
                    if (sVideoUrl != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(sVideoUrl));
                        // startActivity runs only when some installed activity resolves the
                        // intent, so a URL that no app can handle is ignored instead of raising
                        // ActivityNotFoundException.
                        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                            context.startActivity(intent);
                        }
                    }
                }
            });
            button.setTag(section);
            result.add(view);
        }
        else if (sClass.equals("images")) {
            ImageView imageView = (ImageView) inflater.inflate(R.layout.section_images, null);
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(imageView, image);
            }
            result.add(imageView);
        }

        return result;
    }

    /**
     * Maps a section class to the list view type. Known classes give 1 ("map") through 9. Null and
     * any other class give 10, which getSectionView renders through its final branch as an unknown
     * section.
     */
    public static int getItemViewType(String sSectionClass) {
        int type = 10;
        if (sSectionClass != null) {
            if (sSectionClass.equals("map")) {
                type = 1;
            }
            else if (sSectionClass.equals("file")) {
                type = 2;
            }
            else if (sSectionClass.equals("html")) {
                type = 3;
            }
            else if (sSectionClass.equals("link")) {
                type = 4;
            }
            else if (sSectionClass.equals("text")) {
                type = 5;
            }
            else if (sSectionClass.equals("audio")) {
                type = 6;
            }
            else if (sSectionClass.equals("quote")) {
                type = 7;
            }
            else if (sSectionClass.equals("video")) {
                type = 8;
            }
            else if (sSectionClass.equals("images")) {
                type = 9;
            }
        }
        return type;
    }

    /**
     * Binds one list row of the given view type, reusing convertView when the list passes one
     * back. A new row gets a new holder stored as its tag; a recycled row gets its holder back
     * through fromTag, which also reapplies isReorderable. A recycled convertView must therefore
     * have been built here for the same viewType, or the cast of its tag fails. Only types 5 and 8
     * hand the fragment to their holders.
     */
    public static View getSectionView(EditBlogItemFragment fragment, Context context, int viewType, int position, View convertView, ViewGroup viewGroup, Section section, LayoutInflater inflater, boolean isReorderable, boolean fling) {
        if (viewType == 1) {
            MapSectionViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_map_list_item, null);
                viewHolder = new MapSectionViewHolder(convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                // Reused rows are rebound in full below, because their views still show the
                // previous item's content.
                viewHolder = (MapSectionViewHolder) MapSectionViewHolder.fromTag(convertView, isReorderable);
            }
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(viewHolder.image, image);
            }
            else {
                // With no image, the default background is set so that a recycled row does not
                // keep the previous item's picture.
                viewHolder.image.setImageResource(R.drawable.default_image_background);
            }
            // The row position is stored on the image view, and the holders read it back in their
            // click handlers to tell the fragment which section was touched. It must be set on
            // every bind because rows move between positions.
            viewHolder.image.setTag(Integer.valueOf(position));
        }
        else if (viewType == 2) {
            // File, HTML, audio and unknown rows bind no section data; only the reorder state is
            // applied through their holders.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_file_list_item, null);
                FileSectionViewHolder viewHolder = new FileSectionViewHolder(convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                FileSectionViewHolder viewHolder = (FileSectionViewHolder) FileSectionViewHolder.fromTag(convertView, isReorderable);
            }
        }
        else if (viewType == 3) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_html_list_item, null);
                HTMLSectionViewHolder viewHolder = new HTMLSectionViewHolder(convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                HTMLSectionViewHolder viewHolder = (HTMLSectionViewHolder) HTMLSectionViewHolder.fromTag(convertView, isReorderable);
            }
        }
        else if (viewType == 4) {
            LinkSectionViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_link_list_item, null);
                viewHolder = new LinkSectionViewHolder(convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (LinkSectionViewHolder) LinkSectionViewHolder.fromTag(convertView, isReorderable);
            }
            // Each link field shows its view when non-empty and sets it to GONE otherwise. The
            // explicit GONE matters because a recycled row may still be showing a field from
            // another item.
            String sText = ((LinkSection)section).getLink();
            if (sText != null && sText.length() > 0) {
                viewHolder.link.setVisibility(View.VISIBLE);
                viewHolder.link.setText(sText);
            }
            else {
                viewHolder.link.setVisibility(View.GONE);
            }
            sText = ((LinkSection)section).getText();
            if (sText != null && sText.length() > 0) {
                viewHolder.text.setVisibility(View.VISIBLE);
                viewHolder.text.setText(sText);
            }
            else {
                viewHolder.text.setVisibility(View.GONE);
            }
            sText = ((LinkSection)section).getSnippetTitle();
            if (sText != null && sText.length() > 0) {
                viewHolder.snippetTitle.setVisibility(View.VISIBLE);
                viewHolder.snippetTitle.setText(sText);
            }
            else {
                viewHolder.snippetTitle.setVisibility(View.GONE);
            }
            Image image = section.getFirstImage();
            if (image != null) {
                viewHolder.image.setVisibility(View.VISIBLE);
                Image.setImage(viewHolder.image, image);
            }
            else {
                // GONE rather than leaving the old bitmap in place, so a link without an image
                // takes no space.
                viewHolder.image.setVisibility(View.GONE);
            }
            viewHolder.image.setTag(Integer.valueOf(position));
            sText = ((LinkSection)section).getSnippet();
            if (sText != null && sText.length() > 0) {
                viewHolder.snippet.setVisibility(View.VISIBLE);
                viewHolder.snippet.setText(sText);
            }
            else {
                viewHolder.snippet.setVisibility(View.GONE);
            }
        }
        else if (viewType == 5) {
            TextSectionViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_text_list_item, null);
                viewHolder = new TextSectionViewHolder(fragment, convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (TextSectionViewHolder) TextSectionViewHolder.fromTag(convertView, isReorderable);
            }
            Image image = section.getFirstImage();
            if (image != null) {
                viewHolder.image.setVisibility(View.VISIBLE);
                Image.setImage(viewHolder.image, image);
            }
            else {
                viewHolder.image.setVisibility(View.GONE);
            }
            viewHolder.image.setTag(Integer.valueOf(position));
            if (((TextSection) section).getText() != null) {
                Html.fromHtml("<font face=\"Courrier\" color=\""+(isReorderable ? "#806E6E" : "#6E6E6E")+"\">"+((TextSection)section).getText()+"</font>");
            }
            else {
                Html.fromHtml("<font face=\"Courrier\" color=\""+(isReorderable ? "#806E6E" : "#6E6E6E")+"\"></font>");
            }
            // The displayed text comes from the section's own spanned form of its HTML text.
            viewHolder.text.setText(((TextSection) section).getHtmlSpannedText());
        }
        else if (viewType == 6) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_music_list_item, null);
                MusicSectionViewHolder viewHolder = new MusicSectionViewHolder(convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                MusicSectionViewHolder viewHolder = (MusicSectionViewHolder) MusicSectionViewHolder.fromTag(convertView, isReorderable);
            }
        }
        else if (viewType == 7) {
            QuoteSectionViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_quote_list_item, null);
                viewHolder = new QuoteSectionViewHolder(convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (QuoteSectionViewHolder) QuoteSectionViewHolder.fromTag(convertView, isReorderable);
            }
            // Same markup as the quote branch of createSection, except that the author is set in
            // bold: text "Hi" and author "Ann" give "<i>Hi</i><br><b>Ann</b>".
            StringBuilder sb = new StringBuilder();
            String sText = ((QuoteSection)section).getText();
            if (sText != null && sText.length() > 0) {
                sb.append("<i>"+sText+"</i>");
            }
            sText = ((QuoteSection)section).getAuthor();
            if (sText != null && sText.length() > 0) {
                if (sb.length()>0)
                    sb.append("<br>");
                sb.append("<b>"+sText+"</b>");
            }
            viewHolder.text.setText(Html.fromHtml(sb.toString()), TextView.BufferType.SPANNABLE);
        }
        else if (viewType == 8) {
            VideoSectionViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_video_list_item, null);
                viewHolder = new VideoSectionViewHolder(fragment, convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (VideoSectionViewHolder) VideoSectionViewHolder.fromTag(convertView, isReorderable);
            }
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(viewHolder.image, image);
            }
            else {
                viewHolder.image.setImageResource(R.drawable.default_image_background);
            }
            viewHolder.image.setTag(Integer.valueOf(position));
            // The play button carries the section so that VideoSectionViewHolder.onClick can read
            // its URL, while the image keeps the position.
            viewHolder.button.setTag(section);
        }
        else if (viewType == 9) {
            ImagesSectionViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_images_list_item, null);
                viewHolder = new ImagesSectionViewHolder(convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ImagesSectionViewHolder) ImagesSectionViewHolder.fromTag(convertView, isReorderable);
            }
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(viewHolder.image, image);
            }
            else {
                viewHolder.image.setImageResource(R.drawable.default_image_background);
            }
            viewHolder.image.setTag(Integer.valueOf(position));
        }
        else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.section_unknown_list_item, null);
                UnknownSectionViewHolder viewHolder = new UnknownSectionViewHolder(convertView, isReorderable);
                convertView.setTag(viewHolder);
            }
            else {
                UnknownSectionViewHolder viewHolder = (UnknownSectionViewHolder) UnknownSectionViewHolder.fromTag(convertView, isReorderable);
            }
        }
        return convertView;
    }

    /**
     * Reloads a bound row's image at display size: the width is the screen width and the height
     * three quarters of it, using integer division. For example, a width of 1080 gives 1080 by
     * 810, and 1081 gives 1081 by 810. Only types 1, 4, 5, 8 and 9 have an image; other types, and
     * sections without an image, leave the row unchanged. The view's tag must be the holder that
     * getSectionView created for the same viewType.
     */
    public static void updateSectionView(Activity activity, int viewType, int position, View view, Section section) {
        Point pt = UIUtils.getDisplaySize(activity);
        int iWindthScreen = pt.x;
        if (viewType == 1) {
            MapSectionViewHolder viewHolder = (MapSectionViewHolder) view.getTag();
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(viewHolder.image, image, iWindthScreen, iWindthScreen*3/4);
            }
        }
        else if (viewType == 4) {
            LinkSectionViewHolder viewHolder = (LinkSectionViewHolder) view.getTag();
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(viewHolder.image, image, iWindthScreen, iWindthScreen*3/4);
            }
        }
        else if (viewType == 5) {
            TextSectionViewHolder viewHolder = (TextSectionViewHolder) view.getTag();
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(viewHolder.image, image, iWindthScreen, iWindthScreen*3/4);
            }
        }
        else if (viewType == 8) {
            VideoSectionViewHolder viewHolder = (VideoSectionViewHolder) view.getTag();
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(viewHolder.image, image, iWindthScreen, iWindthScreen*3/4);
            }
        }
        else if (viewType == 9) {
            ImagesSectionViewHolder viewHolder = (ImagesSectionViewHolder) view.getTag();
            Image image = section.getFirstImage();
            if (image != null) {
                Image.setImage(viewHolder.image, image, iWindthScreen, iWindthScreen*3/4);
            }
        }
    }

    /**
     * Opens an editor for a clone of the section. The clone has its blog item id set to -1 and is
     * stored as the editing section in the WebServicesManager singleton; the intent itself carries
     * only the position. Map sections open EditMapSectionActivity and all other sections open
     * EditActivity. The result comes back to the fragment's onActivityResult with request code 4.
     * If cloning throws CloneNotSupportedException, the exception is dropped and no activity
     * starts.
     */
    public static void editSectionView(Fragment fragment, int position, Section section) {
        try {
            Section editingSection = (Section) section.clone();
            editingSection.setBlogItemId(-1L);
            WebServicesManager.getInstance(fragment.getActivity()).setEditingSection(editingSection);
            Intent intent = null;
            if (editingSection instanceof MapSection) {
                intent = new Intent(fragment.getActivity(), EditMapSectionActivity.class);
            }
            else {
                intent = new Intent(fragment.getActivity(), EditActivity.class);
            }
            intent.putExtra("com.lanranor.android.extra.section.position", position);
            fragment.startActivityForResult(intent, 4);
        } catch (CloneNotSupportedException e) {
        }
    }

    /**
     * Base holder for list rows. Its constructor finds the drag icon, then lets the subclass find
     * its own views, then applies the reorder state. That order matters: the subclass setReorder
     * overrides use the image and button that setViews assigns. Because setViews runs inside this
     * constructor, before any subclass constructor body, subclass fields it assigns must have no
     * initializers, or they would be reset afterward. Fields set after super, such as mFragment,
     * are still null while setViews and setReorder first run.
     */
    public static abstract class ReorderableSectionViewHolder {
        public ImageView icon;

        public ReorderableSectionViewHolder(View convertView, boolean isReorderable) {
            icon = (ImageView) convertView.findViewById(R.id.icon);
            setViews(convertView);
            setReorder(isReorderable);
        }

        protected abstract void setViews(View convertView);

        /**
         * In reorder mode the drag icon is shown; otherwise it is set to GONE so it takes no space
         * in the row.
         */
        protected void setReorder(boolean isReorderable) {
            if (!isReorderable) {
                icon.setVisibility(View.GONE);
            }
            else {
                icon.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Returns the holder stored in a recycled row's tag and reapplies isReorderable, since the
         * mode may have changed after the row was built. getSectionView casts the result to the
         * subclass it expects for the view type.
         */
        public static ReorderableSectionViewHolder fromTag(View convertView, boolean isReorderable) {
            ReorderableSectionViewHolder holder = (ReorderableSectionViewHolder) convertView.getTag();
            holder.setReorder(isReorderable);
            return holder;
        }
    }

    private static class MapSectionViewHolder extends ReorderableSectionViewHolder {
        public ImageView image;

        public MapSectionViewHolder(View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
        }

        @Override
        protected void setViews(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.image);
        }

        @SuppressLint("NewApi")
        @Override
        protected void setReorder(boolean isReorderable) {
            super.setReorder(isReorderable);
            // Dims the image to half opacity in reorder mode. API levels above 10 use
            // View.setAlpha with a float from 0 to 1. Older levels use ImageView.setAlpha with an
            // int from 0 to 255, where 128 is about half.
            if (Build.VERSION.SDK_INT>10) {
                image.setAlpha(isReorderable ? 0.5f : 1.0f);
            }
            else {
                image.setAlpha(isReorderable ? 128 : 255);
            }
        }
    }

    private static class FileSectionViewHolder extends ReorderableSectionViewHolder {
        public FileSectionViewHolder(View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
        }

        @Override
        protected void setViews(View convertView) {
        }

    }

    private static class HTMLSectionViewHolder extends ReorderableSectionViewHolder {
        public HTMLSectionViewHolder(View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
        }

        @Override
        protected void setViews(View convertView) {
        }
    }

    private static class LinkSectionViewHolder extends ReorderableSectionViewHolder {
        public TextView link;
        public TextView text;
        public TextView snippet;
        public TextView snippetTitle;
        public ImageView image;

        public LinkSectionViewHolder(View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
        }

        @Override
        protected void setViews(View convertView) {
            text = (TextView) convertView.findViewById(R.id.text);
            link = (TextView) convertView.findViewById(R.id.text_url);
            link.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            snippet = (TextView) convertView.findViewById(R.id.snippet);
            snippetTitle = (TextView) convertView.findViewById(R.id.snippet_title);
            image = (ImageView) convertView.findViewById(R.id.image);
        }

        @SuppressLint("NewApi")
        @Override
        protected void setReorder(boolean isReorderable) {
            super.setReorder(isReorderable);
            // Same half-opacity dimming as the map holder, split by API level in the same way.
            if (Build.VERSION.SDK_INT>10) {
                image.setAlpha(isReorderable ? 0.5f : 1.0f);
            }
            else {
                image.setAlpha(isReorderable ? 128 : 255);
            }
        }
    }

    /**
     * Holder for text rows. Its button is the touch target: a click calls onEditSection and a long
     * click calls onLongClickSection on the fragment, each with the row position.
     */
    private static class TextSectionViewHolder extends ReorderableSectionViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView text;
        public ImageView image;
        public Button button;
        private EditBlogItemFragment mFragment;

        public TextSectionViewHolder(EditBlogItemFragment fragment, View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
            mFragment = fragment;
        }

        @Override
        protected void setViews(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.image);
            text = (TextView) convertView.findViewById(R.id.text);
            // The text view is made neither clickable nor focusable so that it does not consume
            // the touches or take the focus meant for the button.
            text.setClickable(false);
            text.setFocusable(false);
            // Top padding is set to zero while the other sides keep their layout values.
            text.setPadding(text.getPaddingLeft(), 0, text.getPaddingRight(), text.getPaddingBottom());
            button = (Button) convertView.findViewById(R.id.button);
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read from the image's tag, because getSectionView stores the row
            // position only on the image.
            int position = (Integer)image.getTag();
            mFragment.onEditSection(position);
        }

        @Override
        public boolean onLongClick(View v) {
            int position = (Integer)image.getTag();
            return mFragment.onLongClickSection(position);
        }

        @SuppressLint("NewApi")
        @Override
        protected void setReorder(boolean isReorderable) {
            super.setReorder(isReorderable);
            // In reorder mode the button is disabled, not clickable and not focusable, so taps do
            // not open the editor while rows are being rearranged.
            button.setEnabled(!isReorderable);
            button.setClickable(!isReorderable);
            button.setFocusable(!isReorderable);
            // Same half-opacity dimming as the other image holders.
            if (Build.VERSION.SDK_INT>10) {
                image.setAlpha(isReorderable ? 0.5f : 1.0f);
            }
            else {
                image.setAlpha(isReorderable ? 128 : 255);
            }
        }
    }

    private static class MusicSectionViewHolder extends ReorderableSectionViewHolder {
        public MusicSectionViewHolder(View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
        }

        @Override
        protected void setViews(View convertView) {
        }
    }

    private static class QuoteSectionViewHolder extends ReorderableSectionViewHolder {
        public TextView text;

        public QuoteSectionViewHolder(View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
        }

        @Override
        protected void setViews(View convertView) {
            text = (TextView) convertView.findViewById(R.id.text);
        }
    }

    /**
     * Holder for video rows. Tapping the image edits the section, the play button opens the video
     * URL, and a long press on either view reports the row position to the fragment.
     */
    private static class VideoSectionViewHolder extends ReorderableSectionViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView image;
        public Button button;
        private EditBlogItemFragment mFragment;

        public VideoSectionViewHolder(EditBlogItemFragment fragment, View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
            mFragment = fragment;
        }

        @Override
        protected void setViews(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.image);
            // Both views share this holder as click and long-click listener; onClick tells them
            // apart by view id.
            image.setOnClickListener(this);
            image.setOnLongClickListener(this);
            button = (Button) convertView.findViewById(R.id.play_button);
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.play_button) {
                // The play button opens the section URL directly, without the "src" parameter
                // lookup that createSection performs. A null or empty URL, or one no activity
                // resolves, does nothing.
                VideoSection section = (VideoSection) v.getTag();
                String sUrl = section.getUrl();
                if (sUrl != null && sUrl.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(sUrl));
                    if (v.getContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                        v.getContext().startActivity(intent);
                    }
                }
            }
            else if (id == R.id.image) {
                // For the image, its own tag is the row position set in getSectionView.
                int position = (Integer)v.getTag();
                mFragment.onEditSection(position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The position always comes from the image's tag, even when the long-pressed view is
            // the button, whose tag is the section instead.
            int position = (Integer)image.getTag();
            return mFragment.onLongClickSection(position);
        }

        @SuppressLint("NewApi")
        @Override
        protected void setReorder(boolean isReorderable) {
            super.setReorder(isReorderable);
            // Reorder mode also stops the image from taking clicks, so neither view opens the
            // editor or the player during a drag.
            image.setClickable(!isReorderable);
            button.setEnabled(!isReorderable);
            button.setClickable(!isReorderable);
            button.setFocusable(!isReorderable);
            if (Build.VERSION.SDK_INT>10) {
                image.setAlpha(isReorderable ? 0.5f : 1.0f);
            }
            else {
                image.setAlpha(isReorderable ? 128 : 255);
            }
        }
    }

    private static class ImagesSectionViewHolder extends ReorderableSectionViewHolder {
        public ImageView image;

        public ImagesSectionViewHolder(View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
        }

        @Override
        protected void setViews(View convertView) {
            image = (ImageView) convertView.findViewById(R.id.image);
        }

        @SuppressLint("NewApi")
        @Override
        protected void setReorder(boolean isReorderable) {
            super.setReorder(isReorderable);
            // Same half-opacity dimming as the other image holders.
            if (Build.VERSION.SDK_INT>10) {
                image.setAlpha(isReorderable ? 0.5f : 1.0f);
            }
            else {
                image.setAlpha(isReorderable ? 128 : 255);
            }
        }
    }

    private static class UnknownSectionViewHolder extends ReorderableSectionViewHolder {
        public UnknownSectionViewHolder(View convertView, boolean isReorderable) {
            super(convertView, isReorderable);
        }

        @Override
        protected void setViews(View convertView) {
        }
    }
}
