package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.Date;

/**
 * Dialog that exports the rubric of one grade type as PDF or CSV, either into a chosen folder or
 * into the cache dir and then shared to another app. The form's state survives recreation through
 * the Bundle keys written in onSaveInstanceState.
 */
public class RubricExportDialogFragment extends DialogFragment {
  private String fileName;
  private boolean saveToCloud = false;
  private boolean includeHeader = true;
  private boolean hideNames = false;
  private int exportType = 1; // 1-PDF 2-CSV
  private EditText filenameField;
  private String folderName;
  private EditText folderField;
  private int csvSeparatorIndex = 0;
  private LinearLayout rubricLayout;
  private float fontSize = 8;
  private long gradeTypeId = 0;
  
  private DocumentFile selectedFile = null;
  
  /**
   * Creates a new instance, passing the grade type id and the title as arguments.
   */
  public static RubricExportDialogFragment newInstance(String title, long gradeTypeId) {
    RubricExportDialogFragment f = new RubricExportDialogFragment();
    // The field alone does not survive recreation. onSaveInstanceState writes it under the same
    // "GRADETYPEID" key that onCreateDialog reads back.
    f.gradeTypeId = gradeTypeId;

    // Supply gradetypeId input as an argument.
    Bundle args = new Bundle();
    args.putLong("GRADETYPEID", gradeTypeId);
    args.putString("title", title);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 10 is the share intent started from the OK button, so a successful share is
    // reported here rather than by notification.
    if(resultCode == Activity.RESULT_OK && requestCode == 10) {
      AppUtils.showMessage(getActivity(), R.string.fichero_exportado_ok);
    }
    
    // result of the folder picker
    if(requestCode==100 && resultCode == Activity.RESULT_OK){
      if(AppUtils.isScopedStorage()) {
        Uri uri=data.getData();
        if(uri!=null) {
          // Use the provided utility method to parse the result
          selectedFile = DocumentFile.fromTreeUri(getActivity(), uri);
          if(selectedFile != null) {
            // Handle the result document.
            folderField.setText(selectedFile.getName());
          }
        }
      }else {
        
        FileStorageHelper helper = new FileStorageHelper();
        
        String selectedFolder = helper.getFolderFromResult(getActivity(), data);
        if(selectedFolder != null) {
          folderField.setText(selectedFolder);
          folderName = selectedFolder;
        }
      }
    }
    
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_exportar_rubrica,null, false);
    // Saved values are restored before the widgets are built, so the setChecked, setSelection and
    // setText calls below show them.
    if(savedInstanceState != null){
      gradeTypeId = savedInstanceState.getLong("GRADETYPEID");
      csvSeparatorIndex = savedInstanceState.getInt("CSVSeparator");
      saveToCloud= savedInstanceState.getBoolean("SAVE_CLOUD", false);
      this.exportType= savedInstanceState.getInt("TIPOEXPORT");
      fileName = savedInstanceState.getString("FILENAME");
      folderName = savedInstanceState.getString("FOLDER");
      Uri selectedUri = savedInstanceState.getParcelable("SELECTED_FOLDER_URI");
      if(selectedUri != null) selectedFile = DocumentFile.fromTreeUri(getActivity(), selectedUri);
    }
    
    rubricLayout = dialogView.findViewById(R.id.layout_rubrica);
    
    // folder
    
    folderField = dialogView.findViewById(R.id.exportrubric_folder);
    folderField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FileStorageHelper helper = new FileStorageHelper();
        helper.openFolderPicker(getActivity(), RubricExportDialogFragment.this);
      }
    });
    if(folderName != null)
      folderField.setText(folderName);
    final CheckBox saveToCloudCheck = dialogView.findViewById(R.id.save_cloud);
    saveToCloudCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(isChecked) {
          // INVISIBLE rather than GONE keeps the folder field's space, so the layout does not jump
          // when toggled.
          folderField.setVisibility(View.INVISIBLE);
          saveToCloud = true;
        }else {
          folderField.setVisibility(View.VISIBLE);
          saveToCloud = false;
        }
      }
    });
    // Called after the listener is attached so saveToCloud and the folder visibility stay in sync.
    // Setting false on an unchecked box fires nothing, leaving the visible default.
    saveToCloudCheck.setChecked(saveToCloud);
    
    // export type
    final RadioButton csvOption = dialogView.findViewById(R.id.exportrubric_option_csv);
    csvOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onExportTypeChanged(dialogView, view);
      }
    });
    final RadioButton pdfOption = dialogView.findViewById(R.id.exportrubric_option_pdf);
    pdfOption.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onExportTypeChanged(dialogView, view);
      }
    });
    final RadioButton pdfOption2 = dialogView.findViewById(R.id.exportrubric_option_pdf2);
    pdfOption2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onExportTypeChanged(dialogView, view);
      }
    });
    
    // Type 1 is PDF and anything else is CSV. These are the same visibility rules
    // onExportTypeChanged applies on later clicks.
    if(exportType == 1){
      pdfOption.setChecked(true);
      rubricLayout.setVisibility(View.INVISIBLE);
      dialogView.findViewById(R.id.csv_separator).setVisibility(View.VISIBLE);
    }else{
      csvOption.setChecked(true);
      rubricLayout.setVisibility(View.VISIBLE);
      dialogView.findViewById(R.id.csv_separator).setVisibility(View.GONE);
    }
    
    
    // file name
    filenameField = dialogView.findViewById(R.id.exportrubric_filename);
  
    // CSV Separator spinner
    final Spinner spinnerSeparator = dialogView.findViewById(R.id.spinner_export_csv_separator);
    spinnerSeparator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        csvSeparatorIndex = position;
      }
      @Override
      public void onNothingSelected(AdapterView<?> parentView) {
      }
    });
    // Restores the saved separator index. The listener above records later choices, and
    // onSaveInstanceState stores them.
    spinnerSeparator.setSelection(csvSeparatorIndex);
  
    // PDF FONT options
    final Spinner spinnerPdfOpciones= dialogView.findViewById(R.id.spinner_pdf_opciones);
    spinnerPdfOpciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        // The font size comes from PdfFontSizeValues at the same index as the chosen spinner item.
        // If the lookup throws NotFoundException, the previous size (default 8) is kept.
        try {
          FontScaleParser parser = new FontScaleParser();
          fontSize = parser.parse(getResources().getStringArray(R.array.PdfFontSizeValues)[position]);
        } catch (Resources.NotFoundException e) {
          e.printStackTrace();
        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> parentView) {
      }
    });
  
    // button that suggests a file name
    Button exportarButton = dialogView.findViewById(R.id.exportrubric_button_export);
    exportarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // buildFileName also stores the suggestion in fileName, so it survives recreation even
        // before the field is read.
        getFilenameField().setText(buildFileName());
      }
    });
    
    // filename from saveInstanceState
    if(fileName != null){
      filenameField.setText(fileName);
    }
    
    //CheckBox
    final CheckBox includeHeaderCB = dialogView.findViewById(R.id.exportrubric_includeheader);
    includeHeaderCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(isChecked) includeHeader = true;
        else includeHeader=false;
      }
    });
  
    // CheckBox ocultar nombres alumnos
    final CheckBox hideNamesCB = dialogView.findViewById(R.id.exportrubric_hidenames);
    hideNamesCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Hiding names disables the header checkbox, though includeHeader keeps its last value.
        if(isChecked) {
          hideNames = true;
          includeHeaderCB.setEnabled(false);
        }
        else {
          hideNames=false;
          includeHeaderCB.setEnabled(true);
        }
      }
    });
  
    // CheckBox ocultar nombres alumos pero en OPCIONES avanzadas
    final CheckBox hideNamesOpCB = dialogView.findViewById(R.id.exportrubric_opciones_hidenames);
    hideNamesOpCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Unchecking the advanced option forces the main hide-names box off and locks it. Checking
        // it unlocks both boxes.
        if(!isChecked){
          hideNames = false;
          hideNamesCB.setChecked(false);
          includeHeaderCB.setEnabled(true);
          hideNamesCB.setEnabled(false);
        }else {
          includeHeaderCB.setEnabled(true);
          hideNamesCB.setEnabled(true);
        }
      }
    });
    
    Bundle args = getArguments();
    String title = args.getString("title");
    
    return new AlertDialogBuilder(getActivity())
      .setTitle(title)
      .setView(dialogView)
      .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {// leer datos del dialogo
          String finalFilename = getFilenameField().getText().toString();
          String selectedFolder= getFolderField().getText().toString();
    
          // A file name is always required. A folder is required only when not sharing, because
          // the share path uses the cache dir instead.
          if(StringUtils2.isEmpty(finalFilename) || (StringUtils2.isEmpty(selectedFolder) && !isSaveToCloud()) ){
            // filename or folder missing
            AppUtils.showMessage(RubricExportDialogFragment.this.getActivity(), R.string.fields_empty);
            return;
          }
          // 1. check EXTENSION
          boolean foundPoint = finalFilename.lastIndexOf('.') > 0;
          String fileExtension = "";
          if(foundPoint)
            fileExtension=finalFilename.substring(finalFilename.lastIndexOf('.') + 1);
    
          if(RubricExportDialogFragment.this.getExportType() == 1){ // PDF
            if(!fileExtension.equalsIgnoreCase("pdf"))
              finalFilename+=".pdf";
          }else if(RubricExportDialogFragment.this.getExportType() == 2){ // CSV
            if(!fileExtension.equalsIgnoreCase("csv"))
              finalFilename+=".csv";
          }
          
          // Cleanup runs after the extension is added. For example, "a b:c" becomes "a_bc.pdf".
          finalFilename = finalFilename.replaceAll(":", "");
          finalFilename = finalFilename.replaceAll(" ", "_");
    
          String messageForNotification = "";
          String filenameWithFolder = null;
          // texto en notificacion.
          // 2. construir nombre de fichero completo si NO ES CLOUD
          FileStorageHelper helper = new FileStorageHelper();
          // filenameWithFolder is the path that is shared, or deleted on a failed export.
          if(!RubricExportDialogFragment.this.isSaveToCloud()){ // EXPORT LOCAL STORAGE
            filenameWithFolder =  folderField.getText().toString() + File.separator + finalFilename;
          }else{// export con CACHE storage
            selectedFolder = helper.getCacheDirPath(getActivity());
            filenameWithFolder = selectedFolder + File.separator + finalFilename;
          }
          
          // with scoped storage the file is written to the cache first and then copied to the picked folder
          if(AppUtils.isScopedStorage()) selectedFolder=helper.getCacheDirPath(getActivity());
    
          try{
            GradeReportExporter drawHelper = new GradeReportExporter(getActivity());
            boolean exported = false;
            if(RubricExportDialogFragment.this.getExportType() == 1){// pdf
              exported = drawHelper.exportRubricPdf(selectedFolder, finalFilename, RubricExportDialogFragment.this.getGradeTypeId(), pdfOption2.isChecked(), RubricExportDialogFragment.this.isIncludeHeader(), RubricExportDialogFragment.this.isHideNames(), hideNamesOpCB.isChecked(), RubricExportDialogFragment.this.getFontSizeOf());
            }else{
              // The separator is the first character of the chosen spinner text.
              exported = drawHelper.exportRubricCsv(selectedFolder, finalFilename, ((String) spinnerSeparator.getSelectedItem()).charAt(0), RubricExportDialogFragment.this.getGradeTypeId());
            }
            if(exported) {
              String mimeType = "application/pdf";
              if(RubricExportDialogFragment.this.getExportType() != 1) mimeType = "text/csv";
              
              if(RubricExportDialogFragment.this.isSaveToCloud()) {
                File file = new File(filenameWithFolder);
                Logger.info("ExportPDF rubric fullpath=" + filenameWithFolder + " existe fichero=" + file.exists() + " mime="+mimeType);
                
                // share the file with another app
                Intent targetShareIntent = new Intent();
                targetShareIntent.setAction(Intent.ACTION_SEND);
                // The authority must match the FileProvider declared by the app, or getUriForFile
                // throws. The read grant lets the receiving app open the file.
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.tordador.cuadernoprofesor.fileprovider", file);
                getActivity().grantUriPermission("com.tordador.cuadernoprofesor.fileprovider", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targetShareIntent.setDataAndType(uri, mimeType);
                targetShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                targetShareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(targetShareIntent, 10);
              }else{
                if(AppUtils.isScopedStorage()){ // copy the file from the cache to the picked folder
  
                  // The target is the tree Uri kept from the folder picker result, and the cached
                  // export is streamed into a new document named finalFilename.
                  ExportResult exportRes = helper.openUriOutputStream(getActivity(), selectedFile.getUri(), finalFilename, mimeType);
                  boolean success = helper.copyFileToStream(selectedFolder + File.separator + finalFilename, exportRes.stream);
                  if(success)
                    messageForNotification = getString(R.string.fichero_exportado_ok);
                  else {
                    messageForNotification = getString(R.string.error_exportando_fichero);
                    Logger.error("Error exportando PDF en folder=" + selectedFolder + "  filename=" + finalFilename);
                  }
                }else{ // local storage, the file is already in place
                  messageForNotification = getString(R.string.fichero_exportado_ok);
                }
              }
    
            }else {
              messageForNotification = getString(R.string.error_exportando_fichero);
              AppUtils.showToast(RubricExportDialogFragment.this.getActivity(), messageForNotification);
              // Removes a partly written file so a failed export leaves nothing behind.
              new File(filenameWithFolder).delete();// remove the incomplete file
            }
          }catch (Exception ex){
            AppUtils.showError(getActivity(), getString(R.string.error_exportando_fichero)+". "+ex.getMessage());
            messageForNotification = getString(R.string.error_exportando_fichero);
            AppUtils.showToast(RubricExportDialogFragment.this.getActivity(), messageForNotification+" "+ex.getMessage());
            AppUtils.log(Log.ERROR, "ERROR exportando PDF.", ex);
          }finally{ // notify in both cases, error or not
            // Sharing reports through onActivityResult instead, so the notification is posted only
            // for folder exports, whether they succeeded or failed.
            if(!RubricExportDialogFragment.this.isSaveToCloud())
              AppUtils.showNotification(RubricExportDialogFragment.this.getActivity(), messageForNotification);
          }
        }
      })
      .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      }).create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    try {
      // Reads the field at save time so typed text that was never stored in fileName still
      // survives recreation.
      if (filenameField != null) fileName = filenameField.getText().toString();
    }catch (Exception ex){
      ex.printStackTrace();
    }
    
    outState.putLong("GRADETYPEID", gradeTypeId);
    outState.putInt("CSVSeparator", csvSeparatorIndex);
    outState.putBoolean("SAVE_CLOUD", saveToCloud);
    outState.putInt("TIPOEXPORT", this.exportType);
    outState.putString("FILENAME", fileName);
    outState.putString("FOLDER", folderName);
    if (selectedFile != null) outState.putParcelable("SELECTED_FOLDER_URI", selectedFile.getUri());
  }
  
  /**
   * Builds a suggested name from the rubric string and the current date and time. Spaces become
   * underscores and colons are dropped, the same cleanup applied on OK, and the extension follows
   * the current export type.
   */
  public final String buildFileName() {
    DateUtils dutil = new DateUtils();
    String currentFileName = getString(R.string.rubrica) + "_" + dutil.formatDateOptionalTime(new Date(), true).replaceAll(" ", "_").replaceAll(":","");
    if(exportType == 1) currentFileName += ".pdf";
    else currentFileName += ".csv";
    fileName = currentFileName;
    return currentFileName;
  }
  
  /**
   * Only a checked CSV option selects CSV. Either PDF option selects PDF, and an unchecked click
   * leaves the type unchanged.
   */
  public void onExportTypeChanged(final View dialogView, View view) {
    // Is the button now checked?
    boolean checked = ((RadioButton) view).isChecked();
    // Check which radio button was clicked
    if(view.getId() == R.id.exportrubric_option_csv && checked) // CSV
      exportType=2;
    else if (checked) // PDF
      exportType = 1;
    
    if(exportType == 1) {
      rubricLayout.setVisibility(View.INVISIBLE);
      dialogView.findViewById(R.id.csv_separator).setVisibility(View.VISIBLE);
    } else {
      rubricLayout.setVisibility(View.VISIBLE);
      dialogView.findViewById(R.id.csv_separator).setVisibility(View.GONE);
    }
    
  }
  
  public boolean isSaveToCloud(){
    return saveToCloud;
  }
  public int getExportType(){
    return exportType;
  }
  public EditText getFilenameField() {
    return filenameField;
  }
  public EditText getFolderField(){
    return folderField;
  }
  
  // show dialog
  public void showDialog(AppCompatActivity activity) {
    // remove a dialog that is already shown
    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
    Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    show(ft, "dialog");
  }
  
  public boolean isHideNames() {
    return this.hideNames;
  }
  public boolean isIncludeHeader() {
    return this.includeHeader;
  }
  public float getFontSizeOf(){
    return fontSize;
  }
  public long getGradeTypeId() {
    return gradeTypeId;
  }

}
