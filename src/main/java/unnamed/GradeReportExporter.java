/*
 * Exports a group's grades, attendance, rubrics, timetables and diary entries from the app's
 * SQLite database, as PDF built with PDFjet or as CSV written with CsvWriter. The table exports
 * open the output, fill the shared lists students, activities, cellGrid and columnWidths through a
 * load method, then load fonts and make the first page. A PDF table export first builds the whole
 * table without drawing it, to measure how many columns and rows fit a page. It then draws blocks
 * of rows by columns, one block per page. Diary and attendance-list exports flow lines down the
 * page and start a new page when one fills; CSV exports write records straight from the lists or
 * the database.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.core.text.HtmlCompat;

import com.csvreader.CsvWriter;
import com.pdfjet.A4;
import com.pdfjet.Align;
import com.pdfjet.Cell;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Table;
import com.pdfjet.TextBox;
import com.pdfjet.TextLine;
import com.tordador.tablefixheaders.adapters.ActivityDataObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.SneakyThrows;

public class GradeReportExporter {

	/**
	 * Used for database access, assets, strings and preferences; openFile and the CSV exports cast
	 * it to Activity to report an unwritable folder, so that path needs an Activity context.
	 */
	public Context context;

	/**
	 * Created by openFile for PDF output; fonts and images are built against it, so openFile must
	 * run before loadFonts and before any table is built.
	 */
	public PDF pdfDocument;
	/**
	 * The page being drawn on. Every draw method reads it, and so does measureActivityColumnWidth,
	 * so a page must exist before tables are built or measured; drawTextLine replaces it when it
	 * starts a new page.
	 */
	public Page currentPage;

	/**
	 * Set by openFile to its outputFormat; closeDocument closes the PDF only when it is 1.
	 */
	public int outputMode;
	public String fullPath;

	/**
	 * Both are set by loadFonts from the same font asset, and each export then sets their sizes;
	 * the table builders use titleFont for the header row and label column and bodyFont for data
	 * cells.
	 */
	public Font titleFont;
	public Font bodyFont;

	public PreferencesStore preferences;

	public final int margin;

	/**
	 * One ArrayList of CellData per entry in students, in the same order; the table builders read
	 * row r - 1, column c - 1 alongside students and activities. Only loadGradeGrid clears this
	 * list, students, activities and rowHeights, so the other loads append to whatever an earlier
	 * load on the same instance left.
	 */
	public ArrayList cellGrid = new ArrayList();
	/**
	 * Column headers as ActivityDataObject: activities, attendance date-times, rubric score levels
	 * or weekdays, depending on which load method filled it.
	 */
	public ArrayList activities = new ArrayList();
	/**
	 * Row labels as ColumnInfo: students, rubric criteria or timetable time slots. Loads other
	 * than loadGradeGrid put the whole label in name and leave surname empty.
	 */
	public ArrayList students = new ArrayList();
	/**
	 * One CellSize per column, added 45.4 wide and replaced by a 90.8-wide one when a text in that
	 * column is longer than 10 characters. The table builders set column widths from it and
	 * computeMaxColumns sums it; no method clears it.
	 */
	public ArrayList columnWidths = new ArrayList();
	/**
	 * loadGradeGrid adds one 45.4 by 45.4 entry per student.
	 */
	public ArrayList rowHeights = new ArrayList();

	public String groupName;
	public String termName;

	/**
	 * The y where tables start, set to 82 by the table builders; computeMaxRows and
	 * computeMaxRowsRubric start their height sums here, so a table must be built before rows are
	 * counted.
	 */
	public float tableTop = 0;
	/**
	 * Passed to AppUtils.formatNameWithVisualization to choose the name order; the load methods
	 * set it from AppUtils.isAttendanceView.
	 */
	public boolean surnameFirst = false;
	/**
	 * Label-column width, computed on the first table build while it is 0 and then kept, so every
	 * page of an export gets the same label column. buildGradeTable measures numbered names and
	 * buildTable plain names; whichever runs first on the instance fixes the value.
	 */
	public float studentColumnWidth;
	/**
	 * Height given to the header row, computed once in the same way as studentColumnWidth; it is
	 * the measured width of the longest title because drawUprightTitles turns titles upright.
	 */
	public float activityColumnWidth;

	/**
	 * A width and height pair for one column or row entry.
	 */
	public class CellSize {

		public float width;
		public float height;

		public CellSize(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Drawing cursor for the flowing attendance list: drawTextLine moves yPos down after each
	 * line. When the page fills, it increments pageNumber and resets yPos below the new page's
	 * heading.
	 */
	public class PageState {

		public float yPos = 0;
		public int pageNumber = 0;

		public PageState() {
			this.yPos = 0;
			this.pageNumber = 0;
		}
	}

	/**
	 * Returns how many label rows of a built grade table fit on one page below tableTop. It first
	 * sums every row's height. While the sum reaches freeHeight, it drops the last row and re-sums
	 * rows 1 to numberRows - 1, stopping at one row. With rows 20 high, tableTop 82 and freeHeight
	 * 682, 31 rows give 702, so it drops to 30 and 82 + 29 × 20 = 662 fits. Only the remaining
	 * rows whose first cell has text are counted, which leaves out the header's empty corner cell.
	 */
	@SneakyThrows
	public final int computeMaxRows(Table table, float[] pageSize) {
		int numberRows = 0;
		int rowsWithData = 0;

		// Fallback height for a row whose first cell cannot be read: the body font height plus two
		// 2s and 0.4, which is twice the 0.2 border width the table builders set.
		float cellHeight = 2 + bodyFont.getBodyHeight()+ 2 + 0.4f;

		// The header row's height: titles are drawn upright, so the header is as tall as the
		// longest title is wide, capped as measureActivityColumnWidth describes.
		float activityHeight = measureActivityColumnWidth(titleFont);
		float currentHeight = tableTop;
		// The rows are counted from the table's top; the free height leaves the header row and 100
		// units at the bottom of the page. For example, on a 842-high page with a 60-high header,
		// 842 - 60 - 100 leaves 682.
		float freeHeight = pageSize[1] - activityHeight - 100;

		// Row count of the table, header included, taken from the length of its first column.
		numberRows = table.getColumn(0).size();
		Logger.debug("getMaxRows num_rows=" + numberRows + "  curr_height=" + currentHeight + " free_height=" + freeHeight + " m_TableIniPos=" + tableTop + " pageSize[1]=" + pageSize[1] + " activity_height=" + activityHeight);

		if (numberRows<0) {
			numberRows=0;
		}

		for (int i = 0;i < numberRows;i++) {            
			try {
				// A row's height is taken from its first cell as getHeight() plus twice getLineWidth(). If reading
				// that cell throws, a fixed estimate of the font height plus 4.4 is added instead,
				// so one bad row cannot stop the count.
				currentHeight += ((Cell)table.getRow(i).get(0)).getHeight() + ((Cell)table.getRow(i).get(0)).getLineWidth() * 2;
				Logger.debug("getMaxRows i=" + i + " " + ((Cell)table.getRow(i).get(0)).getText() + " cell_h=" + cellHeight + "  curr_height=" + currentHeight);
			} catch (Exception e) {
				e.printStackTrace();
				currentHeight += cellHeight;
			}

		}  
		Logger.debug("getMaxRows curr_height=" + currentHeight + "  free_height=" + freeHeight + " pageSize[1]=" + pageSize[1] + " m_TableIniPos=" + tableTop);

		// Each pass drops one row and sums again from tableTop, without row 0, whose height
		// freeHeight already allows for.
		while (currentHeight >= freeHeight && numberRows > 1) {        
			numberRows--;
			currentHeight = tableTop;
			for (int i = numberRows - 1;i > 0;i--) {
				try {       
					currentHeight += ((Cell)table.getRow(i).get(0)).getHeight() + ((Cell)table.getRow(i).get(0)).getLineWidth() * 2;
				} catch (Exception e) {
					e.printStackTrace();
					currentHeight += cellHeight;
				}
			}
		}

		// Counts the remaining rows whose first cell has text as StringUtils2.isEmpty judges it;
		// callers cap the result at students.size().
		for (int i = 0;i < numberRows;i++) {        
			try {       
				if (!StringUtils2.isEmpty(((Cell)table.getRow(i).get(0)).getText())) {
					rowsWithData++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Logger.debug("getMaxRows curr_height=" + currentHeight + "  free_height=" + freeHeight + " num_rows=" + numberRows + "  num_students_rows=" + rowsWithData); 

		return rowsWithData;
	}

	/**
	 * Does the same as computeMaxRows, but for rubric, attendance and timetable tables. Here the
	 * reserved space is subtracted up front, and while shrinking, each row counts getLineWidth() once rather
	 * than twice. Each row counts as high as it is once drawn, with its cell texts wrapped.
	 */
	@SneakyThrows
	public final int computeMaxRowsRubric(Table table, float[] pageSize) {

		int numberRows = 0;
		int rowsWithData = 0;
		int studentRows = 0;
		// Same fallback as in computeMaxRows, with 0.2 added, one border width rather than two.
		float cellHeight = 2 + bodyFont.getBodyHeight()+ 2 + 0.2f;
		float activityHeight = measureActivityColumnWidth(titleFont);
		float freeHeight = pageSize[1] - activityHeight - 100;

		numberRows = table.getColumn(0).size();
		float currentHeight = tableTop;

		// Row 0, the header row, is already left out of freeHeight.
		for (int i = 1;i < numberRows;i++) {            
			try {        
				// Each row counts at its wrapped height plus twice its first cell's line width; a
				// row that throws counts as cellHeight.
				currentHeight += wrappedRowHeight(table, i) + ((Cell)table.getRow(i).get(0)).getLineWidth() * 2;
			} catch (Exception e) {
				e.printStackTrace();
				currentHeight += cellHeight;
			}

		}  

		// Shrinks as computeMaxRows does, dropping the last row and re-summing rows 1 to
		// numberRows - 1 on each pass.
		while (currentHeight >= freeHeight && numberRows > 1) {        
			numberRows--;
			currentHeight = tableTop;
			for (int i = numberRows - 1;i > 0;i--) {            
				try {       
					currentHeight += wrappedRowHeight(table, i) + ((Cell)table.getRow(i).get(0)).getLineWidth() ;                
				} catch (Exception e) {
					e.printStackTrace();
					currentHeight += cellHeight;
				}
			}
		}

		// studentRows counts the remaining rows whose first cell has text.
		for (int i = 0;i < numberRows;i++) {        
			try {        
				if (!StringUtils2.isEmpty(((Cell)table.getRow(i).get(0)).getText())) {                
					studentRows++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If the rows without text are at least one and at least as many as those with text, their
		// count is returned; otherwise the count of rows with text. With 12 rows fitting and 11
		// labelled, 1 is fewer than 11, so 11 is returned; with 10 fitting and 3 labelled, 7 is
		// returned.
		rowsWithData = (numberRows - studentRows) >0 && (numberRows - studentRows) >= studentRows ? (numberRows - studentRows) : studentRows;

		Logger.info("getMaxRowsRubricas curr_height=" + currentHeight + "  free_height=" + freeHeight + " num_rows=" + numberRows + "  num_students_rows=" + studentRows + " total_rows=" + rowsWithData); 

		return rowsWithData;

	}

	/**
	 * The height of a table row once wrapAroundCellText has split it, as PDFjet draws it: its
	 * tallest cell (an attendance mark's image is taller than a line of text), and a line more for
	 * each further line of its longest cell text.
	 */
	public final float wrappedRowHeight(Table table, int row) throws Exception {
		int lines = 1;
		float tallest = 0;
		for (Object cell : table.getRow(row)) {
			lines = Math.max(lines, ((Cell)cell).getNumVerCells());
			tallest = Math.max(tallest, ((Cell)cell).getHeight());
		}
		// With a tallest cell 20 high, a first cell 12 high and a longest text of 3 lines, the row
		// is 20 + 12 × 2 = 44.
		return tallest + ((Cell)table.getRow(row).get(0)).getHeight() * (lines - 1);
	}

	/**
	 * Width of the label column in buildTable: the longest name plus surname, measured in
	 * fontBold, plus 8. The longest string is picked by character count, not by drawn width, so a
	 * shorter name of wider glyphs is never picked.
	 */
	public final float measureStudentNameWidth(Font fontBold) {
		float stringWidth = 0;

		String maxLengthString = "";
		int currentMax = 0;
		for (int i = 0;i < students.size();i++) {
			String studentName = ((ColumnInfo)students.get(i)).name + " " + ((ColumnInfo)students.get(i)).surname.trim();

			if (studentName.length() > currentMax) {
				currentMax = studentName.length();
				maxLengthString = studentName;
			}
		}       

		stringWidth = fontBold.stringWidth(maxLengthString) + 8;

		return stringWidth;

	} 

	/**
	 * Width of the label column in buildGradeTable and computeMaxColumns. Each name gets the total
	 * row count as a prefix, so with 27 students each candidate reads "27. " and the formatted
	 * name, which covers the widest row number buildGradeTable writes; the longest by character
	 * count is measured, plus 8.
	 */
	public final float measureNumberedNameWidth(Font fontBold) {
		float stringWidth = 0;

		String maxLengthString = "";
		int currentMax = 0;
		for (int i = 0;i < students.size();i++) {
			String studentName = students.size() + ". " + AppUtils.formatNameWithVisualization(preferences, ((ColumnInfo)students.get(i)).name, ((ColumnInfo)students.get(i)).surname.trim(), surnameFirst);

			if (studentName.length() > currentMax) {
				currentMax = studentName.length();
				maxLengthString = studentName;
			}
		}       

		stringWidth = fontBold.stringWidth(maxLengthString) + 8;

		return stringWidth;

	}

	/**
	 * Fills students, activities, columnWidths and cellGrid with an attendance grid: one column
	 * per distinct attendance date-time and one row per run of consecutive records for one
	 * student. Because the query sorts by term before student, a student present in two terms gets
	 * one row per term. It returns true whether or not records were found; with none, only
	 * groupName and termName are set.
	 */
	public final boolean loadAttendanceGrid(int termId, int groupId, ArrayList studentFilter, Date dateBegin, Date dateEnd, boolean shortDateFormat, boolean showDayOfWeek) {


		DateUtils dateUtils = new DateUtils();

		String dateFilter = "";
		// A failure formatting either date is swallowed and leaves dateFilter empty, so the query
		// then has no date limit. dateBegin alone gives a lower bound, dateEnd alone an upper
		// bound, both a BETWEEN range.
		try {            
			if (dateBegin != null && dateEnd != null) {
				dateFilter = " AND (date(AL.DATE) BETWEEN date('" + dateUtils.formatDateOptionalTime(dateBegin, false) + "') AND date('" + dateUtils.formatDateOptionalTime(dateEnd, false) + "')) ";
			} else if (dateBegin != null) {
				dateFilter = " AND date(AL.DATE)>=date('" + dateUtils.formatDateOptionalTime(dateBegin, false) + "') ";
			} else if (dateEnd != null) {
				dateFilter = " AND date(AL.DATE)<=date('" + dateUtils.formatDateOptionalTime(dateEnd, false) + "') ";
			}
		} catch (Exception e) {            
		}

		String studentFilterSql = buildInFilter(studentFilter, "AL.STUDENTID");

		String termFilterSql = "";
		// A termId of 0 or less means all terms of the course: no term filter is added and
		// termName becomes the all-terms string.
		if (termId > 0) {
			termFilterSql = " AND T.ID=" + termId;
		}

		surnameFirst = AppUtils.isAttendanceView(preferences);
		// Records come ordered by term, then by the preference-based student order, then by date,
		// which the row logic below relies on. DISTINCT still lets two records share a student and
		// date when their type or comment differs.
		String sql = "SELECT DISTINCT S.ID AS SID, S.NAME AS SNAME, S.SURNAME, T.ID AS TID, T.NAME AS TNAME, strftime('%m',AL.DATE) AS MES, strftime('%Y',AL.DATE) AS ANO, G.NAME AS GROUPNAME, AL.DATE AS FECHA, AL.TYPE, AL.COMENTARIO "
			+ " FROM TERM T, ATTENDANCE_LIST AL, GROUPS G, STUDENT S, CURSO CU, STUDENT_GROUP SG "
			+ " WHERE CU.ID=T.CURSOID AND ACTIVO=1 AND S.ID=AL.STUDENTID AND  G.ID=AL.GROUPID AND SG.TERMID=AL.TERMID AND SG.GROUPID=AL.GROUPID AND SG.STUDENTID=S.ID AND SG.STUDENTID=AL.STUDENTID AND AL.TERMID=T.ID AND AL.GROUPID=" + groupId +  studentFilterSql + dateFilter + termFilterSql + AppUtils.buildStudentOrder(preferences, groupId, "T.ID, T.NAME COLLATE NOCASE, ", true)  + ", date(AL.DATE) ";    


		PageState pageState = new PageState();
		pageState.pageNumber = 1;

		Cursor curGroups = DatabaseHelper.getInstance(context).query(sql);
		Logger.debug("loadDataFaltasGrid count=" + curGroups.getCount() + " SQL=" + sql);

		if (curGroups.moveToFirst()) {

			int lastStudent = -1;
			ArrayList rowData = null;
			int currentstudent = 0;

			// The group name comes from the first record, since every record shares AL.GROUPID;
			// the term name does too when one term was asked for.
			groupName = curGroups.getString(curGroups.getColumnIndex("GROUPNAME"));
			if (termId > 0) {
				termName = curGroups.getString(curGroups.getColumnIndex("TNAME"));
			} else {
				termName = context.getString(R.string.doc_all_of_course_terms);
			}

			// Each date is a column of its own, in date order, and each mark goes under its own
			// date, so rows need not have the same dates (a student's rows in other terms); a date
			// with no mark in a row stays empty.
			TreeMap<String, Integer> dateColumns = new TreeMap<>();
			do {
				dateColumns.put(curGroups.getString(curGroups.getColumnIndex("FECHA")), 0);
			} while (curGroups.moveToNext());
			// Rewinds for the second pass once the distinct dates are collected.
			curGroups.moveToFirst();
			// Each date gets the next column index in the TreeMap's key order, an empty header
			// object and a default width, so activities, columnWidths and the map's values stay
			// aligned.
			for (Map.Entry<String, Integer> dateColumn : dateColumns.entrySet()) {
				dateColumn.setValue(activities.size());
				activities.add(new ActivityDataObject());
				columnWidths.add(new CellSize(45.4f, 45.4f));
			}

			do {

				int studentId = curGroups.getInt(curGroups.getColumnIndex("SID"));

				// A change of SID starts a new row. The full formatted name goes into name and
				// surname stays empty, so the builders, which show name alone or name joined to a
				// trimmed surname, show it once.
				if (studentId != lastStudent) {

					rowData = new ArrayList();
					cellGrid.add(rowData);

					String studentName = AppUtils.formatNameWithVisualization(preferences, curGroups.getString(curGroups.getColumnIndex("SNAME")), curGroups.getString(curGroups.getColumnIndex("SURNAME")), surnameFirst);
					ColumnInfo columnResult = new ColumnInfo();
					columnResult.name = studentName;
					columnResult.surname = "";

					students.add(columnResult);
					currentstudent++;
				}

				Date curDate = dateUtils.parseDateInternal(curGroups.getString(curGroups.getColumnIndex("FECHA")), true);

				String currentDate = "";
				if ( showDayOfWeek  ) {            
					SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());

					currentDate = sdf.format(curDate) + ", ";
				}

				if (shortDateFormat) {
					currentDate += dateUtils.formatShortDate(curDate)+ "\n " + dateUtils.formatTime(curDate);
				} else {
					currentDate += dateUtils.formatLongDate(curDate) + "\n " + dateUtils.formatTime(curDate);
				}

				// The mark cell keeps the attendance TYPE as text in grade; buildTable parses it
				// back to choose an icon, and the CSV export to get a description.
				CellData rowHeader = new CellData(context);
				rowHeader.grade = curGroups.getInt(curGroups.getColumnIndex("TYPE")) + "";

				// Pads the row with empty cells up to this date's column and adds the mark only if
				// the row then ends exactly there. When a second record for the same student and
				// date arrives, the row is already longer, so the first mark stays and the second
				// is dropped.
				int column = dateColumns.get(curGroups.getString(curGroups.getColumnIndex("FECHA")));
				while (rowData.size() < column) {
					rowData.add(new CellData(context));
				}
				if (rowData.size() == column) {
					rowData.add(rowHeader);
				}
				((ActivityDataObject) activities.get(column)).title = currentDate;

				lastStudent = studentId;
			} while (curGroups.moveToNext()); 

			// Pads every row to the full number of date columns, so the builders and the CSV
			// export can read any column of any row.
			for (Object row : cellGrid) {
				while (((ArrayList) row).size() < dateColumns.size()) {
					((ArrayList) row).add(new CellData(context));
				}
			}
		} else {
			// With no records, names are looked up directly so the page heading still shows the
			// group and term.
			groupName = lookupName("GROUPS", groupId);
			if (termId > 0) {
				termName = lookupName("TERM", termId);
			} else {
				termName = context.getString(R.string.doc_all_of_course_terms);
			}
		}

		curGroups.close();

		return true;

	}

	/**
	 * Fills the grade grid for one term, group and tab. Columns are built only from the first
	 * student's records; each later record goes to the column at its position within its student's
	 * run of records. Cells therefore line up with columns only when every student has records for
	 * the same activities in the same A.POSITION order. Every row ends with one extra cell made
	 * from the student's latest comment. Returns false when the query finds nothing.
	 */
	public final boolean loadGradeGrid(int termId, int groupId, int tabId, boolean showHiddenActivities, ArrayList studentFilter, ArrayList activityFilter, boolean showNotes, boolean showAverage) {

		// Unless hidden activities are wanted, only activities with HIDDEN=0 are read.
		String hidden = "";
		if (!showHiddenActivities) {
			hidden = " AND A.HIDDEN=0 ";
		}

		String studentFilterSql = buildInFilter(studentFilter, "S.ID");
		System.out.println("filtro_estudiantes: " + studentFilterSql);


		String activityFilterSql = buildInFilter(activityFilter, "A.ID");


		surnameFirst = AppUtils.isAttendanceView(preferences);
		// COMENTARIO is the student-group's comment with the highest id. Records are ordered by
		// the preference-based student order, then A.POSITION, so each student's records arrive
		// together.
		String sql = "SELECT S.ID AS SID, S.NAME AS NAME, S.SURNAME AS SURNAME, S.PHOTO AS SPHOTO, A.TITLE, A.SUBTITLE, A.WIDTH, A.COLOR AS ACOLOR, A.ID AS AID, A.GRADETYPEID, A.SYMBOLGRADEID, A.HIDDEN, A.ICON1 AS AICON1, A.ICON2 AS AICON2, A.COLORGRADEID, C.GRADE, C.GRADETEXT, C.NOTES, C.ID AS CID, C.ICON1 AS CICON1, C.ICON2 AS CICON2, C.COLOR AS CCOLOR, C.ICON_COLOR, SG.ID AS STUDENT_GROUPID, SG.COLOR AS SCOLOR, SG.ICON1 AS SICON1, SG.ICON2 AS SICON2, A.NOTES AS ANOTES, SG.NOTES AS SNOTES, C.NOTES AS CNOTES, G.NAME AS GROUPNAME, T.NAME AS TNAME, GT.TYPE AS TYPE, GT.MAX, GT.MIN, A.DECIMALS, A.ROUND_TYPE, (SELECT CA.COMENTARIO FROM COMENTARIOS_ALUMNOS CA WHERE CA.STUDENT_GROUP_ID = SG.ID ORDER BY CA.ID DESC LIMIT 1) AS COMENTARIO FROM CELL C JOIN ACTIVITY A ON C.ACTIVITYID = A.ID JOIN STUDENT_GROUP SG ON SG.GROUPID = A.GROUPID AND SG.STUDENTID = C.STUDENTID JOIN STUDENT S ON C.STUDENTID = S.ID JOIN GROUPS G ON SG.GROUPID = G.ID JOIN GRADE_TYPE GT ON GT.ID = A.GRADETYPEID JOIN TERM T ON SG.TERMID = A.TERMID AND T.ID = A.TERMID WHERE A.TERMID = " + termId + " AND A.GROUPID = " + groupId + " AND A.TABID = " + tabId + " " + hidden + " " + studentFilterSql + " " + activityFilterSql + " GROUP BY A.ID, S.ID, C.ID " + AppUtils.buildStudentOrderBy(preferences, (long) groupId) + ", A.POSITION;";
		Cursor curGroups = DatabaseHelper.getInstance(context).query(sql);

		students.clear();
		cellGrid.clear();
		activities.clear();
		rowHeights.clear();

		if (curGroups.moveToFirst()) {

			long lastStudent = -1;
			int studentIndex = 0;
			int activityIndex = 0;
			ArrayList rowData = null;
			boolean isStartRow = true;
			CellData rowHeader;
			String comentario = "";
			String comentario_anterior = "";
			groupName = curGroups.getString(curGroups.getColumnIndex("GROUPNAME"));
			termName = curGroups.getString(curGroups.getColumnIndex("TNAME"));

			// The average column is added before any activity, and each activity is later inserted
			// just before it, so the average stays last; its gradeType 999 makes buildGradeTable
			// show the raw grade there.
			if (showAverage) {

				ActivityDataObject activityObject;

				activityObject = new ActivityDataObject ();

				activityObject.title = context.getString(R.string.activity_label_average);
				activityObject.gradeType = 999;
				activities.add(activityObject);
				columnWidths.add(new CellSize(45.4f, 45.4f)); 

			}
			do {


				long studentId = curGroups.getLong(curGroups.getColumnIndex("SID"));

				// On the first record of a new student, the previous student's row is closed with
				// a CellData made from the previous record's comment. With showAverage and a
				// comment longer than 10 characters, the width at activityIndex, one past the
				// previous student's last record, is set to 90.8.
				if (studentId != lastStudent && lastStudent != -1) {

					if (showAverage && comentario_anterior != null) {


						if (comentario_anterior.length() > 10) {
							columnWidths.set(activityIndex, new CellSize(90.8f, 45.4f)); 
						}
					}

					comentario = comentario_anterior;

					studentIndex++;
					activityIndex = 0;
					isStartRow = true;
					rowHeader = new CellData(context, comentario);
					rowHeader.student = (ColumnInfo)students.get(studentIndex - 1);                
					ArrayList rowData_a = (ArrayList)cellGrid.get(studentIndex - 1);
					rowData_a.add(rowHeader); 


				}

				// Kept until this student's run ends, because by then the cursor is already on the
				// next student's record.
				comentario_anterior = curGroups.getString(curGroups.getColumnIndex("COMENTARIO"));



				String studentName = curGroups.getString(curGroups.getColumnIndex("NAME"));
				String studentSurname = curGroups.getString(curGroups.getColumnIndex("SURNAME"));


				String grade = curGroups.getString(curGroups.getColumnIndex("GRADE"));


				// Only the first student's records define the columns; a record with activity id 0
				// adds none.
				if (studentIndex == 0) {

					if (curGroups.getLong(curGroups.getColumnIndex("AID")) != 0) {

						ActivityDataObject activityObject;
						activityObject = new ActivityDataObject ();

						activityObject.title = curGroups.getString(curGroups.getColumnIndex("TITLE"));
						activityObject.subtitle = curGroups.getString(curGroups.getColumnIndex("SUBTITLE"));
						activityObject.activityId = curGroups.getLong(curGroups.getColumnIndex("AID"));
						activityObject.hidden = curGroups.getInt(curGroups.getColumnIndex("HIDDEN")) > 0;
						activityObject.gradeTypeId = curGroups.getInt(curGroups.getColumnIndex("GRADETYPEID"));
						activityObject.gradeType = curGroups.getInt(curGroups.getColumnIndex("TYPE"));
						activityObject.symbolGradeId = curGroups.getInt(curGroups.getColumnIndex("SYMBOLGRADEID"));
						activityObject.colorGradeId = curGroups.getInt(curGroups.getColumnIndex("COLORGRADEID"));
						activityObject.decimals = curGroups.getInt(curGroups.getColumnIndex("DECIMALS"));
						activityObject.roundType = curGroups.getInt(curGroups.getColumnIndex("ROUND_TYPE"));
						activityObject.max = curGroups.getDouble(curGroups.getColumnIndex("MAX"));

						SchoolSpinnerHelper speGradeType = new SchoolSpinnerHelper();
						// Worked out once per column, so buildGradeTable can hand it to
						// AppUtils.getColorForGrade for each cell.
						activityObject.tipoValorColor = speGradeType.getColorGradeValueType(context, activityObject.colorGradeId);

						activityObject.groupId = (long) groupId;
						activityObject.termId = termId;
						activityObject.tabId = tabId;

						if (showAverage) {
							activities.add(activities.size() - 1, activityObject);
						} else {
							activities.add(activityObject);
						}
						columnWidths.add(new CellSize(45.4f, 45.4f)); 

					}

				}   


				// The first record of each student adds the label, a row height and a new row
				// list. A record with SID 0 starts no row, and the next record tries again.
				if (isStartRow) {

					if (curGroups.getLong(curGroups.getColumnIndex("SID")) != 0) {

						ColumnInfo columnResult = new ColumnInfo();
						columnResult.name = studentName;
						columnResult.surname = studentSurname;
						columnResult.id = curGroups.getLong(curGroups.getColumnIndex("SID"));
						columnResult.studentGroupId = curGroups.getLong(curGroups.getColumnIndex("STUDENT_GROUPID"));
						students.add(columnResult);
						rowHeights.add(new CellSize(45.4f, 45.4f));

						rowData = new ArrayList();
						cellGrid.add(rowData);

						isStartRow = false;
					}

				}   



				if (curGroups.getLong(curGroups.getColumnIndex("CID")) != 0) { //Sólo  añadir las celdas de  alumnos con datos guardados

					// Each saved cell is appended to the current student's row and tied to the
					// column at activityIndex.
					CellData cellData = new CellData(context, grade);
					cellData.cellId = curGroups.getLong(curGroups.getColumnIndex("CID"));                
					cellData.studentId = curGroups.getLong(curGroups.getColumnIndex("SID"));
					cellData.column = ((ActivityDataObject)activities.get(activityIndex)); 
					cellData.activityId = curGroups.getLong(curGroups.getColumnIndex("AID"));

					cellData.iconColor = curGroups.getInt(curGroups.getColumnIndex("ICON_COLOR"));
					cellData.color = curGroups.getInt(curGroups.getColumnIndex("CCOLOR"));

					cellData.grade = curGroups.getString(curGroups.getColumnIndex("GRADE"));
					cellData.gradeText = curGroups.getString(curGroups.getColumnIndex("GRADETEXT"));
					cellData.studentId = curGroups.getLong(curGroups.getColumnIndex("SID"));

					String cellNotes = curGroups.getString(curGroups.getColumnIndex("NOTES"));
					if (cellNotes != null && !cellNotes.isEmpty()) {
						// Notes keep a leading separator so they can be appended to the shown
						// value: a grade 8 with the note "late" shows as "8 | late".
						cellData.notes = " | " + cellNotes;
					}
					cellData.student = (ColumnInfo)students.get(studentIndex);
					System.out.println("CDO. " + cellData.grade);     



					ArrayList rowData_b = (ArrayList)cellGrid.get(studentIndex);
					rowData_b.add(cellData); 

					// The text the cell will show decides its column width. gradeType 3 shows
					// gradeText; a symbol-graded activity shows the symbol name for the grade
					// rounded to its decimals; notes are added when showNotes is set. More than 10
					// characters widens the column to 90.8.
					String cellValue = null;

					if (cellData.column.gradeType == 3) {
						cellValue = cellData.gradeText;
					}

					if (cellData.column.symbolGradeId != 0) {
						String cell_grade = AppUtils.roundNumber(cellData.grade, cellData.column.decimals, cellData.column.roundType);
						cellValue = AppUtils.getSymbolGradeName(context, cell_grade, cellData.column.symbolGradeId, cellData.column.max);
					}

					if (showNotes) {
						if (!cellData.notes.isEmpty()) {
							cellValue += cellData.notes;
						}
					}

					if (cellValue != null) {
						if (cellValue.length() > 10) {
							columnWidths.set(activityIndex, new CellSize(90.8f, 45.4f)); 
						}
					}   



				} 

				// activityIndex advances for every record, including those without a saved cell,
				// so column positions follow record order.
				lastStudent = studentId;

				activityIndex++;
			} while (curGroups.moveToNext());

			// The loop only closes a row when the next student starts, so the last student's
			// comment cell is added here, from the last record.
			if (curGroups.moveToLast()) {

				comentario = curGroups.getString(curGroups.getColumnIndex("COMENTARIO"));
				rowHeader = new CellData(context, comentario);
				rowHeader.student = (ColumnInfo)students.get(studentIndex);                
				ArrayList rowData_a = (ArrayList)cellGrid.get(studentIndex);
				rowData_a.add(rowHeader);

				if (comentario != null) {
					if (comentario.length() > 10) {
						columnWidths.set(activityIndex, new CellSize(90.8f, 45.4f)); 
					}
				}
			}
		} else {
			// No records: returns false, so the exports stop before writing a table.
			curGroups.close();
			return false;
		}

		curGroups.close();

		return true;

	}

	/**
	 * Fills the grid with a rubric. There is one column per score level in descending POSICION,
	 * titled with its title and, on a second line, its points. There is one row per criterion,
	 * labelled with its text and, when above 0, its percentage. groupName becomes the grade type's
	 * name for the heading. Always returns true.
	 */
	public final boolean loadRubric(long gradeTypeId) {

		String sql = "SELECT NAME FROM GRADE_TYPE WHERE ID=" + gradeTypeId;
		Cursor c = DatabaseHelper.getInstance(context).query(sql);
		if (c.moveToFirst()) {
			groupName = c.getString(c.getColumnIndex("NAME"));            
		}

		c.close();

		String scoresSql = "SELECT * FROM RUBRICA_PUNTUACIONES WHERE GRADETYPEID=" + gradeTypeId + " ORDER BY POSICION DESC";
		c = DatabaseHelper.getInstance(context).query(scoresSql);

		if (c.moveToFirst()) {
			do {
				ActivityDataObject activityObject;
				activityObject = new ActivityDataObject ();
				activityObject.gradeTypeId = gradeTypeId;
				activityObject.title = c.getString(c.getColumnIndex("TITULO")) + "\n (" + c.getInt(c.getColumnIndex("PUNTUACION")) + ")";
				activityObject.subtitle = c.getInt(c.getColumnIndex("PUNTUACION")) + "";
				activities.add(activityObject);
				columnWidths.add(new CellSize(45.4f, 45.4f)); 

			} while (c.moveToNext());
		}
		c.close();       

		sql = "SELECT * FROM RUBRICA_CRITERIOS WHERE GRADETYPEID=" + gradeTypeId + " ORDER BY POSICION ";
		c = DatabaseHelper.getInstance(context).query(sql);

		if (c.moveToFirst()) {            

			do {
				ColumnInfo columnResult = new ColumnInfo();
				String porcentaje = "";
				if (c.getDouble(c.getColumnIndex("PORCENTAJE")) > 0) {
					porcentaje ="\n (" + c.getDouble(c.getColumnIndex("PORCENTAJE")) +"%)";
				}
				columnResult.name = c.getString(c.getColumnIndex("TEXTO"))  + porcentaje ;
				columnResult.surname = "";

				students.add(columnResult);

				// The score query runs again for each criterion, so descriptions are looked up
				// score by score in the column order.
				Cursor cAux = DatabaseHelper.getInstance(context).query(scoresSql);

				ArrayList rowData = new ArrayList();
				String celda = null;

				int index = 0;
				if (cAux.moveToFirst()) {            
					do  {                

						sql = "SELECT * FROM RUBRICA_DESCRIPCIONES WHERE RUBRICA_CRITERIOS_ID=" + c.getInt(c.getColumnIndex("ID")) + " AND RUBRICA_PUNTUACIONES_ID=" + cAux.getInt(cAux.getColumnIndex("ID"));

						Cursor cAux2 = DatabaseHelper.getInstance(context).query(sql);
						if (cAux2.moveToFirst()) {            
							do  {

								// Each description found becomes one cell, appended in score
								// order; a criterion and score pair with no description adds no
								// cell, and a pair with several adds several.
								CellData cellData = new CellData(context);
								cellData.grade = cAux2.getString(cAux2.getColumnIndex("DESCRIPCION"));
								rowData.add(cellData); 
								celda = cellData.grade;

							}   while (cAux2.moveToNext());

						}
						cAux2.close();

						// celda holds the last description read so far in this row; when it is
						// longer than 10 characters, the column at index is widened to 90.8.
						if (celda != null) {
							if (celda.length() > 10) {
								columnWidths.set(index, new CellSize(90.8f, 45.4f));
							}
						}   

						index++;
					}   while (cAux.moveToNext());
					cAux.close();
				}

				cellGrid.add(rowData);


			} while (c.moveToNext());            
		}        

		c.close();

		return true;
	}

	/**
	 * Fills the grid with one timetable. Columns are the weekdays chosen in preferences, rows are
	 * the distinct start and end times (with span) of its entries in time order, and cells are
	 * entry texts with their colours. groupName becomes the timetable's name. Always returns true.
	 */
	public final boolean loadTimetable(long idName) {

		SchoolSpinnerHelper spinnerHelper = new SchoolSpinnerHelper();
		long curso = spinnerHelper.getCurrentCourseId(context);

		String sql = "SELECT ID, NOMBRE FROM HORARIO_NOMBRE WHERE CURSOID=" + curso  + " AND ID = " + idName + " ORDER BY NOMBRE";
		Cursor c = DatabaseHelper.getInstance(context).query(sql);

		if (c.moveToFirst()) {
			groupName = c.getString(c.getColumnIndex("NOMBRE"));

		}
		c.close();

		PreferencesStore prefs = PreferencesStore.getInstance(context);
		boolean sundayFirst  = prefs.getBoolean("key_preferences_horario_start_sunday", false);


		// Weekday indexes 0 to 6, kept as strings; only those present become columns, in index
		// order.
		Set<String> weekDays = prefs.getDefaultStringSet(context, 4);

		for (int i = 0;i <= 6;i++) {

			if (weekDays.contains("" + i)) {

				ActivityDataObject activityObject;                    
				activityObject = new ActivityDataObject ();
				// The title comes from one of two string arrays chosen by the start-on-Sunday
				// preference; position keeps the index so entries can be matched by DIA.
				if (sundayFirst) {
					activityObject.title = context.getResources().getStringArray(R.array.week_days_sundays_on_list)[i];
				} else {
					activityObject.title = context.getResources().getStringArray(R.array.week_days_sundays_off_list)[i];
				}
				activityObject.position = i;
				activities.add(activityObject);
				columnWidths.add(new CellSize(45.4f, 45.4f)); 

			}
		}        


		// DISTINCT over start, end and span gives one row per time slot; a slot with the same
		// times but a different span becomes a row of its own.
		sql = "SELECT DISTINCT HORA_INICIO, HORA_FIN, SPAN FROM HORARIO WHERE CURSOID=" + curso + " AND HORARIONOMBREID=" + idName + " ORDER BY time(HORA_INICIO) ASC, time(HORA_FIN) ASC";
		c = DatabaseHelper.getInstance(context).query(sql);

		if (c.moveToFirst()) {            
			do {

				ArrayList rowData = new ArrayList();
				ColumnInfo columnResult = new ColumnInfo();
				columnResult.name = c.getString(c.getColumnIndex("HORA_INICIO")) + " - " + c.getString(c.getColumnIndex("HORA_FIN"));
				columnResult.surname = "";

				students.add(columnResult);                

				// All entries of the timetable in start-time then ORDEN order; the cursor is
				// scanned from its first record for every column.
				sql = "SELECT H.ID, DIA, HORA_INICIO, HORA_FIN, COLOR, TEXTO, SPAN, GROUPID, AULA, NOMBRE FROM HORARIO H, HORARIO_NOMBRE HN WHERE H.HORARIONOMBREID=HN.ID AND HN.CURSOID=" + curso + " AND HORARIONOMBREID=" + idName + " ORDER BY  time(HORA_INICIO) ASC, ORDEN ASC";
				Cursor cAux = DatabaseHelper.getInstance(context).query(sql);
				String celda = null;
				int index = 0;

				for (Object object:activities) {

					// For a slot with SPAN above 0, the scan stops at the first entry with
					// matching times and SPAN 1; otherwise it stops at the entry with matching
					// times whose DIA equals this column's weekday.
					if (cAux.moveToFirst()) {
						if (c.getInt(c.getColumnIndex("SPAN")) > 0) {
							while (1 == 1) {

								if (cAux.getString(cAux.getColumnIndex("HORA_INICIO")).equalsIgnoreCase(c.getString(c.getColumnIndex("HORA_INICIO")))
									&& cAux.getString(cAux.getColumnIndex("HORA_FIN")).equalsIgnoreCase(c.getString(c.getColumnIndex("HORA_FIN")))
									&& cAux.getInt(cAux.getColumnIndex("SPAN")) == 1) {

									break;
								} else {
									cAux.moveToNext();
								} 
							}                            
						} else {
							while (1 == 1) {

								if (cAux.getString(cAux.getColumnIndex("HORA_INICIO")).equalsIgnoreCase(c.getString(c.getColumnIndex("HORA_INICIO")))
									&& cAux.getString(cAux.getColumnIndex("HORA_FIN")).equalsIgnoreCase(c.getString(c.getColumnIndex("HORA_FIN")))
									&& cAux.getInt(cAux.getColumnIndex("DIA")) == ((ActivityDataObject)object).position) {

									break;
								} else {
									cAux.moveToNext();
								} 
							}
						}



						// Checks the entry the scan stopped on again before turning it into a cell
						// with its text and colour.
						if (cAux.getString(cAux.getColumnIndex("HORA_INICIO")).equalsIgnoreCase(c.getString(c.getColumnIndex("HORA_INICIO")))
							&& cAux.getString(cAux.getColumnIndex("HORA_FIN")).equalsIgnoreCase(c.getString(c.getColumnIndex("HORA_FIN")))
							&& (cAux.getInt(cAux.getColumnIndex("DIA")) == ((ActivityDataObject)object).position || cAux.getInt(cAux.getColumnIndex("SPAN")) == 1)
							) {

							String texto = cAux.getString(cAux.getColumnIndex("TEXTO"));
							int color = cAux.getInt(cAux.getColumnIndex("COLOR"));

							CellData cellData = new CellData(context);
							cellData.grade = texto;
							cellData.color = color;
							rowData.add(cellData); 
							celda = cellData.grade;

						}

						// A spanning slot adds a single cell and leaves the column loop after the
						// first column, so its row has one cell.
						if (c.getInt(c.getColumnIndex("SPAN")) > 0) {
							break;
						}


						if (celda != null) {
							if (celda.length() > 10) {
								columnWidths.set(index, new CellSize(90.8f, 45.4f));
							}
						} 

					}
					// index follows the column being filled, for width updates.
					index++;
				}
				cAux.close();


				cellGrid.add(rowData);


			} while (c.moveToNext());            
		}        
		c.close();
		return true;
	}

	/**
	 * Records the output mode and, for mode 1, opens a PDF over a buffered stream to
	 * sdcardPath/filename. An unwritable folder is reported through handleWriteError and gives
	 * false, as does any exception while opening. Other modes create nothing and return true.
	 */
	public final boolean openFile(String sdcardPath, String filename, int outputFormat) {

		outputMode = outputFormat;

		if (outputFormat == 1) {

			try {

				fullPath = sdcardPath  + File.separator + filename;
				Logger.debug("openFile directory=" + sdcardPath + " mFullPath=" + fullPath);

				FileStorageHelper filestorage = new FileStorageHelper();
				if (!filestorage.isWritableFolder(sdcardPath)) {
					new FileStorageHelper().handleWriteError((Activity)context, null, sdcardPath);
					return false;
				}

				pdfDocument = new PDF(new BufferedOutputStream(filestorage.openWritableStream(new File(fullPath))));

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}

		return true;
	}

	@SneakyThrows
	public final void loadFonts() {

		InputStream openSansRegular1 = context.getAssets().open("fonts/OpenSans-Regular.ttf.stream");

		String curlang = Locale.getDefault().getLanguage();
		boolean lang_ar = curlang.equalsIgnoreCase("ar");

		titleFont = new Font(pdfDocument, openSansRegular1, true);

		InputStream openSansRegular2 = context.getAssets().open("fonts/OpenSans-Regular.ttf.stream");

		bodyFont = new Font(pdfDocument, openSansRegular2, true);

	}

	/**
	 * Returns the logo for the top of a page: the bundled student icon at 32 by 32, replaced by
	 * the image at the path stored in preferences when that file exists. If building the Image
	 * from the file throws, it is built again from the same file with 0 instead of 1 as its last
	 * argument.
	 */
	@SneakyThrows
	public final Image loadLogoImage() throws IOException {

		String logoPath = PreferencesStore.getInstance(context).getString("export_pdf_logo_path", null);
		Image logoImage = new Image(pdfDocument, resourceToPngStream(R.drawable.ic_student, 32, 32), 1);
		if (logoPath != null) {
			File file = new File(logoPath);
			if (file.exists()) {
				try {
					logoImage =  new Image(pdfDocument, fileToPngStream(file.getAbsolutePath(), 32, 32), 1);
				} catch (Exception e) {
					e.printStackTrace();
					logoImage = new Image(pdfDocument, fileToPngStream(file.getAbsolutePath(), 32, 32), 0);
				}
			}

		}

		return logoImage;
	}

	/**
	 * Writes the attendance grid pages. It loads the grid, sets both fonts to grade_size, builds
	 * the full table without drawing to measure fit, then tiles students by dates. With 40 dates
	 * of which 12 fit and 30 students of which 25 fit, there are ceil(40/12) = 4 by ceil(30/25) =
	 * 2 blocks, eight pages, taken row block by row block across their column blocks.
	 */
	public final boolean writeAttendanceGridPdf(int termId, int groupId, ArrayList studentFilter, Date dateBegin, Date dateEnd, boolean shortDateFormat, boolean showDayOfWeek, boolean isLandscape, boolean centerValues, boolean alignRightValues, boolean wrapStudents, float grade_size) throws Exception {

		if (!loadAttendanceGrid(termId, groupId, studentFilter, dateBegin, dateEnd, shortDateFormat, showDayOfWeek)) {
			return false;
		}

		loadFonts();

		// Replaces the title size 12 that exportAttendancePdf set before calling here.
		titleFont.setSize(grade_size);
		bodyFont.setSize(grade_size);    

		if (isLandscape) {
			currentPage = new Page(pdfDocument, A4.LANDSCAPE);
		} else {
			currentPage = new Page(pdfDocument, A4.PORTRAIT);
		}

		// Measuring pass: the whole table at page 0 of 0 with drawToPage false, so nothing is
		// drawn but cells get their sizes and tableTop is set.
		Table table = buildTable(currentPage, 0, students.size(), 0, activities.size(), 0, 0, false, centerValues, alignRightValues, false, wrapStudents, true, true);
		applyColumnWidths(table);

		//Split into multiple pages?
		int MAX_COLUMNS;
		int MAX_STUDENTS;

		if (isLandscape) {
			MAX_COLUMNS = computeMaxColumns(A4.LANDSCAPE);
			MAX_STUDENTS = computeMaxRowsRubric(table, A4.LANDSCAPE);
		} else {
			MAX_COLUMNS = computeMaxColumns(A4.PORTRAIT);
			MAX_STUDENTS = computeMaxRowsRubric(table, A4.PORTRAIT);
		}

		Logger.debug("writePDFFaltasGrid MAX columns=" + MAX_COLUMNS + "  MAX Students=" + MAX_STUDENTS);

		// Caps the fits at the data sizes, so page counts and block bounds below stay within the
		// lists.
		if (MAX_COLUMNS > activities.size()) {
			MAX_COLUMNS = activities.size();
		}

		if (MAX_STUDENTS > students.size()) {
			MAX_STUDENTS = students.size();
		}

		int totPages_columns = (int) Math.ceil(((double)activities.size() / (double)MAX_COLUMNS));
		int totPages_students = (int) Math.ceil(((double)students.size() / (double)MAX_STUDENTS));
		int totPages = totPages_columns * totPages_students;
		Logger.debug("writePDFFaltasGrid TOT PAGS=" + totPages + "  num cols=" + activities.size() + "  num students=" + students.size() + "  MAX columns=" + MAX_COLUMNS + "  MAX Students=" + MAX_STUDENTS);

		int pageNum = 0;
		// Blocks are half-open list ranges passed as the table's first and last row; since the
		// first row is the header and row r shows students.get(r - 1), a block from 25 to 30 shows
		// students 25 to 29. Columns work the same way.
		for (int iS = 0;iS < students.size();iS += MAX_STUDENTS) {

			int fromStudent = iS;
			int toStudent = iS + MAX_STUDENTS > students.size() ? students.size() : iS + MAX_STUDENTS;


			for (int iC = 0;iC < activities.size();iC += MAX_COLUMNS) {

				pageNum++;

				int fromCol = iC;
				int toCol = iC + MAX_COLUMNS > activities.size() ? activities.size() : iC + MAX_COLUMNS;

				// The first block reuses the page made above; each later block gets a new page of
				// the same orientation.
				if (pageNum > 1) {
					if (isLandscape) {
						currentPage = new Page(pdfDocument, A4.LANDSCAPE);
					} else {
						currentPage = new Page(pdfDocument, A4.PORTRAIT);
					}
				}

				Table table2 = buildTable(currentPage, fromStudent, toStudent, fromCol, toCol, pageNum, totPages, false, centerValues, alignRightValues, true, wrapStudents, true, true);

			}

		}

		// With no students and no dates the loops draw nothing, so a bare page 1/1 is drawn with a
		// not-found message.
		if (activities.size() == 0 && students.size() == 0) {

			buildTable(currentPage, 0, students.size(), 0, activities.size(), 1, 1, false, centerValues, alignRightValues, true, wrapStudents, true, true);

			TextBox generator2 = new TextBox(titleFont, context.getString(R.string.acti_warning_not_found), 400, 16);
			generator2.setNoBorders();

			generator2.setPosition(62, 150);
			generator2.setVerticalAlignment(0);
			generator2.drawOn(currentPage);

		}

		closeDocument();

		return true;
	}

	/**
	 * Writes attendance as an indented list rather than a grid. A term heading goes at x 20 when
	 * the term changes and a student name at 40 when the student changes. With showYearAndMonth, a
	 * month and year heading goes at 70 when the month changes. Each record is one line at 70, or
	 * 100 under month headings, with date, attendance icon, description and any comment. It does
	 * not close the document; its caller does.
	 */
	@SneakyThrows
	public final boolean writeAttendanceListPdf(int termId, int groupId, ArrayList studentFilter, Date dateBegin, Date dateEnd, boolean shortDateFormat, boolean showDayOfWeek, boolean showYearAndMonth, boolean isLandscape) throws IOException {

		DateUtils dateUtils = new DateUtils();

		String dateFilter = "";
		try {            
			if (dateBegin != null && dateEnd != null) {
				dateFilter = " AND (date(AL.DATE) BETWEEN date('" + dateUtils.formatDateOptionalTime(dateBegin, false) + "') AND date('" + dateUtils.formatDateOptionalTime(dateEnd, false) + "')) ";
			} else if (dateBegin != null) {
				dateFilter = " AND date(AL.DATE)>=date('" + dateUtils.formatDateOptionalTime(dateBegin, false) + "') ";
			} else if (dateEnd != null) {
				dateFilter = " AND date(AL.DATE)<=date('" + dateUtils.formatDateOptionalTime(dateEnd, false) + "') ";
			}
		} catch (Exception e) {            
		}

		String studentFilterSql = buildInFilter(studentFilter, "AL.STUDENTID");

		String termFilterSql = "";
		if (termId > 0) {
			termFilterSql = " AND T.ID=" + termId;
		}

		surnameFirst = AppUtils.isAttendanceView(preferences);
		String sql = "SELECT DISTINCT S.ID AS SID, S.NAME AS SNAME, S.SURNAME, T.ID AS TID, T.NAME AS TNAME, strftime('%m',AL.DATE) AS MES, strftime('%Y',AL.DATE) AS ANO, G.NAME AS GROUPNAME, AL.DATE AS FECHA, AL.TYPE, AL.COMENTARIO "
			+ " FROM TERM T, ATTENDANCE_LIST AL, GROUPS G, STUDENT S, CURSO CU, STUDENT_GROUP SG "
			+ " WHERE CU.ID=T.CURSOID AND ACTIVO=1 AND S.ID=AL.STUDENTID AND  G.ID=AL.GROUPID AND SG.TERMID=AL.TERMID AND SG.GROUPID=AL.GROUPID AND SG.STUDENTID=S.ID AND SG.STUDENTID=AL.STUDENTID AND AL.TERMID=T.ID AND AL.GROUPID=" + groupId +  studentFilterSql + dateFilter + termFilterSql + AppUtils.buildStudentOrder(preferences, groupId, "T.ID, T.NAME COLLATE NOCASE, ", true)  + ", date(AL.DATE) ";    


		PageState pageState = new PageState();
		pageState.pageNumber = 1;

		Cursor curGroups = DatabaseHelper.getInstance(context).query(sql);

		if (curGroups.moveToFirst()) {

			int lastStudent = -1;
			int lastTerm = -1;
			int lastYear_month = -1;

			groupName = curGroups.getString(curGroups.getColumnIndex("GROUPNAME"));
			if (termId > 0) {
				termName = curGroups.getString(curGroups.getColumnIndex("TNAME"));
			} else {
				termName = context.getString(R.string.doc_all_of_course_terms);
			}

			if (isLandscape) {
				currentPage = new Page(pdfDocument, A4.LANDSCAPE);
			} else {
				currentPage = new Page(pdfDocument, A4.PORTRAIT);
			}

			// drawTermHeader draws the heading and returns 82, the y where lines start.
			pageState.yPos = drawTermHeader(pageState.pageNumber);          

			Calendar cal = Calendar.getInstance();
			// Day 1 keeps later month changes from rolling over: on the 31st, setting the month to
			// February would otherwise move the calendar into March.
			cal.set(Calendar.DAY_OF_MONTH, 1);

			NumberParser csparser = new NumberParser();

			do {

				int termId_in = curGroups.getInt(curGroups.getColumnIndex("TID"));

				if (termId_in != lastTerm) {
					drawTextLine(curGroups.getString(curGroups.getColumnIndex("TNAME")), "", titleFont, 20, pageState, -1);
				}

				int studentId = curGroups.getInt(curGroups.getColumnIndex("SID"));

				if (studentId != lastStudent) {
					drawTextLine(AppUtils.formatNameWithVisualization(preferences, curGroups.getString(curGroups.getColumnIndex("SNAME")), curGroups.getString(curGroups.getColumnIndex("SURNAME")), surnameFirst), "", bodyFont, 40, pageState, -1);
					// Resets the month so each student's first month heading is drawn, even when
					// it equals the previous student's last.
					lastYear_month = -1;
				}

				if (showYearAndMonth) {
					int mes = csparser.parse(curGroups.getString(curGroups.getColumnIndex("MES")));                    

					if (mes != lastYear_month) {
						// strftime %m gives 01 to 12, while Calendar months start at 0.
						cal.set(Calendar.MONTH, mes - 1);

						drawTextLine(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + curGroups.getString(curGroups.getColumnIndex("ANO")), "", bodyFont, 70, pageState, -1);                    
					}

					lastYear_month = mes;
				}

				Date curDate = dateUtils.parseDateInternal(curGroups.getString(curGroups.getColumnIndex("FECHA")), true);

				String currentDate = "";
				if ( showDayOfWeek  ) {            
					SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
					currentDate = sdf.format(curDate) + ", ";
				}

				if (shortDateFormat) {
					currentDate += dateUtils.formatShortDate(curDate) + " " + dateUtils.formatTime(curDate);

				} else {
					currentDate += dateUtils.formatLongDate(curDate) + " " + dateUtils.formatTime(curDate);
				}

				// Date lines move further right when month headings sit at 70.
				float offsetX = 70;

				if (showYearAndMonth) {
					offsetX = 100;
				}

				drawTextLine(currentDate, curGroups.getString(curGroups.getColumnIndex("COMENTARIO")), bodyFont, offsetX, pageState, curGroups.getInt(curGroups.getColumnIndex("TYPE")));

				lastStudent = studentId;
				lastTerm = termId_in;
			} while (curGroups.moveToNext()); 

		} else {
			// No records: the heading is drawn on one portrait page with no lines.
			groupName = lookupName("GROUPS", groupId);
			if (termId > 0) {
				termName = lookupName("TERM", termId);
			} else {
				termName = context.getString(R.string.doc_all_of_course_terms);
			}

			currentPage = new Page(pdfDocument, A4.PORTRAIT);

			pageState.yPos = drawTermHeader(pageState.pageNumber);

		}

		curGroups.close();

		return true;
	}
	
	/**
	 * Copies the widths PDFjet gave the measured table's header cells back into columnWidths,
	 * shifted by one because table column 0 holds labels: cell iCol goes to entry iCol - 1, for
	 * iCol up to activities.size() - 1. Any exception ends the copy and keeps the remaining
	 * entries.
	 */
	public final void applyColumnWidths(final Table table) {
		try {
			for (int iCol = 1;iCol < activities.size();iCol++) {
				CellSize curColumn = (CellSize)columnWidths.get(iCol - 1);
				curColumn.width = ((Cell)table.getRow(0).get(iCol)).getWidth();
				columnWidths.set(iCol - 1, curColumn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}     
	/*****************             HELPER METHODS        **********************/
	public final void closeDocument() {

		// Only PDF output has a document to close; PDFjet's close finishes it on the stream from
		// openFile. An exception is printed and not rethrown, so the exports still return true.
		try {
			if (outputMode == 1 && pdfDocument != null) {
				pdfDocument.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns each ActivityDataObject's title in order; exportGradesCsv uses it for the header
	 * record.
	 */
	public final String[] activityTitles(ArrayList row) {

		String[] values = new String[row.size()];

		for (int index = 0;index < row.size();index++) {
			values[index] = ((ActivityDataObject)row.get(index)).title;
		}

		return values;
	}

	/**
	 * Returns each cell's text for a CSV record: gradeText for cells whose column has gradeType 3,
	 * otherwise the raw grade, without rounding or symbol names. Cells with no column, such as the
	 * leading name cell, give grade.
	 */
	public final String[] gradeValues(ArrayList row) {

		String[] values = new String[row.size()];

		for (int index = 0;index < row.size();index++) {

			if (((CellData)row.get(index)).column != null && ((CellData)row.get(index)).column.gradeType == 3) {
				values[index] = ((CellData)row.get(index)).gradeText;
			} else {
				values[index] = ((CellData)row.get(index)).grade;
			}
		}

		return values;
	}

	/**
	 * Draws the page furniture for the diary export: generation date and time at the top, the logo
	 * at 20,40, groupName in 16-point Times Bold at 62,53 and pageNumber near the bottom. Returns
	 * 82, the y where content may start, just below the 24-high heading box that ends at 77.
	 */
	@SneakyThrows
	public final float drawPageHeader(int pageNumber) throws IOException {

		//Draw date of generation
		DateUtils dateUtils = new DateUtils();

		TextBox generator = new TextBox(bodyFont, dateUtils.formatShortDate(new Date()) + ", " + dateUtils.getCurrentTime(), currentPage.getWidth() - 20, 24);
		generator.setNoBorders();
		generator.setPosition(0, 40);
		generator.setTextAlignment(2097152);
		generator.drawOn(currentPage);

		//Draw logo
		Image pdfImage = loadLogoImage();
		pdfImage.setPosition(20, 40);
		pdfImage.drawOn(currentPage);

		//Draw the grouptitle/main heading
		Font fontBold16 = new Font(pdfDocument, CoreFont.TIMES_BOLD);
		fontBold16.setSize(16);
		TextBox headerGeneratorBold = new TextBox(fontBold16, groupName + "", 400, 24);
		headerGeneratorBold.setNoBorders();

		headerGeneratorBold.setPosition(62, 53);
		headerGeneratorBold.setVerticalAlignment(0);
		headerGeneratorBold.drawOn(currentPage);   

		TextBox generator2 = new TextBox(bodyFont, pageNumber + "", currentPage.getWidth() - 20, 24);
		generator2.setNoBorders();
		// Footer y is 50 above the page bottom less half the body font height: on an 842-high
		// portrait page with a 10-high font, 842 - 50 - 5 = 787.
		generator2.setPosition(0, currentPage.getHeight() - 50 - bodyFont.getHeight() / 2);
		generator2.setTextAlignment(1048576);
		generator2.drawOn(currentPage);

		return 82;
	}

	/**
	 * As drawPageHeader, but the heading reads group, dash, term; the attendance list uses it,
	 * also when drawTextLine starts a new page.
	 */
	@SneakyThrows
	public final float drawTermHeader(int pageNumber) throws IOException {

		//Draw date of generation
		DateUtils dateUtils = new DateUtils();

		TextBox generator = new TextBox(bodyFont, dateUtils.formatShortDate(new Date()) + ", " + dateUtils.getCurrentTime(), currentPage.getWidth() - 20, 24);

		generator.setNoBorders();
		generator.setPosition(0, 40);
		generator.setTextAlignment(2097152);
		generator.drawOn(currentPage);

		//Draw logo
		Image pdfImage = loadLogoImage();
		pdfImage.setPosition(20, 40);
		pdfImage.drawOn(currentPage);

		//Draw the grouptitle/main heading
		Font  fontBold16 = new Font(pdfDocument, CoreFont.TIMES_BOLD);
		fontBold16.setSize(16);

		TextBox headerGeneratorBold = new TextBox(fontBold16, groupName + " - " + termName, 400, 24);
		headerGeneratorBold.setNoBorders();

		headerGeneratorBold.setPosition(62, 53);
		headerGeneratorBold.setVerticalAlignment(0);

		headerGeneratorBold.drawOn(currentPage);   

		TextBox generator2 = new TextBox(bodyFont, pageNumber + "", currentPage.getWidth() - 20, 24);
		generator2.setNoBorders();

		generator2.setPosition(0, currentPage.getHeight() - 50 - bodyFont.getHeight() / 2);
		generator2.setTextAlignment(1048576);
		generator2.drawOn(currentPage);

		return 82;
	}

	/**
	 * Draws one list line at offsetX and pageState.yPos, then moves yPos down. With an
	 * attendanceType other than -1, a 20 by 20 icon follows the text 5 units after it, then the
	 * type's description in parentheses, then the comment 7.5 units further when it has text.
	 */
	@SneakyThrows
	public final void drawTextLine(String text, String comment, Font font, float offsetX, PageState pageState, int attendanceType) throws IOException {

		// Lowest y at which a line may start: page height less the 100-unit bottom margin, 5 more
		// and the font's height.
		float pageSize = currentPage.getHeight() - 100 - 5 - font.getHeight();
		TextBox tgl;
		tgl = new TextBox(font);

		tgl.setPosition(offsetX, pageState.yPos);
		tgl.setNoBorders();

		tgl.setText(text);
		tgl.drawOn(currentPage);

		if (attendanceType != -1) {

			IconBuilder attendanceIcon = AppUtils.getAttendanceIcon(context, attendanceType);
			Image pdfImage = new Image(pdfDocument, bitmapToPngStream(attendanceIcon.toBitmap(), 20, 20), 1);

			float x = offsetX + (font.stringWidth(text) + 5);
			// Centres the 20-high icon on the text: it is lifted by half the gap between 20 and
			// the body height, so with a 10-high body it sits 5 above the line's y.
			pdfImage.setPosition(x, pageState.yPos - Math.abs(20 - font.getBodyHeight()) / 2);
			pdfImage.drawOn(currentPage);

			x += pdfImage.getWidth() + 5;


			tgl = new TextBox(font);
			tgl.setPosition(x, pageState.yPos);
			tgl.setNoBorders();

			String attendanceDescription = "(" + AppUtils.getAttendanceIconDesc(context, attendanceType) + ") ";
			tgl.setText(attendanceDescription);
			tgl.drawOn(currentPage);

			if (!StringUtils2.isEmpty(comment)) {
				tgl = new TextBox(font);
				tgl.setPosition((float)(x + (font.stringWidth(attendanceDescription) + 7.5)), pageState.yPos);
				tgl.setNoBorders();

				tgl.setText(comment);
				tgl.drawOn(currentPage);
			}
		}

		//Position for the next row on the next text line
		pageState.yPos = (float) (pageState.yPos + font.getBodyHeight() * 1.5);

		// Lines advance by 1.5 body heights, 15 for a 10-high body. The check runs after drawing,
		// so the line that crosses the limit stays on this page, and the next starts on a new
		// portrait page under a term heading.
		if (pageState.yPos > pageSize) {
			//A new page?
			pageState.pageNumber++;
			currentPage = new Page(pdfDocument, A4.PORTRAIT);
			pageState.yPos = drawTermHeader(pageState.pageNumber);
		}
	}

	/**
	 * Draws the activity titles of the table drawn at x, y upright, each reading upward from the
	 * bottom of its header cell: the header row is as high as the longest title is wide, or a
	 * title too long for the page is shortened to the header row's height.
	 */
	public final void drawUprightTitles(Page page, Table table, int start_col, float x, float y) throws Exception {
		List header = table.getRow(0);
		for (int col = 0; col < header.size(); col++) {
			Cell cell = (Cell)header.get(col);
			// Column 0 is the label column, whose corner cell has no title; x still advances past
			// it.
			if (col > 0) {
				String title = ((ActivityDataObject)activities.get(start_col + col - 1)).title;
				// Drops one character at a time until the title fits the cell's height less 4, 2
				// units at each end.
				while (titleFont.stringWidth(title) > cell.getHeight() - 4) {
					title = title.substring(0, title.length() - 1);
				}
				// Turned 90 degrees, the text reads upward; its baseline sits half the cell width
				// plus half the ascent from the cell's left edge, so the glyphs centre in the
				// column, and it starts 2 above the cell's bottom.
				new TextLine(titleFont, title).setTextDirection(90)
					.setLocation(x + (cell.getWidth() + titleFont.getAscent()) / 2, y + cell.getHeight() - 2).drawOn(page);
			}
			x += cell.getWidth();
		}
	}

	/**
	 * Table builder for rubrics: passes false for exportColors, comments2 and exportIcons to
	 * buildTable, so descriptions are plain text without colours and no generation timestamp is
	 * drawn.
	 */
	public final Table buildRubricTable(Page page, int start_row, int end_row, int start_col, int end_col,  int pageNum, int totPages, boolean centered, boolean rightAligned, boolean drawToPage, boolean wrapText) throws Exception {

		boolean isRubric    = false;
		boolean shaded      = false;
		boolean exportIcons = false;

		Table table = buildTable(page, start_row, end_row, start_col, end_col, pageNum, totPages, isRubric, centered, rightAligned, drawToPage, wrapText, shaded, exportIcons);

		return table;

	}

	/**
	 * Builds one page of the grade table, and draws it when drawToPage is set. Rows run start_row
	 * to end_row and columns start_col to end_col inclusive, the first of each being the header
	 * row and label column, so data row r and column c read students, cellGrid and activities at r
	 * - 1 and c - 1. Labels carry the absolute row number. It sets tableTop to 82 and returns the
	 * table for measuring.
	 */
	public final Table buildGradeTable(Page page, int start_row, int end_row, int start_col, int end_col,
		int pageNum, int totPages, boolean exportColors, boolean centered, boolean rightAligned, boolean drawToPage, boolean wrapText, boolean comments2
	) throws Exception {

		if (studentColumnWidth == 0f) {
			studentColumnWidth = measureNumberedNameWidth(titleFont);
		}

		if (activityColumnWidth == 0f) {
			activityColumnWidth = measureActivityColumnWidth(titleFont);
		}

		DateUtils dateUtils = new DateUtils();

		// Timestamp, logo and heading are built on every call but drawn only when drawToPage is
		// set, so the measuring pass leaves the page blank.
		TextBox generator = new TextBox(bodyFont, dateUtils.formatShortDate(new Date()) + ", " + dateUtils.getCurrentTime(), currentPage.getWidth() - 20, 24);

		generator.setNoBorders();
		generator.setPosition(0, 40);
		generator.setTextAlignment(2097152);
		if (drawToPage) {
			generator.drawOn(page);
		}

		//Draw logo
		Image pdfImage = loadLogoImage();        
		if (drawToPage) {
			pdfImage.setPosition(20, 40);
			pdfImage.drawOn(page);
		}

		//Draw the grouptitle/main heading
		InputStream openSansRegular2 = context.getAssets().open("fonts/OpenSans-Regular.ttf.stream");
		Font ttf2 = new Font(pdfDocument, openSansRegular2, true);
		ttf2.setSize(16);

		TextBox headerGeneratorBold = new TextBox(ttf2, groupName + " - " + termName + "", 400, 24);
		headerGeneratorBold.setNoBorders();
		headerGeneratorBold.setPosition(62, 53);
		headerGeneratorBold.setVerticalAlignment(0);
		if (drawToPage) {
			headerGeneratorBold.drawOn(page);
		}    

		float currentHeight = 82;
		// The table starts below the 82-unit header; computeMaxRows counts its rows from tableTop.
		tableTop = currentHeight;

		Table table = new Table();        
		List rows = new ArrayList();  
		List row;        
		for (int r = start_row;r <= end_row;r++) {

			row = new ArrayList();

			for (int c = start_col;c <= end_col;c++) {                
				Cell cell;

				//Timeline header row
				if (r == start_row || c == start_col) {                 
					cell = new Cell(titleFont);
				} else {
					cell = new Cell(bodyFont);
				}

				cell.setUnderline(false);
				cell.setWidth(45);

				if (r == start_row && c == start_col) {
					cell.setText("");
					cell.setWidth(studentColumnWidth);
					cell.setNoBorders();                    
				} else if (r == start_row) {
					cell.setTextAlignment(1048576);

					// Bottom padding makes the header cell as tall as activityColumnWidth so
					// upright titles fit: with 60 and a 14-high cell, the padding is 60 - 14 + 2 =
					// 48, and never below 2. The cell has no text; drawUprightTitles writes over
					// it.
					cell.setBottomPadding(Math.max(2f, activityColumnWidth - cell.getHeight() + 2f));
					cell.setBorder(65536, false);
					cell.setBorder(524288, true);
					cell.setBorder(262144, false); 
				} else {
					if (c == start_col) {
						cell.setWidth(studentColumnWidth);
						// r is the row's absolute index, so later row blocks keep counting: row 26
						// shows "26. " and students.get(25).
						cell.setText(r + ". " + AppUtils.formatNameWithVisualization(preferences, ((ColumnInfo)students.get(r - 1)).name, ((ColumnInfo)students.get(r - 1)).surname.trim(), surnameFirst));                      

					} else {
						// Rounded to the activity's decimals and rounding type before it is shown
						// or mapped to a symbol.
						String cell_grade = AppUtils.roundNumber(((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).grade, ((ActivityDataObject)activities.get(c - 1)).decimals, ((ActivityDataObject)activities.get(c - 1)).roundType);

						// gradeType 4 shows an icon named by gradeText, one font height square, in
						// the icon colour with exportColors and black without. A left padding of
						// (50 - icon width) / 2 - 5, 15 for a 10-wide icon, moves it toward the
						// middle; an empty gradeText leaves the cell blank.
						if (((ActivityDataObject)activities.get(c - 1)).gradeType == 4) {

							int icon_width = (int)(cell.getFont().getHeight());
							if (!StringUtils2.isEmpty(((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).gradeText)) {
								IconBuilder iconBuilder = new IconBuilder(context).icon(((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).gradeText)
									.color(exportColors ? ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).iconColor : Color.BLACK).size(icon_width);

								Bitmap bitmap = AppUtils.getBitmapFromDrawable(iconBuilder);

								Image pdfImage_cell = new Image(pdfDocument, bitmapToPngStream(bitmap, (int)icon_width, (int)icon_width), 1);

								cell.setImage(pdfImage_cell);

								float extraspace = (50 - pdfImage_cell.getWidth()) / 2 - 5;
								cell.setLeftPadding(extraspace);
							}

						} else {


							// Shown text is gradeText for gradeType 3, the rounded grade when
							// there is no symbol scale, or else the symbol name for the rounded
							// grade; with comments2, notes are appended when non-empty.
							if (((ActivityDataObject)activities.get(c - 1)).gradeType == 3) {
								String notes = ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).gradeText;
								if (comments2) {
									notes = ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).notes.isEmpty() == true ? notes : notes +  ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).notes;
								}
								cell.setText(notes);
							}else if (((ActivityDataObject)activities.get(c - 1)).symbolGradeId == 0) {
								String notes = cell_grade;
								if (comments2) {
									notes = ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).notes.isEmpty() == true ? notes : notes +  ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).notes;
								}
								cell.setText(notes);

							} else {

								String grade = AppUtils.getSymbolGradeName(context, cell_grade, ((ActivityDataObject)activities.get(c - 1)).symbolGradeId, ((ActivityDataObject)activities.get(c - 1)).max); 
								if (comments2) {
									grade = ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).notes.isEmpty() == true ? grade : grade +  ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).notes;
								}
								cell.setText(grade);                                
							}

							if (((ActivityDataObject)activities.get(c - 1)).gradeType == 999) {//Exception for  average
								cell.setText(((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).grade); 
							}

							if (exportColors) {
								int textColor = AppUtils.getColorForGrade(context, ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).grade, ((ActivityDataObject)activities.get(c - 1)).colorGradeId, ((ActivityDataObject)activities.get(c - 1)).tipoValorColor, ((ActivityDataObject)activities.get(c - 1)).max);
								// Text is reset to black and coloured only when getColorForGrade
								// returns a non-zero colour; the background takes the cell's own
								// colour unless it is 0 or black.
								cell.setFgColor(Color.BLACK);
								if (textColor != 0) {
									cell.setFgColor(textColor); 
								}   
							}    

						}

						if (exportColors && (((CellData) ((ArrayList) cellGrid.get(r - 1)).get(c - 1)).color != 0 && ((CellData) ((ArrayList) cellGrid.get(r - 1)).get(c - 1)).color != Color.BLACK)) {
							cell.setBgColor((((CellData) ((ArrayList) cellGrid.get(r - 1)).get(c - 1)).color));
						}

						cell.setTextAlignment(1048576);

					}
				}

				row.add(cell);
			}

			rows.add(row);

		}

		// The header row is declared as such, so PDFjet draws the first student row under it
		// without checking the room for a second header-high row.
		table.setData(rows, Table.DATA_HAS_1_HEADER_ROWS);
		// 0.2 is the border width that the row-count fallbacks add per row.
		table.setCellBordersWidth(0.2f);
		table.setPosition(20, currentHeight);

		int col = 0;
		// Block column i, from start_col to end_col - 1, sets table column col + 1 from
		// columnWidths.get(i), column 0 holding labels; an index that fails is printed and skipped
		// without advancing col.
		for (int i = start_col;i < end_col;i++) {

			try {               
				table.setColumnWidth(col + 1, ((CellSize)columnWidths.get(i)).width);
				col++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}   

		// Right-aligning numbers wins over centring, and centring covers every column but the
		// labels.
		if (rightAligned) {
			table.rightAlignNumbers();
		} else if (centered) {
			for (int column = 1; column < table.getRow(0).size(); column++) {
				table.setTextAlignInColumn(column, Align.CENTER);
			}
		}

		// Titles are drawn after the table so they land over its header cells.
		if (drawToPage) {
			table.drawOn(page);
			drawUprightTitles(page, table, start_col, 20, currentHeight);
		}
		// Footer shows pageNum/totPages; the measuring pass builds it with 0/0 but never draws it.
		TextBox generator2 = new TextBox(bodyFont, pageNum + "/" + totPages, currentPage.getWidth() - 20, 24);

		generator2.setNoBorders();
		generator2.setPosition(0, currentPage.getHeight() - 50 - bodyFont.getHeight() / 2);
		generator2.setTextAlignment(1048576);
		if (drawToPage) {
			generator2.drawOn(page);
		}

		return table;
	}

	/**
	 * General table builder for attendance, rubric and timetable pages, laid out as
	 * buildGradeTable: inclusive bounds, header row and label column first, r - 1 and c - 1 into
	 * the lists. Labels are the plain name, centred, in a column sized by measureStudentNameWidth.
	 * The timestamp is drawn only with comments2. With exportIcons, a cell's grade is parsed as an
	 * attendance type and shown as its icon, otherwise it is shown as text.
	 */
	public final Table buildTable(Page page, int start_row, int end_row, int start_col, int end_col,
		int pageNum, int totPages, boolean exportColors, boolean centered, boolean rightAligned, boolean drawToPage, boolean wrapText, boolean comments2, boolean exportIcons
	) throws Exception {

		if (studentColumnWidth == 0f) {
			studentColumnWidth = measureStudentNameWidth(titleFont);
		}

		if (activityColumnWidth == 0f) {
			activityColumnWidth = measureActivityColumnWidth(titleFont);
		}

		DateUtils dateUtils = new DateUtils();

		if (comments2) {
			TextBox generator = new TextBox(bodyFont, dateUtils.formatShortDate(new Date()) + ", " + dateUtils.getCurrentTime(), currentPage.getWidth() - 20, 24);

			generator.setNoBorders();
			generator.setPosition(0, 40);
			generator.setTextAlignment(2097152);
			if (drawToPage) {
				generator.drawOn(page);
			}
		}

		//Draw the logo if exists
		String logoPath = PreferencesStore.getInstance(context).getString("export_pdf_logo_path", null);
		// Same logo choice as loadLogoImage.
		Image pdfImage = new Image(pdfDocument, resourceToPngStream(R.drawable.ic_student, 32, 32), 1);
		if (logoPath != null) {
			File file = new File(logoPath);
			if (file.exists()) {
				try {
					pdfImage =  new Image(pdfDocument, fileToPngStream(file.getAbsolutePath(), 32, 32), 1);
				} catch (Exception e) {
					e.printStackTrace();
					pdfImage = new Image(pdfDocument, fileToPngStream(file.getAbsolutePath(), 32, 32), 0);
				}
			}

		}
		pdfImage.setPosition(20, 40);
		if (drawToPage) {
			pdfImage.drawOn(page);
		}

		//Draw the grouptitle/main heading
		InputStream openSansRegular2 = context.getAssets().open("fonts/OpenSans-Regular.ttf.stream");
		Font ttf2 = null;
		// Running out of memory while reading the heading font shows a toast and leaves ttf2 null.
		try {
			ttf2 = new Font(pdfDocument, openSansRegular2, true);
		} catch (OutOfMemoryError e) {
			AppUtils.showToastResId(context, R.string.report_out_of_memory);
			e.printStackTrace();
		}
		if (ttf2 != null) {
			ttf2.setSize(16);
		}


		TextBox headerGeneratorBold = new TextBox(ttf2, groupName + "", 400, 24);
		headerGeneratorBold.setNoBorders();
		headerGeneratorBold.setPosition(62, 53);
		headerGeneratorBold.setVerticalAlignment(0);
		if (drawToPage) {
			headerGeneratorBold.drawOn(page);
		} 

		tableTop = 82;

		Table table = new Table();

		List rows = new ArrayList();        
		List row;        


		NumberParser csparser = new NumberParser();

		for (int r = start_row;r <= end_row;r++) {

			row = new ArrayList();

			for (int c = start_col;c <= end_col;c++) {                
				Cell cell;

				//Timeline header row
				if (r == start_row || c == start_col) {                 
					cell = new Cell(titleFont);
				} else {
					cell = new Cell(bodyFont);
				}

				cell.setUnderline(false);
				cell.setWidth(45);

				if (r == start_row && c == start_col) {
					cell.setText("");
					cell.setWidth(studentColumnWidth);
					cell.setNoBorders();                    
				} else if (r == start_row) {

					cell.setTextAlignment(1048576);

					cell.setBottomPadding(Math.max(2f, activityColumnWidth - cell.getHeight() + 2f));
					cell.setBorder(65536, false);
					cell.setBorder(524288, true);
					cell.setBorder(262144, false); 
				} else {
					if (c == start_col) {
						cell.setWidth(studentColumnWidth);
						cell.setText(((ColumnInfo)students.get(r - 1)).name);
						cell.setVerTextAlignment(1048576);
						cell.setTextAlignment(1048576);
					} else {
						String cell_grade = ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).grade;

						// A date with no mark in the row (no grade) stays empty.
						if (exportIcons && cell_grade != null) {
							IconBuilder cellIcon = AppUtils.getAttendanceIcon(context, csparser.parse(cell_grade));
							Image pdfImage_cell = new Image(pdfDocument, bitmapToPngStream(cellIcon.toBitmap(), 20, 20), 1);
							cell.setImage(pdfImage_cell);
							// Centres the 20-wide icon: in a 45-wide cell the left padding is (45
							// - 20) / 2 = 12.5, and never below 0.
							float extraspace = (cell.getWidth() - pdfImage_cell.getWidth()) / 2;
							if (extraspace < 0) {
								extraspace = 0;
							} 
							cell.setLeftPadding(extraspace);
						} else {
							cell.setText(cell_grade);
							cell.setTextAlignment(1048576);
						}                        

						// With exportColors, a cell's colour becomes its background unless it is 0
						// or black; timetable cells carry their entry colour here.
						if (exportColors && (((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).color != 0 && ((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).color != Color.BLACK)) {
							cell.setBgColor((((CellData)((ArrayList)cellGrid.get(r - 1)).get(c - 1)).color));
						}

					}
				}

				row.add(cell);
			}

			rows.add(row);

		}

		table.setData(rows, Table.DATA_HAS_1_HEADER_ROWS);
		table.setCellBordersWidth(0.2f);
		table.setPosition(20, tableTop);

		int col = 0;
		for (int i = start_col;i < end_col;i++) {

			try {
				Logger.debug("COLUMN WIDTH=" + ((CellSize)columnWidths.get(i)).width);
				table.setColumnWidth(col + 1, ((CellSize)columnWidths.get(i)).width);
				col++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}  


		if (rightAligned) {
			table.rightAlignNumbers();
		} else if (centered) {
			for (int column = 1; column < table.getRow(0).size(); column++) {
				table.setTextAlignInColumn(column, Align.CENTER);
			}
		}

		if (drawToPage) {
			// Wrapping splits long cell texts over several lines to fit the column widths just
			// before drawing; the measuring pass does not wrap.
			table.wrapAroundCellText();
			table.drawOn(page);
			drawUprightTitles(page, table, start_col, 20, tableTop);
		}
		TextBox generator2 = new TextBox(bodyFont, pageNum + "/" + totPages, currentPage.getWidth() - 20, 24);

		generator2.setNoBorders();
		generator2.setPosition(0, currentPage.getHeight() - 50 - bodyFont.getHeight() / 2);
		generator2.setTextAlignment(1048576);
		if (drawToPage) {
			generator2.drawOn(page);
		}

		return table;
	}

	/**
	 * Writes diary entries between dateBegin and dateEnd for a group, or for one student when
	 * studentId is above 0, sorted by date then id, descending when blnDesc is set. Each entry is
	 * its date in the title font, then its text, converted from HTML to plain text, in a box as
	 * wide as the page less 40. A new page starts when an entry would end below 100 above the
	 * bottom; an entry too tall for a page is split by source lines over two pages.
	 */
	@SneakyThrows
	public boolean exportDiaryPdf(String filePath, String filename, String dateBegin, String dateEnd, long groupId, long studentId, boolean landscape, boolean blnDesc) throws IOException {
		// .pdf is appended only when the name lacks it; if the file cannot be opened, false is
		// returned.
		if (!openFile(filePath, AppUtils.appendIfMissing(filename, ".pdf"), 1)) {
			return false;
		}

		loadFonts();
		titleFont.setSize(16);
		bodyFont.setSize(8);

		int page = 1;

		String sql;
		String desc = "";
		if (blnDesc) {
			desc = " DESC";
		} else {
			desc = " ASC";
		}

		Cursor curGroups;

		// The heading shows the student's full name for one student and the group's name
		// otherwise.
		if (studentId > 0) {
			sql = "SELECT * FROM DIARY_STUDENTS WHERE date(FECHA) BETWEEN date('" + dateBegin + "') AND date ('" + dateEnd + "') AND GROUPID=" + groupId + " AND STUDENTID=" + studentId + " ORDER BY date(FECHA) " + desc + ", ID " + desc;
			curGroups = DatabaseHelper.getInstance(context).query(sql);
			groupName = new SchoolSpinnerHelper().getStudentFullName(context, studentId);
		} else {
			sql = "SELECT * FROM DIARY WHERE date(FECHA) BETWEEN date('" + dateBegin + "') AND date ('" + dateEnd + "') AND GROUPID=" + groupId + " ORDER BY date(FECHA) " + desc + ", ID " + desc;
			curGroups = DatabaseHelper.getInstance(context).query(sql);
			groupName = lookupName("GROUPS", (int)groupId);
		}


		if (landscape) {
			currentPage = new Page(pdfDocument, A4.LANDSCAPE);
		} else {
			currentPage = new Page(pdfDocument, A4.PORTRAIT);
		}

		float YYY = drawPageHeader(page);

		if (curGroups.moveToFirst()) {

			do {

				DateUtils dateUtils = new DateUtils();

				String FechaAnterior = dateUtils.formatShortDate(dateUtils.parseDateTime(curGroups.getString(curGroups.getColumnIndex("FECHA")))) ;

				TextBox mt = new TextBox(titleFont);
				mt.setText(FechaAnterior);
				mt.setNoBorders();

				double textSize  = titleFont.getHeight() * 1.2;

				String texto_es = curGroups.getString(curGroups.getColumnIndex("TEXTO")).trim();

				TextBox generator = new TextBox(bodyFont);
				generator.setText(HtmlCompat.fromHtml(texto_es, 0).toString());
				generator.setNoBorders();           

				float ancho = currentPage.getWidth() - 20 - 20;
				generator.setWidth(ancho);
				// Estimated line count: the entry's source lines, plus for each source line the
				// whole number of box widths it spans in the body font. Two source lines, one 1.5
				// widths long, give 2 + 1 = 3 lines.
				String[] caracteres = texto_es.split("\n");
				int numLineas = 0;

				if (caracteres.length > 0) {
					numLineas = caracteres.length;
				} else {
					numLineas = 1;
				}

				for (int index = 0; index < caracteres.length; index++) {                    
					numLineas += (int) (bodyFont.stringWidth(caracteres[index]) / ancho);
				}

				// Each line counts as body height plus the box's spacing plus the font's descent,
				// with 10% added.
				double alturaTexto = numLineas * (bodyFont.getBodyHeight() + generator.getSpacing() +  bodyFont.getDescent()) * 1.1;

				Logger.info("ExportHelper TEXTO=" + texto_es);
				Logger.debug("ExportHelper num_lineas=" + numLineas + "  altura=" + alturaTexto + " mPage.getHeight()=" + currentPage.getHeight()); 

				String texto2 = "";
				String texto1;

				generator.setHeight(alturaTexto);

				int contador = 0;                
				boolean divide_textbox = false;
				// While the estimate is above the page height less 100, it is computed again
				// without descent and the 10%, and the line count is lowered by a step that grows
				// by one each pass; the final count is how many source lines go on the first page.
				while (alturaTexto > currentPage.getHeight() - 100) {
					divide_textbox = true;
					contador ++;
					alturaTexto = numLineas * (bodyFont.getBodyHeight() + generator.getSpacing());
					numLineas -= contador;
				}

				Logger.debug("ExportHelper divide_textbox=" + divide_textbox + " num_lineas=" + numLineas + " num_lineas_menos=" + contador); 


				if (divide_textbox) {
					texto1 = "";
					// The first part takes that many source lines of the raw text.
					for (int index = 0; index < numLineas && index < caracteres.length; index++) {
						texto1 += caracteres[index] + "\n";
					}
					generator.setText(texto1);
					Logger.debug("ExportHelper primer texto=" + texto1);
				}
				double h2 = generator.getHeight();

				// Starts a new page with a heading when the date title and the box would end below
				// 100 above the page bottom.
				if (YYY >= currentPage.getHeight()  - 100 - textSize - h2) {
					// Add a new page if we've come to the end of the current one
					page = page + 1;

					if (landscape) {
						currentPage = new Page(pdfDocument, A4.LANDSCAPE);    
					} else {
						currentPage = new Page(pdfDocument, A4.PORTRAIT);            
					}
					YYY = drawPageHeader(page);
				}	    	    

				mt.setPosition(20, YYY);


				YYY += textSize;      
				generator.setPosition(20, YYY);
				YYY += generator.getHeight();

				mt.drawOn(currentPage);
				generator.drawOn(currentPage);

				// 5 units between entries.
				YYY += 5;

				// The rest of a split entry always goes on a new page, under the same date title.
				if (divide_textbox) {
					for (int index = numLineas; index <  caracteres.length; index++) {
						texto2 += caracteres[index] + "\n";
					}

					Logger.debug("ExportHelper segundo texto=" + texto2);

					page = page + 1;                  

					if (landscape) {
						currentPage = new Page(pdfDocument, A4.LANDSCAPE);    
					} else {
						currentPage = new Page(pdfDocument, A4.PORTRAIT);            
					}  
					generator.setText(texto2);

					YYY = drawPageHeader(page);
					mt.setPosition(20, YYY);
					YYY += textSize;
					generator.setPosition(20, YYY);
					YYY += generator.getHeight();
					mt.drawOn(currentPage);
					generator.drawOn(currentPage);
					YYY += 5;

				}


			} while (curGroups.moveToNext());    

		}

		curGroups.close();

		closeDocument();

		return true;
	}



	/**
	 * Diary for the whole group: a studentId of 0 selects the group query.
	 */
	public boolean exportDiaryAllStudents(String sdcardPath, String filename, String dateBegin, String dateEnd, long groupId, boolean landscape, boolean blnDesc) throws IOException { 
		return this.exportDiaryPdf(sdcardPath, filename, dateBegin, dateEnd, groupId, 0L, landscape, blnDesc);
	}

	/**
	 * Opens the PDF, sets the title font to 12 and the body font to grade_size, then writes the
	 * attendance grid or the indented list. Returns false if the file cannot be opened or the
	 * writer returns false.
	 */
	public boolean exportAttendancePdf(String sdcardPath, String filename, ArrayList student_filter, int groupId, int termId, Date dateBegin, Date dateEnd, boolean shortDateFormat, boolean showDayOfWeek, boolean showYearAndMonth, boolean showGrid, boolean isLandscape, boolean centerValues, boolean alignRightValues, boolean wrapStudents, float grade_size) throws Exception {

		if (!openFile(sdcardPath, filename, 1)) {
			return false;
		}

		loadFonts();
		titleFont.setSize(12);
		bodyFont.setSize(grade_size);

		boolean exportdataOk = true;

		if (showGrid) { 
			exportdataOk = writeAttendanceGridPdf(termId, groupId, student_filter, dateBegin, dateEnd, shortDateFormat, showDayOfWeek, isLandscape, centerValues, alignRightValues, wrapStudents, grade_size);
		} else {
			exportdataOk = writeAttendanceListPdf(termId, groupId, student_filter, dateBegin, dateEnd, shortDateFormat, showDayOfWeek, showYearAndMonth, isLandscape);
		}

		if (!exportdataOk) {
			return false;
		}

		closeDocument();

		return true;
	}
	/**
	 * Writes the attendance grid as CSV: a header record of the student label and each date
	 * heading, then per student the name and, per date, an empty field without a mark or the
	 * description of its attendance type. Dates use the long format without weekday; the file uses
	 * the platform's default charset.
	 */
	@SneakyThrows
	public boolean exportAttendanceCsv(String sdcardPath, String filename, ArrayList student_filter, int groupId, int termId, Date dateBegin, Date dateEnd, char separatorChar) throws FileNotFoundException {

		if (!new FileStorageHelper().isWritableFolder(sdcardPath)) {
			new FileStorageHelper().handleWriteError((Activity)context, null, sdcardPath);
			return false;
		}  

		if (!loadAttendanceGrid(termId, groupId, student_filter, dateBegin, dateEnd, false, false)) {
			return false;
		}

		String file = sdcardPath + File.separator + filename;
		CsvWriter opencsv = new CsvWriter(file, separatorChar, Charset.defaultCharset());

		//Prepare first row
		opencsv.write(context.getString(R.string.activity_label_mStudent));

		for (ActivityDataObject activityData:(ArrayList<ActivityDataObject>)activities) {
			// Removes the newline between date and time in each heading; the space that followed
			// it stays.
			opencsv.write(activityData.title.replaceAll("\n", ""));
		}

		opencsv.endRecord();

		int StudentIndex = 0;

		NumberParser csparser = new NumberParser();

		for (ColumnInfo studentData:(ArrayList<ColumnInfo>)students) {

			ArrayList rowData = (ArrayList)cellGrid.get(StudentIndex);

			opencsv.write(studentData.name);

			for (CellData cellData:(ArrayList<CellData>)rowData) {

				opencsv.write(cellData.grade == null ? "" : AppUtils.getAttendanceIconDesc(context, csparser.parse(cellData.grade)));

			}
			opencsv.endRecord();

			StudentIndex++;
		}    

		opencsv.close();

		return true;

	}

	/**
	 * Writes the grade grid as CSV: the student label and every column title, then per student the
	 * formatted name and each cell's value from gradeValues. It loads first, so with no data it
	 * returns false before the folder is checked.
	 */
	@SneakyThrows
	public boolean exportGradesCsv(String sdcardPath, String filename, char separatorChar, boolean showHiddenGrades, ArrayList student_filter, ArrayList activity_filter, int groupId, int termId, int tabId, boolean showNotes, boolean showPartialAverage) throws FileNotFoundException { 

		if (!loadGradeGrid(termId, groupId, tabId, showHiddenGrades, student_filter, activity_filter, showNotes, showPartialAverage)) {
			return false;
		}        

		if (!new FileStorageHelper().isWritableFolder(sdcardPath)) {
			new FileStorageHelper().handleWriteError((Activity)context, null, sdcardPath);
			return false;
		}
		String file = sdcardPath + File.separator + filename;
		CsvWriter opencsv = new CsvWriter(file, separatorChar, Charset.defaultCharset());

		for (int i = 0;i <= students.size();i++) {
			String[] curRow;
			if (i == 0) {
				ActivityDataObject activityData = new ActivityDataObject();
				activityData.title = context.getString(R.string.activity_label_mStudent);
				// The label column is inserted at the front of the shared activities list, and a
				// name cell at the front of each row, so afterwards those lists have one extra
				// leading element.
				activities.add(0, activityData);
				curRow = activityTitles(activities);
			} else {
				ArrayList rowData = (ArrayList)cellGrid.get(i - 1);
				CellData cellData = new CellData(context);
				cellData.grade = AppUtils.formatNameWithVisualization(preferences, ((ColumnInfo)students.get(i - 1)).name, ((ColumnInfo)students.get(i - 1)).surname.trim(), surnameFirst);
				rowData.add(0, cellData);
				curRow = gradeValues(rowData);
			}

			opencsv.writeRecord(curRow);
		}    
		opencsv.close();

		return true;
	}

	/**
	 * Writes the grade grid as PDF pages, paged as writeAttendanceGridPdf does but with
	 * buildGradeTable and computeMaxRows. Running out of memory while drawing is logged and shown
	 * as an alert, keeping the pages drawn so far; the finally block closes the document either
	 * way, and the method returns true.
	 */
	public boolean exportGradesPdf(String filePath, String filename, boolean showHiddenGrades, ArrayList student_filter, ArrayList activity_filter, int groupId, int termId, int tabId, boolean isLandscape, boolean exportColors, boolean centerValues, boolean alignRightValues, boolean wrapStudents, float grade_size, boolean showNotes, boolean showPartialAverage) throws Exception {

		if (!openFile(filePath, filename, 1)) {
			return false;
		}

		if (!loadGradeGrid(termId, groupId, tabId, showHiddenGrades, student_filter, activity_filter, showNotes, showPartialAverage)) {
			return false;
		}

		loadFonts();
		titleFont.setSize(grade_size);
		bodyFont.setSize(grade_size);

		if (isLandscape) {
			currentPage = new Page(pdfDocument, A4.LANDSCAPE);
		} else {
			currentPage = new Page(pdfDocument, A4.PORTRAIT);
		}

		Table table = buildGradeTable(currentPage, 0, students.size(), 0, activities.size(), 0, 0, exportColors, centerValues, alignRightValues, false, wrapStudents, showNotes);
		applyColumnWidths(table);

		//Split into multiple pages?
		int MAX_COLUMNS;
		int MAX_STUDENTS;

		if (isLandscape) {
			MAX_COLUMNS = computeMaxColumns(A4.LANDSCAPE);
			MAX_STUDENTS = computeMaxRows(table, A4.LANDSCAPE);
		} else {
			MAX_COLUMNS = computeMaxColumns(A4.PORTRAIT);
			MAX_STUDENTS = computeMaxRows(table, A4.PORTRAIT);
		}

		if (MAX_COLUMNS > activities.size()) {
			MAX_COLUMNS = activities.size();
		}

		if (MAX_STUDENTS > students.size()) {
			MAX_STUDENTS = students.size();
		}

		int totPages_columns = (int) Math.ceil(((double)activities.size() / (double)MAX_COLUMNS));
		int totPages_students = (int) Math.ceil(((double)students.size() / (double)MAX_STUDENTS));

		int totPages = totPages_columns * totPages_students;

		try {                        
			int pageNum = 0;
			int fromStudent = 0;
			int toStudent = 0;
			int iS = 0;
			int iC = 0;
			try {
				for (iS = 0;iS < students.size();iS += MAX_STUDENTS) {
					fromStudent = iS;
					toStudent = iS + MAX_STUDENTS > students.size() ? students.size() : iS + MAX_STUDENTS;
					for (iC = 0;iC < activities.size();iC += MAX_COLUMNS) {
						pageNum++;
						int fromCol = iC;
						int toCol = iC + MAX_COLUMNS > activities.size() ? activities.size() : iC + MAX_COLUMNS;
						if (pageNum > 1) {
							if (isLandscape) {
								currentPage = new Page(pdfDocument, A4.LANDSCAPE);
							} else {
								currentPage = new Page(pdfDocument, A4.PORTRAIT);
							}
						}

						Table table2 = buildGradeTable(currentPage, fromStudent, toStudent, fromCol, toCol, pageNum, totPages, exportColors, centerValues, alignRightValues, true, wrapStudents, showNotes);
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				AppUtils.logError(6, "exportGradesPDF se ha quedado sin memoria. mStudent.size()=" + students.size() + " mActivity.size()=" + activities.size() + " i=" + iS + " j=" + iC, new Exception(e));
				AppUtils.showAlert(context, context.getString(R.string.report_out_of_memory));
			}

		} finally {
			closeDocument();
		}
		return true;
	}

	/**
	 * Writes a rubric as CSV: a record of an empty corner and the score titles, a record of an
	 * empty corner and their points, both in descending POSICION, then per criterion its text and
	 * every description found for each score in that order.
	 */
	@SneakyThrows
	public boolean exportRubricCsv(String sdcardPath, String filename, char separatorChar, long gradeTypeId) throws FileNotFoundException { 

		if (!new FileStorageHelper().isWritableFolder(sdcardPath)) {
			new FileStorageHelper().handleWriteError((Activity)context, null, sdcardPath);
			return false;
		}

		String file = sdcardPath + File.separator + filename;
		CsvWriter opencsv = new CsvWriter(file, separatorChar, Charset.defaultCharset());

		String scoresSql = "SELECT * FROM RUBRICA_PUNTUACIONES WHERE GRADETYPEID=" + gradeTypeId + " ORDER BY POSICION DESC";
		Cursor c = DatabaseHelper.getInstance(context).query(scoresSql);

		Logger.debug("exportRubricCSV encontrados registros=" + c.getCount() + " gradetypeid=" + gradeTypeId);
		if (c.moveToFirst()) {      

			String curRow = "";

			opencsv.write(curRow);

			do {
				opencsv.write(c.getString(c.getColumnIndex("TITULO")));                
			} while (c.moveToNext());     

			opencsv.endRecord();
		}                    

		// The same score cursor is rewound for the points record.
		if (c.moveToFirst()) {

			String curRow = "";

			opencsv.write(curRow);

			do {
				opencsv.write(c.getInt(c.getColumnIndex("PUNTUACION")) + "");
			} while (c.moveToNext());     

			opencsv.endRecord();
		}        
		c.close();            

		String sql = "SELECT * FROM RUBRICA_CRITERIOS WHERE GRADETYPEID=" + gradeTypeId + " ORDER BY POSICION ";
		c = DatabaseHelper.getInstance(context).query(sql);

		if (c.moveToFirst()) {            
			do {
				String curRow = c.getString(c.getColumnIndex("TEXTO"));
				opencsv.write(curRow);

				Cursor cAux = DatabaseHelper.getInstance(context).query(scoresSql);

				if (cAux.moveToFirst()) {            
					do  {                
						sql = "SELECT * FROM RUBRICA_DESCRIPCIONES WHERE RUBRICA_CRITERIOS_ID=" + c.getInt(c.getColumnIndex("ID")) + " AND RUBRICA_PUNTUACIONES_ID=" + cAux.getInt(cAux.getColumnIndex("ID"));
						Cursor cAux2 = DatabaseHelper.getInstance(context).query(sql);
						if (cAux2.moveToFirst()) {            
							do  {
								curRow = cAux2.getString(cAux2.getColumnIndex("DESCRIPCION"));
								opencsv.write(curRow);

							}   while (cAux2.moveToNext());

						}
						cAux2.close();

					}   while (cAux.moveToNext());
					cAux.close();
				}
				opencsv.endRecord();

			} while (c.moveToNext());            
		}        
		c.close();

		opencsv.close();

		return true; 
	}

	/**
	 * Writes a rubric as PDF pages, paged as the attendance grid is, with descriptions as plain
	 * text.
	 */
	public boolean exportRubricPdf(String filePath, String filename, long gradeTypeId, boolean isLandscape, boolean centerValues, boolean alignRightValues, boolean wrapStudents, float grade_size) throws Exception { 

		if (!openFile(filePath, filename, 1)) {
			return false;
		}
		if (!loadRubric(gradeTypeId)) {
			return false;
		}

		loadFonts();
		titleFont.setSize(grade_size);
		bodyFont.setSize(grade_size);

		if (isLandscape) {
			currentPage = new Page(pdfDocument, A4.LANDSCAPE);
		} else {
			currentPage = new Page(pdfDocument, A4.PORTRAIT);
		}

		Logger.debug("PDF RUBRICA. mStudent.size()=" + students.size());

		Table table = buildRubricTable(currentPage, 0, students.size(), 0, activities.size(), 0, 0, centerValues, alignRightValues, false, wrapStudents);
		applyColumnWidths(table);

		//Split into multiple pages?
		int MAX_COLUMNS;
		int MAX_STUDENTS;

		if (isLandscape) {
			MAX_COLUMNS = computeMaxColumns(A4.LANDSCAPE);
			MAX_STUDENTS = computeMaxRowsRubric(table, A4.LANDSCAPE);
		} else {
			MAX_COLUMNS = computeMaxColumns(A4.PORTRAIT);
			MAX_STUDENTS = computeMaxRowsRubric(table, A4.PORTRAIT);
		}

		Logger.debug("EXPORT PDF. max_students=" + MAX_STUDENTS);


		if (MAX_COLUMNS > activities.size()) {
			MAX_COLUMNS = activities.size();
		}

		if (MAX_STUDENTS > students.size()) {
			MAX_STUDENTS = students.size();
		}

		int totPages_columns = (int) Math.ceil(((double)activities.size() / (double)MAX_COLUMNS));
		int totPages_students = (int) Math.ceil(((double)students.size() / (double)MAX_STUDENTS));

		int totPages = totPages_columns * totPages_students;
		Logger.debug("exportGradesPDF TOT PAGS=" + totPages + "  num cols=" + activities.size() + "  num students=" + students.size() + "  MAX columns=" + MAX_COLUMNS + "  MAX Students=" + MAX_STUDENTS);

		int pageNum = 0;
		for (int iS = 0;iS < students.size();iS += MAX_STUDENTS) {

			int fromStudent = iS;
			int toStudent = iS + MAX_STUDENTS > students.size() ? students.size() : iS + MAX_STUDENTS;

			for (int iC = 0;iC < activities.size();iC += MAX_COLUMNS) {

				pageNum++;
				int fromCol = iC;
				int toCol = iC + MAX_COLUMNS > activities.size() ? activities.size() : iC + MAX_COLUMNS;
				if (pageNum > 1) {
					if (isLandscape) {
						currentPage = new Page(pdfDocument, A4.LANDSCAPE);
					} else {
						currentPage = new Page(pdfDocument, A4.PORTRAIT);
					}
				}
				Table table2 = buildRubricTable(currentPage, fromStudent, toStudent, fromCol, toCol, pageNum, totPages, centerValues, alignRightValues, true, wrapStudents);

			}

		}

		closeDocument();

		return true;
	}

	/**
	 * Writes a timetable as PDF pages, paged as the attendance grid is; exportIcons is off, so
	 * cells show entry texts, and exportColors lets entry colours fill the cells.
	 */
	public boolean exportSchedulePdf(String filePath, String filename, long idName, boolean isLandscape, boolean exportColors, boolean centerValues, boolean alignRightValues, boolean wrapActivities, float grade_size) throws Exception { 
		if (!openFile(filePath, filename, 1)) {
			return false;
		}
		if (!loadTimetable(idName)) {
			return false;
		}

		loadFonts();
		titleFont.setSize(grade_size);
		bodyFont.setSize(grade_size);

		if (isLandscape) {
			currentPage = new Page(pdfDocument, A4.LANDSCAPE);
		} else {
			currentPage = new Page(pdfDocument, A4.PORTRAIT);            
		}

		Table table = buildTable(currentPage, 0, students.size(), 0, activities.size(), 0, 0, exportColors, centerValues, alignRightValues, false, wrapActivities, true, false); 

		applyColumnWidths(table);
		//Split into multiple pages?
		int MAX_COLUMNS;
		int MAX_STUDENTS;

		if (isLandscape) {
			MAX_COLUMNS = computeMaxColumns(A4.LANDSCAPE);
			MAX_STUDENTS = computeMaxRowsRubric(table, A4.LANDSCAPE);
		} else {
			MAX_COLUMNS = computeMaxColumns(A4.PORTRAIT);
			MAX_STUDENTS = computeMaxRowsRubric(table, A4.PORTRAIT);

		}

		Logger.debug("EXPORT PDF. max_students=" + MAX_STUDENTS);


		if (MAX_COLUMNS > activities.size()) {
			MAX_COLUMNS = activities.size();
		}

		if (MAX_STUDENTS > students.size()) {
			MAX_STUDENTS = students.size();
		}

		int totPages_columns = (int) Math.ceil(((double)activities.size() / (double)MAX_COLUMNS));
		int totPages_students = (int) Math.ceil(((double)students.size() / (double)MAX_STUDENTS));

		int totPages = totPages_columns * totPages_students;
		Logger.debug("exportGradesPDF TOT PAGS=" + totPages + "  num cols=" + activities.size() + "  num students=" + students.size() + "  MAX columns=" + MAX_COLUMNS + "  MAX Students=" + MAX_STUDENTS);

		int pageNum = 0;

		for (int iS = 0;iS < students.size();iS += MAX_STUDENTS) {

			int fromStudent = iS;
			int toStudent = iS + MAX_STUDENTS > students.size() ? students.size() : iS + MAX_STUDENTS;


			for (int iC = 0;iC < activities.size();iC += MAX_COLUMNS) {

				pageNum++;

				int fromCol = iC;
				int toCol = iC + MAX_COLUMNS > activities.size() ? activities.size() : iC + MAX_COLUMNS;

				if (pageNum > 1) {
					if (isLandscape) {
						currentPage = new Page(pdfDocument, A4.LANDSCAPE);    
					} else {
						currentPage = new Page(pdfDocument, A4.PORTRAIT);            
					}                    
				}

				Table table2 = buildTable(currentPage, fromStudent, toStudent, fromCol, toCol, pageNum, totPages, exportColors, centerValues, alignRightValues, true, wrapActivities, true, false);

			}

		}

		closeDocument();

		return true;
	}

	/**
	 * Picks the longest title by character count and measures it, plus 4 units. In the table
	 * builders, this sets the height of the header row. It is at most the page height less the
	 * 82-unit heading, the 100-unit bottom margin and two title-font rows, so that a student row
	 * always fits under it; drawUprightTitles shortens the longer titles.
	 */
	public final float measureActivityColumnWidth(Font fontBold) {
		float stringWidth = 0;

		String maxLengthString = "";
		int currentMax = 0;
		for (int i = 0;i < activities.size();i++) {
			if (((ActivityDataObject)activities.get(i)).title.length() > currentMax) {
				currentMax = ((ActivityDataObject)activities.get(i)).title.length();
				maxLengthString = ((ActivityDataObject)activities.get(i)).title;
			}
		}

		stringWidth = fontBold.stringWidth(maxLengthString) + 4;

		// On an 842-high portrait page with a 10-high body font the cap is 842 - 82 - 100 - 2 × 14
		// = 632.
		return Math.min(stringWidth, currentPage.getHeight() - 82 - 100 - 2 * (fontBold.getBodyHeight() + 4));

	} 

	/**
	 * Builds an IN clause over the given ids: [3, 7] with "S.ID" gives " AND S.ID  IN (3, 7) ". A
	 * null or empty list gives no clause, so nothing is filtered; each item is written in its
	 * string form.
	 */
	public final String buildInFilter(ArrayList filter, String id) {

		String result = "";

		if (filter == null) {
			return result;
		}

		if (filter.size() == 0) {
			return result;
		}
		String filtro_temp = " AND " + id + "  IN (";

		for (int i = 0;i < filter.size();i++) {

			if (i == 0) {
				filtro_temp += filter.get(i);
			} else {
				filtro_temp += ", " + filter.get(i);
			}
		}

		filtro_temp += ") ";


		return filtro_temp;
	}

	/**
	 * Reads NAME for the row with this id from the given table, or returns "" when no row matches.
	 */
	public final String lookupName(String table, int id) {

		String result = "";
		String sql = "SELECT NAME FROM " + table + " WHERE ID=" + id;
		Cursor c = DatabaseHelper.getInstance(context).query(sql);

		if (c.moveToFirst()) {
			result = c.getString(c.getColumnIndex("NAME"));
		}

		c.close();

		return result;

	}

	/**
	 * Scales a bitmap to width by height without filtering and encodes it as PNG for a PDFjet
	 * Image; PNG is lossless, so the quality argument has no effect.
	 */
	public final ByteArrayInputStream bitmapToPngStream(final Bitmap bm, final int width, final int height)
	{
		final Bitmap scaledbm = Bitmap.createScaledBitmap(bm, width, height, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		scaledbm.compress(Bitmap.CompressFormat.PNG, 0, baos);
		byte[] byteArrayImage = baos.toByteArray();

		return new ByteArrayInputStream(byteArrayImage);
	}

	/**
	 * As bitmapToPngStream, for an image file; if PNG encoding reports failure, the same stream
	 * receives JPEG bytes instead.
	 */
	public final ByteArrayInputStream fileToPngStream(final String fileName, final int width, final int height)
	{

		Bitmap bm = BitmapFactory.decodeFile(fileName);
		final Bitmap scaledbm = Bitmap.createScaledBitmap(bm, width, height, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (!scaledbm.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
			scaledbm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		}
		byte[] byteArrayImage = baos.toByteArray();

		return new ByteArrayInputStream(byteArrayImage);
	}

	/**
	 * As bitmapToPngStream, for a drawable resource.
	 */
	public final ByteArrayInputStream resourceToPngStream(final int resourceId, final int width, final int height)
	{

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resourceId);
		final Bitmap scaledbm = Bitmap.createScaledBitmap(bm, width, height, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		scaledbm.compress(Bitmap.CompressFormat.PNG, 0, baos);
		byte[] byteArrayImage = baos.toByteArray();

		return new ByteArrayInputStream(byteArrayImage);
	}

	/**
	 * Only binds the context and preferences; openFile must run before any PDF export draws.
	 */
	public GradeReportExporter(Context context) {

		margin = 10;
		this.context = context;
		preferences = PreferencesStore.getInstance(context);
	}

	/**
	 * Returns how many leading columns fit across the page. The available width is the page width
	 * less 20 at each side. Starting from all columns, it sums the numbered-name width and every
	 * columnWidths entry; while that reaches the available width, it drops one column and sums the
	 * first maxColumns again. On an 842-wide landscape page, with names 120 wide and 45.4-wide
	 * columns, 120 + 15 × 45.4 = 801 is below 802, so 15 fit, and every column block uses that
	 * count.
	 */
	public final int computeMaxColumns(float[] pageSize) {

		float availableWidth = pageSize[0] - 20 - 20;   

		float studentNamesWidth = measureNumberedNameWidth(bodyFont);
		int maxColumns = activities.size();

		float currentWidth = studentNamesWidth;
		for (CellSize cellSize:(ArrayList<CellSize>)columnWidths) {
			currentWidth += cellSize.width ;
		}        

		while (currentWidth >= availableWidth && maxColumns > 1) {        
			maxColumns--;
			currentWidth = studentNamesWidth;
			for (int col = maxColumns - 1;col >= 0;col--) {
				currentWidth += ((CellSize)columnWidths.get(col)).width;
			}
		}

		return maxColumns;
	}

}
