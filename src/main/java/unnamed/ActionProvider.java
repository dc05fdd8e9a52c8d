package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * Supplies the view of a menu item together with its submenu and listeners.
 */
public abstract class ActionProvider {
	
	/**
	 * Set by h and cleared by reset.
	 */
	public a b;
    public VisibilityListener mVisibilityListener;

	public final Context mContext;
	
	/**
	 * Listener for the menu item's visibility change.
	 */
	public interface VisibilityListener {
		void onActionProviderVisibilityChanged(boolean bool);
	}
	
	/**
	 * Listener stored by {@link #h(a)}.
	 */
	public interface a {
	}
	
	/**
	 * Creates a new instance.
	 * @param context Context for accessing resources
	 */
	public ActionProvider(Context context) {
		mContext = context;
	}

	/**
	 * Factory method called to create a new action view.
	 * @param forItem MenuItem the returned view will be associated with.
	 * @return A new action view.
	 */
	public abstract View onCreateActionView(MenuItem forItem);
	
	/**
	 * The abstract members a, b, d and f return boolean; their meaning is left to subclasses.
	 */
	public abstract boolean a();
	
	public abstract boolean b();

	public abstract boolean d();
	/**
	 * Prepare a submenu for the item whose view is produced from this provider to be shown.
	 * @param subMenu SubMenu the submenu to be prepared for presentation
	 * 
	 */
	public abstract void onPrepareSubMenu(SubMenu subMenu);
	
	public abstract boolean f();
	
	/**
	 * Set listener to be called when the visibility of the item associated with this ActionProvider changes.
	 * @param listener VisibilityListener
	 */
	public abstract void setVisibilityListener(VisibilityListener listener);
	
	/**
	 * Clears both listeners.
	 */
	public void reset() {
		// Both stored listeners are dropped, and later notifications reach neither of them.
		mVisibilityListener = null;
		b = null;
	}
	
	/**
	 * Stores the given listener.
	 * @param listener the listener
	 */
	public void h(a listener) {
		// Replaces any listener stored before; a null argument clears it.
		b = listener;
	}
}
