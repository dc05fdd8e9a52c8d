/*
 * Shows a dialog that either adds a new category or renames an existing one, depending on whether
 * categoryId is 0. The OK handler checks that the name is not empty and then writes the row to the
 * CATEGORY table through DatabaseHelper. After that it notifies the caller, either through the
 * listener set at construction or, when there is none, through the target fragment's
 * onActivityResult. The id and the initial name survive recreation through the instance-state
 * bundle, but the listener does not.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.tordador.cuadernoprofesor.R;

public class AddCategoryDialog  extends DialogFragment {


    /**
     * Callback fired after a category row has been inserted or updated. It is not called for an
     * empty name or for Cancel.
     */
    public interface OnCategoryAddedListener{
       public void onCategoryAdded();
    }

    /**
     * Initial text for the name field, used only on first creation. After recreation it is read
     * back from the bundle instead.
     */
    public String categoryName=null;
    /**
     * 0 selects insert mode; any other value is the ID of the CATEGORY row to update.
     */
    public long categoryId=0;

    /**
     * Set only by newInstance and never saved to the bundle, so an instance rebuilt by the
     * framework has it null and reports through the target fragment instead.
     */
    public OnCategoryAddedListener listener=null;


    /**
     * @param cl Puede funcionar como listener interface u otorgar targetFragment como argumento
     */
    public static AddCategoryDialog newInstance(OnCategoryAddedListener cl){
        // Passing a null name and id 0 opens the dialog in add mode with an empty field.
        return newInstance(cl,null,0);
    }

    public static AddCategoryDialog newInstance(OnCategoryAddedListener cl,String name,long category_id){
        AddCategoryDialog cd=new AddCategoryDialog();
        cd.listener=cl;
        cd.categoryName=name;
        cd.categoryId=category_id;
        return cd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialog_add_card=View.inflate(getActivity(),R.layout.dialog_add_category, null);

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());

        builder.setView(dialog_add_card);

        final TextView nameView= (TextView) dialog_add_card.findViewById(R.id.edit_text_category_name);

        // On recreation only the fields are restored; setText runs only on the first creation, so
        // the field keeps whatever text the view itself restores.
        if(savedInstanceState!=null) {
            categoryName=savedInstanceState.getString("CATEGORIA");
            categoryId=savedInstanceState.getLong("CATID");
        }else{
            if (categoryName != null) nameView.setText(categoryName);
        }

        // For example, categoryId 0 gives the add title, and categoryId 7 gives the edit title.
        builder.setTitle(categoryId==0?R.string.category_add:R.string.category_edit);

        DialogInterface.OnClickListener onClick= new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Pressing OK closes the dialog either way; with an empty name only the toast
                // appears and nothing is written.
                if(nameView.getText().toString().isEmpty()){
                    AppUtils.showToastResId(getActivity(), R.string.category_name_empty);
                }else{
                    if(AddCategoryDialog.getCategoryId(AddCategoryDialog.this)==0){
                        ContentValues cv=new ContentValues();
                        cv.clear();
                        cv.put("NAME",nameView.getText().toString());
                        DatabaseHelper.getInstance(getActivity()).insertRow("CATEGORY", cv);
                    }else{
                        ContentValues cv=new ContentValues();
                        cv.put("NAME",nameView.getText().toString());
                        // The ID is concatenated into the WHERE clause, e.g. "ID=7", so only that
                        // row's NAME changes.
                        DatabaseHelper.getInstance(getActivity()).updateRow("CATEGORY", cv,"ID="+ AddCategoryDialog.getCategoryId(AddCategoryDialog.this));

                    }
                    if(listener!=null){
                        listener.onCategoryAdded();
                    }else{
                        // Passes RESULT_OK together with the activity's current intent; if there
                        // is neither a listener nor a target fragment, nobody is notified.
                        if(AddCategoryDialog.this.getTargetFragment()!=null)
                            AddCategoryDialog.this.getTargetFragment().onActivityResult(AddCategoryDialog.this.getTargetRequestCode(), Activity.RESULT_OK, AddCategoryDialog.this.getActivity().getIntent());
                    }
                }
            }
        };
          builder.setPositiveButton(android.R.string.ok,onClick);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The keys must match those read in onCreateDialog ("CATID", "CATEGORIA").
        state.putLong("CATID",categoryId);
        state.putString("CATEGORIA",categoryName);
        super.onSaveInstanceState(state);
    }

    public static long getCategoryId(AddCategoryDialog test) {
        return test.categoryId;
    }

    /**
     * Shows the dialog under the fixed tag "dialogAddCat".
     */
    public void showAddDialog(FragmentManager fragmentManager){
        this.show(fragmentManager,"dialogAddCat");
    }


}
