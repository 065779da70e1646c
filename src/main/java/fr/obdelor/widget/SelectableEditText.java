package fr.obdelor.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A special {@link android.widget.EditText} that performs selection handling.
 */
public class SelectableEditText extends EditText {

    /**
     * Default constructor from code
     */
    public SelectableEditText(final Context context) {
        this(context, null);
    }

    /**
     * Default constructor from xml
     */
    public SelectableEditText(final Context context, final AttributeSet attributes) {
        // Passes editTextStyle rather than 0, so inflation from xml keeps the default EditText
        // look and editability.
        this(context, attributes, android.R.attr.editTextStyle);
    }

    /**
     * Default constructor from xml, with default style
     */
    public SelectableEditText(final Context context, final AttributeSet attributes, final int defaultStyle) {
        super(context, attributes, defaultStyle);
    }

    /*---------*
     * Members *
     *-------------------------------------------------------------------------------------------*/

    private SelectionChangedListener mListener;

    /**
     * Sets the selection listener.
     *
     * @param listener the listener
     */
    public void setListener(final SelectionChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSelectionChanged(final int start, final int end) {

        super.onSelectionChanged(start, end);

        // The null check also covers selection changes reported before a listener has been set.
        if (mListener != null) {
            mListener.onSelectionChanged(getText(), start, end);
        }
    }

    public interface SelectionChangedListener {
        void onSelectionChanged(final Editable text, final int start, final int end);
    }
}
