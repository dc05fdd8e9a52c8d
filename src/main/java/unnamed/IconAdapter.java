/*
 * Lists the icon-to-grade pairs of one grade type, with an edit and a delete button on each row.
 * Rows are read from the table once, in the constructor. add appends a new item, edit hands the
 * item to the Listener's onIconAdd, and delete asks for confirmation, removes the row from the
 * table and from the list, then reports through onGradeListChanged.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinalwb.are.R;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;

/**
 * Adapter over the ICON_GRADE rows of one grade type. It keeps its own items list instead of
 * ArrayAdapter's storage, so getCount, getItem and getItemId all read items.
 */
public class IconAdapter extends ArrayAdapter
{
	/**
	* Listener pour les actions
	*/
	public interface Listener
	{
	/**
	* Clic sur le bouton d'édition d'un élément
	*/
	void onIconAdd(IconItem item)
	;
	/**
	* Un élément a été supprimé
	*/
	void onGradeListChanged()
	;
	}
	
	/**
	* Holder de vue, contient des références vers les contrôles
	*/
	public static class ViewHolder
	{
	/**
	* Zone de texte
	*/
	public TextView textView;
	/**
	* Image de l'icône
	*/
	public IconicsImageView iconView;
	/**
	* Bouton de suppression
	*/
	public ImageView deleteButton;
	/**
	* Bouton d'édition de l'icône
	*/
	public ImageView editButton;
	}
	
	/**
	 * Holds IconItem objects only, because every reader casts its elements to IconItem.
	 */
	public ArrayList items = new ArrayList();
	
	/**
	 * Read back by getGradeTypeId; assigning it later does not reload items.
	 */
	public long gradeTypeId;
	/**
	* Contexte utilisé
	*/
	public final Context context;	
	/**
	 * Must be non-null before an edit click or a confirmed delete, because both call it without a
	 * check.
	 */
	public Listener callback;

	public IconAdapter(Context context, IconAdapter.Listener listener, long gradeTypeId)
	{
		// Only the layout is passed, with no objects, so ArrayAdapter's own list stays empty and
		// the overrides below supply the count and the items.
		super(context, R.layout.icon_grade_row);
		this.context = context;
		this.gradeTypeId = gradeTypeId;
		callback = listener;
		// Rows are loaded at construction. loadIcons only appends, so calling it again adds
		// duplicate items.
		loadIcons(gradeTypeId);
	}

  public final void loadIcons(final long pGradeTypeId) 
	{
    String sql;
		Cursor cursor;
		// Values are read by column name, so the order of the selected columns doesn't matter.
		sql = "SELECT ID, ICON, VALUE, ICON_COLOR FROM ICON_GRADE " + 
						" WHERE GRADETYPEID=" + pGradeTypeId;
		cursor = DatabaseHelper.getInstance(context).query(sql);
		// An empty result leaves items unchanged. The cursor is still closed below.
		if (cursor.moveToFirst()){
			do {
				items.add(new IconItem(cursor.getLong(cursor.getColumnIndex("ID")),
																cursor.getString(cursor.getColumnIndex("ICON")),
																cursor.getInt(cursor.getColumnIndex("ICON_COLOR")), 
																cursor.getFloat(cursor.getColumnIndex("VALUE"))));
			} while (cursor.moveToNext());
		}

		cursor.close();
  }

	public long getGradeTypeId() 
		{
			return gradeTypeId;
		}	
		
	@Override
	public void add(Object object) 
	{
		// Any object that is not an IconItem throws ClassCastException here.
		IconItem vitem = (IconItem)object;
		addItem(vitem);		
	}
	
	public void addItem(IconItem pitem) 
	{
		items.add(pitem);
		// Redraws the list so the new row appears.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// With an empty list the count is 0 and getView is never asked for a row.
		return items == null ? 0 : items.size();
	}
	
	@Override
	public long getItemId(final int index) 
	{
		// The database ID is the row ID. hasStableIds relies on it staying fixed for each item.
		return ((IconItem)items.get(index)).id;
	}
	
	@Override
	public boolean hasStableIds() 
	{
		return true;
	}

	
	@Override
	public View getView(final int position, View currentView, final ViewGroup parent)
	{
		ViewHolder holder;
		
		// A recycled view already holds its ViewHolder in its tag, so the child lookups run only
		// once per inflated view.
		if (currentView == null) 
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			currentView = inflater.inflate(R.layout.icon_grade_row, null);		

			holder = new ViewHolder();
			holder.iconView = (IconicsImageView)currentView.findViewById(R.id.icon);
			holder.deleteButton = (ImageView)currentView.findViewById(R.id.iv_delete);
			holder.editButton = (ImageView)currentView.findViewById(R.id.iv_edit);
			holder.textView = (TextView)currentView.findViewById(R.id.txt_name);
			currentView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)currentView.getTag();
		}

    // Listeners are set again on every bind because a recycled view may now show a different
    // position.
    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) 
			{
              // The position was captured when this row was bound.
              showDeleteDialog(position);
            }
        });

    holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) 
			{
							// Hands over the same IconItem object that is in items, not a copy.
							callback.onIconAdd((IconItem) items.get(position));
            }
        });
				
		String vicon = ((IconItem) items.get(position)).icon; 
		// The icon is either a drawable resource name, resolved by name, or an icon name drawn in
		// the item's own color.
		if (AppUtils.isDrawableResource(vicon))
		{
			holder.iconView.setImageResource(context.getResources().getIdentifier(vicon, "drawable", null));
		}
		else
		{	
			// setSize routes to sizeDp, so the result of pixelsToDp is taken as a size in dp.
			holder.iconView.setImageDrawable(new IconBuilder(context)
				.setIcon(vicon)
				.setColor(((IconItem) items.get(position)).color)
				.setSize(AppUtils.pixelsToDp(context, R.dimen.cell_icon_size)));
		}	
					
		// Concatenation prints the float value, so 15 shows as "15.0".
		holder.textView.setText("" + ((IconItem) items.get(position)).value);
		
		return currentView;
	}	
	

	@Override
	public IconItem getItem(int position) 
	{
		return (IconItem) items.get(position);    
	}	
                              
	/**
	 * The row is deleted only after the user confirms. The database delete comes first, then the
	 * list removal, the refresh and the callback.
	 */
	public final void showDeleteDialog(final int pposition)
	{
		DialogInterface.OnClickListener vsuppriClickListener;
		String smessage;
		
		vsuppriClickListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				String sql;
				// The row is matched by the item's database id.
				sql = "DELETE FROM ICON_GRADE WHERE ID=" + ((IconItem) items.get(pposition)).id;
				DatabaseHelper.getInstance(context).executeWriteSql(sql);
				AppUtils.showToastResId(context, R.string.deleted_ok);
				// This is removal by int index. It uses the position captured when the dialog was
				// opened.
				items.remove(pposition);
				notifyDataSetChanged();							
				// Called after the list has changed, so a listener that reads the adapter sees the
				// row gone.
				callback.onGradeListChanged();		
				dialog.dismiss();
			}
		};
		
		// The message placeholder is filled with an empty string.
		smessage = String.format(context.getResources().getString(R.string.delete_confirm), "");
		// The context must be an Activity, or this cast throws.
		AppUtils.showConfirm((Activity)context, smessage, vsuppriClickListener);
	}	


}
