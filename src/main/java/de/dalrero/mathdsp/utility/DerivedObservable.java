package de.dalrero.mathdsp.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This observable observes a source observable and can be overridden. While no
 * override value is set, the value of the source is provided.
 * @param <T> the type of the value
 */
public final class DerivedObservable<T> {
	//################################################################################
	//##################################   ATTR   ################################## 
	//################################################################################
	private Observable2<T>							source = new Observable2<T>(null);
	/**
	 * null means "not overridden", so a null override can never be set as a real value.
	 */
	private Observable2<T>							override = new Observable2<T>(null);
	
	/** 
	 * A List of all the installed Listeners in the property. Add a listener with {@link #addListener(DerivedObservable.DerivedListener)}
	 */
	private List<DerivedListener> listeners = new ArrayList<DerivedListener>();
	
	
	//################################################################################
	//##################################   CONST   ##################################
	//################################################################################
	/**
	 * Create a DerivedObservable with an initial source value.
	 * Use {@link #DerivedObservable(Observable2)} to sync with another observable
	 */
	public DerivedObservable( T initialValue ) {
		// redefine2 is used so no listeners fire during construction.
		source.redefine2(initialValue);
	}
	
	/**
	 * Create a DerivedObservable which uses the given observable as source.
	 */
	public DerivedObservable( Observable2<T> initialValue ) {
	// The source is shared with the caller: its later changes show up in get() but do not notify
	// DerivedListeners.
	this.source = initialValue;

}

	
	//################################################################################
	//##################################   METH   ###################################
	//################################################################################
	/**
	 * Use this method to ACTUALLY READ the value the obs should provide everywhere
	 */
	public synchronized final T get() {
		// Override wins whenever it is non-null; setting it to null falls back to the source.
		return override.get2() == null ? source.get2() : override.get2();
	}

	
	/**
	 * Sets the override value without notifying the listeners.
	 * @param initialValue
	 */
	public final void setOverride( T initialValue ) {
		// The value is stored but neither DerivedListeners nor override's listeners are notified.
		override.redefine2(initialValue);
	}
	
	
	/**
	 * Sets the override value and notifies the listeners.
	 * @param value
	 */
	public synchronized final void set( T value ) {
		
		// The old value is read before the write so listeners receive the effective value before
		// and after.
		T oldval = this.get();
		override.set2(value);
		
		for( DerivedListener l: listeners) {
			l.onChanged( this, oldval, this.get());
		}
		return;
	}

	
	/**
	 * @return true if no override value is set in this object, so the source
	 *         value is used
	 */
	public final boolean isOverridden() {
		// Returns true when no override is set, which is the opposite of what the name suggests.
		return (override.get2() == null);
	}
	
	
	
	/** 
	 * Just adds. Only used by {@link DerivedObservable.DerivedListener}. 
	 * 
	 * @see DerivedObservable.DerivedListener
	 * @param newListener
	 */
	protected final void addListener( DerivedListener newListener ) {
		
		this.listeners.add(newListener);
	}
	
	
	/**
	 * Notifies all listeners with the current value.
	 */
	public final void fireAll() {
		for( DerivedListener l: listeners) {
			// Old and new values are both the current value, so listeners cannot tell whether
			// anything changed.
			l.onChanged( this, this.get(), this.get());
		}
		return;
	}
	
	
	//################################################################################
	//##################################   OVERRIDES   ##############################
	//################################################################################
	// ################################
	// ########## Overriden Object-Methods ##########
	// ################################
	/**
	 * Overrides the toString-method of the Object-Class. Returns the current value.
	 *
	 * @return the value as string
	 */
	@Override
	public final String toString() {
		if ( this.get() == null) {
			return "value = null";
		}
		return this.get().toString();
	}

	/**
	 * Returns a hashcode-Integer for this Object
	 * 
	 * @return any Integer
	 */
	@Override
	public final int hashCode() {
		return Objects.hash(this.get());
	}

	/**
	 * Tests if the value equals the value of the given observable
	 * 
	 * @param the other object
	 * @return true if the other object is an observable with an equal value
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Compares only against Observable2 values, so two DerivedObservables are equal only when
		// they are the same instance.
		if (!(obj instanceof Observable2))
			return false;
		Observable2<?> other = (Observable2<?>) obj;
		return Objects.equals(this.get(), other.get2());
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
	
	//################################################################################
	//##################################   LISTENER  #################################
	//################################################################################
	/**
	 * Listener of a DerivedObservable. It adds itself to the observable when created.
	 */
	public abstract class DerivedListener {
		private DerivedObservable owner;
		
		public DerivedListener() {
			owner = DerivedObservable.this;
			owner.addListener(this);
			}
		
		protected abstract void onChanged(DerivedObservable<T> observable, T oldValue, T newValue);
			
			/**
			 * telling the Listener : "please fire once with your last news!"
			 * @return this Listener
			 */
		public final DerivedListener fireCurrent() {
			owner.fireAll();
			return this;
		}
		
	}
	
	
	

}
