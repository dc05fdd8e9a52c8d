/*
 * A LinearLayout that serves as the group's header cell in a TableFixHeaders grid: it shows the
 * group title, an optional subtitle and a notes icon, and opens a large editor dialog for the
 * group's sizes, fonts and colours. The editor seeds SeekBars from the settings Bundle, and every
 * bar, step button or typed number only records a value in a pending field; nothing is applied
 * until the editor's confirm listener runs. That listener pushes the pending values to the table
 * and stores them in the settings Bundle. It also writes the GROUPS and GROUP_TERM tables and
 * saves the three text colours in PreferencesStore. Colour picker, notes, student list and group
 * options dialogs call back into this same view through the implemented listener interfaces, and
 * static helpers that take the view as an argument are what the editor's anonymous listeners use
 * to read and change its fields.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tordador.tablefixheaders.TableFixHeaders;

/**
 * Implements four dialog callbacks so that ColorPicker, GroupOptionsDialog, NotesDialog and
 * StudentListDialog report back to the header cell that opened them; each of those dialogs is
 * created with this view as its listener.
 */
public class GroupCellView extends LinearLayout implements ColorPicker.CellEditListener,
        GroupOptionsDialog.GroupChangeListener,
        NotesDialog.NotesListener, StudentListDialog.StudentListListener {
    /**
     * Per-group display values under string keys such as MAIN_FONT_SIZE, FONT_SIZE and
     * STUDENT_ROW_HEIGHT, read to seed the editor's bars and updated by the confirm listener. It
     * is never null after the constructor, so getInt on a missing key yields 0 and getBoolean
     * yields false.
     */
    public Bundle settings;
    public TextView titleView;
    public TableFixHeaders table;
    /**
     * The size onMeasure always forces on this cell, whatever the parent asks for; loaded from
     * MAIN_HEIGHT and MAIN_WIDTH in settings and replaced only when the editor confirms a new
     * group size.
     */
    public int mainHeight;
    public int mainWidth;


    /**
     * Drawable of the title colour swatch in the editor. It is assigned only in showGroupEditor,
     * so setColor must not run before an editor has been built.
     */
    public GradientDrawable titleColorDrawable = null;

    /**
     * Group colour as stored in GROUPS.COLOR: loaded when the editor opens, changed by the picker
     * or the remove button, and written back on confirm. It holds 0 when loadGroupColor finds no
     * row.
     */
    public int titleColor = 0;
    /**
     * Swatches and values for the group title, student name and column text colours; the views
     * belong to the most recently opened editor, and the ints are what the confirm listener saves
     * to preferences.
     */
    public ImageView groupColorView = null;
    public ImageView studentColorView = null;
    public ImageView columnColorView = null;
    public int groupColor = 0;
    public int studentColor = 0;
    public int columnColor = 0;
    /**
     * Notes for this group and term, null when no GROUP_TERM row exists; whether it is empty
     * decides if the info icon is shown.
     */
    public String notes = null;

    /**
     * ID of the GROUP_TERM row that getNotas last read; it stays 0 when no row was found, which
     * makes onNotesChanged insert instead of update.
     */
    public long notesId = 0;


    /**
     * Option codes that tell setPendingValue which pending field a bar writes: typeGroupSize the
     * group width, typeStudentSize the group height, typeColumnSize the main title font,
     * typeRowSize the student font, and the other five the field with the matching name.
     */
    public final int typeGroupSize = 1,
            typeStudentSize = 2,
            typeColumnSize = 3,
            typeRowSize = 4,
            typeTitleSize = 5,
            typeSubtitleSize = 6,
            typeGradeSize = 7,
            typeStudentRowSize = 8,
            typePhotoSize = 9;
    // -1 means that the value was not changed in the editor
    public int pendingGroupWidth = -1;
    /**
     * All nine pending fields are reset to -1 each time the editor opens, and the confirm listener
     * acts only on values above 0, so settings the user did not touch keep their stored value.
     */
    public int pendingGroupHeight = -1;
    public int pendingFontSize = -1;
    public int pendingStudentFontSize = -1;
    public int pendingTitleSize = -1;
    public int pendingSubtitleSize = -1;
    public int pendingGradeSize = -1;
    public int pendingStudentRowHeight = -1;
    public int pendingPhotoSize = -1;

    /**
     * Element types given to ColorPicker.createWithType; onColorChanged switches on them to choose
     * which swatch receives the picked colour, and any other type goes to the title swatch.
     */
    public final int groupType = 1;
    public final int studentType = 2;
    public final int columnType = 3;

    /**
     * Upper end of the group width and height bars, whose lower ends are defaultCellWidth and
     * defaultCellHeight. With a default width of 120 the width bar has progress 0..880 and shows
     * values 120..1000.
     */
    public final int maxCellSize = 1000;
    public int defaultCellWidth = 0;

    public final int maxFontSize = 1000;
    /**
     * Upper end of the student row height bar, whose lower end is defaultCellHeight.
     */
    public final int maxRowHeight = 500;
    public int defaultCellHeight = 0;

    /**
     * The text size bars run from minHeight to minWidth, the photo bar from minPhotoHeight to
     * minPhotoWidth. They start at 0 and are resolved in the constructor.
     */
    public int minWidth = 0;
    public int minHeight = 0;
    public int minPhotoWidth = 0;
    public int minPhotoHeight = 0;

    /**
     * Builds the cell from the inflated layout and wires taps on the title, subtitle and cell body
     * to the editor and long presses on the cell and title to the context menu. It reads notes
     * from the database while constructing, so the table must already report its group and term
     * IDs.
     */
    public GroupCellView(Context context, TableFixHeaders table, String title,
                         String subtitle, Bundle settings) {
        super(context);

        setTag(1);

        this.table = table;

        // A null settings argument becomes an empty Bundle so that every later getInt, getBoolean
        // and putInt works without a null check.
        if (settings == null) {
            this.settings = new Bundle();
        } else {
            this.settings = settings;
        }

        // The fields are still 0 at this point, so these checks load the default cell size from
        // dimension resources; those defaults become the lower end of the width, height and row
        // height bars.
        if (defaultCellWidth == 0) {
            defaultCellWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.default_cell_width);
        }

        if (defaultCellHeight == 0) {
            defaultCellHeight = context.getResources().getDimensionPixelSize(
                    R.dimen.default_cell_height);
        }

        // Values in the Bundle win and the AppUtils defaults apply only when a key is absent; the
        // two results are the exact size onMeasure gives the cell.
        mainHeight = this.settings.getInt("MAIN_HEIGHT", AppUtils.getDefaultMainCellHeight(context));
        mainWidth = this.settings.getInt("MAIN_WIDTH", AppUtils.getDefaultMainCellWidth(context));

        // Resolves the bar bounds described on the fields; the font bars later use minHeight as
        // their lowest value and minWidth as their highest.
        if (minWidth == 0) {
            minWidth = AppUtils.getAppBarHeight(context);
        }
        if (minHeight == 0) {
            minHeight = AppUtils.getListItemDimension(context);
        }
        if (minPhotoWidth == 0) {
            minPhotoWidth = AppUtils.getCardDimension(context);
        }
        if (minPhotoHeight == 0) {
            minPhotoHeight = AppUtils.getSmallDimension(context);
        }

        // Inflating with attachToRoot true makes the layout's children children of this
        // LinearLayout, which is why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.group_cell_view, this, true);


        titleView = findViewById(R.id.titulo);
        titleView.setText(title);
        // The title size is applied in pixels, with the Bundle value taking precedence over the
        // AppUtils default.
        setGroupTitleFontSize(this.settings.getInt("MAIN_FONT_SIZE",
                AppUtils.getDefaultMainTitleFontSize(context)));
        PreferencesStore prefs = PreferencesStore.getInstance(getContext());
        // The title colour comes from a PreferencesStore key that has no group ID in it, the same
        // key the editor's group colour swatch reads and writes; black is used when it is unset.
        titleView.setTextColor(prefs.getInt("COLOR_FONT_GROUP", Color.BLACK));
        titleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showGroupEditor();
            }
        });
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showGroupEditor();
            }
        });

        TextView subtituloView = findViewById(R.id.subtitulo);
        // An empty subtitle is hidden with GONE so it takes no space; the confirm listener applies
        // the same rule after an edit.
        if (!StringUtils2.isEmpty(subtitle)) {
            subtituloView.setVisibility(View.VISIBLE);
            subtituloView.setText(subtitle);
        } else {
            subtituloView.setVisibility(View.GONE);
        }
        subtituloView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showGroupEditor();
            }
        });
        // Returning true consumes the long press, so no click is delivered after it.
        this.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showContextMenu();
                return true;
            }
        });
        titleView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showContextMenu();
                return true;
            }
        });

        final ImageView iconInfo = this.findViewById(R.id.info);
        // getNotas also sets notesId as a side effect. INVISIBLE keeps the icon's space reserved
        // when there are no notes, unlike the GONE used for the subtitle.
        notes = getNotas();
        if (StringUtils2.isEmpty(notes)) {
            iconInfo.setVisibility(View.INVISIBLE);
        } else {
            iconInfo.setVisibility(View.VISIBLE);
        }
        // The dialog opens with the current notes field, so it shows any text saved through
        // onNotesChanged since construction.
        iconInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                NotesDialog dialog = NotesDialog.create(GroupCellView.this);
                dialog.show(getContext(), notes);
            }
        });
    }

    /**
     * Builds the editor from group_editor, seeds each control from the shown title and subtitle,
     * the settings Bundle, the database and preferences, and then shows it with
     * cambiarNombreGrupoListener as the confirm action. The controls change only pending and
     * colour fields; the listener applies and stores them. Any exception while building is
     * reported through AppUtils.reportError and not thrown.
     */
    public void showGroupEditor() {
        try {
            View areaEdicion = View.inflate(this.getContext(),
                    R.layout.group_editor, null);
            final EditText name = areaEdicion.findViewById(R.id.id_nombre);
            name.setText(this.titleView.getText());
            final EditText subtitle = areaEdicion
                    .findViewById(R.id.id_subtitulo);
            final TextView subtituloView = this.findViewById(R.id.subtitulo);

            // The subtitle field starts with the shown subtitle text, even when that view is
            // hidden and the text is empty.
            if (subtituloView != null) {
                subtitle.setText(subtituloView.getText().toString());
            }

            final SwitchCompat applyAllCheck = areaEdicion
                    .findViewById(R.id.id_aplicar_todo_grupo);
            // The apply-to-all switch remembers its last state in preferences; on confirm it
            // widens the GROUP_TERM update from the current term to every term of the group.
            applyAllCheck.setChecked(PreferencesStore.getInstance(getContext()).getBoolean(
                    "APLICAR_TODO_GRUPO", false));

            ImageView colorTitleView = areaEdicion.findViewById(R.id.id_color_titulo);
            titleColorDrawable = null;
            // The swatch's drawable must be a GradientDrawable, or the cast throws and the outer
            // catch reports it. Keeping it in a field lets setColor recolour it when the picker
            // returns.
            titleColorDrawable = (GradientDrawable) colorTitleView.getDrawable();
            // The title colour comes from GROUPS and not from preferences, so confirming without
            // touching it writes the same value back.
            titleColor = loadGroupColor(this.table.getGroupID());
            titleColorDrawable.setColor(titleColor);
            colorTitleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ColorPicker.create(GroupCellView.this,
                            getTitleColor(GroupCellView.this)).show(GroupCellView.this.getContext());
                }
            });

            Button color = areaEdicion.findViewById(R.id.id_quitar_color);
            color.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Remove goes through setColor with a transparent colour, so both the swatch
                    // and titleColor change and confirm stores it in GROUPS.COLOR.
                    applyColor(GroupCellView.this, Color.TRANSPARENT);
                }
            });

            final SwitchCompat hideNumbers = areaEdicion.findViewById(R.id.id_hide_numbers);
            // getBoolean yields false for an absent key, so both switches start off for a group
            // that has neither setting.
            hideNumbers.setChecked(settings.getBoolean("HIDE_NUMBERS"));

            final SwitchCompat hidePhotos = areaEdicion.findViewById(R.id.id_hide_photos);
            hidePhotos.setChecked(settings.getBoolean("HIDE_STUDENT_PHOTO"));

            // Resets every pending value before any bar is built, so values from an earlier editor
            // session cannot reach this session's confirm.
            pendingGroupHeight = pendingGroupWidth = this.pendingFontSize = this.pendingStudentFontSize =
                    this.pendingTitleSize = this.pendingSubtitleSize = this.pendingGradeSize =
                            this.pendingStudentRowHeight = this.pendingPhotoSize = -1;

            final TextView groupWidthText = areaEdicion.findViewById(R.id.id_group_width_text);
            final SeekBar groupWidthSeek = areaEdicion.findViewById(R.id.id_group_width);
            final ImageView groupWidthLess = areaEdicion.findViewById(R.id.id_group_width_less);
            final ImageView groupWidthMore = areaEdicion.findViewById(R.id.id_group_width_more);
            // Width bar: starts at mainWidth, runs from defaultCellWidth up to maxCellSize and
            // records into pendingGroupWidth. Tapping the value text opens a typed-number dialog
            // for the same bar.
            this.setupSeekBar(groupWidthSeek, groupWidthLess, groupWidthMore, groupWidthText,
                    mainWidth,
                    maxCellSize, defaultCellWidth, typeGroupSize);
            groupWidthText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroupWidthDialog(groupWidthSeek, groupWidthText, v);
                }
            });

            final TextView groupHeightText = areaEdicion.findViewById(R.id.id_group_height_text);
            final SeekBar groupHeight = areaEdicion.findViewById(R.id.id_group_height);
            final ImageView groupHeightLess = areaEdicion.findViewById(R.id.id_group_height_less);
            final ImageView groupHeightMore = areaEdicion.findViewById(R.id.id_group_height_more);
            // The height bar uses typeStudentSize, which setPendingValue maps to
            // pendingGroupHeight.
            this.setupSeekBar(groupHeight, groupHeightLess, groupHeightMore, groupHeightText,
                    mainHeight,
                    maxCellSize, defaultCellHeight, typeStudentSize);
            groupHeightText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroupHeightDialog(groupHeight, groupHeightText, v);
                }
            });

            final TextView studentHeightText = areaEdicion.findViewById(R.id.id_student_height_text);
            final SeekBar studentHeight = areaEdicion.findViewById(R.id.id_student_height);
            final ImageView studentHeightLess = areaEdicion.findViewById(R.id.id_student_height_less);
            final ImageView studentHeightMore = areaEdicion.findViewById(R.id.id_student_height_more);
            // Student row height starts from STUDENT_ROW_HEIGHT, 0 when absent; a start below
            // defaultCellHeight puts the bar at 0 while the label still shows the stored number.
            this.setupSeekBar(studentHeight, studentHeightLess, studentHeightMore, studentHeightText,
                    settings.getInt("STUDENT_ROW_HEIGHT"),
                    maxRowHeight, defaultCellHeight, typeStudentRowSize);
            studentHeightText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStudentRowDialog(studentHeight, studentHeightText, v);
                }
            });

            final TextView mainFontSizeText = areaEdicion.findViewById(R.id.id_main_font_size_text);
            final SeekBar mainFontSize = areaEdicion.findViewById(R.id.id_main_font_size);
            final ImageView mainFontSizeLess = areaEdicion.findViewById(R.id.id_main_font_size_less);
            final ImageView mainFontSizeMore = areaEdicion.findViewById(R.id.id_main_font_size_more);
            // Font bars pass minWidth as maxValue and minHeight as minimumSize, giving the
            // minHeight..minWidth range; typeColumnSize makes this bar write pendingFontSize, the
            // main title font that confirm applies to this cell's title.
            this.setupSeekBar(mainFontSize, mainFontSizeLess, mainFontSizeMore, mainFontSizeText,
                    settings.getInt("MAIN_FONT_SIZE"), minWidth, minHeight,
                    typeColumnSize);
            mainFontSizeText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFontSizeDialog(mainFontSize, mainFontSizeText, v);
                }
            });

            final TextView studentFontSizeText = areaEdicion.findViewById(R.id.id_student_font_size_text);
            final SeekBar studentFontSize = areaEdicion.findViewById(R.id.id_student_font_size);
            final ImageView studentFontSizeLess = areaEdicion.findViewById(R.id.id_student_font_size_less);
            final ImageView studentFontSizeMore = areaEdicion.findViewById(R.id.id_student_font_size_more);
            // typeRowSize makes this bar write pendingStudentFontSize, which confirm forwards to
            // the table's student cells.
            this.setupSeekBar(studentFontSize, studentFontSizeLess, studentFontSizeMore,
                    studentFontSizeText,
                    settings.getInt("FONT_SIZE"), minWidth, minHeight,
                    typeRowSize);
            studentFontSizeText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStudentFontSizeDialog(studentFontSize, studentFontSizeText, v);
                }
            });

            final TextView titleText = areaEdicion.findViewById(R.id.id_title_size_text);
            final SeekBar title = areaEdicion.findViewById(R.id.id_title_size);
            final ImageView titleLess = areaEdicion.findViewById(R.id.id_title_size_less);
            final ImageView titleMore = areaEdicion.findViewById(R.id.id_title_size_more);
            this.setupSeekBar(title, titleLess, titleMore, titleText,
                    settings.getInt("TITLE_SIZE"), minWidth, minHeight,
                    typeTitleSize);
            titleText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTitleSizeDialog(title, titleText, v);
                }
            });

            final TextView subtitleText = areaEdicion.findViewById(R.id.id_subtitle_size_text);
            final SeekBar subtitleSize = areaEdicion.findViewById(R.id.id_subtitle_size);
            final ImageView subtitleLess = areaEdicion.findViewById(R.id.id_subtitle_size_less);
            final ImageView subtitleMore = areaEdicion.findViewById(R.id.id_subtitle_size_more);
            this.setupSeekBar(subtitleSize, subtitleLess, subtitleMore, subtitleText,
                    settings.getInt("SUBTITLE_SIZE"), minWidth, minHeight,
                    typeSubtitleSize);
            subtitleText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubtitleSizeDialog(subtitleSize, subtitleText, v);
                }
            });

            final TextView gradeText = areaEdicion.findViewById(R.id.id_grade_size_text);
            final SeekBar gradeSize = areaEdicion.findViewById(R.id.id_grade_size);
            final ImageView gradeLess = areaEdicion.findViewById(R.id.id_grade_size_less);
            final ImageView gradeMore = areaEdicion.findViewById(R.id.id_grade_size_more);
            this.setupSeekBar(gradeSize, gradeLess, gradeMore, gradeText,
                    settings.getInt("GRADE_FONT_SIZE"), minWidth, minHeight,
                    typeGradeSize);
            gradeText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGradeSizeDialog(gradeSize, gradeText, v);
                }
            });

            final TextView photoSizeText = areaEdicion.findViewById(R.id.id_photo_size_text);
            final SeekBar photoSize = areaEdicion.findViewById(R.id.id_photo_size);
            final ImageView photoLess = areaEdicion.findViewById(R.id.id_photo_size_less);
            final ImageView photoMore = areaEdicion.findViewById(R.id.id_photo_size_more);
            // The photo bar has its own bounds, minPhotoHeight to minPhotoWidth, and a single
            // pending value that confirm writes to both PHOTO_WIDTH and PHOTO_HEIGHT.
            this.setupSeekBar(photoSize, photoLess, photoMore, photoSizeText,
                    settings.getInt("STUDENT_PHOTO_SIZE"), minPhotoWidth, minPhotoHeight,
                    typePhotoSize);
            photoSizeText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhotoSizeDialog(photoSize, photoSizeText, v);
                }
            });

            PreferencesStore prefs = PreferencesStore.getInstance(getContext());

            groupColorView = areaEdicion.findViewById(R.id.id_color_grupo);
            // The three text colours come from preferences and not from the group, defaulting to
            // black for group and columns and to white for students; confirm saves them back under
            // the same keys.
            this.groupColor = prefs.getInt("COLOR_FONT_GROUP",
                    Color.BLACK);
            groupColorView.setBackgroundColor(this.groupColor);
            groupColorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // createWithType tags the picker with groupType so onColorChanged routes the
                    // result to setColorGroup.
                    ColorPicker.createWithType(GroupCellView.this,
                            getGroupColor(GroupCellView.this), groupType).show(GroupCellView.this.getContext());
                }
            });

            Button quitarGroupColor = areaEdicion.findViewById(R.id.id_quitar_grupo_color);
            quitarGroupColor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the group colour sets black, the same default used when the
                    // preference is missing; the field is set directly and not through
                    // setColorGroup, with the same effect.
                    getGroupColorView(GroupCellView.this).setBackgroundColor(
                            Color.BLACK);
                    setGroupColor(GroupCellView.this, Color.BLACK);
                }
            });

            this.columnColorView = areaEdicion
                    .findViewById(R.id.id_color_letras_columnas);
            this.columnColor = prefs.getInt("COLOR_FONT_COLUMNS",
                    Color.BLACK);
            columnColorView.setBackgroundColor(columnColor);
            columnColorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ColorPicker.createWithType(GroupCellView.this,
                            getColumnColor(GroupCellView.this), columnType).show(GroupCellView.this.getContext());
                }
            });

            Button quitarColumnColor = areaEdicion
                    .findViewById(R.id.id_quitar_letras_columnas_color);
            quitarColumnColor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getColumnColorView(GroupCellView.this).setBackgroundColor(
                            Color.BLACK);
                    setColumnColor(GroupCellView.this, Color.BLACK);
                }
            });


            this.studentColorView = areaEdicion
                    .findViewById(R.id.id_color_nombre_alumnos);
            this.studentColor = prefs.getInt("COLOR_FONT_STUDENTS",
                    Color.WHITE);
            studentColorView.setBackgroundColor(studentColor);
            studentColorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ColorPicker.createWithType(GroupCellView.this,
                            getStudentColor(GroupCellView.this), studentType).show(GroupCellView.this.getContext());
                }
            });

            Button quitarStudentColor = areaEdicion
                    .findViewById(R.id.id_quitar_students_color);
            quitarStudentColor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getStudentColorView(GroupCellView.this).setBackgroundColor(
                            Color.WHITE);
                    // The student default is white, matching the fallback used when the preference
                    // is read.
                    setStudentColor(GroupCellView.this, Color.WHITE);
                }
            });

            // Runs when the editor is confirmed. It first applies visible changes: the cell size,
            // each font or size whose pending value is above 0, the name and colour in GROUPS, the
            // subtitle and the student cell refreshes. It then fills one ContentValues for
            // GROUP_TERM with the main cell size, hide flags and changed sizes, mirroring them in
            // the settings Bundle, saves the subtitle as AULA in GROUPS and writes the colours to
            // preferences.
            DialogInterface.OnClickListener cambiarNombreGrupoListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picks the resize call from which pending sizes were set, passing 0 for an
                    // unchanged dimension so resizeCell keeps the current measured size. Example:
                    // only the height set to 300 gives applyCellSize(this, 0, 300). When neither
                    // was set, no resize happens.
                    if (pendingGroupHeight > 0 && pendingGroupWidth < 0) {
                        applyCellSize(GroupCellView.this, 0, pendingGroupHeight);
                    } else if (pendingGroupWidth > 0 && pendingGroupHeight < 0) {
                        applyCellSize(GroupCellView.this, pendingGroupWidth, 0);
                    } else if (pendingGroupWidth > 0 && pendingGroupHeight > 0) {
                        applyCellSize(GroupCellView.this, pendingGroupWidth,
                                pendingGroupHeight);
                    }

                    if (pendingFontSize > 0) {
                        applyGroupTitleFontSize(GroupCellView.this, pendingFontSize);
                    }

                    if (pendingStudentFontSize > 0) {
                        applyStudentFontSizeOf(GroupCellView.this,
                                pendingStudentFontSize);
                    }

                    if (pendingTitleSize > 0) {
                        applyTitleFontSize(GroupCellView.this, pendingTitleSize);
                    }
                    if (pendingSubtitleSize > 0) {
                        applySubTitleFontSize(GroupCellView.this, pendingSubtitleSize);
                    }
                    if (pendingGradeSize > 0) {
                        applyGradeFontSize(GroupCellView.this, pendingGradeSize);
                    }
                    if (pendingStudentRowHeight > 0) {
                        applyStudentHeight(GroupCellView.this, pendingStudentRowHeight);
                    }
                    if (pendingPhotoSize > 0) {
                        applyStudentPhotoSize(GroupCellView.this, pendingPhotoSize);
                    }

                    // COLOR is always written, even if unchanged, since titleColor was loaded from
                    // the same row when the editor opened.
                    ContentValues cv = new ContentValues();
                    cv.put("COLOR", titleColor);

                    String nombre = name.getText().toString();
                    // An empty name is neither written nor shown, so clearing the field keeps the
                    // old name.
                    if (!StringUtils2.isEmpty(nombre)) {
                        cv.put("NAME", nombre);
                    }
                    DatabaseHelper.getInstance(getContext()).updateRow(
                            "GROUPS",
                            cv,
                            "ID="
                                    + table.getGroupID());

                    if (!StringUtils2.isEmpty(nombre)) {
                        titleView.setText(nombre);
                    }

                    subtituloView.setText(subtitle.getText().toString());
                    subtituloView.setVisibility(StringUtils2.isEmpty(subtitle.getText().toString())
                            ? View.GONE : View.VISIBLE);

                    // Hidden photos refresh all student cells and shown photos relayout them;
                    // likewise hidden numbers reset the cells and shown numbers update them. These
                    // calls run before the two flags are stored in the settings Bundle further
                    // down.
                    if (hidePhotos.isChecked()) {
                        table.refreshAllStudentCells();
                    } else {
                        table.layoutAllStudentCells();
                    }

                    if (hideNumbers.isChecked()) {
                        table.resetAllStudentCells();
                    } else {
                        table.updateAllStudentCells();
                    }

                    // The same ContentValues is reused for the GROUP_TERM write, so COLOR and NAME
                    // are cleared out first.
                    cv.clear();

                    // mainWidth and mainHeight are updated only here, after resizeCell; onMeasure
                    // reads these fields, so this is what makes the cell itself take the new size
                    // on the next layout. GROUP_TERM always receives the current values, changed
                    // or not.
                    if (pendingGroupWidth > 0) {
                        setMainWidth(GroupCellView.this, pendingGroupWidth);
                    }
                    if (pendingGroupHeight > 0) {
                        setMainHeight(GroupCellView.this, pendingGroupHeight);
                    }
                    cv.put("MAIN_CELL_WIDTH", getMainWidth(GroupCellView.this));
                    cv.put("MAIN_CELL_HEIGHT", getMainHeight(GroupCellView.this));

                    // The hide flags go into the Bundle as booleans and into the database as ints
                    // through AppUtils.booleanToInt.
                    settings.putBoolean("HIDE_NUMBERS", hideNumbers.isChecked());
                    settings.putBoolean("HIDE_STUDENT_PHOTO", hidePhotos.isChecked());
                    cv.put("HIDE_NUMBERS", AppUtils.booleanToInt(hideNumbers.isChecked()));
                    cv.put("HIDE_PHOTOS", AppUtils.booleanToInt(hidePhotos.isChecked()));

                    // Each changed size is written under a table column and a settings key, and
                    // most pairs have different names, such as MAIN_TITLE_FONT_SIZE in the table
                    // and MAIN_FONT_SIZE in the Bundle, the key the constructor and editor read.
                    if (pendingFontSize > 0) {
                        cv.put("MAIN_TITLE_FONT_SIZE", pendingFontSize);
                        settings.putInt("MAIN_FONT_SIZE", pendingFontSize);
                    }
                    if (pendingStudentFontSize > 0) {
                        cv.put("STUDENT_FONT_SIZE", pendingStudentFontSize);
                        settings.putInt("FONT_SIZE", pendingStudentFontSize);
                    }
                    if (pendingTitleSize > 0) {
                        cv.put("TITLE_FONT_SIZE", pendingTitleSize);
                        settings.putInt("TITLE_SIZE", pendingTitleSize);
                    }
                    if (pendingSubtitleSize > 0) {
                        cv.put("SUBTITLE_FONT_SIZE", pendingSubtitleSize);
                        settings.putInt("SUBTITLE_SIZE", pendingSubtitleSize);
                    }
                    if (pendingGradeSize > 0) {
                        cv.put("GRADE_FONT_SIZE", pendingGradeSize);
                        settings.putInt("GRADE_FONT_SIZE", pendingGradeSize);
                    }

                    if (pendingStudentRowHeight > 0) {
                        cv.put("STUDENT_HEIGHT", pendingStudentRowHeight);
                        settings.putInt("STUDENT_ROW_HEIGHT", pendingStudentRowHeight);
                    }

                    if (pendingPhotoSize > 0) {
                        cv.put("PHOTO_WIDTH", pendingPhotoSize);
                        cv.put("PHOTO_HEIGHT", pendingPhotoSize);
                        settings.putInt("STUDENT_PHOTO_SIZE", pendingPhotoSize);
                    }

                    String where;
                    // With apply-to-all on, the update matches every GROUP_TERM row of the group;
                    // otherwise only the current term's row. Example: group 4 in term 2 gives
                    // GROUPID=4 AND TERMID=2.
                    if (applyAllCheck.isChecked()) {
                        where = "GROUPID="
                                + table.getGroupID();
                    } else {
                        where = "GROUPID="
                                + table.getGroupID()
                                + " AND "
                                + "TERMID"
                                + "=" + table.getTermID();
                    }
                    DatabaseHelper.getInstance(getContext()).updateRow(
                            "GROUP_TERM", cv, where);

                    // The subtitle is stored as AULA in GROUPS even when empty, so clearing the
                    // field clears the stored value.
                    cv.clear();
                    cv.put("AULA", subtitle.getText().toString());
                    DatabaseHelper.getInstance(getContext()).updateRow(
                            "GROUPS", cv,
                            "ID="
                                    + table.getGroupID());

                    // Colours are saved under fixed keys with no group ID, so every cell that
                    // reads them gets the same values; the title and table are recoloured before
                    // commit writes the preferences synchronously.
                    SharedPreferences.Editor editor = PreferencesStore
                            .getInstance(getContext()).edit();
                    editor.putBoolean("APLICAR_TODO_GRUPO",
                            applyAllCheck.isChecked());
                    editor.putInt("COLOR_FONT_GROUP",
                            getGroupColor(GroupCellView.this));
                    editor.putInt("COLOR_FONT_COLUMNS",
                            getColumnColor(GroupCellView.this));
                    editor.putInt("COLOR_FONT_STUDENTS",
                            getStudentColor(GroupCellView.this));
                    titleView.setTextColor(getGroupColor(GroupCellView.this));
                    table.setColorFontColumns(getColumnColor(GroupCellView.this));
                    table.setColorFontStudents(getStudentColor(GroupCellView.this));
                    editor.commit();
                }
            };
            // More options opens GroupOptionsDialog for the current group, term and tab; its
            // refresh callbacks reload the parent fragment.
            Button grupoOptionsButton = areaEdicion.findViewById(R.id.id_more_options);
            grupoOptionsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupCellView.this.showGroupDetails();
                }
            });

            Button editarAlumnosButton = areaEdicion
                    .findViewById(R.id.id_students_mng);
            editarAlumnosButton
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The student list dialog reports back through onStudentsRefresh,
                            // which reloads the parent fragment.
                            StudentListDialog dialog = new StudentListDialog(
                                    GroupCellView.this, GroupCellView.this.getGroupID(),
                                    GroupCellView.this.getTermID());
                            dialog.show(GroupCellView.this.getContext());
                        }
                    });

            // A failure to show the dialog gets a toast and a log entry; failures while building
            // it fall to the outer catch.
            try {
                AppUtils.showDialogWithMessage(
                        this.getContext(),
                        areaEdicion,
                        cambiarNombreGrupoListener,
                        this.titleView.getText() == null ? "" : this.titleView
                                .getText().toString(),
                        android.R.drawable.ic_menu_edit);
            } catch (Exception e) {
                AppUtils.showToastResId(this.getContext(), R.string.generic_error);
                AppUtils.logError(Log.ERROR,
                        "Error abriendo ventana MainCellView.modificarGrupo()",
                        e);
            }

        } catch (Exception ae) {
            AppUtils.reportError(this.getContext(), "MainCellView.modificarGrupo() ", ae);
        }
    }

    /**
     * Colour setters called from onColorChanged: each recolours the editor swatch and updates the
     * field that confirm saves. They rely on the editor having been built, since the swatch fields
     * are assigned only in showGroupEditor.
     */
    private void setColor(int color) {
        titleColorDrawable.setColor(color);
        titleColor = color;
    }

    private void setColorColumns(int color) {
        columnColorView.setBackgroundColor(color);
        columnColor = color;
    }

    private void setColorGroup(int color) {
        groupColorView.setBackgroundColor(color);
        groupColor = color;
    }

    private void setColorStudents(int color) {
        studentColorView.setBackgroundColor(color);
        studentColor = color;
    }

    /**
     * Sizes are raw pixels, matching the pixel values kept in settings and shown on the bars.
     */
    private void setGroupTitleFontSize(int size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Handles this cell's context menu items, returning true for the six handled IDs and false for
     * any other item.
     */
    public boolean onCellMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.id_menu_students_dhm) {
            // Clears the collapsed state of every column in the table.
            table.setAllColumnsCollapsed(false);
            return true;
        } else if (itemId == R.id.id_menu_group_settings) {
            showGroupDetails();
            return true;
        } else if (itemId == R.id.id_menu_info) {
            NotesDialog dialog = NotesDialog.create(this);
            dialog.show(getContext(), notes);
            return true;
        } else if (itemId == R.id.id_menu_students_edit) {
            StudentListDialog mgr = new StudentListDialog(this, getGroupID(), getTermID());
            mgr.show(getContext());
            return true;
        } else if (itemId == R.id.id_menu_unhide_student) {
            unhideStudents();
            return true;
        } else if (itemId == R.id.id_menu_group_edit) {
            showGroupEditor();
            return true;
        }
        return false;
    }

    /**
     * Clears HIDDEN on every STUDENT_GROUP row of this group in the current term, then reloads the
     * parent fragment so those students show again.
     */
    public void unhideStudents() {
        ContentValues cv = new ContentValues();
        cv.put("HIDDEN", 0);
        DatabaseHelper.getInstance(getContext()).updateRow(
                "STUDENT_GROUP",
                cv,
                "GROUPID=" + getGroupID() + " AND "
                        + "TERMID=" + getTermID());
        table.refreshParentFragment();
    }

    /**
     * Lets the user pick a student order for this group. A new choice is saved at once, except
     * item 10, which starts a GroupSorter without saving; item 7 also opens the student list.
     * Whatever is picked, dismissing the dialog reloads the parent fragment.
     */
    public void showSortDialog() {
        try {
            AlertDialogBuilder alertDialog = new AlertDialogBuilder(this.getContext());

            alertDialog.setTitle(R.string.order_f);

            final PreferencesStore prefs = PreferencesStore.getInstance(getContext());
            // The order is stored per group ID, so each group keeps its own choice.
            final int currentOrder = AppUtils.getOrderTypePref(prefs, this.getGroupID());

            alertDialog.setSingleChoiceItems(R.array.student_sorted, currentOrder,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // option 7 opens the student list even when already selected
                            if (currentOrder == which && which != 7) {
                                return;
                            }

                            // Item 10 skips saveOrderType, so the stored order stays as it was
                            // while the sorter runs.
                            switch (which) {
                                case 10:
                                    new GroupSorter(getContext(), groupIdOf(GroupCellView.this)).start();
                                    break;
                                default: {
                                    AppUtils.saveOrderType(prefs, groupIdOf(GroupCellView.this), which);
                                    if (which == 7) {
                                        StudentListDialog mgr = new StudentListDialog(
                                                GroupCellView.this,
                                                groupIdOf(GroupCellView.this),
                                                termIdOf(GroupCellView.this));
                                        mgr.show(getContext());
                                    }
                                    break;
                                }

                            }
                        }
                    });
            // OK has no listener; it only dismisses, which fires the refresh in the dismiss
            // listener.
            alertDialog.setPositiveButton(android.R.string.ok, null);
            Dialog d = alertDialog.create();
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (table != null)
                        table.refreshParentFragment();
                }
            });
            d.show();
        } catch (Exception e) {
            AppUtils.logError(Log.ERROR, "MainCellView.ordenar()", e);
            AppUtils.showToastResId(this.getContext(), R.string.generic_error);
        }
    }

    /**
     * Picks the view type, one TIPO_VISUALIZACION preference with no group ID in its key; a new
     * choice is committed and the parent fragment reloaded at once, while tapping the current item
     * does nothing.
     */
    public void showViewTypeDialog() {
        try {
            AlertDialogBuilder alertDialog = new AlertDialogBuilder(this.getContext());

            alertDialog.setTitle(R.string.order_f);

            final PreferencesStore prefs = PreferencesStore.getInstance(getContext());
            final int viewType = prefs.getInt("TIPO_VISUALIZACION", 0);

            alertDialog.setSingleChoiceItems(R.array.view_types_options, viewType,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (viewType == which) {
                                return;
                            }

                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putInt("TIPO_VISUALIZACION", which);
                            edit.commit();
                            if (table != null) {
                                table.refreshParentFragment();
                            }
                        }
                    });
            alertDialog.setPositiveButton(android.R.string.ok, null);
            Dialog d = alertDialog.create();
            d.show();
        } catch (Exception e) {
            AppUtils.logError(Log.ERROR, "MainCellView.visualizar()", e);
            AppUtils.showToastResId(this.getContext(), R.string.generic_error);
        }
    }

    /**
     * Routes a bar or dialog value to its pending field by option code; an unknown code changes
     * nothing. The value stays pending until the editor's confirm listener reads it.
     */
    public final void setPendingValue(int option, int value) {
        switch (option) {
            case typeGroupSize:
                this.pendingGroupWidth = value;
                break;
            case typeStudentSize:
                this.pendingGroupHeight = value;
                break;
            case typeColumnSize:
                this.pendingFontSize = value;
                break;
            case typeRowSize:
                this.pendingStudentFontSize = value;
                break;
            case typeTitleSize:
                this.pendingTitleSize = value;
                break;
            case typeSubtitleSize:
                this.pendingSubtitleSize = value;
                break;
            case typeGradeSize:
                this.pendingGradeSize = value;
                break;
            case typeStudentRowSize:
                this.pendingStudentRowHeight = value;
                break;
            case typePhotoSize:
                this.pendingPhotoSize = value;
                break;
        }
    }

    /**
     * Maps an absolute value onto a SeekBar whose progress starts at 0: progress = value -
     * minimumSize and max = maxValue - minimumSize. Example: value 40 in the range 24..56 gives
     * max 32, progress 16 and the label 40/56. The less and more buttons step by one and record at
     * once; dragging updates the label live and records only when the touch ends.
     */
    public final void setupSeekBar(final SeekBar seek, ImageView less, ImageView more,
                                   final TextView textView, int value, int maxValue,
                                   final int minimumSize, final int typeSize) {
        seek.setMax(maxValue - minimumSize);
        // Progress is set before the listener is attached, so seeding does not fire
        // onProgressChanged and the label is set by hand instead. SeekBar clamps progress to
        // 0..max, so an out-of-range stored value puts the bar at an end while the label shows the
        // stored number.
        seek.setProgress(value - minimumSize);
        textView.setText(value + "/" + (seek.getMax() + minimumSize));
        less.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepDownProgress(seek, typeSize, minimumSize, textView, v);
            }
        });
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepUpProgress(seek, minimumSize, typeSize, textView, v);
            }
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Shifts the progress back by minimumSize to the absolute size and records it only
                // on release, not on every step of a drag.
                int progress = seek.getProgress() + minimumSize;
                applyPendingValue(GroupCellView.this, typeSize, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Also fires for setProgress calls made by the step and typed-number methods when
                // the progress changes, so the label follows them as well as drags.
                progress += minimumSize;
                textView.setText(progress + "/" + (seek.getMax() + minimumSize));
            }
        });
    }

    /**
     * Opens the group options dialog with this view as its GroupChangeListener.
     */
    public final void showGroupDetails() {
        GroupOptionsDialog goAlert = new GroupOptionsDialog(this, this
                .getGroupID(), this.getTermID(), this.getTabID());
        goAlert.show(this.getContext());
    }

    /**
     * Group, term and tab IDs always come from the owning table, not from this view.
     */
    private int getGroupID() {
        return this.table.getGroupID();
    }

    private int getTermID() {
        return this.table.getTermID();
    }

    private int getTabID() {
        return this.table.getTabID();
    }

    /**
     * Routes a picker result by its element type: the three typed pickers update the group,
     * student or column swatch, and any other type updates the title colour. Only fields and
     * swatches change; storing waits for the editor's confirm.
     */
    @Override
    public void onColorChanged(ColorPicker colorPicker) {
        int color = colorPicker.getColor();
        int element = colorPicker.getElementType();
        switch (element) {
            case groupType:
                this.setColorGroup(color);
                break;
            case studentType:
                this.setColorStudents(color);
                break;
            case columnType:
                this.setColorColumns(color);
                break;
            default:
                this.setColor(color);
        }
    }

    /**
     * Both refresh callbacks reload the whole parent fragment rather than updating this cell.
     */
    @Override
    public void onGroupRefresh() {
        this.table.refreshParentFragment();
    }

    @Override
    public void onStudentsRefresh() {
        this.table.refreshParentFragment();
    }

    /**
     * Takes the notes from NotesDialog, updates the field and the info icon, then writes NOTES
     * into GROUP_TERM for this group and term.
     */
    @Override
    public void onNotesChanged(NotesDialog notesDialog) {
        this.notes = notesDialog.getNotes();
        ContentValues cv = new ContentValues();
        ImageView iconInfo = this.findViewById(R.id.info);
        if (StringUtils2.isEmpty(notes)) {
            iconInfo.setVisibility(View.INVISIBLE);
        } else {
            iconInfo.setVisibility(View.VISIBLE);
        }
        cv.put("NOTES", this.notes);
        // A notesId of 0 means getNotas found no GROUP_TERM row for this group and term, so a new
        // row is inserted. getNotas is called after this insert to refresh notesId, so a second
        // notes change on the same instance updates that row.
        if (this.notesId == 0) {
            // A new row needs its group and term keys, which an update finds through the where
            // clause instead.
            cv.put("GROUPID", getGroupID());
            cv.put("TERMID", getTermID());
            DatabaseHelper.getInstance(this.getContext()).insertRow(
                    "GROUP_TERM", cv);
            getNotas();
        } else {
            String where = "TERMID="
                    + getTermID() + " AND "
                    + "GROUPID="
                    + getGroupID();
            DatabaseHelper.getInstance(this.getContext()).updateRow(
                    "GROUP_TERM", cv, where);
        }
    }

    /**
     * Supplies the object a context menu handler receives for a long press on this cell: a
     * CellContextMenuInfo wrapping this view, with its type set to the string "3".
     */
    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        CellContextMenuInfo info = new CellContextMenuInfo(this);
        info.setType("3");
        return info;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * Moves the bar up one step unless already at max, then records the new absolute value and
     * updates the label. Example: progress 15 with measurePixels 24 becomes 16, records 40 and
     * shows 40/56 for a max of 32.
     */
    private void stepUpProgress(SeekBar dateSelector, int measurePixels, int option,
                                TextView selectedValue, View v) {
        int progress = dateSelector.getProgress();
        int max = dateSelector.getMax();
        if (progress >= max) {
            return;
        }
        dateSelector.setProgress(++progress);
        progress += measurePixels;
        this.setPendingValue(option, progress);
        selectedValue.setText(progress + "/"
                + (dateSelector.getMax() + measurePixels));
    }

    /**
     * Typed-number dialog for the grade font size: starts at the bar's current absolute value and
     * passes minWidth, the top of the font bars; the number chosen goes through applyGradeSize.
     */
    private void showGradeSizeDialog(final SeekBar dateSelector, final TextView selectedValue,
                                     View v) {
        String title = this.getContext().getString(R.string.grade_text_size);
        AppUtils.showNumberInputDialog(this.getContext(),
                title,
                String.valueOf(dateSelector.getProgress() + minHeight),
                minWidth,
                new AppUtils.NumberListener() {
                    @Override
                    public void onNumberSelected(int selection) {
                        applyGradeSize(dateSelector, selectedValue, selection);
                    }
                });
    }

    /**
     * Moves the bar to the typed number and records it as pending. The pending value is the number
     * as entered; only the bar position is clamped by SeekBar.
     */
    private void applyGradeSize(SeekBar dateSelector, TextView selectedValue, int selection) {
        dateSelector.setProgress(selection - minHeight);
        setPendingValue(typeGradeSize, selection);
        selectedValue.setText(selection + "/" + (dateSelector.getMax() + minHeight));
    }

    /**
     * Counterpart of stepUpProgress: does nothing at progress 0, otherwise steps down one and
     * records progress plus start.
     */
    private void stepDownProgress(SeekBar dateSelector, int option, int start, TextView selectedValue, View v) {
        int progress = dateSelector.getProgress();
        if (progress <= 0) {
            return;
        }
        dateSelector.setProgress(--progress);
        progress += start;
        this.setPendingValue(option, progress);
        selectedValue.setText(progress + "/"
                + (dateSelector.getMax() + start));
    }

    /**
     * Same flow as the font dialogs, but offset by minPhotoHeight and passing minPhotoWidth, the
     * photo bar's bounds.
     */
    private void showPhotoSizeDialog(final SeekBar dateSelector, final TextView selectedValue, View v) {
        String title = this.getContext().getString(R.string.photo_size);
        AppUtils.showNumberInputDialog(this.getContext(),
                title,
                String.valueOf(dateSelector.getProgress() + minPhotoHeight),
                minPhotoWidth,
                new AppUtils.NumberListener() {
                    @Override
                    public void onNumberSelected(int selection) {
                        applyPhotoSize(dateSelector, selectedValue, selection);
                    }
                });
    }

    /**
     * Records the typed photo size under typePhotoSize; confirm later writes it to both photo
     * columns.
     */
    private void applyPhotoSize(SeekBar dateSelector, TextView selectedValue, int selection) {
        dateSelector.setProgress(selection - minPhotoHeight);
        setPendingValue(typePhotoSize, selection);
        selectedValue.setText(selection + "/" + (dateSelector.getMax() + minPhotoHeight));
    }

    /**
     * Subtitle, title, student and main title font dialogs follow the grade dialog's pattern and
     * differ only in their title string and the apply method they call.
     */
    private void showSubtitleSizeDialog(final SeekBar dateSelector, final TextView selectedValue, View v) {
        String title = GroupCellView.this.getContext().getString(
                R.string.subtitle_text_size);
        AppUtils.showNumberInputDialog(this.getContext(),
                title,
                String.valueOf(dateSelector.getProgress() + minHeight),
                minWidth,
                new AppUtils.NumberListener() {
                    @Override
                    public void onNumberSelected(int selection) {
                        applySubtitleSize(dateSelector, selectedValue, selection);
                    }
                });
    }

    private void showTitleSizeDialog(final SeekBar dateSelector, final TextView selectedValue, View v) {
        String title = this.getContext().getString(R.string.group_title_text_size);
        AppUtils.showNumberInputDialog(this.getContext(),
                title,
                String.valueOf(dateSelector.getProgress() + minHeight),
                minWidth,
                new AppUtils.NumberListener() {
                    @Override
                    public void onNumberSelected(int selection) {
                        applyTitleSize(dateSelector, selectedValue, selection);
                    }
                });
    }

    private void showStudentFontSizeDialog(final SeekBar dateSelector, final TextView selectedValue, View v) {
        String title = this.getContext().getString(R.string.group_students_text_size);
        AppUtils.showNumberInputDialog(this.getContext(),
                title,
                String.valueOf(dateSelector.getProgress() + minHeight),
                minWidth,
                new AppUtils.NumberListener() {
                    @Override
                    public void onNumberSelected(int selection) {
                        applyStudentFontSize(dateSelector, selectedValue, selection);
                    }
                });
    }

    private void showFontSizeDialog(final SeekBar dateSelector, final TextView selectedValue, View v) {
        String title = this.getContext().getString(
                R.string.group_titles_text_size);
        AppUtils.showNumberInputDialog(this.getContext(),
                title,
                String.valueOf(dateSelector.getProgress() + minHeight),
                minWidth,
                new AppUtils.NumberListener() {
                    @Override
                    public void onNumberSelected(int selection) {
                        applyFontSize(dateSelector, selectedValue, selection);
                    }
                });
    }

    /**
     * The four font apply methods differ only in option code; each offsets by minHeight, the
     * bottom of the font bars.
     */
    private void applyStudentFontSize(SeekBar dateSelector, TextView selectedValue, int selection) {
        dateSelector.setProgress(selection - minHeight);
        setPendingValue(typeRowSize, selection);
        selectedValue.setText(selection + "/"
                + (dateSelector.getMax() + minHeight));
    }

    private void applyTitleSize(SeekBar dateSelector, TextView selectedValue, int selection) {
        dateSelector.setProgress(selection - minHeight);
        setPendingValue(typeTitleSize, selection);
        selectedValue.setText(selection + "/"
                + (dateSelector.getMax() + minHeight));
    }

    private void applySubtitleSize(SeekBar dateSelector, TextView selectedValue, int selection) {
        dateSelector.setProgress(selection - minHeight);
        setPendingValue(typeSubtitleSize, selection);
        selectedValue.setText(selection + "/"
                + (dateSelector.getMax() + minHeight));
    }

    private void applyFontSize(SeekBar dateSelector, TextView selectedValue, int selection) {
        dateSelector.setProgress(selection - minHeight);
        setPendingValue(typeColumnSize, selection);
        selectedValue.setText(selection + "/"
                + (dateSelector.getMax() + minHeight));
    }

    /**
     * Size dialogs offset by the default cell size, the bottom of these bars, and pass maxCellSize
     * as the upper end.
     */
    private void showGroupHeightDialog(final SeekBar dateSelector, final TextView selectedValue, View v) {
        String title = this.getContext().getString(R.string.group_height);
        AppUtils.showNumberInputDialog(this.getContext(),
                title,
                String.valueOf(dateSelector.getProgress() + defaultCellHeight),
                maxCellSize,
                new AppUtils.NumberListener() {
                    @Override
                    public void onNumberSelected(int selection) {
                        applyGroupHeight(dateSelector, selectedValue, selection);
                    }
                });
    }

    /**
     * Width is offset by defaultCellWidth, unlike the height and row dialogs, which use
     * defaultCellHeight.
     */
    private void showGroupWidthDialog(final SeekBar dateSelector, final TextView selectedValue, View v) {
        String title = this.getContext().getString(R.string.group_width);
        AppUtils.showNumberInputDialog(this.getContext(),
                title,
                String.valueOf(dateSelector.getProgress() + defaultCellWidth),
                maxCellSize,
                new AppUtils.NumberListener() {
                    @Override
                    public void onNumberSelected(int selection) {
                        applyGroupWidth(dateSelector, selectedValue, selection);
                    }
                });
    }

    /**
     * The row spacing dialog passes maxRowHeight, the top of the student row bar.
     */
    private void showStudentRowDialog(final SeekBar dateSelector, final TextView selectedValue, View v) {
        String title = this.getContext().getString(R.string.list_vertical_spacing);
        AppUtils.showNumberInputDialog(this.getContext(),
                title,
                String.valueOf(dateSelector.getProgress() + defaultCellHeight),
                maxRowHeight,
                new AppUtils.NumberListener() {
                    @Override
                    public void onNumberSelected(int selection) {
                        applyStudentRowHeight(dateSelector, selectedValue, selection);
                    }
                });
    }

    /**
     * Records under typeStudentSize, which setPendingValue stores in pendingGroupHeight.
     */
    private void applyGroupHeight(SeekBar dateSelector, TextView selectedValue, int selection) {
        dateSelector.setProgress(selection - defaultCellHeight);
        setPendingValue(typeStudentSize, selection);
        selectedValue.setText(selection + "/"
                + (dateSelector.getMax() + defaultCellHeight));
    }

    private void applyGroupWidth(SeekBar dateSelector, TextView selectedValue, int selection) {
        dateSelector.setProgress(selection - defaultCellWidth);
        setPendingValue(typeGroupSize, selection);
        selectedValue.setText(selection + "/"
                + (dateSelector.getMax() + defaultCellWidth));
    }

    /**
     * Records under typeStudentRowSize; confirm applies it through StudentHeightTask and saves it
     * as STUDENT_HEIGHT.
     */
    private void applyStudentRowHeight(SeekBar dateSelector, TextView selectedValue, int selection) {
        dateSelector.setProgress(selection - defaultCellHeight);
        setPendingValue(typeStudentRowSize, selection);
        selectedValue.setText(selection + "/"
                + (dateSelector.getMax() + defaultCellHeight));
    }

    /**
     * Resizes the cell: 0 for a dimension keeps the current measured size, while a positive value
     * is also pushed to the table, width to the student cells and height to the activity cells.
     * Example: resizeCell(0, 300) keeps getWidth(), uses height 300 and calls only
     * setActivityCellsHeight. New TableRow.LayoutParams replace the current ones.
     */
    public final void resizeCell(int width, int height) {
        int layoutWidth = width == 0 ? this.getWidth() : width;
        int layoutHeight = height == 0 ? this.getHeight() : height;

        if (width > 0 && table != null) {
            table.setStudentCellsWidth(width);
        }
        if (height > 0 && table != null) {
            table.setActivityCellsHeight(height);
        }

        TableRow.LayoutParams dimension = new TableRow.LayoutParams(layoutWidth, layoutHeight);
        this.setLayoutParams(dimension);
    }

    /**
     * Font and photo setters forward to the table and do nothing when there is no table.
     */
    public final void setStudentFontSize(int size) {
        if (table != null) {
            table.setStudentFontSize(size);
        }
    }

    public final void setGradeFontSize(int size) {
        if (table != null) {
            table.setGradeFontSize(size);
        }
    }


    /**
     * Ignores the parent's measure specs and forces mainWidth by mainHeight with EXACTLY, so the
     * children are measured inside that size; layout params set by resizeCell do not change what
     * this method reports.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int newWidth = MeasureSpec.makeMeasureSpec(mainWidth,
                MeasureSpec.EXACTLY);
        int newHeight = MeasureSpec.makeMeasureSpec(mainHeight,
                MeasureSpec.EXACTLY);
        super.onMeasure(newWidth, newHeight);
        this.setMeasuredDimension(newWidth, newHeight);
    }

    public final void setStudentPhotoSize(int size) {
        if (table != null) {
            table.setStudentPhotoSize(size);
        }
    }

    /**
     * Reads GROUPS.COLOR for the given group and returns 0 when no row matches, which as an ARGB
     * int is transparent. The cursor is closed whether or not a row was found.
     */
    public final int loadGroupColor(int groupID) {
        int color = 0;
        String query = "SELECT ID, COLOR FROM GROUPS WHERE ID="
                + groupID;
        Cursor cursor = DatabaseHelper.getInstance(
                this.getContext()).query(query);
        if (cursor.moveToFirst()) {
            color = cursor.getInt(cursor.getColumnIndex("COLOR"));
        }
        cursor.close();
        return color;
    }

    /**
     * Reads NOTES and the row ID for this group and term; returns null when no row exists and then
     * leaves notesId as it was. With several matching rows only the first is used.
     */
    private String getNotas() {
        String nota = null;
        String query = "SELECT ID, NOTES FROM GROUP_TERM WHERE TERMID="
                + table.getTermID() + " AND GROUPID="
                + table.getGroupID();
        Cursor cursor = DatabaseHelper.getInstance(
                this.getContext()).query(query);
        if (cursor.moveToFirst()) {
            nota = cursor.getString(cursor
                    .getColumnIndex("NOTES"));
            this.notesId = cursor.getLong(cursor
                    .getColumnIndex("ID"));
        }
        cursor.close();
        return nota;
    }

    /**
     * Applies a student row height to the table. The work is posted to the UI thread through the
     * context, which must be an Activity; otherwise the cast throws and the stack trace text is
     * kept in errorMessage for onPostExecute.
     */
    public class StudentHeightTask extends AsyncTask<Void, Void, Object> {

        public Context context = null;

        public String errorMessage = null;

        public Exception exception = null;

        public int studentHeight = 0;

        public StudentHeightTask(Context context, int studentHeight) {
            super();
            this.context = context;
            this.studentHeight = studentHeight;
        }

        @Override
        public void onPreExecute() {
            // Clears any message from an earlier run before the background step.
            this.errorMessage = null;
        }

        @Override
        public void onPostExecute(Object result) {
            showError((Void) result);
        }

        @Override
        public Object doInBackground(Void... params) {
            try {
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Student heights and cell heights both receive the same value.
                        if (table != null) {
                            table.setStudentHeight(studentHeight);
                            table.setCellsHeight(studentHeight);
                        }
                    }
                });
            } catch (Exception ex) {
                this.errorMessage = AppUtils.stackTraceToString(ex);
            }
            return null;
        }

        /**
         * Reports only when doInBackground recorded an error message.
         */
        public void showError(Void unused) {
            if (errorMessage != null) {
                AppUtils.reportError(getContext(),
                        "ERROR StudentHeightTask()", exception);
            }
        }
    }

    /**
     * Static accessors and forwarders that take the view as a parameter; the editor's anonymous
     * listeners use them to read and change this view's fields and reach its private methods.
     */
    public static int termIdOf(GroupCellView groupOptions) {
        return groupOptions.getTermID();
    }

    public static int groupIdOf(GroupCellView groupOptions) {
        return groupOptions.getGroupID();
    }

    public static void applyGroupTitleFontSize(GroupCellView groupOptions, int fontSize) {
        groupOptions.setGroupTitleFontSize(fontSize);
    }

    public static void applyColor(GroupCellView groupOptions, int color) {
        groupOptions.setColor(color);
    }

    public static TableFixHeaders getTable(GroupCellView groupOptions) {
        return groupOptions.table;
    }

    public static ImageView getGroupColorView(GroupCellView groupOptions) {
        return groupOptions.groupColorView;
    }

    public static int getGroupColor(GroupCellView groupOptions) {
        return groupOptions.groupColor;
    }

    public static void setGroupColor(GroupCellView groupOptions, int color) {
        groupOptions.groupColor = color;
    }

    public static ImageView getColumnColorView(GroupCellView groupOptions) {
        return groupOptions.columnColorView;
    }

    public static int getColumnColor(GroupCellView groupOptions) {
        return groupOptions.columnColor;
    }

    public static void setColumnColor(GroupCellView groupOptions, int color) {
        groupOptions.columnColor = color;
    }

    public static ImageView getStudentColorView(GroupCellView groupOptions) {
        return groupOptions.studentColorView;
    }

    public static int getStudentColor(GroupCellView groupOptions) {
        return groupOptions.studentColor;
    }

    public static void setStudentColor(GroupCellView groupOptions, int color) {
        groupOptions.studentColor = color;
    }

    public static TextView getTitleView(GroupCellView groupOptions) {
        return groupOptions.titleView;
    }

    public static Bundle getSettings(GroupCellView groupOptions) {
        return groupOptions.settings;
    }

    public static void setMainWidth(GroupCellView groupOptions, int mainWidth) {
        groupOptions.mainWidth = mainWidth;
    }

    public static int getMainWidth(GroupCellView groupOptions) {
        return groupOptions.mainWidth;
    }

    public static void setMainHeight(GroupCellView groupOptions, int mainHeight) {
        groupOptions.mainHeight = mainHeight;
    }

    public static int getMainHeight(GroupCellView groupOptions) {
        return groupOptions.mainHeight;
    }

    public static void applyCellSize(GroupCellView groupOptions, int width, int height) {
        groupOptions.resizeCell(width, height);
    }

    public static void applyPendingValue(GroupCellView groupOptions, int option, int value) {
        groupOptions.setPendingValue(option, value);
    }

    public static void applyStudentFontSizeOf(GroupCellView groupOptions, int fontSize) {
        groupOptions.setStudentFontSize(fontSize);
    }

    public static void applyGradeFontSize(GroupCellView groupOptions, int fontSize) {
        groupOptions.setGradeFontSize(fontSize);
    }

    /**
     * These getters return the pending values, -1 until the editor changes them, not the values
     * stored in settings.
     */
    public static int getGroupWidth(GroupCellView groupOptions) {
        return groupOptions.pendingGroupWidth;
    }

    public static int getGroupHeight(GroupCellView groupOptions) {
        return groupOptions.pendingGroupHeight;
    }

    public static int getFontSize(GroupCellView groupOptions) {
        return groupOptions.pendingFontSize;
    }

    public static int getStudentFontSize(GroupCellView groupOptions) {
        return groupOptions.pendingStudentFontSize;
    }

    public static int getTitleSize(GroupCellView groupOptions) {
        return groupOptions.pendingTitleSize;
    }

    public static int getSubtitleSize(GroupCellView groupOptions) {
        return groupOptions.pendingSubtitleSize;
    }

    public static int getGradeSize(GroupCellView groupOptions) {
        return groupOptions.pendingGradeSize;
    }

    public static int getStudentRowHeight(GroupCellView groupOptions) {
        return groupOptions.pendingStudentRowHeight;
    }

    public static int getPhotoSize(GroupCellView groupOptions) {
        return groupOptions.pendingPhotoSize;
    }

    /**
     * Student row height is applied through an AsyncTask instead of a direct table call.
     */
    public static void applyStudentHeight(GroupCellView groupOptions, int height) {
        groupOptions.startStudentHeightTask(height);
    }

    /**
     * Each call creates and executes a new task, since an AsyncTask instance can run only once.
     */
    public final void startStudentHeightTask(int studentHeight) {
        StudentHeightTask task = new StudentHeightTask(getContext(), studentHeight);
        task.execute();
    }

    public static void applyStudentPhotoSize(GroupCellView groupOptions, int photoSize) {
        groupOptions.setStudentPhotoSize(photoSize);
    }

    public static void applySubTitleFontSize(GroupCellView groupOptions, int fontSize) {
        groupOptions.setSubTitleFontSize(fontSize);
    }

    public static void applyTitleFontSize(GroupCellView groupOptions, int fontSize) {
        groupOptions.setTitleFontSize(fontSize);
    }

    /**
     * Returns the cached notes field, not a fresh database read.
     */
    public static String getNotes(GroupCellView groupCellView) {
        return groupCellView.notes;
    }

    /**
     * The title colour as last loaded or picked in the editor; 0 until an editor has been opened.
     */
    public static int getTitleColor(GroupCellView groupCellView) {
        return groupCellView.titleColor;
    }

    /**
     * Title and subtitle font sizes go to the table, not to this cell's own title, which
     * setGroupTitleFontSize sizes.
     */
    public final void setSubTitleFontSize(int fontSize) {
        if (table != null) {
            table.setSubTitleFontSize(fontSize);
        }
    }

    public final void setTitleFontSize(int fontSize) {
        if (table != null) {
            table.setTitleFontSize(fontSize);
        }
    }

    /**
     * Opens the same group options dialog as showGroupDetails through a static call.
     */
    public static void openGroupOptions(GroupCellView groupCellView) {
        groupCellView.showGroupDetails();
    }

}
