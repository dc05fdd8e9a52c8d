package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.tordador.tablefixheaders.adapters.ActivityDataObject;
import com.tordador.tablefixheaders.gallery.GalleryActivity;
import com.tordador.utilidades.views.CircleImageView;
import com.chinalwb.are.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements three callbacks: onColorChanged for the colour picker, onResult for the icon gallery,
 * and updateRowTotals for rubric rows.
 */
public class BodyCellView extends RelativeLayout implements ColorPicker.CellEditListener, GalleryActivity.IconResultListener, RubricItemView.RubricListener
{
    /**
     * Does not redraw anything; it hands mData to saveCell, which starts a background
     * recalculation, so mData with its student and column must already be set.
     */
    public void refreshCell() { saveCell(mData); }

    /**
     * Set by bindCell. Most dialog and apply methods call table.getTable() or
     * table.getStudentCount() without a null check, so the cell must be bound before any editor
     * opens.
     */
    public TableFixHeadersAdapter table = null;
    public TextView gradeText;
    public ImageView gradeIcon;
    /**
     * The icon fields are static, so all cells share them. They hold the side-icon state of the
     * dialog currently being edited. leftIconSize and rightIconSize receive the colour ints from
     * icon1Color and icon2Color, and saveCellValues writes them back to those same fields.
     */
    public static IconicsImageView leftIconView;
    public static String leftIconName;
    public static int leftIconSize;
    public static IconicsImageView rightIconView;
    public static String rightIconName;
    public static int rightIconSize;

    /**
     * Static widget references set by setVariablesComun and createEditIconDialog2; they point at
     * the most recently built dialog, whichever cell opened it.
     */
    public static ImageView squareView;
    public static Switch checkSwitch;
    public static EditText valueEdit;
    public static IconicsImageView iconView;
    public static String iconName;
    /**
     * Filled by recalculateScore: score is the attendance count of the column's type, percentage
     * is that count over all attendance rows, both shown by AsistenciaGradeDialog.
     */
    public int score = 0;
    public double percentage = 0;
    /**
     * selectedRow is the student position and selectedCol the column index the open dialog is
     * editing. Both are set when a dialog opens and moved by next/previous. iconColor and
     * cellColor are the pending icon colour and cell colour, applied only when a value is saved.
     */
    public static int selectedRow=-1, selectedCol=-1, iconColor, cellColor;

    /**
     * Null until setCell, setData or bindCell runs; most methods dereference mData, mData.column
     * and mData.student directly.
     */
    public CellData mData;
    public Context context;

    public void onUnbind() {}

    /**
     * Inflates body_cell_view into this layout (attachToRoot true) and caches the grade text and
     * icon views; mData stays null until data is attached.
     */
    public BodyCellView(Context mContext)
    {
        super(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.body_cell_view, this, true);
        context=mContext;
        gradeText=(TextView)findViewById(R.id.grade_text);
        gradeIcon=(ImageView)findViewById(R.id.grade_icon);
    }

    public CellData getData() {
        return mData;
    }

    /**
     * Reads the lock flag from the student record, so it needs bound data.
     */
    public boolean isLocked() {
        return this.mData.student.locked;
    }

    /**
     * After this, methods that touch gradeText, gradeIcon or mData need a new bind; setColorGrade
     * and the runOnUiThread block in recalculateScore are the ones that check gradeText for null.
     */
    public void close() {
        gradeText = null;
        gradeIcon = null;
        mData = null;
    }

    /**
     * Returns silently while the column or student is missing, so a half-filled CellData keeps
     * whatever layout params the view had.
     */
    public void applySize() {
        if ( mData==null || mData.column==null || mData.student==null )
            return;
        int width = mData.column.width;
        int height = mData.student.height;

        // A stored width or height of zero or less means "use the default", e.g. column width 0
        // becomes AppUtils.getDefaultActivityWidth.
        if ( width<=0 )
            width = AppUtils.getDefaultActivityWidth(context);

        if ( height<=0 )
            height = AppUtils.getDefaultStudentHeight(context);

        setLayoutSize(width, height);
    }

    /**
     * Empty hook; the dialogs call it before and after navigating rows, so overriding it is how a
     * subclass reacts to row changes.
     */
    public final void onRowIndexChanged(int position) {

    }


    /**
     * Copies the pending dialog state from the static fields into mData and refreshes both side
     * icons, without writing to the database; callers follow it with mData.save(). checkSwitch is
     * read without a null check, so setVariablesComun must have run at least once.
     */
    public void saveCellValues() {
        if ( valueEdit!=null ) {
            // save is false because the caller persists the whole record afterwards; passing true
            // would also write NOTES on its own.
            setComments(valueEdit.getText().toString(), false);
        }

        // Reapplies the pending colour through the row-parity logic without the separate saveColor
        // write.
        setBackgroundColorCell(cellColor, false);

        // Any cell that runs this gets the icons and switch of the last dialog, because the source
        // fields are static.
        mData.icon1 = leftIconName;
        mData.icon2 = rightIconName;
        mData.icon1Color = leftIconSize;
        mData.icon2Color = rightIconSize;

        // minRequired comes from the dialog switch, so the same value lands on every cell updated
        // through this path.
        mData.minRequired = checkSwitch.isChecked();

        ImageView fi = (ImageView)findViewById(R.id.cell_left_icon);
        // Empty names and the transparent-colour resource name both mean "no icon": the name is
        // nulled in the record and the view collapses with GONE.
        if ( StringUtils2.isEmpty(mData.icon1) || "android:color/transparent".equals(mData.icon1) ) {
            mData.icon1 = null;
            fi.setImageDrawable(null);
            fi.setVisibility(View.GONE);
        } else {
            fi.setVisibility(View.VISIBLE);
            // Names that are drawable resources go through the table's image cache; any other name
            // is drawn as a font icon with the stored colour.
            if (AppUtils.isDrawableResource(mData.icon1)) {
                table.getTable().loadImageFromCache(context.getResources().getIdentifier(mData.icon1, "drawable", null), fi);
            } else {
                // Side icons here use cell_side_icon_size, while bindCell and onResult draw them
                // with cell_side_icon_small.
                fi.setImageDrawable(new IconBuilder(context).icon(mData.icon1).color(mData.icon1Color).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_size)));
            }
        }

        // The right slot follows the same rules as the left one, using icon2 and icon2Color.
        fi = (ImageView)findViewById(R.id.cell_right_icon);
        if ( StringUtils2.isEmpty(mData.icon2) || "android:color/transparent".equals(mData.icon2) ) {
            mData.icon2 = null;
            fi.setImageDrawable(null);
            fi.setVisibility(View.GONE);
        } else {
            fi.setVisibility(View.VISIBLE);
            if (AppUtils.isDrawableResource(mData.icon2)) {
                table.getTable().loadImageFromCache(context.getResources().getIdentifier(mData.icon2, "drawable", null), fi);
            } else {
                fi.setImageDrawable(new IconBuilder(context).icon(mData.icon2).color(mData.icon2Color).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_size)));
            }
        }
    }


    /**
     * Rubric callback: view is the rubric dialog's root, position the row whose item changed. The
     * row average is refreshed first, because updateTotal reads the ScoreView values that
     * updateRowAverage writes.
     */
    @Override
    public void updateRowTotals(View view, int position) {
        TableLayout rowsLayout = (TableLayout)view.findViewById(R.id.rows_layout);

        TextView tvTotal = (TextView)view.findViewById(R.id.tv_total);

        // The highest rubric score for this grade type; it caps each row's ScoreView and rescales
        // the total.
        int maxScore = queryMaxScore(mData.column.gradeTypeId);
        updateRowAverage(rowsLayout, position, maxScore);

        updateTotal(tvTotal, rowsLayout);
    }


    /**
     * Returns the stored grade value, not the display code kept in mData.gradeText.
     */
    public String getGradeText()
    {
        return mData.grade;
    }

    /**
     * gradeType 4 and 3 cells keep a value/code pair and redraw with call_id 1 (colour but no
     * symbol name). Others redraw from the grade alone with call_id 3, which allows both the
     * symbol name and colouring.
     */
    public void refreshDisplay() {
        if ( mData==null )
            return;

        if (
                mData.column.gradeType==4 ||
                mData.column.gradeType==3
        ) {
            setGradeTextAndCode(mData.grade, mData.gradeText, 1);
        } else {
            setGradeText(mData.grade, 3);
        }
    }

    /**
     * Same effect as setData; neither touches the views, so refreshDisplay or bindCell must
     * follow.
     */
    public void setCell(CellData data)
    {
        this.mData=data;
    }


    /**
     * forced is false, so formatGradeValue gets no request to force decimals.
     */
    public void setGradeText(String gradeText, int call_id)
    {
        setGradeTextInternal(gradeText, null, call_id, false);
    }

    /**
     * Shows a parsed value as a two-decimal percentage; "-" is kept as is to mean no value.
     */
    public void setFreeGradeText(String gradeText)
    {
        if (!Objects.equals(gradeText, "-")) {
            FontScaleParser parser = new FontScaleParser();
            double n = parser.parseDouble(gradeText);
            // The comma is swapped for a point so locales with a decimal comma still show e.g.
            // 12.3 as "12.30%".
            gradeText = String.format(Locale.getDefault(), "%.2f", n).replace(",", ".")+"%";
            this.gradeText.setText(gradeText);
        } else {
            this.gradeText.setText("-");
        }
        this.gradeText.requestLayout();
    }


    /**
     * Like setGradeText, but forceDecimal is forwarded to formatGradeValue for numeric columns.
     */
    public void setGradeTextWithFlag(String gradeText, int call_id, boolean forceDecimal)
    {
        setGradeTextInternal(gradeText, null, call_id, forceDecimal);
    }

    /**
     * The colour is stored in mData first, even if resolving the row colour fails below.
     */
    public void setBackgroundColorCell(int color, boolean save)
    {
        if ( mData==null )
            return;

        mData.color=color;

        // getColor can throw Resources.NotFoundException; it is caught so a missing colour
        // resource leaves the last background instead of crashing the bind.
        try
        {
            // Comprobamos los datos para saber si tenemos que poner el color base o el especificado
            if (PreferencesStore.getInstance(context).getDefaultBoolean(context, 11) && (mData.student.position+1)%2==0)
            {

                // With preference 11 set, rows at odd positions (the 2nd, 4th, ... row) get the
                // alternate row colour. A non-zero colour that differs from it replaces it:
                // position 1 with colour 0 shows the alternate colour, and with red it shows red.
                int base = getResources().getColor(R.color.grid_row_alternate);

                this.setBackgroundColor(base);
                if ( color!=0 && color!=base )
                    this.setBackgroundColor(color);

            } else
                this.setBackgroundColor(color);

        }
        catch (Resources.NotFoundException ex)
        {
            ex.printStackTrace();
        }

        // Only the colour column is written here; the rest of the record is not saved.
        if (save)
            mData.saveColor();
    }


    /**
     * Returns when gradeText is null, which is the state after close().
     */
    public void setColorGrade(String gradeText)
    {
        if ( this.gradeText == null )
            return;

        // A non-zero colorGradeId selects a colour scale from the grade, its value type and the
        // column maximum; otherwise the text is black.
        if ( mData.column.colorGradeId !=0 ) {
            // Calificaciones numéricas
            this.gradeText.setTextColor(AppUtils.getColorForGrade(context, gradeText, mData.column.colorGradeId, mData.column.tipoValorColor, mData.column.max));
        }
        else
            this.gradeText.setTextColor(Color.BLACK);
    }

    /**
     * Unlike setBackgroundColorCell(color, false), this persists the colour; team-colour
     * propagation uses it.
     */
    public void setColor(int color) {
        setBackgroundColorCell(color, true);
    }

    /**
     * Updates the colour preview square in the open dialog; it returns while no dialog has set
     * squareView.
     */
    private void setCuadradoColor(int color)
    {
        if ( squareView == null )
            return;

        // Colour 0 means no colour, shown as the empty square background with a delete mark.
        if ( color == 0 )
        {
            squareView.setImageDrawable(null);
            squareView.setBackgroundColor(0);
            squareView.setBackgroundResource(R.drawable.color_square);
            squareView.setImageResource(android.R.drawable.ic_delete);
        } else
        {
            squareView.setImageDrawable(null);
            // Paints the static cellColor; all callers assign cellColor before passing it, so both
            // hold the same value.
            squareView.setBackgroundColor(cellColor);
        }
    }

    /**
     * Central renderer for the grade area. It stores text as mData.grade and code as
     * mData.gradeText, then picks the widget and format from gradeType. call_id 2 or 3 allow
     * symbol names, and call_id 1 or 3 apply grade colouring.
     */
    public void setGradeTextInternal(String text, String code, int call_id, boolean forced)
    {
        // Starts from a black "-" so that any branch that sets no text leaves the empty marker.
        gradeText.setTextColor(Color.BLACK);
        gradeText.setText("-");
        mData.grade = text;
        mData.gradeText = code;

        // Empty input shows "-" and hides the icon: an empty value for any type except 5, or an
        // empty code for types 3 and 4. Type 5 is exempt because its value is computed from
        // attendance.
        if ( (StringUtils2.isEmpty(text) && mData.column.gradeType!=5)
                || (StringUtils2.isEmpty(code) && (mData.column.gradeType == 4
                                    || mData.column.gradeType == 3)) ) {
            gradeText.setText("-");
            gradeText.setVisibility(View.VISIBLE);
            gradeIcon.setVisibility(View.GONE);
            gradeText.requestLayout();
            return;
        }

        if ( mData.column!=null ) {
            // Type 4 shows the icon view, all others the text view.
            if ( mData.column.gradeType == 4 ) {
                gradeText.setVisibility(View.GONE);
                gradeIcon.setVisibility(View.VISIBLE);
            }
            else {
                gradeText.setVisibility(View.VISIBLE);
                gradeIcon.setVisibility(View.GONE);
            }

            if ( mData.column.gradeType == 4 || mData.column.gradeType == 3 ) {
                if ( mData.column.gradeType == 4 ) {
                    if ( code!=null ) {
                        // Only codes that are not drawable resources are turned into a font icon
                        // here; for a resource name the icon view keeps its previous image.
                        if (!AppUtils.isDrawableResource(code)) {
                            IconBuilder fiIcon = new IconBuilder(context).icon(code).color(mData.iconColor).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_icon_size));
                            gradeIcon.setImageDrawable(fiIcon);
                        }
                    }
                    gradeIcon.requestLayout();
                } else {
                    gradeText.setText(code);
                }
            } else if ( mData.column.gradeType==5 ) {
                // Type 5 ignores the given text and recomputes the grade from attendance counts,
                // which also starts a recalculation task through refreshCell.
                recalculateScoreView();
            } else {
                // Numeric types carry no code, so any leftover code is dropped.
                mData.gradeText=null;

                if ( mData.column.gradeType == 6 ) {
                    Logger.e("LIST VALUES mData.ADO.DECIMALS=" + mData.column.decimals);
                }

                // Rounds and formats the value with the column's decimals and round type; forced
                // comes from setGradeTextWithFlag.
                text = AppUtils.formatGradeValue(text, mData.column.decimals, mData.column.roundType, forced);

                // Formatting can return an empty string for unparseable input; the grade is then
                // stored empty and "-" is shown.
                if ( StringUtils2.isEmpty(text) ) {
                    mData.grade = text;
                    gradeText.setText("-");
                }

                // symbolGradeId 0 means plain numbers. With a symbol scale the name is looked up
                // from the value and the column maximum, but only for call_id 2 or 3, so call_id 1
                // keeps the black "-".
                if ( mData.column.symbolGradeId == 0 ) {
                    gradeText.setText(text);
                } else {
                    if ( call_id==3 || call_id==2 ) {
                        gradeText.setText(AppUtils.getSymbolGradeName(context, text, mData.column.symbolGradeId, mData.column.max));
                    }
                }

                // Type 2 counters always display as whole numbers, overriding the text set above.
                if ( mData.column.gradeType==2 ) {
                    gradeText.setText(AppUtils.roundNumber(text, 0, 0));
                }

                // Repeated after the type-specific text so an empty result still ends as "-".
                if ( StringUtils2.isEmpty(text) ) {
                    mData.grade = text;
                    gradeText.setText("-");
                }
            }

            // Replaces the text with a value-plus-percentage label; see updateCellLabel.
            if ( mData.column.showPercentage ) {
                refreshScoreLabel();
            }

            // Colour is applied last so it acts on the final text; call_id 2 leaves it black.
            if (call_id==3 || call_id==1)
                setColorGrade(text);
        }

        gradeText.requestLayout();
    }




    /**
     * Averages the active RubricItemView scores in one row of the rubric table. Column 0 is
     * skipped and the ScoreView is taken to be the last child. For example, active scores 3, 4 and
     * 5 give 12/3 = 4.0, and with no active items the score is 0.
     */
    public final void updateRowAverage(TableLayout rowsLayout, int rowIndex, int maxScore) {
        ScoreView sv;
        TableRow tableRow = (TableRow) rowsLayout.getChildAt(rowIndex);
        int n = 0, total = 0;

        // Hacemos fila a fila todas las lecturas necesarias
        for (int c = 1; c < tableRow.getChildCount(); c++) {
            // Children that are not RubricItemView, such as the trailing ScoreView, are skipped by
            // the instanceof test.
            if (tableRow.getChildAt(c) instanceof RubricItemView) {
                RubricItemView mrv = (RubricItemView) tableRow.getChildAt(c);
                if (mrv.getActivo()) {
                    n++;
                    total += mrv.getPuntuacion();
                }
            }
        }

        if (n > 0) {
            // total is an int, so the cast makes the division fractional: 7 over 2 items gives
            // 3.5, not 3.
            double avg = (double) total / n;

            try {
                // A cast failure, when the last child is not a ScoreView, is only printed, so the
                // row keeps its old score.
                sv = (ScoreView) tableRow.getChildAt(tableRow.getChildCount() - 1);
                sv.setScore(avg, maxScore);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                sv = (ScoreView) tableRow.getChildAt(tableRow.getChildCount() - 1);
                sv.setScore(0, maxScore);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the rubric total line. Row 0 is skipped; each later row gives a score from its last
     * child and a percentage weight from its first child. For example, scores 3 and 4 with weights
     * 60 and 40 give a plain mean of 3.5 and a weighted sum of 3*0.6 + 4*0.4 = 3.4.
     */
    public final void updateTotal(TextView tv, TableLayout rowsLayout) {
        if ( rowsLayout==null )
            return;

        double total = 0, weight = 0, score;
        double w;

        // Queried again here rather than passed from updateRowTotals, so the method can be called
        // on its own.
        int maxScore = queryMaxScore(mData.column.gradeTypeId);

        // Hacemos fila a fila todas las lecturas necesarias
        for (int r = 1; r < rowsLayout.getChildCount(); r++) {
            TableRow tableRow = (TableRow) rowsLayout.getChildAt(r);
            ScoreView sv = (ScoreView) tableRow.getChildAt(tableRow.getChildCount() - 1);
            RubricItemView riv = (RubricItemView) tableRow.getChildAt(0);

            // Ponderaciones
            score = sv.getScore();
            // The weight is read as a percentage, so weights summing to 100 make the weighted sum
            // a weighted mean.
            w = riv.getPorcentaje();

            total += score;
            weight += score * w / 100;
        }

        String average, weightedAverage;

        // With only row 0 present both results are "0" and no query runs.
        if ( rowsLayout.getChildCount()-1 > 0 ) {
            FontScaleParser parser = new FontScaleParser();
            // Sin registro se toma la media automática
            boolean isGradeTypeRubricPercentageAuto = true;
            // With no GRADE_TYPE row for the id, the automatic (plain mean) mode stays in force.
            Cursor c = DatabaseHelper.getInstance(getContext()).query("SELECT RUBRICA_PORCENTAJE_AUTO FROM GRADE_TYPE WHERE ID=" + mData.column.gradeTypeId);

            if ( c.moveToFirst() )
                isGradeTypeRubricPercentageAuto = c.getInt(c.getColumnIndex("RUBRICA_PORCENTAJE_AUTO")) == 1;

            c.close();
            // The average is formatted with the default locale and parsed back by FontScaleParser
            // before scaling.
            if ( isGradeTypeRubricPercentageAuto )
                average = String.format(Locale.getDefault(), "%.2f", total / (rowsLayout.getChildCount() - 1));
            else
                average = String.format(Locale.getDefault(), "%.2f", weight);

            // Rescales from the rubric range to the column range. A mean of 3.5 with maxScore 4
            // and column max 10 gives 3.5*10/4 = 8.75, rounded to the column's decimals.
            double n = parser.parseDouble(average) * mData.column.max / maxScore;
            weightedAverage = AppUtils.roundNumber(String.valueOf(n), mData.column.decimals, mData.column.roundType);
        } else {
            average = "0";
            weightedAverage = "0";
        }

        // Produces the total_format text with an empty first argument and "average / maxScore
        // (scaled)", e.g. "3.50 / 4 (8.75)".
        String totalText = String.format(Locale.getDefault(), context.getString(R.string.total_format), "", average + " / " + maxScore + " (" + weightedAverage + ")");

        // The tag keeps the unscaled average string so other code can read it without parsing the
        // label.
        tv.setTag(average);
        tv.setText(totalText);
    }
    
    public void setData(CellData data) {
        this.mData = data;
    }

    /**
     * Sets an icon-type value: both arguments must be non-empty or the grade, code and colour are
     * all cleared. The icon editor passes the value text as code and the icon key as description,
     * so grade holds the number and gradeText the icon key, as setGradeTextInternal expects for
     * type 4.
     */
    public void setCellData(String code, String description, int value)
    {
        if ( StringUtils2.isEmpty(description) || StringUtils2.isEmpty(code) ) {
            mData.gradeText=null;
            mData.grade=null;
            mData.iconColor=0;
        } else {
            this.mData.gradeText=description;
            this.mData.grade=code;
            this.mData.iconColor=value;
        }

        // Redraws with call_id 1, then copies the dialog state, persists, and starts
        // recalculation; saveCellValues must precede save so the copied fields are stored.
        setGradeTextAndCode(mData.grade, mData.gradeText, 1);
        saveCellValues();

        mData.save();
        refreshCell();
    }

    public void setGradeTextAndCode(String gradeText, String res, int call_id)
    {
        setGradeTextInternal(gradeText, res, call_id, false);
    }

    /**
     * Uses the table's current group and term plus the column's attendance type, so the table must
     * be bound.
     */
    public final void recalculateScoreView() {
        recalculateScore(mData.studentId, table.getGroupId(), table.getTermId(), mData.column.tipoAsistencia);
    }

    /**
     * comments must not be null, because isEmpty is called on it; the notes icon is shown only for
     * non-empty text.
     */
    public void setComments(String comments, boolean save)
    {
        mData.notes=comments;

        ImageView fi = (ImageView)findViewById(R.id.cell_comments_icon);
        if (mData.notes.isEmpty())
            fi.setVisibility(View.GONE);
        else
            fi.setVisibility(View.VISIBLE);

        // With save set, only the NOTES column of this CELL row is updated, keyed by cellId.
        if (save) {
            ContentValues values = new ContentValues();
            values.put("NOTES", mData.notes);
            DatabaseHelper.getInstance(context).updateRow("CELL", values, "ID="+mData.cellId);
        }
    }

    public final void onEditClosed() {
    }

    public final void clearEditState() {
    }


    /**
     * Opens the choice editor for this student and activity; dialogGradeText is the field it
     * fills, and this cell is passed as the owner.
     */
    public void showChoiceDialog(final TextView dialogGradeText) {
        ChoiceDialog choiceDialog = new ChoiceDialog(context, this.mData.student.id, this.mData.activityId, dialogGradeText, this);
        choiceDialog.show();
    }

    public final void onEditRowChanged(int row) {
    }

    /**
     * Forces an exact size: the column width (default when zero or less) and the student height.
     * When mData or its parts are missing, the incoming spec ints are reused as sizes.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;

        if ( mData!=null ) {
            if ( mData.column!=null )
                width = mData.column.width > 0 ? mData.column.width : AppUtils.getDefaultActivityWidth(context);
            // Unlike applySize, a height of zero or less is not replaced by the default here.
            if ( mData.student!=null )
                height = mData.student.height;
        }

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Called after super so the forced spec values override whatever the children measured.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * TableRow.LayoutParams is used, so the cell is expected to sit in a TableRow.
     */
    public final void setLayoutSize(int width, int height)
    {
        TableRow.LayoutParams lp = new TableRow.LayoutParams(width, height);
      setLayoutParams(lp);
    }

    /**
     * The size is in raw pixels, not scaled sp.
     */
    public void setGradeFontSize(int size)
    {
        this.gradeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Resolves a theme attribute given by its numeric id and uses the resolved data as the
     * background colour.
     */
    public void applyThemeBackground()
    {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
       
        // resolveRefs is true, so a reference attribute is followed to its final value.
        theme.resolveAttribute(2130968839, typedValue, true);
        this.setBackgroundColor(typedValue.data);
    }

    /**
     * Rebuilds the label from the stored grade, so it needs mData.grade set first, as
     * setGradeTextInternal does.
     */
    public void refreshScoreLabel(){
        updateCellLabel(mData.grade);
    }

    /**
     * Adds a second line to the grade text when the column asks for a percentage; empty grades
     * return early and keep whatever text is shown.
     */
    public final void updateCellLabel(String grade)
    {
        if ( StringUtils2.isEmpty(grade))
            return;

        if ( mData.column.showPercentage ) {
            FontScaleParser parser = new FontScaleParser();
            double max, n, percentage;
            String label;

            max = mData.column.max;
            // The grade is rounded with the column's settings before both the first line and the
            // calculation use it.
            grade = AppUtils.roundNumber(grade, mData.column.decimals, mData.column.roundType);

            // Calcular porcentaje
            if ( mData.column.gradeType == 2 ) {
                // Type 2 counters show the count times counterValue, e.g. 3 with counterValue 0.5
                // gives "3" over "(1.5)", rounded to two decimals.
                n = parser.parseDouble(grade);
                n *= mData.column.counterValue;
                label = AppUtils.roundNumber(String.valueOf(n), 2, mData.column.roundType);

                label = grade + "\n(" + label + ")";
            } else {

                n = parser.parseDouble(grade);
                // Other types show the share of the column maximum, e.g. 7 with max 10 gives 70
                // before rounding, shown as "7" over "(70%)"-style text.
                percentage = 100 * n / max;
                label = "" + percentage;
                label = AppUtils.roundNumber(label, 2, mData.column.roundType);

                label = grade + "\n(" + label + "%)";
            }

            this.gradeText.setText(label);
        }
    }

    /**
     * Carries an icon key, a numeric value and a colour into the icon editor. iconSize receives
     * the parsed grade, which loadIcon writes into the value field.
     */
    public class IconInfo {
        public String iconName;
        public float iconSize;
        public int iconColor;

        public IconInfo(String code, int iconColor, float ivalue) {
            iconName = code;
            iconSize = ivalue;
            this.iconColor = iconColor;
        }
    }

    /**
     * Same inflation as the other constructor, plus an initial text, with no CellData attached.
     */
    public BodyCellView(Context mContext,String gradeText)
    {
        super(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.body_cell_view, this, true);
        context=mContext;
        this.gradeText=(TextView)findViewById(R.id.grade_text);
        this.gradeIcon=(ImageView)findViewById(R.id.grade_icon);
        this.gradeText.setText(gradeText);
    }


    /**
     * Read-only summary for attendance (type 5) cells. The grade comes from counts, so OK stores
     * only the common fields: notes, colour, side icons and switch.
     */
    public class AsistenciaGradeDialog implements DialogInterface.OnClickListener
    {

        /**
         * setVariablesComun runs before the header so the static widget fields point at this
         * dialog before any button can use them.
         */
        public AlertDialog createDialog()
        {
            LayoutInflater li = LayoutInflater.from(context);
            View dialogGradeView;

            dialogGradeView = li.inflate(R.layout.dialog_grade_attendance, null);

            setVariablesComun(dialogGradeView);

            TextView headerText = (TextView) dialogGradeView.findViewById(R.id.header_text);
            CircleImageView ivCalificar = (CircleImageView) dialogGradeView.findViewById(R.id.photo_view);
            setHeaderText(headerText, ivCalificar, getDefaultImage());

            String message;

            // Calculation mode 0 is percentage-based, so it adds a percentage line; other modes
            // show only the count and grade.
            if (mData.column.tipoAsistenciaCalculo == 0) {
                message = String.format(
                        context.getString(R.string.total_format),
                        AppUtils.getAttendanceIconDesc(context, mData.column.tipoAsistencia),
                        score
                ) + "\n" +
                String.format(
                        context.getString(R.string.percentage_format),
                        String.format("%.2f", percentage)
                ) + "\n" +
                String.format(
                        context.getString(R.string.grade_format),
                        mData.grade
                );

            } else {
                message = String.format(
                        context.getString(R.string.total_format),
                        AppUtils.getAttendanceIconDesc(context, mData.column.tipoAsistencia),
                        score
                ) + "\n" +
                String.format(
                        context.getString(R.string.grade_format),
                        mData.grade);
            }

            ((TextView) dialogGradeView.findViewById(R.id.attendance_grade_message)).setText(message);

            // Both buttons and dismissal call onEditClosed; OK additionally goes through onClick
            // below.
            return new AlertDialog.Builder(context)
                    .setTitle(mData.column.title)
                    .setView(dialogGradeView)
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            onEditClosed();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            onEditClosed();
                        }
                    })
                    .create();
        }

        /**
         * Any failure while building or showing is caught, logged and reported with a toast
         * instead of propagating to the click handler.
         */
        public void show2()
        {
            try
            {
                createDialog().show();
            }
            catch (Exception e)
            {
                AppUtils.showToastResId(context, R.string.cannot_open_dialog);
                AppUtils.log(Log.ERROR, "Error abriendo ventana BodyCellView.AsistenciaGradeDialog", e);
            }
        }

        /**
         * Positive button: copies dialog state into the record before saving it; the attendance
         * grade itself is left unchanged.
         */
        @Override
        public void onClick(DialogInterface dlg, int which)
        {
            saveCellValues();

            mData.save();
            onEditClosed();
        }
    }

    /**
     * Editor for type 2 counters, with a 0–100 picker, plus and minus buttons, row navigation and
     * apply-to-all.
     */
    public class GradeNumberPickerDialog implements DialogInterface.OnClickListener
    {
        public NumberPicker picker;
        public CheckBox check;
        public int value;

        /**
         * The starting value comes from parsing the stored grade in showGradeEditor.
         */
        public GradeNumberPickerDialog(int preValue)
        {
            this.value = preValue;
        }

        public AlertDialog createDialog()
        {
            // Acá usar un layout con el NumberPicker
            LayoutInflater li = LayoutInflater.from(context);
            View dialogNumberPickerView;

            dialogNumberPickerView = li.inflate(R.layout.dialog_grade_number, null);

            final TextView headerText = (TextView) dialogNumberPickerView.findViewById(R.id.header_text);
            final CircleImageView ivCalificar = (CircleImageView) dialogNumberPickerView.findViewById(R.id.photo_view);
            setHeaderText(headerText, ivCalificar, getDefaultImage());

            // Called after the header so the common section (notes, colour, icons) exists before
            // the picker and navigation are wired.
            setVariablesComun(dialogNumberPickerView);

            picker = (NumberPicker) dialogNumberPickerView.findViewById(R.id.picker);

            // With wrapping on, values outside 0–100 wrap instead of clamping, so minus at 0 moves
            // to 100 and plus at 100 moves to 0.
            picker.setMinValue(0);
            picker.setMaxValue(100);
            picker.setWrapSelectorWheel(true);
            picker.setValue(this.value);

            IconicsImageView butLess = (IconicsImageView) dialogNumberPickerView.findViewById(R.id.but_less);
            IconicsImageView butMore = (IconicsImageView) dialogNumberPickerView.findViewById(R.id.but_more);
            // Only the minus button's icon is set here; the plus icon is set just below, before
            // its listener.
            butLess.getIcon().icon(GoogleMaterial.Icon.gmd_remove);

            butLess.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    picker.setValue(picker.getValue() - 1);
                }
            });

            butMore.getIcon().icon(GoogleMaterial.Icon.gmd_add);

            butMore.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    picker.setValue(picker.getValue() + 1);
                }
            });

            // When this box is ticked, the value goes to every row of the column instead of the
            // selected row and its team.
            check = (CheckBox) dialogNumberPickerView.findViewById(R.id.check);

            // The linked box is shown only for columns with a team grouping; this dialog does not
            // read its state.
            View linked = (CheckBox)dialogNumberPickerView.findViewById(R.id.linked);
            if ( mData.column.agrupacionId > 0 )
                linked.setVisibility(View.VISIBLE);
            else
                linked.setVisibility(View.GONE);


            // The dialog is final so the rating and export listeners can dismiss it.
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(mData.column.title)
                    .setView(dialogNumberPickerView)
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            onEditClosed();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            onEditClosed();
                        }
                    })
                    .create();


            IconicsImageView ivRatings;

            // Opens the grade activity for this single student, then dismisses the dialog; dismiss
            // errors are only printed.
            ivRatings = (IconicsImageView) dialogNumberPickerView.findViewById(R.id.iv_ratings);
            ivRatings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    long[] alumnos = new long[1];
                    alumnos[0] = mData.student.id;
                    AppUtils.openGradeActivity(context, mData.column, alumnos, table.getGroupId(), table.getTermId(), table.getTabId());
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Opens the export dialog for this student, calls the row hook, then dismisses; the
            // cast needs an AppCompatActivity context.
            ivRatings = (IconicsImageView) dialogNumberPickerView.findViewById(R.id.iv_ratings_2);
            ivRatings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    ExportDialogFragment.newInstance(context.getString(R.string.export_grades), table.getGroupId(), table.getTermId(), table.getTabId(), (int) mData.student.id).showIn((AppCompatActivity) context);
                    onRowIndexChanged(selectedRow);
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Navigation starts from this cell's row and the column's default index; these shared
            // statics are what next/previous and the apply methods read.
            selectedRow = mData.student.position;
            selectedCol = mData.column.defaultIndex;

            // Next is hidden on the last row and previous on the first, matching the bounds checks
            // in their listeners.
            final Button next = (Button) dialogNumberPickerView.findViewById(R.id.next);
            if (selectedRow == table.getStudentCount() - 1)
            {
                next.setVisibility(View.INVISIBLE);
            }
            else
                next.setVisibility(View.VISIBLE);

            final Button previous = (Button) dialogNumberPickerView.findViewById(R.id.previous);

            if (selectedRow == 0)
            {
                previous.setVisibility(View.INVISIBLE);
            }
            else
                previous.setVisibility(View.VISIBLE);

            // Saves the picker value for the current row (or all rows) before moving, then reloads
            // the picker from the newly selected row's cell.
            next.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The hook runs before the move, with the row being left.
                        onRowIndexChanged(selectedRow);
                        if (selectedRow < table.getStudentCount() - 1)
                        {
                            int value = getPickerValue();

                            // table is tested last only as part of the flag; applyValueToAll still
                            // uses table either way.
                            boolean grade = check != null && check.isChecked() && table != null;

                            // Applying before incrementing selectedRow is what writes to the row
                            // the user was looking at; swapping the steps would save into the next
                            // row.
                            applyValueToAll(grade, value);

                            selectedRow++;
                            onEditRowChanged(selectedRow);

                            // Only the picker, header, photo and common fields are reloaded;
                            // tvNotas and spinner are null for this editor.
                            refreshCellPicker(selectedCol, null, null, headerText, ivCalificar, getDefaultImage(), picker);

                            if (selectedRow == table.getStudentCount() - 1)
                                next.setVisibility(View.INVISIBLE);

                            if (selectedRow > 0)
                                previous.setVisibility(View.VISIBLE);
                        }
                        else
                            next.setVisibility(View.INVISIBLE);
                    }
                    catch (Exception e)
                    {
                        AppUtils.reportException(context, "dialogEditGrade() next.setOnClickListener ", e);
                    }
                }
            });

            // Mirror of next: save, move up one row, reload. Next is shown again once the row is
            // below the last one.
            previous.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        onRowIndexChanged(selectedRow);

                        if (selectedRow > 0)
                        {
                            int value = getPickerValue();

                            boolean grade = check != null && check.isChecked() && table != null;

                            applyValueToAll(grade, value);

                            selectedRow--;
                            onEditRowChanged(selectedRow);

                            refreshCellPicker(selectedCol, null, null, headerText, ivCalificar, getDefaultImage(), picker);

                            if (selectedRow == 0)
                                previous.setVisibility(View.INVISIBLE);
                            else if (selectedRow < table.getStudentCount() - 1)
                                next.setVisibility(View.VISIBLE);
                        }
                        else
                            previous.setVisibility(View.INVISIBLE);
                    }
                    catch (Exception e)
                    {
                        AppUtils.reportException(context, "dialogEditGrade() previous.setOnClickListener ", e);
                    }
                }
            });

            return dialog;
        }

        /**
         * The value the picker shows; wrapping keeps it inside 0–100.
         */
        public int getPickerValue()
        {
            return picker.getValue();
        }

        public void showDialog()
        {
            try
            {
                createDialog().show();
            }
            catch (Exception e)
            {
                AppUtils.log(Log.ERROR, "Error abriendo ventana BodyCellView.GradeNumberPickerDialog ", e);
                AppUtils.showToastResId(context, R.string.cannot_open_dialog);
            }
        }

        /**
         * OK applies the same way as navigation but stays on the current row.
         */
        @Override
        public void onClick(DialogInterface dlg, int which)
        {
            int value = getPickerValue();

            boolean grade = check != null && check.isChecked() && table != null;

            applyValueToAll(grade, value);
            onEditClosed();
        }
    }

    /**
     * One icon option loaded from ICON_GRADE. bitmap is used only when iconKey names a drawable
     * resource.
     */
    public class IconItem {
        public Bitmap bitmap;
        public String value;
        public String iconKey;
        public int iconColor;

        public IconItem(Bitmap bitmap, String value, String iconKey, int iconColor) {
            this.bitmap = bitmap;
            this.value = value;
            this.iconKey = iconKey;
            this.iconColor = iconColor;
        }
    }

    /**
     * Grid adapter for the icon options. Rows are recycled through a ViewHolder stored in the view
     * tag, so findViewById runs once per new row view.
     */
    public class IconGradeAdapter extends ArrayAdapter<IconItem> {

        public Context context;
        public int layoutResourceId;
        public ArrayList<IconItem> items = new ArrayList<>();

        /**
         * personnalized adapter for image and label views
         *
         * @param context
         * @param layoutResourceId
         * @param items
         */
        public IconGradeAdapter(Context context, int layoutResourceId, ArrayList<IconItem> items) {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        /**
         * convertView is null for a new row; otherwise its tag already holds the ViewHolder built
         * here.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            IconItem item;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.icon = (IconicsImageView) convertView.findViewById(R.id.icon);
                holder.label = (TextView) convertView.findViewById(R.id.label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            item = items.get(position);
            holder.label.setText(items.get(position).value);

            // Resource icons use the preloaded bitmap and other keys are drawn as font icons; an
            // empty key leaves the icon view as it is.
            if (!StringUtils2.isEmpty(item.iconKey)) {
                if (AppUtils.isDrawableResource(item.iconKey)) {
                    holder.icon.setImageBitmap(item.bitmap);
                } else {
                    holder.icon.setImageDrawable(new IconBuilder(BodyCellView.this.context).icon(item.iconKey).color(item.iconColor).sizePx(AppUtils.getDimensionPx(BodyCellView.this.context, R.dimen.icon_list_item_size)));
                }
            }
            return convertView;
        }
    }

    /**
     * Static so the adapter can create it without an outer instance; it only caches the two child
     * views.
     */
    public static class ViewHolder {
        public IconicsImageView icon;
        public TextView label;
    }

    /**
     * Runs AppUtils.updateCalculationsRecursive off the UI thread, then asks the table to
     * recalculate the column unless the column is type 4 or 5. saveCell passes the student
     * position into the gradeType slot, the column object into mdActivityDataObject, and the
     * activity id into gradeTypeId.
     */
    public class CheckCalculationsTask extends AsyncTask<Void, Void, Void>
    {
        public long gradeTypeId, studentId;
        public ActivityDataObject mdActivityDataObject;
        public String errorMessage;
        public Exception error;
        public int gradeType;
        public Context context;

        public CheckCalculationsTask(Context context, int gradeType, ActivityDataObject data, long gradeTypeId, long studentId)
        {
            this.gradeTypeId = gradeTypeId;
            this.studentId = studentId;
            this.gradeType = gradeType;
            this.mdActivityDataObject = data;
            this.context = context;

            errorMessage = null;
            error = null;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The list collects whatever updateCalculationsRecursive reports; its contents are not
            // read again here.
            final ArrayList updates = new ArrayList<>(15);

            try
            {
                // table is read from the outer cell on the background thread; a failure is stored
                // in error and logged, and onPostExecute still runs.
                AppUtils.updateCalculationsRecursive(context, table, gradeType, gradeTypeId, studentId, updates);
            }
            catch (Exception e)
            {
                error = e;
                errorMessage="ERROR BodyCellView.CheckCalculationsTask()";
                AppUtils.log(Log.ERROR, errorMessage, e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            try
            {
                // Returns without refreshing when the cell is unbound or the column is type 5 or
                // 4. This is also why the recalculation that recalculateScore starts through
                // refreshCell does not re-trigger column recalculation.
                if ( table==null || mdActivityDataObject.gradeType == 5 || mdActivityDataObject.gradeType == 4 )
                    return;

                // recalculateColumn runs on the UI thread in onPostExecute, using the column's
                // default index.
                table.getTable().recalculateColumn(mdActivityDataObject.defaultIndex);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Computes an attendance grade. Mode 0 maps the share of matching attendance rows onto the
     * column's min–max range; other modes multiply the count by counterValue. The result is stored
     * as the calculated grade and shown.
     */
    public void recalculateScore(long studentId, int groupId, int termId, int type) {
        int tmpScore;

        // score is the number of ATTENDANCE_LIST rows of the given type for this student, group
        // and term.
        tmpScore = countAttendance(studentId, groupId, termId, type);
        score = tmpScore;

        String grade, gradeValue;

        if (mData.column.tipoAsistenciaCalculo == 0) {
            // Total de asistencias:
            tmpScore = countAttendance(studentId, groupId, termId, -1);

            // A type of -1 counts all rows; with none, the percentage is 0 instead of dividing by
            // zero.
            if (tmpScore == 0) {
                this.percentage = 0;
            } else {
                this.percentage = score * 100.0 / tmpScore;
            }

            // Maps the percentage onto the column range: 3 of 12 rows is 25%, and with min 0 and
            // max 10 that gives 0 + 25*10/100 = 2.5 before rounding.
            gradeValue = "" + ((this.percentage * (this.mData.column.max - this.mData.column.min) / 100) + this.mData.column.min);
            grade = AppUtils.roundNumber(gradeValue, this.mData.column.decimals, this.mData.column.roundType);
        } else {
            double n = this.mData.column.counterValue * (double) score;

            // The label shows the count followed by the weighted value, e.g. score 4 with
            // counterValue 0.25 gives "4 (1.00)", formatted through FontScaleParser.
            grade = ((int)score) + new FontScaleParser().format(" (" + String.format(Locale.getDefault(), "%.2f", n) + ")");
            gradeValue = ""+n;
        }

        // Both the raw value and the display label go to the record through setCalculatedGrade.
        this.mData.setCalculatedGrade(gradeValue, grade);

        // The label is copied to a final local so the Runnable can use it; the context must be an
        // Activity for runOnUiThread.
        final String gradeOut = grade;

        ((Activity)BodyCellView.this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // gradeText can be null after close(), so the check keeps the queued update from
                // failing.
                if ( BodyCellView.this.gradeText!=null )
                    BodyCellView.this.gradeText.setText(gradeOut);
            }
        });

        // Starts the background recalculation; for type 5 columns its post step does not
        // recalculate the column.
        refreshCell();
    }

    /**
     * The placeholder image shown when a student has no photo, supplied by the table.
     */
    private IconBuilder getDefaultImage() {
        return table.getTable().getDefaultImage();
    }

    /**
     * Header reads "position+1. name surname", so position 0 shows as "1. ...", and the student
     * photo is loaded into iv.
     */
    public final void setHeaderText(TextView tv, ImageView iv, IconBuilder defaultImage) {
        tv.setText((mData.student.position + 1) + ". " + mData.student.name + " " + mData.student.surname);
        table.getTable().loadImageFromPath(mData.student.photo, iv, defaultImage);
    }

    /**
     * Sets the static iconName and iconColor and draws the icon into the static iconView, which
     * must be assigned first (createEditIconDialog2 does so). The value text is the float as a
     * string, e.g. 3.0f shows "3.0".
     */
    public final void loadIcon(final TextView tv, final IconInfo icon) {
        iconName = icon.iconName;
        iconColor = icon.iconColor;

        if (iconName != null) {
            if (AppUtils.isDrawableResource(iconName)) {
                table.getTable().loadImageFromCache(context.getResources().getIdentifier(iconName, "drawable", null), iconView);
            } else {
                iconView.setImageDrawable(new IconBuilder(this.context).icon(iconName).color(iconColor).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_icon_size)));
            }
        } else {
            iconView.setImageDrawable(null);
        }
        // The value is always a float string, e.g. "3.0", even for whole numbers.
        tv.setText("" + icon.iconSize);
    }

    /**
     * The code and colour are captured when the listener is set, so the picker opens with the
     * values present at that moment.
     */
    public final void setIconClick(final ImageView icon, final String code, final int ivalue, final int numIcon) {
        icon.setOnClickListener(null);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("ICON", code);
                bundle.putInt("NUMICON", numIcon);
                bundle.putInt("COLOR", ivalue);
                // Call id 2 equals ICON_SOURCE_CHECK, so onResult puts the pick into the dialog
                // slot named by NUMICON.
                AppUtils.pickIconWithExtras(context, BodyCellView.this, 2, bundle);
            }
        });
    }

    /**
     * Call ids matched in onResult: 1 for the icon editor's main icon, 2 for a dialog side-icon
     * slot; any other id writes straight into the cell.
     */
    private static final int ICON_SOURCE_GENERAL = 1;
    private static final int ICON_SOURCE_CHECK = 2;

    /**
     * Wires the section all editor dialogs share: labels, min-required switch, colour square,
     * notes field with preset comments, and both side icons. It assigns the static widget and
     * value fields that saveCellValues and applyCellToViews later read, so it must run before
     * either.
     */
    private void setVariablesComun(View dialogGradeView)
    {
        TextView tvComentario = (TextView) dialogGradeView.findViewById(R.id.tv_comentario);
        TextView tvPumtaje = (TextView) dialogGradeView.findViewById(R.id.tv_pumtaje);
        // Custom labels replace the layout defaults only when the record provides non-empty text.
        if ( !StringUtils2.isEmpty(mData.scoreLabel) ) {
            tvPumtaje.setText(mData.scoreLabel);
        }
        if ( !StringUtils2.isEmpty(mData.commentLabel) ) {
            tvComentario.setText(mData.commentLabel);
        }

        // Static, so saveCellValues reads whichever dialog's switch was wired most recently.
        checkSwitch = (Switch)dialogGradeView.findViewById(R.id.check_switch);
        checkSwitch.setChecked(mData.minRequired);

        squareView = (ImageView) dialogGradeView.findViewById(R.id.square_view);
        // The colour is staged in cellColor; the cell changes only when saveCellValues runs.
        cellColor = mData.color;

        squareView.setBackgroundResource(R.drawable.color_square);
        setCuadradoColor(cellColor);
        // The picker reports back through onColorChanged, which updates cellColor and the square.
        squareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ColorPicker colorPicker = ColorPicker.create(BodyCellView.this, cellColor);
                colorPicker.show(context);
            }
        });
        valueEdit = (EditText) dialogGradeView.findViewById(R.id.value_edit);


        // The spinner lists preset comments; picking one with an id above 0 replaces the notes
        // text, so the first entry (id 0 or less) can be chosen without clearing it.
        final Spinner spinner = (Spinner) dialogGradeView.findViewById(R.id.spinner_2);
        final SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
        helper.fillCommentsSpinnerType1(context, spinner);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3)
            {
                if ( helper.getSelectedSpinnerItemId(parent, pos)>0 ) {
                    String comment = helper.getItemText(parent, pos);
                    if ( valueEdit!=null )
                        valueEdit.setText(comment);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        // Opens the comment list for deletion: type 1 comments of the current course, newest
        // first.
        IconicsImageView iconDeleteComments = (IconicsImageView)dialogGradeView.findViewById(R.id.icon_delete_comments);
        iconDeleteComments.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
                CommentDialogs.CommentDialogFactory.newInstance(getResources().getString(R.string.comments), "COMMENTS", "ID, TEXTO AS NAME", "TYPE=1 AND CURSOID=" + helper.getCurrentCourseId(context) + " ORDER BY FECHA DESC")
                        .show(((AppCompatActivity) context).getSupportFragmentManager(), "delete_comments");
            }
        });

        // Null or empty notes show as an empty field.
        if ( !StringUtils2.isEmpty(mData.notes) )
            valueEdit.setText(mData.notes);
        else
            valueEdit.setText("");

        // "None" stages colour 0, which setCuadradoColor shows as the empty square.
        Button btnSwatchNone = (Button) dialogGradeView.findViewById(R.id.btn_swatch_none);
        btnSwatchNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cellColor = 0;
                setCuadradoColor(cellColor);
            }
        });


        // The record's icons are copied into the statics so edits stay local until saveCellValues
        // copies them back.
        leftIconName = mData.icon1;
        rightIconName = mData.icon2;
        leftIconSize = mData.icon1Color;
        rightIconSize = mData.icon2Color;

        leftIconView = (IconicsImageView) dialogGradeView.findViewById(R.id.cell_left_icon);
        // Slot 1 is the left icon; onResult uses NUMICON to tell the slots apart.
        setIconClick(leftIconView, leftIconName, leftIconSize, 1);

        if (!StringUtils2.isEmpty(leftIconName)) {
            if (AppUtils.isDrawableResource(leftIconName)) {
                table.getTable().loadImageFromCache(context.getResources().getIdentifier(leftIconName, "drawable", null), leftIconView);
            } else {
                leftIconView.setImageDrawable(new IconBuilder(context).icon(leftIconName).color(leftIconSize).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_size)));
            }
        }

        // Clearing only resets the staged name and colour; the cell keeps its icon until the
        // dialog saves.
        IconicsImageView fiLeftIcon = (IconicsImageView) dialogGradeView.findViewById(R.id.fi_left_icon);
        fiLeftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftIconName = null;
                leftIconSize = 0;
                leftIconView.setImageDrawable(null);
            }
        });

        // The right slot follows the same pattern with slot number 2.
        rightIconView = (IconicsImageView) dialogGradeView.findViewById(R.id.cell_right_icon);
        setIconClick(rightIconView, rightIconName, rightIconSize, 2);

        if (!StringUtils2.isEmpty(rightIconName)) {
            if (AppUtils.isDrawableResource(rightIconName)) {
                table.getTable().loadImageFromCache(context.getResources().getIdentifier(rightIconName, "drawable", null), rightIconView);
            } else {
                rightIconView.setImageDrawable(new IconBuilder(context).icon(rightIconName).color(rightIconSize).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_size)));
            }
        }

        IconicsImageView fiRightIcon = (IconicsImageView) dialogGradeView.findViewById(R.id.fi_right_icon);
        fiRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rightIconName = null;
                rightIconSize = 0;
                rightIconView.setImageDrawable(null);
            }
        });
    }

    /**
     * Sets a counter value and saves it. saveCellValues copies the static dialog fields, so every
     * cell updated this way, including all rows in apply-to-all mode, also receives the dialog's
     * notes, colour, icons and switch.
     */
    public void updateCounter(int value) {
        setGradeText("" + value, 3);
        saveCellValues();
        mData.save();
        refreshCell();
    }

    /**
     * Applies a counter value either to every row of the column (full) or to the selected row plus
     * all members of its team in the column's grouping, colouring them with the team colour.
     */
    public final void applyValueToAll(boolean full, int value) {
        CellData data;
        BodyCellView body;
        long curId;
        int col;

        // Control de color
        int teamColor;
        ArrayList<Long> students;
        
        // With no bound data nothing is applied, so a dialog on a closed cell does nothing.
        if ( mData==null )
            return;
        
        data = mData;

        // After navigation the selected row can differ from this cell's row, so the selected
        // cell's data gives the student id for the team lookup.
        if ( selectedRow!=mData.student.position ) {
            body = table.getTable().getCell(selectedRow, selectedCol);
            data = body.getData();
        }

        // In full mode team colours are not applied.
        if (full) {
            col = mData.column.defaultIndex;
            for (int n=0;n<table.getStudentCount();n++)
            {
                body = table.getTable().getCell(n, col);

                // Rows without a cell view are skipped here, as in the icon and text variants.
                if ( body!=null )
                    body.updateCounter(value);
            }
        } else {
            curId = data.student.id;
            // 0 means no team colour, which makes applyCounterToRow skip recolouring.
            teamColor = queryColor(curId, mData.column.agrupacionId);

            // The selected row is written first; the member list below includes the selected
            // student too, so that cell is written a second time.
            applyCounterToRow(selectedRow, selectedCol, value, teamColor);

            if ( mData.column.agrupacionId>0 ) {
                // Team members are found by student id and mapped back to rows, because team order
                // does not follow table positions.
                students = queryStudentIds(curId, mData.column.agrupacionId);

                for(int n=0;n<students.size();n++) {
                    applyCounterToMember(students.get(n), selectedCol, value, teamColor);
                }
            }
        }
    }

    /**
     * Uses this cell for its own row and asks the table for other rows; any failure is logged with
     * row, column and value, and the rest of the batch continues.
     */
    public final void applyCounterToRow(int row, int col, int value, int teamColor) {
        BodyCellView body;
        try
        {
            if ( row == mData.student.position )
                body = BodyCellView.this;
            else
                body = table.getTable().getCell(row, col);

            body.updateCounter(value);

            // setColor persists the colour, so team members keep it.
            if ( teamColor != 0 )
                body.setColor(teamColor);
        }
        catch (Exception ex1)
        {
            AppUtils.log(Log.ERROR, "processUpdateCounter row=" + row + " col="+col + " value="+value, ex1);
        }
    }


    /**
     * Icon variant of applyCounterToRow; it has no try/catch, so a failure here stops the caller's
     * loop.
     */
    public final void applyIconText(int row, int col, String code, String description, int value, int teamColor)
    {
        BodyCellView body;

        if ( row == mData.student.position )
            body = BodyCellView.this;
        else
            body = table.getTable().getCell(row, col);

        // code and description are forwarded in the order received; applyIconToAll passes the
        // value text first and the icon key second.
        body.setCellData(code, description, value);


        if ( teamColor != 0 )
            body.setColor(teamColor);
    }

    /**
     * Applies the icon held in the static iconName/iconColor, with description as its numeric
     * value, to all rows or to the selected row and its team.
     */
    public final void applyIconToAll(boolean full, String description)
    {
        CellData data;
        BodyCellView body;
        long curId;
        int col;

        // Control de color
        int teamColor;
        ArrayList<Long> students;

        // As in the counter variant, the selected row's data supplies the student id when it
        // differs from this cell.
        data=mData;

        if ( selectedRow!=mData.student.position ) {
            body=table.getTable().getCell(selectedRow, selectedCol);
            data = body.getData();
        }

        // Full mode writes every row of the column with no team colour.
        if (full)
        {
            col=mData.column.defaultIndex;
            BodyCellView cell;

            for (int n=0;n<table.getStudentCount();n++)
            {
                cell=table.getTable().getCell(n, col);
                // As in the counter variant, rows without a cell view are skipped.
                if ( cell!=null )
                    cell.setCellData(description, iconName, iconColor);
            }
        }
        else
        {
            // The team colour is looked up for the selected student's team in this column's
            // grouping.
            curId = data.student.id;
            teamColor=queryColor(curId, mData.column.agrupacionId);

            // The value text goes first so setCellData stores it as the grade and the icon key as
            // the code.
            applyIconText(selectedRow, selectedCol, description, iconName, iconColor, teamColor);


            if ( mData.column.agrupacionId>0 ) {
                students = queryStudentIds(curId, mData.column.agrupacionId);

                for(int n=0;n<students.size();n++)
                {
                    applyIconTextToMember(students.get(n), selectedCol, description, iconName, iconColor, teamColor);
                }
            }
        }
    }

    /**
     * Members without a row in this column are skipped, because findCellIndex returns -1 for them.
     */
    public final void applyIconTextToMember(long currentId, int col, String code, String description, int value, int teamColor)
    {
        int row;

        row=findCellIndex(currentId, col);
        if ( row>=0 )
            applyIconText(row, col, code, description, value, teamColor);
    }


    /**
     * Same lookup-then-apply pattern for counter values.
     */
    public final void applyCounterToMember(long currentId, int col, int value, int teamColor)
    {
        int row;

        row=findCellIndex(currentId, col);
        if ( row>=0 )
            applyCounterToRow(row, col, value, teamColor);
    }

    /**
     * Linear scan over the column for the row whose data has this student id; null cells and cells
     * without data are skipped, and -1 means not found.
     */
    public final int findCellIndex(long currentId, int col) {
        BodyCellView cell;
        for(int i=0;i<table.getStudentCount();i++)
        {
            cell=table.getTable().getCell(i, col);

            if ( cell!=null && cell.getData()!=null && currentId==cell.getData().studentId)
                return i;
        }

        return -1;
    }

    /**
     * Returns the team colour of the student's team within grouping teamId, or 0 when the student
     * has no team or the colour is 0.
     */
    public final int queryColor(long studentId, long teamId)
    {
        DatabaseHelper bd;
        Cursor c;
        int val=0;

        bd=DatabaseHelper.getInstance(context);

        // DISTINCT collapses duplicate joins; if several rows remain, the first colour is used.
        c=bd.query("SELECT DISTINCT E.COLOR FROM EQUIPOS E, ALUMNOS_EQUIPOS AE WHERE E.AGRUPACIONID="+teamId+" AND AE.EQUIPOID=E.ID AND AE.STUDENTID="+studentId);
        if ( c.moveToFirst() )
            val=c.getInt(c.getColumnIndex("COLOR"));
        c.close();

        return val;
    }


    /**
     * Finds the student's team in grouping teamId, then returns all students of that team, the
     * given student included.
     */
    public final ArrayList<Long> queryStudentIds(long currentId, long teamId)
    {
        DatabaseHelper bd;
        Cursor c;
        ArrayList<Long> students=new ArrayList<>();
        long val=0;

        bd=DatabaseHelper.getInstance(context);

        // When no team is found the id stays 0 and the member query runs with EQUIPOID=0.
        c=bd.query("SELECT DISTINCT E.ID FROM EQUIPOS E, ALUMNOS_EQUIPOS AE WHERE E.AGRUPACIONID="+teamId+" AND AE.EQUIPOID=E.ID AND AE.STUDENTID="+currentId);
        if ( c.moveToFirst() )
            val=c.getLong(c.getColumnIndex("ID"));
        c.close();

        // The member list comes from ALUMNOS_EQUIPOS only, so it can contain students with no row
        // in the current table; callers skip those.
        c=bd.query("SELECT STUDENTID FROM ALUMNOS_EQUIPOS AE WHERE AE.EQUIPOID="+val);
        if ( c.moveToFirst() ) {
            do {
                val=c.getLong(c.getColumnIndex("STUDENTID"));
                students.add(val);
            } while(c.moveToNext());
        }
        c.close();

        return students;
    }


    /**
     * Counts attendance rows for the student in the given group and term. A type of -1 drops the
     * type filter, e.g. type 2 adds " AND TYPE=2" and -1 counts every type.
     */
    public final int countAttendance(long currentId, int groupId, int termId, int type)
    {
        int n;

        n=0;
        // All values are numeric, so concatenating them produces a plain numeric SQL filter.
        String sql="SELECT COUNT(*) AS TOTAL FROM ATTENDANCE_LIST WHERE STUDENTID="+currentId+" AND GROUPID="+groupId+" AND TERMID="+termId+((type!=-1) ? " AND TYPE="+type : "");

        DatabaseHelper bd=DatabaseHelper.getInstance(context);
        Cursor c = bd.query(sql);

        if ( c.moveToFirst() ) {
            n = c.getInt(c.getColumnIndex("TOTAL"));
        }
        c.close();

        return n;

    }

    public CellData getCell()
    {
        return mData;
    }

    /**
     * Editor for type 3 free text: name edits the code (mData.gradeText) and value edits the
     * grade, with a preset list, navigation and apply-to-all. The finally block calls onEditClosed
     * right after the dialog is shown, not when it closes.
     */
    public final void showEditFreeTextDialog()
    {

        try
        {
            View dialogGradeView;
            LayoutInflater li = LayoutInflater.from(context);
            dialogGradeView = li.inflate(R.layout.dialog_grade_free_text, null);

            // The common section is wired before the rest so the static fields point at this
            // dialog.
            setVariablesComun(dialogGradeView);

            final TextView headerText = (TextView) dialogGradeView.findViewById(R.id.header_text);
            final CircleImageView ivCalificar = (CircleImageView) dialogGradeView.findViewById(R.id.photo_view);
            setHeaderText(headerText, ivCalificar, getDefaultImage());

            final TextView name = (TextView)dialogGradeView.findViewById(R.id.name);
            final TextView value=(TextView)dialogGradeView.findViewById(R.id.value);
            ImageView imgFreeText= (ImageView)dialogGradeView.findViewById(R.id.img_free_text);

            // Empty strings are shown as null text, i.e. an empty field.
            if (StringUtils2.isEmpty(this.mData.gradeText))
                name.setText(null);
            else
                name.setText(this.mData.gradeText);

            if (StringUtils2.isEmpty(this.mData.grade))
                value.setText(null);
            else
                value.setText(this.mData.grade);

            // The preset list fills both fields; saving still needs OK or navigation.
            imgFreeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        showFreeTextsDialog(name,value);
                    } catch (Exception e) {
                        AppUtils.reportException(context, "editFreeText() imgFreeText.setOnClickListener ", e);
                    }

                }
            });

            // When ticked, the texts go to every row of the column.
            final CheckBox full = (CheckBox) dialogGradeView.findViewById(R.id.check);

            // Shown only when the column has a team grouping; this dialog does not read it.
            View linked = (CheckBox)dialogGradeView.findViewById(R.id.linked);
            if ( mData.column.agrupacionId > 0 )
                linked.setVisibility(View.VISIBLE);
            else
                linked.setVisibility(View.GONE);

            // The dismiss listener is attached before title and view; the order does not affect
            // the builder.
            final AlertDialog dialog = new AlertDialog.Builder(this.context)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onEditClosed();
                        }
                    })
                    .setTitle(mData.column.title)
                    .setView(dialogGradeView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try
                            {

                                String code=null, description=null;

                                // Blank fields stay null, which applyTextToCell and setCellTexts
                                // treat as clearing the cell.
                                if ( name.getText()!=null && value.getText()!=null ) {
                                    if (!StringUtils2.isEmpty(name.getText().toString()))
                                        code=name.getText().toString();
                                    if ( !StringUtils2.isEmpty(value.getText().toString()) )
                                        description=value.getText().toString();
                                }
                                // When ticked, the texts are written to every row through
                                // setCellTexts, without the "0" default that applyTextToCell adds.
                                boolean grade = full!=null && full.isChecked() && table !=null;

                                applyTextToAll(grade, code, description);
                            }
                            catch (Exception e)
                            {
                                AppUtils.reportException(context, "editFreeText() dialog.setPositiveButton ", e);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            onEditClosed();
                        }
                    }).create();


            IconicsImageView ivRatings;

            ivRatings = (IconicsImageView) dialogGradeView.findViewById(R.id.iv_ratings);
            ivRatings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    long[] alumnos = new long[1];
                    alumnos[0] = mData.student.id;
                    AppUtils.openGradeActivity(context, mData.column, alumnos, table.getGroupId(), table.getTermId(), table.getTabId());
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ivRatings = (IconicsImageView) dialogGradeView.findViewById(R.id.iv_ratings_2);
            ivRatings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ExportDialogFragment.newInstance(context.getString(R.string.export_grades), table.getGroupId(), table.getTermId(), table.getTabId(), (int) mData.student.id).showIn((AppCompatActivity) context);
                    onRowIndexChanged(selectedRow);
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Navigation starts at this cell; the statics are shared with the apply methods.
            selectedRow=mData.student.position;
            selectedCol=mData.column.defaultIndex;


            final Button next = (Button) dialogGradeView.findViewById(R.id.next);
            if (selectedRow==table.getStudentCount()-1)
            {
                next.setVisibility(View.INVISIBLE);
            }
            else
                next.setVisibility(View.VISIBLE);


           final Button previous = (Button) dialogGradeView.findViewById(R.id.previous);

            if (selectedRow==0)
            {
                previous.setVisibility(View.INVISIBLE);
            }
            else
                previous.setVisibility(View.VISIBLE);

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // The row hook gets the row being left, before any value is saved.
                        onRowIndexChanged(selectedRow);
                        if (selectedRow<table.getStudentCount()-1) {

                            boolean grade = full!=null && full.isChecked() && table !=null;

                            // Navigation passes the raw field text, so an empty name clears that
                            // row and an empty value becomes "0" on the single-row path.
                            applyTextToAll(grade, name.getText().toString(), value.getText().toString());

                            selectedRow++;
                            onEditRowChanged(selectedRow);

                            // Reloads value, name, header, photo and the common section from the
                            // newly selected row's cell.
                            refreshCellText(selectedCol, value, null, headerText, ivCalificar, getDefaultImage(), name);

                            if (selectedRow==table.getStudentCount()-1)
                                next.setVisibility(View.INVISIBLE);

                            if (selectedRow>0)
                                previous.setVisibility(View.VISIBLE);
                        }
                        else
                            next.setVisibility(View.INVISIBLE);

                    } catch (Exception e) {
                        AppUtils.reportException(context, "dialogEditGrade() next.setOnClickListener ", e);
                    }
                }
            });

            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        onRowIndexChanged(selectedRow);
                        if (selectedRow>0) {
                            boolean grade = full!=null && full.isChecked() && table !=null;

                            applyTextToAll(grade, name.getText().toString(), value.getText().toString());

                            selectedRow--;
                            onEditRowChanged(selectedRow);

                            refreshCellText(selectedCol, value, null, headerText, ivCalificar, getDefaultImage(), name);

                            if (selectedRow==0)
                                previous.setVisibility(View.INVISIBLE);
                            else if (selectedRow<table.getStudentCount()-1)
                                next.setVisibility(View.VISIBLE);
                        }
                        else
                            previous.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        AppUtils.reportException(context, "dialogEditGrade() previous.setOnClickListener ", e);
                    }

                }
            });

            dialog.show();
        }
        catch (Exception e)
        {
            AppUtils.log(Log.ERROR, "Error abriendo BodyCellView.editFreeText() dialog", e);
            AppUtils.showToastResId(context, R.string.cannot_open_dialog);
        }
        finally
        {
            // Runs whether or not showing succeeded; onEditClosed is currently an empty hook.
            onEditClosed();
        }
    }

    /**
     * Shows the FREE_TEXT entries for this grade type, ordered by value, as a single-choice list;
     * picking one fills both fields.
     */
    public final void showFreeTextsDialog(final TextView name, final TextView value) {

        try {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            builderSingle.setTitle(R.string.choose_grade);

            // SimpleCursorAdapter needs an _id column, hence the ID alias.
            String SQL="SELECT ID AS _id, NAME, VALUE FROM FREE_TEXT WHERE GRADETYPEID=" + mData.column.gradeTypeId + " ORDER BY VALUE";

            Cursor c = DatabaseHelper.getInstance(context).query(SQL);

            String[] columns=new String[] { "NAME" };
            int textViewID= android.R.id.text1;
            int[] adapterRowViews = new int[]{textViewID};


            // Only NAME is shown in each row; VALUE is read from the cursor when a row is picked.
            final SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(context,
                android.R.layout.select_dialog_singlechoice,c, columns , adapterRowViews, 0);


        // getItem returns the adapter's own cursor moved to the picked row, so both columns are
        // read from it.
        builderSingle.setAdapter(cursorAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                try
                {
                    Cursor cursor=(Cursor) cursorAdapter.getItem(which);

                    name.setText(cursor.getString(cursor.getColumnIndex("NAME")));
                    value.setText(cursor.getString(cursor.getColumnIndex("VALUE")));
                    // Closing this cursor closes the adapter's query; the list dismisses after a
                    // pick, so it is not read again.
                    cursor.close();
                }
                catch (Exception e)
                {
                    AppUtils.reportException(context, "showFreeTexts() builder.setAdapter ", e);
                }

            }
        });

            // Cancel also fetches the adapter's cursor and closes it, releasing the query when no
            // entry is picked.
            builderSingle.setNegativeButton(android.R.string.cancel, new DialogInterface .OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    Cursor cursor;

                    if ( cursorAdapter==null )
                        return;
                    cursor = (Cursor) cursorAdapter.getItem(which);

                    if ( cursor != null )
                        cursor.close();
                }
            });

        AlertDialog alert = builderSingle.create();
        alert.show();
        }
        catch (Exception e)
        {
            AppUtils.log(Log.ERROR, "Error abriendo BodyCellView.showFreeTexts() dialog", e);
            AppUtils.showToastResId(context, R.string.cannot_open_dialog);
        }
    }

    /**
     * Free-text counterpart of applyCounterToAll. With full set, every row's cell in the column is
     * used, skipping rows without a cell view.
     */
    public final void applyTextToAll(boolean full, String code, String description) {

        CellData data;
        BodyCellView body;
        long curId;
        int col;

        // Control de color
        int teamColor;
        ArrayList<Long> students;

       // The selected row's data replaces this cell's when navigation has moved away, so the team
       // lookup uses the right student.
       data=mData;

        if ( selectedRow!=mData.student.position ) {
            body=table.getTable().getCell(selectedRow, selectedCol);
            data = body.getData();
        }

        // Full mode calls setCellTexts on every row of the column directly, with no team colour
        // and no "0" default.
        if (full)
        {
            col=mData.column.defaultIndex;
            BodyCellView cell;

            for (int n=0;n<table.getStudentCount();n++)
            {
                cell=table.getTable().getCell(n, col);
                if ( cell!=null )
                    cell.setCellTexts(code, description);
            }
        }
        else
        {
            curId = data.student.id;
            teamColor=queryColor(curId, mData.column.agrupacionId);

            // The selected row is written first; the team member list includes the selected
            // student, so it is written again.
            applyTextToCell(selectedRow, selectedCol, code, description, teamColor);

            if ( mData.column.agrupacionId>0 ) {
                students = queryStudentIds(curId, mData.column.agrupacionId);

                for(int n=0;n<students.size();n++)
                {
                    applyTextToMember(students.get(n), selectedCol, code, description, teamColor);
                }
            }
        }



    }

    /**
     * Team members without a row in this column are skipped.
     */
    public final void applyTextToMember(long currentId, int col, String code, String description, int teamColor)
    {
        int row;

        row=findCellIndex(currentId, col);
        if ( row>=0 )
            applyTextToCell(row, col, code, description, teamColor);
    }

    /**
     * Resolves the row to a cell, using this cell for its own row. An empty description becomes
     * "0", so a name with no value is still stored: name "A" and value "" give code "A" and grade
     * "0".
     */
    public final void applyTextToCell(int selectedRow, int selectedCol, String code, String description, int teamColor)
    {
        BodyCellView cell;
        if ( selectedRow == mData.student.position )
            cell = BodyCellView.this;
        else
            cell = table.getTable().getCell(selectedRow, selectedCol);


        // setCellTexts trims both parts; a blank code still clears the cell even with the "0"
        // default.
        cell.setCellTexts(code, StringUtils2.isEmpty(description) ? "0" : description);

        if ( teamColor!=0 )
            cell.setColor(teamColor);
    }

    /**
     * A code or description that is null or blank after trimming clears both; otherwise the
     * description is the grade and the code is shown, then the cell is copied, saved and
     * recalculated.
     */
    public void setCellTexts(String code, String description)
    {
        if ( code!=null && description!=null && !StringUtils2.isEmpty(code.trim()) && !StringUtils2.isEmpty(description.trim()) )
            setGradeTextAndCode(description, code, 1);
        else
            setGradeTextAndCode(null, null, 1);

        saveCellValues();
        mData.save();
        refreshCell();
    }

    /**
     * Applies a grade with team colour 0, so apply-to-all does not recolour rows.
     */
    public final void applyGradeText(int row, int col, String mValue)
    {
        applyGradeValue(row, col, mValue, 0);
    }

    /**
     * Validates, rounds and stores a grade for one row. An out-of-range number shows a message and
     * nothing is saved; otherwise the value is displayed, saved, optionally recoloured, and a
     * recalculation task starts for that row.
     */
    public final void applyGradeValue(int row, int col, String mValue, int teamColor)
    {
        BodyCellView cell;
        // Its own row uses this instance so changes appear immediately; other rows are looked up
        // in the table.
        if ( row == mData.student.position )
            cell = BodyCellView.this;
        else
            cell = table.getTable().getCell(row, col);

        CellData cellData = cell.getCell();

        FontScaleParser parser = new FontScaleParser();

        // Only non-empty values are range-checked, so an empty value clears the grade without a
        // message.
        if ( !StringUtils2.isEmpty(mValue) && !isGradeInRange(cellData, parser.parseDouble(mValue))) {
            String message = String.format(getResources().getString(R.string.grade_range_format) + "\n\n" + getResources().getString(R.string.grade_out_of_range_hint), cellData.column.min, cellData.column.max);
            String title = getResources().getString(R.string.grade_out_of_range_title);

            AppUtils.showMessage(context, message, title);
        } else {
            // Type 1 columns follow their own saveRounded flag; other types follow the global
            // "round entered grades" preference. Both use this cell's column decimals and round
            // type.
            if ( (mData.column.gradeType == 1) ?
                    mData.column.saveRounded :
                    PreferencesStore.getInstance(context).getBoolean(context.getString(R.string.key_round_entered_grades), false) ) {
                mValue = AppUtils.roundNumber(mValue, mData.column.decimals, mData.column.roundType);
            }

            // "-" is the no-grade marker from the spinner and display; it is stored as null.
            if ( mValue!=null && mValue.equalsIgnoreCase("-") )
                mValue = null;

            // call_id 3 allows both symbol names and colouring on the target cell.
            cell.setGradeText(mValue, 3);

            cell.saveCellValues();

            cellData.save();

            if ( teamColor!=0 )
                cell.setColor(teamColor);

            // The recalculation uses the target cell's data, not this cell's.
            saveCell(cellData);
        }
    }

    /**
     * Both bounds are inclusive: with min 0 and max 10, 10 passes and 10.01 fails.
     */
    public final boolean isGradeInRange(CellData cellData, double value) {
        return value>=cellData.column.min && value<=cellData.column.max;
    }


    /**
     * Applies a typed or chosen grade to all rows, or to the selected row and its team unless
     * noTeam is set. For type 7 it also copies the selected student's score to each other student
     * updated.
     */
    public final void applyGradeToAll(boolean full, boolean noTeam, String mValue)
    {

        CellData data;
        BodyCellView body;
        long curId;

        // Control de color
        int teamColor;
        ArrayList<Long> students;

        // As in the other apply methods, navigation can make the selected row differ from this
        // cell's row.
        data = mData;

        if ( selectedRow!=mData.student.position ) {
            body = table.getTable().getCell(selectedRow, selectedCol);
            data = body.getData();
        }

        // Non-numeric input (a comma counts as a decimal point) only triggers a toast; the value
        // is still applied, and type 6 list values skip the check.
        if ( !StringUtils2.isEmpty(mValue) && !AppUtils.isNumeric(mValue.replace(",", ".")) && mData.column.gradeType!=6 ) {
            AppUtils.showToastResId(context, R.string.grade_not_numeric);
        }

        SchoolSpinnerHelper helper = new SchoolSpinnerHelper();

        // Full mode validates each row separately, so an out-of-range value shows its message once
        // per row.
        if ( full ) {
            for (int n=0;n<table.getStudentCount();n++) {
                applyGradeText(n, selectedCol, mValue);
                
                // For type 7, every other row also gets a copy of the selected student's score;
                // the selected row is skipped by comparing cell ids.
                if ( mData.column.gradeType == 7 ) {
                    body = table.getTable().getCell(n, selectedCol);

                    if ( data.cellId != body.mData.cellId ) {
                        helper.copyStudentScore(context, mData.column.activityId, data.student.id, body.mData.student.id);
                    }
                }
            }
        } else {
            curId = data.student.id;
            teamColor=queryColor(curId, mData.column.agrupacionId);

            applyGradeValue(selectedRow, selectedCol, mValue, teamColor);

            // noTeam comes from the linked box; when ticked, the value stays on the selected row
            // only.
            if ( mData.column.agrupacionId>0 && !noTeam ) {
                students = queryStudentIds(curId, mData.column.agrupacionId);

                for(int n=0;n<students.size();n++) {
                    applyGradeToMember(students.get(n), selectedCol, mValue, teamColor);

                    if ( mData.column.gradeType == 7 ) {
                        BodyCellView cell = findCellByData(students.get(n), selectedCol);

                        if ( cell!=null && data.cellId != cell.mData.cellId ) {
                            helper.copyStudentScore(context, mData.column.activityId, data.student.id, cell.mData.student.id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Like findCellIndex but returns the cell; it calls getData() on each cell without a null
     * check, so every row up to the match must have a bound cell.
     */
    public final BodyCellView findCellByData(long current_id, int col)
    {
        BodyCellView cell;
        for(int n=0;n<table.getStudentCount();n++) {
            cell=table.getTable().getCell(n, col);

            if ( current_id==cell.getData().studentId )
                return cell;
        }

        return null;
    }

    /**
     * Members without a row in this column are skipped.
     */
    public final void applyGradeToMember(long currentId, int col, String mValue, int teamColor)
    {
        int row;

        row=findCellIndex(currentId, col);
       if ( row>=0 )
           applyGradeValue(row, col, mValue, teamColor);
    }

    /**
     * Shows a value on another cell after the range check, without saving it. The range comes from
     * selectedCell's column, while rounding uses this cell's column settings.
     */
    public final void applyCellValue(BodyCellView targetCell, CellData selectedCell, String mValue)
    {
        FontScaleParser parser = new FontScaleParser();

        if ( !StringUtils2.isEmpty(mValue) && !isGradeInRange(selectedCell, parser.parseDouble(mValue))) {
            String message = String.format(getResources().getString(R.string.grade_range_format) + "\n\n" + getResources().getString(R.string.grade_out_of_range_hint), selectedCell.column.min, selectedCell.column.max);
            String title = getResources().getString(R.string.grade_out_of_range_title);

            AppUtils.showMessage(context, message, title);
        } else {
            // Same rounding choice as applyGradeValue: saveRounded for type 1, otherwise the
            // global preference.
            if ( (mData.column.gradeType == 1) ?
                    mData.column.saveRounded :
                    PreferencesStore.getInstance(context).getBoolean(context.getString(R.string.key_round_entered_grades), false) ) {
                mValue = AppUtils.roundNumber(mValue, mData.column.decimals, mData.column.roundType);
            }

            if ( mValue!=null && mValue.equalsIgnoreCase("-") )
                mValue = null;

            targetCell.setGradeText(mValue, 3);
        }
    }

    /**
     * Starts a recalculation task for one cell; tasks run through AsyncTask.execute, one per call.
     */
    public final void saveCell(CellData data)
    {
        CheckCalculationsTask task = new CheckCalculationsTask(context, data.student.position, data.column, data.activityId, data.studentId);
        task.execute();
    }

    /**
     * Opens the editor for this cell's column type: number picker for 2, free text for 3, icon
     * grid for 4, and a text/list dialog for the rest. Type 5 is routed to the attendance dialog
     * by bindCell before this is reached.
     */
    public final void showGradeEditor()
    {
        // A finishing activity cannot host a dialog, so nothing opens.
        if (context==null || ((Activity)context).isFinishing())
        {
            return;
        }

        try
        {
            View dialogGradeView;

            // Locked columns refuse editing with a toast naming linked or plain locking, except
            // type 1, which is handled by the edit switch further down.
            if (this.mData.column.locked && this.mData.column.gradeType!=1)
            {
                if ( this.mData.column.linked )
                    AppUtils.showToastResId(this.context, R.string.column_linked_locked);
                else
                    AppUtils.showToastResId(this.context, R.string.column_locked);
                onRowIndexChanged(this.mData.student.position);
                return;
            }

            switch ( mData.column.gradeType )
            {
                // The stored grade is parsed as an int to seed the picker.
                case 2:
                    String val;
                    int value;

                    val=this.mData.grade;
                    FontScaleParser parser = new FontScaleParser();
                    value = parser.parseInt(val);

                    new GradeNumberPickerDialog(value).showDialog();
                    return;
                case 3:
                    showEditFreeTextDialog();
                    return;
                case 4:
                    FontScaleParser parser1 = new FontScaleParser();
                    // The icon key, colour and parsed grade value seed the icon editor.
                    editIcon(new IconInfo(this.mData.gradeText, this.mData.iconColor, parser1.parseFloat(this.mData.grade)), this.mData.column.gradeTypeId);
                    return;
                default:
                    break;
            }


            // Types 1, 6, 7 and any others share this text dialog.
            LayoutInflater li = LayoutInflater.from(this.context);
            dialogGradeView = li.inflate(R.layout.dialog_grade_text, null);

            final EditText gradeEdit = (EditText) dialogGradeView.findViewById(R.id.grade_edit);
            final SwitchCompat editGrade= (SwitchCompat)dialogGradeView.findViewById(R.id.edit_grade);
            
            final Spinner spinner = (Spinner) dialogGradeView.findViewById(R.id.spinner);

            // Type 6 picks from LIST_VALUES in a spinner instead of free typing.
            if (this.mData.column.gradeType == 6)
            {
                gradeEdit.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                loadSpinnerOptions(spinner, this.mData.column.gradeTypeId);
            }
            else
            {
                gradeEdit.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
            }

            // The spinner is preselected by matching the stored grade text; the text field gets
            // the raw grade.
            if (this.mData.column.gradeType == 6)
            {
                SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
                helper.selectSpinnerByName(spinner, getGradeText());
            }
            else
            {
                gradeEdit.setText(getGradeText());
            }

            // Type 7 makes the field non-editable and opens the choice dialog on tap.
            if ( this.mData.column.gradeType == 7 ) {
                gradeEdit.setFocusable(false);
                gradeEdit.setFocusableInTouchMode(false);

                gradeEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChoiceDialog(gradeEdit);
                    }
                });
            }

            final TextView headerText = (TextView) dialogGradeView.findViewById(R.id.header_text);
            final CircleImageView ivCalificar = (CircleImageView) dialogGradeView.findViewById(R.id.photo_view);
            setHeaderText(headerText, ivCalificar, getDefaultImage());

            final CheckBox same;
            same = (CheckBox) dialogGradeView.findViewById(R.id.check);

            final CheckBox linked = (CheckBox)dialogGradeView.findViewById(R.id.linked);
            if ( mData.column.agrupacionId > 0 )
                linked.setVisibility(View.VISIBLE);
            else
                linked.setVisibility(View.GONE);

            // Runs after the grade widgets are set up, and before the type 1 block and navigation,
            // which use the statics it assigns.
            setVariablesComun(dialogGradeView);

            // For an unlocked type 1 column the field starts disabled with a toast on tap, and the
            // edit_grade switch enables it. Navigation unchecks the switch, which disables the
            // field again.
            if (!this.mData.column.locked && this.mData.column.gradeType==1)
            {
                gradeEdit.setEnabled(false);
                gradeEdit.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (mData.column.linked)
                            AppUtils.showToastResId(context, R.string.column_linked_locked);
                        else
                            AppUtils.showToastResId(context, R.string.column_locked);
                    }
                });

                editGrade.setVisibility(View.VISIBLE);
                editGrade.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        gradeEdit.setEnabled(isChecked);
                    }
                });
            }

            // Navigation state starts at this cell; the dialog and the apply methods share these
            // statics.
            selectedRow=this.mData.student.position;
            selectedCol=this.mData.column.defaultIndex;

            final AlertDialog dialog = new AlertDialog.Builder(this.context)
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            try
                            {
                                // Errors from the row hook on dismissal are only printed, so
                                // closing the dialog cannot fail.
                                onRowIndexChanged(selectedRow);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setTitle(this.mData.column.title)
                    .setView(dialogGradeView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String mValue;

                            try {
                                // Reads the value from the spinner for type 6, otherwise from the
                                // field, then applies it.
                                if (gradeEdit.getText() == null) {
                                    AppUtils.showToastResId(context, R.string.enter_grade);
                                    return;
                                }

                                // For type 6 this is the spinner item's toString.
                                mValue = readGradeInput(gradeEdit, spinner);

                                boolean grade = same != null && same.isChecked() && table != null;
                                // linked is passed as noTeam, so a ticked linked box keeps the
                                // value off team members.
                                boolean noTeam = linked != null && linked.isChecked() && table != null;

                                applyGradeToAll(grade, noTeam, mValue);

                                int col = -1;
                                int fin;

                                // The search covers header columns 1 up to length-3, leaving out
                                // column 0 and the last two columns.
                                fin = table.getTable().getColumnsLength() - 2;

                                // Busco correlativamente la columna de datos
                                BodyCellView current = table.getTable().getCell(selectedRow, selectedCol);

                                // Finds the first header whose recuperaDe equals the current
                                // cell's activity id, so that column mirrors this value for the
                                // same row.
                                for (int n = 1; n < fin; n++) {
                                    CellWrapper header = table.getTable().getHeaderCell(n);

                                    if (header != null && header.getData().recuperaDe == current.getData().activityId) {
                                        col = n;
                                        break;
                                    }
                                }

                                BodyCellView target = table.getTable().getCell(selectedRow, col);

                                // If no header matches, col stays -1; the mirror value is written
                                // only when getCell returns a cell, and it is displayed but not
                                // saved.
                                if (target != null)
                                    applyCellValue(target, target.mData, mValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.reportException(context, "dialogEditGrade() setPositiveButton ", e);
                            } finally {
                                // The row hook runs whether or not the apply succeeded.
                                onRowIndexChanged(selectedRow);
                            }
                        }
                    })
                .setNegativeButton(android.R.string.cancel, null).create();

            IconicsImageView ivRatings;

            ivRatings = (IconicsImageView) dialogGradeView.findViewById(R.id.iv_ratings);
            ivRatings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    long[] alumnos = new long[1];
                    alumnos[0] = mData.student.id;
                    AppUtils.openGradeActivity(context, mData.column, alumnos, table.getGroupId(), table.getTermId(), table.getTabId());

                    onRowIndexChanged(selectedRow);

                    try
                    {
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            ivRatings = (IconicsImageView) dialogGradeView.findViewById(R.id.iv_ratings_2);
            ivRatings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ExportDialogFragment.newInstance(context.getString(R.string.export_grades), table.getGroupId(), table.getTermId(), table.getTabId(), (int) mData.student.id).showIn((AppCompatActivity) context);
                    onRowIndexChanged(selectedRow);
                    try
                    {
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            // Same edge-button visibility as the other editors: next hidden on the last row,
            // previous on the first.
            final Button next = (Button) dialogGradeView.findViewById(R.id.next);
            if (selectedRow==table.getStudentCount()-1)
            {
                next.setVisibility(View.INVISIBLE);
            }
            else
                next.setVisibility(View.VISIBLE);


            final Button previous = (Button) dialogGradeView.findViewById(R.id.previous);

            if (selectedRow==0)
            {
                previous.setVisibility(View.INVISIBLE);
            }
            else
                previous.setVisibility(View.VISIBLE);

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mValue;

                    try {
                        // Unchecking first disables the type 1 field again through its listener
                        // before the next row loads; for other types the switch has no listener.
                        editGrade.setChecked(false);
                        onRowIndexChanged(selectedRow);

                        // The value is read before the bounds check, but applied only when the
                        // move is possible.
                        mValue = readGradeInput(gradeEdit, spinner);
                        if ( selectedRow<table.getStudentCount()-1 ) {
                            boolean grade = same!=null && same.isChecked() && table != null;
                            boolean noTeam = linked != null && linked.isChecked() && table != null;

                            applyGradeToAll(grade, noTeam, mValue);

                            selectedRow++;
                            onEditRowChanged(selectedRow);

                            refreshCellSpinner(selectedCol, gradeEdit, spinner, headerText, ivCalificar, getDefaultImage());

                            if (selectedRow == table.getStudentCount() - 1)
                                next.setVisibility(View.INVISIBLE);

                            if (selectedRow > 0)
                                previous.setVisibility(View.VISIBLE);
                        }
                        else
                            next.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        AppUtils.reportException(context, "dialogEditGrade() next.setOnClickListener ", e);
                    }
                }
            });

            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mValue;

                    try {
                        editGrade.setChecked(false);
                        onRowIndexChanged(selectedRow);

                        mValue = readGradeInput(gradeEdit, spinner);

                        if ( selectedRow>0 ) {
                            boolean grade = same!=null && same.isChecked() && table != null;
                            boolean noTeam = linked != null && linked.isChecked() && table != null;

                            applyGradeToAll(grade, noTeam, mValue);

                            selectedRow--;
                            onEditRowChanged(selectedRow);

                            refreshCellSpinner(selectedCol, gradeEdit, spinner, headerText, ivCalificar, getDefaultImage());

                            if ( selectedRow==0 )
                                previous.setVisibility(View.INVISIBLE);
                            else if ( selectedRow<table.getStudentCount()-1 )
                                next.setVisibility(View.VISIBLE);
                        } else
                            previous.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        AppUtils.reportException(context, "dialogEditGrade() previous.setOnClickListener ", e);
                    }
                }
            });

            // Checked again because building the dialog may have outlasted the activity.
            if (this.context != null && !((Activity) this.context).isFinishing())
                dialog.show();
        }
        catch (Exception e)
        {
            AppUtils.log(Log.ERROR, "Error abriendo BodyCellView.dialogEditGrade()", e);
            AppUtils.showToastResId(context, R.string.cannot_open_dialog);
        }
    }

    /**
     * Returns the highest rubric score defined for the grade type. MAX over an empty set still
     * gives one row, whose NULL reads back as 0.
     */
    public final int queryMaxScore(long r_id)
    {
        // Puntuación máxima para el tipo de calificación de rúbrica
        Cursor c;
        DatabaseHelper bd;
        int maxScore = 0;

        bd = DatabaseHelper.getInstance(getContext());
        c = bd.query("SELECT MAX(PUNTUACION) AS MAX FROM RUBRICA_PUNTUACIONES WHERE GRADETYPEID=" + r_id);

        if (c.moveToFirst())
            maxScore = c.getInt(c.getColumnIndex("MAX"));

        c.close();

        return maxScore;
    }

    /**
     * Loads all icon options of a grade type from ICON_GRADE and decodes drawable-resource icons
     * into bitmaps.
     */
    public final ArrayList<IconItem> loadIconOptions(long GRADETYPEID)
    {
        String sql;
        Cursor c;
        DatabaseHelper bd;
        final ArrayList<IconItem> items;
        Bitmap bitmap = null;
        int res;
        String icon;

        items = new ArrayList<>();
        sql = "SELECT ICON, VALUE, ICON_COLOR FROM ICON_GRADE WHERE GRADETYPEID=" + GRADETYPEID;

        bd = DatabaseHelper.getInstance(context);
        c = bd.query(sql);

        if ( c.moveToFirst() )
        {
            do
            {
                try
                {
                    icon = c.getString(c.getColumnIndex("ICON"));

                    // bitmap keeps its last value, so a non-resource entry carries the previous
                    // resource's bitmap; the adapter uses the bitmap only for resource keys.
                    if (AppUtils.isDrawableResource(icon))
                    {
                        res = context.getResources().getIdentifier(icon, "drawable", null);
                        bitmap = BitmapFactory.decodeResource(getResources(), res);
                    }
                    // The item's label is the VALUE column, which the editor copies into the value
                    // field when the icon is picked.
                    IconItem iconItem = new IconItem(bitmap, c.getString(c.getColumnIndex("VALUE")), icon, c.getInt(c.getColumnIndex("ICON_COLOR")));
                    items.add(iconItem);
                } catch (OutOfMemoryError e)
                {
                    // On OutOfMemoryError the handler is told and the cursor is closed, and
                    // loading stops there.
                    AppUtils.handleOutOfMemory(context, e);
                    c.close();
                }
            }
            while (c.moveToNext());
        }
        c.close();
        return items;
    }

    /**
     * Failures while building or showing the dialog are logged and reported with a toast.
     */
    public final void editIcon(final IconInfo icon, long gradeTypeId) {
        try
        {
            createEditIconDialog2(icon, gradeTypeId).show();
        }
        catch (Exception e)
        {
            AppUtils.log(Log.ERROR, "Error abriendo BodyCellView.editIcon() dialog", e);
            AppUtils.showToastResId(context, R.string.cannot_open_dialog);
        }
    }

    /**
     * Builds the icon editor. A grid of the grade type's icons, a free icon picker and a clear
     * button edit the static iconName and iconColor plus a value field. OK or navigation applies
     * them through applyIconToAll.
     */
    public final AlertDialog createEditIconDialog2(final IconInfo icon, long gradeTypeId) {
        LayoutInflater li = LayoutInflater.from(this.context);
        View dialogIconLayout = li.inflate(R.layout.dialog_grade_icon, null);

        setVariablesComun(dialogIconLayout);

        final TextView headerText = (TextView) dialogIconLayout.findViewById(R.id.header_text);
        final CircleImageView ivCalificar = (CircleImageView) dialogIconLayout.findViewById(R.id.photo_view);
        setHeaderText(headerText, ivCalificar, getDefaultImage());

        // Reset before loadIcon so an icon left from an earlier dialog is not kept.
        iconName=null;
        iconView = (IconicsImageView) dialogIconLayout.findViewById(R.id.icon);
        final TextView valueText = (TextView) dialogIconLayout.findViewById(R.id.value);

        IconicsImageView clearIconButton = (IconicsImageView) dialogIconLayout.findViewById(R.id.clear_icon_button);
        // Clearing sets the value to "0.0", which setCellData stores as the grade together with a
        // null icon, so the cell is cleared.
        clearIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iconView.setImageDrawable(null);
                iconName = null;
                iconColor = 0;
                valueText.setText("0.0");
            }
        });

        final GridView gridView = (GridView) dialogIconLayout.findViewById(R.id.icon_grid);
        final IconGradeAdapter adapter = new IconGradeAdapter(this.context, R.layout.icon_grade_item, loadIconOptions(gradeTypeId));
        gridView.setAdapter(adapter);

        // Picking a grid item stages its key and colour and copies its value into the value field.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                iconName = adapter.getItem(position).iconKey;
                iconColor = adapter.getItem(position).iconColor;

                if (iconName == null) {
                    iconView.setImageBitmap(null);
                } else if (AppUtils.isDrawableResource(iconName)) {
                    table.getTable().loadImageFromCache(context.getResources().getIdentifier(iconName, "drawable", null), iconView);
                } else {
                    iconView.setImageDrawable(new IconBuilder(context).icon(iconName).color(iconColor).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_icon_size)));
                }

                valueText.setText(adapter.getItem(position).value);
            }
        });

        // Shows the cell's current icon and value; it must run after iconView is assigned above.
        loadIcon(valueText, icon);

        // A free pick returns through onResult with ICON_SOURCE_GENERAL and replaces the staged
        // icon.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.pickIcon(context, BodyCellView.this, ICON_SOURCE_GENERAL);
            }
        });

        // When ticked, the icon goes to every row of the column.
        final CheckBox same = (CheckBox) dialogIconLayout.findViewById(R.id.check);

        View linked = (CheckBox)dialogIconLayout.findViewById(R.id.linked);
        if ( mData.column.agrupacionId > 0 )
            linked.setVisibility(View.VISIBLE);
        else
            linked.setVisibility(View.GONE);
        
        // Built with StyledDialogBuilder, unlike the other editors, which use AlertDialog.Builder.
        final AlertDialog dialog = new StyledDialogBuilder(this.context)
                .setTitle(this.mData.column.title)
                .setView(dialogIconLayout)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        onEditClosed();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        try
                        {
                            // The listener is attached only to the positive button, so id is
                            // BUTTON_POSITIVE here.
                            if (id == DialogInterface.BUTTON_POSITIVE)
                            {
                                boolean full = same != null && same.isChecked() && table != null;

                                String value = valueText.getText().toString();

                                // The value text and the static icon are applied together; see
                                // applyIconToAll for row and team handling.
                                applyIconToAll(full, value);
                            }
                        }
                        catch (Exception e)
                        {
                            AppUtils.reportException(context, "createEditIconDialog() builder.setPositiveButton ", e);
                        }
                        finally
                        {
                            onEditClosed();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        onEditClosed();
                    }
                }).create();


        IconicsImageView ivRatings;

        ivRatings = (IconicsImageView) dialogIconLayout.findViewById(R.id.iv_ratings);
        ivRatings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                long[] alumnos = new long[1];
                alumnos[0] = mData.student.id;
                AppUtils.openGradeActivity(context, mData.column, alumnos, table.getGroupId(), table.getTermId(), table.getTabId());
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ivRatings = (IconicsImageView) dialogIconLayout.findViewById(R.id.iv_ratings_2);
        ivRatings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ExportDialogFragment.newInstance(context.getString(R.string.export_grades), table.getGroupId(), table.getTermId(), table.getTabId(), (int) mData.student.id).showIn((AppCompatActivity) context);
                onRowIndexChanged(selectedRow);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        selectedRow=this.mData.student.position;
        selectedCol=this.mData.column.defaultIndex;

        final Button next = (Button) dialogIconLayout.findViewById(R.id.next);
        if (selectedRow==table.getStudentCount()-1)
        {
            next.setVisibility(View.INVISIBLE);
        }
        else
            next.setVisibility(View.VISIBLE);


        final Button previous = (Button) dialogIconLayout.findViewById(R.id.previous);

        if (selectedRow==0)
        {
            previous.setVisibility(View.INVISIBLE);
        }
        else
            previous.setVisibility(View.VISIBLE);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value;

                try {

                    onRowIndexChanged(selectedRow);

                    // The value is read before the bounds check, then applied to the row being
                    // left.
                    value = valueText.getText().toString();

                    if (selectedRow<table.getStudentCount()-1) {
                        boolean full = same!=null && same.isChecked() && table !=null;

                        applyIconToAll(full, value);

                        selectedRow++;
                        onEditRowChanged(selectedRow);
                        refreshIconOnly(selectedCol, valueText, headerText, ivCalificar, getDefaultImage());

                        if (selectedRow==table.getStudentCount()-1)
                            next.setVisibility(View.INVISIBLE);

                        if (selectedRow>0)
                            previous.setVisibility(View.VISIBLE);
                    }
                    else
                        next.setVisibility(View.INVISIBLE);

                } catch (Exception e) {
                    AppUtils.reportException(context, "dialogEditGrade() next.setOnClickListener ", e);
                }
            }
        });

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String value;

                try {
                    onRowIndexChanged(selectedRow);
                    value = valueText.getText().toString();


                    if (selectedRow>0) {

                        boolean full = same!=null && same.isChecked() && table !=null;

                        applyIconToAll(full, value);

                        selectedRow--;
                        onEditRowChanged(selectedRow);
                        refreshIconOnly(selectedCol, valueText, headerText, ivCalificar, getDefaultImage());

                        if (selectedRow==0)
                            previous.setVisibility(View.INVISIBLE);
                        else if (selectedRow<table.getStudentCount()-1)
                            next.setVisibility(View.VISIBLE);
                    }
                    else
                        previous.setVisibility(View.INVISIBLE);

                } catch (Exception e) {
                    AppUtils.reportException(context, "dialogEditGrade() previous.setOnClickListener ", e);
                }

            }
        });

        return dialog;
    }

    /**
     * Reload helper for the text/list editor; it passes no picker and no name field.
     */
    public final void refreshCellSpinner(int col, TextView tvNotas, Spinner spinner, TextView headerText, ImageView ivCalificar, IconBuilder defaultImage)
    {
        applyCellToViews(col, tvNotas, spinner, headerText, ivCalificar, defaultImage, null, null);
    }

    public final void refreshCellPicker(int col, TextView tvNotas, Spinner spinner, TextView headerText, ImageView ivCalificar, IconBuilder defaultImage, NumberPicker picker)
    {
        applyCellToViews(col, tvNotas, spinner, headerText, ivCalificar, defaultImage, picker, null);
    }

    /**
     * Reloads the dialog widgets from the cell at the already moved selectedRow. It sets the grade
     * widget by type, then the photo, notes, header, switch, colour and side icons, and stages
     * those in the statics. valueEdit, checkSwitch and the icon views must have been set by
     * setVariablesComun.
     */
    public final void applyCellToViews(int col, final TextView tvNotas, Spinner spinner, TextView headerText, ImageView ivCalificar, IconBuilder defaultImage, NumberPicker picker, TextView name)
    {
        // selectedRow has already been moved when this runs, so this is the new row's cell.
        final BodyCellView cellquadro4 = table.getTable().getCell(selectedRow, col);

        // Type 6 selects by the stored grade, type 4 reloads the icon, type 2 sets the picker, and
        // the rest fill the value field and, for type 3, the name.
        if (mData.column.gradeType==6)
        {
            SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
            helper.selectSpinnerByName(spinner, cellquadro4.getCell().grade);
        } else if ( mData.column.gradeType==4 ) {
            FontScaleParser parser = new FontScaleParser();
            IconInfo info = new IconInfo(cellquadro4.getCell().gradeText, cellquadro4.getCell().iconColor, parser.parseFloat(cellquadro4.getCell().grade));
            loadIcon(tvNotas, info);
        } else if ( mData.column.gradeType==2 ) {
            if ( picker!=null ) {
                FontScaleParser parser = new FontScaleParser();
                picker.setValue( parser.parseInt(cellquadro4.getGradeText()) );
            }
        } else {
            if ( mData.column.gradeType==3 && name!=null ) {
                name.setText(cellquadro4.getCell().gradeText);
            }
            if ( tvNotas!=null ) {
                if ( cellquadro4.getCell().grade==null )
                    tvNotas.setText(null);
                else
                    tvNotas.setText(cellquadro4.getCell().grade);
            }
        }
        
        // The student record comes from the cell's data; it supplies the photo and the header
        // text.
        ColumnInfo student = cellquadro4.getCell().student;

        table.getTable().loadImageFromPath(student.photo, ivCalificar, defaultImage);
     
        if ( tvNotas!=null ) {
            // For type 7 the field is rebound to open the new row's choice dialog.
            if ( mData.column.gradeType == 7 ) {
                tvNotas.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   cellquadro4.showChoiceDialog(tvNotas);
                                               }
                                           }
                );
            }
        
            if (!StringUtils2.isEmpty(cellquadro4.getCell().grade))
            {
                tvNotas.setTextColor(AppUtils.getColorForGrade(context, cellquadro4.getCell().grade, mData.column.colorGradeId, mData.column.tipoValorColor, mData.column.max));
            }
        }
        
        // Notes, switch and colour are reloaded so that a later save writes this row's values, not
        // the previous row's.
        valueEdit.setText(cellquadro4.getCell().notes);

        headerText.setText((student.position + 1) + ". " + student.name + " " + student.surname);
        checkSwitch.setChecked(cellquadro4.getCell().minRequired);
        // cellColor is assigned inside the call, so the preview and the staged colour agree.
        setCuadradoColor(cellColor = cellquadro4.getData().color);

        // Only the text dialog reaches this with type 1, and it passes both tvNotas and a spinner.
        if (!this.mData.column.locked && this.mData.column.gradeType==1) {
            tvNotas.setEnabled(false);
            spinner.setEnabled(false);
        }

        // Staged from the new row so editing and saving act on that cell's icons.
        leftIconName = cellquadro4.getCell().icon1;
        rightIconName = cellquadro4.getCell().icon2;
        leftIconSize = cellquadro4.getCell().icon1Color;
        rightIconSize = cellquadro4.getCell().icon2Color;

        // Empty or transparent icon names are cleared in the neighbouring cell's record in memory,
        // not in the database.
        if (StringUtils2.isEmpty(leftIconName) || "android:color/transparent".equals(leftIconName)) {
            cellquadro4.getCell().icon1 = null;
            leftIconName = null;
            leftIconView.setBackgroundResource(R.drawable.color_square);
            leftIconView.setImageDrawable(null);
        } else {
            if (AppUtils.isDrawableResource(leftIconName)) {
                table.getTable().loadImageFromCache(context.getResources().getIdentifier(leftIconName, "drawable", null), leftIconView);
            } else {
                leftIconView.setImageDrawable(new IconBuilder(context).icon(leftIconName).color(leftIconSize).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_size)));
            }
        }
        if (StringUtils2.isEmpty(rightIconName) || "android:color/transparent".equals(rightIconName)) {
            cellquadro4.getCell().icon2 = null;
            rightIconName = null;
            rightIconView.setBackgroundResource(R.drawable.color_square);
            rightIconView.setImageDrawable(null);
        } else {
            if (AppUtils.isDrawableResource(rightIconName)) {
                table.getTable().loadImageFromCache(context.getResources().getIdentifier(rightIconName, "drawable", null), rightIconView);
            } else {
                rightIconView.setImageDrawable(new IconBuilder(context).icon(rightIconName).color(rightIconSize).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_size)));
            }
        }
    }


    /**
     * Reload helper for the free-text editor; tVotas is the value field and tipoNota the name
     * field.
     */
    public final void refreshCellText(int col, TextView tVotas, Spinner spinner, TextView headerText, ImageView ivCalificar, IconBuilder defaultImage, final TextView tipoNota)
    {
        applyCellToViews(col, tVotas, spinner, headerText, ivCalificar, defaultImage, null, tipoNota);
    }

    /**
     * Reload helper for the icon editor; the value field goes in the tvNotas slot and no spinner
     * is passed.
     */
    public final void refreshIconOnly(int col, TextView ivOpciones, TextView headerText, ImageView ivCalificar, IconBuilder defaultImage)
    {
        applyCellToViews(col, ivOpciones, null, headerText, ivCalificar, defaultImage, null, null);
    }

    /**
     * Unlike setComments(.., false), this writes the NOTES column immediately.
     */
    public void setComentarios(String comentarios) {
        this.setComments(comentarios, true);
    }

    /**
     * Fills the spinner with LIST_VALUES for the grade type, sorted by value, with a first entry
     * "-" (id 0) meaning no grade.
     */
    public final void loadSpinnerOptions(Spinner spinner, long r_id) {
        Cursor c;
        DatabaseHelper bd;

        bd = DatabaseHelper.getInstance(this.getContext());
        String sql = "SELECT * FROM LIST_VALUES WHERE GRADETYPEID=" + r_id + " ORDER BY VALUE";
        c = bd.query(sql);

        LinkedList<SpinnerItem> spinnerArray = new LinkedList<>();

        // applyGradeValue turns the value "-" into null, so choosing this entry clears the grade.
        spinnerArray.add(new SpinnerItem(0, "-"));

        if (c.moveToFirst())
        {
            do
            {
                // Values go through Float.toString, so 7 is listed as "7.0".
                spinnerArray.add(new SpinnerItem(c.getInt(c.getColumnIndex("ID")), Float.toString(c.getFloat(c.getColumnIndex("VALUE")))));

            }
            while (c.moveToNext());
        }

        c.close();

        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(this.getContext(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, spinnerArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }

    /**
     * The source depends on type: the spinner's selected item for type 6, the field text
     * otherwise.
     */
    public final String readGradeInput(EditText gradeEdit, Spinner spinner) {

        String mValue;

        if ( mData.column.gradeType==6 ) {
            mValue = spinner.getSelectedItem().toString();
        } else {
            mValue = gradeEdit.getText().toString();
        }

        return mValue;
    }


    /**
     * Receives picked icons. Call id 1 stages the icon editor's main icon, and call id 2 stages a
     * dialog side slot chosen by NUMICON. Any other id writes straight into the cell, using
     * NUMICON or the first free slot, and saves the record.
     */
    @Override
    public void onResult(String code, int value, int call_id, Bundle extras) {

        int numIcon=0;

        // NUMICON defaults to 0 when absent, meaning no slot was named.
        if ( extras!=null ) {
            numIcon = extras.getInt("NUMICON", 0);
        }

        // Only the staged static values change here; the icon editor applies them on OK or
        // navigation.
        if ( call_id==ICON_SOURCE_GENERAL ) {
            iconName = code;
            iconColor = value;

            if ( StringUtils2.isEmpty(code) ) {
                iconName = null;
                iconView.setImageBitmap(null);
                iconView.setImageDrawable(null);
            } else {
                iconView.setImageDrawable(new IconBuilder(context).icon(code).color(value).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_icon_size)));
            }
        } else if ( call_id==ICON_SOURCE_CHECK ) {
            // NUMICON 1 is the left slot and 2 the right; other values are ignored.
            if (numIcon==1) {
                leftIconName = code;
                leftIconSize = value;

                if ( StringUtils2.isEmpty(code) ) {
                    leftIconName = null;
                    leftIconView.setImageBitmap(null);
                    leftIconView.setImageDrawable(null);
                } else {
                    leftIconView.setImageDrawable(new IconBuilder(context).icon(code).color(value).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_size)));
                }
            } else if (numIcon==2) {
                rightIconName = code;
                rightIconSize = value;

                if ( StringUtils2.isEmpty(code) ) {
                    rightIconName = null;
                    rightIconView.setImageBitmap(null);
                    rightIconView.setImageDrawable(null);
                } else {
                    rightIconView.setImageDrawable(new IconBuilder(context).icon(code).color(value).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_size)));
                }
            }
        } else {
            // Sin hueco indicado se usa el primero libre
            if (numIcon==0) {
                // With no slot named, the first empty slot is used: icon1 set and icon2 empty
                // picks slot 2. With both filled nothing changes, but the record is still saved.
                if ( StringUtils2.isEmpty(mData.icon1) ) {
                    numIcon = 1;
                } else if ( StringUtils2.isEmpty(mData.icon2) ) {
                    numIcon = 2;
                }
            }

            // The icon is drawn directly on the cell and its click listener is rebound to reopen
            // the picker with the new code and colour.
            if (numIcon==1) {

                mData.icon1 = code;
                mData.icon1Color = value;

                IconicsImageView leftIcon = (IconicsImageView)findViewById(R.id.cell_left_icon);

                if ( StringUtils2.isEmpty(mData.icon1) ) {
                    mData.icon1 = null;
                    leftIcon.setImageDrawable(null);
                    leftIcon.setImageBitmap(null);
                    leftIcon.setVisibility(View.GONE);
                } else {
                    leftIcon.setVisibility(View.VISIBLE);
                    leftIcon.setImageDrawable(new IconBuilder(context).icon(code).color(value).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_small)));

                    // Rebinding uses setIconClick, which passes call id 2, so a later pick from
                    // the cell goes to the open dialog's side slot.
                    setIconClick(leftIcon, mData.icon1, mData.icon1Color, 1);
                }
            }

            if ( numIcon==2 ) {
                mData.icon2 = code;
                mData.icon2Color = value;

                IconicsImageView rightIcon = (IconicsImageView)findViewById(R.id.cell_right_icon);

                if ( StringUtils2.isEmpty(mData.icon2) ) {
                    mData.icon2 = null;
                    rightIcon.setImageDrawable(null);
                    rightIcon.setImageBitmap(null);
                    rightIcon.setVisibility(GONE);
                } else {
                    rightIcon.setVisibility(View.VISIBLE);
                    rightIcon.setImageDrawable(new IconBuilder(context).icon(code).color(value).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_small)));

                    setIconClick(rightIcon, mData.icon2, mData.icon2Color, 2);
                }
            }

            // Saves the whole record even when no slot matched.
            mData.save();
        }
    }

    /**
     * Stages the picked colour and updates the preview; the cell is recoloured only when the
     * dialog saves.
     */
    @Override
    public void onColorChanged(ColorPicker picker) {
        setCuadradoColor(cellColor = picker.getColor());
    }

    /**
     * Binds this view to a cell record and table, then draws everything. applySize needs mData,
     * and table must be set before the icons, which load through the table cache.
     */
    public void bindCell(Context context, TableFixHeadersAdapter table, CellData cell, Bundle options)
    {
        setData(cell);
        this.context=context;

        // This raw colour is overwritten below by setBackgroundColorCell, which applies the
        // alternating-row rule.
        setBackgroundColor(cell.color);

        // Must follow setData; the table is assigned afterwards because sizing does not use it.
        applySize();

        this.table=table;

        this.gradeText=(TextView)findViewById(R.id.grade_text);
        this.gradeIcon=(ImageView)findViewById(R.id.grade_icon);

        // The options bundle can override the grade font size; otherwise the app default is used.
        int fontSize= options.getInt("GRADE_FONT_SIZE", AppUtils.getDefaultGradeFontSize(context));
        setGradeFontSize(fontSize);

        // save is false because the colour came from the record.
        setBackgroundColorCell(mData.color ,false);

        final ImageView fiLeft = (ImageView)findViewById(R.id.cell_left_icon);
        if (!StringUtils2.isEmpty(mData.icon1)) {
            if (AppUtils.isDrawableResource(mData.icon1)) {
                table.getTable().loadImageFromCache(context.getResources().getIdentifier(mData.icon1, "drawable", null), fiLeft);
            } else {
                fiLeft.setImageDrawable(new IconBuilder(context).icon(mData.icon1).color(mData.icon1Color).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_small)));
            }
            fiLeft.setVisibility(View.VISIBLE);
        } else {
            fiLeft.setImageDrawable(null);
            fiLeft.setImageBitmap(null);
            // Empty side icons use INVISIBLE here, which keeps their space, while saveCellValues
            // hides them with GONE.
            fiLeft.setVisibility(View.INVISIBLE);
        }

        final ImageView fiRight = (ImageView)findViewById(R.id.cell_right_icon);
        if (!StringUtils2.isEmpty(mData.icon2)) {

            fiRight.setVisibility(View.VISIBLE);

            if (AppUtils.isDrawableResource(mData.icon2)) {
                table.getTable().loadImageFromCache(context.getResources().getIdentifier(mData.icon2, "drawable", null), fiRight);
            } else {
                fiRight.setImageDrawable(new IconBuilder(context).icon(mData.icon2).color(mData.icon2Color).sizePx(AppUtils.getDimensionPx(context, R.dimen.cell_side_icon_small)));
            }
        } else {
            fiRight.setImageDrawable(null);
            fiRight.setVisibility(View.INVISIBLE);
        }

        IconicsImageView fiComments = (IconicsImageView)findViewById(R.id.cell_comments_icon);
        fiComments.getIcon().icon(FontAwesome.Icon.faw_sticky_note);
        if (StringUtils2.isEmpty(mData.notes))
            fiComments.setVisibility(View.GONE);
        else
            fiComments.setVisibility(View.VISIBLE);

        // A tap clears edit state, then opens the attendance summary for type 5 columns and the
        // type-specific editor otherwise; errors are reported, not thrown.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    clearEditState();

                    // Type 5 skips showGradeEditor, so the lock check there does not apply to
                    // attendance cells.
                    if ( mData.column.gradeType==5) {
                        new AsistenciaGradeDialog().show2();
                    } else
                        showGradeEditor();
                }
                catch (Exception e)
                {
                    AppUtils.reportException(BodyCellView.this.context, "mGradeText.onClick() ", e);
                }
            }
        });

        setVisibility(View.VISIBLE);

        // Runs last, once views, table and data are all in place, because the renderer uses all
        // three.
        refreshDisplay();
    }
}
