/*
 * Shows a class diary for one group at a time: a list of active groups, and the chosen group's
 * DIARY rows under month headers in an expandable list. selectGroup fills the group labels, then
 * refreshEntries has buildEntries rebuild listDataHeader and listDataChild from the table and
 * binds a fresh DiaryAdapter to them. EntryEditor dialogs insert or update a row and then call
 * refreshEntries. DiaryAdapter deletes a row from both the in-memory list and the table. The
 * export dialog gathers a date range, file name and folder into shared fields that onDateSet and
 * onActivityResult write back into, so showExportDialog must run before either of those callbacks.
 */
package com.tordador.cuadernoprofesor.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.tordador.cuadernoprofesor.R;
import com.mikepenz.iconics.view.IconicsImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ContextWrapperFactory;
import unnamed.AppUtils;
import unnamed.DateUtils;
import unnamed.DatabaseHelper;
import unnamed.ExportResult;
import unnamed.FileStorageHelper;
import unnamed.FontScaleParser;
import unnamed.GradeReportExporter;
import unnamed.Logger;
import unnamed.PreferencesStore;
import unnamed.SchoolSpinnerHelper;
import unnamed.StringUtils2;

public class DiarioAulaActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * The expandable diary list; onCreate declares a local ListView also named lv for the groups,
	 * which shadows this field only inside onCreate.
	 */
	public ExpandableListView lv;
	// data
	public ArrayList listDataHeader = null;
	/**
	 * Pairs with listDataHeader: each header string is a key here, mapped to the ArrayList of
	 * DiaryEntry shown under it, while the group order comes from the header list.
	 */
	public Map listDataChild = null;

	/**
	 * Zero means no group is chosen; selectGroup ignores any value of zero or below, so the diary
	 * stays empty then.
	 */
	public long group_id = 0;

	public final int NONE = 0;
	public final int START_DATE = 1;
	public final int END_DATE = 2;
	public final int START_DATE2 = 1;
	/**
	 * Set by the export date fields just before a picker opens, so that onDateSet knows whether
	 * the picked day is the start or the end of the range.
	 */
	public int appmode = NONE;
	public TextView startDateTv;
	public TextView endDateTv;
	public Calendar startDate;
	public Calendar endDate;
	/**
	 * Created only in showExportDialog; onActivityResult writes the chosen folder into it, so it
	 * is null until that dialog has been shown.
	 */
	public EditText fileFolder;
	/**
	 * Holds the picked document tree; the export copies the finished PDF into it when
	 * AppUtils.isEnabledByDefault() is true.
	 */
	public DocumentFile documentFile = null;


	@Override
	public void attachBaseContext(Context newBase) {
		// Wraps the base context with the stored locale, and keeps the plain context when that
		// call returns null.
		Context context = AppUtils.applyStoredLocale(newBase, new ContextWrapperFactory());
		super.attachBaseContext(context != null ? context : newBase);
	}

	/**
	 * One DIARY row as loaded by buildEntries: the parsed FECHA, the TEXTO, and the row ID used
	 * for updates and deletes.
	 */
	public class DiaryEntry {

		public Date date;
		public String text;
		public long id;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 100 with RESULT_OK is handled, and data is read without a null check,
		// so a cancelled pick leaves the folder field unchanged.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			// In this mode the result is a document tree URI kept in documentFile and shown by
			// name; otherwise FileStorageHelper turns the intent into a path string.
			if (AppUtils.isEnabledByDefault()) {
				Uri treeUri = data.getData();
				if (treeUri != null) {
					documentFile = DocumentFile.fromTreeUri(getActivity(), treeUri);
					if (documentFile != null) {
						fileFolder.setText(documentFile.getName());
					}
				}
			} else {
				FileStorageHelper fileStorageHelper = new FileStorageHelper();
				String file = fileStorageHelper.getPathFromIntent(getActivity(), data);

				if (file != null) {
					fileFolder.setText(file);
				}
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme has to be applied before super.onCreate and setContentView, or the inflated
		// views would not pick it up.
		AppUtils.applyDefaultTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_diario_aula);

		lv = (ExpandableListView) findViewById(R.id.lv);

		// Listview child click listener
		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// The header at groupPosition is the key into listDataChild, and childPosition
				// indexes that month's list; the same lookup is repeated for each field.
				Date date = ((DiaryEntry)((ArrayList)listDataChild.get(listDataHeader.get(groupPosition))).get(childPosition)).date;
				String text = ((DiaryEntry)((ArrayList)listDataChild.get(listDataHeader.get(groupPosition))).get(childPosition)).text;
				long id2 = ((DiaryEntry)((ArrayList)listDataChild.get(listDataHeader.get(groupPosition))).get(childPosition)).id;
				EntryEditor entryEditor = new EntryEditor(id2, group_id, date, text);
				entryEditor.show(getActivity());
				return false;
			}
		});

		Button addButton = (Button) findViewById(R.id.btAdd);
		addButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showNewEntryDialog();

			}
		});

		findViewById(R.id.btPrint).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showExportDialog();
			}
		});

		// On a fresh start the group comes from the int extra GROUPID, and a zero extra leaves
		// group_id at 0; after recreation it is read back as the long saved in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if(intent != null){
				int groupidLocal = intent.getIntExtra("GROUPID", 0);
				if(groupidLocal != 0){
					group_id = groupidLocal;
				}
			}

		} else {
			group_id = savedInstanceState.getLong("GROUPID", 0);
		}

		IconicsImageView iiv = (IconicsImageView) findViewById(R.id.imageView2);
		iiv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Flips the stored order between 0 (ascending) and 1 (descending); any stored
				// value other than 0 becomes 0. buildEntries reads it on the refresh.
				int orderType = PreferencesStore.getInstance(getActivity()).getInt("DIARO_AULA_ORDEN", 0);
				// cambiamos tipo de orden
				int ordenNuevo = 1;
				if (orderType == 0) {
					ordenNuevo = 1;
				} else {
					ordenNuevo = 0;
				}
				PreferencesStore.getInstance(getActivity()).edit().putInt("DIARO_AULA_ORDEN", ordenNuevo).commit();
				refreshEntries(group_id);

			}
		});

		// listado grupos
		String[] uiBindFrom = { "NAME", "AULA" };
		int[] uiBindTo = { android.R.id.text1, android.R.id.text2 };

		Cursor mMataCursor = null;
		SchoolSpinnerHelper schoolSpinnerHelper = new SchoolSpinnerHelper();
		// The cursor rows bind NAME and AULA to the two text lines; CursorAdapter takes each row's
		// _id as the item id, which is compared with group_id below.
		mMataCursor = DatabaseHelper.getInstance(getActivity()).query(schoolSpinnerHelper.buildGroupsQueryActive(true));

		SimpleCursorAdapter listAdapterMaterias = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_activated_2, mMataCursor, uiBindFrom, uiBindTo, 0);

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(listAdapterMaterias);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {

				findViewById(R.id.fastscroller).setVisibility(View.VISIBLE);
				// Tapping the group already shown does not reload its entries.
				if (id != group_id) {
					DiarioAulaActivity.this.selectGroup(id);
				}

			}

		});

		// Checks the row whose id matches the starting group_id; when nothing matches, no row is
		// checked.
		for (int i = 0; i < listAdapterMaterias.getCount(); i++) {
			if (listAdapterMaterias.getItemId(i) == group_id) {
				lv.setItemChecked(i, true);
				break;
			}
		}
		findViewById(R.id.fastscroller).setVisibility(View.VISIBLE);

		// With group_id still 0 this returns at once, and the diary stays empty until a group is
		// tapped.
		selectGroup(group_id);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a long under the same key that onCreate reads back after recreation.
		outState.putLong("GROUPID", group_id);
	}

	public final void showNewEntryDialog() {

		EntryEditor entryEditor = new EntryEditor(group_id);
		entryEditor.show(getActivity());

	}

	/**
	 * Rows come sorted by date, and a new header starts each time the month number changes. For
	 * example, rows with MES values 03, 03, 04 give a header built from meses[2] holding two
	 * entries, then a header from meses[3] holding one. The header text is the month name from
	 * R.array.mes_array followed by the YEAR column. Both collections are replaced with new
	 * objects, so any adapter holding the old ones must be rebuilt.
	 */
	public final void buildEntries() {
		if (listDataHeader != null) {
			listDataHeader.clear();
		}
		if (listDataChild != null) {
			listDataChild.clear();
		}
		listDataHeader = null;
		listDataChild = null;
		listDataHeader = new ArrayList();
		listDataChild = new LinkedHashMap();

		ArrayList child = null;

		// order
		String sOrder = "ASC";
		// A stored 1 gives DESC; any other value gives ASC. The ID is sorted the same way, so
		// entries on the same day keep their order of creation, or its reverse.
		int entriesOrder = PreferencesStore.getInstance(getActivity()).getInt("DIARO_AULA_ORDEN", 0);
		if (entriesOrder == 1) {
			sOrder = "DESC";
		}

		// Starting at -1 matches no real month, so the first row always opens a header.
		int mes = -1;

		String[] meses = getResources().getStringArray(R.array.mes_array);

		String sqlGroups = "SELECT" + " ID AS _id, strftime('%m'," + "FECHA) AS MES, FECHA, TEXTO," + " strftime('%Y'," + "FECHA) AS YEAR " + " FROM DIARY " + " WHERE GROUPID=" + group_id + " ORDER BY " + "date(" + "FECHA) " + sOrder + ", ID " + sOrder;

		Cursor cursor = DatabaseHelper.getInstance(getActivity()).query(sqlGroups);
		if (cursor.moveToFirst()) {

			FontScaleParser fontScaleParser = new FontScaleParser();
			do {
				// Rows where SQLite cannot read FECHA as a date give a null MES and are skipped;
				// continue in a do-while still runs moveToNext, so the loop goes on.
				if (cursor.getString(cursor.getColumnIndex("MES")) == null) {
					continue;
				}
				if (mes != fontScaleParser.parseInt(cursor.getString(cursor.getColumnIndex("MES")))) {
					mes = fontScaleParser.parseInt(cursor.getString(cursor.getColumnIndex("MES")));

					child = new ArrayList();

					// strftime('%m') yields 01 to 12, so mes - 1 is the zero-based index into the
					// month names.
					String time = meses[mes - 1] + " " + cursor.getInt(cursor.getColumnIndex("YEAR"));
					listDataHeader.add(time);
					listDataChild.put(time, child);

				}

				DiaryEntry entry = new DiaryEntry();

				entry.date = new DateUtils().parseDateInternal(cursor.getString(cursor.getColumnIndex("FECHA")), true);
				entry.text = cursor.getString(cursor.getColumnIndex("TEXTO"));
				entry.id  = cursor.getLong(cursor.getColumnIndex("_id"));
				child.add(entry);

			} while (cursor.moveToNext());

		}
		// The cursor is closed only after every row has been turned into a DiaryEntry.
		cursor.close();

	}

	/**
	 * Edits one diary row in a dialog. An id of 0 means a new entry, saved with an insert; any
	 * other id is saved with an update of that row. The chosen date lives in the date field until
	 * the positive button saves it.
	 */
	public class EntryEditor implements DatePickerDialog.OnDateSetListener {

		public Date date = null;
		public String text = null;
		public long id = 0;
		public TextView dateView = null;
		public long groupId;

		public EntryEditor(long groupId) {
			this.groupId = groupId;
		}

		@Override
		public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
			DateUtils dateUtils = new DateUtils();
			// monthOfYear is zero-based as in Calendar, and both the stored Date and the label are
			// built from the same three parts.
			date = dateUtils.createDate(year, monthOfYear, dayOfMonth);
			dateView.setText(dateUtils.formatDateFromParts(year, monthOfYear, dayOfMonth));

		}

		public EntryEditor(long id2, long groupid2, Date date2, String text2) {
			this.groupId = groupid2;
			this.date = date2;
			this.text = text2;
			this.id = id2;

		}

		public void show(Context context) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.diary_entry, null);

			dateView = (TextView) dialogView.findViewById(R.id.TextView01);
			final EditText textEdit = (EditText) dialogView.findViewById(R.id.entryText);
			textEdit.setText(text);

			DateUtils dateUtils = new DateUtils();

			// An existing entry shows its stored date; a new one starts at the current moment.
			if (id != 0) {
				dateView.setText(dateUtils.formatLongDate(date));
			} else {
				date = new Date();
				dateView.setText(dateUtils.formatLongDate(date));
			}

			dateView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Calendar myCalendar = Calendar.getInstance();

					DatePickerDialog datepicker = DatePickerDialog.newInstance(EntryEditor.this, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
					datepicker.show(getActivity().getSupportFragmentManager(), "datePicker");

				}
			});

			DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					DateUtils dateUtils = new DateUtils();
					// buildEntries reads FECHA back through SQLite date and strftime and skips
					// rows where that gives null, so this format must stay one SQLite can parse.
					String dateString = dateUtils.formatDateOptionalTime(date, true);

					ContentValues values = new ContentValues();
					values.put("GROUPID", groupId);
					values.put("FECHA", dateString);
					// text holds what the user typed in the dialog.
					text = textEdit.getText().toString();
					values.put("TEXTO", text);

					// The id from the constructor picks insert or update; an update is limited to
					// that row by its ID.
					if (id == 0l) {
						DatabaseHelper.getInstance(getActivity()).insertRow("DIARY", values);

					} else {
						DatabaseHelper.getInstance(getActivity()).updateRow("DIARY", values, "ID=" + id);

					}

					// The whole list is rebuilt with a new adapter, so the saved entry moves to
					// its place by date and order.
					refreshEntries(groupId);

				}
			};
			// let the soft keyboard work inside the dialog
			AppUtils.buildDialogWithListener(getActivity(), dialogView, dialogButtonListener, R.string.menu_diary).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		}
	}

	/**
	 * Builds the PDF export dialog. It also assigns fileFolder, startDate, endDate and the two
	 * date labels, which onActivityResult and onDateSet later write into.
	 */
	public final void showExportDialog() {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_print_exams, null, false);

		FileStorageHelper fileStorageHelper = new FileStorageHelper();

		// radiobuttons
		RadioButton radioBlackWhite = ((RadioButton) dialogView.findViewById(R.id.radioBlackWite));
		// Both radio states go to the exporter as separate flags.
		RadioButton radiocolor = ((RadioButton) dialogView.findViewById(R.id.radioColor));

		final EditText fileName = (EditText) dialogView.findViewById(R.id.editTextFilename);

		fileFolder = (EditText) dialogView.findViewById(R.id.editTextFolder);

		dialogView.findViewById(R.id.buttonCrearFichero).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String filename = buildPdfFileName();
				fileName.setText(filename);

			}
		});

		fileFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The picker's result comes back through onActivityResult, which fills fileFolder
				// and, in tree mode, documentFile.
				fileStorageHelper.startFilePicker(getActivity(), DiarioAulaActivity.this);

			}
		});

		startDateTv = (TextView) dialogView.findViewById(R.id.TextView03);
		endDateTv = (TextView) dialogView.findViewById(R.id.TextView02);
		// The range starts one month before today and ends today, with both taken from the current
		// time.
		startDate = Calendar.getInstance();
		startDate.add(Calendar.MONTH, -1);
		endDate = Calendar.getInstance();

		DateUtils dateUtils = new DateUtils();
		startDateTv.setText(dateUtils.formatDateFromParts(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH)));
		endDateTv.setText(dateUtils.formatDateFromParts(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH)));

		startDateTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Routes the next onDateSet call to the start of the range; the end field uses
				// END_DATE the same way.
				appmode = START_DATE2;
				DatePickerDialog datepicker = DatePickerDialog.newInstance(DiarioAulaActivity.this, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
				datepicker.show(getActivity().getSupportFragmentManager(), "datePicker");

			}
		});

		endDateTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				appmode = END_DATE;
				DatePickerDialog datepicker = DatePickerDialog.newInstance(DiarioAulaActivity.this, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
				datepicker.show(getActivity().getSupportFragmentManager(), "datePicker");

			}
		});

		DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {


				String filename = fileName.getText().toString();
				String folder = fileFolder.getText().toString();

				// Both fields are required; on a blank one a toast is shown and nothing is
				// exported, and the AlertDialog closes as usual after its positive button.
				if (StringUtils2.isEmpty(filename) || StringUtils2.isEmpty(folder)) {
					AppUtils.showToastResId(getActivity(), R.string.El_fichero_pdf_folder_requerido);
					return;
				}

				DateUtils dateUtils = new DateUtils();
				// Only the two Calendar times, formatted by formatDate, reach the exporter; the
				// labels are for display alone.
				String datesta = dateUtils.formatDate(startDate.getTime());
				String dateend = dateUtils.formatDate(endDate.getTime());

				// In tree mode the PDF is first written to the app cache directory and then copied
				// into the chosen tree under the same file name.
				if (AppUtils.isEnabledByDefault()) {
					folder = fileStorageHelper.getCacheDirPath(getActivity());
				}

				try {
					GradeReportExporter gradeReportExporter = new GradeReportExporter(getActivity());
					// A false result gives the error toast and a log line with the folder and file
					// name; any exception thrown here gives the error toast instead.
					boolean res = gradeReportExporter.exportDiaryAllStudents(folder, filename, datesta, dateend, group_id, radioBlackWhite.isChecked(), radiocolor.isChecked());
					if (res) {
						if (AppUtils.isEnabledByDefault()) {
							ExportResult answer = fileStorageHelper.openUriOutputStream(getActivity(), documentFile.getUri(), filename, "application/pdf");
							// The copy reads the cached file at folder plus separator plus
							// filename and writes it into the stream opened on the tree URI with
							// the application/pdf type.
							if (fileStorageHelper.copyFileToStream(folder + File.separator + filename, answer.stream)) {
								AppUtils.showToastResId(getActivity(), R.string.pdf_creation_ok);
							} else {
								AppUtils.showToastResId(getActivity(), R.string.pdf_creation_error);
								Logger.error("Error exportando PDF en folder=" + folder + "  filename=" + filename);
							}
						} else {
							AppUtils.showToastResId(getActivity(), R.string.pdf_creation_ok);
						}
					} else {
						AppUtils.showToastResId(getActivity(), R.string.pdf_creation_error);
						Logger.error("Error exportando PDF en folder=" + folder + "  filename=" + filename);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					AppUtils.showToastResId(getActivity(), R.string.pdf_creation_error);

				}

			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView).setTitle(R.string.Exportar_diario).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, dialogButtonListener);

		builder.create().show();

	}

	/**
	 * Builds the name from the diary label and the current time with spaces turned into
	 * underscores and colons removed. For example, a time formatted as X 12:30:05 becomes
	 * X_123005, giving the diary label, an underscore, that text and .pdf.
	 */
	public final String buildPdfFileName() {

		DateUtils dateUtils = new DateUtils();
		String time = dateUtils.formatDateOptionalTime(new Date(), true);
		String filename = getString(R.string.menu_diary) + "_" + time.replaceAll(" ", "_").replaceAll(":", "");
		return filename + ".pdf";
	}

	/**
	 * Returns the activity itself, so inner classes and listeners can reach it the same way.
	 */
	public final AppCompatActivity getActivity() {
		return this;
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		DateUtils dateUtils = new DateUtils();

		// Only the export range uses this callback; EntryEditor has its own onDateSet.
		// Calendar.set keeps the time of day and changes only the year, month and day.
		switch (appmode) {

			case START_DATE2: {

				startDateTv.setText(dateUtils.formatDateFromParts(year, monthOfYear, dayOfMonth));
				startDate.set(year, monthOfYear, dayOfMonth);

			} break;

			case END_DATE: {

				endDateTv.setText(dateUtils.formatDateFromParts(year, monthOfYear, dayOfMonth));
				endDate.set(year, monthOfYear, dayOfMonth);

			}

			break;

		}

	}

	/**
	 * Shows the month headers and their entries from the same list and map that buildEntries
	 * filled. Since buildEntries swaps in new collections, refreshEntries makes a new adapter each
	 * time instead of reusing this one.
	 */
	public class DiaryAdapter extends BaseExpandableListAdapter {

		public Context mContext;

		public ArrayList headers;
		public Map entries;

		public DiaryAdapter(Context context, ArrayList listDataHeader, Map listDataChild) {
			this.mContext = context;
			this.headers = listDataHeader;
			this.entries = listDataChild;
		}

		/**
		 * Asks before deleting. On confirmation the row id is read first, the entry is removed
		 * from the in-memory list so the view updates, and then the DIARY row with that ID is
		 * deleted.
		 */
		public final void confirmDelete(final int groupPosition, final int childPosition) {

			String message = null;

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					final long id = ((DiaryEntry)((ArrayList)entries.get(headers.get(groupPosition))).get(childPosition)).id;
					((ArrayList)entries.get(headers.get(groupPosition))).remove(childPosition);
					notifyDataSetChanged();
					// elimnar BBDD
					final String order = "DELETE FROM DIARY WHERE ID=" + id;
					DatabaseHelper.getInstance(getActivity()).executeWriteSql(order);

					AppUtils.showToastResId(getActivity(), R.string.Entrada_eliminada_correctamente);

					dialog.dismiss();

				}
			};

			// The confirmation text is the delete_diary string formatted with the entry's own
			// text.
			message = String.format(mContext.getResources().getString(R.string.delete_diary), ((DiaryEntry)((ArrayList)entries.get(headers.get(groupPosition))).get(childPosition)).text);
			AppUtils.showConfirm(DiarioAulaActivity.this, message, listener);

		}

		@Override
		public Object getChild(int groupPosition, int childPosititon) {
			return ((ArrayList)entries.get(headers.get(groupPosition))).get(childPosititon);
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			// Recycled views are reused, so the date, text and delete listener are set again on
			// every bind; the listener captures this row's group and child positions.
			Date date = ((DiaryEntry)getChild(groupPosition, childPosition)).date;
			String text = ((DiaryEntry)getChild(groupPosition, childPosition)).text;

			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.diary_entry_child_layout, null);
			}

			DateUtils dateUtils = new DateUtils();
			String time = dateUtils.formatShortDate(date);
			TextView tvdate = (TextView) convertView.findViewById(R.id.textViewDate);
			tvdate.setText(time);

			TextView entryEditText = (TextView) convertView.findViewById(R.id.entryEditText);
			entryEditText.setText(text);

			ImageView delete = (ImageView) convertView.findViewById(R.id.deleteItem);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					confirmDelete(groupPosition, childPosition);

				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			entries.get(headers.get(groupPosition));
			return ((ArrayList)entries.get(headers.get(groupPosition))).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return headers.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// The header list decides the group count and order; the map is only read through its
			// keys.
			return this.headers.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Positions are used as ids, and hasStableIds returns false, since the lists are
			// rebuilt after each change.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.diary_entry_header_layout, null);
			}

			TextView tvHeader = (TextView) convertView.findViewById(R.id.headertv);

			// Headers are shown in bold over the layout's own typeface family.
			tvHeader.setTypeface(null, Typeface.BOLD);
			tvHeader.setText(headerTitle);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	}

	/**
	 * Sets group_id, reloads the entries from the table, and binds a new adapter to the expandable
	 * list.
	 */
	public void refreshEntries(long groupid) {
		group_id = groupid;
		buildEntries();
		DiaryAdapter adapter = new DiaryAdapter(getActivity(), listDataHeader, listDataChild);
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Ignores ids of zero or below; otherwise it reads the group's name and room from the database
	 * into the labels, taking index 0 as the name and index 1 as the room, before loading the
	 * group's entries.
	 */
	public final void selectGroup(long group) {
		if (group <= 0) {
			return;
		}
		TextView asig = (TextView) findViewById(R.id.TextViewGroupName);
		TextView aula = (TextView) findViewById(R.id.TextViewAula);

		group_id = group;
		// => DB
		String[] groupID_Name = new SchoolSpinnerHelper().getGroupInfo(getActivity(), group_id);
		// UI
		aula.setText(groupID_Name[1]);
		asig.setText(groupID_Name[0]);
		// List Data
		refreshEntries(group_id);
	}

}
