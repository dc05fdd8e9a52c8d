/*
 * Shows the rows of the CATEGORY table as a list, with a delete and an edit button on each row and
 * a floating button that opens the add dialog. onCreate starts LoadCursorTask, which runs the
 * category query on a worker thread and then, on the main thread, wraps the cursor in a
 * CategoryAdapter and installs it as the list adapter. Adding and editing both go through
 * AddCategoryDialog with this fragment as target and request code 1. Either the dialog's
 * onCategoryAdded callback or a RESULT_OK result then re-queries and swaps the cursor in the
 * adapter.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

public class CategoriesFragment extends BaseListFragment implements AddCategoryDialog.OnCategoryAddedListener {
    /**
     * Stays null until LoadCursorTask's bindAdapter runs, so the refresh and close paths depend on
     * the load task having finished.
     */
    public ColumnCursorAdapter adapter;

    @Override
    public void onCategoryAdded() {
        // Runs a fresh query and hands the new cursor to the existing adapter, so the list shows
        // added or renamed rows without being rebuilt.
        this.adapter.changeCursor(queryCategories());
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // Request code 1 matches the one passed to setTargetFragment in showDialog and
        // editCategory, and -1 is Activity.RESULT_OK, so cancelled dialogs cause no refresh.
        if (i == 1 && i2 == -1) {
            onCategoryAdded();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Starts the first load off the main thread; the list stays without an adapter until
        // onPostExecute binds one.
        new LoadCursorTask().execute(new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_categories, viewGroup, false);
        ((FloatingActionButton) inflate.findViewById(R.id.fabButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoriesFragment.this.showDialog();
            }
        });
        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An adapter not yet created, or a null cursor, throws here and lands in the catch, where
        // the problem is only logged.
        try {
            this.adapter.getCursor().close();
        } catch (Exception e) {
            Logger.log("Error cerrando cursor: " + e.getMessage());
        }
    }

    /**
     * Static route that the inner task and the adapter use to run queryCategories on a given
     * fragment.
     */
    public static Cursor getCursor(CategoriesFragment categoriesFragment) {
        return categoriesFragment.queryCategories();
    }

    public class LoadCursorTask extends AsyncTask<Void, Void, Void> {
        public Cursor cursor;

        public LoadCursorTask() {
            this.cursor = null;
        }

        /**
         * Runs on the worker thread. getCount makes the cursor work out its rows here rather than
         * later on the main thread. Any throwable leaves cursor null and is swallowed.
         */
        public Void loadCursorInBackground(Void... voidArr) {
            try {
                Cursor categories = CategoriesFragment.getCursor(CategoriesFragment.this);
                this.cursor = categories;
                categories.getCount();
                return null;
            } catch (Throwable unused) {
                return null;
            }
        }

        /**
         * Runs on the main thread. It maps the NAME column to textViewName with format type 0,
         * which shows the raw string. Any exception, for example from a null cursor, is swallowed
         * and leaves adapter unset.
         */
        public void bindAdapter(Void result) {
            try {
                CategoriesFragment categoriesFragment = CategoriesFragment.this;
                categoriesFragment.adapter = categoriesFragment.new CategoryAdapter(categoriesFragment.getActivity(), R.layout.fragment_categories_list_item, this.cursor, new String[]{"NAME"}, new int[]{R.id.textViewName}, new int[]{0});
                CategoriesFragment categoriesFragment2 = CategoriesFragment.this;
                categoriesFragment2.setListAdapter(categoriesFragment2.adapter);
            } catch (Exception unused) {
            }
        }

        @Override
        public Void doInBackground(Void... voidArr) {
            return loadCursorInBackground(voidArr);
        }

        @Override
        public void onPostExecute(Void result) {
            bindAdapter(result);
        }
    }

    /**
     * Binds rows by hand so that the format resources in columnTypes apply and the two row buttons
     * carry the row position as their tag.
     */
    public class CategoryAdapter extends ColumnCursorAdapter {
        public Context context;
        // Per column: 0 shows the raw value, otherwise a string resource used to format it.
        public int[] columnTypes;

        public CategoryAdapter(Context context2, int i, Cursor cursor, String[] strArr, int[] iArr, int[] iArr2) {
            // The trailing 0 goes to the base class; the per-column formats are kept only in
            // columnTypes.
            super(context2, i, cursor, strArr, iArr, 0);
            this.context = context2;
            this.columnTypes = iArr2;
        }

        public static void onDeleteClick(CategoryAdapter categoryAdapter, View view) {
            categoryAdapter.deleteCategory(view);
        }

        public static void onEditClick(CategoryAdapter categoryAdapter, View view) {
            categoryAdapter.editCategory(view);
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View inflate;
            if (view == null) {
                inflate = LayoutInflater.from(this.context).inflate(R.layout.fragment_categories_list_item, (ViewGroup) null);
            } else {
                inflate = view;
            }
            Resources resources = this.context.getResources();
            // The cursor is shared with deleteCategory and editCategory, which also move it, so
            // every read must follow a moveToPosition.
            this.mCursor.moveToPosition(i);
            int i2 = 0;
            while (i2 < this.mFrom.length) {
                String text = this.columnTypes[i2] == 0 ? this.mCursor.getString(this.mFrom[i2])
                        : this.mCursor.getType(this.mFrom[i2]) == 3 ? String.format(resources.getString(this.columnTypes[i2]), this.mCursor.getString(this.mFrom[i2]))
                        : String.format(resources.getString(this.columnTypes[i2]), Integer.valueOf(this.mCursor.getInt(this.mFrom[i2])));
                TextView textView = (TextView) inflate.findViewById(this.mTo[i2]);
                textView.setText(text);
                inflate.findViewById(R.id.textViewInfo).setVisibility(View.GONE);
                ImageView imageView = (ImageView) inflate.findViewById(R.id.imageButtonDelete);
                // The list position stored as tag is read back by deleteCategory and editCategory
                // to find that row's id and name.
                imageView.setTag(Integer.valueOf(i));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CategoryAdapter.onDeleteClick(CategoryAdapter.this, v);
                    }
                });
                ImageView imageView2 = (ImageView) inflate.findViewById(R.id.imageButtonEdit);
                imageView2.setTag(Integer.valueOf(i));
                imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CategoryAdapter.onEditClick(CategoryAdapter.this, v);
                    }
                });
                i2++;
            }
            return inflate;
        }

        /**
         * The row id is taken from the tagged position before the dialog shows, so the confirm
         * handler deletes by that id even if the cursor moves meanwhile. The prompt inserts the
         * name from the first mapped column.
         */
        public final void deleteCategory(View view) {
            final int position = ((Integer) view.getTag()).intValue();
            final long itemId = getItemId(position);
            final DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DatabaseHelper.getInstance(CategoriesFragment.this.getActivity()).executeWriteSql("DELETE FROM CATEGORY WHERE ID=" + itemId);
                    // After the delete it re-queries so the removed row disappears, then shows a
                    // toast and closes the dialog.
                    CategoryAdapter.this.changeCursor(CategoriesFragment.getCursor(CategoryAdapter.this.getCategoriesFragment()));
                    AppUtils.showToastResId(CategoriesFragment.this.getActivity(), R.string.category_deleted);
                    dialogInterface.dismiss();
                }
            };
            this.mCursor.moveToPosition(position);
            AppUtils.showConfirm((Activity) this.context, String.format(this.context.getResources().getString(R.string.confirm_delete_category), this.mCursor.getString(this.mFrom[0])), onConfirm);
        }

        /**
         * Opens the same dialog used for adding, prefilled with the row's name and id. Target
         * request code 1 routes its result to onActivityResult for the refresh.
         */
        public final void editCategory(View view) {
            int position = ((Integer) view.getTag()).intValue();
            long itemId = getItemId(position);
            this.mCursor.moveToPosition(position);
            AddCategoryDialog newInstance = AddCategoryDialog.newInstance(CategoriesFragment.this, this.mCursor.getString(this.mFrom[0]), itemId);
            newInstance.setTargetFragment(CategoriesFragment.this, 1);
            newInstance.showAddDialog(CategoriesFragment.this.getFragmentManager());
        }

        final CategoriesFragment getCategoriesFragment() {
            return CategoriesFragment.this;
        }
    }

    public void showDialog() {
        // Passing this as listener and as target fragment lets the dialog refresh the list through
        // onCategoryAdded or onActivityResult.
        AddCategoryDialog newInstance = AddCategoryDialog.newInstance(this);
        newInstance.setTargetFragment(this, 1);
        newInstance.showAddDialog(getFragmentManager());
    }

    public final Cursor queryCategories() {
        // Aliasing ID as _id gives getItemId the column that cursor adapters read for row ids. An
        // empty table yields a cursor with zero rows, and moveToFirst then simply returns false.
        Cursor query = DatabaseHelper.getInstance(getActivity()).query("SELECT ID as _id, NAME  FROM CATEGORY ");
        if (query != null) {
            query.moveToFirst();
        }
        return query;
    }
}
