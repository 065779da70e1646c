package fr.obdelor.webservices.parsers;

import fr.obdelor.webservices.Reachability;

import java.util.ArrayList;

/**
 * This extension of {@link WebServiceParser} is the base for classes that parse an array of results.
 * This {@class WebServiceParser} extension along with the corresponding {@link WebServiceObserver}
 * are used to parse and notify observers of the results of an HTTP call in an asynchronous manner.
 * These classes return an array of results of the same type defined by the WebServiceParser
 * implementation.
 * Additional feedback on the progress of the operation is also supplied continuously during the
 * parsing while the internal array is filled.
 * Intermediate feedback returns to registered observers the index of the newly loaded item and the
 * total number of items that should be loaded, leaving the {@class WebServiceObserver} to decide
 * which kind of user feedback to display (progress dialog, progress notification, progress bar,
 * etc.)
 * 
 * The request arguments are set up inside each class implementing this abstract class.
 * 
 * @param <T> The class of the unitary results of the parsing operation.
 */
public abstract class WebServiceArrayParser<T> extends WebServiceParser<T> {

	/** The array of the results of the parsing */
	protected ArrayList<T> mArray;
	
	/**
	 * The constructor links an arbitrary Id with the current instance for future reference.
	 * A {@link Reachability} can also be passed to help distinguish between network errors and
	 * incorrect requests.
	 * 
	 * @param id The Id that will be attached to this particular instance and will be used by the
	 * framework to identify successful and unsuccessful operations when communicating results to
	 * {@link WebServiceObserver.onSuccess} or {@link WebServiceObserver.onError}.
	 * @param reachability An optional parameter to help distinguish between network errors and bad
	 * URL
	 */
	public WebServiceArrayParser(int id, Reachability reachability) {
		super(id, reachability);
		// Keeps a list already assigned while super(...) ran; otherwise an empty list is created,
		// so size(), get() and clear() never meet a null field.
		if (mArray == null) {
			mArray = new ArrayList<T>();
		}
	}

	/**
	 * onPreStart() is inherited from {@link WebServiceParser}. Like the name implies, it is called
	 * right before the request starts, on the network thread.
	 * The main difference is a call to clear() which empties the internal array.
	 * If overriding this method in a subclass, the preconditions from the original method should
	 * not be discarded and the original method should be called first.
	 */
	protected void onPreStart() {
		// This runs on the network thread before any item is added. Emptying the list first makes
		// every load start from zero, so the progress values that subclasses post (the list size
		// after each add) run from 1 up to the item count.
		clear();
		super.onPreStart();
	}

	/**
	 * Returns the current number of elements in the array.
	 * 
	 * @return The number of elements in the array.
	 */
	public int size() {
		return mArray.size();
	}

	/**
	 * Returns a pointer to the entire underlying array. This means that any modification of this
	 * array will alter the internal state of the {@link WebServiceArrayParser}.
	 * 
	 * @return Returns a pointer to the internal array.
	 */
	public ArrayList<T> getObjects() {
		return mArray;
	}

	/**
	 * Retrieves the object at a particular index.
	 * 
	 * @param index The index at which the object will be retrieved.
	 * @return The object at a particular index.
	 */
	public T get(int index) {
		// Throws IndexOutOfBoundsException for any index outside 0 to size() - 1, including any
		// index while the list is empty.
		return mArray.get(index);
	}

	/**
	 * Empty the current array of results.
	 */
	public void clear() {
		mArray.clear();
	}
	
	
}
