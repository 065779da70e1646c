package fr.obdelor.webservices.parsers;

import fr.obdelor.webservices.Reachability;

/**
 * This extension of {@link WebServiceParser} is the base for classes that parse a single result.
 * This {@class WebServiceParser} extension along with the corresponding {@link WebServiceObserver}
 * are used to parse and notify observers of the result of an HTTP call in an asynchronous manner.
 * These classes return a single result of the same type defined by the WebServiceParser
 * implementation.
 * 
 * This class definition basically only adds the internal reference to the particular object and
 * the methods to access it.
 * 
 * The request arguments are set up inside each class implementing this abstract class.
 * 
 * @param <T> The class of the final result of the parsing operation.
 */
public abstract class WebServiceObjectParser<T> extends WebServiceParser<T> {

	/** The object representing the parsed result */
	protected T mObject;

	/**
	 * The constructor only passes the parameters to the super class.
	 * 
	 * @param id The id that will be forwarded to the {@link WebServiceObserver} for identification
	 * during the notification process.
	 * @param reachability The {@link Reachability} helper to be used to distinguish connection
	 * problems from an incorrect URL
	 */
	public WebServiceObjectParser(int id, Reachability reachability) {
		super(id, reachability);
	}
	
	/**
	 * Clear the content of the internal variable before we start anew.
	 */
	@Override
	protected void onPreStart() {
		// This runs on the network thread before work(). From then on getObject() returns null
		// until a successful parse assigns a new value, and it stays null after a failed one.
		clear();
		super.onPreStart();
	}
	
	/**
	 * Returns the current value of the internal {@link T} atribute.
	 * 
	 * @return The internal {@link T} parsed object.
	 */
	public T getObject() {
		return mObject;
	}

	/**
	 * Resets the internal variable to null.
	 */
	public void clear() {
		mObject = null;
	}

	
}
