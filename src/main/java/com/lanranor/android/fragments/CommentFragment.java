/*
 * Shows one comment passed in through the fragment arguments, together with its list position, and
 * lets the user hide, approve, delete or reply to it. Hide, approve and delete set the comment's
 * state, send the change through the web services manager and store it in the local database. The
 * screen then finishes with RESULT_OK, returning the position and the changed comment. Reply opens
 * an EditTextFragment dialog, and its text comes back through onTextChange, which posts the reply
 * and closes the screen.
 */
package com.lanranor.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanranor.android.R;
import com.lanranor.android.model.objects.Comment;

import java.text.SimpleDateFormat;

public class CommentFragment extends AbstractFragment implements View.OnClickListener, EditTextFragment.EditTextListener
{
    private int mCommentPosition;
    /**
     * Parcelable read from the arguments. onActivityCreated dereferences it, so the arguments must
     * supply it.
     */
    private Comment mComment;
    private TextView mAuthor;
    private TextView mDate;
    private TextView mText;
    private Button mHideButton;
    private Button mReplyButton;
    private Button mDeleteButton;
    private Button mApproveButton;

    /**
     * The default locale applies.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("d/MM/yyyy H:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mCommentPosition = bundle.getInt("com.lanranor.android.extra.comment.position");
            mComment = bundle.getParcelable("com.lanranor.android.extra.comment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.comment_fragment, container, false);

        mAuthor = (TextView) root.findViewById(R.id.author);
        mDate = (TextView) root.findViewById(R.id.date);
        mText = (TextView) root.findViewById(R.id.text);
        mHideButton = (Button) root.findViewById(R.id.hide_button);
        mReplyButton = (Button) root.findViewById(R.id.reply_button);
        mDeleteButton = (Button) root.findViewById(R.id.delete_button);
        mApproveButton = (Button) root.findViewById(R.id.approve_button);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mAuthor.setText(mComment.getAuthor());
        mDate.setText(mDateFormat.format(mComment.getDate()));
        // The comment text is treated as HTML and shown as styled text rather than with its tags.
        mText.setText(Html.fromHtml(mComment.getText()));

        mHideButton.setOnClickListener(this);
        mReplyButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mApproveButton.setOnClickListener(this);

        // State 1 is approved, state 0 is unapproved
        if (mComment.getState() == Comment.STATE_APPROVED) {
            // An approved comment hides only Approve, an unapproved one hides Hide and Reply, and
            // any other state leaves all four buttons visible.
            mApproveButton.setVisibility(View.GONE);

        } else if (mComment.getState() == Comment.STATE_NOT_APPROVED) {
            mHideButton.setVisibility(View.GONE);
            mReplyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view)
    {
        // The default branch serves the approve button, so any other view given this listener
        // would also approve.
        switch (view.getId()) {
            case R.id.hide_button:
                // The state is changed on the comment first, so both the server call and the
                // database update see the new state.
                mComment.setState(Comment.STATE_NOT_APPROVED);
                mWebServicesManager.unapproveComment(mWebServicesManager.getCurrentBlog(), mComment);
                mDatabaseManager.updateComment(mComment);
                break;

            case R.id.reply_button:
                EditTextFragment fragment = EditTextFragment.newInstance(R.string.dialog_title_reply, R.string.reply, "");
                fragment.setListener(this);
                fragment.show(getActivity().getFragmentManager(), "edit_text_dialog");
                // Returns instead of breaking, so the screen stays open while the reply dialog is
                // shown.
                return;

            case R.id.delete_button:
                mComment.setState(Comment.STATE_DELETED);
                mWebServicesManager.deleteComment(mWebServicesManager.getCurrentBlog(), mComment);
                mDatabaseManager.updateComment(mComment);
                break;

            default:
                mComment.setState(Comment.STATE_APPROVED);
                mWebServicesManager.approveComment(mWebServicesManager.getCurrentBlog(), mComment);
                mDatabaseManager.updateComment(mComment);
                break;
        }

        // The caller receives the position and the updated comment; a deleted comment comes back
        // with STATE_DELETED.
        Intent intent = new Intent();
        intent.putExtra("com.lanranor.android.extra.comment.position", mCommentPosition);
        intent.putExtra("com.lanranor.android.extra.comment", mComment);

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * The request code is ignored. After sending the reply, the screen closes without setting a
     * result.
     */
    @Override
    public void onTextChange(String text, int requestCode)
    {
        mWebServicesManager.replyToComment(mWebServicesManager.getCurrentBlog(), mComment, text);
        getActivity().finish();
    }
}
