package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;

import com.tordador.cuadernoprofesor.Application;
import com.tordador.cuadernoprofesor.R;

import java.text.Normalizer;
import java.util.Date;
import java.util.Locale;

import com.getkeepsafe.relinker.ReLinker;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The shared helper handed out by getInstance. It is null until the first construction and
     * again after resetInstance, reopen or the recovery path in query.
     */
    public static DatabaseHelper instance;
    /**
     * Cached connection that getDatabase returns while it is open. insertRow, updateRow,
     * columnExists and addColumnIfMissing read this field directly, so it must hold an open
     * connection to the right file when they run.
     */
    public SQLiteDatabase database = null;
    /**
     * Set to true by every insertRow and updateRow call, by DELETE or UPDATE statements through
     * executeWriteSql, and at the end of createAllTables and onUpgrade. Nothing in this class
     * lowers it except setChanged.
     */
    public boolean changed = false;
    /**
     * Used for string resources, preferences and default sizes during creation and upgrade, and to
     * rebuild the singleton from query.
     */
    public Context context;

    public DatabaseHelper(Context context) {
        // The file name and version 131 drive SQLiteOpenHelper: a new file goes to onCreate, and a
        // lower stored version goes to onUpgrade. Raising this number needs a matching block in
        // onUpgrade, or the new step never runs on existing installs.
        super(context, "data.cpdb", null, 131);
        this.context = context;
    }

    /**
     * Only clears the static reference. An open connection held by the old helper is not closed
     * here, which is why reopen closes it first.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Creates the helper on the first call and opens the database at once, so onCreate or
     * onUpgrade run inside this call. Later calls return the same object, whatever context they
     * pass. If an Exception is thrown before instance is assigned, instance stays null and null is
     * returned.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            try {
                try {
                    // The plain load is tried first. An UnsatisfiedLinkError falls back to
                    // loadNativeLibs, which lets ReLinker load each library SQLCipher asks for.
                    SQLiteDatabase.loadLibs(Application.getAppContext());
                } catch (UnsatisfiedLinkError e) {
                    SQLiteDatabase.loadLibs(Application.getAppContext(), DatabaseHelper::loadNativeLibs);
                }
                // instance is assigned before getDatabase runs so that migrateToCipher, which
                // reads instance.getPassword(), can work from inside getDatabase during this first
                // open.
                instance = new DatabaseHelper(context);
                instance.context = context;
                SQLiteDatabase db = instance.getDatabase();
                db.execSQL("PRAGMA cipher_memory_security = OFF;");
                db.execSQL("PRAGMA foreign_keys = ON;");
            } catch (Exception e) {
                e.printStackTrace();
                // Any Exception while opening lands here. If an earlier migrateToCipher set
                // MIGRACION_INTENTADA, the backup taken before that migration is restored.
                // instance may still hold the helper built above, and that helper is what gets
                // returned.
                Logger.exception("No se puede abrir. Vamos a intentar migrar la base de datos a la versi\u00f3n 4 " + e.getMessage(), e);
                //Si el último backup se ha generado antes de migrar a cipher hay que restaurarlo
                boolean migracion_intentada = PreferencesStore.get(context).getBoolean("MIGRACION_INTENTADA", false);
                if (migracion_intentada) {
                    restoreBackupBeforeMigration(context);
                }
            }
        }
        return instance;
    }

    /**
     * Called by SQLCipher with the library names it needs. Each name is loaded through
     * ReLinker.
     */
    public static void loadNativeLibs(String[] libs) {
        for (String lib : libs) {
            ReLinker.loadLibrary(Application.getAppContext(), lib);
        }
    }

    public static synchronized DatabaseHelper reopen(Context context) {
        try {
            try {
                if (instance != null) {
                    SQLiteDatabase db = instance.getDatabase();
                    db.close();
                }
            } catch (Exception localException) {
                localException.printStackTrace();
            }
            try {
                resetInstance();
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        } finally {
            resetInstance();
        }
        return getInstance(context);
    }

    /**
     * Called from getInstance after a failed open that followed a migration attempt.
     */
    public static void restoreBackupBeforeMigration(Context context) {

        // The flag is cleared before restoring, so a failing restore is not repeated on every
        // later open. Setting the flag again takes another migrateToCipher run.
        PreferencesStore.get(context).edit().putBoolean("MIGRACION_INTENTADA", false).apply();
        BackupManager2 backupManager = new BackupManager2();
        // This is the path that migrateToCipher saved after its backup. It stays null when that
        // backup threw, and then this method only logs.
        String backup_fullpath = PreferencesStore.get(context).getString("MIGRACION_FULLPATH", null);

        if (backup_fullpath == null) {
            Logger.error("Error intentar restaurar backup antes de migracion. backup_fullpath es NULL.");
        } else {
            Logger.info("restorePreMigratedDB se va a restaurar backup antes de migrar " + backup_fullpath);
            if (!backupManager.restoreBeforeMigration(context, backup_fullpath)) {
                Logger.error("Error restaurando BD antes de migrar. backup_fullpath=" + backup_fullpath);
            }
        }
    }

    public static String queryFirstString(SQLiteDatabase db, String query) {

        String result = "";
        Cursor cursor = db.query(query, new String[0]);
        if (cursor != null) {
            cursor.moveToFirst();
            result = cursor.getString(0);
            cursor.close();
        }
        return result;

    }

    public static boolean migrateToCipher(Context context) {

        try {
            Logger.info("cipherMigrate INICIO");

            if (context instanceof Activity) {
                AppUtils.lockOrientation((Activity) context);
            }

            AppUtils.showToast(context, "Migrating database....");
            BackupManager2 backupManager = new BackupManager2();

            try {
                // The database can't be opened yet, so the backup skips its probe query.
                backupManager.setSkipDbCheck(true);
                // Writes migrate.bak to the default backup folder. The returned path is kept in
                // preferences so restoreBackupBeforeMigration can find it.
                String backupFullPath = backupManager.backupToFolder(context, AppUtils.getDefaultBackupDirectory(context), "migrate.bak");
                PreferencesStore.get(context).edit().putString("MIGRACION_FULLPATH", backupFullPath).apply();
                Logger.info("Backup antes de migrar OK " + backupFullPath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set even when the backup above failed. A later failed getInstance will then call
            // restoreBackupBeforeMigration, which finds no path and only logs.
            PreferencesStore.get(context).edit().putBoolean("MIGRACION_INTENTADA", true).apply();

            // preKey does nothing. postKey runs after the password has been applied, which is the
            // point where cipher_migrate can rewrite the file into the current SQLCipher format. A
            // result that is not a number makes Integer.valueOf throw, and the method then ends
            // with false.
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {

                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    int result = Integer.valueOf(queryFirstString(database, "PRAGMA cipher_migrate")).intValue();
                    Logger.info("cipherMigrate RESULT=" + result);

                }
            };
            // The password comes from the static instance, so that field must already be set;
            // getInstance assigns it before its first getDatabase call. The path is resolved
            // through Application using the same file name the constructor passes to
            // SQLiteOpenHelper.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Application.getInstance().getDatabasePath("data.cpdb"), instance.getPassword(), null, hook);
            if (db != null) {
                db.close();
            }

            if (context instanceof Activity) {
                AppUtils.unlockOrientation((Activity) context, PreferencesStore.get(context));
            }
            return true;
        } catch (Exception e) {
            Logger.exception("Error migrando base de datos", e);
        }
        return false;
    }

    /**
     * Per-student comments table whose rows cascade away when their STUDENT_GROUP row is deleted.
     * It throws if the table already exists, which is why upgrade step 22 wraps its call in a try.
     */
    public static void createComentariosAlumnosTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE COMENTARIOS_ALUMNOS ( ID INTEGER NOT NULL CONSTRAINT pk_gt PRIMARY KEY AUTOINCREMENT, STUDENT_GROUP_ID INTEGER NOT NULL, COMENTARIO TEXT, FECHA TEXT, CONSTRAINT ID UNIQUE (ID), CONSTRAINT gt_student_group FOREIGN KEY (STUDENT_GROUP_ID) REFERENCES STUDENT_GROUP (ID) ON DELETE CASCADE );");

    }

    /**
     * Creates CURSO and inserts one course with ACTIVO=1 under a default name. It returns that
     * row's id, or -1 if the insert fails. On a fresh database the id is 1, the same value
     * getActiveCursoId falls back to.
     */
    public static long createCursoTable(Context context, SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CURSO ( ID INTEGER NOT NULL CONSTRAINT cgcursoid PRIMARY KEY AUTOINCREMENT, NAME TEXT, ACTIVO INTEGER DEFAULT 0, FECHA_INI TEXT, FECHA_FIN TEXT, CONSTRAINT ID UNIQUE (ID) );");

        //-------- Insertar el curso activo por defecto
        ContentValues values = new ContentValues();
        SchoolSpinnerHelper defaultCourseHelper = new SchoolSpinnerHelper();
        values.put("NAME", defaultCourseHelper.getDefaultCourseName(context));
        values.put("ACTIVO", 1);
        return db.insert("CURSO", null, values);
    }

    /**
     * Upgrade step 24: introduces courses and places every existing term, group and timetable row
     * in a new default course. Each ALTER has its own try, so a column that already exists does
     * not stop the rest. createCursoTable, however, runs outside any try, so its failure reaches
     * onUpgrade.
     */
    public static void updateCursoTables(Context context, SQLiteDatabase db) {

        // With a context but no database, an error dialog is shown. With no context at all, the
        // method returns silently.
        if (context == null || db == null) {
            if (context != null) {
                AppUtils.showErrorDialog(
                        context,
                        "ERROR crearTablaCursoActualizar(). db=null", null);
            }
            return;
        }
        //---- Insertar curso activo por defecto
        long curso_defecto_id = createCursoTable(context, db);

        //--- Añadir columna CURSOID a la tabla grupos
        try {
            db.execSQL("ALTER TABLE GROUPS ADD COLUMN CURSOID INTEGER;");
        } catch (Exception e2) {
        }

        //--- Cambiar columna de la tabla Term
        try {
            db.execSQL("ALTER TABLE TERM ADD COLUMN CURSOID INTEGER;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            db.execSQL("ALTER TABLE HORARIO ADD COLUMN AULA TEXT;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            db.execSQL("ALTER TABLE HORARIO ADD COLUMN CURSOID INTEGER;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }


        // Backfills the new course id. With an id of 1, for example, these become UPDATE TERM SET
        // CURSOID=1 and the same for GROUPS and HORARIO. The three updates share one try, so a
        // failure skips the ones after it.
        try {
            String sql = "UPDATE TERM SET CURSOID=" + curso_defecto_id;
            db.execSQL(sql);
            sql = "UPDATE GROUPS SET CURSOID=" + curso_defecto_id;
            db.execSQL(sql);

            sql = "UPDATE HORARIO SET CURSOID=" + curso_defecto_id;
            db.execSQL(sql);


        } catch (SQLException e) {
            e.printStackTrace();
        }

        // These are the same two indexes that createAllTables builds. If the first one already
        // exists, the second is skipped along with it.
        try {
            String sql = "CREATE INDEX idx_group_cursoid ON GROUPS (CURSOID); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_termd_cursoid ON TERM (CURSOID); ";
            db.execSQL(sql);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // ----- Añadir columna AULA a la tabla grupos
        try {
            // Step 25 adds the same column. Whichever of the two runs second fails on the
            // duplicate column, and the error is caught.
            db.execSQL("ALTER TABLE GROUPS ADD COLUMN AULA TEXT;");

        } catch (SQLException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Creates LIST_VALUES plus one grade type of TYPE 6 whose values run from 0 to 10. The grade
     * type is named in Spanish when the device language is es or ca, and in English otherwise.
     * Everything shares one try, so an existing LIST_VALUES table also stops the seeding.
     */
    public final void createListValuesTable(SQLiteDatabase sqLiteDatabase) {

        try {
            sqLiteDatabase.execSQL("CREATE TABLE LIST_VALUES ( ID INTEGER NOT NULL CONSTRAINT listvalues PRIMARY KEY AUTOINCREMENT, SAMPLE INTEGER DEFAULT 0, GRADETYPEID INTEGER NOT NULL , VALUE REAL, CONSTRAINT gradetypeid FOREIGN KEY (GRADETYPEID) REFERENCES GRADE_TYPE (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

            //-- Insertar grade type por defecto LIST_VALUES
            ContentValues values = new ContentValues();

            String name = "My custom values";
            String language = Locale.getDefault().getLanguage();
            switch (language) {
                case "es":
                case "ca":
                    name = "Mis valores";
                    break;
            }

            values.put("NAME", name);
            values.put("TYPE", 6);

            long grade_type_id = sqLiteDatabase.insert("GRADE_TYPE", null, values);

            // Cleared so that NAME and TYPE from the grade type row do not go into LIST_VALUES.
            // Inside the loop both keys are overwritten on each pass, giving eleven rows; pass 3,
            // for example, inserts VALUE 3.0 for the new grade type id.
            values.clear();
            for (int i = 0; i <= 10; i++) {
                values.put("GRADETYPEID", grade_type_id);
                values.put("VALUE", (float) i);
                sqLiteDatabase.insert("LIST_VALUES", null, values);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Join table between TABS and GROUPS, filled by linkTabsToGroups in upgrade step 107. If the
     * table already exists, the error is only printed.
     */
    public final void createTabsGroupsTable(SQLiteDatabase sqLiteDatabase) {

        try {
            sqLiteDatabase.execSQL("CREATE TABLE TABS_GROUPS ( ID INTEGER NOT NULL CONSTRAINT KeyComments PRIMARY KEY AUTOINCREMENT, TYPE INTEGER NOT NULL DEFAULT 0, GROUPID INTEGER, TABID INTEGER, CONSTRAINT groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT tabid FOREIGN KEY (TABID) REFERENCES TABS (ID) ON DELETE CASCADE );");

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the whole current schema for a new file and seeds its fixed rows: default course,
     * timetable name, custom list grade type, config row, attendance icons, two tabs and 20
     * favourite colours. SQLite accepts foreign keys to tables created later, but each seeding
     * step needs its own tables to exist first. So createHorarioNombreTable follows CURSO,
     * insertAttendanceIcons follows ATTENDANCE_LIST_ICON, and createDefaultTabs follows TABS and
     * ACTIVITY. One try covers everything: the first error skips all that follows and is recorded
     * as a notification.
     */
    public final void createAllTables(SQLiteDatabase db) {
        try {


            //--------- Tablas
            createCursoTable(context, db);

            // CELL holds one grade per student and activity. Its rows disappear when either the
            // student or the activity is deleted.
            db.execSQL("CREATE TABLE CELL( ID INTEGER NOT NULL CONSTRAINT ID PRIMARY KEY AUTOINCREMENT, STUDENTID INTEGER NOT NULL,  ACTIVITYID INTEGER NOT NULL,  COLOR INTEGER,  GRADE TEXT, GRADETEXT TEXT,ICON_COLOR INTEGER DEFAULT 0,  NOTES TEXT,  ICON1 TEXT,  ICON2 TEXT,  FECHA_CREACION TEXT,  FECHA_MODIFICACION TEXT,  ICON1_COLOR INTEGER DEFAULT 0,  ICON2_COLOR INTEGER DEFAULT 0,  MIN_REQUIRED INTEGER DEFAULT 1,  LINKED INTEGER DEFAULT 0,  LINKED_PARENT INTEGER DEFAULT -1,  CONSTRAINT ID UNIQUE (ID),   CONSTRAINT Student FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE,   CONSTRAINT Activity FOREIGN KEY (ACTIVITYID) REFERENCES ACTIVITY (ID) ON DELETE CASCADE );");


            // STUDENT's DDL comes from studentTableSql, which gives its name columns NOCASE
            // collation.
            db.execSQL(studentTableSql("STUDENT"));

            db.execSQL("CREATE TABLE TERM ( ID INTEGER NOT NULL CONSTRAINT Key2 PRIMARY KEY AUTOINCREMENT,  SAMPLE INTEGER DEFAULT 0, NAME TEXT, CURSOID INTEGER, CONSTRAINT ID UNIQUE (ID) );");


            db.execSQL("CREATE TABLE GROUPS ( ID INTEGER NOT NULL CONSTRAINT Key4 PRIMARY KEY AUTOINCREMENT,  SAMPLE INTEGER DEFAULT 0, NAME TEXT,  COLOR INTEGER, NOTES TEXT, AULA TEXT, HORAS INTEGER DEFAULT 0, ITACA_GRUPOID INTEGER DEFAULT 0, CURSOID INTEGER, CONSTRAINT ID UNIQUE (ID) );");


            //-- Grade Type
            db.execSQL("CREATE TABLE GRADE_TYPE ( ID INTEGER NOT NULL CONSTRAINT pkgt PRIMARY KEY AUTOINCREMENT,  SAMPLE INTEGER DEFAULT 0, NAME TEXT, TYPE INTEGER, DECIMALS INTEGER DEFAULT 0, ROUND_TYPE INTEGER, TIPO_ASISTENCIA INTEGER, TIPO_ASISTENCIA_CALCULO INTEGER DEFAULT 0, MIN REAL DEFAULT 0, MAX REAL DEFAULT 10, MIN_PASS REAL DEFAULT 5, MIN_CALC REAL DEFAULT 0, MIN_CALC_DEFAULT REAL DEFAULT 0, RUBRICA_PORCENTAJE_AUTO REAL DEFAULT 1, COUNTER_VALUE REAL DEFAULT 0, CONSTRAINT ID UNIQUE (ID) );");

            //---- Symbol Grade
            db.execSQL("CREATE TABLE SYMBOL_GRADE ( ID INTEGER NOT NULL CONSTRAINT Key10 PRIMARY KEY AUTOINCREMENT,  SAMPLE INTEGER DEFAULT 0, NAME TEXT, CONSTRAINT ID UNIQUE (ID) );");


            db.execSQL("CREATE TABLE SYMBOL_GRADE_VALUES ( ID INTEGER NOT NULL CONSTRAINT sgvid PRIMARY KEY AUTOINCREMENT, SYMBOLGRADEID INTEGER, NAME TEXT, MIN REAL, MAX REAL, CONSTRAINT ID UNIQUE (ID), CONSTRAINT SymbolGrade FOREIGN KEY (SYMBOLGRADEID) REFERENCES SYMBOL_GRADE (ID) ON DELETE CASCADE );");


            db.execSQL("CREATE TABLE STUDENT_CLASSROOM ( ID INTEGER NOT NULL CONSTRAINT ST_CL PRIMARY KEY AUTOINCREMENT, CLASSROOMID INTEGER NOT NULL, STUDENTID INTEGER NOT NULL, CONSTRAINT ID UNIQUE (ID), CONSTRAINT Classroom FOREIGN KEY (CLASSROOMID) REFERENCES CLASSROOM (ID) ON DELETE CASCADE, CONSTRAINT Academic FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE);");

            db.execSQL("CREATE TABLE STUDENT_GROUP ( ID INTEGER NOT NULL CONSTRAINT ST_GR PRIMARY KEY AUTOINCREMENT, STUDENTID INTEGER NOT NULL , GROUPID INTEGER NOT NULL, TERMID INTEGER NOT NULL, ITACA_GRUPOID INTEGER DEFAULT 0,  COLOR INTEGER,  ICON1 TEXT,  ICON2 TEXT,  ICON1_COLOR INTEGER DEFAULT 0,  ICON2_COLOR INTEGER DEFAULT 0,  HIDDEN INTEGER DEFAULT 0,  POSITION INTEGER,  HEIGHT INTEGER,  NOTES TEXT,  LOCK_HEIGHT INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT sg_studentid FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE, CONSTRAINT sg_termid FOREIGN KEY (TERMID) REFERENCES TERM (ID) ON DELETE CASCADE, CONSTRAINT sg_Groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE);");

            db.execSQL("CREATE TABLE CLASSROOM ( ID INTEGER NOT NULL CONSTRAINT Key7 PRIMARY KEY AUTOINCREMENT, NAME TEXT,  SAMPLE INTEGER DEFAULT 0, DESCRIPTION TEXT, TUTOR TEXT, CONSTRAINT ID UNIQUE (ID));");

            db.execSQL("CREATE TABLE CATEGORY ( ID INTEGER NOT NULL CONSTRAINT Key7 PRIMARY KEY AUTOINCREMENT, NAME TEXT,  SAMPLE INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID));");

            db.execSQL("CREATE TABLE ACTIVITY ( ID INTEGER NOT NULL CONSTRAINT Key3 PRIMARY KEY AUTOINCREMENT, TERMID INTEGER NOT NULL, GROUPID INTEGER NOT NULL, TABID INTEGER NOT NULL, SYMBOLGRADEID INTEGER, GRADETYPEID INTEGER NOT NULL, COLORGRADEID INTEGER, AGRUPACIONID INTEGER, TITLE TEXT, SUBTITLE TEXT,  NOTES TEXT,  ICON1 TEXT,  ICON2 TEXT,  ICON1_COLOR INTEGER DEFAULT 0,  ICON2_COLOR INTEGER DEFAULT 0, HIDDEN INTEGER DEFAULT 0, LOCKED INTEGER DEFAULT 0, WIDTH INTEGER DEFAULT 0, DECIMALS INTEGER DEFAULT 0, ROUND_TYPE INTEGER DEFAULT 0, COLOR INTEGER, POSITION INTEGER, RECUPERA_DE INTEGER DEFAULT 0, OPTION INTEGER DEFAULT 0, SHOW_PERCENTAGE INTEGER DEFAULT 0, MIN_CALC REAL DEFAULT 0, MIN_CALC_DEFAULT REAL DEFAULT 0, SAMPLE INTEGER DEFAULT 0, CONVERTIR_RANGOS INTEGER DEFAULT 0, SAVE_ROUNDED INTEGER DEFAULT 0, COMPUTE_AS_ZERO INTEGER DEFAULT 1, LINKED INTEGER DEFAULT 0, LINKED_PARENT INTEGER DEFAULT -1, CONSTRAINT ID UNIQUE (ID), CONSTRAINT Term FOREIGN KEY (TERMID) REFERENCES TERM (ID) ON DELETE CASCADE, CONSTRAINT a_GroupId FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT a_TabId FOREIGN KEY (TABID) REFERENCES TABS (ID) ON DELETE CASCADE, CONSTRAINT a_GradeType FOREIGN KEY (GRADETYPEID) REFERENCES GRADE_TYPE (ID) ON DELETE CASCADE, CONSTRAINT a_SymbolGrade FOREIGN KEY (SYMBOLGRADEID) REFERENCES SYMBOL_GRADE (ID) ON DELETE SET NULL, CONSTRAINT a_ColorGrade FOREIGN KEY (COLORGRADEID) REFERENCES COLOR_GRADE (ID) ON DELETE SET NULL, CONSTRAINT a_Agrupacion FOREIGN KEY (AGRUPACIONID) REFERENCES AGRUPACIONES (ID) ON DELETE SET NULL );");

            db.execSQL("CREATE TABLE CALCULATIONS ( ID INTEGER NOT NULL CONSTRAINT Key15 PRIMARY KEY AUTOINCREMENT, MAINACTIVITYID INTEGER NOT NULL, ACTIVITYID INTEGER NOT NULL, PERCENTAGE REAL DEFAULT 0.0, FUNCION INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT MainActId FOREIGN KEY (MAINACTIVITYID) REFERENCES ACTIVITY (ID) ON DELETE CASCADE, CONSTRAINT Activityid FOREIGN KEY (ACTIVITYID) REFERENCES ACTIVITY (ID) ON DELETE CASCADE );");

            //---- ATTENDANCE_LIST_ICON
            db.execSQL("CREATE TABLE ATTENDANCE_LIST_ICON ( ID INTEGER NOT NULL CONSTRAINT attendance_icon PRIMARY KEY AUTOINCREMENT, ICON TEXT, ICON_COLOR INTEGER DEFAULT 0, TYPE INTEGER DEFAULT 0, DESC TEXT, CONSTRAINT ID UNIQUE (ID) );");

            // Shares its DDL with rebuildAttendanceList, which builds a backup table of the same
            // shape.
            createAttendanceListTable(db, "ATTENDANCE_LIST");

            db.execSQL("CREATE TABLE NOTIFICATIONS ( ID INTEGER NOT NULL CONSTRAINT KeyNot PRIMARY KEY AUTOINCREMENT, MESSAGE TEXT, DATE TEXT NOT NULL, CONSTRAINT ID UNIQUE (ID) );");


            db.execSQL("CREATE TABLE BACKUP_HISTORY ( ID INTEGER NOT NULL CONSTRAINT KeyBack PRIMARY KEY AUTOINCREMENT, MESSAGE TEXT, DBFILE TEXT, PREFSFILE TEXT, TYPE TEXT, DEVICEID TEXT, DATE TEXT NOT NULL, CONSTRAINT ID UNIQUE (ID) );");


            db.execSQL("CREATE TABLE DIARY ( ID INTEGER NOT NULL CONSTRAINT KeyDiary PRIMARY KEY AUTOINCREMENT, TEXTO TEXT, FECHA TEXT, GROUPID INTEGER NOT NULL, CONSTRAINT groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

            db.execSQL("CREATE TABLE ATTACHED_FILES_DIARY ( ID INTEGER NOT NULL CONSTRAINT KeyAttachedFilesDiary PRIMARY KEY AUTOINCREMENT, FILENAME TEXT, FECHA TEXT, MIMETYPE TEXT, URI TEXT, GROUPID INTEGER NOT NULL, CONSTRAINT groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

            db.execSQL("CREATE TABLE ATTACHED_FILES_STUDENT ( ID INTEGER NOT NULL CONSTRAINT KeyAttachedFilesStudent PRIMARY KEY AUTOINCREMENT, FILENAME TEXT, FECHA TEXT, MIMETYPE TEXT, URI TEXT, STUDENTID INTEGER NOT NULL, GROUPID INTEGER NOT NULL, CONSTRAINT groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT studentid FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

            createDiaryStudentsTable(db);

            //----- Color Grade
            db.execSQL("CREATE TABLE COLOR_GRADE ( ID INTEGER NOT NULL CONSTRAINT color_grade PRIMARY KEY AUTOINCREMENT,  SAMPLE INTEGER DEFAULT 0, TIPO_VALOR INTEGER DEFAULT 0, NAME TEXT, CONSTRAINT ID UNIQUE (ID) );");


            db.execSQL("CREATE TABLE COLOR_GRADE_VALUES ( ID INTEGER NOT NULL CONSTRAINT cgvid PRIMARY KEY AUTOINCREMENT, COLORGRADEID INTEGER, COLOR INTEGER, VALOR REAL, COMPARADOR INTEGER DEFAULT 0, MIN REAL, MAX REAL, CONSTRAINT ID UNIQUE (ID), CONSTRAINT ColorGrade FOREIGN KEY (COLORGRADEID) REFERENCES COLOR_GRADE (ID) ON DELETE CASCADE );");

            //--------- Horario
            createHorarioNombreTable(db);
            // HORARIO rows cascade with their HORARIO_NOMBRE row. createHorarioNombreTable has
            // just created that table and seeded it with one row per course.
            db.execSQL("CREATE TABLE HORARIO ( ID INTEGER NOT NULL CONSTRAINT cgvid PRIMARY KEY AUTOINCREMENT, DIA INTEGER, ORDEN INTEGER, SPAN INTEGER DEFAULT 0, COLOR INTEGER, HORA_INICIO STRING, HORA_FIN STRING, TEXTO STRING, AULA TEXT, CURSOID INTEGER, GROUPID INTEGER DEFAULT 0, HORARIONOMBREID INTEGER, CONSTRAINT horarionombreid FOREIGN KEY (HORARIONOMBREID) REFERENCES HORARIO_NOMBRE (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

            db.execSQL("CREATE TABLE FREE_TEXT ( ID INTEGER NOT NULL CONSTRAINT free_text PRIMARY KEY AUTOINCREMENT, SAMPLE INTEGER DEFAULT 0, GRADETYPEID INTEGER NOT NULL , NAME TEXT, VALUE REAL, CONSTRAINT gradetypeid FOREIGN KEY (GRADETYPEID) REFERENCES GRADE_TYPE (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

            createListValuesTable(db);

            db.execSQL("CREATE TABLE ICON_GRADE ( ID INTEGER NOT NULL CONSTRAINT icon_grade PRIMARY KEY AUTOINCREMENT, SAMPLE INTEGER DEFAULT 0, GRADETYPEID INTEGER NOT NULL , ICON TEXT, ICON_COLOR INTEGER DEFAULT 0, VALUE REAL, CONSTRAINT gradetypeid FOREIGN KEY (GRADETYPEID) REFERENCES GRADE_TYPE (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

            //---- Tabla Group Term ( ID, TERMID, GROUPID, COLOR
            //-- Se pueden guardar el tamaño de las celdas de la cabecera
            db.execSQL("CREATE TABLE GROUP_TERM ( ID INTEGER NOT NULL CONSTRAINT pk_gt PRIMARY KEY AUTOINCREMENT, GROUPID INTEGER NOT NULL, TERMID INTEGER NOT NULL,  COLOR INTEGER,  NOTES TEXT, MAIN_CELL_WIDTH INTEGER DEFAULT 0, MAIN_CELL_HEIGHT INTEGER DEFAULT 0, HIDE_PHOTOS INTEGER DEFAULT 0, HIDE_NUMBERS INTEGER DEFAULT 0, PHOTO_WIDTH INTEGER DEFAULT 0, PHOTO_HEIGHT INTEGER DEFAULT 0, STUDENT_FONT_SIZE INTEGER DEFAULT 0, TITLE_FONT_SIZE INTEGER DEFAULT 0, SUBTITLE_FONT_SIZE INTEGER DEFAULT 0, GRADE_FONT_SIZE INTEGER DEFAULT 0, MAIN_TITLE_FONT_SIZE INTEGER DEFAULT 0, STUDENT_HEIGHT INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT gt_termid FOREIGN KEY (TERMID) REFERENCES TERM (ID) ON DELETE CASCADE, CONSTRAINT gt_Groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE);");

            // CONFIG holds a single row whose PASSWORD starts as NULL. That row is inserted
            // further down, after the remaining tables have been created.
            db.execSQL("CREATE TABLE CONFIG ( PASSWORD TEXT DEFAULT NULL );");

            //---- Colores favoritos
            db.execSQL("CREATE TABLE FAVOURITE_COLORS ( ID INTEGER NOT NULL CONSTRAINT pk_gt PRIMARY KEY AUTOINCREMENT, COLOR INTEGER DEFAULT 0, COLORNAME TEXT, CONSTRAINT ID UNIQUE (ID) );");

            db.execSQL("CREATE TABLE FORMULA( ID INTEGER NOT NULL CONSTRAINT Key15 PRIMARY KEY AUTOINCREMENT, ACTIVITYID INTEGER NOT NULL, FORMULA TEXT, CONSTRAINT ID UNIQUE (ID), CONSTRAINT Activityid FOREIGN KEY (ACTIVITYID) REFERENCES ACTIVITY (ID) ON DELETE CASCADE );");


            db.execSQL("CREATE TABLE FORMULA_ASSOCIATED_IDS ( ID INTEGER NOT NULL CONSTRAINT Key15 PRIMARY KEY AUTOINCREMENT, FORMULA_ID INTEGER NOT NULL,ASSOCIATED_ACTIVITY_ID INTEGER NOT NULL,CONSTRAINT ID UNIQUE (ID), CONSTRAINT FK_FORMULA_ID FOREIGN KEY (FORMULA_ID) REFERENCES FORMULA (ID) ON DELETE CASCADE);");


            //--- LICENSE
            db.execSQL("CREATE TABLE LICENSE ( ID INTEGER NOT NULL CONSTRAINT Keyl PRIMARY KEY AUTOINCREMENT, ORDER_ID INTEGER NOT NULL,PRODUCT_ID INTEGER NOT NULL,LICENSE_KEY TEXT NOT NULL,EXPIRES_AT TEXT NOT NULL,TIMES_ACTIVATED INTEGER NOT NULL,TIMES_ACTIVATED_MAX INTEGER NOT NULL,TOKEN TEXT NOT NULL,STATUS INTEGER NOT NULL,LICENSE_ID INTEGER NOT NULL,LAST_VALIDATION LONG NOT NULL,CONSTRAINT ID UNIQUE (ID));");

            //--- FAVICONS ------------
            createFavIconsTable(db);

            //--- TABS ---------------
            createTabsTable(db);

            //-- Insertar configuración
            db.execSQL("INSERT INTO CONFIG (PASSWORD) VALUES (NULL)");

            // updateCursoTables creates these same two indexes on the upgrade path.
            String sql = "CREATE INDEX idx_group_cursoid ON GROUPS (CURSOID); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_termd_cursoid ON TERM (CURSOID); ";
            db.execSQL(sql);

            insertAttendanceIcons(db);
            sql = "CREATE INDEX idx_cell_student ON CELL (STUDENTID); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_cell_activity ON CELL (ACTIVITYID); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_activity_term ON ACTIVITY (TERMID); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_activity_group ON ACTIVITY (GROUPID); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_activity_tab ON ACTIVITY (TABID); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_activity_gradetype ON ACTIVITY (GRADETYPEID); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_cell_student_name ON STUDENT (NAME); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_cell_student_surname ON STUDENT (SURNAME); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_student_group_group ON STUDENT_GROUP (GROUPID); ";
            db.execSQL(sql);
            sql = "CREATE INDEX idx_student_group_term ON STUDENT_GROUP (TERMID); ";
            db.execSQL(sql);
            sql = "CREATE INDEX idx_student_group_student ON STUDENT_GROUP (STUDENTID); ";
            db.execSQL(sql);

            // The tables are still empty at this point, so these UPDATEs change no rows. They
            // mirror upgrade steps 6 and 15, where existing rows receive the default sizes.
            sql = "UPDATE ACTIVITY SET WIDTH=" +
                    AppUtils.getDefaultActivityWidth(context);
            db.execSQL(sql);

            sql = "UPDATE STUDENT_GROUP SET HEIGHT=" +
                    AppUtils.getDefaultStudentHeight(context);

            db.execSQL(sql);

            sql = "UPDATE GROUP_TERM SET MAIN_CELL_WIDTH=" +
                    AppUtils.getDefaultMainCellWidth(context);
            db.execSQL(sql);
            sql = "UPDATE GROUP_TERM SET MAIN_CELL_HEIGHT=" +
                    AppUtils.getDefaultMainCellHeight(context);
            db.execSQL(sql);
            sql = "UPDATE GROUP_TERM SET PHOTO_WIDTH=" +
                    AppUtils.getDefaultPhotoWidth(context);
            db.execSQL(sql);
            sql = "UPDATE GROUP_TERM SET PHOTO_HEIGHT=" +
                    AppUtils.getDefaultPhotoHeight(context);
            db.execSQL(sql);
            sql = "UPDATE GROUP_TERM SET STUDENT_FONT_SIZE=" +
                    AppUtils.getDefaultStudentFontSize(context);
            db.execSQL(sql);
            sql = "UPDATE GROUP_TERM SET TITLE_FONT_SIZE=" +
                    AppUtils.getDefaultTitleFontSize(context);
            db.execSQL(sql);
            sql = "UPDATE GROUP_TERM SET SUBTITLE_FONT_SIZE=" +
                    AppUtils.getDefaultSubtitleFontSize(context);
            db.execSQL(sql);
            sql = "UPDATE GROUP_TERM SET GRADE_FONT_SIZE=" +
                    AppUtils.getDefaultGradeFontSize(context);
            db.execSQL(sql);
            sql = "UPDATE GROUP_TERM SET MAIN_TITLE_FONT_SIZE=" +
                    AppUtils.getDefaultMainTitleFontSize(context);
            db.execSQL(sql);
            sql = "UPDATE GROUP_TERM SET STUDENT_HEIGHT=" +
                    AppUtils.getDefaultStudentHeight(context);
            db.execSQL(sql);

            createComentariosAlumnosTable(db);

            //------- Create default TABS ---
            createDefaultTabs(db);

            //-----------------------
            insertFavouriteColors(db);

            //-------- Plano
            createPlanoTables(db);

            createRubricaTables(db);

            //----- AGRUPACIONES TABLES:
            createAgrupacionesTables(db);

            createCategoriesTables(db);

            createPurchasesTable(db);

            //-- rewarded premium table
            createRewardedPremiumTable(db);

            //-- comments
            createCommentsTable(db);

            createTabsGroupsTable(db);



        } catch (Exception e) {

            // The error is stored as a notification dated now. The row can only be written if
            // NOTIFICATIONS had already been created when the failing statement ran.
            String notification_title = "Error creating database tables. " + e.getMessage();
            ContentValues values = new ContentValues();
            DateUtils dateUtils = new DateUtils();
            values.put("DATE", dateUtils.formatDateOptionalTime(new Date(), true));
            values.put("MESSAGE", notification_title);
            db.insert("NOTIFICATIONS", null, values);

            e.printStackTrace();

        } finally {
            // Set whether creation succeeded or failed, so callers always treat a newly created
            // database as changed.
            changed = true;
        }
    }

    /**
     * All four drops share one try. If the first table is missing, the remaining three are not
     * dropped.
     */
    public final void dropItacaTables(SQLiteDatabase db) {

        try {

            //--- Eliminar tablas Itaca
            Logger.info("Drop tablas Itaca....");
            db.execSQL("DROP TABLE ITACA_CENTROS;");
            db.execSQL("DROP TABLE ITACA_GRUPOS;");
            db.execSQL("DROP TABLE ITACA_SESIONES_GRUPOS;");
            db.execSQL("DROP TABLE ITACA_LOGIN;");

        } catch (SQLException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Executes the statement on the current connection, then marks changed only when the trimmed
     * text starts with DELETE or UPDATE in upper case. So "  UPDATE X SET ..." counts, while
     * "delete ..." or an INSERT leaves the flag alone. A failing statement throws before the flag
     * is touched.
     */
    public void executeWriteSql(String sql) {
        getDatabase().execSQL(sql);
        sql = sql.trim();
        if (sql.startsWith("DELETE") || sql.startsWith("UPDATE")) {
            changed = true;
        }
    }

    /**
     * Returns the STUDENT DDL under any table name. NAME, SURNAME and their ASCII copies use
     * NOCASE collation, so equality tests and the name indexes compare ASCII letters without
     * regard to case.
     */
    public final String studentTableSql(String name) {
        return "CREATE TABLE " + name
                + "(   ID INTEGER NOT NULL   CONSTRAINT Key1 PRIMARY KEY AUTOINCREMENT,  SAMPLE INTEGER DEFAULT 0,  NAME TEXT COLLATE NOCASE,  SURNAME TEXT COLLATE NOCASE,  NAME_ASCII TEXT COLLATE NOCASE,  SURNAME_ASCII TEXT COLLATE NOCASE,  ITACA_ALUMNOID INTEGER,  EMAIL TEXT,  CODE TEXT,  DOB TEXT,  TEL TEXT,  NOTES TEXT,  PHOTO TEXT,  CONTACT1_NAME TEXT,  CONTACT1_TEL1 TEXT,  CONTACT1_TEL2 TEXT,  CONTACT1_EMAIL TEXT,  CONTACT1_RELATIONSHIP TEXT,  CONTACT1_PROFESSION TEXT,  CONTACT2_NAME TEXT,  CONTACT2_TEL1 TEXT,  CONTACT2_TEL2 TEXT,  CONTACT2_EMAIL TEXT,  CONTACT2_RELATIONSHIP TEXT,  CONTACT2_PROFESSION TEXT,  CONSTRAINT ID UNIQUE (ID) );";
    }

    /**
     * Returns the id of the first course with ACTIVO=1, or 1 when no course is active. 1 is the id
     * the default course gets on a fresh file.
     */
    public final long getActiveCursoId(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT ID FROM CURSO WHERE ACTIVO=1", null);
        long active_curso_id = 1;
        if (c.moveToFirst()) {
            int idx = c.getColumnIndex("ID");
            active_curso_id = c.getLong(idx);
        }
        c.close();
        return active_curso_id;
    }

    /**
     * Runs a raw query on the current connection. If getDatabase returns null, it tries once more.
     * If that also fails, it replaces the singleton through getInstance and returns null, so
     * callers must handle a null cursor.
     */
    public Cursor query(String sql) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor;
        if (db != null) {
            // A closed connection is replaced through getDatabase, which reopens it before the
            // query runs.
            cursor = (!db.isOpen() ? getDatabase() : db).rawQuery(sql, null);
        } else {
            SQLiteDatabase retryDb = getDatabase();
            cursor = retryDb != null ? retryDb.rawQuery(sql, null) : null;
            if (retryDb == null) {
                //--- Sin base de datos: recrear la instancia
                Context context = this.context;
                if (context != null) {
                    instance = null;
                    getInstance(context);
                }
            }
        }
        return cursor;
    }

    /**
     * Returns the cached connection while it is open; otherwise it opens the file with
     * getPassword, running onCreate or onUpgrade as needed before returning. An SQLiteException
     * from that open triggers migrateToCipher and one retry. If migration reports failure, the
     * field stays null and null is returned. The retry itself is not caught here.
     */
    public synchronized SQLiteDatabase getDatabase() {
        try {
            SQLiteDatabase current = database;
            if (current != null && current.isOpen()) {
                return database;
            }
            // The field is assigned only after getWritableDatabase returns. During onCreate and
            // onUpgrade it therefore still holds null or the previous connection.
            return database = getWritableDatabase(getPassword());
        } catch (SQLiteException e) {
            e.printStackTrace();
            Logger.exception("getDB ERROR. " + e.getMessage(), e);
            Logger.error("getDB se va a intentar migrar a cipher 4");
            database = null;
            if (migrateToCipher(context)) {
                database = getWritableDatabase(getPassword());
            }
            return database;
        }
    }

    /**
     * Looks up a group by name, ignoring case through UPPER on both sides, and returns the first
     * matching id or 0 when none matches. SQLite's built-in UPPER folds only ASCII letters. The
     * name passes through AppUtils.escapeSql before it is placed inside the quoted literal.
     */
    public final int findGroupIdByName(SQLiteDatabase db, String name) {
        int result = 0; //Not found
        Cursor cursor = db.rawQuery("SELECT ID FROM GROUPS WHERE UPPER(NAME)=UPPER('" + AppUtils.escapeSql(name) + "')", null);
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                int idx = cursor.getColumnIndex("ID");
                result = cursor.getInt(idx);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Builds the database key from a fixed prefix plus ten numbers appended in decimal. Each
     * number is the Character.getDirectionality code of the char computed as i*3+60, for i from 0
     * to 9. Nothing depends on input, so every call returns the same string; getDatabase and
     * migrateToCipher rely on that to open the same file.
     */
    public String getPassword() {

        String c = "";
        for (int i = 0; i < 10; i++) {
            char ch = (char) (i * 3 + 60);
            c += Character.getDirectionality(ch);
        }

        return "DB_PASSWORD_PLACEHOLDER" + c;
    }

    /**
     * Inserts through the cached connection, reopening it first when it is missing or closed.
     * Errors are logged and turned into -1, the value SQLite's insert also uses for failure, and
     * changed is set even then.
     */
    public long insertRow(String table, ContentValues values) {
        SQLiteDatabase current = database;
        if (current == null) {
            database = getDatabase();
        } else if (!current.isOpen()) {
            database = getDatabase();
        }
        long insert;
        try {
            insert = database.insert(table, null, values);
        } catch (Exception e) {
            Logger.errorTagged("ERR", "ERROR insert database. " + e.getMessage(), e);
            e.printStackTrace();
            AppUtils.logException(6, "DatabaseHelper.insert " + e.getMessage(), e);
            insert = -1L;
        }
        changed = true;
        return insert;
    }

    /**
     * Seeds six attendance icons, one per TYPE from 0 to 5: present in green; absent, late and
     * leaving in red; and the justified variants of absent and late in rgb(255,153,9). Upgrade
     * step 35 rewrites the same ICON and ICON_COLOR for each TYPE, so the two lists must change
     * together.
     */
    public final void insertAttendanceIcons(SQLiteDatabase sqLiteDatabase) {
        ContentValues values = new ContentValues();
        values.put("ICON", "gmd_clear");
        values.put("ICON_COLOR", Color.RED);
        values.put("DESC", context.getString(R.string.attendance_icon_absent));
        values.put("TYPE", 1);
        sqLiteDatabase.insert("ATTENDANCE_LIST_ICON", null, values);

        // Cleared between rows so that no key from the previous icon carries over.
        values.clear();
        values.put("ICON", "gmd_clear");
        values.put("ICON_COLOR", Color.rgb(255, 153, 9));
        values.put("DESC", context.getString(R.string.attendance_icon_absent_justify));
        values.put("TYPE", 3);
        sqLiteDatabase.insert("ATTENDANCE_LIST_ICON", null, values);


        values.clear();

        values.put("ICON", "gmd_access_time");
        values.put("ICON_COLOR", Color.RED);
        values.put("DESC", context.getString(R.string.attendance_icon_late));
        values.put("TYPE", 2);
        sqLiteDatabase.insert("ATTENDANCE_LIST_ICON", null, values);


        values.clear();

        values.put("ICON", "gmd_access_time");
        values.put("ICON_COLOR", Color.rgb(255, 153, 9));
        values.put("DESC", context.getString(R.string.attendance_icon_late_justify));
        values.put("TYPE", 4);
        sqLiteDatabase.insert("ATTENDANCE_LIST_ICON", null, values);


        values.clear();

        values.put("ICON", "cmd_run");
        values.put("ICON_COLOR", Color.RED);
        values.put("DESC", context.getString(R.string.attendance_icon_leaving));
        values.put("TYPE", 5);
        sqLiteDatabase.insert("ATTENDANCE_LIST_ICON", null, values);


        values.clear();

        values.put("ICON", "gmd_check");
        values.put("ICON_COLOR", Color.GREEN);
        values.put("DESC", context.getString(R.string.attendance_icon_present));
        values.put("TYPE", 0);
        sqLiteDatabase.insert("ATTENDANCE_LIST_ICON", null, values);
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Fills a newly created database with sample data through SampleDataSeeder. onCreate calls it
     * after createAllTables, so every table already exists.
     */
    public final void runSchemaMigrator(SQLiteDatabase db) {
        new SampleDataSeeder(context, db).createSampleData();
    }

    /**
     * Updates the rows matching whereClause, used without bind arguments; a null whereClause
     * updates the whole table. Unlike insertRow, errors propagate to the caller, and changed is
     * set only after the update returns.
     */
    public void updateRow(String table, ContentValues values, String whereClause) {
        SQLiteDatabase current = database;
        if (current == null) {
            database = getDatabase();
        } else if (!current.isOpen()) {
            database = getDatabase();
        }
        getDatabase().update(table, values, whereClause, null);
        changed = true;
    }

    /**
     * Upgrade step 106: copies existing note texts into COMMENTS as reusable entries. There is one
     * pass per source table, each with its own TYPE code: CELL 1, ACTIVITY 3, STUDENT_GROUP 5,
     * GROUP_TERM 6 and ATTENDANCE_LIST 7. Each pass keeps distinct texts only and skips NULL,
     * empty strings and the literal text 'null'.
     */
    public final void updateTableComments(SQLiteDatabase db) {
        Logger.debug("updateTableComments INICIO");
        Cursor c = db.rawQuery("SELECT DISTINCT NOTES FROM CELL C WHERE (NOTES IS NOT NULL) AND NOTES<>'null' AND NOTES<>''", null);
        DateUtils dateUtils = new DateUtils();

        if (c.moveToFirst()) {
            do {
                int index = c.getColumnIndex("NOTES");
                String comentario = c.getString(index);
                // The note is bound as an argument, so quotes inside it need no escaping. The date
                // and the active course id are spliced into the SQL, and getActiveCursoId runs a
                // query for every inserted row.
                db.execSQL("INSERT INTO COMMENTS (TEXTO, TYPE, FECHA, CURSOID) VALUES (?,1,'" + dateUtils.getCurrentDate()
                        + "'," + getActiveCursoId(db) + ")", new Object[]{comentario});
            } while (c.moveToNext());
        }
        c.close();

        c = db.rawQuery("SELECT DISTINCT NOTES FROM ACTIVITY WHERE (NOTES IS NOT NULL) AND NOTES<>'null' AND NOTES<>''", null);
        if (c.moveToFirst()) {
            do {
                int index = c.getColumnIndex("NOTES");
                String comentario = c.getString(index);
                db.execSQL("INSERT INTO COMMENTS (TEXTO, TYPE, FECHA, CURSOID) VALUES (?,3,'" + dateUtils.getCurrentDate()
                        + "'," + getActiveCursoId(db) + ")", new Object[]{comentario});
            } while (c.moveToNext());
        }
        c.close();

        c = db.rawQuery("SELECT DISTINCT NOTES FROM GROUP_TERM WHERE (NOTES IS NOT NULL) AND NOTES<>'null' AND NOTES<>''", null);
        if (c.moveToFirst()) {
            do {
                int index = c.getColumnIndex("NOTES");
                String comentario = c.getString(index);
                db.execSQL("INSERT INTO COMMENTS (TEXTO, TYPE, FECHA, CURSOID) VALUES (?,6,'" + dateUtils.getCurrentDate()
                        + "'," + getActiveCursoId(db) + ")", new Object[]{comentario});
            } while (c.moveToNext());
        }
        c.close();

        c = db.rawQuery("SELECT DISTINCT NOTES FROM STUDENT_GROUP WHERE (NOTES IS NOT NULL) AND NOTES<>'null' AND NOTES<>''", null);
        if (c.moveToFirst()) {
            do {
                int index = c.getColumnIndex("NOTES");
                String comentario = c.getString(index);
                db.execSQL("INSERT INTO COMMENTS (TEXTO, TYPE, FECHA, CURSOID) VALUES (?,5,'" + dateUtils.getCurrentDate()
                        + "'," + getActiveCursoId(db) + ")", new Object[]{comentario});
            } while (c.moveToNext());
        }
        c.close();

        c = db.rawQuery("SELECT DISTINCT COMENTARIO FROM ATTENDANCE_LIST WHERE (COMENTARIO IS NOT NULL) AND COMENTARIO<>'null' AND COMENTARIO<>''", null);
        if (c.moveToFirst()) {
            do {
                int index = c.getColumnIndex("COMENTARIO");
                String comentario = c.getString(index);
                db.execSQL("INSERT INTO COMMENTS (TEXTO, TYPE, FECHA, CURSOID) VALUES (?,7,'" + dateUtils.getCurrentDate()
                        + "'," + getActiveCursoId(db) + ")", new Object[]{comentario});
            } while (c.moveToNext());
        }
        c.close();

        Logger.debug("updateTableComments FIN");
    }

    /**
     * Upgrade step 107: links every tab with every group, so 2 tabs and 3 groups give 6
     * TABS_GROUPS rows with the default TYPE 0. The group cursor is rewound with moveToFirst for
     * each tab. With no tabs nothing is inserted, and only the tab cursor is closed.
     */
    public final void linkTabsToGroups(SQLiteDatabase db) {
        //--- Recorrer las tabs
        Cursor cursor2 = db.rawQuery("SELECT ID FROM TABS", null);
        if (cursor2.moveToFirst()) {
            Cursor cursor = db.rawQuery("SELECT ID FROM GROUPS", null);

            do {
                // Para cada tab recorrer los grupos..
                if (cursor.moveToFirst()) {
                    do {
                        db.execSQL("INSERT INTO TABS_GROUPS (GROUPID, TABID) VALUES (" + cursor.getLong(0)
                                + "," + cursor2.getLong(0) + ")");
                    } while (cursor.moveToNext());
                }
            } while (cursor2.moveToNext());
            cursor.close();
        }
        cursor2.close();
    }

    /**
     * Upgrade step 20: copies each non-empty STUDENT_GROUP note into COMENTARIOS_ALUMNOS, dated
     * now and linked by the STUDENT_GROUP id. The original NOTES column is left as it is.
     */
    public final void migrateStudentNotes(SQLiteDatabase db) {

        Cursor cursor = db.rawQuery("SELECT ID, NOTES FROM STUDENT_GROUP", null);
        if (cursor.moveToFirst()) {

            ContentValues values = new ContentValues();
            do {
                final String notes = cursor.getString(cursor.getColumnIndex("NOTES"));
                if (!StringUtils2.isEmpty(notes)) {
                    DateUtils dateUtils = new DateUtils();
                    String fecha = dateUtils.formatDateOptionalTime(new Date(), false);
                    //--- Insertar un registro en ComentariosAlumnos
                    values.clear();
                    values.put("COMENTARIO", cursor.getString(cursor.getColumnIndex("NOTES")));
                    values.put("FECHA", fecha);
                    values.put("STUDENT_GROUP_ID", cursor.getLong(cursor.getColumnIndex("ID")));
                    db.insert("COMENTARIOS_ALUMNOS", null, values);

                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Upgrade step 85: copies each grade type's DECIMALS and ROUND_TYPE onto the activities that
     * use it. A grade type 4 with 2 decimals and round type 1, for example, gives UPDATE ACTIVITY
     * SET DECIMALS=2, ROUND_TYPE=1 WHERE GRADETYPEID=4.
     */
    public final void roundActivityDecimals(SQLiteDatabase db) {

        Cursor cursor = db.rawQuery("SELECT * FROM GRADE_TYPE", null);
        if (cursor.moveToFirst()) {
            do {
                long gradetype_id = cursor.getLong(cursor.getColumnIndex("ID"));
                int decimals = cursor.getInt(cursor.getColumnIndex("DECIMALS"));
                int round_type = cursor.getInt(cursor.getColumnIndex("ROUND_TYPE"));
                String sql = "UPDATE ACTIVITY SET DECIMALS=" + decimals + ", ROUND_TYPE=" + round_type
                        + " WHERE GRADETYPEID=" + gradetype_id;
                db.execSQL(sql);

            } while (cursor.moveToNext());
        }
        cursor.close();

    }


    /**
     * Upgrade step 14: sets each timetable row's GROUPID from its TEXTO by a case-insensitive
     * match on the group name. A TEXTO of '3a' with a group '3A' of id 7 gives GROUPID 7, and text
     * that matches no group gives 0. Rows with empty text are left unchanged.
     */
    public final void assignHorarioGroups(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT ID, TEXTO FROM HORARIO", null);
        if (cursor.moveToFirst()) {
            do {
                String text = cursor.getString(cursor.getColumnIndex("TEXTO"));
                int id = cursor.getInt(cursor.getColumnIndex("ID"));

                if (!StringUtils2.isEmpty(text)) {

                    int groupId = findGroupIdByName(db, text);
                    String sql = "UPDATE HORARIO SET GROUPID=" + groupId + " WHERE ID=" + id;
                    db.execSQL(sql);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Upgrade step 62: fills NAME_ASCII and SURNAME_ASCII for search. NFD splits an accented
     * letter into its base letter and a combining mark, and dropping the non-ASCII chars removes
     * the mark, so "José" becomes "Jose". Surnames go through AppUtils.removeAccents instead. Both
     * values are stored trimmed.
     */
    public final void normalizeStudentNames(SQLiteDatabase db) {
        try {
            // One try covers the whole loop. A null NAME makes Normalizer.normalize throw, and the
            // catch then ends the pass, leaving the ASCII columns of the remaining rows unset.
            Cursor cursor = db.rawQuery("SELECT * FROM STUDENT", null);
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("NAME"));
                    String surname = cursor.getString(cursor.getColumnIndex("SURNAME"));

                    Logger.info("actualizaTablaStudent NORMALIZACION name original=" + name);

                    String name_norm = Normalizer.normalize(name, Normalizer.Form.NFD);
                    Logger.info("actualizaTablaStudent NORMALIZACION name norm 1=" + name_norm);

                    name_norm = name_norm.replaceAll("[^\\p{ASCII}]", "");
                    Logger.info("actualizaTablaStudent NORMALIZACION name norm 2=" + name_norm);

                    String surname_norm = AppUtils.removeAccents(surname);

                    long id = cursor.getLong(cursor.getColumnIndex("ID"));
                    String sql = "UPDATE STUDENT SET NAME_ASCII=?, SURNAME_ASCII=? WHERE ID=" + id;
                    db.execSQL(sql, new Object[]{name_norm.trim(), surname_norm.trim()});

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Adds a column only when columnExists reports it absent, and logs either way; an ALTER
     * failure is logged and swallowed. Both steps go through the database field, so that field
     * must be an open connection to the file being changed.
     */
    public void addColumnIfMissing(String tableName, String columnName, String columnType) {
        if (!columnExists(tableName, columnName)) {
            try {
                String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
                database.execSQL(sql);
                Log.i("DatabaseUpgrade", "Added " + columnName + " to " + tableName);
            } catch (SQLException e) {
                Log.e("DatabaseUpgrade", "Error adding " + columnName + " to " + tableName + ": " + e.getMessage());
            }
        } else {
            Log.i("DatabaseUpgrade", columnName + " already exists in " + tableName);
        }
    }

    /**
     * Inserts 20 fixed colours into FAVOURITE_COLORS. Only the COLOR key is set, and it is
     * overwritten before each insert, so COLORNAME stays NULL.
     */
    public final void insertFavouriteColors(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.clear();
        values.put("COLOR", Color.rgb(0xe9, 0x1e, 0x63));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0xf4, 0x43, 0x36));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x9c, 0x27, 0xb0));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x67, 0x3a, 0xb7));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x3f, 0x51, 0xb5));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x21, 0x96, 0xf3));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x03, 0xa9, 0xf4));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x00, 0xbc, 0xd4));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x00, 0x96, 0x88));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x4c, 0xaf, 0x50));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x8b, 0xc3, 0x4a));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0xcd, 0xdc, 0x39));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0xff, 0xeb, 0x3b));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0xff, 0x98, 0x00));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0xff, 0x57, 0x22));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x79, 0x55, 0x48));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x9e, 0x9e, 0x9e));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x60, 0x7d, 0x8b));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0x00, 0x00, 0x00));
        db.insert("FAVOURITE_COLORS", null, values);
        values.put("COLOR", Color.rgb(0xff, 0xff, 0xff));
        db.insert("FAVOURITE_COLORS", null, values);
    }

    /**
     * Upgrade step 18: rebuilds ATTENDANCE_LIST with the current DDL by copying through
     * ATTENDANCE_LIST_BACKUP. Only GROUPID, TERMID, STUDENTID, DATE, TYPE and COMENTARIO survive.
     * IDs are renumbered by AUTOINCREMENT, and the ITACA columns take their defaults. Any column
     * missing from the new DDL, such as ICONID from step 16, is dropped.
     */
    public final void rebuildAttendanceList(SQLiteDatabase db) {

        //---- Crear tabla de seguridad para los datos y volver a copiarlos después
        createAttendanceListTable(db, "ATTENDANCE_LIST_BACKUP");

        String sql = "INSERT INTO  ATTENDANCE_LIST_BACKUP (GROUPID, TERMID, STUDENTID, DATE, TYPE, COMENTARIO) SELECT GROUPID, TERMID, STUDENTID, DATE, TYPE, COMENTARIO FROM ATTENDANCE_LIST;";
        db.execSQL(sql);

        //-- Eliminar la tabla
        db.execSQL("DROP TABLE ATTENDANCE_LIST");

        //--- Crear la nueva tabla attendance
        createAttendanceListTable(db, "ATTENDANCE_LIST");

        String sql_select = "INSERT INTO  ATTENDANCE_LIST (GROUPID, TERMID, STUDENTID,  DATE, TYPE,COMENTARIO) SELECT GROUPID, TERMID, STUDENTID, DATE, TYPE,COMENTARIO FROM ATTENDANCE_LIST_BACKUP;";
        db.execSQL(sql_select);
        db.execSQL("DROP TABLE ATTENDANCE_LIST_BACKUP");
    }

    /**
     * Selects no rows with LIMIT 0, which still yields the column names, and reports whether
     * columnName is among them. Any error, such as a missing table or a null database field, is
     * logged and reported as false.
     */
    public final boolean columnExists(String tableName, String columnName) {
        Cursor cursor = null;
        try {
            // Query to check if the column exists
            String query = "SELECT * FROM " + tableName + " LIMIT 0";
            cursor = database.rawQuery(query, null);

            // Check if the column index in the result set is valid
            int index = cursor.getColumnIndex(columnName);
            return index != -1;
        } catch (Exception e) {
            Log.e("DatabaseUpgrade", "Error checking if column exists: " + e.getMessage());
            return false;
        } finally {
            // Ensure the cursor is closed if it was opened
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Creates the first tab (TYPE 0, DELETABLE 0) and points every activity at it. It then creates
     * a second tab of TYPE 1, which keeps the table default DELETABLE 1. During createAllTables
     * ACTIVITY is still empty, so the UPDATE only matters in upgrade step 33.
     */
    public final void createDefaultTabs(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("NAME", context.getString(R.string.tab_semana1));
        values.put("TYPE", 0);
        values.put("DELETABLE", 0);
        long tab_id = db.insert("TABS", null, values);

        //--- Linkar activities con la tab
        db.execSQL("UPDATE ACTIVITY SET TABID=" + tab_id);

        //-- Insertar segunda tab
        values.clear();
        values.put("NAME", context.getString(R.string.tab_semana2));
        values.put("TYPE", 1);
        db.insert("TABS", null, values);

    }



    /**
     * Creates the rubric tree, where each node points to a parent node and folders have ISFOLDER
     * 1, and adds one root folder with no parent or grade type. The localized folder name is
     * placed inside a quoted SQL literal rather than bound. Foreign key enforcement is switched
     * off around this insert and back on afterwards.
     */
    public final void createRubricaTreeView(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE RUBRICA_TREEVIEW ( ID INTEGER NOT NULL CONSTRAINT rubricas_treeview PRIMARY KEY AUTOINCREMENT, NAME TEXT, PARENTID INTEGER, ISFOLDER INTEGER DEFAULT 0, GRADETYPEID INTEGER, CONSTRAINT ID UNIQUE (ID), CONSTRAINT parentid FOREIGN KEY (PARENTID) REFERENCES RUBRICA_TREEVIEW (ID) ON DELETE CASCADE, CONSTRAINT gradetypeid FOREIGN KEY (GRADETYPEID) REFERENCES GRADE_TYPE (ID) ON DELETE CASCADE );");


        db.execSQL("PRAGMA foreign_keys = OFF;");
        String sql = "INSERT INTO RUBRICA_TREEVIEW (NAME,ISFOLDER, PARENTID,GRADETYPEID) VALUES " +
                "('" + context.getResources().getString(R.string.shared_rubricas) + "',1,NULL,NULL)";
        db.execSQL(sql);

        db.execSQL("PRAGMA foreign_keys = ON;");


    }

    /**
     * Builds the attendance table under the given name, so rebuildAttendanceList can make a backup
     * copy with identical columns. Rows cascade with their student, group and term.
     */
    public final void createAttendanceListTable(SQLiteDatabase db, String table_name) {
        db.execSQL("CREATE TABLE " + table_name
                + " ( ID INTEGER NOT NULL CONSTRAINT KeyATL PRIMARY KEY AUTOINCREMENT, STUDENTID INTEGER NOT NULL, GROUPID INTEGER NOT NULL, TERMID INTEGER NOT NULL, DATE TEXT NOT NULL, TYPE INTEGER DEFAULT 0, ITACA_SYNC INTEGER DEFAULT 0, ITACA_SYNC_DATA TEXT, ITACA_HORARIOID INTEGER, ITACA_SESIONID INTEGER, ITACA_GRUPOID INTEGER DEFAULT 0, COMENTARIO TEXT, CONSTRAINT ID UNIQUE (ID), CONSTRAINT studentid FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE, CONSTRAINT groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT termid FOREIGN KEY (TERMID) REFERENCES TERM (ID) ON DELETE CASCADE );");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // createAllTables must run first so that runSchemaMigrator finds every table in place.
        createAllTables(db);
        runSchemaMigrator(db);
    }

    /**
     * Left empty, so opening a file written with a higher version changes nothing in the schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Runs every versioned step between the stored version and 131, in ascending order. The block
     * for N runs when newVersion is N or when the upgrade passes over N. From 120 to 131, for
     * example, the 121 block runs because 131 > 121 and 120 < 121, while the 120 block does not.
     * Most steps catch their own errors, so duplicate tables or columns are skipped. A step
     * without a try that throws ends the whole upgrade in the outer catch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        try {
            if (newVersion == 4 || (newVersion > 4 && oldVersion < 4)) {

                // Step 4 creates GROUP_TERM with only its first columns. Steps 11 and 15 add the
                // size and font columns that createAllTables includes directly.
                sqLiteDatabase.execSQL("CREATE TABLE GROUP_TERM ( ID INTEGER NOT NULL CONSTRAINT pk_gt PRIMARY KEY AUTOINCREMENT, GROUPID INTEGER NOT NULL, TERMID INTEGER NOT NULL,  COLOR INTEGER,  NOTES TEXT, CONSTRAINT ID UNIQUE (ID), CONSTRAINT gt_termid FOREIGN KEY (TERMID) REFERENCES TERM (ID) ON DELETE CASCADE, CONSTRAINT gt_Groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE);");

                sqLiteDatabase.execSQL("CREATE TABLE FREE_TEXT ( ID INTEGER NOT NULL CONSTRAINT free_text PRIMARY KEY AUTOINCREMENT, SAMPLE INTEGER DEFAULT 0, GRADETYPEID INTEGER NOT NULL , NAME TEXT, VALUE REAL, CONSTRAINT gradetypeid FOREIGN KEY (GRADETYPEID) REFERENCES GRADE_TYPE (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");
                sqLiteDatabase.execSQL("ALTER TABLE CELL ADD COLUMN GRADETEXT TEXT;");

                // ICON_GRADE here has a COLOR column. The ICON_COLOR column used by the fresh
                // schema arrives in step 33.
                sqLiteDatabase.execSQL("CREATE TABLE ICON_GRADE ( ID INTEGER NOT NULL CONSTRAINT icon_grade PRIMARY KEY AUTOINCREMENT, SAMPLE INTEGER DEFAULT 0, GRADETYPEID INTEGER NOT NULL , ICON TEXT, COLOR INTEGER DEFAULT 0, VALUE REAL, CONSTRAINT gradetypeid FOREIGN KEY (GRADETYPEID) REFERENCES GRADE_TYPE (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

            }
            if (newVersion == 5 || (newVersion > 5 && oldVersion < 5)) {
                // CONFIG gets exactly one row with a NULL password, as in createAllTables.
                sqLiteDatabase.execSQL("CREATE TABLE CONFIG ( PASSWORD TEXT DEFAULT NULL );");
                sqLiteDatabase.execSQL("INSERT INTO CONFIG (PASSWORD) VALUES (NULL)");
            }
            if (newVersion == 6 || (newVersion > 6 && oldVersion < 6)) {
                // Gives existing rows the default sizes that AppUtils derives from the context.
                String sql = "UPDATE ACTIVITY SET WIDTH=" +
                        AppUtils.getDefaultActivityWidth(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE STUDENT_GROUP SET HEIGHT=" +
                        AppUtils.getDefaultStudentHeight(context);
                sqLiteDatabase.execSQL(sql);
            }
            if (newVersion == 9 || (newVersion > 9 && oldVersion < 9)) {
                // Step 9 applies the default student row height again.
                String sql = "UPDATE STUDENT_GROUP SET HEIGHT=" +
                        AppUtils.getDefaultStudentHeight(context);
                sqLiteDatabase.execSQL(sql);
            }

            if (newVersion == 11 || (newVersion > 11 && oldVersion < 11)) {
                String sql = "ALTER TABLE GROUP_TERM ADD COLUMN MAIN_CELL_WIDTH INTEGER";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE GROUP_TERM ADD COLUMN MAIN_CELL_HEIGHT INTEGER";
                sqLiteDatabase.execSQL(sql);

                //---- Favourites colors
                sqLiteDatabase.execSQL("CREATE TABLE FAVOURITE_COLORS ( ID INTEGER NOT NULL CONSTRAINT pk_gt PRIMARY KEY AUTOINCREMENT, COLOR INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID) );");
            }

            if (newVersion == 14 || (newVersion > 14 && oldVersion < 14)) {
                //----- Asignar el grupo a cada fila del horario
                assignHorarioGroups(sqLiteDatabase);
            }


            if (newVersion == 15 || (newVersion > 15 && oldVersion < 15)) {
                Log.d("DatabaseHelper", "OnUpgrade: INICIO actualizando version 15");
                //---- Campos para tamaños de celdas y letra
                String sql = "ALTER TABLE GROUP_TERM ADD COLUMN HIDE_PHOTOS INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE GROUP_TERM ADD COLUMN HIDE_NUMBERS INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);

                sql = "ALTER TABLE GROUP_TERM ADD COLUMN PHOTO_WIDTH INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE GROUP_TERM ADD COLUMN PHOTO_HEIGHT INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);

                sql = "ALTER TABLE GROUP_TERM ADD COLUMN STUDENT_FONT_SIZE INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE GROUP_TERM ADD COLUMN TITLE_FONT_SIZE INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE GROUP_TERM ADD COLUMN SUBTITLE_FONT_SIZE INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE GROUP_TERM ADD COLUMN GRADE_FONT_SIZE INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE GROUP_TERM ADD COLUMN MAIN_TITLE_FONT_SIZE INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE GROUP_TERM ADD COLUMN STUDENT_HEIGHT INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);


                // Once the columns exist, existing rows get the defaults from AppUtils instead of
                // the column default 0.
                sql = "UPDATE STUDENT_GROUP SET HEIGHT=" +
                        AppUtils.getDefaultStudentHeight(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET MAIN_CELL_WIDTH=" +
                        AppUtils.getDefaultMainCellWidth(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET MAIN_CELL_HEIGHT=" +
                        AppUtils.getDefaultMainCellHeight(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET PHOTO_WIDTH=" +
                        AppUtils.getDefaultPhotoWidth(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET PHOTO_HEIGHT=" +
                        AppUtils.getDefaultPhotoHeight(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET STUDENT_FONT_SIZE=" +
                        AppUtils.getDefaultStudentFontSize(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET TITLE_FONT_SIZE=" +
                        AppUtils.getDefaultTitleFontSize(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET SUBTITLE_FONT_SIZE=" +
                        AppUtils.getDefaultSubtitleFontSize(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET GRADE_FONT_SIZE=" +
                        AppUtils.getDefaultGradeFontSize(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET MAIN_TITLE_FONT_SIZE=" +
                        AppUtils.getDefaultMainTitleFontSize(context);
                sqLiteDatabase.execSQL(sql);
                sql = "UPDATE GROUP_TERM SET STUDENT_HEIGHT=" +
                        AppUtils.getDefaultStudentHeight(context);
                sqLiteDatabase.execSQL(sql);

                //------- Campo para bloquear altura STUDENT_GROUP
                sql = "ALTER TABLE STUDENT_GROUP ADD COLUMN LOCK_HEIGHT INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
                Log.d("DatabaseHelper", "OnUpgrade: FIN actualizando version 15");
            }

            if (newVersion == 16 || (newVersion > 16 && oldVersion < 16)) {
                //---- Se crea ATTENDANCE_LIST_ICON y se añaden columnas a ATTENDANCE_LIST
                sqLiteDatabase.execSQL("CREATE TABLE ATTENDANCE_LIST_ICON ( ID INTEGER NOT NULL CONSTRAINT attendance_icon PRIMARY KEY AUTOINCREMENT, ICON TEXT, CONSTRAINT ID UNIQUE (ID) );");
                String sql = "ALTER TABLE ATTENDANCE_LIST ADD COLUMN ICONID INTEGER";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE ATTENDANCE_LIST ADD COLUMN COMENTARIO TEXT";
                sqLiteDatabase.execSQL(sql);
            }

            if (newVersion == 18 || (newVersion > 18 && oldVersion < 18)) {
                // Rebuilt first, so the ICONID column added in step 16 does not survive.
                rebuildAttendanceList(sqLiteDatabase);

                //---- Ahora introduciran los iconos con el tipo...
                sqLiteDatabase.execSQL("DROP TABLE ATTENDANCE_LIST_ICON;");
                sqLiteDatabase.execSQL("CREATE TABLE ATTENDANCE_LIST_ICON ( ID INTEGER NOT NULL CONSTRAINT attendance_icon PRIMARY KEY AUTOINCREMENT, ICON TEXT, TYPE INTEGER DEFAULT 0, DESC TEXT, CONSTRAINT ID UNIQUE (ID) );");

                sqLiteDatabase.execSQL("ALTER TABLE GRADE_TYPE ADD COLUMN TIPO_ASISTENCIA INTEGER");

                // Seeds the typed icons into the recreated table; AppUtils.updateAttendanceList
                // then runs on the same database.
                insertAttendanceIcons(sqLiteDatabase);
                AppUtils.updateAttendanceList(sqLiteDatabase);

            }
            if (newVersion == 19 || (newVersion > 19 && oldVersion < 19)) {
                sqLiteDatabase.execSQL("ALTER TABLE GRADE_TYPE ADD COLUMN TIPO_ASISTENCIA_CALCULO INTEGER DEFAULT 0");
            }
            if (newVersion == 20 || (newVersion > 20 && oldVersion < 20)) {
                //----versión 20: Cambios para gestionar comentarios
                createComentariosAlumnosTable(sqLiteDatabase);
                migrateStudentNotes(sqLiteDatabase);
                String sql = "ALTER TABLE COLOR_GRADE_VALUES ADD COLUMN VALOR REAL";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE COLOR_GRADE_VALUES ADD COLUMN COMPARADOR INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);
                sql = "ALTER TABLE COLOR_GRADE ADD COLUMN TIPO_VALOR INTEGER DEFAULT 0";
                sqLiteDatabase.execSQL(sql);


            }
            // Repeats step 20's changes, each in its own try. Databases that already have them
            // fail quietly on the duplicates, while those missing any part receive it.
            if (newVersion == 22 || (newVersion > 22 && oldVersion < 22)) {
                String sql = "ALTER TABLE COLOR_GRADE ADD COLUMN TIPO_VALOR INTEGER DEFAULT 0";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    createComentariosAlumnosTable(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sql = "ALTER TABLE COLOR_GRADE_VALUES ADD COLUMN VALOR REAL";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sql = "ALTER TABLE COLOR_GRADE_VALUES ADD COLUMN COMPARADOR INTEGER DEFAULT 0";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (newVersion == 24 || (newVersion > 24 && oldVersion < 24)) {
                // Adds the CURSOID columns and creates a default course; see updateCursoTables.
                updateCursoTables(context, sqLiteDatabase);
            }
            //--- v25, columna AULA en GROUPS
            if (newVersion == 25 || (newVersion > 25 && oldVersion < 25)) {
                // On databases that got AULA in step 24, this ALTER fails and the empty catch
                // ignores it.
                try {
                    String sql = "ALTER TABLE GROUPS ADD COLUMN AULA TEXT;";
                    sqLiteDatabase.execSQL(sql);

                } catch (Exception e2) {
                }

            }

            //--------------- v26 ---- Campo para saber si la actividad es de recuperación-----------------
            if (newVersion == 26 || (newVersion > 26 && oldVersion < 26)) {
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN RECUPERA_DE INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
            }


            if (newVersion == 28 || (newVersion > 28 && oldVersion < 28)) {
                String sql = "ALTER TABLE ACTIVITY ADD COLUMN SHOW_PERCENTAGE INTEGER DEFAULT 0;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
                sql = "ALTER TABLE GROUPS ADD COLUMN HORAS INTEGER DEFAULT 0;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
            }

            // Step 29 repeats step 28's two columns alongside FUNCION; the empty catches ignore
            // the duplicates.
            if (newVersion == 29 || (newVersion > 29 && oldVersion < 29)) {

                String sql = "ALTER TABLE CALCULATIONS ADD COLUMN FUNCION INTEGER DEFAULT 0;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }

                sql = "ALTER TABLE ACTIVITY ADD COLUMN SHOW_PERCENTAGE INTEGER DEFAULT 0;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
                sql = "ALTER TABLE GROUPS ADD COLUMN HORAS INTEGER DEFAULT 0;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
            }
            //--- v30 --- POSITION en STUDENT_GROUP -----
            if (newVersion == 30 || (newVersion > 30 && oldVersion < 30)) {
                // Adds POSITION and makes every student row visible by setting HIDDEN to 0.
                String sql = "ALTER TABLE STUDENT_GROUP ADD COLUMN POSITION INTEGER;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
                sql = "UPDATE STUDENT_GROUP SET HIDDEN=0;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
            }

            //--- v31 --- MIN_PASS en GRADE_TYPE -----
            if (newVersion == 31 || (newVersion > 31 && oldVersion < 31)) {
                // Adds MIN_PASS and then sets it to 5 on every grade type, so the value is 5 even
                // where the column already existed.
                String sql = "ALTER TABLE GRADE_TYPE ADD COLUMN MIN_PASS REAL DEFAULT 5;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
                sql = "UPDATE GRADE_TYPE SET MIN_PASS=5;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
            }


            //--- v32 --- LOCKED en ACTIVITY -----
            if (newVersion == 32 || (newVersion > 32 && oldVersion < 32)) {
                String sql = "ALTER TABLE ACTIVITY ADD COLUMN LOCKED INTEGER DEFAULT 0;";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }
            }
            //--- v33 ---- Tabla de iconos de favoritos, colores en iconos, pestañas

            if (newVersion == 33 || (newVersion > 33 && oldVersion < 33)) {

                // Foreign key checks are off while the tabs table is created and TABID is added
                // with a reference; they are turned back on at the end of this block. The eight
                // icon colour columns share one try, so the first failing ALTER skips the rest.
                sqLiteDatabase.execSQL("PRAGMA foreign_keys = OFF;");

                //--- crear tabla iconos de favoritos
                createFavIconsTable(sqLiteDatabase);

                //----- Pestañas
                createTabsTable(sqLiteDatabase);

                //---- Todas las tablas icono, añadir icon_color
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN ICON1_COLOR INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE STUDENT_GROUP ADD COLUMN ICON1_COLOR INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE CELL ADD COLUMN ICON1_COLOR INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);

                    sql = "ALTER TABLE ACTIVITY ADD COLUMN ICON2_COLOR INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE STUDENT_GROUP ADD COLUMN ICON2_COLOR INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE CELL ADD COLUMN ICON2_COLOR INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);

                    sql = "ALTER TABLE ATTENDANCE_LIST_ICON ADD COLUMN ICON_COLOR INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE ICON_GRADE ADD COLUMN ICON_COLOR INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);

                } catch (Exception e) {
                }


                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN TABID INTEGER REFERENCES TABS (ID) ON DELETE CASCADE;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                }

                //--- relacion entre activities y tabs
                sqLiteDatabase.execSQL("CREATE INDEX idx_activity_tab ON ACTIVITY (TABID); ");

                //--- Crear tabs por defecto
                createDefaultTabs(sqLiteDatabase);

                sqLiteDatabase.execSQL("PRAGMA foreign_keys = ON;");
            }

            //--- v35 ---- Colores de los iconos de asistencia

            if (newVersion == 35 || (newVersion > 35 && oldVersion < 35)) {

                try {
                    String sql = "ALTER TABLE CELL ADD COLUMN ICON_COLOR INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);

                } catch (Exception e) {
                }

                // Sets the icon name and colour for each attendance TYPE to match
                // insertAttendanceIcons. Rows are found by TYPE, not by id.
                ContentValues values = new ContentValues();

                values.put("ICON", "gmd_clear");
                values.put("ICON_COLOR", Color.RED);
                sqLiteDatabase.update("ATTENDANCE_LIST_ICON", values, "TYPE=1", null);

                values.clear();
                values.put("ICON_COLOR", Color.rgb(255, 153, 9));
                values.put("ICON", "gmd_clear");
                sqLiteDatabase.update("ATTENDANCE_LIST_ICON", values, "TYPE=3", null);

                values.clear();
                values.put("ICON_COLOR", Color.RED);
                values.put("ICON", "gmd_access_time");
                sqLiteDatabase.update("ATTENDANCE_LIST_ICON", values, "TYPE=2", null);

                values.clear();

                values.put("ICON_COLOR", Color.rgb(255, 153, 9));
                values.put("ICON", "gmd_access_time");
                sqLiteDatabase.update("ATTENDANCE_LIST_ICON", values, "TYPE=4", null);

                values.clear();

                values.put("ICON", "cmd_run");
                values.put("ICON_COLOR", Color.RED);
                sqLiteDatabase.update("ATTENDANCE_LIST_ICON", values, "TYPE=5", null);

                values.clear();
                values.put("ICON", "gmd_check");
                values.put("ICON_COLOR", Color.GREEN);
                sqLiteDatabase.update("ATTENDANCE_LIST_ICON", values, "TYPE=0", null);

            }

            if (newVersion == 37 || (newVersion > 37 && oldVersion < 37)) {
                // Adds the 20 default favourite colours on top of any rows already present.
                insertFavouriteColors(sqLiteDatabase);
            }

            //--- v40 -- Tabla Horario Nombre ----
            if (newVersion == 40 || (newVersion > 40 && oldVersion < 40)) {
                // Creates HORARIO_NOMBRE and one default row per course before HORARIO gets its
                // reference column.
                createHorarioNombreTable(sqLiteDatabase);

                String sql = "";
                sqLiteDatabase.execSQL("PRAGMA foreign_keys = OFF;");

                try {
                    sql = "ALTER TABLE HORARIO ADD COLUMN HORARIONOMBREID INTEGER REFERENCES HORARIO_NOMBRE (ID) ON DELETE CASCADE;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //---- Actualiza todas las filas para poner el horarionombreid ---------
                try {
                    // Points each timetable row at its course's timetable name. Course 1 with a
                    // HORARIO_NOMBRE id of 1, for example, gives UPDATE HORARIO SET
                    // HORARIONOMBREID=1 WHERE CURSOID=1. If a course has several names, the last
                    // one read wins for its rows.
                    sql = "SELECT ID, CURSOID FROM HORARIO_NOMBRE";
                    Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
                    if (cursor.moveToFirst()) {

                        do {
                            long curso_id = cursor.getLong(cursor.getColumnIndex("CURSOID"));
                            long horarionombre_id = cursor.getLong(cursor.getColumnIndex("ID"));

                            //----- Actualizar tabla Horario
                            sql = "UPDATE HORARIO SET HORARIONOMBREID=" + horarionombre_id + " WHERE CURSOID=" + curso_id;
                            sqLiteDatabase.execSQL(sql);
                        } while (cursor.moveToNext());

                    }
                    cursor.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                sqLiteDatabase.execSQL("PRAGMA foreign_keys = ON;");

            }


            //--- v42 ---- Tabla list_values ----------------
            if (newVersion == 42 || (newVersion > 42 && oldVersion < 42)) {
                // Creates LIST_VALUES and seeds the custom list grade type with values 0 to 10.
                createListValuesTable(sqLiteDatabase);
            }

            //--- v43 ---- Columna itaca_grupo en tabla student_group ----------------
            if (newVersion == 43 || (newVersion > 43 && oldVersion < 43)) {
                try {
                    String sql = "ALTER TABLE STUDENT_GROUP ADD COLUMN ITACA_GRUPOID INTEGER DEFAULT 0";
                    sqLiteDatabase.execSQL(sql);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }

            if (newVersion == 46 || (newVersion > 46 && oldVersion < 46)) {

                Logger.info("Volviendo crear tablas Itaca....");
                // Drops the four Itaca tables; this class does not recreate them.
                dropItacaTables(sqLiteDatabase);
            }


            if (newVersion == 53 || (newVersion > 53 && oldVersion < 53)) {
                try {
                    String sql = "DROP TABLE ITACA_SESIONES_GRUPOS;";
                    sqLiteDatabase.execSQL(sql);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            if (newVersion == 58 || (newVersion > 58 && oldVersion < 58)) {
                //--- Crear tablas de planos
                createPlanoTables(sqLiteDatabase);

                try {
                    // Resets the split screen preference to false.
                    PreferencesStore.get(context).edit().putBoolean(context.getString(R.string.pref_preferences_split_screen), false).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //-------------------------------------
                try {
                    // Blanks USUARIO and PASSWORD in ITACA_LOGIN. If that table no longer exists,
                    // the error is caught.
                    ContentValues values = new ContentValues();
                    values.put("USUARIO", "");
                    values.put("PASSWORD", "");
                    sqLiteDatabase.update("ITACA_LOGIN", values, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //--- v61 --- Rúbricas ---------
            if (newVersion == 61 || (newVersion > 61 && oldVersion < 61)) {
                //--- Porcentaje de los criterios automático
                String sql = "ALTER TABLE GRADE_TYPE ADD COLUMN RUBRICA_PORCENTAJE_AUTO REAL DEFAULT 1";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // createRubricaTables also creates RUBRICA_TREEVIEW. Step 113 tries to create it
                // again, inside a try.
                createRubricaTables(sqLiteDatabase);

                //--- Insertar rúbrica de ejemplo ---
                SampleDataSeeder.insertOralPresentationRubric(sqLiteDatabase);
            }

            //------ Normalizar nombre de los estudiantes para filtros de búsqueda.
            if (newVersion == 62 || (newVersion > 62 && oldVersion < 62)) {
                String sql = "ALTER TABLE STUDENT ADD COLUMN NAME_ASCII TEXT";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                //----- Surname ascii ------
                sql = "ALTER TABLE STUDENT ADD COLUMN SURNAME_ASCII TEXT";
                try {
                    sqLiteDatabase.execSQL(sql);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Fills the new ASCII columns for every existing student.
                normalizeStudentNames(sqLiteDatabase);
            }

            //--------------- v63 MIN_CALC en actividades ------------------------
            if (newVersion == 63 || (newVersion > 63 && oldVersion < 63)) {
                // The five ALTERs share one try, so the first one that fails skips all those after
                // it.
                try {
                    sqLiteDatabase.execSQL("ALTER TABLE GRADE_TYPE ADD COLUMN MIN_CALC REAL DEFAULT 0");
                    sqLiteDatabase.execSQL("ALTER TABLE GRADE_TYPE ADD COLUMN MIN_CALC_DEFAULT REAL DEFAULT 0");
                    sqLiteDatabase.execSQL("ALTER TABLE ACTIVITY ADD COLUMN MIN_CALC REAL DEFAULT 0");
                    sqLiteDatabase.execSQL("ALTER TABLE ACTIVITY ADD COLUMN MIN_CALC_DEFAULT REAL DEFAULT 0");
                    sqLiteDatabase.execSQL("ALTER TABLE CELL ADD COLUMN MIN_REQUIRED INTEGER DEFAULT 1");

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }


            //--------------- v64 Insertando en rúbricas de ejemplo
            if (newVersion == 64 || (newVersion > 64 && oldVersion < 64)) {
                try {
                    // Adds a second sample rubric through SampleDataSeeder.
                    SampleDataSeeder.insertTeamworkRubric(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newVersion == 72 || (newVersion > 72 && oldVersion < 72)) {
                Logger.info("UPGRADE DATABASE 72");
                try {
                    createAgrupacionesTables(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The column is added with ON DELETE SET NULL here, matching the DDL for a
                    // fresh install.
                    sqLiteDatabase.execSQL("ALTER TABLE ACTIVITY ADD COLUMN AGRUPACIONID INTEGER REFERENCES AGRUPACIONES (ID) ON DELETE SET NULL;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //----------- v74
            if (newVersion == 74 || (newVersion > 74 && oldVersion < 74)) {
                Logger.info("UPGRADE DATABASE 74");
                try {
                    //--- todas las actividades de tipo 5 no mostrar el porcentaje
                    sqLiteDatabase.execSQL("UPDATE ACTIVITY SET SHOW_PERCENTAGE=0 WHERE GRADETYPEID IN (SELECT ID FROM GRADE_TYPE WHERE TYPE=5)");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //----------- v75
            if (newVersion == 75 || (newVersion > 75 && oldVersion < 75)) {
                try {
                    createCategoriesTables(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            //---- 82
            if (newVersion == 82 || (newVersion > 82 && oldVersion < 82)) {
                Logger.info("UPGRADE DATABASE 81");
                try {
                    // Adds DEVICEID and stamps every existing backup record with this device's id
                    // from AppUtils.getDeviceId. The id is spliced into a quoted literal.
                    sqLiteDatabase.execSQL("ALTER TABLE BACKUP_HISTORY ADD COLUMN DEVICEID TEXT");
                    sqLiteDatabase.execSQL("UPDATE BACKUP_HISTORY SET DEVICEID='" + AppUtils.getDeviceId(context) + "'");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //---- 83
            if (newVersion == 83 || (newVersion > 83 && oldVersion < 83)) {
                // Only when AppUtils reports that storage migration is needed are the backup and
                // photo folder preferences reset to their defaults.
                if (AppUtils.isStorageMigrationNeeded()) {
                    PreferencesStore.get(context).edit().putString(context.getResources().getString(R.string.pref_preferences_backup_directory_path), AppUtils.getDefaultBackupDirectory(context)).apply();
                    PreferencesStore.get(context).edit().putString(context.getResources().getString(R.string.pref_preferences_folder_photos), AppUtils.getDefaultPhotosDirectory(context)).apply();
                }
            }

            //----- 84 round decimals in activites
            if (newVersion == 84 || (newVersion > 84 && oldVersion < 84)) {
                try {
                    // Both columns share one try; step 85 then fills them from the grade types.
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN DECIMALS INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE ACTIVITY ADD COLUMN ROUND_TYPE INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //----- 85 recalculate round decimals in activites
            if (newVersion == 85 || (newVersion > 85 && oldVersion < 85)) {
                try {
                    // Copies DECIMALS and ROUND_TYPE from each grade type onto its activities.
                    roundActivityDecimals(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newVersion == 86 || (newVersion > 86 && oldVersion < 86)) {
                try {
                    // Creates DIARY_STUDENTS; an existing table is caught here.
                    createDiaryStudentsTable(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newVersion == 101 || (newVersion > 101 && oldVersion < 101)) {
                try {
                    createPurchasesTable(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newVersion == 102 || (newVersion > 102 && oldVersion < 102)) {
                try {
                    createRewardedPremiumTable(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (newVersion == 103 || (newVersion > 103 && oldVersion < 103)) {
                try {
                    // Turns the autosync preference off.
                    PreferencesStore.get(context).edit().putBoolean("key_preferences_autosync_preferences", false).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (newVersion == 106 || (newVersion > 106 && oldVersion < 106)) {
                try {
                    // createCommentsTable swallows an existing-table error, so the copy of notes
                    // into COMMENTS still runs in that case.
                    createCommentsTable(sqLiteDatabase);
                    updateTableComments(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newVersion == 107 || (newVersion > 107 && oldVersion < 107)) {
                try {
                    // Creates the join table, then links every existing tab to every existing
                    // group.
                    createTabsGroupsTable(sqLiteDatabase);
                    linkTabsToGroups(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newVersion == 108 || (newVersion > 108 && oldVersion < 108)) {
                // No try here: if either CELL date column already exists, the outer catch ends the
                // upgrade at this point.
                sqLiteDatabase.execSQL("ALTER TABLE CELL ADD COLUMN FECHA_CREACION TEXT;");
                sqLiteDatabase.execSQL("ALTER TABLE CELL ADD COLUMN FECHA_MODIFICACION TEXT;");
            }

            if (newVersion == 111 || (newVersion > 111 && oldVersion < 111)) {
                // Adds the colour name column that createAllTables includes directly; also without
                // a try.
                sqLiteDatabase.execSQL("ALTER TABLE FAVOURITE_COLORS ADD COLUMN COLORNAME TEXT;");
            }
            if (newVersion == 113 || (newVersion > 113 && oldVersion < 113)) {
                try {
                    // Creating the tree table is caught, but the seeding call below is not, so a
                    // failure while seeding ends the upgrade.
                    createRubricaTreeView(sqLiteDatabase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SampleDataSeeder.createRubricTreeNodes(sqLiteDatabase);
            }

            if (newVersion == 114 || (newVersion > 114 && oldVersion < 114)) {
                try {
                    // The three ALTERs share one try, and step 116 repeats them in the same order.
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN SAVE_ROUNDED INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE ACTIVITY ADD COLUMN CONVERTIR_RANGOS INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE ACTIVITY ADD COLUMN COMPUTE_AS_ZERO INTEGER DEFAULT 1;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ignored) {
                }
            }

            if (newVersion == 115 || (newVersion > 115 && oldVersion < 115)) {
                try {
                    // Adds PURCHASE_TYPE to purchase tables created before createPurchasesTable
                    // included it.
                    String sql = "ALTER TABLE PURCHASES ADD COLUMN PURCHASE_TYPE TEXT;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ignored) {
                }
            }

            if (newVersion == 116 || (newVersion > 116 && oldVersion < 116)) {
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN SAVE_ROUNDED INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE ACTIVITY ADD COLUMN CONVERTIR_RANGOS INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                    sql = "ALTER TABLE ACTIVITY ADD COLUMN COMPUTE_AS_ZERO INTEGER DEFAULT 1;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ignored) {
                }
            }

            if (newVersion == 117 || (newVersion > 117 && oldVersion < 117)) {
                try {
                    // Same DDL as in createAllTables; both statements share one try.
                    sqLiteDatabase.execSQL("CREATE TABLE ATTACHED_FILES_DIARY ( ID INTEGER NOT NULL CONSTRAINT KeyAttachedFilesDiary PRIMARY KEY AUTOINCREMENT, FILENAME TEXT, FECHA TEXT, MIMETYPE TEXT, URI TEXT, GROUPID INTEGER NOT NULL, CONSTRAINT groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

                    sqLiteDatabase.execSQL("CREATE TABLE ATTACHED_FILES_STUDENT ( ID INTEGER NOT NULL CONSTRAINT KeyAttachedFilesStudent PRIMARY KEY AUTOINCREMENT, FILENAME TEXT, FECHA TEXT, MIMETYPE TEXT, URI TEXT, STUDENTID INTEGER NOT NULL, GROUPID INTEGER NOT NULL, CONSTRAINT groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT studentid FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 118 || (newVersion > 118 && oldVersion < 118)) {
                try {
                    // Same DDL as in createRubricaTables, which may already have created it; a
                    // duplicate is caught.
                    sqLiteDatabase.execSQL("CREATE TABLE RUBRICA_NOTES (ID INTEGER NOT NULL CONSTRAINT rub_notes_key PRIMARY KEY AUTOINCREMENT, RUBRICA_CRITERIOS_ID INTEGER NOT NULL, RUBRICA_PUNTUACIONES_ID INTEGER NOT NULL, NOTES TEXT DEFAULT '', STUDENTID INTEGER NOT NULL, ACTIVITYID INTEGER NOT NULL, CONSTRAINT ID UNIQUE (ID), CONSTRAINT student FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE, CONSTRAINT activity FOREIGN KEY (ACTIVITYID) REFERENCES ACTIVITY (ID) ON DELETE CASCADE, CONSTRAINT puntuaciones FOREIGN KEY (RUBRICA_PUNTUACIONES_ID) REFERENCES RUBRICA_PUNTUACIONES (ID) ON DELETE CASCADE, CONSTRAINT criterios FOREIGN KEY (RUBRICA_CRITERIOS_ID) REFERENCES RUBRICA_CRITERIOS (ID) ON DELETE CASCADE );");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 119 || (newVersion > 119 && oldVersion < 119)) {
                try {
                    // Formula tables; FORMULA_ASSOCIATED_IDS rows cascade with their FORMULA row,
                    // which cascades with its activity.
                    sqLiteDatabase.execSQL("CREATE TABLE FORMULA( ID INTEGER NOT NULL CONSTRAINT Key15 PRIMARY KEY AUTOINCREMENT, ACTIVITYID INTEGER NOT NULL, FORMULA TEXT, CONSTRAINT ID UNIQUE (ID), CONSTRAINT Activityid FOREIGN KEY (ACTIVITYID) REFERENCES ACTIVITY (ID) ON DELETE CASCADE );");
                    sqLiteDatabase.execSQL("CREATE TABLE FORMULA_ASSOCIATED_IDS ( ID INTEGER NOT NULL CONSTRAINT Key15 PRIMARY KEY AUTOINCREMENT, FORMULA_ID INTEGER NOT NULL,ASSOCIATED_ACTIVITY_ID INTEGER NOT NULL,CONSTRAINT ID UNIQUE (ID), CONSTRAINT FK_FORMULA_ID FOREIGN KEY (FORMULA_ID) REFERENCES FORMULA (ID) ON DELETE CASCADE);");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 120 || (newVersion > 120 && oldVersion < 120)) {
                try {
                    // LICENSE here lacks the LAST_VALIDATION column that createAllTables defines.
                    sqLiteDatabase.execSQL("CREATE TABLE LICENSE ( ID INTEGER NOT NULL CONSTRAINT Keyl PRIMARY KEY AUTOINCREMENT, ORDER_ID INTEGER NOT NULL,PRODUCT_ID INTEGER NOT NULL,LICENSE_KEY TEXT NOT NULL,EXPIRES_AT TEXT NOT NULL,TIMES_ACTIVATED INTEGER NOT NULL,TIMES_ACTIVATED_MAX INTEGER NOT NULL,TOKEN TEXT NOT NULL,STATUS INTEGER NOT NULL,LICENSE_ID INTEGER NOT NULL,CONSTRAINT ID UNIQUE (ID));");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 121 || (newVersion > 121 && oldVersion < 121)) {
                try {
                    // Adds the three columns that createHorarioNombreTable includes; they share
                    // one try.
                    sqLiteDatabase.execSQL("ALTER TABLE HORARIO_NOMBRE ADD COLUMN SEND_NOTIFICATIONS INTEGER DEFAULT 0;");
                    sqLiteDatabase.execSQL("ALTER TABLE HORARIO_NOMBRE ADD COLUMN USE_OFFSET INTEGER DEFAULT 0;");
                    sqLiteDatabase.execSQL("ALTER TABLE HORARIO_NOMBRE ADD COLUMN OFFSET_POS INTEGER DEFAULT 0;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 122 || (newVersion > 122 && oldVersion < 122)) {
                try {
                    // Plan template tables created for databases whose createPlanoTables ran
                    // before they existed; a duplicate is caught.
                    sqLiteDatabase.execSQL("CREATE TABLE PLANO_TEMPLATE ( ID INTEGER NOT NULL CONSTRAINT plano_key PRIMARY KEY AUTOINCREMENT, NOMBRE TEXT, NUM_COLS INTEGER DEFAULT 0, TIPO INTEGER DEFAULT 0, ZOOM REAL DEFAULT 1, CHILD_TYPE INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID) );");
                    sqLiteDatabase.execSQL("CREATE TABLE PLANO_TEMPLATE_ITEM ( ID INTEGER NOT NULL CONSTRAINT plano_est_key PRIMARY KEY AUTOINCREMENT, PLANOID INTEGER NOT NULL, ITEM_NUMERO INTEGER NOT NULL, X REAL DEFAULT 0, Y REAL DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT plano_id FOREIGN KEY (PLANOID) REFERENCES PLANO_TEMPLATE (ID) ON DELETE CASCADE );");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (newVersion == 123 || (newVersion > 123 && oldVersion < 123)) {
                try {
                    // The four statements share one try, so if the first table already exists the
                    // CHILD_TYPE columns are not added here.
                    sqLiteDatabase.execSQL("CREATE TABLE PLANO_ESTUDIANTE_OBJETOS ( ID INTEGER NOT NULL CONSTRAINT plano_est_key PRIMARY KEY AUTOINCREMENT, PLANOID INTEGER NOT NULL, X REAL DEFAULT 0, Y REAL DEFAULT 0, TYPE INTEGER DEFAULT 0, ROTATION REAL DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT plano_id FOREIGN KEY (PLANOID) REFERENCES PLANO (ID) ON DELETE CASCADE );");
                    sqLiteDatabase.execSQL("CREATE TABLE PLANO_TEMPLATE_OBJETOS ( ID INTEGER NOT NULL CONSTRAINT plano_est_key PRIMARY KEY AUTOINCREMENT, PLANOID INTEGER NOT NULL, X REAL DEFAULT 0, Y REAL DEFAULT 0, TYPE INTEGER DEFAULT 0, ROTATION REAL DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT plano_id FOREIGN KEY (PLANOID) REFERENCES PLANO_TEMPLATE (ID) ON DELETE CASCADE );");
                    sqLiteDatabase.execSQL("ALTER TABLE PLANO ADD COLUMN CHILD_TYPE INTEGER DEFAULT 0;");
                    sqLiteDatabase.execSQL("ALTER TABLE PLANO_TEMPLATE ADD COLUMN CHILD_TYPE INTEGER DEFAULT 0;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 124 || (newVersion > 124 && oldVersion < 124)) {
                try {
                    // Rebuilds PLANO and PLANO_TEMPLATE to add ZOOMX and ZOOMY: each is copied
                    // into a _NEW table, the old table dropped and the copy renamed. IDs are
                    // copied, so references from other tables still match. ZOOM is reset to 3 and
                    // ZOOMX and ZOOMY to 0 for every row.
                    sqLiteDatabase.beginTransaction();
                    try {
                        sqLiteDatabase.execSQL("CREATE TABLE PLANO_NEW ( ID INTEGER NOT NULL CONSTRAINT plano_key PRIMARY KEY AUTOINCREMENT, NOMBRE TEXT, GROUPID INTEGER NOT NULL, NUM_COLS INTEGER DEFAULT 0, TIPO INTEGER DEFAULT 0, ZOOM REAL DEFAULT 3, ZOOMX REAL DEFAULT 0, ZOOMY REAL DEFAULT 0, CHILD_TYPE INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT Groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE );");
                        sqLiteDatabase.execSQL("INSERT INTO PLANO_NEW (ID, NOMBRE, GROUPID, NUM_COLS, TIPO, ZOOM, ZOOMX, ZOOMY, CHILD_TYPE) SELECT ID, NOMBRE, GROUPID, NUM_COLS, TIPO, 3, 0, 0, CHILD_TYPE FROM PLANO;");
                        sqLiteDatabase.execSQL("DROP TABLE PLANO;");
                        sqLiteDatabase.execSQL("ALTER TABLE PLANO_NEW RENAME TO PLANO;");
                        sqLiteDatabase.execSQL("CREATE TABLE PLANO_TEMPLATE_NEW ( ID INTEGER NOT NULL CONSTRAINT plano_key PRIMARY KEY AUTOINCREMENT, NOMBRE TEXT, NUM_COLS INTEGER DEFAULT 0, TIPO INTEGER DEFAULT 0, ZOOM REAL DEFAULT 3, ZOOMX REAL DEFAULT 0, ZOOMY REAL DEFAULT 0, CHILD_TYPE INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID) );");
                        sqLiteDatabase.execSQL("INSERT INTO PLANO_TEMPLATE_NEW (ID, NOMBRE, NUM_COLS, TIPO, ZOOM, ZOOMX, ZOOMY, CHILD_TYPE) SELECT ID, NOMBRE, NUM_COLS, TIPO, 3, 0, 0, CHILD_TYPE FROM PLANO_TEMPLATE;");
                        sqLiteDatabase.execSQL("DROP TABLE PLANO_TEMPLATE;");
                        sqLiteDatabase.execSQL("ALTER TABLE PLANO_TEMPLATE_NEW RENAME TO PLANO_TEMPLATE;");
                        // Reached only when all eight statements succeeded; otherwise
                        // endTransaction closes the transaction without marking it successful.
                        sqLiteDatabase.setTransactionSuccessful();
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 125 || (newVersion > 125 && oldVersion < 125)) {
                try {
                    // The error from this ALTER is caught and only printed.
                    sqLiteDatabase.execSQL("ALTER TABLE LICENSE ADD COLUMN STATUS INTEGER NOT NULL;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 126 || (newVersion > 126 && oldVersion < 126)) {
                try {
                    // Steps 127, 128 and 131 repeat these columns, each ALTER in its own try, so a
                    // second copy only logs the duplicate.
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN OPTION INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 127 || (newVersion > 127 && oldVersion < 127)) {
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN LINKED INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN LINKED_PARENT INTEGER DEFAULT -1;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE CELL ADD COLUMN LINKED INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE CELL ADD COLUMN LINKED_PARENT INTEGER DEFAULT -1;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 128 || (newVersion > 128 && oldVersion < 128)) {
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN OPTION INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN LINKED INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN LINKED_PARENT INTEGER DEFAULT -1;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE CELL ADD COLUMN LINKED INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE CELL ADD COLUMN LINKED_PARENT INTEGER DEFAULT -1;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 129 || (newVersion > 129 && oldVersion < 129)) {
                try {
                    // addColumnIfMissing checks and alters through the database field rather than
                    // through sqLiteDatabase.
                    addColumnIfMissing("ACTIVITY", "OPTION", "INTEGER DEFAULT 0");
                    addColumnIfMissing("ACTIVITY", "LINKED", "INTEGER DEFAULT 0");
                    addColumnIfMissing("ACTIVITY", "LINKED_PARENT", "INTEGER DEFAULT -1");
                    addColumnIfMissing("CELL", "LINKED", "INTEGER DEFAULT 0");
                    addColumnIfMissing("CELL", "LINKED_PARENT", "INTEGER DEFAULT -1");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (newVersion == 131 || (newVersion > 131 && oldVersion < 131)) {
                try {
                    // Repeats the OPTION, LINKED and LINKED_PARENT columns of steps 126 to 129,
                    // each in its own try.
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN OPTION INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN LINKED INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE ACTIVITY ADD COLUMN LINKED_PARENT INTEGER DEFAULT -1;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE CELL ADD COLUMN LINKED INTEGER DEFAULT 0;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    String sql = "ALTER TABLE CELL ADD COLUMN LINKED_PARENT INTEGER DEFAULT -1;";
                    sqLiteDatabase.execSQL(sql);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Independent of newVersion: any upgrade from version 90 or lower sets SHOW_V6_ONCE.
            if (oldVersion <= 90) {
                PreferencesStore.get(context).edit().putBoolean("SHOW_V6_ONCE", true).apply();
            }
        } catch (Exception e) {
            // Records the error as a notification. Because the exception is caught, the open
            // completes and the helper stores the new version, so steps skipped here are not run
            // again on a later open.
            String notification_title = "Error updating database. " + e.getMessage();
            ContentValues values = new ContentValues();
            DateUtils dateUtils = new DateUtils();
            values.put("DATE", dateUtils.formatDateOptionalTime(new Date(), true));
            values.put("MESSAGE", notification_title);
            sqLiteDatabase.insert("NOTIFICATIONS", null, values);

            e.printStackTrace();
        } finally {
            // Set whether or not every step finished.
            changed = true;
        }
    }

    /**
     * Purchase records; PURCHASE_TYPE is part of this DDL, while older tables receive it in step
     * 115.
     */
    public final void createPurchasesTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE PURCHASES ( ID INTEGER NOT NULL CONSTRAINT purchases PRIMARY KEY AUTOINCREMENT, NAME TEXT, PURCHASE_TYPE TEXT, PAYLOAD TEXT, TOKEN TEXT, SIGNATURE TEXT, JSON TEXT, STATE INTEGER, PURCHASE_TIME INTEGER, TYPE INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID) );";
        db.execSQL(sql);
    }


    /**
     * Rewarded premium entries, each with a time in milliseconds and a type.
     */
    public final void createRewardedPremiumTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE REWARDED_PREMIUM ( ID INTEGER NOT NULL CONSTRAINT rewarded PRIMARY KEY AUTOINCREMENT, DATE_MILLISECONDS INTEGER, TYPE INTEGER, CONSTRAINT ID UNIQUE (ID) );";
        db.execSQL(sql);
    }

    /**
     * New tabs are deletable by default; createDefaultTabs overrides this for the first tab only.
     */
    public final void createTabsTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE TABS ( ID INTEGER NOT NULL CONSTRAINT pk_tabs PRIMARY KEY AUTOINCREMENT, NAME TEXT, TYPE INTEGER DEFAULT 0, DELETABLE INTEGER DEFAULT  1, CONSTRAINT ID UNIQUE (ID));");
    }


    /**
     * Creates the journal category tables as a cascade chain: deleting a course removes its
     * categories, their entries and those entries' attachments. ADJUNTOS_DIARIO hangs off DIARY in
     * the same way. There is no try, so an existing table throws to the caller.
     */
    public final void createCategoriesTables(SQLiteDatabase db) {

        String sql = "CREATE TABLE CATEGORIAS_DIARIO ( ID INTEGER NOT NULL CONSTRAINT pk_catdir PRIMARY KEY AUTOINCREMENT, CURSOID INTEGER NOT NULL, NAME TEXT, CONSTRAINT ID UNIQUE (ID), CONSTRAINT fk_cursoid FOREIGN KEY (CURSOID) REFERENCES CURSO (ID) ON DELETE CASCADE );";
        db.execSQL(sql);

        sql = "CREATE TABLE CATEGORIAS_REGISTRO ( ID INTEGER NOT NULL CONSTRAINT KeyRegistro PRIMARY KEY AUTOINCREMENT, TEXTO TEXT, FECHA TEXT, CATEGORIASID INTEGER NOT NULL, CONSTRAINT categid FOREIGN KEY (CATEGORIASID) REFERENCES CATEGORIAS_DIARIO (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );";
        db.execSQL(sql);

        sql = "CREATE TABLE ADJUNTOS_DIARIO_CATEGORIAS ( ID INTEGER NOT NULL CONSTRAINT KeyAdjDiarioCat PRIMARY KEY AUTOINCREMENT, TEXTO TEXT, FECHA TEXT, ADJUNTO TEXT, TIPO TEXT, CATEGORIAS_REGISTRO_ID INTEGER NOT NULL, CONSTRAINT adjcatid FOREIGN KEY (CATEGORIAS_REGISTRO_ID) REFERENCES CATEGORIAS_REGISTRO (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );";

        db.execSQL(sql);
        sql = "CREATE TABLE ADJUNTOS_DIARIO ( ID INTEGER NOT NULL CONSTRAINT KeyAdjDiario PRIMARY KEY AUTOINCREMENT, TEXTO TEXT, FECHA TEXT, ADJUNTO TEXT, TIPO TEXT, DIARYID INTEGER NOT NULL, CONSTRAINT adjdiariotid FOREIGN KEY (DIARYID) REFERENCES DIARY (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );";
        db.execSQL(sql);
    }

    /**
     * Agrupaciones belong to a group, teams (EQUIPOS) belong to an agrupación, and ALUMNOS_EQUIPOS
     * links students to teams; each level cascades from the one above. ACTIVITY.AGRUPACIONID uses
     * ON DELETE SET NULL, so removing an agrupación keeps its activities.
     */
    public final void createAgrupacionesTables(SQLiteDatabase db) {

        String sql = "CREATE TABLE AGRUPACIONES ( ID INTEGER NOT NULL CONSTRAINT pk_agru PRIMARY KEY AUTOINCREMENT, GROUPID INTEGER NOT NULL, NAME TEXT, TYPE INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT gt_agrupaciones_group FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE );";
        db.execSQL(sql);


        sql = "CREATE TABLE EQUIPOS ( ID INTEGER NOT NULL CONSTRAINT pk_equipos PRIMARY KEY AUTOINCREMENT, AGRUPACIONID INTEGER NOT NULL, NAME TEXT, COLOR INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT gt_agrupacionesid FOREIGN KEY (AGRUPACIONID) REFERENCES AGRUPACIONES (ID) ON DELETE CASCADE );";
        db.execSQL(sql);

        sql = "CREATE TABLE ALUMNOS_EQUIPOS ( ID INTEGER NOT NULL CONSTRAINT pk_alumnos_equipos PRIMARY KEY AUTOINCREMENT, EQUIPOID INTEGER NOT NULL, STUDENTID INTEGER NOT NULL, CONSTRAINT cons_equiposid FOREIGN KEY (EQUIPOID) REFERENCES EQUIPOS (ID) ON DELETE CASCADE, CONSTRAINT cons_alumnoid FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE );";
        db.execSQL(sql);

    }

    /**
     * Drops PLANO and PLANO_ESTUDIANTE before recreating the plan tables, so any seating plans
     * already stored are discarded whenever this runs. Each group of statements has its own try: a
     * failure skips only the statements after it in the same group.
     */
    public final void createPlanoTables(SQLiteDatabase db) {
        //-----------------------------------------
        try {
            // On a database without PLANO, this error is printed and creation continues.
            db.execSQL("DROP TABLE PLANO;");

        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("DROP TABLE PLANO_ESTUDIANTE;");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("CREATE TABLE PLANO ( ID INTEGER NOT NULL CONSTRAINT plano_key PRIMARY KEY AUTOINCREMENT, NOMBRE TEXT, GROUPID INTEGER NOT NULL, NUM_COLS INTEGER DEFAULT 0, TIPO INTEGER DEFAULT 0, ZOOM REAL DEFAULT 3, ZOOMX REAL DEFAULT 0, ZOOMY REAL DEFAULT 0, CHILD_TYPE INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT Groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE );");


            db.execSQL("CREATE TABLE PLANO_TEMPLATE ( ID INTEGER NOT NULL CONSTRAINT plano_key PRIMARY KEY AUTOINCREMENT, NOMBRE TEXT, NUM_COLS INTEGER DEFAULT 0, TIPO INTEGER DEFAULT 0, ZOOM REAL DEFAULT 3, ZOOMX REAL DEFAULT 0, ZOOMY REAL DEFAULT 0, CHILD_TYPE INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID) );");


        } catch (SQLException e) {
            e.printStackTrace();
        }


        try {
            // PLANO_ESTUDIANTE places a student at X,Y on a plan and cascades with the group, the
            // plan or the student.
            db.execSQL("CREATE TABLE PLANO_ESTUDIANTE ( ID INTEGER NOT NULL CONSTRAINT plano_est_key PRIMARY KEY AUTOINCREMENT, GROUPID INTEGER NOT NULL, TERMID INTEGER, PLANOID INTEGER NOT NULL, STUDENTID INTEGER NOT NULL, X REAL DEFAULT 0, Y REAL DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT group_id FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT plano_id FOREIGN KEY (PLANOID) REFERENCES PLANO (ID) ON DELETE CASCADE, CONSTRAINT student_id FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE );");

            db.execSQL("CREATE TABLE PLANO_ESTUDIANTE_OBJETOS ( ID INTEGER NOT NULL CONSTRAINT plano_est_key PRIMARY KEY AUTOINCREMENT, PLANOID INTEGER NOT NULL, X REAL DEFAULT 0, Y REAL DEFAULT 0, TYPE INTEGER DEFAULT 0, ROTATION REAL DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT plano_id FOREIGN KEY (PLANOID) REFERENCES PLANO (ID) ON DELETE CASCADE );");


            db.execSQL("CREATE TABLE PLANO_TEMPLATE_ITEM ( ID INTEGER NOT NULL CONSTRAINT plano_est_key PRIMARY KEY AUTOINCREMENT, PLANOID INTEGER NOT NULL, ITEM_NUMERO INTEGER NOT NULL, X REAL DEFAULT 0, Y REAL DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT plano_id FOREIGN KEY (PLANOID) REFERENCES PLANO_TEMPLATE (ID) ON DELETE CASCADE );");

            db.execSQL("CREATE TABLE PLANO_TEMPLATE_OBJETOS ( ID INTEGER NOT NULL CONSTRAINT plano_est_key PRIMARY KEY AUTOINCREMENT, PLANOID INTEGER NOT NULL, X REAL DEFAULT 0, Y REAL DEFAULT 0, TYPE INTEGER DEFAULT 0, ROTATION REAL DEFAULT 0, CONSTRAINT ID UNIQUE (ID), CONSTRAINT plano_id FOREIGN KEY (PLANOID) REFERENCES PLANO_TEMPLATE (ID) ON DELETE CASCADE );");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            //------ Crear indices
            String sql = "CREATE INDEX idx_groupid ON PLANO_ESTUDIANTE (GROUPID); ";
            db.execSQL(sql);

            sql = "CREATE INDEX idx_planoid ON PLANO_ESTUDIANTE (PLANOID); ";
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the five rubric tables, each in its own try so that an existing table only logs.
     * Criteria and score levels belong to a grade type. Descriptions, student scores and notes
     * each reference one criterion and one level; scores and notes also reference a student and an
     * activity, and cascade with all of them. createRubricaTreeView at the end is outside any try,
     * so its errors reach the caller.
     */
    public final void createRubricaTables(SQLiteDatabase db) {
        // Rúbricas
        try {
            db.execSQL("CREATE TABLE RUBRICA_CRITERIOS ( ID INTEGER NOT NULL CONSTRAINT criterios_key PRIMARY KEY AUTOINCREMENT, TEXTO TEXT, POSICION INTEGER, PORCENTAJE REAL DEFAULT 0, GRADETYPEID INTEGER NOT NULL, CONSTRAINT ID UNIQUE (ID), CONSTRAINT gradetypeid FOREIGN KEY (GRADETYPEID) REFERENCES GRADE_TYPE (ID) ON DELETE CASCADE );");

        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("CREATE TABLE RUBRICA_PUNTUACIONES ( ID INTEGER NOT NULL CONSTRAINT rub_puntuaciones_key PRIMARY KEY AUTOINCREMENT, TITULO TEXT, POSICION INTEGER, PUNTUACION INTEGER, GRADETYPEID INTEGER NOT NULL, CONSTRAINT ID UNIQUE (ID), CONSTRAINT gradetypeid FOREIGN KEY (GRADETYPEID) REFERENCES GRADE_TYPE (ID) ON DELETE CASCADE );");

        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("CREATE TABLE RUBRICA_DESCRIPCIONES ( ID INTEGER NOT NULL CONSTRAINT rub_desc_key PRIMARY KEY AUTOINCREMENT, DESCRIPCION TEXT, RUBRICA_CRITERIOS_ID INTEGER NOT NULL, RUBRICA_PUNTUACIONES_ID INTEGER NOT NULL, CONSTRAINT ID UNIQUE (ID), CONSTRAINT puntuaciones FOREIGN KEY (RUBRICA_PUNTUACIONES_ID) REFERENCES RUBRICA_PUNTUACIONES (ID) ON DELETE CASCADE, CONSTRAINT cirerios FOREIGN KEY (RUBRICA_CRITERIOS_ID) REFERENCES RUBRICA_CRITERIOS (ID) ON DELETE CASCADE );");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("CREATE TABLE RUBRICA_PUNTUACION_ALUMNO ( ID INTEGER NOT NULL CONSTRAINT rub_alumno_key PRIMARY KEY AUTOINCREMENT, RUBRICA_CRITERIOS_ID INTEGER NOT NULL, RUBRICA_PUNTUACIONES_ID INTEGER NOT NULL, ACTIVO INTEGER DEFAULT 0, STUDENTID INTEGER NOT NULL, ACTIVITYID INTEGER NOT NULL, CONSTRAINT ID UNIQUE (ID), CONSTRAINT student FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE, CONSTRAINT activity FOREIGN KEY (ACTIVITYID) REFERENCES ACTIVITY (ID) ON DELETE CASCADE, CONSTRAINT puntuaciones FOREIGN KEY (RUBRICA_PUNTUACIONES_ID) REFERENCES RUBRICA_PUNTUACIONES (ID) ON DELETE CASCADE, CONSTRAINT cirerios FOREIGN KEY (RUBRICA_CRITERIOS_ID) REFERENCES RUBRICA_CRITERIOS (ID) ON DELETE CASCADE );");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            db.execSQL("CREATE TABLE RUBRICA_NOTES (ID INTEGER NOT NULL CONSTRAINT rub_notes_key PRIMARY KEY AUTOINCREMENT, RUBRICA_CRITERIOS_ID INTEGER NOT NULL, RUBRICA_PUNTUACIONES_ID INTEGER NOT NULL, NOTES TEXT DEFAULT '', STUDENTID INTEGER NOT NULL, ACTIVITYID INTEGER NOT NULL, CONSTRAINT ID UNIQUE (ID), CONSTRAINT student FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE, CONSTRAINT activity FOREIGN KEY (ACTIVITYID) REFERENCES ACTIVITY (ID) ON DELETE CASCADE, CONSTRAINT puntuaciones FOREIGN KEY (RUBRICA_PUNTUACIONES_ID) REFERENCES RUBRICA_PUNTUACIONES (ID) ON DELETE CASCADE, CONSTRAINT criterios FOREIGN KEY (RUBRICA_CRITERIOS_ID) REFERENCES RUBRICA_CRITERIOS (ID) ON DELETE CASCADE );");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        createRubricaTreeView(db);
    }

    /**
     * Favourite icons, each with an icon name and a colour. There is no try, so an existing table
     * throws to the caller.
     */
    public final void createFavIconsTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE FAV_ICONS ( ID INTEGER NOT NULL CONSTRAINT pk_favic PRIMARY KEY AUTOINCREMENT, ICON TEXT, COLOR INTEGER DEFAULT 0, CONSTRAINT ID UNIQUE (ID) );";

        db.execSQL(sql);
    }

    /**
     * Creates HORARIO_NOMBRE if possible, then inserts one default timetable name per CURSO row;
     * two courses, for example, give two rows named from R.string.semana. The insert step runs
     * even when the create failed, so calling this again adds another row per course.
     */
    public final void createHorarioNombreTable(SQLiteDatabase db) {

        try {
            db.execSQL("CREATE TABLE HORARIO_NOMBRE ( ID INTEGER NOT NULL CONSTRAINT hnid PRIMARY KEY AUTOINCREMENT, NOMBRE TEXT, CURSOID INTEGER, SEND_NOTIFICATIONS INTEGER DEFAULT 0, USE_OFFSET INTEGER DEFAULT 0, OFFSET_POS INTEGER DEFAULT 0, CONSTRAINT cursoid FOREIGN KEY (CURSOID) REFERENCES CURSO (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Cursor cursor = db.rawQuery("SELECT ID FROM CURSO", null);
        if (cursor.moveToFirst()) {
            do {
                long curso_id = cursor.getLong(cursor.getColumnIndex("ID"));
                //------- Insertar valores por defecto
                ContentValues values = new ContentValues();
                values.put("NOMBRE", context.getString(R.string.semana));
                values.put("CURSOID", curso_id);
                db.insert("HORARIO_NOMBRE", null, values);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * An existing COMMENTS table is only logged, so callers carry on.
     */
    public final void createCommentsTable(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE TABLE COMMENTS ( ID INTEGER NOT NULL CONSTRAINT KeyComments PRIMARY KEY AUTOINCREMENT, TEXTO TEXT, FECHA TEXT, TYPE INTEGER NOT NULL DEFAULT 0, CURSOID INTEGER, CONSTRAINT ID UNIQUE (ID) );");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-student journal entries tied to both a group and a student. There is no try, so creating
     * the table twice throws.
     */
    public final void createDiaryStudentsTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE DIARY_STUDENTS ( ID INTEGER NOT NULL CONSTRAINT KeyDiaryStudents PRIMARY KEY AUTOINCREMENT, TEXTO TEXT, FECHA TEXT, GROUPID INTEGER NOT NULL, STUDENTID INTEGER NOT NULL, CONSTRAINT groupid FOREIGN KEY (GROUPID) REFERENCES GROUPS (ID) ON DELETE CASCADE, CONSTRAINT studentid FOREIGN KEY (STUDENTID) REFERENCES STUDENT (ID) ON DELETE CASCADE, CONSTRAINT ID UNIQUE (ID) );");
    }


}
