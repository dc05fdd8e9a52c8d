/*
 * An appcompat ActionMode that keeps its title, subtitle and custom view in a given
 * ActionBarContextView and forwards menu events to an ActionMode.Callback. Its own MenuBuilder
 * sends item selections back through onMenuItemSelected to the callback's onActionItemClicked.
 * invalidate asks the callback to prepare the menu again. finish runs the destroy callback at most
 * once.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ToolbarActionMode extends ActionMode implements MenuBuilder.Callback {
    public Context mContext;
    public ActionBarContextView mContextView;
    public ActionMode.Callback mCallback;
    public WeakReference<View> mCustomView;
    public boolean mFinished;
    public boolean mFocusable;
    public MenuBuilder mMenu;

    public ToolbarActionMode(Context context, ActionBarContextView contextView,
                             ActionMode.Callback callback, boolean isFocusable) {
        mContext = context;
        mContextView = contextView;
        mCallback = callback;
        // setDefaultShowAsAction(1) equals MenuItem.SHOW_AS_ACTION_IF_ROOM, so items without their
        // own flag appear in the bar when there is space.
        mMenu = (new MenuBuilder(contextView.getContext()))
                .setDefaultShowAsAction(1);
        // Registers this mode as the menu's callback; without it, item selections would never
        // reach mCallback.
        mMenu.setCallback(this);
        mFocusable = isFocusable;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return mCallback.onActionItemClicked(this, item);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        // When the menu switches mode, the items are prepared again and the overflow menu is
        // opened in the context bar.
        invalidate();
        mContextView.showOverflowMenu();
    }

    @Override
    public void finish() {
        // mFinished makes finish idempotent: a second call returns without calling
        // onDestroyActionMode again, and the flag is never reset.
        if (mFinished) {
            return;
        }
        mFinished = true;
        mCallback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        WeakReference<View> weakreference = mCustomView;
        // The view is held weakly and may already have been collected; get() then returns null,
        // the same result as when no view was set.
        return weakreference == null ? null : (View) weakreference.get();
    }

    @Override
    public Menu getMenu() {
        return mMenu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Builds a new inflater on each call, using the context view's context rather than
        // mContext.
        return new SupportMenuInflater(mContextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return mContextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return mContextView.getTitle();
    }

    @Override
    public void invalidate() {
        mCallback.onPrepareActionMode(this, mMenu);
    }

    @Override
    public boolean isTitleOptional() {
        return mContextView.isTitleOptional();
    }

    @Override
    public void setCustomView(View custom) {
        mContextView.setCustomView(custom);
        mCustomView = (custom == null ? null : new WeakReference<>(custom));
    }

    @Override
    public void setSubtitle(int resId) {
        // The resource-id overloads resolve the string through mContext and then delegate to the
        // CharSequence setter.
        setSubtitle(mContext.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        mContextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(mContext.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        mContextView.setTitle(title);
    }

    @Override
    public void setTitleOptionalHint(boolean isFocusable) {
        // Records the hint in the base ActionMode and also applies it to the context view.
        super.setTitleOptionalHint(isFocusable);
        mContextView.setTitleOptional(isFocusable);
    }
}
