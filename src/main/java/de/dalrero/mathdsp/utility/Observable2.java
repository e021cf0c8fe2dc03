package de.dalrero.mathdsp.utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * An observable value which notifies its installed listeners when it is set and
 * logs where it was accessed.
 * 
 * @param <T>
 * @see #set2(Object)
 * @see #get2()
 */
public final class Observable2<T> {
	// ################################
	// ########## ATTRIBUTES ##########
	// ################################

	// === Logging-Mechanic ===
	/**
	 * Index of the stack trace element which is logged as the caller.
	 */
	private static int callerFrameIndex = 2;

	// === VALUE ===
	/**
	 * The current value.<br>
	 * Only modify this with the setters and getters
	 */
	private T value;

	// === LISTENER ===
	/**
	 * A list of all the installed Listeners in the property. Add a listener with {@link #addListener(Observable2.ObservableListener)}
	 */
	private List<Observable2<T>.ObservableListener> listeners = new ArrayList<>();

	// === LOG ===
	/**
	 * The components at Thread.currentThread().getStackTrace()[2]
	 */
	private List<String> log = new ArrayList<>();

	// ################################
	// ########## CONSTRUCTORS ##########
	// ################################
	/**
	 * Creates an observable Object with an inital Value.
	 * 
	 * @param initalValue
	 */
	public Observable2(T initalValue) {
		// Frame 0 is getStackTrace itself and 1 is this constructor, so index 2 is the caller that
		// created the observable.
		log.add("Constructed Observable at " + Thread.currentThread().getStackTrace()[callerFrameIndex]);
		value = initalValue;
	}

	// ################################
	// ########## EXPOSED METHODS ##########
	// ################################
	/**
	 * Use this method like you would use a normal get
	 *
	 * @return the value that is saved in the observable
	 */
	public final T get2() {
		log.add("Called get() at " + Thread.currentThread().getStackTrace()[callerFrameIndex]);
		return value;
	}

	/**
	 * Use this method like you would use a normal set. It also syncs with
	 * installed listeners
	 *
	 * @param newValue is set to be the value of this observable
	 */
	public final void set2(T newValue) {
		// The log grows on every get, set and listener add and is never trimmed.
		log.add("Called set(" + (newValue!=null ? newValue.toString() : "null")
				+ ") at " + Thread.currentThread().getStackTrace()[callerFrameIndex]);
		T oldValue = value;
		value = newValue;
		notifyListeners(oldValue);
	}

	/**
	 * Use this method if the notifyListeners - method is needed to be called but no
	 * value in the obs is changed
	 */
	public final void fire() {
		notifyListeners(value);
	}

	/**
	 * Notifies all installed listeners and removes those whose removal was
	 * requested.
	 */
	private final void notifyListeners(T oldVal) {

		// Iterates over a copy so listeners can be removed, or added by onChanged, without a
		// ConcurrentModificationException.
		ArrayList<ObservableListener> loops = new ArrayList<>(listeners);
		for (ObservableListener l : loops) {
			// A listener flagged before this sync is removed from the list but still gets this one
			// call, as its field comment warns.
			if (l.removeRequested) {
				listeners.remove(l);
			}
			// Listeners run on every set, even when the new value equals the old one.
			l.onChanged(this, oldVal, value);
			// Remove requested during the onChanged-Method
			if (l.removeRequested) {
				listeners.remove(l);
			}
		}
		return;
	}

	/**
	 * changes the value WITHOUT syncing. this is useful with the onChange-Method,
	 * to make adjustments without creating forever-Loops.
	 * 
	 * @param newValue the new value that gets set without syncing
	 */
	public final void redefine2(T newValue) {
		// The log entry records the value before the change, not newValue.
		log.add("Called redefine(" + (value!=null ? value.toString() : "null") + ") at "
				+ Thread.currentThread().getStackTrace()[callerFrameIndex]);
		value = newValue;
	}

	/**
	 * Does nothing at the moment.
	 * 
	 * @param newObs
	 */
	public static final <T> void observe(Observable2<T> newObs) {

	}

	/**
	 * Just adds. Only used by {@link Observable2.ObservableListener}.
	 * 
	 * @see Observable2.ObservableListener
	 * @param newListener
	 */
	protected final void addListener(Observable2<T>.ObservableListener newListener) {
		log.add("Added Listener at " + Thread.currentThread().getStackTrace()[callerFrameIndex]);
		listeners.add(newListener);
	}

	/**
	 * Requests the removal of all listeners in the observable. They are removed
	 * during the next sync.
	 */
	public final void disposeListeners() {
		// Only flags the listeners; they are dropped during the next notify, after one more
		// onChanged.
		for (ObservableListener l : listeners) {
			l.removeRequested = true;
		}
	}

	// ################################ // ########## Overriden Object-Methods ##########
	// ################################
	/**
	 * Overrides the toString-method of the Object-Class. Returns the value, but
	 * does NOT LOG this step!
	 *
	 * @return the value as string
	 */
	@Override
	public final String toString() {
		if (this.value == null) {
			return "value = null";
		}

		return this.value.toString();

	}



	/**
	 * Returns a hashcode-Integer for this Object
	 * 
	 * @return any Integer
	 */
	@Override
	public final int hashCode() {
		// Hash and equality depend only on the current value, so a changing value changes the hash
		// while the object sits in a hashed collection.
		return Objects.hash(value);
	}

	/**
	 * Tests if two observables are equal for example when included into a TreeSet
	 * 
	 * @param the other object
	 * @return true if both objects are observables with equal values
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Observable2))
			return false;
		Observable2<?> other = (Observable2<?>) obj;
		return Objects.equals(value, other.value);
	}

	/**
	 * Not used at the moment
	 */
	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Not used at the moment
	 */
	@Override
	protected final Object clone() throws CloneNotSupportedException {

		return super.clone();
	}

	// ################################ // ########## SUBCLASSES ##########
	// ################################
	/**
	 * Use this class to create a listener for the observable
	 */
	public abstract class ObservableListener {

		// === MEMBERS ===
		/** the observable-object */
		private Observable2 owner;

		/**
		 * if this gets set, this listener will be removed as soon as possible DURING
		 * SYNC. CareFul: This listener will still be used once
		 */
		boolean removeRequested;

		// === CONSTRUCTOR ===
		/**
		 * Does nothing else than add itself to the listeners
		 */
		public ObservableListener() {
			// Registration happens in the constructor, so creating a listener through this
			// observable's instance is enough to subscribe it.
			owner = Observable2.this;
			owner.addListener(this);
		}

		/**
		 * Gets called after a change in the obs value.<br>
		 * CAREFUL: if an Object of the same type gets set (even if its the same
		 * specific object), this method will still get called
		 * 
		 * @param observable The Observable that've changed
		 * @param oldValue   The old value
		 * @param newValue   The new value
		 */
		protected abstract void onChanged(Observable2<T> observable, T oldValue, T newValue);

		/**
		 * telling the Listener : "please fire once with your last news!"
		 * 
		 * @return this Listener
		 */
		public final ObservableListener fireCurrent() {
			owner.fire();
			return this;
		}

		/**
		 * Fires the listeners manually, giving them the given old value instead of
		 * the current one
		 * 
		 * @param oldVal
		 * @return this Listener
		 */
		public final ObservableListener fireFrom(T oldVal) {
			// Notifies every listener of the owner, not just this one.
			owner.notifyListeners(oldVal);
			return this;
		}

		/**
		 * This listener will be removed as soon as possible DURING SYNC. CareFul: This
		 * listener will still be used once
		 */
		public final void requestRemoval() {

			removeRequested = true;
		}

	} // END ObservableListener

}
