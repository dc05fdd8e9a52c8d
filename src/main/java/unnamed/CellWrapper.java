/*
 * Header cell for one column of a TableFixHeaders grid, bound to an ActivityDataObject that
 * mirrors a row of the ACTIVITY table. bindData wires the views, icons, font settings and click
 * handlers, then updateContent fills in the text, the type-specific icons and the color. Callbacks
 * from the dialogs the cell opens (color picker, formula and calculation dialogs, notes, icon
 * gallery, group options) write changes into data, persist most of them to the ACTIVITY row, and
 * push them to the table by the column index data.defaultIndex. Context-menu actions edit, delete,
 * duplicate, hide, recolor or share the column. bindData must run before most methods, because
 * they read data, table and the two text views it sets.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tordador.tablefixheaders.TableFixHeaders;
import com.tordador.tablefixheaders.adapters.ActivityDataObject;
import com.tordador.tablefixheaders.gallery.GalleryActivity;
import com.tordador.tablefixheaders.views.VerticalTextView;
import com.chinalwb.are.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.view.IconicsImageView;

/**
 * Implements six listener interfaces so that each dialog it opens can call back into this same
 * cell. The static ...Of helpers at the end expose its fields to lambdas and other callers.
 */
public class CellWrapper
    extends RelativeLayout
    implements
 ColorPicker.CellEditListener,
 CalculationsDialog.Caller,
 CalculationsDialog.ChangeListener,
 NotesDialog.NotesListener,
 GalleryActivity.IconResultListener,
 GroupOptionsDialog.GroupChangeListener {

    /*=====================================================================
     * region FIELDS
     *=====================================================================*/

    public FormulaDialog calculationEditor;
    public CalculationsDialog calculationViewer;
    public Context context;
    /**
     * Static, so one flag is shared by every cell. The col_color menu item sets it to true just
     * before the color picker opens. onColorChanged reads it to decide whether to persist the
     * picked color, and saveColor resets it to false.
     */
    public static boolean calculating = false;
    public ActivityDataObject data = null;
    /**
     * Static drawable that onColorChanged recolors live when no menu-started color change is
     * pending; onColorChanged skips it while it is null.
     */
    public static GradientDrawable sharedBackground;
    public VerticalTextView titleView = null;
    public TextView subtitleView = null;
    public TableFixHeaders table;
    /**
     * Last color applied through saveColor or the picker; applyColorToTable pushes this field, not
     * data.color, to the table.
     */
    public int color = 0;
    /**
     * Width in pixels at or below which onLayout hides the subtitle. It is 0 until bindData loads
     * it from the column_collapse_width dimension.
     */
    public int collapseWidth = 0;
    /**
     * Cell height that onMeasure forces; it is set from the MAIN_HEIGHT param in bindData or by
     * setHeight.
     */
    public int height = 0;

    /*=====================================================================
     * endregion FIELDS
     *=====================================================================*/

    /*=====================================================================
     * region INITIALIZATION
     *=====================================================================*/

    public CellWrapper(Context context) {
        super(context);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates column_header_cell with this cell as the attached root, so the title, subtitle
        // and icon views later found by id are its children.
        inflater.inflate(R.layout.column_header_cell, this, true);

        this.context = context;
    }

    public void bindData(Context context, TableFixHeaders table,
        ActivityDataObject data, int defCol, Bundle params) {

        this.setTag(2);

        this.context = context;

        this.data = data;

        this.table = table;

        this.color = data.color;

        // Writes the column index into the data object itself, so getCol, the table calls and the
        // delete actions all use defCol.
        this.data.defaultIndex = defCol;

        // Falls back to the app default when the bundle has no MAIN_HEIGHT. applyWidth then uses
        // this value as the layout height and keeps the current width, which is 0 before the first
        // layout pass.
        this.height = params.getInt("MAIN_HEIGHT", AppUtils.getDefaultMainCellHeight(
                context));
        applyWidth(this.height);

        // Loaded only once per instance, so rebinding the same cell keeps the earlier value.
        if (collapseWidth == 0) {
            collapseWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.column_collapse_width);
        }

        // Both views must be looked up before the font size, font color and listener calls below,
        // which all dereference them.
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);

        setTitleFontSize(params.getInt("TITLE_SIZE", AppUtils.getDefaultTitleFontSize(
                context)));
        setSubTitleFontSize(params.getInt("SUBTITLE_SIZE",
                AppUtils.getDefaultSubtitleFontSize(
                        context)));

        final IconicsImageView calculations = findViewById(
            R.id.img_calculations);

        // Taps on the title, the subtitle or the cell itself all open the edit dialog. Long
        // presses on any of the three open the context menu.
        titleView.setOnClickListener(v -> {
            showEditDialog();
        });

        subtitleView.setOnClickListener(v -> {
            showEditDialog();
        });

        this.setOnClickListener(v -> {
            showEditDialog();
        });

        // Font color comes from the COLOR_FONT_COLUMNS preference, and is black when the
        // preference is unset.
        this.setFontColor(PreferencesStore.getInstance(context).getInt(
            "COLOR_FONT_COLUMNS", Color.BLACK));

        this.setOnLongClickListener(v -> {
            showContextMenu();
            return true;
        });

        titleView.setOnLongClickListener(v -> {
            showContextMenu();
            return true;
        });

        subtitleView.setOnLongClickListener(v -> {
            showContextMenu();
            return true;
        });

        // -- Pick icon 1 logic
        final ImageView icon1 = (ImageView) findViewById(R.id.icon1);
        // A name that is a drawable resource is shown directly. Any other non-empty name is drawn
        // by IconBuilder in icon1Color at the small side-icon size. An empty name clears the view
        // and hides it with INVISIBLE, so it keeps its space in the layout.
        if (!StringUtils2.isEmpty(this.data.icon1)) {
            icon1.setVisibility(VISIBLE);

            if (AppUtils.isDrawableResource(this.data.icon1)) {
                // With a null default package, the name is looked up exactly as given.
                final int resId = context.getResources().getIdentifier(
                    this.data.icon1, "drawable", null);
                icon1.setImageResource(resId);
            } else {
                icon1.setImageDrawable(
                    new IconBuilder(context).setIcon(this.data.icon1).setColor(
                        this.data.icon1Color).setSize(AppUtils.pixelsToDp(
                                this.context, R.dimen.cell_side_icon_small)));
            }

            // Registers a tap that reopens the gallery with this icon's name, its color and slot
            // 1, so onResult knows which slot to replace.
            setIconClickListener(icon1, this.data.icon1, this.data.icon1Color, 1);
        } else {
            icon1.setImageDrawable(null);
            icon1.setVisibility(INVISIBLE);
        }

        // -- Pick icon 2 logic
        final ImageView icon2 = (ImageView) findViewById(R.id.icon2);
        // Same rules as icon 1, applied to slot 2 with icon2Color.
        if (!StringUtils2.isEmpty(this.data.icon2)) {
            icon2.setVisibility(VISIBLE);

            if (AppUtils.isDrawableResource(this.data.icon2)) {
                final int resId = context.getResources().getIdentifier(
                    this.data.icon2, "drawable", null);
                icon2.setImageResource(resId);
            } else {
                icon2.setImageDrawable(
                    new IconBuilder(context).setIcon(this.data.icon2).setColor(
                        this.data.icon2Color).setSize(AppUtils.pixelsToDp(
                                this.context, R.dimen.cell_side_icon_small)));
            }

            setIconClickListener(icon2, this.data.icon2, this.data.icon2Color, 2);

        } else {
            icon2.setImageDrawable(null);
            icon2.setVisibility(INVISIBLE);
        }

        updateNotesIcon();

        // -- On click open calculations
        calculations.setOnClickListener(v -> {

            // A per-activity preference flag, calculations_is_creator_ followed by the activity
            // id, decides the dialog: true opens the formula editor, false opens the calculations
            // viewer. Both dialogs get this cell as caller and as listener.
            if (PreferencesStore.getInstance(context).getBoolean(
                    "calculations_is_creator_" + getDataOf(this
                            ).activityId,
                    false)) {
                calculationEditor = new FormulaDialog();
                // Caller is the related cell
                calculationEditor.show(getHostContext(this), this, this,
                        getDataOf(this).activityId, getDataOf(this).groupId);

            } else {
                calculationViewer = new CalculationsDialog();
                // Caller is the related cell
                calculationViewer.show6(getHostContext(this), this, this,
                        getDataOf(this).title, getDataOf(this).activityId,
                        getDataOf(this).groupId, getDataOf(this).tabId);
            }
        });

        // Fills in the text, the type icons and the color. With refreshColor true and the other
        // two flags false, the color is set on this cell only: the database is not written and the
        // table column is not recolored.
        updateContent(true, false, false);

        setVisibility(View.VISIBLE);

        requestLayout();

    }

    /*=====================================================================
     * endregion INITIALIZATION
     *=====================================================================*/

    /*=====================================================================
     * region INTERFACES
     *=====================================================================*/

    @Override
    public void onColorChanged(ColorPicker dialog) {
        // When the picker was opened from the col_color menu item, calculating is true. The color
        // is then saved to the database and applied to the table column, and saveColor clears the
        // flag. Otherwise only sharedBackground is recolored, and only when it exists.
        color = dialog.getColor();

        // -- If a color set method called then apply color
        if (calculating) {
            saveColor(color, true, calculating);
        } else if (sharedBackground != null) {
            sharedBackground.setColor(color);
        }
    }

    @Override
    public void onGroupRefresh() {
        // Asks the table to refresh its parent fragment after the group options change.
        table.refreshParentFragment();
    }

    @Override
    public void onConfirm(Boolean isNumeric) {
        // True opens the calculations viewer and false opens the formula editor. Both use the
        // stored context as host, with data's ids and this cell as caller.
        if (isNumeric) {
            calculationViewer = new CalculationsDialog();
            // Caller is the related cell
            calculationViewer.show6(context, this, this, data.title,
                    data.activityId, data.groupId, data.tabId);
        } else {
            calculationEditor = new FormulaDialog();
            // Caller is the related cell
            calculationEditor.show(context, this, this, data.activityId,
                    data.groupId);
        }
    }

    @Override
    public void onCalculationDone() {
        // Only columns of grade type 1 are calculated, the same type for which updateContent shows
        // the calculator icon. A null table is logged as a warning, and nothing is computed.
        if (data.gradeType != 1) {
            return;
        }

        // Calculate cell data by column
        if (table != null) {
            table.calculateCell(data.activityId, data.defaultIndex);
        } else {
            AppUtils.logError(Log.WARN,
                    "HeaderRowCellView.doCalculations() mTable=null", null);
        }
    }

    @Override
    public void onNotesChanged(NotesDialog editor) {
        // The new notes text replaces data.notes. An empty string hides the notes icon with GONE.
        data.notes = editor.getNotes();

        final ImageView notes = (ImageView) findViewById(R.id.img_notes);
        if (data.notes.isEmpty()) {
            notes.setVisibility(GONE);
        } else {
            notes.setVisibility(VISIBLE);
        }

        // Save into database
        final DatabaseHelper database = DatabaseHelper.getInstance(context);
        final ContentValues rowValues = new ContentValues();
        rowValues.put("NOTES", data.notes);

        // Persists only the NOTES column of this activity's row, which is selected by its id.
        database.updateRow("ACTIVITY", rowValues, "ID=" + data.activityId);
    }

    @Override
    public void onResult(String icon, int color, int position, Bundle bundle) {

        // The slot number comes from NUMICON in the bundle, the key setIconClickListener puts
        // there. A missing bundle or a value of 0 means the caller did not name a slot.
        int numIcon = 0;
        if (bundle != null) {
            numIcon = bundle.getInt("NUMICON", 0);
        }

        // if not received the icon number, set the number by available
        if (numIcon == 0) {

            // Fills the first empty slot. Example: with icon1 set and icon2 empty, numIcon becomes
            // 2. With both set, numIcon stays 0, neither slot changes, and the current values are
            // still written to the database below.
            if (StringUtils2.isEmpty(data.icon1)) {
                numIcon = 1;
            } else if (StringUtils2.isEmpty(data.icon2)) {
                numIcon = 2;
            }

        }

        if (numIcon == 1) {

            data.icon1 = icon;
            data.icon1Color = color;

            final ImageView icon1 = (ImageView) findViewById(R.id.icon1);

            // An empty icon name clears the slot: the name becomes null and the view is hidden
            // with GONE.
            if (StringUtils2.isEmpty(data.icon1)) {
                data.icon1 = null;
                icon1.setImageDrawable(null);
                icon1.setVisibility(GONE);
            } else {
                icon1.setImageDrawable(
                    new IconBuilder(context).setIcon(icon).setColor(
                        color).setSize(AppUtils.pixelsToDp(context,
                                R.dimen.cell_side_icon_small)));

                // Re-registers the tap listener so that it captures the new name and color.
                setIconClickListener(icon1, data.icon1, data.icon1Color, 1);
                icon1.setVisibility(VISIBLE);
            }

        }

        if (numIcon == 2) {

            data.icon2 = icon;
            data.icon2Color = color;

            final ImageView icon2 = (ImageView) findViewById(R.id.icon2);
            if (StringUtils2.isEmpty(data.icon2)) {
                data.icon2 = null;
                icon2.setVisibility(GONE);
                icon2.setImageDrawable(null);
            } else {

                icon2.setVisibility(VISIBLE);

                icon2.setImageDrawable(
                    new IconBuilder(context).setIcon(icon).setColor(
                        color).setSize(AppUtils.pixelsToDp(context,
                                R.dimen.cell_side_icon_small)));

                setIconClickListener(icon2, data.icon2, data.icon2Color, 2);

            }
        }

        // Save icons into database
        final ContentValues rowValues = new ContentValues();
        // All four icon columns are written every time, including those of the slot that did not
        // change.
        rowValues.put("ICON1", data.icon1);
        rowValues.put("ICON2", data.icon2);
        rowValues.put("ICON1_COLOR", data.icon1Color);
        rowValues.put("ICON2_COLOR", data.icon2Color);

        final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        dbHelper.updateRow("ACTIVITY", rowValues, "ID=" + data.activityId);
    }

    /*=====================================================================
     * endregion INTERFACES
     *=====================================================================*/

    /*=====================================================================
     * region GETTERS / SETTERS
     *=====================================================================*/

    public int getCol() {
        return data.defaultIndex;
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // The menu info carries this cell and a fixed position of "0".
        final CellContextMenuInfo info = new CellContextMenuInfo(this);
        info.setPosition(0 + "");
        return info;
    }

    public ActivityDataObject getData() {
        return data;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * The argument becomes the layout height; the width is the view's current width.
     */
    public final void applyWidth(int width) {
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
            this.getWidth(), width);
        this.setLayoutParams(rowParams);
    }

    /**
     * With notify false nothing changes. With true, the cell takes the new width at its current
     * height, and the table resizes the column at data.defaultIndex.
     */
    public void setWidthAndNotify(int width, boolean notify) {
        if (notify) {
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(width,
                    this.getHeight());
            this.setLayoutParams(rowParams);

            table.setColumnWidth(data.defaultIndex, width);
        }
    }

    /**
     * Uses the color field, which saveColor keeps equal to data.color.
     */
    public final void applyColorToTable() {
        table.setColumnColor(data.defaultIndex, color);
    }

    /**
     * Sets the subtitle's visibility before super lays out the children, so the change applies in
     * the same pass. A width equal to collapseWidth counts as collapsed. Example: with
     * collapseWidth 40, a width of 40 hides the subtitle and a width of 41 shows it.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        // if column is very small, hide subtitle
        if (getWidth() <= collapseWidth) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
        }

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Children are measured by super first. Then the cell's own size is forced to data.width
        // (the default width when unset) by the stored height, ignoring the parent's specs. Before
        // bindData, super's result stays.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (data != null) {
            setMeasuredDimension(data.width > 0 ? data.width : AppUtils.getDefaultActivityWidth(getContext()), height);
        }
    }

    /*=====================================================================
     * endregion GETTERS / SETTERS
     *=====================================================================*/

    public final void confirmDeleteColumn() {

        // After one confirmation, every column is deleted. The loop removes the column that header
        // cell 0 belongs to, and repeats while columns remain and a header cell 0 exists.
        try {
            final Resources resources = context.getResources();
            String message = String.format(resources.getString(
                R.string.delete_confirm_format), context.getString(
                    R.string.all_columns));

            DialogInterface.OnClickListener listener = (dialog, which) -> {
                do {
                    if (getTableOf(this).getHeaderCell(0) != null) {
                        int col = getTableOf(this).getHeaderCell(0).getData().defaultIndex;
                        getTableOf(this).removeColumn(col);
                    }
                } while (getTableOf(this).getNumCols() > 0 && getTableOf(this).
                        getHeaderCell(0) != null);

                AppUtils.showToastResId(getHostContext(this),
                        R.string.columns_deleted);
                dialog.dismiss();
            };

            // The cast requires context to be an Activity. Any exception thrown while building the
            // message or showing the dialog is caught, logged, and reported with a
            // cannot_open_dialog toast.
            AppUtils.showConfirm((Activity) context, message, listener);

        } catch (final Exception ex) {
            AppUtils.logError(Log.ERROR, "ERROR HeaderRowCellView.deleteColumn()",
                ex);
            AppUtils.showToastResId(context, R.string.cannot_open_dialog);
        }
    }

    public final void confirmDeleteActivity() {

        try {
            final Resources resources = context.getResources();
            String message = String.format(resources.getString(
                R.string.delete_confirm_format),
                titleView.getText().toString());

            DialogInterface.OnClickListener listener = (dialog, which) -> {
                // Removes only this cell's column, using its index as read when the user confirms.
                getTableOf(this).removeColumn(getDataOf(this).defaultIndex); // delete with this column index

                AppUtils.showToastResId(getHostContext(this), R.string.columns_deleted);

                dialog.dismiss();
            };

            AppUtils.showConfirm((Activity) context,
                    message,
                    listener);

        } catch (final Exception ex) {
            AppUtils.logError(Log.ERROR, "ERROR HeaderRowCellView.deleteColumn()",
                ex);
            AppUtils.showToastResId(context, R.string.cannot_open_dialog);
        }
    }

    /**
     * Adds a copy of this column's activity as a new ACTIVITY row in the same group, term and tab,
     * then adds it to the table. The copy goes last by default, or first when the
     * key_preference_insert_column_beginning preference is set.
     */
    public final void insertNewColumn() {
        // -- Get last column index to append in the end
        final ContentValues rowValues = new ContentValues();

        rowValues.clear();
        // The source row is reloaded from the database by this id, so the copy takes its stored
        // values rather than this cell's in-memory data.
        long toDuplicate = data.activityId;
        // Example: with 3 columns, the new row gets POSITION 3.
        int newPosition = table.getNumCols(); // Insert in the end by default

        final boolean insertInBeginning = PreferencesStore.getInstance(
            getContext()).getBoolean("key_preference_insert_column_beginning",
                false);

        if (insertInBeginning) {
            // Shift every existing column one position to the right
            final String sqlQuery = "SELECT ID AS _id, TITLE, SUBTITLE, POSITION " +
                " FROM ACTIVITY " +
                " WHERE GROUPID=" +
                table.getGroupID() +
                " AND TERMID=" +
                table.getTermID() +
                "  AND TABID=" +
                table.getTabID() + " ORDER BY POSITION ASC";

            // Every row of this group, term and tab is shifted one place to the right: positions
            // 0, 1, 2 become 1, 2, 3, which frees position 0 for the new row.
            final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            final Cursor cursor = dbHelper.query(sqlQuery);

            if (cursor.moveToFirst()) {

                do {
                    // -- Read column values
                    long colId = cursor.getLong(cursor.getColumnIndex("_id"));
                    int oldPos = cursor.getInt(cursor.getColumnIndex("POSITION"));

                    final ContentValues rowCvalues = new ContentValues();
                    rowCvalues.put("POSITION", oldPos + 1);
                    dbHelper.updateRow("ACTIVITY", rowCvalues, "ID=" + colId);

                } while (cursor.moveToNext());
            }

            // Close opened cursor
            cursor.close();

            newPosition = 0;
        }

        // -- Load column data from the toDuplicate activity
        final ActivityDataObject activityData = ActivityDataObject.load(context,
            toDuplicate);

        // -- Build row values
        rowValues.put("GROUPID", data.groupId);
        // Group, term and tab come from this cell's data, and every other field is copied from the
        // reloaded row.
        rowValues.put("TERMID", data.termId);
        rowValues.put("TABID", data.tabId);
        rowValues.put("TITLE", activityData.title);
        rowValues.put("SUBTITLE", activityData.subtitle);
        // Grade ids equal to 0 are left out, so this insert does not set those columns.
        if (activityData.symbolGradeId != 0) {
            rowValues.put("SYMBOLGRADEID", activityData.symbolGradeId);
        }
        if (activityData.colorGradeId != 0) {
            rowValues.put("COLORGRADEID", activityData.colorGradeId);
        }
        rowValues.put("GRADETYPEID", activityData.gradeTypeId);
        rowValues.put("WIDTH", activityData.width);
        rowValues.put("HIDDEN", activityData.hidden);
        rowValues.put("COLOR", activityData.color);
        rowValues.put("ICON1", activityData.icon1);
        rowValues.put("ICON2", activityData.icon2);
        rowValues.put("ICON1_COLOR", activityData.icon1Color);
        rowValues.put("ICON2_COLOR", activityData.icon2Color);
        rowValues.put("NOTES", activityData.notes);
        // POSITION
        rowValues.put("POSITION", newPosition);
        rowValues.put("SHOW_PERCENTAGE", activityData.showPercentage);
        rowValues.put("LOCKED", activityData.locked);
        rowValues.put("DECIMALS", activityData.decimals);
        rowValues.put("ROUND_TYPE", activityData.roundType);

        // Save into database
        final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        // Keep the id of the new row
        activityData.activityId = dbHelper.insertRow("ACTIVITY", rowValues);

        // Add new column to the table
        table.addActivityColumn(activityData, null);
    }

    public final void showEditDialog() {
        // Linked values have no edit option
        if (data.linked) {
            // A linked column only shows a column_linked toast and never opens the editor.
            AppUtils.showToastResId(getContext(), R.string.column_linked);
        } else {
            AddColumnDialog dialog = AddColumnDialog.newInstance(
                    table.getParentFragment(),
                    table.getGroupID(),
                    table.getTermID(),
                    table.getTabID(),
                    data.activityId,
                    this);
            // The dialog targets the parent fragment with request code 5, and also receives this
            // cell.
            dialog.setTargetFragment(table.getParentFragment(), 5);
            dialog.showDialog(table.getParentFragment().getParentFragmentManager());
        }
    }

    public void setCol(int col) {
        // Changes only the stored index; the views and the table are not touched.
        data.defaultIndex = col;
    }

    public void setFontColor(int color) {
        titleView.setTextColor(color);
        subtitleView.setTextColor(color);
    }

    public void setHeight(int height) {
        // Stores the height for onMeasure, and also applies it to the layout params at the current
        // width.
        this.height = height;
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
            this.getWidth(), height);
        this.setLayoutParams(rowParams);
    }

    public void setSubTitleFontSize(int fontSizePx) {
        // Sizes are raw pixels (COMPLEX_UNIT_PX), not scaled sp.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
    }

    public void setTitleFontSize(int fontSizePx) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
    }

    /**
     * Returns true for every item, whether it was handled or not, including cmd_columns_options
     * and unknown ids.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.col_edit) {
            showEditDialog();
            return true;
        }

        if (itemId == R.id.col_delete_activity) {
            confirmDeleteActivity();
            return true;
        }

        if (itemId == R.id.col_delete) {
            confirmDeleteColumn();
            return true;
        }

        if (itemId == R.id.col_insert) {
            insertNewColumn();
            return true;
        }

        if (itemId == R.id.col_color) {
            // The shared calculating flag is set first, so that onColorChanged persists the chosen
            // color. The picker starts at data.color.
            calculating = true;
            ColorPicker.create(this, data.color)
                .show(context);
            return true;
        }

        if (itemId == R.id.col_color_rem) {
            // Removing the color saves transparent to both the table and the database, which also
            // clears calculating.
            saveColor(Color.TRANSPARENT, true, true);
            return true;
        }

        if (itemId == R.id.col_set_icon) {
            AppUtils.openGallery(context, this);
            return true;
        }

        if (itemId == R.id.col_hide) {
            // Collapses the column in the table first, then marks data hidden and stores it.
            table.setColumnCollapsed(data.defaultIndex, true);
            data.hidden = true;
            // Save the collapsed state in database
            data.updateFields(context, 4);

            return true;
        }

        if (itemId == R.id.col_share_rows) {
            shareRows();

            return true;
        }

        if (itemId == R.id.cmd_columns_options) {
            openActivityDialog();
        }

        return true;
    }

    public void shareRows() {
        final long[] values = new long[table.getNumRows()];

        for (int row = 0; row < table.getNumRows(); row++) {
            // Each row's id comes from that row's student cell. With no rows, no activity is
            // opened.
            values[row] = table.getStudentCell(row).getData().id;
        }

        if (table.getNumRows() > 0) {
            AppUtils.openGradeActivity(context, data, values,
                table.getGroupID(), table.getTermID(), table.getTabID());
            return;
        }

    }

    public void refreshColumns() {
        // Returns early when data or table is null, for example before bindData or after
        // releaseViews.
        if (data == null || table == null) {
            return;
        }

        for (int i = 0; i < table.getNumRows(); i++) {
            // Redraws each body cell of this column, one row at a time.
            table.getCell(i, data.defaultIndex).refreshDisplay();
        }
    }

    public void releaseViews() {
        // After this call, onMeasure keeps super's size, and any method that reads data or the
        // text views must not be called until bindData runs again.
        titleView = null;
        subtitleView = null;
        data = null;
    }

    /**
     * Replaces data with the object that reload returns for the current data.
     */
    public void reloadData() {
        // Update data reference from database
        data = ActivityDataObject.reload(this.context, data);
    }

    /*=====================================================================
     * region PRIVATE
     *=====================================================================*/

    public final void saveColor(int color, boolean applyToTable, boolean updateDatabase) {

        // Keeps the field and data.color in step. updateDatabase persists the color through
        // updateFields, and applyToTable recolors the column. calculating is reset in every case,
        // which ends a picker-started change.
        this.color = color;
        data.color = color;
        if (updateDatabase) {
            data.updateFields(context, 3);
        }

        if (applyToTable) {
            applyColorToTable();
        }

        calculating = false;
    }

    public void updateContent(boolean refreshColor, boolean spreadChanges,
        boolean reloadDatabase) {
        final ImageView attendanceIcon = findViewById(
            R.id.img_attendance_icon);
        // Grade type 5 shows an attendance icon chosen from data.tipoAsistencia, and reloads data
        // first when reloadDatabase is true. Every other type hides the icon.
        if (data.gradeType == 5) {
            if (reloadDatabase) {
                data = ActivityDataObject.reload(context, data);
            }

            attendanceIcon.setImageResource(
                AppUtils.getAttendanceIconResId(context,
                    data.tipoAsistencia));

            attendanceIcon.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.img_attendance_icon).setVisibility(GONE);
            attendanceIcon.setVisibility(GONE);
        }

        updateNotesIcon();

        final IconicsImageView calculations = (IconicsImageView) findViewById(
            R.id.img_calculations);
        // The calculator icon is set on every call, and is shown only for grade type 1, the type
        // onCalculationDone acts on.
        calculations.getIcon().icon(CommunityMaterial.Icon.cmd_calculator);

        // Calculation icon only for columns of type 1
        if (data.gradeType == 1) {
            calculations.setVisibility(VISIBLE);
        } else {
            calculations.setVisibility(GONE);
        }

        titleView.setText(data.title);
        subtitleView.setText(data.subtitle);

        if (refreshColor) {
            // refreshColor reapplies data.color. spreadChanges decides whether the table column is
            // recolored, and reloadDatabase decides whether the color is written back.
            saveColor(data.color, spreadChanges, reloadDatabase);
        }

        titleView.requestLayout();
        subtitleView.requestLayout();
    }

    public final void updateNotesIcon() {
        final IconicsImageView notes = (IconicsImageView) findViewById(
            R.id.img_notes);
        notes.getIcon().icon(FontAwesome.Icon.faw_sticky_note);

        // Empty or null notes hide the icon with INVISIBLE, so it keeps its space in the layout.
        if (StringUtils2.isEmpty(data.notes)) {
            notes.setVisibility(View.INVISIBLE);
        } else {
            notes.setVisibility(View.VISIBLE);
        }

        // The listener reads the notes at tap time through getDataOf, so the dialog opens with the
        // latest text. onNotesChanged then receives the edited notes.
        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotesDialog.create(CellWrapper.this).show(
                        getHostContext(CellWrapper.this),
                        getDataOf(CellWrapper.this).notes);
            }
        });
    }

    public final void setIconClickListener(ImageView icon, final String iconName,
        final int iconColor, final int iconNumber) {

        // Clears any earlier listener before setting the new one. The lambda captures the name,
        // color and slot at the moment it is registered.
        icon.setOnClickListener(null);
        icon.setOnClickListener(v -> {
            // A null name makes the tap do nothing.
            if (iconName == null) {
                return;
            }

            final Bundle extras = new Bundle();
            extras.putString("ICON", iconName);
            extras.putInt("NUMICON", iconNumber);
            extras.putInt("COLOR", iconColor);
            // Opens the gallery with request code 0 and the extras ICON, NUMICON and COLOR, with
            // this cell passed as the result listener.
            AppUtils.openGalleryIntent(getHostContext(this), this, 0, extras);
        });
    }

    /**
     * The dialog is scoped to the table's group, term and tab, and gets this cell as its change
     * listener.
     */
    public final void openActivityDialog() {
        // Show dialog to set options
        new GroupOptionsDialog(this,
            table.getGroupID(), table.getTermID(), table.getTabID()
        ).show(getContext());

    }

    /*=====================================================================
     * endregion PRIVATE
     *=====================================================================*/

    /*=====================================================================
     * region CONVENIENCE METHODS
     *=====================================================================*/

    public static Context getHostContext(final CellWrapper cellWrapper) {
        // These static accessors read or write the fields of the given cell directly; the lambdas
        // above use them in place of the fields.
        return cellWrapper.context;
    }

    public static FormulaDialog getCalculationEditor(final CellWrapper cellWrapper) {
        return cellWrapper.calculationEditor;
    }

    public static void setCalculationEditor(CellWrapper cellwrapper,
        final FormulaDialog formulaDialog) {
        cellwrapper.calculationEditor = formulaDialog;
    }

    public static void setCalculationViewer(CellWrapper cellwrapper,
        final CalculationsDialog calculationsDialog) {
        cellwrapper.calculationViewer = calculationsDialog;
    }

    public static void showEditDialogOf(final CellWrapper cellWrapper) {
        cellWrapper.showEditDialog();
    }

    public static ActivityDataObject getDataOf(final CellWrapper cellWrapper) {
        return cellWrapper.data;
    }

    public static CalculationsDialog getCalculationViewer(
        final CellWrapper cellWrapper) {
        return cellWrapper.calculationViewer;
    }

    public static TableFixHeaders getTableOf(CellWrapper cellWrapper) {
        return cellWrapper.table;
    }

    /*=====================================================================
     * endregion CONVENIENCE METHODS
     *=====================================================================*/
}
