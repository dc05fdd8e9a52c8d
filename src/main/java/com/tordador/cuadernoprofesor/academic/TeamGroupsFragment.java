/*
 * Shows the groups that belong to the parent group chosen in a spinner, as an expandable list with
 * each group's teams as children. Each team row shows its member count and color. queryGroups LEFT
 * JOINs AGRUPACIONES to EQUIPOS for the selected groupId, and loadGroups folds the rows into the
 * shared groups list and the groupTeams map, which is keyed by group ID. reloadData then wraps
 * those same collections in a new GroupAdapter. Adding, editing and deleting write to the database
 * through DatabaseHelper first, then change the shared collections and call notifyDataSetChanged.
 * The team dialog shares the color and colorDrawable fields with setupButtons, applyColor and
 * onColorChanged.
 */
package com.tordador.cuadernoprofesor.academic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordador.cuadernoprofesor.R;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ColorPicker;
import unnamed.DatabaseHelper;
import unnamed.GroupDialogFragment;
import unnamed.Logger;
import unnamed.SchoolSpinnerHelper;
import unnamed.SpinnerItem;
import unnamed.AppUtils;

/**
 * Implements the group-dialog and color-picker callbacks, so both dialogs report their results
 * straight back into this fragment's lists and color state.
 */
public class TeamGroupsFragment extends Fragment implements GroupDialogFragment.GroupEditListener, ColorPicker.CellEditListener {


    /** request code for method onActivityResult **/
    private final int requestCode = 100;

    /**
     * The host activity must implement this, because onAttach casts to it. showTeamDialog calls it
     * only after an existing team is edited, passing AGRUPACIONID, EQUIPOID and COLOR in the
     * bundle.
     */
    public interface OnTeamSelectedListener {
        public void onTeamSelected(Bundle bundle);
    }


    /**
     * Assigned in onAttach from the host activity, so it is set before any dialog can call it.
     */
    OnTeamSelectedListener listener;
    /** drawable that shows the color selected in the dialog **/
    GradientDrawable colorDrawable = null;
    /**
     * Color currently chosen in the team dialog, where 0 means no color. applyColor and
     * onColorChanged write it, and both save paths in showTeamDialog read it.
     */
    int color = 0;

    /**
     * One entry per distinct AGRUPACIONES ID in the query result; id is the key used for database
     * deletes and for the groupTeams key.
     */
    private class GroupItem {

        public String name;
        public long id;

    }


    /**
     * One EQUIPOS row. memberCount is filled only by loadGroups, so a team added through the
     * dialog shows 0 until the next reload.
     */
    private class TeamItem {
        public String name;

        public long id;

        public long groupId;
        public int memberCount;
        /** default is transparent ***/
        public int color = 0;
    }

    /**
     * Maps teamsKey(group) to that group's teams. Every entry in groups needs a key here, or the
     * adapter's lookups get a null list and fail when they use it.
     */
    private Map <String, ArrayList<TeamItem> > groupTeams = new LinkedHashMap<>();
    /**
     * Order matches the query's ORDER BY, or insertion order for new groups; list positions are
     * the group positions the adapter and dialogs pass around.
     */
    private ArrayList<GroupItem> groups = new ArrayList<>();

    /** key of a group's team list in groupTeams **/
    private String teamsKey(GroupItem group) {
        // A group with id 7 maps to the key "7", so the key stays the same when the group is
        // renamed.
        return String.valueOf(group.id);
    }

    /**
     * Holds the same groups and groupTeams objects as the fragment, so changes the fragment makes
     * appear here after notifyDataSetChanged without rebuilding the adapter.
     */
    private class GroupAdapter extends BaseExpandableListAdapter {


       private Activity context;

       /**
        * Raw types, so each read from these collections is cast back to TeamItem or GroupItem at
        * the point of use.
        */
       private Map groupTeams;
       private ArrayList groups;

       public GroupAdapter(Activity context, ArrayList groups, Map<String, ArrayList<TeamItem>> groupTeams) {
          this.context = context;
          this.groupTeams = groupTeams;
          this.groups = groups;
       }

       /**
        * Asks for confirmation, then deletes the team at this group and child position from
        * EQUIPOS and from the in-memory list.
        */
       public void showDeleteTeamDialog(final int groupPosition, final int position) {

           String msg = context.getResources().getString(R.string.delete_element);
           // Fills the delete_element format string with the team's name.
           msg = String.format(msg,((TeamItem)((ArrayList)groupTeams.get( teamsKey((GroupItem)groups.get(groupPosition)))).get(position)).name);
           DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int i) {

                   // remove info of team from list view
                   List<TeamItem> myProducts = (List<TeamItem>)groupTeams.get(teamsKey((GroupItem)groups.get(groupPosition)));

                   // Reads the team's ID while the list still holds it; this must happen before
                   // the remove below, which shifts the later items down.
                   String sql = "DELETE FROM EQUIPOS WHERE ID=" + ((TeamItem)((ArrayList)groupTeams.get( teamsKey((GroupItem)groups.get(groupPosition)))).get(position)).id;
                   DatabaseHelper.getInstance(getActivity()).executeWriteSql(sql);

                   AppUtils.showToast(getActivity(), R.string.element_successfully_deleted);

                   // Removed only after the database delete, so the list mirrors the table.
                   myProducts.remove(position);
                   notifyDataSetChanged();
                   dialogInterface.dismiss();

               }
           };
           AppUtils.showConfirmDialog(getActivity(), msg, listener);
       }

       /**
        * Opens showTeamDialog in edit mode for the tapped team.
        */
       public void selectTeam(int groupPosition, int position) {
           TeamItem team = ((TeamItem)((ArrayList)groupTeams.get( teamsKey((GroupItem)groups.get(groupPosition)))).get(position));
           showTeamDialog(groupPosition, team);
       }

       @Override
       public Object getChild(final int groupPosition, final int position) {
          // Resolves a child in two steps: group position to GroupItem, GroupItem to its key, then
          // the key to the team list in groupTeams.
          return ((ArrayList)groupTeams.get( teamsKey((GroupItem)groups.get(groupPosition)))).get(position);
       }

       // This Function used to get child ID
       @Override
       public long getChildId(final int groupPosition, final int position) {
          // The child's position inside its group is used as its ID.
          return position;
       }

       @Override
       // This Function used to inflate child rows view
       public View getChildView(final int groupPosition, final int position, boolean isLastChild, View convertView, ViewGroup parent) {

          final TeamItem item = (TeamItem) getChild(groupPosition, position);
          LayoutInflater inflater = LayoutInflater.from(context);
          // Views are recycled, so every listener below is set again on each bind to capture the
          // current positions and item.
          if (convertView==null) {
              convertView = inflater.inflate(R.layout.item_child_groups, null);
          }

          TextView fname = (TextView) convertView.findViewById(R.id.name);

          ImageView delete_element = (ImageView) convertView.findViewById(R.id.delete_element);

          ImageView edit_element = (ImageView) convertView.findViewById(R.id.edit_element);

          ImageView color_element = (ImageView) convertView.findViewById(R.id.color_view);
          edit_element.setVisibility(View.VISIBLE);

          // set the color
          if (item.color != 0) {
              color_element.setVisibility(View.VISIBLE);
              color_element.setBackgroundColor(item.color);
              GradientDrawable colorDrawable;
              // mutate gives this row its own drawable state, so tinting one row's swatch does not
              // change the shared drawable used by other rows.
              Drawable shape = color_element.getDrawable().mutate();
              colorDrawable = (GradientDrawable) shape;
              colorDrawable.setColor(item.color);
              Logger.log("COLOR DE " + item.name + " ES =" + item.color);
          } else {
              color_element.setVisibility(View.INVISIBLE);
          }

          edit_element.setOnClickListener( new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  // Opens the team editor. groupId here is the fragment's spinner selection, and
                  // the group's id and name come from the current group position.
                  Intent i = new Intent(getActivity(), ActivityTeams.class);
                  i.putExtra("GROUPID", groupId);
                  i.putExtra("EQUIPOID", item.id);
                  i.putExtra("EQUIPO_NAME", item.name);
                  i.putExtra("COLOR", item.color);
                  i.putExtra("AGRUPACIONID",((GroupItem)TeamGroupsFragment.this.groups.get(groupPosition)).id);
                  i.putExtra("AGRUPACION_NAME",((GroupItem)TeamGroupsFragment.this.groups.get(groupPosition)).name);

                  // on result the data is reloaded in onActivityResult
                  startActivityForResult(i, requestCode );
              }
          }) ;

          delete_element.setOnClickListener( new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                 showDeleteTeamDialog(groupPosition, position);
              }
          }) ;

          ImageView select = (ImageView) convertView.findViewById(R.id.select);

          select.setOnClickListener( new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  selectTeam(groupPosition, position);
              }
          }) ;

          // For a team named "Red" with 3 members, the row reads "Red (3)".
          fname.setText( item.name + " (" + item.memberCount + ")");

          return convertView;
       }

       @Override
       // This Function used to get the number of children of per parent(header)
       public int getChildrenCount(int groupPosition) {
          // The child count reads the same keyed list as getChild, so the two stay in step.
          return ((ArrayList)groupTeams.get( teamsKey((GroupItem)groups.get(groupPosition)))).size();
       }

       @Override
       // This Function used to get header value
       public Object getGroup(int groupPosition) {
          // Returns the group's name as a String, which getGroupView casts back for the header
          // text.
          return ((GroupItem)groups.get(groupPosition)).name;
       }

       @Override
       public int getGroupCount() {
          return groups.size();
       }

       // This Function used to get header ID
       @Override
       public long getGroupId(int groupPosition) {
          // The group position is used as its ID.
          return groupPosition;
       }

       @Override
       // This Function used to inflate parent rows view
       public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

          String headerTitle = (String) getGroup(groupPosition);
          if (convertView == null) {
             // The header row is inflated only when there is no recycled view to reuse.
             LayoutInflater inflater = (LayoutInflater) this.context
                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             convertView = inflater.inflate(R.layout.item_parent_groups, null);
          }

          TextView parentTextView = (TextView) convertView.findViewById(R.id.search_text);
          parentTextView.setTypeface(null, Typeface.BOLD);
          parentTextView.setText(headerTitle);



          ImageView deleteGroup = (ImageView) convertView.findViewById(R.id.delete) ;

          // The delete, edit and add-team buttons on each header act on the group at this
          // position.
          deleteGroup.setOnClickListener( new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      showDeleteGroupDialog(groupPosition);

                  }
                  }) ;

          ImageView editGroup = (ImageView) convertView.findViewById(R.id.edit) ;

          editGroup.setOnClickListener( new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      showEditGroupDialog(groupPosition);
                  }
                  }) ;

          ImageView addTeam =(ImageView) convertView.findViewById(R.id.add);
          addTeam.setOnClickListener( new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      showNewTeamDialog(groupPosition);
                  }
              });

          return convertView;
       }

       @Override
       // This Function used to get header ID's state
       public boolean hasStableIds() {
          return true;
       }

       @Override
       // This Function used to set child is selectable or not
       public boolean isChildSelectable(int groupPosition, int childPosition) {
          return true;
       }

    }

    GroupAdapter groupAdapter;

    /** show a dialog for adding a new group **/
    public void showAddGroupDialog() {
        // set data into dialog -----------------
        GroupDialogFragment groupDF = GroupDialogFragment.newGroupInstance(this,groupId);
        // Request code 1 is the insert case in onActivityResult, which reads the NAME and ID
        // extras.
        groupDF.setTargetFragment(this, 1);
        groupDF.show4(getFragmentManager());
    }

    /** delete a group **/
    public void showDeleteGroupDialog(final int position) {
        // Confirming removes the group's AGRUPACIONES row by ID, then drops it from groups at the
        // same position.
        String msg = getActivity().getResources().getString(R.string.delete_element);
        msg = String.format(msg,((GroupItem)groups.get(position)).name);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The ID is read before groups.remove below, while the position still points at
                // this group.
                String sql = "DELETE FROM AGRUPACIONES WHERE ID=" + ((GroupItem)groups.get(position)).id;
                DatabaseHelper f = DatabaseHelper.getInstance(getActivity());
                f.executeWriteSql(sql);

                AppUtils.showToast(getActivity(), R.string.element_successfully_deleted);
                groups.remove(position);
                groupAdapter.notifyDataSetChanged();
                dialogInterface.dismiss();

            }
        };
        AppUtils.showConfirmDialog(getActivity(), msg, listener);
    }

    /** show  a dialog for editing a group **/
    public void showEditGroupDialog(int position) {
        // set data into dialog -----------------
        GroupDialogFragment groupDF = GroupDialogFragment.newInstance(this, ((GroupItem) groups.get(position)).name, ((GroupItem) groups.get(position)).id, groupId, position);

        // Request code 2 is the update case. The position is passed to the dialog so the result
        // can bring back POSITION and the right entry gets renamed.
        groupDF.setTargetFragment(this, 2);
        groupDF.show4(getFragmentManager());
    }

    /**
     * show a dialog for adding a new team
     * @param groupPosition position of group where this new team will be added
     */
    private void showNewTeamDialog(int groupPosition) {

       // A null item puts showTeamDialog in create mode.
       showTeamDialog (groupPosition, null);

    }

    /**
     * Builds the name-and-color dialog. If item is null, confirming inserts a new team into the
     * given group; otherwise it updates item in place.
     */
    private void showTeamDialog(final  int groupPosition, final TeamItem item) {

        // show dialog-----------
        View layout = View.inflate(getActivity(), R.layout.name_as_text_with_color_dialog, null);
        // Must run before applyColor, because setupButtons assigns colorDrawable and applyColor
        // paints it.
        setupButtons(layout);

        final TextView teamName = layout.findViewById(R.id.edit_name);

        // dialog title
        TextView textTitle = (TextView) layout.findViewById(R.id.dialog_title);
        textTitle.setText(R.string.new_team);

        // default transparent
        applyColor(0);

        // When editing, the dialog starts with the team's current name and color instead of the
        // empty, transparent default.
        if (item != null) {

            //fill info in control iff we are editing
            teamName.setText(item.name);
            applyColor(item.color);
        }

        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // An empty name shows a toast and saves nothing.
                if (teamName.getText().toString().isEmpty()) {
                    AppUtils.showToast(getActivity(), R.string.enter_a_course_name);
                } else {
                    if (item      == null) {
                        TeamItem newItem = new TeamItem();
                        // The new team's parent is the group at groupPosition, captured when the
                        // dialog was built.
                        long parentId = groups.get(groupPosition).id;

                        ContentValues row = new ContentValues();
                        newItem.name = teamName.getText().toString();
                        newItem.color = color;
                        newItem.groupId = parentId;



                        // add to database ------
                        row.clear();
                        // The saved color is the shared field as last set by the transparent
                        // button, applyColor or the picker.
                        row.put("NAME", newItem.name);
                        row.put("COLOR", color);
                        row.put("AGRUPACIONID", parentId);

                        DatabaseHelper f = DatabaseHelper.getInstance(getActivity());
                        // insertRow returns the new row ID, which later delete and edit actions on
                        // this team need.
                        newItem.id = f.insertRow("EQUIPOS", row);

                        // add to local collection too
                        ArrayList<TeamItem> myProducts = groupTeams.get(teamsKey(groups.get(groupPosition)));
                        // Appends to the group's own list, found by its key, so the new row
                        // appears under the right header.
                        myProducts.add(newItem);

                        groupAdapter.notifyDataSetChanged();
                    } else {
                        // update this item
                        ContentValues row = new ContentValues();
                        // Update path: writes the name and color to the row with the team's ID.
                        row.put("NAME", teamName.getText().toString());

                        // update color
                        row.put("COLOR", color);

                        DatabaseHelper f = DatabaseHelper.getInstance(getActivity());
                        f.updateRow("EQUIPOS", row, "ID=" + item.id);

                        // The in-memory item changes only after the database update, so the list
                        // and table stay the same.
                        item.name = teamName.getText().toString();
                        item.color = color;
                        groupAdapter.notifyDataSetChanged();

                        // notify the host activity
                        Bundle b = new Bundle();
                        b.putLong("AGRUPACIONID", item.groupId);
                        b.putLong("EQUIPOID", item.id);
                        b.putInt("COLOR", item.color);

                        // The host activity hears about the team's group, id and new color; this
                        // call happens only when an existing team is edited.
                        listener.onTeamSelected(b);

                    }
                }
            }
        } ;

        // The group's name becomes the dialog title passed to showCustomViewDialog.
        String title = groups.get(groupPosition).name;

        AppUtils.showCustomViewDialog(getActivity(), layout, action, title);
    }

    /**
     * count team members of a team
     * @return number of team members
     */
    private int countTeamMembers(long id) {
        // Stays 0 when the COUNT query gives no row.
        int count = 0;
        String sql = "SELECT COUNT(*) FROM ALUMNOS_EQUIPOS WHERE EQUIPOID=" + id;
        Cursor c = DatabaseHelper.getInstance(getActivity()).query(sql);
        if (c.moveToNext()){
            count = c.getInt(0);

        }
        // Closed once read, because countTeamMembers runs once per team during a load.
        c.close();
        return count;
    }

    /**
     * The rows arrive sorted so each group's rows are together. A change in ID starts a new
     * GroupItem. For rows (ID 1, EID 10), (1, 11), (2, null), group 1 gets teams 10 and 11 and
     * group 2 gets an empty list.
     */
    private void loadGroups(Cursor cursor) {

        groups.clear();
        groupTeams.clear();

        if (cursor.moveToFirst()) {
            GroupItem item = null;
            long previous = -1;
            ArrayList<TeamItem> myProducts= null ;
            do {
                // previous starts at -1, so the first row always starts a group.
                if ( previous  != cursor.getLong (cursor.getColumnIndex("ID"))) {
                    previous = cursor.getLong (cursor.getColumnIndex("ID"));
                    String category = cursor.getString(cursor.getColumnIndex("AGRUPACION_NAME"));

                    item = new GroupItem();
                    item.id = previous;
                    item.name = category;
                    groups.add(item);
                    myProducts = new ArrayList<>();
                    // Teams are keyed by group ID, so two groups with the same name keep
                    // separate map entries.
                    groupTeams.put(teamsKey(item), myProducts);
                }
                // The LEFT JOIN gives a group with no teams one row with a null EID; that row
                // creates the group but no team.
                if ( !cursor.isNull (cursor.getColumnIndex("EID"))) {

                    TeamItem teamItem = new TeamItem();
                    teamItem.name = cursor.getString(cursor.getColumnIndex("EQUIPO_NAME" ));
                    teamItem.color = cursor.getInt(cursor.getColumnIndex("COLOR"));
                    teamItem.groupId = cursor.getLong(cursor.getColumnIndex("AGRUPACIONID"));
                    teamItem.id = cursor.getLong(cursor.getColumnIndex("EID"));
                    // One extra COUNT query per team loaded.
                    teamItem.memberCount = countTeamMembers(teamItem.id);
                    myProducts.add(teamItem);
                }
            } while (cursor.moveToNext());
        }
        // The cursor belongs to this method once passed in, and is closed here after the last row.
        cursor.close();
    }

    /**
     * The parent group whose groups are shown; -1 until onCreateView reads the spinner's
     * selection.
     */
    private long groupId = -1;
    /**
     * Returns every group of the selected groupId with its teams, one row per team or one row for
     * a group with no teams.
     */
    private Cursor queryGroups() {

               String q = "SELECT AG.ID, E.ID AS EID, AG.NAME AS AGRUPACION_NAME, E.NAME AS EQUIPO_NAME" +
                       ", E.COLOR" +
                       ", E.AGRUPACIONID" +
                       "  FROM AGRUPACIONES AG LEFT JOIN EQUIPOS E ON AG.ID=E.AGRUPACIONID ";
               q += " WHERE AG.GROUPID=" + groupId;
               // Sorting by ID after the case-insensitive name keeps rows of two groups with the
               // same name apart, which loadGroups relies on because it detects group changes by
               // ID.
               q += " ORDER BY AG.NAME COLLATE NOCASE, AG.ID, E.NAME ";

               Cursor c = DatabaseHelper.getInstance(getActivity()).query(q);
               Logger.log("doQUery=" + q);
               Logger.log("NUM ITEMS=" + c.getCount());
               // loadGroups calls moveToFirst again, so this positioning is not what the load
               // relies on.
               c.moveToFirst();
               return c;
           }


    /**
     * initialize all buttons controls and their listener
     * @param dialogView the dialog view
     */
    private void setupButtons (View dialogView) {
        // button to clear the color (transparent)
        Button btnTransparent = (Button) dialogView.findViewById(R.id.color_transparent);
        // The transparent button resets the shared color to 0 and clears the swatch.
        btnTransparent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor(0);

            }
        });

        // set the button for color picker
        ImageView colorPicker = (ImageView) dialogView.findViewById(R.id.color_picker);
        // Each dialog points colorDrawable at its own picker swatch, replacing the one from any
        // earlier dialog.
        colorDrawable = (GradientDrawable) colorPicker.getDrawable();
        colorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPicker cp;
                // If a color is already set, the picker opens on that color; otherwise it opens on
                // its default.
                if (color != 0) {
                    cp = ColorPicker.newInstanceWithColor(TeamGroupsFragment.this, TeamGroupsFragment.this.color);
                } else {
                    cp = ColorPicker.newInstance(TeamGroupsFragment.this);
                }
                cp.show(getActivity());
            }
        });
    }

    /**
     * reload groups and teams of the selected group from the database */
    private void reloadData() {

        // loadGroups clears these collections again before filling them.
        groupTeams.clear();
        groups.clear();
        Cursor industryCursor = queryGroups();

        industryCursor.getCount();
        loadGroups(industryCursor);

        // A new adapter is bound on every reload and takes the same shared collections.
        groupAdapter = new GroupAdapter(getActivity(), groups, groupTeams);

        listView.setAdapter(groupAdapter);

    }

    private ExpandableListView listView;

    /** apply a selected color **/
    private void applyColor(int value) {
        // Updates the saved value and the dialog swatch together, so what is shown matches what
        // will be saved.
        color = value;
        colorDrawable.setColor(color);
    }

    /** color was selected **/
    @Override
    public void onColorChanged(ColorPicker pickerDialog) {
        // The local color hides the field, so the field is set through the qualified name below.
        int color = pickerDialog.getColor();
        colorDrawable.setColor(color);
        TeamGroupsFragment.this.color = color;

    }

    /** group was updated**/
    @Override
    public void  onGroupUpdated(int position, String name, long groupId) {
        // Adapter lookups go through the group's ID, so the team list stays under the same key
        // after the rename.
        groups.get(position).name = name;

        // Only the name changes; the teams stay under the same ID key.
        groupAdapter.notifyDataSetChanged();
    }

    /** group was inserted **/
    @Override
    public void onGroupInserted(String name, long groupId) {
        try {

            GroupItem subjectItem = new GroupItem();
            subjectItem.name = name;
            subjectItem.id = groupId;

            // Added at the end, not in name order, until the next reload sorts it.
            groups.add(subjectItem);

            // add to local collection too
            ArrayList<TeamItem> myProducts = new ArrayList<>();
            // A new group starts with an empty team list so getChildrenCount and getChild find an
            // entry under its ID.
            groupTeams.put(teamsKey(subjectItem), myProducts);

            groupAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

      // Container Activity must implement this interface
    @Override
    public void onAttach (Activity activity) {
        // The cast below fails with a ClassCastException if the host activity does not implement
        // OnTeamSelectedListener.
        super.onAttach(activity);
        try {
            listener =  (OnTeamSelectedListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentSimbolorNotaListener");
        }
    }
    /** called when the group dialog or the teams activity returns **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 and 2 come from the group dialogs' target request codes, and 100 from the team editor
        // activity.
        switch (requestCode) {
            case 1 :

                if (resultCode == Activity.RESULT_OK) {
                    // A missing ID extra gives 0.
                    onGroupInserted(data.getStringExtra("NAME"), data.getLongExtra("ID", 0));
                }
                break;
            case 2  :
                if (resultCode == Activity.RESULT_OK) {
                    // A missing POSITION extra gives -1.
                    onGroupUpdated(data.getIntExtra("POSITION", -1 ), data.getStringExtra("NAME"), data.getLongExtra ("ID", 0) );
                }
                break;
            case 100 :
                Logger.log("DESPUES DE ACTIVITY EQUIPOS");
                // The team editor may have changed teams and members, so everything is read again
                // from the database.
                reloadData();
                if (groupAdapter  != null) {
                    groupAdapter.notifyDataSetChanged();
                }

            default:
                break;
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view  = inflater.inflate( R.layout.group_fragment, container, false);
        listView =(ExpandableListView) view.findViewById(android.R.id.list);
        // Shows the empty view while the adapter has no groups.
        listView.setEmptyView(view.findViewById(android.R.id.empty));

        final Spinner spinnerSubjects = (Spinner) view.findViewById(R.id.spinner);
        spinnerSubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             @Override
             public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                 SpinnerItem s =(SpinnerItem) adapterView.getAdapter().getItem(i);
                 // Reloads only when the selection really changes. After onCreateView has read the
                 // spinner's selection into groupId, the spinner's first callback for that item
                 // does not trigger a second query.
                 if (s.id != groupId) {
                     groupId = s.id;

                     reloadData();

                     if (groupAdapter != null) {
                         groupAdapter.notifyDataSetChanged();
                     }
                 }


             }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        SchoolSpinnerHelper sh = new SchoolSpinnerHelper();
        // Fills the spinner and tries to preselect the current groupId.
        sh.fillGroupsSpinnerWithLayout(getActivity(), spinnerSubjects, groupId, android.R.layout.simple_spinner_dropdown_item, false);

        // read back the id actually selected in the spinner
        groupId = sh.getSelectedId(spinnerSubjects);

        // Opens the dialog for adding a group to the selected groupId.
        FloatingActionButton addSubjectButton = (FloatingActionButton) view.findViewById(R.id.add_subject);

        addSubjectButton.setOnClickListener((new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                showAddGroupDialog();
            }
            }));

        // The first load uses the groupId read back from the spinner.
        reloadData();
        return view;
    }

}
