/*
 * Collects the options for exporting the schedule as a PDF and passes them to an ExportHandler:
 * file name, folder, orientation, which sections to include, grouping by subject, font size and an
 * optional logo. Checkbox and spinner listeners set in bindViews update the fields, and the OK
 * handler reads those fields. When the default-name box is checked, exportToCloud writes into the
 * cache directory and the file is then shared with ACTION_SEND through FileProvider. Otherwise
 * exportLocal receives the DocumentFile picked earlier. The logo path is kept in preferences,
 * choosing a logo requires premium, and the host context must implement PremiumInterface.
 */
package com.tordador.cuadernoprofesor.horario;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.tordador.cuadernoprofesor.R;

import java.io.File;
import java.util.Date;

import unnamed.AlertDialogBuilder;
import unnamed.AppUtils;
import unnamed.DateUtils;
import unnamed.FileStorageHelper;
import unnamed.FontScaleParser;
import unnamed.Logger;
import unnamed.PreferencesStore;
import unnamed.PremiumInterface;
import unnamed.StringUtils2;

public class ExportDialog extends DialogFragment {

	/**
	 * Only exportToCloud reports success, and that result decides whether the share intent is
	 * launched. exportLocal returns nothing.
	 */
	public interface ExportHandler {
		boolean exportToCloud(String exportPath, String exportFileName, boolean portrait, boolean exportThreads, boolean exportSubjects, boolean exportNotes, boolean groupBySubject, float textSize);
		void exportLocal(DocumentFile documentUri, String exportPath, String exportFileName, boolean portrait, boolean exportThreads, boolean exportSubjects, boolean exportNotes, boolean groupBySubject, float textSize);
	}

	// Selector de imagen para el logo; copia la imagen elegida y guarda su ruta en preferencias
	private ActivityResultLauncher<Intent> imagePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
		@Override
		public void onActivityResult(Object o) {
			// The raw callback type delivers an Object, so it is cast to ActivityResult.
			ActivityResult result = (ActivityResult) o;
			// Any other result, such as a cancelled pick, leaves the logo and the preference
			// unchanged.
			if (result.getResultCode() == Activity.RESULT_OK) {
				// There are no request codes
				if (result.getData() == null) {
					return;
				}
				Intent data = result.getData();
				Uri imageUri = data.getData();
				FileStorageHelper helper = new FileStorageHelper();
				// The copy always goes to the same "logo" file in the cache directory, so each new
				// pick overwrites the last one. The stored preference path stays valid.
				String filePath = helper.getCacheDirPath(getActivity()) + File.separator + "logo";
				// The preview and the saved path are updated only when the copy returns non-null.
				// A failed copy is only logged.
				if (helper.copyUriToPathStream(getActivity(), imageUri, filePath) != null) {
					Bitmap bm = BitmapFactory.decodeFile(filePath);
					logoView.setImageBitmap(bm);
					// Guardamos path
					PreferencesStore.getInstance(getActivity()).edit().putString("export_pdf_logo_path", filePath).apply();
				}
				else {
					Logger.e("someActivityResultLauncher fichero de URI ERROR");
				}
			}
		}
	});

	// Referencia al objeto que implementa el interface ExportHandler
	private ExportHandler exportHandler;

	private EditText pathEdit;
	private ImageView logoView;
	/**
	 * When true, OK takes the share path and the folder field is hidden. The three show flags are
	 * the defaults sent to the handler if their boxes are never toggled.
	 */
	private boolean useDefaultName = false;
	private boolean showGroups = true;
	private boolean showSubjects = true;
	private boolean showNotes = false;
	private CheckBox optionCheck;
	private PremiumInterface premiumInterface;
	private DocumentFile documentUri = null;
	/**
	 * Identifies the share activity in onActivityResult. Request code 100 is handled there as the
	 * picker result.
	 */
	private final int requestCode = 10;
	/**
	 * Sent unchanged unless the spinner reports a selection.
	 */
	private float fontSize = 8.0f;

	public ExportDialog(ExportHandler exportHandler) {
		super();
		this.exportHandler = exportHandler;
	}

	/**
	 * No-argument form, which the fragment framework uses to re-create the dialog. exportHandler
	 * stays null here.
	 */
	public ExportDialog() {
		super();
	}

	/**
	 * Must run before the dialog's buttons are used, because it assigns pathEdit, logoView and
	 * optionCheck, which the OK handler and onActivityResult read.
	 */
	public void bindViews(View dialogView) {
		EditText editText = (EditText)dialogView.findViewById(R.id.editText);
		pathEdit = (EditText)dialogView.findViewById(R.id.pathEdit);
		Button nameBtn = (Button)dialogView.findViewById(R.id.nameBtn);
		nameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Replaces the typed name with a generated one; see buildFileName.
				editText.setText(buildFileName());
			}
		});
		pathEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FileStorageHelper helper = new FileStorageHelper();
				helper.startFilePickerFromFragment(getActivity(), ExportDialog.this);
			}
		});
		CheckBox fileNameCheck = (CheckBox)dialogView.findViewById(R.id.fileNameCheck);
		fileNameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// INVISIBLE hides the folder field but keeps its space in the layout.
				if (checked) {
					pathEdit.setVisibility(View.INVISIBLE);
					useDefaultName = true;
				}
				else {
					pathEdit.setVisibility(View.VISIBLE);
					useDefaultName = false;
				}
			}
		});
		fileNameCheck.setChecked(useDefaultName);
		logoView = (ImageView)dialogView.findViewById(R.id.imageView);
		logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Users without premium see the paywall instead of the image picker.
				if (!AppUtils.isPremium(requireActivity())) {
					// Muestra la opción de compra al usuario no premium
					AppUtils.showPaywall(getActivity(), premiumInterface);
					return;
				}
				// Si el usuario compró podrá seleccionar un logo
				FileStorageHelper helper = new FileStorageHelper();
				helper.pickFileFromFragment(ExportDialog.this, imagePicker, "image/*");
			}
		});
		// Carga logo si preferencia está activa
		String filenameLogo = PreferencesStore.getInstance(getActivity()).getString("export_pdf_logo_path", null);
		// Shows a saved logo only when the preference is set and the file still exists.
		if (filenameLogo != null && new File(filenameLogo).exists()) {
			Bitmap bm = BitmapFactory.decodeFile(filenameLogo);
			logoView.setImageBitmap(bm);
		}
		Button logoConfigureBtn = (Button)dialogView.findViewById(R.id.logoConfigureBtn);
		logoConfigureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Borramos logo
				PreferencesStore.getInstance(getActivity()).edit().remove("export_pdf_logo_path").apply();
				// Only removes the preference and restores the placeholder; the cached logo file
				// is left in place.
				logoView.setImageResource(R.drawable.outline_cloud_upload_gray_40dp);
			}
		});
		Spinner spinner = (Spinner)dialogView.findViewById(R.id.spinner_fontsize);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				try {
					// Spinner index i selects the matching entry of the values array, which
					// FontScaleParser turns into the float fontSize.
					String selected = getResources().getStringArray(R.array.thread_textsize_values)[i];
					FontScaleParser parser = new FontScaleParser();
					setFontSize(ExportDialog.this, parser.parse(selected));
				}
				catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		CheckBox subjectsCheck;
		CheckBox notesCheck;

		CheckBox groupsCheck = (CheckBox)dialogView.findViewById(R.id.allClassesCheck);
		groupsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (checked) {
					setShowGroups(ExportDialog.this, true);
				}
				else {
					setShowGroups(ExportDialog.this, false);
				}
			}
		});

		subjectsCheck = (CheckBox)dialogView.findViewById(R.id.allSubjectsCheck);
		subjectsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (checked) {
					setShowSubjects(ExportDialog.this, true);
				}
				else {
					setShowSubjects(ExportDialog.this, false);
				}
			}
		});

		notesCheck = (CheckBox)dialogView.findViewById(R.id.notesCheck);
		notesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (checked) {
					setShowNotes(ExportDialog.this, true);
					// Turning notes on disables the subjects box but leaves showSubjects at its
					// last value.
					subjectsCheck.setEnabled(false);
				}
				else {
					setShowNotes(ExportDialog.this, false);
					subjectsCheck.setEnabled(true);
				}
			}
		});

		optionCheck = (CheckBox)dialogView.findViewById(R.id.groupBySubjectCheck);
		optionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				// Notes depend on grouping by subject. Unchecking grouping clears and disables the
				// notes box, and setChecked(false) also fires the notes listener, which re-enables
				// subjects.
				if (!checked) {
					setShowNotes(ExportDialog.this, false);
					notesCheck.setChecked(false);
					subjectsCheck.setEnabled(true);
					notesCheck.setEnabled(false);
				}
				else {
					subjectsCheck.setEnabled(true);
					notesCheck.setEnabled(true);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is treated as the result of the folder or file picker.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// El resultado de startFilePickerFromFragment es un Uri
				if (AppUtils.isEnabledByDefault()) {
					Uri fileUri = data.getData();
					if (fileUri != null) {
						documentUri = DocumentFile.fromTreeUri(getActivity(), fileUri);
						if (documentUri != null) {
							pathEdit.setText(documentUri.getName());
						}
					}
					return;
				}
				// En otro caso se obtiene la ruta del fichero a partir del Intent
				FileStorageHelper helper = new FileStorageHelper();
				// Otherwise a plain path is taken from the intent, and the field is left unchanged
				// when no path is found.
				String filepath = helper.getPathFromIntent(getActivity(), data);
				if (filepath != null) {
					pathEdit.setText(filepath);
				}
			}
		}
		else if (requestCode == this.requestCode) {
			// Si inicia la aplicación para compartir
			AppUtils.showToastResId(getActivity(), R.string.share_toast_text);
		}
	}

	/**
	 * Accesores usados desde el interior de las clases anónimas
	 */
	private static void setShowNotes(ExportDialog dialog, boolean value) {
		dialog.showNotes = value;
	}

	private static void setShowSubjects(ExportDialog dialog, boolean value) {
		dialog.showSubjects = value;
	}

	private static void setShowGroups(ExportDialog dialog, boolean value) {
		dialog.showGroups = value;
	}

	private static void setFontSize(ExportDialog dialog, float value) {
		dialog.fontSize = value;
	}

	private static boolean isShowNotes(ExportDialog dialog) { return dialog.showNotes; }

	private static boolean isShowSubjects(ExportDialog dialog) { return dialog.showSubjects; }

	private static boolean isShowGroups(ExportDialog dialog) { return dialog.showGroups; }

	private static DocumentFile getDocumentUri(ExportDialog dialog) {
		return dialog.documentUri;
	}

	private static boolean isUseDefaultName(ExportDialog dialog) {
		return dialog.useDefaultName;
	}

	/**
	 * Joins the schedule title, an underscore, the formatted current time with spaces turned into
	 * underscores and colons removed, and ".pdf". For example, a formatted value "x y:z" becomes
	 * title_x_yz.pdf.
	 */
	private String buildFileName() {
		DateUtils dateUtils = new DateUtils();
		String schedule = getString(R.string.schedule_title);
		String finalName = schedule + "_" + dateUtils.formatDateOptionalTime(new Date(), true).replaceAll(" ", "_").replaceAll(":", "");
		finalName += ".pdf";
		return finalName;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Rethrows with a message naming the context so a host that lacks the interface fails
			// at attach time.
			premiumInterface = (PremiumInterface)context;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement PremiumInterface");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle state) {
		final View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_attribute, null);
		// Binds before the builder so that pathEdit and optionCheck exist when OK is pressed.
		bindViews(dialogView);

		AlertDialog.Builder builder = new AlertDialogBuilder(getActivity())
				.setView(dialogView)
				.setTitle(R.string.schedule_title);
		builder.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String exportFileName = ((EditText)dialogView.findViewById(R.id.editText)).getText().toString();
						// Directorio de exportación
						String exportPath = pathEdit.getText().toString();
						// The share path needs only a file name. Local export also needs a folder,
						// and a missing value shows a toast and ends the click without exporting.
						if (isUseDefaultName(ExportDialog.this)) {
							if (StringUtils2.isNullOrEmpty(exportFileName)) {
								AppUtils.showToastResId(getActivity(), R.string.empty_filename);
								return;
							}
						}
						else {
							if (StringUtils2.isNullOrEmpty(exportFileName) || StringUtils2.isNullOrEmpty(exportPath)) {
								AppUtils.showToastResId(getActivity(), R.string.empty_filename);
								return;
							}
						}
						FileStorageHelper helper = new FileStorageHelper();
						String subdirPath = exportPath;
						// When this mode is on, the folder text is replaced by the app cache path,
						// and that path is what exportLocal receives.
						if (AppUtils.isEnabledByDefault()) {
							// Se usa el directorio cache de la aplicación
							subdirPath = helper.getCacheDirPath(getActivity());
						}
						// Adds ".pdf" when the name lacks it, so "horario" becomes "horario.pdf".
						exportFileName = helper.ensureSuffix(exportFileName, ".pdf");

						RadioButton portraitRadio = (RadioButton)dialogView.findViewById(R.id.radioButtonPortrait);
						boolean portrait = portraitRadio.isChecked();
						if (isUseDefaultName(ExportDialog.this)) {
							// Guarda el fichero en un directorio temporal y comparte el resultado para que el usuario elija dónde guardar
							String cacheDir = getActivity().getCacheDir().getAbsolutePath();
							String file = cacheDir + File.separator + exportFileName;
							Logger.d("ExportHorario ON CLOUD. Temp file=" + file);
							boolean success;
							// Exporta al directorio cache de la app y se comparte a través de FileProvider
							success = exportHandler.exportToCloud(cacheDir, exportFileName, portrait, isShowGroups(ExportDialog.this), isShowSubjects(ExportDialog.this), isShowNotes(ExportDialog.this), optionCheck.isChecked(), fontSize);
							if (success) {
								// Al volver, onActivityResult mostrará un Toast
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								File fileCache = new File(file);
								Uri uri = FileProvider.getUriForFile(getActivity(), "com.tordador.cuadernoprofesor.fileprovider", fileCache);
								getActivity().grantUriPermission("com.tordador.cuadernoprofesor.fileprovider", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.setData(uri);
								intent.putExtra(Intent.EXTRA_STREAM, uri);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
								// Started with requestCode 10, so onActivityResult shows the share
								// toast on return.
								startActivityForResult(intent, requestCode);
							}
						}
						else {
							// Exportar a ubicación seleccionada por el usuario
							exportHandler.exportLocal(getDocumentUri( ExportDialog.this), subdirPath, exportFileName, portrait, isShowGroups(ExportDialog.this), isShowSubjects(ExportDialog.this), isShowNotes(ExportDialog.this), optionCheck.isChecked(), fontSize);
						}
					}
				});
		Dialog d = builder.create();
		// Permite que el teclado se muestre en el diálogo
		d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		return d;
	}

}
