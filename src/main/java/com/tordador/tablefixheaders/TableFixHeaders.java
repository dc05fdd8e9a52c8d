package com.tordador.tablefixheaders;

import com.tordador.cuadernoprofesor.R;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.tordador.tablefixheaders.adapters.ActivityDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import unnamed.AlertDialogBuilder;
import unnamed.AppUtils;
import unnamed.BodyCellView;
import unnamed.BodyHorizontalScrollView;
import unnamed.BodyVerticalScrollView;
import unnamed.CellWrapper;
import unnamed.ColumnInfo;
import unnamed.CommentCellView;
import unnamed.CommentHeaderView;
import unnamed.DatabaseHelper;
import unnamed.FontScaleParser;
import unnamed.GroupCellView;
import unnamed.HeaderColumnCellView;
import unnamed.HeaderSpacerView;
import unnamed.IconBuilder;
import unnamed.ImageCache;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.PreferencesStore;
import unnamed.RowDataObject;
import unnamed.ScrollContainerLayout;
import unnamed.SchoolSpinnerHelper;
import unnamed.StringUtils2;
import unnamed.SyncHorizontalScrollView;
import unnamed.SyncVerticalScrollView;
import unnamed.TableFixHeadersAdapter;
import unnamed.TotalCellView;

/**
 * Table Fix Header
 * - Header row (Titles).
 * - Header column
 * - Main cell
 * - Body table (grades)
 */
public class TableFixHeaders extends LinearLayout{

    public TableLayout mainCellTable;
    public TableLayout headerRowTable;
    public TableLayout headerColumnTable;
    public TableLayout bodyTable;
    public SyncHorizontalScrollView headerRowScrollView; // Title row
    public SyncVerticalScrollView   headerColumnScrollView; // Header column scroll view
    public ScrollContainerLayout bodyContainer;
    public TableFixHeadersAdapter adapter;
    public GradesFragment   parentFragment = null;
    public boolean premium = false;

    public IconBuilder defaultImage = null;
    public boolean hasTotalRow=false;                // Si se agregó la fila de totales

    public static ImageLoader imageWorker;
    public static ImageCache  imageCache;

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * Called from the click listeners of the totals row, shows the dialog
     * to choose the calculation mode of the totals.
     * @param headers the table
     * @param view the student cell of the totals row
     */
    public static void onStudentCellClick(TableFixHeaders headers, HeaderColumnCellView view) {
        headers.showGradeSymbolDialog(view);
    }

    public static void onGradePreferenceChanged(TableFixHeaders headers) {
        headers.recalculateAllColumns();
    }

    public static void clearImageCaches() {
        if (imageWorker != null) {
            imageWorker.startLoad();
            imageWorker.startFade();
        }
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    /**
     * Recalculate the final grade in body row total.
     * Do nothing if we don't have row totals.
     *
     * @param col column total to be recalculated
     */
    public void recalculateColumn(int col) {
        recalculateColumns(col, col);
    }

    /**
     * Recalculate the values for one or more final column totals.
     *
     * @param startCol first column to recalculate.
     * @param endCol last column to recalculate.
     */
    public final void recalculateColumns(int startCol, int endCol) {
        // Any exception while reading preferences or cells is printed and ends the whole
        // recalculation, so columns after the failing one keep their old totals.
        try {
            FontScaleParser parser = new FontScaleParser();
            // Modo de cálculo de los totales
            int gradeTypeOpt = parser.parseIndex(PreferencesStore.getInstance(getContext()).getString(getContext().getString(R.string.key_preference_default_grade_calculation), "0"));
            // Get grade totals preference
            boolean autoGrades = PreferencesStore.getInstance(getContext()).getBoolean(getContext().getString(R.string.key_manual_grade_totals), true);

            // Totals exist only while the totals row is in the table and automatic totals are on,
            // so both checks come before any cell is touched.
            if (!hasTotalRow || !autoGrades) {
                return;
            }

            float auxNota, mediaNota;
            String nota;
            // When true, an empty grade is parsed and counted in the sum and the divisor. When
            // false, empty grades are left out of the sum, the count and the highest and lowest
            // checks, but they still take part in the pass check below.
            boolean faltaVacia = PreferencesStore.getInstance(getContext()).getBoolean(getContext().getString(R.string.key_preference_grade_totals_blank_grades), true);

            for (int nCol = startCol; nCol <= endCol; nCol++) {

                // While hasTotalRow is set, getNumRows() leaves out the totals row, so
                // getNumRows() is exactly the index of that row. Its cell carries the activity
                // whose minPass is the pass mark for the whole column.
                float minAprobado = getCell(getNumRows(), nCol).getData().column.minPass;
                int gradeType = 0;
                try {
                    // A missing cell or activity leaves gradeType at 0, so the column is still
                    // totalled.
                    gradeType = getCell(getNumRows(), nCol).getData().column.gradeType;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Grade types 4 and 5 have no totals
                if (gradeType == 4 || gradeType == 5) {
                    // Columns of these grade types keep whatever text their total cell already
                    // has.
                    continue;
                }

                int contAprobados = 0;
                int contNotas = 0;
                float sumaNotas = 0;
                // The highest grade starts at 0, so a column whose parsed grades are all negative
                // reports 0 as its highest.
                float mayorNota = 0;
                float menorNota = 0;
                boolean hayNotas = false;
                // Only student rows are scanned. The totals row sits at index getNumRows() and is
                // never read as a grade.
                for (int nFila = 0; nFila < getNumRows(); nFila++) {
                    nota = getCell(nFila, nCol).getData().grade;
                    auxNota = parser.parseGrade(nota);
                    // Empty grades are only counted when the preference is on
                    if (!StringUtils2.isEmpty(nota) || faltaVacia) {
                        sumaNotas += auxNota;
                        contNotas++;
                    }
                    // Every row is tested against the pass mark, whether or not its grade is
                    // empty. With a pass mark of 0, an empty grade that parses to 0 counts as
                    // passed.
                    if (auxNota >= minAprobado) {
                        contAprobados++;
                    }
                    if (auxNota > mayorNota && (!StringUtils2.isEmpty(nota) || faltaVacia)) {
                        mayorNota = auxNota;
                    }
                    // The first counted grade always seeds the lowest grade, so the result does not
                    // depend on the starting value of 0.
                    if ((!StringUtils2.isEmpty(nota) || faltaVacia) && (auxNota < menorNota || contNotas == 1)) {
                        menorNota = auxNota;
                    }
                    if (!StringUtils2.isEmpty(nota)) {
                        // hayNotas stays false only if every student cell is empty. In that case
                        // the total is blanked further down, whatever the chosen mode.
                        hayNotas = true;
                    }
                } // for filas
                // Columna TOTALES
                switch (gradeTypeOpt) {
                    case 1:
                        mediaNota = sumaNotas;
                        break;
                    case 2:
                        mediaNota = mayorNota;
                        break;
                    case 3:
                        mediaNota = menorNota;
                        break;
                    case 4:
                        // Porcentaje de aprobados
                        if (contAprobados<=0) {
                            // Guards the division when nothing passed. The result is 0 rather than
                            // 0 divided by contNotas.
                            mediaNota = 0;
                        } else {
                            // The float cast keeps the fraction. For example, 3 passed out of 4
                            // counted grades gives 3f / 4 * 100 = 75.0.
                            mediaNota = (float) contAprobados / contNotas * 100;
                        }
                        break;
                    case 5:
                        // Porcentaje de reprobados
                        if (contNotas-contAprobados<=0) {
                            // A count of zero or less failures shows 0%. The count can go below
                            // zero when empty grades pass but are left out of contNotas.
                            mediaNota = 0;
                        } else {
                            // For example, 4 counted grades with 3 passed gives (4 - 3) / 4 * 100
                            // = 25.0.
                            mediaNota = (float) (contNotas - contAprobados) / contNotas * 100;
                        } // if >0
                        break;
                    default:
                        // Promedio
                        mediaNota = sumaNotas / contNotas;
                        break;
                } // switch
                // String concatenation of a float always keeps a decimal, so 7 becomes "7.0" and
                // 75 becomes "75.0".
                nota = mediaNota + "";
                if (!hayNotas) {
                    nota = "";
                }
                // Percentages make no sense for alphanumeric grades
                if (gradeTypeOpt == 4 || gradeTypeOpt == 5) {
                    // In the percentage modes, grade type 2 shows "-" in place of a number. This
                    // check runs after the blanking step, so it wins over it.
                    if (gradeType == 2) {
                        nota = "-";
                    }
                }
                // Percentages are written as free text. The other modes go through
                // setGradeTextWithFlag with flag 3 and the true argument.
                if (gradeTypeOpt == 4 || gradeTypeOpt == 5) {
                    getCell(getNumRows(), nCol).setFreeGradeText(nota);
                } else {
                    getCell(getNumRows(), nCol).setGradeTextWithFlag(nota, 3, true);
                }
            } // for cols

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/* -----------------------------------------------------------
     * CONFIGURACION TABLA
     ------------------------------------------------------------*/
    /**
     * Carga las preferencias para una tabla de notas.
     * Si no hay preferencias guardadas, guarda y devuelve los valores default.
     *
     * @return mBundle con los valores.
     */
    public Bundle loadTableSettings(int grupoID, int tabID) {
        // Reads the size and visibility settings of a group and term, and returns them under the
        // bundle keys that buildTable and its helpers read.
        Bundle mBundle = new Bundle();
        // Cargar opciones de tamaño de tabla de GROUP_TERM
        String sql = "SELECT MAIN_CELL_WIDTH, MAIN_CELL_HEIGHT, HIDE_PHOTOS, HIDE_NUMBERS, PHOTO_WIDTH, PHOTO_HEIGHT,  STUDENT_FONT_SIZE, MAIN_TITLE_FONT_SIZE,TITLE_FONT_SIZE, SUBTITLE_FONT_SIZE, GRADE_FONT_SIZE, STUDENT_HEIGHT "+
                " FROM GROUP_TERM WHERE GROUPID="+grupoID+" AND TERMID="+tabID;
        Cursor c = DatabaseHelper.getInstance(getContext()).query(sql);
        // Only the first matching row is used. PHOTO_HEIGHT is selected but never copied into the
        // bundle.
        if (c.moveToFirst()) {
            mBundle.putInt("MAIN_WIDTH", c.getInt(c.getColumnIndex("MAIN_CELL_WIDTH")));
            mBundle.putInt("MAIN_HEIGHT", c.getInt(c.getColumnIndex("MAIN_CELL_HEIGHT")));
            mBundle.putInt("FONT_SIZE", c.getInt(c.getColumnIndex("STUDENT_FONT_SIZE")));
            mBundle.putInt("STUDENT_PHOTO_SIZE", c.getInt(c.getColumnIndex("PHOTO_WIDTH")));
            // Any positive stored value means true, and 0 means false.
            mBundle.putBoolean("HIDE_NUMBERS", c.getInt(c.getColumnIndex("HIDE_NUMBERS"))>0?true:false);
            mBundle.putBoolean("HIDE_STUDENT_PHOTO", c.getInt(c.getColumnIndex("HIDE_PHOTOS"))>0?true:false);
            mBundle.putInt("MAIN_FONT_SIZE", c.getInt(c.getColumnIndex("MAIN_TITLE_FONT_SIZE")));
            mBundle.putInt("TITLE_SIZE", c.getInt(c.getColumnIndex("TITLE_FONT_SIZE")));
            mBundle.putInt("SUBTITLE_SIZE", c.getInt(c.getColumnIndex("SUBTITLE_FONT_SIZE")));
            mBundle.putInt("GRADE_FONT_SIZE", c.getInt(c.getColumnIndex("GRADE_FONT_SIZE")));
            mBundle.putInt("STUDENT_ROW_HEIGHT", c.getInt(c.getColumnIndex("STUDENT_HEIGHT")));
        } else {
            // No hay opciones guardadas. Obtener valores default
            ContentValues values = new ContentValues();
            values.put("GROUPID", grupoID);
            values.put("TERMID", tabID);
            values.put("MAIN_CELL_WIDTH", AppUtils.getDefaultMainCellWidth(getContext()));
            values.put("MAIN_CELL_HEIGHT", AppUtils.getDefaultMainCellHeight(getContext()));
            values.put("STUDENT_FONT_SIZE", AppUtils.getDefaultStudentFontSize(getContext()));
            values.put("PHOTO_WIDTH", AppUtils.getDefaultPhotoWidth(getContext()));
            values.put("PHOTO_HEIGHT", AppUtils.getDefaultPhotoHeight(getContext()));
            values.put("HIDE_NUMBERS", 0);
            values.put("HIDE_PHOTOS", 0);
            values.put("MAIN_TITLE_FONT_SIZE", AppUtils.getDefaultMainTitleFontSize(getContext()));
            values.put("TITLE_FONT_SIZE", AppUtils.getDefaultTitleFontSize(getContext()));
            values.put("SUBTITLE_FONT_SIZE", AppUtils.getDefaultSubtitleFontSize(getContext()));
            values.put("GRADE_FONT_SIZE", AppUtils.getDefaultGradeFontSize(getContext()));
            values.put("STUDENT_HEIGHT", AppUtils.getDefaultStudentHeight(getContext()));
            // The default row is stored only when both the tab ID and the group ID are non-zero. A
            // table with either ID at 0 gets defaults on every call and never writes a row.
            if(!(tabID==0 || grupoID==0)){
                DatabaseHelper.getInstance(getContext()).insertRow("GROUP_TERM", values);
            }
            // The bundle is filled with freshly computed defaults, not read back from the row that
            // was just inserted.
            mBundle.putInt("MAIN_WIDTH", AppUtils.getDefaultMainCellWidth(getContext()));
            mBundle.putInt("MAIN_HEIGHT", AppUtils.getDefaultMainCellHeight(getContext()));
            mBundle.putInt("FONT_SIZE", AppUtils.getDefaultStudentFontSize(getContext()));
            mBundle.putInt("STUDENT_PHOTO_SIZE", AppUtils.getDefaultPhotoWidth(getContext()));
            mBundle.putBoolean("HIDE_NUMBERS", false);
            mBundle.putBoolean("HIDE_STUDENT_PHOTO", false);
            mBundle.putInt("MAIN_FONT_SIZE", AppUtils.getDefaultMainTitleFontSize(getContext()));
            mBundle.putInt("TITLE_SIZE", AppUtils.getDefaultTitleFontSize(getContext()));
            mBundle.putInt("SUBTITLE_SIZE", AppUtils.getDefaultSubtitleFontSize(getContext()));
            mBundle.putInt("GRADE_FONT_SIZE", AppUtils.getDefaultGradeFontSize(getContext()));
            mBundle.putInt("STUDENT_ROW_HEIGHT", AppUtils.getDefaultStudentHeight(getContext()));
        } // if no hay opts cursor
        // The cursor is closed on both paths. If an exception is thrown before this line, it stays
        // open.
        c.close();
        return mBundle;
    } // loadTableSettings

	/* -----------------------------------------------------------
     * FUNCIONES
     ------------------------------------------------------------*/
    /**
     * Obtiene la celda en la body table indicada.
     *
     * @param row (row number 0 to n)
     * @param col (col number 0 to n)
     * @return BodyCellView or null
     */
    public BodyCellView getCell(int row, int col) {
        // Returns null for a missing row, a missing column, or a child that is not a BodyCellView,
        // because the cast exception is swallowed. Callers must check for null.
        BodyCellView cell = null;
        try {
            TableRow tableRow = (TableRow) bodyTable.getChildAt(row);
            cell = (BodyCellView) tableRow.getChildAt(col);
        } catch (Exception e) {
            cell = null;
        }
        return cell;
    } // getCell

    /**
     * Default image to be displayed when student has no photo
     * or the photo is not available.
     *
     * @return iconBuilder image default.
     */
    public IconBuilder buildDefaultImage(int backColor) {
        // One IconBuilder is created lazily and shared. Each call only recolours it, so every
        // holder of defaultImage sees the latest colour.
        if (defaultImage==null){
            defaultImage = new IconBuilder(getContext())
                    .withIcon(AppUtils.getContactIcon())
                    .withColor(backColor)
                    .withSize((int)getResources().getDimension(R.dimen.default_photo_size))
            ; // IconBuilder
        }
        defaultImage.withColor(backColor);
        return defaultImage;
    } // buildDefaultImage()

    /**
     * Obtiene la celda de alumno en la fila indicada.
     *
     * @param row (row number 0 to n)
     * @return HeaderColumnCellView or null
     */
    public HeaderColumnCellView getStudentCell(int row) {
        HeaderColumnCellView cell = null;
        try {
            // Row indexes match body rows: student rows first, then the totals row if present.
            TableRow tableRow = (TableRow) headerColumnTable.getChildAt(row);
            // columnIndex = 0 is the student number or photo column.
            cell = (HeaderColumnCellView) tableRow.getChildAt(0);
        } catch (Exception e) {
            e.printStackTrace();
            cell = null;
        } // try
        return cell;
    } // getStudentCell

    /**
     * Obtiene la celda de actividad en la header row indicada.
     *
     * @param col (0 to n)
     * @return CellWrapper
     */
    public CellWrapper getHeaderCell(int col) {
        CellWrapper cell = null;
        try {
            // All activity headers live in the single row at index 0. After the activity cells
            // come the comment header (if comments are shown) and the spacer cell.
            TableRow tableRow = (TableRow) headerRowTable.getChildAt(0);
            cell = (CellWrapper) tableRow.getChildAt(col);
        } catch (Exception e) {
            e.printStackTrace();
            cell = null;
        } // try
        return cell;
    } // getHeaderCell

    /**
     * Obtiene el número de celdas (objs) en la fila indicada excluyendo la última columna
     *
     * @param i el número de fila
     * @return int
     */
    public int getNumCellsInRow(int i) {
        int nCol = 0;
        try {
            TableRow tableRow = (TableRow) bodyTable.getChildAt(i);
            // The last child is the total cell, so it is not counted. The comment cell, when
            // present, is still included.
            nCol = tableRow.getChildCount()-1;
        } catch (Exception e) {
            e.printStackTrace();
            nCol = 0;
        }
        return nCol;
    } // getNumCellsInRow()

    /**
     * Obtiene un nombre de alumno aleatorio desde el adapter.
     *
     * @return el nombre del alumno, o "" sin adapter.
     */
    public String pickRandomStudent(Random rnd, ArrayList previous) {
        // Returns "" when there is no adapter.
        String name = "";
        if (adapter!=null) {
            name = adapter.pickRandomStudent(rnd, previous);
        }
        return name;
    } // pickRandomStudent

    public void resetAllStudentCells() {
        // getNumRows() leaves out the totals row, so its student cell is never changed here.
        for (int i=0; i < getNumRows(); i++) {
            HeaderColumnCellView cell = getStudentCell(i);
            if (cell != null) {
                cell.hideNumber();
            }
        }
    } // resetAllStudentCells

    public void refreshAllStudentCells() {
        for (int i=0; i < getNumRows(); i++) {
            HeaderColumnCellView cell = getStudentCell(i);
            if (cell != null) {
                cell.hidePhoto();
            }
        }
    } // refreshAllStudentCells

    /* -----------------------------------------------------------
     * FUNCIONES - TABLA
     ------------------------------------------------------------*/
    public final void initLayout() {
        // Initialize the layout
        String infServ = Context.LAYOUT_INFLATER_SERVICE;
        // The inflated layout must provide mainTable, headerRowLinearLayout,
        // headerColumnLinearLayout and tableButtons, because findViewById results below are used
        // without null checks.
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infServ);
        li.inflate(R.layout.table_fix_headers, this, true);
        final int fadeSizeDp = getContext().getResources().getDimensionPixelSize(R.dimen.fading_edge_size_dp);
        // fadeSizeDp is already a pixel size from getDimensionPixelSize, and it is converted as
        // dips a second time here.
        int fadingEdgePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fadeSizeDp, getContext().getResources().getDisplayMetrics());
        // Main cell
        mainCellTable = (TableLayout) findViewById(R.id.mainTable);
        // Tags 1 to 4 tell the four tables apart: main cell, header row, header column and body.
        mainCellTable.setTag(1);

        /* -----------------------------------------------------------
         * Header row
        ------------------------------------------------------------*/
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerRowTable = new TableLayout(getContext());
        headerRowTable.setLayoutParams(params);
        headerRowTable.setTag(2);

        LinearLayout linearLayoutB = (LinearLayout) findViewById(R.id.headerRowLinearLayout);

        ViewGroup.LayoutParams headerRowScrollViewParams = new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerRowScrollView = new SyncHorizontalScrollView(getContext());
        headerRowScrollView.setLayoutParams(headerRowScrollViewParams);
        headerRowScrollView.setHorizontalFadingEdgeEnabled(true);
        headerRowScrollView.setFadingEdgeLength(fadingEdgePx);

        // The header row scrolls only horizontally. It is linked to the body's horizontal scroll
        // view further down.
        headerRowScrollView.addView(headerRowTable);
        linearLayoutB.addView(headerRowScrollView);
        /* -----------------------------------------------------------
         * Header column (student numbers or student photos)
        ------------------------------------------------------------*/
        ViewGroup.LayoutParams headerColumnParams = new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerColumnTable = new TableLayout(getContext());
        headerColumnTable.setLayoutParams(headerColumnParams);
        headerColumnTable.setTag(3);

        LinearLayout linearLayoutC = (LinearLayout) findViewById(R.id.headerColumnLinearLayout);

        ViewGroup.LayoutParams headerColumnScrollViewParams = new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerColumnScrollView = new SyncVerticalScrollView(getContext());
        headerColumnScrollView.setLayoutParams(headerColumnScrollViewParams);
        headerColumnScrollView.setVerticalFadingEdgeEnabled(true);
        headerColumnScrollView.setFadingEdgeLength(fadingEdgePx);
        // The header column scrolls only vertically and is linked both ways with the body's
        // vertical scroll view.
        headerColumnScrollView.addView(headerColumnTable);

        linearLayoutC.addView(headerColumnScrollView);
        /* -----------------------------------------------------------
         * Body (all activity cells)
        ------------------------------------------------------------*/
        bodyContainer = new ScrollContainerLayout(getContext());
        ViewGroup.LayoutParams bodyContainerParams = new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bodyContainer.setLayoutParams(bodyContainerParams);
        // Prevent any child view from getting focus.
        bodyContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // bodyContainer is added after headerColumnScrollView, so the body sits to the right of
        // the student column in the same LinearLayout.
        linearLayoutC.addView(bodyContainer);

        // ScrollView - body VERTICAL
        BodyVerticalScrollView scrollViewD = new BodyVerticalScrollView(getContext());
        ViewGroup.LayoutParams scrollViewDParams = new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        scrollViewD.setVerticalFadingEdgeEnabled(true);
        scrollViewD.setLayoutParams(scrollViewDParams);
        scrollViewD.setFadingEdgeLength(fadingEdgePx);
        bodyContainer.addView(scrollViewD);

        // -- HORIZONTAL SCROLL VIEW FOR BODY, HORIZONTALLY SYNCHRONIZED WITH ROW HEADER.
        BodyHorizontalScrollView horizontalScrollViewD = new BodyHorizontalScrollView(getContext());
        ViewGroup.LayoutParams horizontalScrollViewDParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        horizontalScrollViewD.setLayoutParams(horizontalScrollViewDParams);
        horizontalScrollViewD.setFadingEdgeLength(fadingEdgePx);
        horizontalScrollViewD.setHorizontalFadingEdgeEnabled(true);
        // The body is nested as a vertical scroll view containing a horizontal scroll view
        // containing bodyTable, so each axis can be synced with its own header.
        scrollViewD.addView(horizontalScrollViewD);

        // -- TABLE BODY CELLS
        bodyTable = new TableLayout(getContext());
        ViewGroup.LayoutParams bodyTableParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bodyTable.setLayoutParams(bodyTableParams);
        // Stretching all columns lets the body cells widen to fill the available width.
        bodyTable.setStretchAllColumns(true);
        bodyTable.setTag(4);

        horizontalScrollViewD.addView(bodyTable);
        // Synchronize the scroll views
        headerRowScrollView.setScrollBrother(horizontalScrollViewD);
        headerColumnScrollView.setScrollBrother(scrollViewD);
        scrollViewD.setScrollBrother(headerColumnScrollView);
        // The container also holds both header scroll views, so touches on the body can drive the
        // headers.
        bodyContainer.setMyHorizontalScrollViewB(headerRowScrollView);
        bodyContainer.setMyScrollViewC(headerColumnScrollView);

        // Configure background colors
        scrollViewD.setBackgroundColor(Color.BLACK);
        headerColumnScrollView.setBackgroundColor(Color.BLACK);
        headerRowScrollView.setBackgroundColor(Color.BLACK);
        horizontalScrollViewD.setBackgroundColor(Color.BLACK);

        /* ----------------------------------------------------------*/
        TableLayout bottombar = new TableLayout(getContext());
        bottombar.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout linearLayoutBtns = (LinearLayout) findViewById(R.id.tableButtons);

        TableLayout trAdd = new TableLayout(getContext());
        bottombar.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        linearLayoutBtns.addView(bottombar);
        linearLayoutBtns.addView(trAdd);

        // Create the adapter for the table
        adapter       = TableFixHeadersAdapter.getInstance(getContext(), this, 0, 0, 0);

    }
    /**
     * Requires parentFragment to be set, since its FragmentManager is read. The worker and the
     * cache are static, so the first table to create them shares them with every later table.
     */
    public final void initImageWorkers() {
        int imgWidth, imgHeight;
        Resources mResources;
        mResources = getResources();
        imgWidth = mResources.getDimensionPixelSize(R.dimen.default_photo_width);
        imgHeight = mResources.getDimensionPixelSize(R.dimen.default_photo_height);

        if (imageWorker==null) {
            imageWorker = ImageLoader.create(getContext(), parentFragment.getFragmentManager());
        }
        if (imageCache==null) {
            imageCache = ImageCache.create(mResources, imgWidth, imgHeight);
        }
    } // initImageWorkers

    /**
     * Load student photo from the filesystem or from a content URI.
     *
     * @param filePath
     * @param imageView
     * @param defaultImage
     */
    public void loadImageFromPath(String filePath, ImageView imageView, IconBuilder defaultImage) {
        // Nothing is loaded when the worker, the view or the path is missing. The view keeps its
        // current image.
        if (imageWorker==null || imageView==null || filePath==null) {
            Logger.error("loadImageFileCache() - Hay algun null. ImageWorker="+imageWorker +"  imageView="+imageView+" path="+filePath);
            return;
        }
        imageWorker.setErrorDrawable(defaultImage);

        // Priority to getting image from the filesystem
        File file = new File(filePath);
        // A path that is not an existing file is treated as a content URI string. A failure to
        // open it shows the default image.
        if (!file.exists()) {
            try {
                // Using URI from the content provider
                imageView.setImageURI(Uri.parse(filePath));
            } catch (SecurityException e) {
                Logger.error("loadImageFileCache() - SecurityException: "+e.getMessage());
                imageView.setImageDrawable(defaultImage);
            } catch (Exception e) {
                Logger.error("loadImageFileCache() - Exception setting image URI: "+e.getMessage());
                imageView.setImageDrawable(defaultImage);
            }
        } else {
            // Existing files go through the shared loader, which uses defaultImage as its error
            // drawable.
            imageWorker.loadImage(filePath, imageView);
        }

    } // loadImageFromPath

    /**
     * Load student photo from the image cache
     *
     * @param mediaID
     * @param imageView
     */
    public void loadImageFromCache(int mediaID, ImageView imageView) {
        // Skipped when there is no cache or no view. It needs initImageWorkers() to have run.
        if (imageCache==null || imageView==null) {
            Logger.error("addImageFileCache() - Hay algun null. ImageWorker="+imageWorker +"  imageView="+imageView);
            return;
        }

        imageCache.put(mediaID, imageView);

    } // loadImageFromCache

    /* -----------------------------------------------------------
     *  FUNCIONES AUXILIARES
    ------------------------------------------------------------*/
    /**
     * Removes all child views and clears the adapter while it still serves this table (it is
     * shared, and a newer table may have taken it over).
     */
    public void clearViews() {
        // Removes this layout's own children, that is the inflated table layout, so the table
        // cannot be shown again until it is re-inflated.
        removeAllViews();
        removeAllViewsInLayout(); // Límpialo todo
        if (adapter!=null && adapter.getTable() == this) {
            adapter.clear();
        }

    } // clear()
    /**
     * Actualiza los índices de actividad para las celdas en la fila de títulos (header row).
     */
    public void updateHeaderColumnIndexes() {
        // The last header cell, the spacer, is skipped. When comments are shown, the comment
        // header still gets an index.
        for (int i = 0; i < getNumCellsRowHeader()-1; i++) {
            CellWrapper cell = getHeaderCell(i);
            if (cell != null) {
                cell.setCol(i);
            }
        } // for i (rows header)
    } // updateHeaderColumnIndexes

    /**
     * Set reference to parent fragment and initialize the image workers.
     *
     * @param parent the parent fragment
     */
    public void setParentFragment(GradesFragment parent) {
        // Save reference to parent fragment
        parentFragment = parent;
        // The image workers need the fragment's FragmentManager, so they can only be created once
        // the fragment is known.
        initImageWorkers();

    } // setParentFragment

    public void refreshParentFragment() {
        if (parentFragment!=null) {
            parentFragment.refreshAll();
        }
    }

    /**
     * Loads the table data from the adapter and builds the table.
     *
     * @param tabID
     * @param groupID
     * @param schoolID
     * @param schoolYear String with school Year
     */
    public void refreshData(int tabID, int groupID, int schoolID, String schoolYear, Bundle mBundle) {
        try {
            // Create the table adapter
            adapter = TableFixHeadersAdapter.getInstance(getContext(), this, groupID, tabID, schoolID);
            if (adapter==null) {
                new IllegalStateException("refreshData mAdapter is NULL");
            }
            // Load the table data
            adapter.loadData(groupID, tabID, schoolID, schoolYear);

            // Build (display) table (time consuming)
            buildTable(adapter, mBundle);

        } catch (IndexOutOfBoundsException index) {
            // An index error during load or build is handed to the fragment as a possible cell
            // repair, with the arguments in tab, group, school order.
            AppUtils.logError(Log.ERROR, "TableFixHeaders.refreshDataFast() IndexOutOfBoundsException", index);
            parentFragment.confirmRepairCells(tabID, groupID, schoolID);
        } catch (Exception e) {
            AppUtils.reportError(getContext(), "ERROR en TableFixHeaders.refreshData(). ", e);
        } // try

    } // refreshData

    /* -----------------------------------------------------------
    * FUNCIONES MANIPULAR CELDAS NOTAS
    ------------------------------------------------------------*/

    /**
     * Sets cell's grade text for a single column.
     *
     * @param mColumn int
     * @param gradeText String
     */
    public void setGradeTextForColumn(int mColumn, String gradeText) {
        BodyCellView cell;
        TableRow row;
        // Includes the totals row when present, because the loop runs over all body children.
        for (int mRow = 0; mRow < bodyTable.getChildCount(); mRow++) {
            row = (TableRow) bodyTable.getChildAt(mRow);
            cell = (BodyCellView) row.getChildAt(mColumn);
            if (cell != null) {
                cell.setGradeTextAndCode(gradeText, null, 1);
            } // if
        } // for

    } // setGradeTextForColumn

    public void onRowAttached(GradesFragment.PicCallback pCallBack) {
        // These three row callbacks forward to the photo sources of the fragment: camera, gallery
        // and documents. parentFragment must be set.
        parentFragment.takePhoto(pCallBack);

    } // onRowAttached

    public void onRowDetached(GradesFragment.PicCallback pCallBack) {
        parentFragment.pickPhotoFromGallery(pCallBack);

    } // onRowDetached

    public void onRowChanged(GradesFragment.PicCallback pCallBack) {
        parentFragment.pickImageFromDocuments(pCallBack);

    } // onRowChanged

    /**
     * Sets a fixed width of column.
     * @param colIndex int
     * @param widthPixels int
     */
    public void setColumnWidth(int colIndex, int widthPixels) {
        View cell;
        for (int nFila=0; nFila<getNumRows(); nFila++) {
            cell = getCell(nFila, colIndex);
            if (cell!=null) {
                // The current height is kept. Before the first layout pass, getHeight() is 0.
                cell.setLayoutParams(new TableRow.LayoutParams(widthPixels,cell.getHeight()));
            }
        } // for filas

    } // setColumnWidth

    /**
     * Sets the grade text of the cell with the given ID in a column
     * and recalculates the column total.
     *
     * @param uniqueActivityID long
     * @param mColumn int
     * @param gradeText String
     *
     */
    public void setGradeByCellId(long uniqueActivityID, int mColumn, String gradeText) {
        // The calculations pass the student's id (CalcResultRunnable): the cell of that student's
        // row is set. Only that column's total is recalculated afterwards.
        for (int nFila = 0; nFila < bodyTable.getChildCount(); nFila++) {
            BodyCellView celda = getCell(nFila, mColumn);
            if (celda != null) {
                if (celda.getCell().studentId == uniqueActivityID) {
                    celda.setGradeText(gradeText, 3);
                    // Recalculate the final grade for this column only
                    recalculateColumn(mColumn);
                    break;
                } // if id
            }
        }
    } // setGradeByCellId


    /**
     * Reads the range (max min) from database for the given grade type
     * and stores it in the header cell data.
     *
     * @param columnIndex
     * @param activityID
     */
    public void loadGradeRange(int columnIndex, long activityID) {
        CellWrapper headerCell = getHeaderCell(columnIndex);
        double gradeMax, gradeMin;
        String sql = "SELECT MAX, MIN FROM GRADE_TYPE WHERE ID="+activityID;
        Cursor c = DatabaseHelper.getInstance(getContext()).query(sql);
        // When the grade type is not found, the header keeps its previous max and min. A null
        // header cell with a found row would throw.
        if (c.moveToFirst()) {
            gradeMax = c.getDouble(c.getColumnIndex("MAX"));
            gradeMin = c.getDouble(c.getColumnIndex("MIN"));
            headerCell.getData().max = gradeMax;
            headerCell.getData().min = gradeMin;
        } // if NOTA TIPO
        c.close();

    } // loadGradeRange

    /**
     * Sets the height of a row in body table.
     *
     * @param height
     * @param nRow
     */
    public void setRowHeight(int height, int nRow) {
        for (int nCol=0; nCol<getNumCols(); nCol++) {
            View celda = getCell(nRow, nCol);
            if (celda != null) {
                // Width comes from the laid-out size, so this call is useful only after the first
                // layout pass.
                celda.setLayoutParams(new TableRow.LayoutParams(celda.getWidth(), height));
            }
        }
    } // setRowHeight

    /**
     * Vuelve a aplicar el texto de nota de cada celda de la columna con el tipo dado.
     *
     * @param mColumn The column number
     * @param gradeType the grade display type
     */
    public final void updateGradeSymbols(int mColumn, int gradeType) {
        BodyCellView celda;
        String gradeText;
        TableRow tableRow;
        // Includes the totals row. Each cell keeps its text and only its display type changes.
        for (int nRow=0; nRow<bodyTable.getChildCount();nRow++) {
            try {
                tableRow = (TableRow) bodyTable.getChildAt(nRow);
                celda = (BodyCellView) tableRow.getChildAt(mColumn);

                if (celda != null) {
                    gradeText = celda.getGradeText();
                    celda.setGradeText(gradeText, gradeType);
                } // if celda
            } catch (Exception e) {
                e.printStackTrace();
            }
        } // for celdas
    } // updateGradeSymbols

    /**
     * Add total row to the table.
     * This adds a new cell in the header column and a new row in body table.
     */
    public void addTotalRow() {
        // Clear the hasTotalRow flag
        hasTotalRow = false;

        RowDataObject rowData;
        ColumnInfo columnInfo;
        boolean shaded = false;

        // With one student or fewer, with no activities, or with manual totals, the method returns
        // here and hasTotalRow stays false.
        if (!canAddTotalRow()) {
            return;
        }

        // Load settings to get default MAIN_WIDTH and MAIN_HEIGHT
        Bundle mBundle = loadTableSettings(getGroupID(), getTermID());

        FontScaleParser parser = new FontScaleParser();
        int nMode = parser.parseIndex(PreferencesStore.getInstance(getContext()).getString(getContext().getString(R.string.key_preference_default_grade_calculation), "0"));

        // Get no of student rows
        int nRow = adapter.getStudentCount();

        /* -----------------------------------------------------------
         * Student cell of the totals row
        ------------------------------------------------------------*/
        String studentText = getContext().getResources().getStringArray(R.array.calculation_options)[nMode];
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        columnInfo = new ColumnInfo();
        columnInfo.height = AppUtils.getDefaultStudentHeight(getContext());
        final HeaderColumnCellView studentCell = new HeaderColumnCellView(getContext());
        studentCell.setWidth(mBundle.getInt("MAIN_WIDTH", AppUtils.getDefaultMainCellWidth(getContext())));
        studentCell.setText(getContext().getString(R.string.label_TOTALES));
        // This overwrites the label set on the line before, so the cell shows the name of the
        // calculation mode.
        studentCell.setText(studentText);
        studentCell.setData(columnInfo);
        studentCell.setSize(mBundle.getInt("MAIN_WIDTH", AppUtils.getDefaultMainCellWidth(getContext())), columnInfo.height);
        // Listener for changing the calculation mode
        studentCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStudentCellClick(TableFixHeaders.this, studentCell);
            }
        });
        // shading the row, every other one
        if (nRow % 2 != 0)
            studentCell.setBackgroundColor(AppUtils.getPrimaryDarkColor(getContext()));

        TableRow studentCellParentEven = null;

        View rowView = li.inflate(R.layout.table_row_layout, null);
        TableRow even = (TableRow) rowView;
        studentCellParentEven = even;
        studentCellParentEven.addView(studentCell);
        headerColumnTable.addView(studentCellParentEven);
        // add body cells
        BodyCellView cell = null;
        TableRow tableRow = adapter.obtainRow();

        for (int mColumn = 0; mColumn < adapter.getActivityCount(); mColumn++) {
            rowData = new RowDataObject(getContext());
            rowData.student = columnInfo;
            rowData.column = adapter.getActivity(mColumn);
            // Every totals cell starts as "-" until recalculateAllColumns fills it in. Tapping any
            // of them opens the calculation mode dialog.
            cell = new BodyCellView(getContext(), "-");
            cell.setBackgroundColor(AppUtils.getAccentPressedColor(getContext()));
            cell.setData(rowData);
            cell.applySize();
            tableRow.addView(cell);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStudentCellClick(TableFixHeaders.this, studentCell);
                }
            });
        } // for (int nCol...

        // add total cell
        addTotalCell(tableRow, nRow, shaded, cell);
        // add row
        bodyTable.addView(tableRow);
        // Set the totals row flag
        hasTotalRow=true;
        // Refresh all summary cells
        recalculateAllColumns();


    } // addTotalRow

    /**
     * Check if we can add (and show) the row of totals to the table.
     *
     * @return boolean.
     */
    public final boolean canAddTotalRow() {
        // Get grade totals preference
        try {
            // Any error while reading preferences or counting is treated as "no totals row".
            boolean autoGrades = PreferencesStore.getInstance(getContext()).getBoolean(getContext().getString(R.string.key_manual_grade_totals), true);
            // There must be more than one student and at least one activity
            if (getNumRows() <= 1 || getNumCols() <= 0 || !autoGrades) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    } // canAddTotalRow


    /* -----------------------------------------------------------
     * Activity Menu functions
     ------------------------------------------------------------*/
    /**
     * Adds a new activity column to the table, at the end or at the beginning
     * depending on the preference.
     *
     * @return the new column number, or -1 on error.
     */
    public int addActivityColumn(ActivityDataObject activity, String responseText) {
        // Get table style (size, color and font)
        Bundle mBundle = loadTableSettings(getGroupID(), getTermID());
        // This is the index of the new activity in the adapter. It is returned plus one, which is
        // the new column count, or 0 + 1 when the column is inserted at the beginning.
        int mColumn = adapter.getActivityCount();
        TableRow tableRow;

        try {

            // Agregar el título al adapter
            adapter.addColumn2(activity, responseText);
            // Remove total row before changing table size (if TOTAL row is present)
            removeTotalRow();

            //  Obtener TableRow donde se pondrán los títulos
            tableRow = (TableRow) headerRowTable.getChildAt(0);
            // Cells after the activities are the spacer, plus the comment cell when comments are
            // shown. The new column goes in before them.
            int extraCells = 1;
            if (!PreferencesStore.getInstance(getContext()).getBoolean("key_preferences_show_student_comments", true)) {
                extraCells = 1;
            } else { // Comments shown
                extraCells = 2;
            }
            CellWrapper column = adapter.getColumnHeaderView(mColumn, mColumn, mBundle);

            // Check if insert column preference is on/off
            if (PreferencesStore.getInstance(getContext()).getBoolean("key_preference_insert_column_beginning", false)) {
                // Add activity column at the beginning of table
                tableRow.addView(column, 0);
                mColumn = 0;
            } else {
                // Add activity column at the end of table, before the comment and spacer cells
                tableRow.addView(column, tableRow.getChildCount()-extraCells);
            } // if-else

            // Iterate over rows loop
            for (int nFila=0; nFila<adapter.getStudentCount(); nFila++) {
                // Get current student row
                tableRow = (TableRow) bodyTable.getChildAt(nFila);
                if (PreferencesStore.getInstance(getContext()).getBoolean("key_preference_insert_column_beginning", false)) {
                    // When inserting at the front, the cell is bound with a column index taken
                    // from the row length, not from mColumn.
                    View view = adapter.bindCellView(nFila, tableRow.getChildCount()-extraCells, mBundle, true);
                    tableRow.addView(view, 0);
                } else {
                    // Add cell view at the end of row line, before the comment and total cells
                    View view = adapter.getCellView(nFila, mColumn, mBundle);
                    tableRow.addView(view, tableRow.getChildCount()-extraCells);
                } // if-else

            } // for (int nFila
            mColumn++;

            try {
                // Rebuilding the totals row also recalculates every column, including the new one.
                // A failure here does not mark the column add as failed.
                addTotalRow();
            } catch (Exception e) {
                e.printStackTrace();
            } // try

        } catch (Exception e) {
            AppUtils.logError(Log.ERROR, "ERROR addColumn "+e.getMessage(), e);
            mColumn = -1;
        } // try

        return mColumn;

    } // addActivityColumn

    /**
     * Shows the student number for all rows.
     */
    public void updateAllStudentCells() {
        HeaderColumnCellView cell;
        // Iterate over rows loop
        for (int nFila=0; nFila<getNumRows(); nFila++) {
            cell = getStudentCell(nFila);
            if (cell!=null) {
                cell.showNumber();
            }
        } // for (int nFila
    } // updateAllStudentCells()

    /**
     * Adds comment cell to row.
     *
     * @param row
     * @param nRow
     *
     */
    public final void addCommentCell(TableRow row, int nRow, boolean rowHasBgColor, HeaderColumnCellView currentCell) {
        // Don't do anything if comments off
        if (!PreferencesStore.getInstance(getContext()).getBoolean("key_preferences_show_student_comments", true)) {
            // This must match addCommentHeader and the extraCells count, otherwise body rows and
            // the header row lose alignment.
            return;
        }

        int widthPixels = getResources().getDimensionPixelSize(R.dimen.body_cell_comment_width);
        int cellHeight = AppUtils.getDefaultStudentHeight(getContext());
        // The default colour is blue when there is no student cell. A row colour other than 0
        // always overrides the alternate-row shading applied below.
        int rowAlpha = Color.BLUE;
        if (currentCell!=null) {
            cellHeight = currentCell.getData().height;
            rowAlpha = currentCell.getData().color;
        }
        CommentCellView comentario;
        long studentID = -1;
        String commentText = "";
        // Load the student's comment
        if (currentCell!=null) {
            SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
            studentID = currentCell.getData().id;
            // The comment shown is the student's most recent one, looked up once when the cell is
            // built.
            commentText = helper.getLastComment(getContext(), studentID);
        }
        comentario = new CommentCellView(getContext(), widthPixels, cellHeight, commentText, studentID, currentCell);

        // Shade each other row
        if ((nRow + 1) % 2 == 0 && rowHasBgColor) {
            comentario.setBackgroundColor(getResources().getColor(R.color.table_students_bg));
        }
        // Row color
        if (rowAlpha != 0) {
            comentario.setBackgroundColor(rowAlpha);
        }

        row.addView(comentario);

    } // addCommentCell

    /**
     * Shows photo for each row. Calls showPhoto() for each row.
     */
    public void layoutAllStudentCells() {
        HeaderColumnCellView cell;
        // Iterate over rows loop
        for (int nFila=0; nFila<getNumRows(); nFila++) {
            cell = getStudentCell(nFila);
            if (cell!=null) {
                cell.showPhoto();
            }
        } // for (int nFila

    } // layoutAllStudentCells()

    /**
     * Adds total cell to row.
     *
     * @param row
     * @param nRow
     * @param lastCell
     *
     */
    public final void addTotalCell(TableRow row, int nRow, boolean rowHasBgColor, BodyCellView lastCell) {

        int widthPixels = getResources().getDimensionPixelSize(R.dimen.body_cell_total_width);
        int cellHeight = AppUtils.getDefaultStudentHeight(getContext());
        // Without a last cell, the background stays transparent and the default student height is
        // used.
        int rowAlpha = Color.TRANSPARENT;
        if (lastCell!=null) {
            // Height and colour come from the row's column info, so the total cell lines up with
            // the grade cells.
            cellHeight = lastCell.getData().student.height;
            rowAlpha = lastCell.getData().student.color;
        }
        TotalCellView totales;
        totales = new TotalCellView(getContext(), widthPixels, cellHeight);

        // Shade each other row
        if ((nRow + 1) % 2 == 0 && rowHasBgColor) {
            totales.setBackgroundColor(getResources().getColor(R.color.table_students_bg));
        }
        // Row color
        if (rowAlpha != 0) {
            totales.setBackgroundColor(rowAlpha);
        }

        row.addView(totales);

    } // addTotalCell


    /**
     * Starts an async task that recalculates the cells of a column.
     *
     * @param column column index
     * @param newGradeType the new grade type
     */
    public void startSetGradeTask(int column, int newGradeType) {
        // Launch Async task
        new SetGradeTask(column, getGroupID(), getTermID(), newGradeType).execute();

    } // startSetGradeTask

    /**
     * Adds a student to the adapter and, if requested, a new row to the table.
     *
     * @return the new number of students
     */
    public int addStudentRow(ColumnInfo student, boolean addToTable) {
        // nRow is taken before the adapter grows, so it is the index of the new student.
        Bundle mBundle = loadTableSettings(getGroupID(), getTermID());
        int nRow = adapter.getStudentCount();
        adapter.addStudent(student);
        if (addToTable) {
            // The totals row must come off first so that the new student row is added directly
            // after the last student. addTotalRow puts it back at the end.
            removeTotalRow();
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            HeaderColumnCellView studentCell = adapter.getStudentView(nRow, mBundle);
            BodyCellView cell = null;
            TableRow studentRow = (TableRow) li.inflate(R.layout.table_row_layout, null);
            studentRow.addView(studentCell);
            headerColumnTable.addView(studentRow);
            TableRow tableRow = adapter.obtainRow();
            for (int mColumn = 0; mColumn < adapter.getActivityCount(); mColumn++) {
                cell = adapter.getCellView(nRow, mColumn, mBundle);
                tableRow.addView(cell);
            }
            // Setting 11 is the row shading flag, the same one populateBody reads.
            boolean rowShaded = PreferencesStore.getInstance(getContext()).getDefaultBoolean(getContext(), 11);
            addCommentCell(tableRow, nRow, rowShaded, studentCell);
            addTotalCell(tableRow, nRow, rowShaded, cell);
            bodyTable.addView(tableRow);
            addTotalRow();
        }
        nRow++;
        return nRow;
    } // addStudentRow

    /* -----------------------------------------------------------
     * GET FUNCTIONS
     ------------------------------------------------------------*/

    public TableFixHeadersAdapter getAdapter() {
        return adapter;
    }

    public ArrayList<GradesFragment.StudentEntry> getAllStudents() {
        ArrayList<GradesFragment.StudentEntry> l = new ArrayList<GradesFragment.StudentEntry>();
        if (adapter!=null) {
            // The returned list is the adapter's own list. The empty list is used only when there
            // is no adapter.
            l = adapter.getStudentNames();
        }
        return l;
    }

    /**
     * Number of cells in the header row.
     *
     * @return Number of cells in row header
     */
    public int getColumnsLength() {
        int numElem = 0;
        try {
            // Counts every header cell, including the comment header and the spacer.
            TableRow row = (TableRow) headerRowTable.getChildAt(0); // Row header
            numElem = row.getChildCount();
        } catch (Exception e) {
            e.printStackTrace();
            numElem = 0;
        }
        return numElem;
    } // getColumnsLength

    /**
     * @return the container of the body scroll views.
     */
    public ScrollContainerLayout getContainerD() {
        return bodyContainer;
    } // getContainerD

    public IconBuilder getDefaultImage() {
        // -1 is the colour value of opaque white.
        return buildDefaultImage(-1);
    }

    public int getGroupID() {
        int gID=0;
        if(adapter != null){
            gID = adapter.getGroupId();
        }
        return gID;
    }

    public ImageLoader getImageWorker() {
        return imageWorker;
    }

    /**
     * @return the view in the top left corner cell, or null.
     */
    public GroupCellView getMainCellView() {
        // Returns null until buildMainCell has added the corner row.
        if (mainCellTable ==null) {
            return null;
        }
        if (mainCellTable.getChildAt(0)==null) {
            return null; // table row is null
        }
        TableRow mainCellTableRow = ((TableRow) mainCellTable.getChildAt(0));

        return (GroupCellView) (mainCellTableRow.getChildAt(0));

    } // getMainCellView

    public int getNumAlumnos() {
        return adapter.getStudents().size();
    } // getNumAlumnos


    /**
     * Number of cells in header row.
     *
     * @return Number of cells in row header
     */
    public int getNumCellsRowHeader() {
        if (headerRowTable==null) { return 0; }
        if (headerRowTable.getChildAt(0)==null) { return 0; }
        TableRow row = (TableRow) headerRowTable.getChildAt(0); // Row header
        return row.getChildCount();
    } // getNumCellsRowHeader


    public int getNumCols() {
        int nCol = 0;
        try {
            TableRow tableRow = (TableRow) headerRowTable.getChildAt(0);
            // The spacer is left out of the count. When comments are shown, the comment header is
            // still included, so this can be one more than the number of activities.
            nCol = tableRow.getChildCount()-1;

        } catch (Exception e) {
            e.printStackTrace();
            nCol = 0;
        } // try
        return nCol;

    } // getNumCols

    public int getNumRows() {
        if (hasTotalRow) {
            // The totals row is always the last body child, so it is left out of the count here.
            return bodyTable.getChildCount()-1;
        } else {
            return bodyTable.getChildCount();
        }
    } // getNumRows

    public GradesFragment getParentFragment() {
        return parentFragment;
    }

    public SyncHorizontalScrollView getScrollB() {
        return headerRowScrollView;
    }

    public SyncVerticalScrollView getScrollC() {
        return headerColumnScrollView;
    } // getScrollC


    public int getTabID() {
        int tID=0; // If adapter is not available
        if (adapter!=null) {
            tID = adapter.getTabId();
        }
        return tID;
    }

    public int getTermID() {
        int tID=0; // If adapter is not available
        if (adapter!=null) {
            tID = adapter.getTermId();
        }
        return tID;
    }


    /* -----------------------------------------------------------
    * SET FUNCTIONS
    ------------------------------------------------------------*/

    public void releaseImageWorker() {
        // Throws a NullPointerException if initImageWorkers has not run.
        imageWorker.startLoad();
    }

    /**
     * Shows a popup dialog to change the grade calculation mode of the totals.
     *
     * @param studentCell the student cell to change label
     *
     */
    public final void showGradeSymbolDialog(final HeaderColumnCellView studentCell) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(R.string.title_select_grade_calc)
                .setItems(R.array.calculation_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        int nValue = which;
                        String opcion2 = getContext().getResources().getStringArray(R.array.calculation_options)[nValue];
                        // The dialog's list and the stored preference share the same index, so the
                        // label, the saved value and recalculateColumns all agree.
                        studentCell.setText(opcion2);
                        // Save current mode to preferences
                        PreferencesStore.getInstance(getContext()).edit().putString(getContext().getString(R.string.key_preference_default_grade_calculation), ""+nValue).apply();
                        // Recalcular todos los totales de columna con la nueva fórmula
                        onGradePreferenceChanged(TableFixHeaders.this);
                    }
                });
        builder.create().show();
    } // showGradeSymbolDialog


    /**
     * Tells the table to either collapse or expand all columns.
     *
     * @param collapse If true, collapses all columns. If false, shows all columns.
     */
    public void setAllColumnsCollapsed(boolean collapse) {

        for (int mColumn=0; mColumn<adapter.getActivityCount();mColumn++) {

            // Only columns whose state differs from the requested one are changed here, while the
            // adapter flag is set for every column.
            if (bodyTable.isColumnCollapsed(mColumn) != collapse) {
                bodyTable.setColumnCollapsed(mColumn, collapse);
            }
            if (headerRowTable.isColumnCollapsed(mColumn) != collapse) {
                headerRowTable.setColumnCollapsed(mColumn, collapse);
            }

            // Update data array of visible column
            adapter.setColumnHidden(mColumn, collapse);

        } // for

    } // setAllColumnsCollapsed

    /**
     * Collapses or expands a column in the body table and header row.
     *
     * @param mColumn the column index to show/hide
     * @param collapse if true, collapses the col
     */
    public void setColumnCollapsed(int mColumn, boolean collapse) {

        // The column index must be the same in both tables, which holds while activity cells are
        // the first children of every row.
        bodyTable.setColumnCollapsed(mColumn, collapse);
        headerRowTable.setColumnCollapsed(mColumn, collapse);
    }

    /**
     * Establece el color de fondo de las celdas de notas de una columna.
     * @param bgColor int
     */
    public void setColumnColor(int mColumn, int bgColor) {
        BodyCellView cell;
        try {
            int mRow = 0;
            // Includes the totals row when present.
            for (mRow = 0; mRow < bodyTable.getChildCount(); mRow++) {
                cell = getCell(mRow, mColumn);
                if (cell != null) {
                    cell.setColor(bgColor);
                }
            } // for filas

        } catch (Exception e) {
            e.printStackTrace();
        }
    } // setColumnColor

    /**
     * Establece el color de fondo en toda la fila.
     * @param nRow
     * @param bgColor
     */
    public void setRowColor(int nRow, int bgColor) {
        int nColumn;
        BodyCellView cell;
        // Covers the activity cells and the comment cell. The total cell is coloured separately
        // below.
        for (nColumn = 0; nColumn < getNumCellsInRow(nRow); nColumn++) {
            cell = getCell(nRow, nColumn);
            if (cell != null) {
                cell.setColor(bgColor);
            }
        } // for columnas

        // Set color also on TOTALES
        try {
            TableRow tableRow = (TableRow) bodyTable.getChildAt(nRow);
            // getNumCols() is used as the child index of the total cell. This lines up with the
            // body row only when comments are shown.
            tableRow.getChildAt(getNumCols()).setBackgroundColor(bgColor);
        } catch (Exception e) {
            // No cell at that position
        }

    } // setRowColor

    /**
     * Construye la tabla con un TableFixHeadersAdapter.
     *
     * @param adapter TableFixHeadersAdapter to draw views from
     */
    public void buildTable(TableFixHeadersAdapter adapter, Bundle mBundle) {

        // A parent fragment is required because the image loading set up by setParentFragment
        // depends on it.
        if (parentFragment==null) {
            throw new IllegalStateException("NotasFragment parent not set in creaTabla.");
        }

        this.adapter = adapter;
        if (this.adapter == null) {
            throw new IllegalStateException("mAdapter is null in creaTabla.");
        }

        /* -----------------------------------------------------------
         * Cleanup views
         * -----------------------------------------------------------*/
        try {
            mainCellTable.removeAllViews();
            // Remove all header row children
            if (headerRowTable.getChildCount()>0) {
                TableRow tableRow = (TableRow) headerRowTable.getChildAt(0);
                // The last header cell, the spacer, is not recycled. Only CellWrapper children go
                // back to the adapter.
                for (int l=0; l < tableRow.getChildCount()-1; l++) {
                    // The last header spacer cell is not recycled
                    if (tableRow.getChildAt(l) instanceof CellWrapper) {
                        adapter.recycleColumnView((CellWrapper)tableRow.getChildAt(l));
                    }
                } // for
                // Children are detached after recycling, so each recycled view is free to be
                // re-added to a row.
                tableRow.removeAllViews();
            } // if
            // Remove all student column children
            for (int mRow = 0; mRow < headerColumnTable.getChildCount(); mRow++) {
                TableRow tableRow = (TableRow) headerColumnTable.getChildAt(mRow);
                // Reuse any item views
                if (tableRow.getChildAt(0) instanceof HeaderColumnCellView) {
                    adapter.recycleStudentView((HeaderColumnCellView) tableRow.getChildAt(0));
                }

                tableRow.removeAllViews();
            }
            headerColumnTable.removeAllViews();
            // Remove all grade table children
            for (int mRow = 0; mRow < bodyTable.getChildCount(); mRow++) {
                TableRow tableRow = (TableRow) bodyTable.getChildAt(mRow);
                // The total cell, the last child, is never recycled. The comment cell is skipped
                // by the type check.
                for (int l=0; l < tableRow.getChildCount()-1; l++) { // -1 Excluding last cell
                    if (tableRow.getChildAt(l) instanceof BodyCellView) {
                        adapter.recycleCell((BodyCellView) tableRow.getChildAt(l));
                    }
                } // for
                // Reuse table row
                adapter.recycleRow(tableRow);

                tableRow.removeAllViews();
            }
            bodyTable.removeAllViews();

        } catch (Exception e) {
            // A cleanup failure is only reported, and building continues on whatever views are
            // left.
            AppUtils.reportError(getContext(), "ERROR creaTabla() removing and recycling views", e);
        }
        /* -----------------------------------------------------------
         * Step 1. Build main cell (top left cell above students)
         * -----------------------------------------------------------*/
        try {
            // Each step is wrapped on its own so that one failing part does not stop the others.
            // The body is not built here, and buildBodyTable has to be called separately.
            buildMainCell(mBundle);

        } catch (Exception e) {
            AppUtils.reportError(getContext(), "ERROR createMainCell()", e);
        }

        /* -----------------------------------------------------------
         * Step 2. Build header column (students column)
         * -----------------------------------------------------------*/
        try {
            buildHeaderColumn(mBundle);

        } catch (Exception e) {
            AppUtils.reportError(getContext(), "ERROR createHeaderColumn()", e);
        }
        /* -----------------------------------------------------------
         * Step 3. Build header row (activity cells)
         * -----------------------------------------------------------*/
        try {
            buildHeaderRow(mBundle);

        } catch (Exception e) {
            AppUtils.reportError(getContext(), "ERROR createHeaderRow()", e);

        }

    } // buildTable

    /**
     * Build all body table rows, the activity cells and the comment cells.
     *
     * @param bundle  layout information (cell sizes)
     */
    public void buildBodyTable(Bundle bundle) {
        try {
            populateBody(bundle);

        } catch (IndexOutOfBoundsException index) {
            AppUtils.logError(Log.ERROR, "TableFixHeaders.crearTablaBody() IndexOutOfBoundsException", index);
            // The arguments here are in group, term, tab order, which differs from the order
            // refreshData uses.
            parentFragment.confirmRepairCells(getGroupID(), getTermID(), getTabID());

        } catch (StackOverflowError e) {
            e.printStackTrace();
            // The alert text depends on the build type: a resource string for legacy builds, a
            // fixed message otherwise.
            if (AppUtils.isLegacyBuild()) {
                AppUtils.showAlert(getContext(), getContext().getString(R.string.alert_table_size));
            } else {
                AppUtils.showAlert(getContext(), "Memory error. Maybe your device is not compatible with this app.");
            }
        } catch (Exception e) {
            AppUtils.reportError(getContext(), "ERROR createBody()", e);
        }
    } // buildBodyTable

    /**
     * Adds one body row per student with its grade, comment and total cells,
     * then collapses hidden activity columns.
     *
     * @param mBundle table dimensions
     */
    public final void populateBody(Bundle mBundle) {
        Logger.info("createBody INICIO");

        boolean rowShaded;
        BodyCellView lastCell = null;
        TableRow tableRow;

        try {

            // Setting 11 is the alternate-row shading flag.
            rowShaded = PreferencesStore.getInstance(getContext()).getDefaultBoolean(getContext(), 11);

            // Add each table row
            for (int nStud = 0; nStud < adapter.getStudentCount(); nStud++) {
                tableRow = adapter.obtainRow();
                // The row is attached before it is filled, so a failure partway through leaves a
                // partial row in the table.
                bodyTable.addView(tableRow);
                lastCell = null;
                for (int mColumn = 0; mColumn < adapter.getActivityCount(); mColumn++) {
                    lastCell = adapter.getCellView(nStud, mColumn, mBundle);
                    tableRow.addView(lastCell);

                } // for mColumn
                // Add comment cell and total cell
                addCommentCell(tableRow, nStud, rowShaded, adapter.getStudentView(nStud, mBundle));
                addTotalCell(tableRow, nStud, rowShaded, lastCell);

            } // for nStud

        } catch (StackOverflowError e) {
            if (AppUtils.isLegacyBuild()) {
                AppUtils.showAlert(getContext(), getContext().getString(R.string.alert_table_size));
            } else {
                AppUtils.showAlert(getContext(), "Memory error. Maybe your device is not compatible with this app.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.logError(Log.ERROR, "createBody ERROR", e);
        }
        // Hide any hidden activity columns
        for (int col=0; col<adapter.getActivityCount(); col++) {
            if (adapter.getActivity(col).hidden) {
                bodyTable.setColumnCollapsed(col, true);
            }
        }

    } // populateBody()

    /**
     * Add header for comments column.
     *
     * @param tr TableRow
     * @param mBundle table dimensions
     */
    public final void addCommentHeader(TableRow tr, Bundle mBundle) {
        // Don't do anything if comments off
        if (!PreferencesStore.getInstance(getContext()).getBoolean("key_preferences_show_student_comments", true)) {
            // Must stay in step with addCommentCell, so the header has a comment cell exactly when
            // the body rows do.
            return;
        }

        int ancho = getResources().getDimensionPixelSize(R.dimen.body_cell_comment_width);
        int alto = mBundle.getInt("MAIN_HEIGHT",
                AppUtils.getDefaultMainCellHeight(getContext()));
        // Add the cell to the table row
        tr.addView(new CommentHeaderView(getContext(), ancho, alto));

    } // addCommentHeader

    /**
     * Add the spacer cell at the end of header row, above the totals column.
     *
     * @param tr TableRow
     * @param mBundle table dimensions
     */
    public final void addHeaderSpacer(TableRow tr, Bundle mBundle) {
        int ancho = getResources().getDimensionPixelSize(R.dimen.body_cell_total_width);
        // This height must match the activity cells
        int alto = mBundle.getInt("MAIN_HEIGHT",
                AppUtils.getDefaultMainCellHeight(getContext()));
        // Add the cell to the table row
        tr.addView(new HeaderSpacerView(getContext(), ancho, alto));

    } // addHeaderSpacer

    /**
     * Will set all activity header cells to the same height.
     * @param cellHeight cell height to use as new height
     */
    public void setActivityCellsHeight(int cellHeight) {
        CellWrapper headerCell;
        // The loop is bounded by getNumCols(), which can include the comment header.
        for (int nCol = 0; nCol < getNumCols(); nCol++) {
            headerCell = getHeaderCell(nCol);
            if (headerCell!=null) {
                headerCell.setHeight(cellHeight);
            }
        } // for headerCells
    }

    /**
     * Will set all BODY grade cells within the body table to the same height.
     * @param cellHeight cell height to use as new height
     */
    public void setCellsHeight(int cellHeight) {
        BodyCellView cell;
        for (int nRow = 0; nRow < getNumRows(); nRow++) {
            for (int nCol = 0; nCol < getNumCols(); nCol++) {
                cell = getCell(nRow, nCol);
                // Skip locked cells
                if (cell!=null && !cell.isLocked()) {
                    cell.setLayoutParams(new TableRow.LayoutParams(cell.getWidth(),cellHeight));
                }
            } // for nCol
        }
    }

    /**
     * Color para los títulos.
     * @param argb int
     */
    public void setColorFontColumns(int argb) {
        CellWrapper wl; // Títulos y subtítulos
        for (int nCol = 0; nCol < getNumCols(); nCol++) {
            wl = getHeaderCell(nCol);
            if (wl!=null) {
                wl.setFontColor(argb);
            }
        }
    } // setColorFontColumns

    /**
     * Color para los nombres de alumnos.
     * @param colorFont int
     */
    public void setColorFontStudents(int colorFont) {
        HeaderColumnCellView cell;
        try {
            for (int nStud=0; nStud<getNumRows();nStud++) {
                cell = getStudentCell(nStud);
                if (cell!=null) {
                    cell.setFontColor(colorFont);
                }
            } // for

        } catch (Exception e) {
            e.printStackTrace();
        }

    } // setColorFontStudents

    /**
     * Aplica el color de nota a cada celda de la columna.
     * @param nColumn
     */
    public void setColorGrade(int nColumn) {
        BodyCellView cell;
        TableRow tableRow;
        for (int nRow = 0; nRow < bodyTable.getChildCount(); nRow++) {
            try {
                tableRow = (TableRow) bodyTable.getChildAt(nRow);
                cell = (BodyCellView) tableRow.getChildAt(nColumn);
                if (cell != null) {
                    cell.setColorGrade(cell.getGradeText());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } // for filas
    } // setColorGrade

    /**
     * Will set all grade cells within the table to the same font size.
     */
    public void setGradeFontSize(int fontSize) {

        for (int nRow = 0; nRow < getNumRows(); nRow++) {
            for (int nColumn = 0; nColumn < getNumCols(); nColumn++) {
                BodyCellView cell = getCell(nRow, nColumn);
                if (cell!=null) {
                    cell.setGradeFontSize(fontSize);
                } // if cell null
            } // for nColumn
        } // for nRow

    } // setGradeFontSize

    /**
     * Sets the group ID in the adapter.
     *
     * @param gradeID group ID
     */
    public void setGroupID(int gradeID) {
        if (adapter!=null) {
            adapter.setGroupId(gradeID);
        }
    } // setGroupID

    /**
     * Highlights a row.
     *
     * @param row
     */
    public void setHighlightRowColor(int row) {
        int nColumn = 0;
        BodyCellView cell;
        try {
            for (nColumn=0; nColumn < getNumCols(); nColumn++) {
                cell = getCell(row, nColumn);
                if (cell!=null) {
                    cell.applyThemeBackground();
                } // if cell null
            } // for nColumn

        } catch (Exception e) {
            AppUtils.logError(Log.ERROR, "TableFixHeaders.setHighlightRowColor() row=" + row, e);
        } // try

    } // setHighlightRowColor

    /**
     * Removes the highlight from a row.
     *
     * @param row
     */
    public void setHighlightRowColorOff(int row) {
        int nColumn = 0;
        BodyCellView cell;
        try {
            for (nColumn=0; nColumn < getNumCols(); nColumn++) {
                cell = getCell(row, nColumn);
                if (cell!=null) {
                    cell.onUnbind();
                }
            } // for nColumn
        } catch (Exception e) {
            AppUtils.logError(Log.ERROR, "TableFixHeaders.setHighlightRowColorOff() row=" + row, e);
        } // try

    } // setHighlightRowColorOff

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * Sets the width of the student cells.
     */
    public void setStudentCellsWidth(int minStudentCellWidth) {

        for (int i = 0; i < getNumRows(); i++) {
            HeaderColumnCellView studentCell = getStudentCell(i);

            if (studentCell != null) {
                studentCell.setWidth(minStudentCellWidth);
            }
        } // for student cells
    } // setStudentCellsWidth

    public void setStudentFontSize(int fontSize) {
        for (int i = 0; i < getNumRows(); i++) {
            HeaderColumnCellView studentCell = getStudentCell(i);
            if (studentCell != null) {
                studentCell.setFontSize(fontSize);
            }
        }
    } // setStudentFontSize

    public void setStudentHeight(int height) {
        for (int i = 0; i < getNumRows(); i++) {
            HeaderColumnCellView studentCell = getStudentCell(i);
            if (studentCell != null) {
                studentCell.setHeight(height);
            }
        }
    } // setStudentHeight

    public void setStudentPhotoSize(int photoSize) {
        for (int i = 0; i < getNumRows(); i++) {
            HeaderColumnCellView studentCell = getStudentCell(i);
            if (studentCell != null) {
                studentCell.setPhotoSize(photoSize);
            }
        }
    } // setStudentPhotoSize

    /**
     * Changes subtitle font size of all activity header cells.
     * @param fontSize in pixels
     */
    public void setSubTitleFontSize(int fontSize) {
        CellWrapper wl; // Títulos y subtítulos
        for (int nCol = 0; nCol < getNumCols(); nCol++) {
            wl = getHeaderCell(nCol);
            if (wl!=null) {
                wl.setSubTitleFontSize(fontSize);
            }
        } // for
    } // setSubTitleFontSize

    public void setSymbolGrade(int mColumn) {
        updateGradeSymbols(mColumn, 2);
    } // setSymbolGrade

    public void setTabID(int tabID) {
        if (adapter!=null) {
            adapter.setTabId(tabID);
        }
    } // setTabID

    public void setTermID(int termID) {
        if (adapter!=null) {
            adapter.setTermId(termID);
        }
    } // setTermID

    /**
     * Changes title font size of all activity header cells.
     * @param fontSize in pixels
     */
    public void setTitleFontSize(int fontSize) {
        CellWrapper wl; // Títulos y subtítulos
        for (int nCol = 0; nCol < getNumCols(); nCol++) {
            wl = getHeaderCell(nCol);
            if (wl!=null) {
                wl.setTitleFontSize(fontSize);
            }
        } // for
    } // setTitleFontSize

    /*
     * Builds the header column
     */
    public final void buildHeaderColumn(Bundle mBundle) {
        TableRow tableRow;
        // Add one row per student
        for (int nRow = 0; nRow < adapter.getStudentCount(); nRow++) {

            // Create a table row
            tableRow = (TableRow) View
                    .inflate(getContext(), R.layout.table_row_layout, null);
            // Add row to table
            tableRow.addView(adapter.getStudentView(nRow, mBundle));
            headerColumnTable.addView(tableRow);
        }
    } // buildHeaderColumn


    /**
     * Add activity titles to each cell in the header row,
     * then the comment header and the spacer cell.
     *
     * @param mBundle Table size settings
     */
    public final void buildHeaderRow(Bundle mBundle) {
        TableRow tableRow; // Table row to receive cells
        // An existing header row is reused. buildTable has already emptied it.
        if(headerRowTable.getChildCount() == 0){
            tableRow = (TableRow) View
                    .inflate(getContext(), R.layout.table_header_row_layout, null);
            headerRowTable.addView(tableRow);
        }
        else {
            tableRow = (TableRow) headerRowTable.getChildAt(0);
        }

        for (int mColumn = 0; mColumn < adapter.getActivityCount(); mColumn++) {
            // Create a table cell
            CellWrapper column = adapter.getColumnHeaderView(mColumn, mColumn, mBundle);
            tableRow.addView(column);
            // Hide collapsed column
            if (adapter.getActivity(mColumn).hidden) {
                // The header and body collapse the same column indexes, based on the adapter's
                // hidden flags.
                headerRowTable.setColumnCollapsed(mColumn, true);
            }

        } // for mColumn

        // After all activity cells add comment header
        addCommentHeader(tableRow, mBundle);
        // Add spacer cell for column totals
        addHeaderSpacer(tableRow, mBundle);

    } // buildHeaderRow

    public final void buildMainCell(Bundle Mbundle) {
        TableRow tableRow;

        // Main cell (top left cell above students)
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Agregar la fila
        tableRow = (TableRow) li.inflate(R.layout.table_header_row_layout, null);

        if (adapter != null) {
            // Without an adapter, the corner row is added empty.
            tableRow.addView(adapter.getGroupHeaderView(Mbundle));
        }
        // Agregar la fila a la tabla
        mainCellTable.addView(tableRow);
    } // buildMainCell

    /**
     * Solamente remueve la fila de totales
     */
    public final void removeTotalRow() {
        if (!hasTotalRow) {
            return;
        }
        try {
            // getNumRows() is read while hasTotalRow is still true, so it gives the index of the
            // totals row. The flag is cleared only after both removals.
            headerColumnTable.removeViewAt(getNumRows()); // row count
            bodyTable.removeViewAt(getNumRows());
            hasTotalRow = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove the activity column from the header row, the body table and the adapter.
     *
     * @param col column number
     */
    public void removeColumn(int col) {
        try {
            ((TableRow) headerRowTable.getChildAt(0)).removeViewAt(col);
            for (int row = 0; row < bodyTable.getChildCount(); row++) {
                ((TableRow) bodyTable.getChildAt(row)).removeViewAt(col);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Remove activity column from adapter
        adapter.deleteColumn(col);
        // Actualizar indices de la fila de cabeceras
        updateHeaderColumnIndexes();

    } // removeColumn

    /**
     * Calculate all grades for this activity
     *
     * @param activityId
     */
    public void calculateCell(long activityId, int mColumn) {
        if(adapter!=null)
            adapter.startCalculations(activityId, mColumn);
        else throw new IllegalStateException("TableFixHeaders.doCalculations() mAdapter=null");
    }

    /**
     * Recalculate all column totals.
     * This does nothing if there is no totals row.
     */
    public final void recalculateAllColumns() {
        // The top bound is the last activity column, whether or not the comment header is shown.
        // With 3 activities, columns 0 to 2 are recalculated.
        recalculateColumns(0, adapter.getActivityCount()-1);
    } // recalculateAllColumns

/*----------------------------------------------
 * AsyncTasks
 *-----------------------------------------------*/
    public class SetGradeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Recalculates every student cell of one column in the background, using the group, term
         * and grade type fixed when the task was created.
         */
        public int rowCount;
        public int column;
        public int groupId;
        public int termId;
        public int gradeType;
        public String errorMessage;
        public Exception error;

        public SetGradeTask(int column, int groupId, int termId, int gradeType) {
            this.column = column;
            this.groupId = groupId;
            this.termId = termId;
            this.gradeType = gradeType;
            this.errorMessage=null;
            this.error=null;
        }

        @Override
        public void onPreExecute() {
            // The row count is taken on the UI thread before the background work starts, and it
            // leaves out the totals row.
            rowCount = getNumRows();
            errorMessage=null;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                BodyCellView gradeCell;
                for (int j = 0; j < rowCount; j++) {
                    gradeCell = getCell(j, column);
                    if (gradeCell!=null) {
                        // Each cell is found by its cellId, with the same group, term and grade
                        // type for every row.
                        gradeCell.recalculateScore(gradeCell.getData().cellId, groupId, termId, gradeType);
                    }
                } // for filas
            } catch (Exception e) {
                // A failure stops the remaining rows. The error is kept in fields, and
                // onPostExecute does nothing with it.
                errorMessage = "ERROR TableFixHeaders.SetNotaAsistenciaTask.doInBackground()";
                error = e;
                AppUtils.logError(Log.ERROR, "ERROR TableFixHeaders.SetNotaAsistenciaTask.doInBackground()", e);
            } // try

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            onTaskFinished(result);
        }

        public void onTaskFinished(Void result) {
        } // onTaskFinished

    } // SetGradeTask
}
