/*
 * Lists, adds, renames and deletes files attached to one owner: a group diary or a student, chosen
 * by ownerType, which also names the table. The owner's ids, name and type arrive as intent
 * extras. A picked document is copied into the app's private files directory under a name with a
 * seconds-timestamp prefix. It is then recorded with a FileProvider URI, and the list is reloaded
 * from the database. Rename and delete change the database row first, then patch the in-memory
 * list handed to the adapter. Tapping an item opens it in an external viewer with a read grant.
 */
package com.tordador.cuadernoprofesor.activities.attached_files;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tordador.cuadernoprofesor.R;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.NoSuchElementException;

import unnamed.ActivityAttachedFilesBinding;
import unnamed.AppUtils;
import unnamed.AttachedFile;
import unnamed.AttachedFilesAdapter;
import unnamed.DatabaseHelper;
import unnamed.DateUtils;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;

public final class AttachedFilesActivity extends AppCompatActivity {
	/**
	 * The rows shown by the adapter. loadFiles rebuilds it, while rename and delete edit it in
	 * place.
	 */
	public final ArrayList<AttachedFile> files = new ArrayList<>();
	// ATTACHED_FILES_DIARY or ATTACHED_FILES_STUDENT, also used as the table name
	public String ownerType = "ATTACHED_FILES_DIARY";
	/**
	 * The group id for diary owners and the student id for student owners. It filters rows in
	 * loadFiles and is stored on insert.
	 */
	public long ownerId;
	/**
	 * Written only into student rows, alongside STUDENTID.
	 */
	public long ownerGroupId;
	public AttachedFilesAdapter adapter;
	public ActivityAttachedFilesBinding binding;
	/**
	 * Assigned in the constructor because AndroidX requires result launchers to be registered
	 * before the activity is started.
	 */
	public final ActivityResultLauncher<String[]> filePickerLauncher;


	public AttachedFilesActivity() {
		this.filePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri ->
					onFilePicked(this, uri)
		);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.applyDefaultTheme(this);
		super.onCreate(savedInstanceState);
		this.binding = ActivityAttachedFilesBinding.inflate(this.getLayoutInflater());
		this.setContentView(binding.getRoot());
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.hide();
		}

		Bundle extras = this.getIntent().getExtras();
		Long ownerIdExtra;
		if (extras != null) {
			// getLong returns 0 for a missing key, so these stay null only when the intent has no
			// extras at all.
			ownerIdExtra = extras.getLong("ATTACHED_OWNER_ID");
		} else {
			ownerIdExtra = null;
		}

		extras = this.getIntent().getExtras();
		Long groupId;
		if (extras != null) {
			groupId = extras.getLong("ATTACHED_GROUP_ID");
		} else {
			groupId = null;
		}

		extras = this.getIntent().getExtras();
		String ownerName;
		if (extras != null) {
			ownerName = extras.getString("ATTACHED_OWNER_NAME");
		} else {
			ownerName = null;
		}

		extras = this.getIntent().getExtras();
		// String.valueOf turns a missing type into "null". That value does not equal
		// ATTACHED_FILES_DIARY, so every method then takes the student-table branch.
		this.ownerType = String.valueOf(extras != null ? extras.getString("ATTACHED_OWNER_TYPE") : null);
		// Unboxing these Longs requires the extras to have been present.
		this.ownerId = ownerIdExtra;
		this.ownerGroupId = groupId;

		binding.titleText.setText(ownerName);

		// white back arrow
		Drawable upArrow = binding.toolbar.getNavigationIcon();
		if (upArrow != null) {
			upArrow.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
		}

		binding.toolbar.setNavigationOnClickListener(view -> onBackClicked(this, view));

		adapter = new AttachedFilesAdapter(new AttachedFilesAdapter.FileClickListeners(
				item -> {
					AttachedFile file = (AttachedFile) item;
					try {
						Intent intent = new Intent("android.intent.action.VIEW", file.getUri());
						// Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the viewer read the
						// FileProvider URI.
						intent.addFlags(1);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						AppUtils.showToastShort(this, "No tienes una aplicación capaz de abrir este tipo de archivo");
					}
					return Unit.INSTANCE;
				},
				item -> {
					editFileFor(this, (AttachedFile) item);
					return Unit.INSTANCE;
				},
				item -> {
					AttachedFile file = (AttachedFile) item;
					// The URI's last path segment is passed as the on-disk name, which
					// deleteAttachment resolves inside the files directory.
					deleteAttachmentFor(this, file.getId(), file.getUri().getLastPathSegment());
					return Unit.INSTANCE;
				}
		));

		binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
		binding.recyclerView.setAdapter(adapter);

		binding.addFileButton.setOnClickListener(view -> onAddFileClicked(this, view));
		this.loadFiles();
	}

	public final void renameAttachment(String id, String name) {
		try {
			String sql = "";
			if ("ATTACHED_FILES_DIARY".equals(ownerType)) {
				// The new name is quoted by sqlEscapeString, and the id is wrapped in single
				// quotes.
				sql = "UPDATE ATTACHED_FILES_DIARY SET FILENAME=" + DatabaseUtils.sqlEscapeString(name) + " WHERE ID='" + id + "'";
			} else {
				sql = "UPDATE ATTACHED_FILES_STUDENT SET FILENAME=" + DatabaseUtils.sqlEscapeString(name) + " WHERE ID='" + id + "'";
			}
			DatabaseHelper.getInstance(this).executeWriteSql(sql);

			AttachedFile file = null;
			for (AttachedFile item : files) {
				if (item.getId().equals(id)) {
					file = item;
					break;
				}
			}

			if (file != null) {
				// Builds a copy with only the file name changed. The copy is appended at the end, so
				// the list order changes until the next load.
				AttachedFile copy = file.copy(file.getId(), name, file.getFecha(), file.getUri(), file.getMimeType());

				files.remove(file);
				files.add(copy);

				adapter.submitList(files);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public final void saveAttachment(Uri uri) {
		try {
			DateUtils utilsdate = new DateUtils();
			// The timestamp is formatted for the database. FECHA is later sorted on in loadFiles.
			String fecha = utilsdate.getDateTimeDB(new Date(), true);
			String mimeType = getContentResolver().getType(uri);
			String fileName = "";

			try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
				if (cursor != null) {
					int nameIndex = cursor.getColumnIndex("_display_name");
					cursor.moveToFirst();
					String displayName = String.valueOf(cursor.getString(nameIndex));
					// The name is the epoch seconds with the display name appended. getName strips
					// any directory parts, so "docs/a.pdf" at 12345 seconds becomes "12345a.pdf".
					fileName = System.currentTimeMillis() / 1000L + new File(displayName).getName();
				}
			}

			//Create a new file
			File file = new File(getFilesDir(), fileName);
			// The canonical-path check rejects a name that resolves outside the files directory.
			// The IOException reaches the catch below, which shows the failure toast.
			if (!isInsideFilesDir(file)) {
				throw new IOException("Invalid file name: " + fileName);
			}

			//Get the input from uri
			try (InputStream inputStream = getContentResolver().openInputStream(uri);
				 FileOutputStream output = new FileOutputStream(file)) {
				if (inputStream != null) {
					// Copies in 8192-byte chunks. A null stream leaves the newly created file
					// empty.
					ByteStreamsKt.copyTo(inputStream, output, 8192);
				}
			}

			ContentValues values = new ContentValues();
			values.put("FILENAME", fileName);
			values.put("FECHA", fecha);
			values.put("MIMETYPE", mimeType);
			// The URI is built through the app's FileProvider authority and stored as a string;
			// loadFiles parses it back with Uri.parse.
			values.put("URI", FileProvider.getUriForFile(this, "com.tordador.cuadernoprofesor.fileprovider", file).toString());
			// Diary rows are keyed by GROUPID alone, while student rows store both the student and
			// the group.
			if ("ATTACHED_FILES_DIARY".equals(ownerType)) {
				values.put("GROUPID", ownerId);
			} else {
				values.put("STUDENTID", ownerId);
				values.put("GROUPID", ownerGroupId);
			}

			DatabaseHelper.getInstance(this).insertRow(ownerType, values);
			// Reloading brings in the new row with its database-assigned ID, which rename and
			// delete match on.
			this.loadFiles();
		}
		catch (Exception e){
			// Any failure in reading, copying or inserting ends here with a short toast.
			AppUtils.showToastResId(this, R.string.AttachedFiles_Insert_Fail);
		}
	}

	public final void loadFiles() {
		this.files.clear();
		String sql;
		if ("ATTACHED_FILES_DIARY".equals(ownerType)) {
			// Only the date() part of FECHA is sorted on, newest first.
			sql = "SELECT * FROM ATTACHED_FILES_DIARY WHERE GROUPID=" + ownerId + " ORDER BY date(FECHA) DESC";
		} else {
			sql = "SELECT * FROM ATTACHED_FILES_STUDENT WHERE STUDENTID=" + ownerId + " ORDER BY date(FECHA) DESC";
		}
		Cursor cursor = DatabaseHelper.getInstance(this).query(sql);
		// An empty result leaves the list cleared, and the adapter still receives it.
		if (cursor.moveToFirst()) {
			do {
				String fecha = cursor.getString(cursor.getColumnIndex("FECHA"));
				String fileName = cursor.getString(cursor.getColumnIndex("FILENAME"));
				String mimeType = cursor.getString(cursor.getColumnIndex("MIMETYPE"));
				String uri = cursor.getString(cursor.getColumnIndex("URI"));
				String id = cursor.getString(cursor.getColumnIndex("ID"));
				this.files.add(new AttachedFile(id, fileName, fecha, Uri.parse(uri), mimeType));
			} while (cursor.moveToNext());
		}

		cursor.close();
		adapter.submitList(this.files);
	}

	public final void showEditDialog(AttachedFile file) {
		try {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The dialog layout is inflated without a parent because the AlertDialog supplies its
			// own container.
			View view = inflater.inflate(R.layout.dialog_input_fullname, null);
			TextInputEditText input = view.findViewById(R.id.adlg_ml_input);
			input.setText(file.getFileName());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setTitle(R.string.Editar_Nombre_Archivo);
			// The lambda captures input and reads its text only when OK is pressed.
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onRenameConfirmed(this, file, input, dialog, which));
			builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onRenameCancelled(dialog, which));
			Dialog dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			AppUtils.showToastResId(this, R.string.AttachedFiles_Insert_Fail);
			AppUtils.logError(Log.ERROR, "AttachedFilesActivity.editFile() abriendo dialogo", ex);
		}
	}

	public final void deleteAttachment(String id, String name) {
		try {
			String sql = "";
			if ("ATTACHED_FILES_DIARY".equals(ownerType)) {
				// Rows are matched by ID, the same key renameAttachment uses.
				sql = "DELETE FROM ATTACHED_FILES_DIARY WHERE ID=" + id;
			} else {
				sql = "DELETE FROM ATTACHED_FILES_STUDENT WHERE ID=" + id;
			}

			DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);

			dbHelper.executeWriteSql(sql);

			// The stored name is resolved against the files directory and deleted only if its
			// canonical path stays inside it.
			String path = this.getFilesDir().getAbsolutePath() + File.separator + name;
			File file = new File(path);
			if (isInsideFilesDir(file)) {
				file.delete();
			}

			AttachedFile itemToRemove = null;
			for (AttachedFile item : files) {
				if (item.getId().equals(id)) {
					itemToRemove = item;
					break;
				}
			}
			// If the id is not in the list, the row and file are already gone. The exception is
			// only printed, and the adapter is not resubmitted.
			if (itemToRemove == null) {
				throw new NoSuchElementException("Collection contains no element matching the predicate.");
			}
			files.remove(itemToRemove);

			adapter.submitList(this.files);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean isInsideFilesDir(File file) throws IOException {
		// The trailing separator stops a sibling such as files2/a.pdf from passing as inside
		// files/. It also rejects the directory itself.
		String base = getFilesDir().getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Static helpers that the adapter and dialog lambdas call to reach instance methods.
	 */
	public static final void deleteAttachmentFor(AttachedFilesActivity activity, String id, String name) {
		activity.deleteAttachment(id, name);
	}

	public static final void editFileFor(AttachedFilesActivity activity, AttachedFile file) {
		activity.showEditDialog(file);
	}


	public static final void onRenameConfirmed(AttachedFilesActivity activity, AttachedFile file, TextInputEditText input, DialogInterface dialog, int which) {
		// String.valueOf keeps a null editor text from passing null as the new name.
		activity.renameAttachment(file.getId(), String.valueOf(input.getText()));
		dialog.dismiss();
	}

	public static final void onRenameCancelled(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	public static final void onBackClicked(AttachedFilesActivity activity, View it) {
		activity.finish();
	}

	public static final void onAddFileClicked(AttachedFilesActivity activity, View it) {
		String[] mimeTypes = new String[] {
				"application/pdf", "application/msword",
				"application/ms-doc", "application/doc",
				"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"text/csv", "text/plain", "image/*"};
		
		activity.filePickerLauncher.launch(mimeTypes);
	}

	public static final void onFilePicked(AttachedFilesActivity activity, Uri uri) {
		// The picker delivers null when the user cancels, and nothing is saved in that case.
		if (uri != null) {
			activity.saveAttachment(uri);
		}
	}
}
