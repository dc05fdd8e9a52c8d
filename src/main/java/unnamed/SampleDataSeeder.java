/*
 * Fills a SQLCipher database with a localized demonstration class. It creates a group, classroom,
 * term, categories, grading scales, ten students, seven activities with random grades, and two
 * rubrics. createSampleData drives the work: it stops when any listed table already holds a row
 * flagged SAMPLE=1, and otherwise calls the insert helpers in dependency order inside one
 * transaction. The helpers hand row ids to one another through the instance fields and the two id
 * lists, so a helper's output is the next helper's input. Rows in the main tables carry SAMPLE=1,
 * which is the flag hasSampleData looks for and deleteSampleData removes. Rubrics and their tree
 * nodes are added afterwards by static methods that take the database as an argument and read the
 * locale themselves.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;

import com.tordador.cuadernoprofesor.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Instances carry state between calls: one helper writes an id field or list and a later one reads
 * it. The public helpers therefore only give consistent data when they are called on the same
 * instance in the order createSampleData uses.
 */
public class SampleDataSeeder {
	
	/**
	 * Used for the device date format, for the default row height and column width from AppUtils,
	 * and for resolving color resources in getColorForIndex.
	 */
	public Context context;
	
	/**
	 * These are the row ids of the sample group, term and classroom. createSampleData sets them
	 * and insertStudents and insertActivities read them when writing link rows. They stay 0 until
	 * then, and SQLiteDatabase.insert returns -1 for a row it could not write, so a failed insert
	 * passes -1 into every later link.
	 */
	public long groupId = 0;
	public long termId = 0;
	public long classroomId = 0;
	/**
	 * These are the ids of the four grade types built by insertGradeTypes. insertActivities picks
	 * one of them for each activity by matching its title.
	 */
	public long numericGradeTypeId = 0;
	public long finalGradeTypeId = 0;
	public long positivesGradeTypeId = 0;
	public long negativesGradeTypeId = 0;
	/**
	 * Holds only the id of the A-to-F scale. insertSymbolGrades works with a local of the same
	 * name for all three scales and copies it here after the third insert. insertActivities
	 * attaches it to the final-result activity only.
	 */
	public long symbolGradeId = 0;
	/**
	 * After insertColorGrades this holds the id of the second color scale, the one with TIPO_VALOR
	 * 1, because the second insert overwrites the first id. That second scale is the one
	 * insertActivities attaches.
	 */
	public long colorGradeId = 0;
	
	/**
	 * Both lists keep ids in insertion order. insertCells pairs every entry of one list with every
	 * entry of the other. insertActivities reads activity ids 0 to 2 back by index when it builds
	 * the final-result rows.
	 */
	public ArrayList<Long> studentIds = new ArrayList<>();
	public ArrayList<Long> activityIds = new ArrayList<>();
	
	/**
	 * An ARGB int written into the COLOR column of the first student's STUDENT_GROUP row and of
	 * each of that student's cells.
	 */
	public final int HIGHLIGHT_COLOR = 0xFFFF84D9;
	/**
	 * The seeding methods use this without a null check; only deleteSampleData tests it for null
	 * before use.
	 */
	public SQLiteDatabase database = null;
	/**
	 * A two-letter language code taken once when the object is built, such as "es" for a Spanish
	 * locale. Every localized switch in the instance methods branches on it, and codes that are
	 * not listed take the English default. The static rubric methods ignore this field and read
	 * the locale again at call time.
	 */
	public String language = "en";
	
	/**
	 * Takes the database from DatabaseHelper.getInstance(ctx) rather than from the caller.
	 */
	public SampleDataSeeder(Context ctx){
		super();
		context = ctx;
		database = DatabaseHelper.getInstance(ctx).getDatabase();
		language = Locale.getDefault().getLanguage();
	}
	
	/**
	 * Uses the database handle the caller passes in, rather than the one from DatabaseHelper.
	 */
	public SampleDataSeeder(Context ctx, SQLiteDatabase db){
		super();
		context = ctx;
		database = db;
		language = Locale.getDefault().getLanguage();
	}
	
	/**
	 * Create sample data. 
	 */
	public boolean createSampleData(){
		
		//----------------------------------------------------------------------
		//do not create again if it is aready created.
		if (hasSampleData()){
			// Returns false without writing anything when hasSampleData finds a flagged row.
			// Calling this method twice in a row therefore leaves only one set of sample data.
			return false;
		}
		
		//----------------------------------------------------------------------
		// create sample data
		//----------------------------------------------------------------------
		
		ContentValues values = new ContentValues();
		
		// Cleared so that a second run on the same instance, after deleteSampleData, does not pair
		// new cells with ids left over from the earlier run.
		studentIds.clear();
		activityIds.clear();
		
		// Everything from the group down to the CURSOID updates is written inside this one
		// transaction. The rubrics further down are written only after it has ended.
		database.beginTransaction();
		
		
		//----------------------------------------------------------------------
		// create sample group
		//----------------------------------------------------------------------
		values.clear();
		// Every localized switch in this class follows the same pattern: the language code selects
		// the text, any code not listed falls through to the English case, and each break stops
		// the fall-through. The last case needs no break.
		switch (language){
		case "ca":
			values.put("NAME", "Grup Mates Example");
			break;
		case "de":
			values.put("NAME", "Beispiel Math-Gruppe");
			break;
		case "es":
			values.put("NAME", "Grupo Mates Ejemplo");
			break;
		case "fr":
			values.put("NAME", "Groupe mathématiques exemple");
			break;
		case "it":
			values.put("NAME", "Gruppo matematica esempio");
			break;
		case "pt":
			values.put("NAME", "Exemplo Grupo matemática");
			break;
		case "ro":
			values.put("NAME", "Grupul de Matematica Exemplu");
			break;
		case "ru":
			values.put("NAME", "Пример математика группы");
			break;
		case "tr":
			values.put("NAME", "Örnek Matematik Grubu");
			break;
		case "en":
		default:
			values.put("NAME", "Example Maths Group");
		}
		// SAMPLE=1 is the marker that hasSampleData and deleteSampleData search for. GROUPS is one
		// of the nine tables they scan.
		values.put("SAMPLE", 1);
		// The group is created first because linkTabsToGroup needs its id right away.
		// STUDENT_GROUP and ACTIVITY rows also reference it later.
		groupId = database.insert("GROUPS", null, values);			
		//link every tab to the group in table TABS_GROUPS
		linkTabsToGroup(database, groupId);
		
		//----------------------------------------------------------------------
		// create sample classroom
		//----------------------------------------------------------------------
		values.clear();
		values.put("NAME", "1C");
		values.put("DESCRIPTION", "First course class C");
		values.put("SAMPLE", 1);
		values.put("TUTOR", "Marco Polo");
		// This must exist before insertStudents runs, because each student gets a
		// STUDENT_CLASSROOM row pointing at classroomId.
		classroomId = database.insert("CLASSROOM", null, values);
		
		//----------------------------------------------------------------------
		// create sample term
		//----------------------------------------------------------------------
		values.clear();
		switch (language){
		case "ca":
			values.put("NAME", "1ª Avaluació");
			break;
		case "de":
			values.put("NAME", "1. Quartal");
			break;
		case "es":
			values.put("NAME", "1ª Evaluación/Trimestre");
			break;
		case "fr":
			values.put("NAME", "1er Trimestre");
			break;
		case "it":
			values.put("NAME", "1. Trimestre");
			break;
		case "pt":
			values.put("NAME", "1º Trimestre");
			break;
		case "ro":
			values.put("NAME", "1ª Evaluare/Trimestru");
			break;
		case "ru":
			values.put("NAME", "1-й триместр");
			break;
		case "tr":
			values.put("NAME", "1.Dönem");
			break;
		case "en":
		default:
			values.put("NAME", "1st Term");		
		}
		values.put("SAMPLE", 1);
		// termId is written into every STUDENT_GROUP and ACTIVITY row created below.
		termId = database.insert("TERM", null, values);
				
		//----------------------------------------------------------------------
		// create category
		//----------------------------------------------------------------------
		values.clear();
		
		// values is not cleared between the three category inserts. NAME and SAMPLE are its only
		// keys and both are overwritten each time, so each row still gets just its own name and
		// the flag.
		switch (language){
		case "ca":
			values.put("NAME", "Actitud");
			break;
		case "de":
			values.put("NAME", "Verhalten");
			break;
		case "es":
			values.put("NAME", "Actitud");
			break;
		case "fr":
			values.put("NAME", "Attitude");
			break;
		case "it":
			values.put("NAME", "Atteggiamento");
			break;
		case "pt":
			values.put("NAME", "Atitude");
			break;
		case "ro":
			values.put("NAME", "Atitudine");
			break;  
		case "ru":
			values.put("NAME", "Позиция");
			break;
		case "tr":
			values.put("NAME", "Eğilim");
			break;
		case "en":
		default:
			values.put("NAME", "Attitude");		
		}
		values.put("SAMPLE", 1);
		// The returned category ids are not kept, and nothing later in this class refers to these
		// rows by id.
		database.insert("CATEGORY", null, values);

		switch (language){
		case "ca":
			values.put("NAME", "Teoría");
			break;
		case "de":
			values.put("NAME", "Funktionsbeschreibung");
			break;
		case "es":
			values.put("NAME", "Teoría");
			break;
		case "fr":
			values.put("NAME", "Théorie");
			break;
		case "it":
			values.put("NAME", "Teoria");
			break;
		case "pt":
			values.put("NAME", "Teoria");
			break;
		case "ro":
			values.put("NAME", "Teoria");
			break;
		case "ru":
			values.put("NAME", "Описание");
			break;  
		case "tr":
			values.put("NAME", "Teori");
			break;
		case "en":
		default:
			values.put("NAME", "Theory");		
		}
		values.put("SAMPLE", 1);
		database.insert("CATEGORY", null, values);
		
		switch (language){
		case "ca":
			values.put("NAME", "Pràctica");
			break;
		case "de":
			values.put("NAME", "Praxis");
			break;
		case "es":
			values.put("NAME", "Práctica");
			break;
		case "fr":
			values.put("NAME", "Pratique");
			break;
		case "it":
			values.put("NAME", "Pratica");
			break;
		case "pt":
			values.put("NAME", "Prática");
			break;
		case "ro":
			values.put("NAME", "Practica");
			break;  
		case "ru":
			values.put("NAME", "Практики");
			break;					
		case "tr":
			values.put("NAME", "Alıştırma");
			break;
		case "en":
		default:
			values.put("NAME", "Practice");			
		}
		values.put("SAMPLE", 1);
		// The helper calls that follow must run in a fixed order. The color scales, symbol scales
		// and grade types come first, because insertActivities reads their ids. Students and
		// activities come next, because insertCells iterates both id lists.
		database.insert("CATEGORY", null, values);
		
		//----------------------------------------------------------------------
		// create sample colorgrade
		//----------------------------------------------------------------------
		insertColorGrades();
		
		//----------------------------------------------------------------------
		// create sample symbolgrade
		//----------------------------------------------------------------------
		insertSymbolGrades();
		
		//----------------------------------------------------------------------
		// create sample gradetype
		//----------------------------------------------------------------------
		insertGradeTypes();
		
		//----------------------------------------------------------------------
		// create sample students
		//----------------------------------------------------------------------
		insertStudents();
		
		//----------------------------------------------------------------------------
		// create activities 
		//----------------------------------------------------------------------------
		insertActivities();
		
		//----------------------------------------------------------------------------
		// create cells 
		//----------------------------------------------------------------------------
		insertCells();

		// Cleared once the cells exist, since the seven first-term activity ids are no longer
		// needed by anything below.
		activityIds.clear();
		values.clear();
		switch (language){
		case "ca":
			values.put("NAME", "2ª Avaluació");
			break;
		case "de":
			values.put("NAME", "2. Quartal");
			break;
		case "es":
			values.put("NAME", "2ª Evaluación/Trimestre");
			break;
		case "fr":
			values.put("NAME", "2 Trimestre");
			break;
		case "it":
			values.put("NAME", "2. Trimestre");
			break;
		case "pt":
			values.put("NAME", "2º Trimestre");
			break;
		case "ro":
			values.put("NAME", "2ª Evaluare/Trimestru");
			break;
		case "ru":
			values.put("NAME", "2-й триместр");
			break;
		case "tr":
			values.put("NAME", "2.Dönem");
			break;
		case "en":
		default:
			values.put("NAME", "2nd Term");	
		}
		values.put("SAMPLE", 1);	
	
		//----------------------------------------------------------------------
		// CURSOID: get cursoId from active course 
		//----------------------------------------------------------------------
		long cursoId = 1;
		
		// Takes the id of the first CURSO row with ACTIVO=1. cursoId stays 1 when no row is
		// flagged active.
		Cursor cursor = database.rawQuery("SELECT ID FROM CURSO WHERE ACTIVO=1", null);
		if (cursor.moveToFirst()){
			cursoId = cursor.getLong(cursor.getColumnIndex("ID"));
		}
		cursor.close();			
		
		// These updates touch every TERM and GROUPS row with SAMPLE=1. Because hasSampleData found
		// no flagged rows at the start, those can only be the rows created just above.
		database.execSQL("UPDATE TERM SET CURSOID="+cursoId+" WHERE SAMPLE=1");		
		database.execSQL("UPDATE GROUPS SET CURSOID="+cursoId+" WHERE SAMPLE=1");
		
		// Marks the transaction as successful so endTransaction commits the inserts. Without this
		// mark, endTransaction would roll all of them back.
		database.setTransactionSuccessful();
		database.endTransaction();
		
		//----------------------------------------------------------------------------
		// rubrics 
		//----------------------------------------------------------------------------
		insertOralPresentationRubric(database);
		// Like the oral rubric above, this call catches and prints its own exceptions. A failure
		// in one rubric leaves the other to run, and createSampleData still returns true.
		insertTeamworkRubric(database);
		
		// Must run after both rubric inserts, because it creates nodes for whatever TYPE 7 grade
		// types exist at that moment.
		createRubricTreeNodes(database); //create new treeview entries for the rubrics
		return true;
	}
		
	/**
	 * Creates six grade types and their child rows. The local gradeTypeId is reused twice. It
	 * first holds the TYPE 3 type, which the two FREE_TEXT rows point at. It is then reassigned to
	 * the TYPE 4 type, which the two ICON_GRADE rows point at. Each group of children must
	 * therefore be inserted before the next reassignment.
	 */
	public final void insertGradeTypes(){

		ContentValues values = new ContentValues();
		values.clear();
		
		switch (language) {
			case "ca":
				values.put("NAME", "Numèrica 0 a 10");
				break;
			case "de":
				values.put("NAME", "Nummern 0 bis 10");
				break;
			case "es":
				values.put("NAME", "Numérica 0 a 10");
				break;
			case "fr":
				values.put("NAME", "Numéros 0 à 10");
				break;
			case "it":
				values.put("NAME", "Numercia 0-10");
				break;
			case "pt":
				values.put("NAME", "Números de 0 a 10");
				break;
			case "ro":
				values.put("NAME", "Numerica 0 a 10");
				break;
			case "ru":
				values.put("NAME", "Номера от 0 до 10");
				break;
			case "tr":
				values.put("NAME", "0'dan 10'a sayılar");
				break;
			case "en":
			default:
				values.put("NAME", "Numeric 0 to 10");
				break;
		}
		// TYPE 0 with a range from MIN 0 to MAX 10, stored with 2 decimals and ROUND_TYPE 4.
		// insertActivities gives this type to any activity whose title is not a final-result name.
		values.put("TYPE",0);
		values.put("DECIMALS",2);
		values.put("ROUND_TYPE",4);
		values.put("MIN",0);
		values.put("MAX",10);
		values.put("SAMPLE",1);
		numericGradeTypeId = database.insert("GRADE_TYPE", null, values);	
		

		values.clear();
		
		switch (language){
		case "ca":
			values.put("NAME", "Nota final");
			break;
		case "de":
			values.put("NAME", "Gesamtnote");
			break;
		case "es":
			values.put("NAME", "Nota final");
			break;
		case "fr":
			values.put("NAME", "Note finale");
			break;
		case "it":
			values.put("NAME", "Nota finale");
			break;
		case "pt":
			values.put("NAME", "Classificação Final");
			break;
		case "ro":
			values.put("NAME", "Nota finala");
			break;
		case "ru":
			values.put("NAME", "Последний класс");
			break;
		case "tr":
			values.put("NAME", "Final notu");
			break;	
		case "en":
		default:
			values.put("NAME", "Final Grade");
		}

		// Same range, decimals and ROUND_TYPE as the numeric type, but TYPE 1. insertActivities
		// attaches it together with the A-to-F scale.
		values.put("TYPE",1);
		values.put("DECIMALS",2);
		values.put("ROUND_TYPE",4);
		values.put("MIN",0);
		values.put("MAX",10);
		values.put("SAMPLE",1);
		finalGradeTypeId = database.insert("GRADE_TYPE", null, values);		
		
		
		
		values.clear();
		
		switch (language){
		case "ca":
			values.put("NAME", "Positius");
			break;
		case "de":
			values.put("NAME", "Pluspunkte");
			break;
		case "es":
			values.put("NAME", "Positivos");
			break;
		case "fr":
			values.put("NAME", "Points positifs");
			break;
		case "it":
			values.put("NAME", "Positivo");
			break;
		case "pt":
			values.put("NAME", "Positivos");
			break;
		case "ro":
			values.put("NAME", "Pozitive");
			break;
		case "ru":
			values.put("NAME", "Положительных");
			break;
		case "tr":
			values.put("NAME", "Olumlular");
			break;	
		case "en":
		default:
			values.put("NAME", "Positives");
			break;
		}

		// These counter types store no range or decimals, only a COUNTER_VALUE. It is +0.1 here
		// and -0.1 for the negatives type below.
		values.put("TYPE",2);
		values.put("COUNTER_VALUE",0.1);
		values.put("SAMPLE",1);
		positivesGradeTypeId = database.insert("GRADE_TYPE", null, values);	
		
		
		values.clear();
		
		switch (language){
		case "ca":
			values.put("NAME", "Negatius");
			break;
		case "de":
			values.put("NAME", "Negativ");
			break;
		case "es":
			values.put("NAME", "Negativos");
			break;
		case "fr":
			values.put("NAME", "Négatifs");
			break;
		case "it":
			values.put("NAME", "Negativo");
			break;
		case "pt":
			values.put("NAME", "Negativos");
			break;
		case "ro":
			values.put("NAME", "Negative");
			break;
		case "ru":
			values.put("NAME", "Отрицательных");
			break;
		case "tr":
			values.put("NAME", "Olumsuzlar");
			break;	
		case "en":
		default:
			values.put("NAME", "Negatives");
			break;
		}

		values.put("TYPE",2);
		values.put("COUNTER_VALUE",-0.1);
		values.put("SAMPLE",1);
		negativesGradeTypeId = database.insert("GRADE_TYPE", null, values);	

    	values.clear();
    	
    	switch (language){
    	case "ca":
    		values.put("NAME", "Superat/No superat");
    		break;
    	case "de":
    		values.put("NAME", "Bestanden / nicht bestanden");
    		break;
    	case "es":
    		values.put("NAME", "Superado/No superado");
    		break;
    	case "fr":
    		values.put("NAME", "Passé / Non passé");
    		break;
    	case "it":
    		values.put("NAME", "Superato/non superato");
    		break;
    	case "pt":
    		values.put("NAME", "Aprovado / Não passou");
    		break;
    	case "ro":
    		values.put("NAME", "Promovat/Nepromovat");
    		break;
    	case "ru":
    		values.put("NAME", "Прошел / Не прошел");
    		break;  
    	case "tr":
    		values.put("NAME", "Geçti/Geçmedi");
    		break;	
    	case "en":
    	default:
    		values.put("NAME", "Passed/Not passed");
    	}

    	// The options of this TYPE 3 type are stored as FREE_TEXT rows that point back at it. Each
    	// option has a VALUE: 0.5 for the passed label and 0.0 for the not-passed label.
    	values.put("TYPE",3);
    	values.put("SAMPLE",1);
    	long gradeTypeId = database.insert("GRADE_TYPE", null, values);
    	
    	values.clear();
    	
    	switch (language){
    	case "ca":
    		values.put("NAME", "Superat");
    		break;
    	case "de":
    		values.put("NAME", "Bestanden");
    		break;
    	case "es":
    		values.put("NAME", "Superado");
    		break;
    	case "fr":
    		values.put("NAME", "Passé");
    		break;
    	case "it":
    		values.put("NAME", "Superato");
    		break;
    	case "pt":
    		values.put("NAME", "Aprovado");
    		break;
    	case "ro":
    		values.put("NAME", "Promovat");
    		break;
    	case "ru":
    		values.put("NAME", "Прошел");
    		break;  
    	case "tr":
    		values.put("NAME", "Geçti");
    		break;
    	case "en":
    	default:
    		values.put("NAME", "Passed");		
    	}
    	
    	// gradeTypeId still holds the TYPE 3 id at this point, which ties both FREE_TEXT rows to
    	// it.
    	values.put("GRADETYPEID",gradeTypeId);
    	values.put("VALUE", 0.5);
    	values.put("SAMPLE", 1);
    	database.insert("FREE_TEXT", null, values);
    	
    	values.clear();
    	
    	switch (language){
    	case "ca":
    		values.put("NAME", "No superat");
    		break;
    	case "de":
    		values.put("NAME", "nicht bestanden");
    		break;
    	case "es":
    		values.put("NAME", "No superado");
    		break;
    	case "fr":
    		values.put("NAME", "Non passé");
    		break;
    	case "it":
    		values.put("NAME", "Non superato");
    		break;
    	case "pt":
    		values.put("NAME", "Não passou");
    		break;
    	case "ro":
    		values.put("NAME", "Nepromovat");
    		break;
    	case "ru":
    		values.put("NAME", "Не прошел");
    		break;  
    	case "tr":
    		values.put("NAME", "Geçmedi");
    		break;
    	case "en":
    	default:
    		values.put("NAME", "Not passed");
    	}
    	
    	values.put("GRADETYPEID",gradeTypeId);
    	values.put("VALUE", 0.0);
    	values.put("SAMPLE", 1);
    	database.insert("FREE_TEXT", null, values);
    	    	
		values.clear();
				
		switch (language){
		case "ca":
			values.put("NAME", "Superat/No superat");
			break;
		case "de":
			values.put("NAME", "Bestanden / nicht bestanden");
			break;
		case "es":
			values.put("NAME", "Superado/No superado");
			break;
		case "fr":
			values.put("NAME", "Passé / Non passé");
			break;
		case "it":
			values.put("NAME", "Superato/non superato");
			break;
		case "pt":
			values.put("NAME", "Aprovado / Não passou");
	    	break;
		case "ro":
			values.put("NAME", "Promovat/Nepromovat");
	    	break;
		case "ru":
			values.put("NAME", "Прошел / Не прошел");
			break;  
		case "tr":
			values.put("NAME", "Geçti/Geçmedi");
			break;					
		case "en":
		default:
			values.put("NAME", "Passed/Not passed");
		}

		// Uses the same localized name as the TYPE 3 type, but this TYPE 4 type is backed by
		// ICON_GRADE rows instead of text rows.
		values.put("TYPE",4);
		values.put("SAMPLE",1);
		gradeTypeId = database.insert("GRADE_TYPE", null, values);


		values.clear();
		// The icon name uses the same prefixed form as the names in randomIconName. ICON_COLOR is
		// an ARGB int. The two ICON_GRADE rows carry VALUE 1.0 and 0.0.
		values.put("ICON", "faw_hand_o_up");
		values.put("GRADETYPEID", gradeTypeId);
		values.put("ICON_COLOR", 0xFF00FF00);
		values.put("VALUE", 1.0);
		values.put("SAMPLE", 1);
		database.insert("ICON_GRADE", null, values);
		
		values.clear();
		values.put("ICON", "faw_hand_o_down");
		values.put("ICON_COLOR", 0xFFFF0000);
	    values.put("GRADETYPEID", gradeTypeId);
	    values.put("VALUE", 0.0);
	    values.put("SAMPLE", 1);
	    database.insert("ICON_GRADE", null, values);    	
	    
	}
	
	/**
	 * Inserts ten students and links each one to the sample classroom and to the group for the
	 * sample term. Their ids are appended to studentIds in insertion order for insertCells to use.
	 */
	public final void insertStudents(){
		ContentValues values = new ContentValues();
				
		String [][] students = {
     			{"Student 1","Surname 1",""},
     			{"Student 2","Surname 2",""},
     			{"Student 3","Surname 3",""},
     			{"Student 4","Surname 4",""},
     			{"Student 5","Surname 5",""},
     			{"Student 6","Surname 6",""},
     			{"Student 7","Surname 7",""},
     			{"Student 8","Surname 8",""},
     			{"Student 9","Surname 9",""},
     			{"Student 10","Surname10",""}     			
     		};

		// The bound 10 matches the number of rows in the students array. The third column is
		// joined to the surname after a space, so row 0 stores the surname "Surname 1 " with a
		// trailing space.
		for (int i=0; i<10; ++i){
       		values.clear();
       		values.put("NAME", students[i][0]);
       		values.put("SURNAME", students[i][1]+" "+students[i][2]);
       		// The ASCII columns receive the same text as the display columns unchanged.
       		values.put("NAME_ASCII", students[i][0]);
       		values.put("SURNAME_ASCII", students[i][1]+" "+students[i][2]);
       		values.put("SAMPLE", 1);			
       		long studentId = database.insert("STUDENT", null, values);
      		studentIds.add(studentId);
       		
       		//link student to classroom
     		values.clear();
     		// STUDENT_CLASSROOM and STUDENT_GROUP rows carry no SAMPLE flag. They are tied to the
     		// sample rows only through ids.
     		values.put("CLASSROOMID", classroomId);
     		values.put("STUDENTID", studentId);
     		database.insert("STUDENT_CLASSROOM",null, values);
     		     		
       		//link student to group
       		values.clear();
       		values.put("GROUPID", groupId);
       		values.put("TERMID", termId);
       		values.put("STUDENTID", studentId);
       		// The row height comes from AppUtils and depends on the context passed to the
       		// constructor.
       		values.put("HEIGHT", AppUtils.getDefaultStudentHeight(context));
       		// Only the first student's group row gets a COLOR. insertCells puts the same highlight
       		// on that student's cells.
       		if (i==0){
       			values.put("COLOR", HIGHLIGHT_COLOR);
       		}
       		database.insert("STUDENT_GROUP", null, values);   		 
		}			
	}
		
	  /**
	   * Create sample rows in the table COLOR_GRADE
	   */
	  public final void insertColorGrades(){
	    // Creates two color scales. The first has TIPO_VALOR 0 and gets two COLOR_GRADE_VALUES
	    // rows keyed by MIN 0 and MIN 50. The second has TIPO_VALOR 1 and gets a single row keyed
	    // by VALOR 5 with COMPARADOR 2. The field colorGradeId is overwritten by the second
	    // insert, so only that scale's id is available after the method returns.
	    ContentValues values = new ContentValues();
		values.clear();
		
		switch (language){
		case "ca":
			values.put("NAME", "Color roig suspesos");
			break;
		case "de":
			values.put("NAME", "Rote Farbe nicht bestanden");
			break;
		case "es":
			values.put("NAME", "Color rojo suspendidos");
			break;
		case "fr":
			values.put("NAME", "La couleur rouge ne passe pas");
			break;
		case "it":
			values.put("NAME", "Sospensione rosso");
			break;
		case "pt":
			values.put("NAME", "A cor vermelha não passou");
	    	break;
		case "ro":
			values.put("NAME", "Culoare rosie pentru studentii nepromovati");
	    	break;
		case "ru":
			values.put("NAME", "Красный цвет не передается");
			break;  
		case "tr":
			values.put("NAME", "Kırmızı renk Geçmedi");
			break;	
		case "en":
		default:
			values.put("NAME", "Red color not passed");
		}

		values.put("SAMPLE", 1);
      	values.put("TIPO_VALOR", 0);
      	colorGradeId = database.insert("COLOR_GRADE", null, values);

      	//------------------------------------------------------
      	//Alternative values for the color
      	values.clear();
      	values.put("COLORGRADEID", colorGradeId);
      	// The MIN thresholds are written in ascending order: 0 with 0xFFFF0000, then 50 with
      	// 0xFF000000.
      	values.put("COLOR", 0xFFFF0000);
      	values.put("MIN", 0);
    	database.insert("COLOR_GRADE_VALUES", null, values);
      	
      	values.clear();
      	values.put("COLORGRADEID", colorGradeId);
      	values.put("COLOR", 0xFF000000);
      	values.put("MIN", 50);
    	database.insert("COLOR_GRADE_VALUES", null, values);    	
    	
    	//---------------------------------------------------------
    	// Compare symbol
    	values.clear();
    	
    	switch (language) {
    		case "ca":
    			values.put("NAME", "Color roig suspesos (2)");
    			break;
    		case "de":
    			values.put("NAME", "Rote Farbe nicht bestanden (2)");
    			break;
    		case "es":
    			values.put("NAME", "Color rojo suspendidos (2)");
    			break;
    		case "fr":
    			values.put("NAME", "La couleur rouge ne passe pas (2)");
    			break;
    		case "it":
    			values.put("NAME", "Sospensione rosso (2)");
    			break;
    		case "pt":
    			values.put("NAME", "A cor vermelha não passou (2)");
    			break;
    		case "ro":
    			values.put("NAME", "Culoare rosie pentru studentii nepromovati (2)");
    			break;
    		case "ru":
    			values.put("NAME", "Красный цвет не передается (2)");
    			break;
    		case "tr":
    			values.put("NAME", "Kırmızı renk Geçmedi (2)");
    			break;
    		case "en":
    		default:
    			values.put("NAME", "Red color not passed (2)");
    			break;
    	}

    	values.put("SAMPLE", 1);
     	values.put("TIPO_VALOR", 1);
      	// Reassigning the field here is the step that makes insertActivities use this second
      	// scale.
      	colorGradeId = database.insert("COLOR_GRADE", null, values);

      	values.clear();
      	values.put("COLORGRADEID", colorGradeId);
      	values.put("COLOR", 0xFFFF0000);      	      	
     	values.put("VALOR", 5);
     	values.put("COMPARADOR", 2);
     	database.insert("COLOR_GRADE_VALUES", null, values);
    			  		
	  }
	  
	  /**
	   * Create rows in the table SYMBOL_GRADE
	   */
	  public final void insertSymbolGrades(){
	      // Creates three symbol scales. Each scale's SYMBOL_GRADE_VALUES rows give every label a
	      // MIN threshold. Only the id of the last scale is stored in the field.
	      ContentValues values = new ContentValues();		

      	values.clear();
      	
      	switch (language){
      	case "ca":
      		values.put("NAME", "Superat/No superat");
      		break;
      	case "de":
      		values.put("NAME", "Bestanden / nicht bestanden");
      		break;
      	case "es":
      		values.put("NAME", "Superado/No superado");
      		break;
      	case "fr":
      		values.put("NAME", "Passé / Non passé");
      		break;
      	case "it":
      		values.put("NAME", "Superato/non superato");
      		break;
      	case "pt":
      		values.put("NAME", "Aprovado / Não passou");
         	break;
      	case "ro":
      		values.put("NAME", "Promovat/Nepromovat");
         	break;
      	case "ru":
      		values.put("NAME", "Прошел / Не прошел");
      		break;  
      	case "tr":
      		values.put("NAME", "Geçti/Geçmedi");
      		break;					
      	case "en":
      	default:
      		values.put("NAME", "Passed/Not passed");
      	}
      	
      	values.put("SAMPLE", 1);
      	// This local shadows the field of the same name. The field itself is written only after
      	// the A-to-F insert.
      	long symbolGradeId = database.insert("SYMBOL_GRADE", null, values);
		values.clear();
		values.put("SYMBOLGRADEID", symbolGradeId);
		// The labels of this scale are fixed text and are not localized, unlike the scale name
		// above.
		values.put("NAME", "Not Aproved");
		values.put("MIN", 0);
		database.insert("SYMBOL_GRADE_VALUES", null, values);
		values.clear();
		values.put("SYMBOLGRADEID", symbolGradeId);
		values.put("NAME", "Aproved");
		values.put("MIN", 100);
		database.insert("SYMBOL_GRADE_VALUES", null, values);
    	
      	/**
      	 * spanish symbols
      	 */
      	values.clear();
      	
      	switch (language){
      	case "ca":
      		values.put("NAME", "Símbols Espanyol");
      		break;
      	case "de":
      		values.put("NAME", "Spanisch-Symbole (die Sie ändern können)");
      		break;
      	case "es":
      		values.put("NAME", "Símbolos Español");
      		break;
      	case "fr":
      		values.put("NAME", "Symboles espagnols (vous pouvez changer)");
      		break;
      	case "it":
      		values.put("NAME", "Simboli spagnoli");
      		break;
      	case "pt":
      		values.put("NAME", "Símbolos espanhóis (você pode mudar)");
         	break;
      	case "ro":
      		values.put("NAME", "Simboluri Spaniola");
         	break;
      	case "ru":
      		values.put("NAME", "Испанские символы (вы можете изменить)");
      		break;  
      	case "tr":
      		values.put("NAME", "İspanyolca sembolller");
      		break;					
      	case "en":
      	default:
      		values.put("NAME", "Spanish symbols");
      	}
      	
      	values.put("SAMPLE", 1);
    	symbolGradeId = database.insert("SYMBOL_GRADE", null, values);
    	
		values.clear();
		values.put("SYMBOLGRADEID", symbolGradeId);
		// Five labels with MIN 90, 70, 60, 50 and 0, inserted from the highest threshold to the
		// lowest.
		values.put("NAME", "Sobresaliente");
		values.put("MIN", 90);
		database.insert("SYMBOL_GRADE_VALUES", null, values);
		
		values.clear();
		values.put("SYMBOLGRADEID", symbolGradeId);
		values.put("NAME", "Notable");
		values.put("MIN", 70);
		database.insert("SYMBOL_GRADE_VALUES", null, values);
		
		values.clear();
		values.put("SYMBOLGRADEID", symbolGradeId);
		values.put("NAME", "Bien");
		values.put("MIN", 60);
		database.insert("SYMBOL_GRADE_VALUES", null, values);	
		
		values.clear();
		values.put("SYMBOLGRADEID", symbolGradeId);
		values.put("NAME", "Suficiente");
		values.put("MIN", 50);
		database.insert("SYMBOL_GRADE_VALUES", null, values);

		values.clear();
		values.put("SYMBOLGRADEID", symbolGradeId);
		values.put("NAME", "Insuficiente");
		values.put("MIN", 0);
		database.insert("SYMBOL_GRADE_VALUES", null, values);
		
    	/**
    	 * A to F symbols
    	 */
    	values.clear();		
    	
    	switch (language){
    	case "ca":
    		values.put("NAME", "Qualificacions A-F");
    		break;
    	case "de":
    		values.put("NAME", "A-F Note");
    		break;
    	case "es":
    		values.put("NAME", "Calificación A-F");
    		break;
    	case "fr":
    		values.put("NAME", "A-F Note");
    		break;
    	case "it":
    		values.put("NAME", "Simboli A-F");
    		break;
    	case "pt":
    		values.put("NAME", "Nota A-F"); 
    		break;
    	case "ro":
    		values.put("NAME", "Calificare A-F"); 
    		break;
    	case "ru":
    		values.put("NAME", "\u043a\u0432\u0430\u043b\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f \u0410-F");
    		break;  
    	case "tr":
    		values.put("NAME", "A'dan F'ye notlar");
    		break;								
    	case "en":
    	default:
    		values.put("NAME", "A to F Grades");
    	}

    	values.put("SAMPLE", 1);
      	symbolGradeId = database.insert("SYMBOL_GRADE", null, values);
      	// Copying the local into the field is how this scale's id reaches insertActivities.
      	this.symbolGradeId = symbolGradeId;
      	
    	values.clear();
    	values.put("SYMBOLGRADEID",symbolGradeId );
    	// Eight labels running from A at MIN 94 down to F at MIN 0, each with a lower MIN than the
    	// one before. For example, B+ is 90, B is 84 and C+ is 80.
    	values.put("NAME", "A");
    	values.put("MIN", 94);
    	database.insert("SYMBOL_GRADE_VALUES", null, values);
      	
    	values.clear();
    	values.put("SYMBOLGRADEID",symbolGradeId );
    	values.put("NAME", "B+");
    	values.put("MIN", 90);
    	database.insert("SYMBOL_GRADE_VALUES", null, values);
    	
    	values.clear();
    	values.put("SYMBOLGRADEID",symbolGradeId );
    	values.put("NAME", "B");
    	values.put("MIN", 84);
    	database.insert("SYMBOL_GRADE_VALUES", null, values);
      	
      	values.clear();
      	values.put("SYMBOLGRADEID",symbolGradeId );
      	values.put("NAME", "C+");
      	values.put("MIN", 80);
      	database.insert("SYMBOL_GRADE_VALUES", null, values);
      	
      	values.clear();
      	values.put("SYMBOLGRADEID",symbolGradeId );
      	values.put("NAME", "C");
      	values.put("MIN", 74);
      	database.insert("SYMBOL_GRADE_VALUES", null, values);
      	
      	values.clear();
      	values.put("SYMBOLGRADEID",symbolGradeId );
      	values.put("NAME", "D+");
      	values.put("MIN", 70);
      	database.insert("SYMBOL_GRADE_VALUES", null, values);
      	
      	values.clear();
      	values.put("SYMBOLGRADEID",symbolGradeId );
      	values.put("NAME", "D");
      	values.put("MIN", 64);
      	database.insert("SYMBOL_GRADE_VALUES", null, values);
      	
      	values.clear();
      	values.put("SYMBOLGRADEID",symbolGradeId );
      	values.put("NAME", "F");
      	values.put("MIN", 0);
      	database.insert("SYMBOL_GRADE_VALUES", null, values);
    			  		
	  }
	  
	  /**
	   * Inserts one ACTIVITY row per entry of the localized list, in list order, all in the sample
	   * term and group and on one tab. Each entry holds a title followed by a subtitle. An entry
	   * whose title matches a final-result name also gets the final grade type, the A-to-F scale
	   * and three CALCULATIONS rows.
	   */
	  public final void insertActivities() {
		  
		  ContentValues values = new ContentValues();	  
		  
	      // Every language's list has seven entries. The last entry's subtitle is empty, so it
	      // receives today's date.
	      String[][] activities;
	      switch (language){
	      case "ca":
	       	activities = new String[][]{
	 	          {"Examen Tema 1","Teoría y pràctica"},
	 	          {"Activitat 1", "Teoría"},
	 	          {"Activitat 2", "Eixir pissarra"},
	 	          {"Práctica 3","Pràctica"},  	           	 	          
	 	          {"Examen Unitat 2","Teoría"},
	 	          {"Examen 2", "Actitud"},
	 	          {"Nota final",""}
	 	      };
	      	break;
	      case "de":
		  	activities = new String[][]{
		            {"Prüfung 1","Theorie und Praxis"},
		            {"Aktivität 1", "Theorie"},
		            {"Aktivität 2", ""},
		            {"Praxis 1", "Praxis"},
		            {"Prüfung 2", "Theorie"},
		            {"Aktivität 3", "Haltung"},		            
		            {"Schlussbemerkung",""}
		        }; 
	      	break;
	      case "es":
	       	activities = new String[][]{
	 	          {"Examen Tema 1","Teoría y práctica"},
	 	          {"Actividad 1", "Teoría"},
	 	          {"Actividad 2", "Salir pizarra"},
	 	          {"Práctica 3","Práctica"},  	           	 	          
	 	          {"Examen Unidad 2","Teoría"},
	 	          {"Cuestionario", "Actitud"},
	 	          {"Nota final",""}
	 	      };
	      	break;
	      case "fr":
	       	activities = new String[][]{
	 	            {"Examen 1","Théorie et pratique"},
	 	            {"Activité 1", "Théorie"},
	 	            {"Activité 2", ""},
	 	            {"Pratique 1","Pratique"},  	           	 	          
	 	            {"Examen 2","Théorie"},
	 	            {"Activité 3", "Attitude"},
	 	            {"Note finale",""}
	        };        
	      	break;
	      case "it":
	       	activities = new String[][]{
	 	            {"Esame 1","Teoria e pratica"},
	 	            {"Attività 1", "Teoria"},
	 	            {"Attività 2", ""},
	 	            {"Pratica 1","Pratica"},  	           	 	          
	 	            {"Esame 2","Teoria"},
	 	            {"Attività 3", "Atteggiamento"},
	 	            {"Nota finale",""}
	        }; 
	      	break;
	      case "pt":
	      	activities = new String[][]{
	 	            {"Exame 1","Teoria e prática"},
	 	            {"Atividade 1", "Teoria"},
	 	            {"Atividade 2", ""},
	 	            {"Prática 1","Prática"},  	           	 	          
	 	            {"Exame 2","Teoria"},
	 	            {"Atividade 3", "Atitude"},
	 	            {"Nota final",""}
	         }; 
	      	break;
	      case "ro":
	      	activities = new String[][]{
		 	          {"Examen Tema 1","Teoria si practica"},
		 	          {"Activitatea 1", "Teoria"},
		 	          {"Activitatea 2", "Iesire la tabla"},
		 	          {"Practica 3","Practica"},  	           	 	          
		 	          {"Examen Tema 2","Teoria"},
		 	          {"Chestionar", "Atitudine"},
		 	          {"Nota finala",""}
		 	      }; 
	      	break;
	      case "ru":
		      	activities = new String[][]{
			          {"экзамен 1","Теория и практика"},
			          {"деятельность 1", "Теория"},
			          {"деятельность 2", ""},
			          {"практика 1","практика"},  	           	 	          
			          {"экзамен 2","Теория"},
			          {"деятельность 3", "отношение"},
			          {"конечный результат",""}
			      }; 
		      	break;

	      case "tr":
	      	activities = new String[][]{
		 	          {"Sınav ünitesi 1","Teori ve Alıştırma"},
		 	          {"Aktivite 1", "Teori"},
		 	          {"Aktivite 2", ""},
		 	          {"Alıştırma 1","Alıştırma"},  	           	 	          
		 	          {"Sınav ünitesi 2","Teori"},
		 	          {"Anket", "Eğilim"},
		 	          {"Final notu",""}
		 	      }; 
	      	break;
	      case "en":
	      default:
	      	activities = new String[][]{
	            {"Exam Unit 1","Theory and Practice"},
	            {"Activity 1", "Theory"},
	            {"Activity 2", "Group Activity"},
	            {"Activity 3", "Practice"},  	           	 	          
	            {"Exam Unit 2","Theory"},
	            {"Questionnaire", "Attitude"},
	            {"Final Results",""}
	        };         
	      }
	      
		  int i;    
		  // Today's date formatted with the device's short date format.
		  Calendar calendar = new GregorianCalendar();  
		  String dateString = DateFormat.getDateFormat(context).format(calendar.getTime());
	
		  long tabId = 0;
		  
	      // Takes the first TABS row with DELETABLE=0 and TYPE=0. tabId stays 0 when no such row
	      // exists.
	      Cursor cursor = database.rawQuery("SELECT ID FROM TABS WHERE DELETABLE=0 AND TYPE=0",null);
	      if (cursor.moveToFirst()){
	    	  tabId = cursor.getLong(cursor.getColumnIndex("ID"));
	      }
	      cursor.close();	      	      
	      
	      for (i=0; i<activities.length; ++i){
	      	
	      	values.clear();	      	
	      	values.put("TERMID", termId);
	      	values.put("GROUPID", groupId);
	      	values.put("TABID", tabId);
	      	
	      	// Titles are compared case-insensitively against fixed names, so which branch runs
	      	// depends on the language list. "Nota final" in the ca, es and pt lists matches "Nota
	      	// Final", and the English "Final Results" matches too. Other final titles, such as
	      	// "Note finale" or "Schlussbemerkung", fall through to the numeric type. No current
	      	// title matches the positives or negatives names.
	      	if (activities[i][0].equalsIgnoreCase("Positives") || activities[i][0].equalsIgnoreCase("Positivos")){
	      		values.put("GRADETYPEID",positivesGradeTypeId);
	      	} else if (activities[i][0].equalsIgnoreCase("Negatives") || activities[i][0].equalsIgnoreCase("Negativos") 
	      			|| activities[i][0].equalsIgnoreCase("No trae el material")){
	      		values.put("GRADETYPEID",negativesGradeTypeId);	      		
	      	} else if (activities[i][0].equalsIgnoreCase("Final Results") || activities[i][0].equalsIgnoreCase("Nota Final")){
	      		values.put("GRADETYPEID",finalGradeTypeId);
	      		// The A-to-F scale is attached only to an activity that takes the final branch.
	      		values.put("SYMBOLGRADEID", symbolGradeId);
	      	} else {		      		
	      		values.put("GRADETYPEID", numericGradeTypeId);	      		
	      	}
	      	
	      	// Positions 0, 3 and 6 get colorGradeId, which refers to the second color scale.
	      	if ((i%3)==0){
	      		values.put("COLORGRADEID", colorGradeId);
	      	}

	      	// POSITION is the list index, running from 0 to 6.
	      	values.put("POSITION", i);
	      	values.put("TITLE", activities[i][0]);
	      	String subTitle = activities[i][1];
	      	// An entry whose subtitle is the empty literal shows dateString instead.
	      	if (subTitle == ""){
	      		subTitle = dateString;
	      	}
	      	values.put("SUBTITLE", subTitle);   	
	      	// The column width comes from AppUtils and depends on the context.
	      	values.put("WIDTH",  AppUtils.getDefaultActivityWidth(context)); 
	      	long activityId = database.insert("ACTIVITY", null, values);
	      	// Copies DECIMALS and ROUND_TYPE from the chosen grade type into the new row, using
	      	// correlated subqueries bound to the new id. For the numeric and final types this
	      	// gives 2 decimals and ROUND_TYPE 4.
	      	database.execSQL("UPDATE ACTIVITY SET DECIMALS=(SELECT DECIMALS FROM GRADE_TYPE WHERE ID=ACTIVITY.GRADETYPEID), ROUND_TYPE=(SELECT ROUND_TYPE FROM GRADE_TYPE WHERE ID=ACTIVITY.GRADETYPEID) WHERE ID=?", new Object[]{activityId});
	      	
	      	// The id is added before the check below. When the final entry at index 6 is reached,
	      	// entries 0 to 2 therefore already exist.
	      	activityIds.add(activityId);
	      	
	       	// Links the final activity to each of the first three activities through
	       	// MAINACTIVITYID and ACTIVITYID, each with PERCENTAGE 33.33333. The three percentages
	       	// sum to 99.99999.
	       	if (activities[i][0].equalsIgnoreCase("Final Results") || activities[i][0].equalsIgnoreCase("Nota Final")){
		       	//calculations
		        values.clear();
		       	values.put("MAINACTIVITYID", activityId);
		       	values.put("ACTIVITYID", activityIds.get(0)); //take activity 1 in finalResult
		       	values.put("PERCENTAGE", 33.33333);
		       	database.insert("CALCULATIONS", null, values);
	      			      		
	      		values.clear();
		       	values.put("MAINACTIVITYID", activityId);
		       	values.put("ACTIVITYID", activityIds.get(1)); //take activity 2 in finalResult		       
		       	values.put("PERCENTAGE", 33.33333);
		       	database.insert("CALCULATIONS", null, values);
	      		
		      	values.clear();
		      	values.put("MAINACTIVITYID", activityId);
		      	values.put("ACTIVITYID", activityIds.get(2)); //take activity 3 in finalResult
		       	values.put("PERCENTAGE", 33.33333);
		      	database.insert("CALCULATIONS", null, values);
	      	}

	      }		  
	  }
	  
	  
	  /**
	   * Writes one CELL for each student and activity pair, which comes to 70 rows for 10 students
	   * and 7 activities. Each cell gets a random grade and up to two random icons.
	   */
	  public final void insertCells() {
	      int i, j;   
	      
	      ContentValues values = new ContentValues();
	      		
	  	  // The pattern "#.##" keeps at most two decimals and drops trailing zeros. DecimalFormat
	  	  // rounds half-even by default, so 7.456 becomes "7.46" and 3.5 stays "3.5".
	  	  NumberFormat f = new DecimalFormat("#.##");
	  	  Random rand = new Random();  
	  	  // A separate generator for icon colors, so drawing a color does not shift the sequence
	  	  // that rand produces for grades and icon names.
	  	  Random randColor = new Random(); 
	  	  
	      for (i=0; i<studentIds.size(); ++i){
	      	 for (j=0; j<activityIds.size(); ++j){
	      		values.clear();
	      		values.put("STUDENTID", studentIds.get(i));
	      		values.put("ACTIVITYID", activityIds.get(j));
	      		// A value in the range [0, 10), which lies within the 0-to-10 range of the numeric
	      		// grade type.
	      		double grade = rand.nextDouble()*10.0;

	      		// Each of the two icon slots is filled in about 13 of every 50 draws. When
	      		// randomIconName returns null, the ICON and ICON_COLOR keys are left out.
	      		String iconName = randomIconName(rand); 
	      		if (iconName != null){
	      			values.put("ICON1",iconName);
	      			// nextInt(10) yields 0 to 9, the range that getColorForIndex maps.
	      			values.put("ICON1_COLOR",  getColorForIndex(randColor.nextInt(10)));
	      		}
	      		
	      		iconName = randomIconName(rand);
	      		if (iconName != null){
	      			values.put("ICON2",iconName);
	      			values.put("ICON2_COLOR", getColorForIndex(randColor.nextInt(10)));
	      		}
	      		
	      		// i indexes studentIds, so this matches the first inserted student, who got the
	      		// same highlight in STUDENT_GROUP.
	      		if (i==0){
	      			values.put("COLOR",HIGHLIGHT_COLOR);
	      		}
	      			      			      		
	      		// In a locale with a decimal comma the formatter returns "7,46". The replace makes
	      		// the stored text "7.46" in every locale.
	      		values.put("GRADE",f.format(grade).replace(',', '.'));	      		
	      		database.insert("CELL", null, values);          	  
	      	}
	      }		  
	  }
	  
	  /**
	   * Maps an index to an app color resource and resolves it through ContextCompat.getColor with
	   * the stored context. Negative indexes are mirrored, so -3 gives the same color as 3. An
	   * index that matches no branch leaves colorId at 0, and the method then returns 0 without a
	   * lookup.
	   */
	  public final int getColorForIndex(int index){
		 if (index<0){
			index= index *-1;
		 }
		 int colorId = 0;
		 if (index == 0){
			 colorId = R.color.black_normal;
		 } else if (index == 1){
			 colorId = R.color.material_red_500;
		 } else if (index == 2){
			 colorId = R.color.material_orange_500;
		 } else if (index == 3){
			 colorId = R.color.material_purple_500;
		 } else if (index == 4){
			 colorId = R.color.material_orange_400;
		 } else if (index == 5){
			 colorId = R.color.material_green_500;
		 } else if (index == 6){
			 colorId = R.color.material_red_400;
		 } else if (index == 8){
			 colorId = R.color.material_orange_400;
		 } else if (index == 9){
			 colorId = R.color.material_blue_500;
		 }
		 
		 int colorResult = 0;
		 // Resource ids are positive, so a colorId of 0 means no branch matched.
		 if (colorId>0){
			 colorResult = ContextCompat.getColor(context, colorId);
		 }
		 return colorResult;
	  }
	  
	   	 
	  /**
	   * Use a random algorithm to return an icon name, or null for most draws
	   */
	  public final String randomIconName(Random rand){
		
		// nextInt(50) yields 0 to 49. Cases 0 and 2 to 13 give thirteen names, so about 26% of
		// draws return an icon. Every other number, including 1, returns null.
		String iconName = null;
		int number = rand.nextInt(50);
		switch (number){
			case 0:
				iconName = "cmd_alert";
				break;
			case 2:
				iconName = "cmd_bus";
				break;
			case 3:
				iconName = "cmd_close";
				break;
			case 4:
				iconName = "cmd_crown";
				break;				
			case 5:
				iconName = "cmd_emoticon";
				break;
			case 6:
				iconName = "cmd_emoticon_cool";
				break;
			case 7:
				iconName = "cmd_emoticon_devil";
				break;
			case 8:
				iconName = "cmd_email";
				break;
			case 9:
				iconName = "cmd_flag";
				break;
			case 10:
				iconName = "faw_font";
				break;
			case 11:
				iconName = "faw_bold";
				break;	
			case 12:
				iconName = "faw_hand_o_right";
				break;
			case 13:
				iconName = "faw_angellist";
				break;
			default:
				break;
		}
		return iconName;		
	}
	
	/**
	 * delete all sample data
	 */
	public void deleteSampleData(){
		
		//do nothing
		if (database == null){
			return;
		}
		
		// The deletes run inside one transaction and are committed together by
		// setTransactionSuccessful and endTransaction.
		database.beginTransaction();

		// Only rows flagged SAMPLE=1 in the tables listed by getSampleTableNames are removed here.
		String [] tableNames = getSampleTableNames();
		
		for (int i=0; i<tableNames.length; ++i){
			String sql = "DELETE FROM "+tableNames[i]+" WHERE SAMPLE=1";
			database.execSQL(sql);
		}
		
		database.setTransactionSuccessful();
		database.endTransaction();
		
		// VACUUM runs after endTransaction because SQLite cannot vacuum inside a transaction. It
		// rebuilds the database file to reclaim the pages freed by the deletes.
		database.execSQL("VACUUM;");
	}	
	
	/**
	 * 
	 * @return true if sample data exists in DB
	 */
	public final boolean hasSampleData(){
		
		// Returns true as soon as one table yields a row. It returns false only when all nine
		// queries come back empty.
		boolean hasSamples = false;
		
		String [] tableNames = getSampleTableNames();
		
		for (int i=0; i<tableNames.length; ++i){
			String sql = "SELECT ID FROM "+tableNames[i]+" WHERE SAMPLE=1";
			Cursor cursor = database.rawQuery(sql, null);
			if (cursor.moveToFirst()){
				hasSamples = true;
				// The cursor is closed before break because the close below the if block would
				// otherwise be skipped.
				cursor.close();
				break;
			} 
			cursor.close();			
		}
		return hasSamples;		
	}
	
	/**
	 * 
	 * @return array with table names to be deleted for sample data
	 */
	public final String[] getSampleTableNames(){
		// Shared by hasSampleData and deleteSampleData, so a table added here is both checked and
		// cleared. Each listed table needs ID and SAMPLE columns, since both of those queries name
		// them.
		String [] tableNames = { "GROUPS", "TERM",
				"STUDENT", "GRADE_TYPE", "SYMBOL_GRADE",
				"COLOR_GRADE", "CATEGORY", "CLASSROOM", 
				"FREE_TEXT"	};
		return tableNames;
	}
	
	/**
	 * Create inside database relationships from all tabs to group.
	 */
	public final void linkTabsToGroup(SQLiteDatabase db, long groupId){
		//Create inside database relationships from all tabs to group
		Cursor cursor = db.rawQuery("SELECT ID FROM TABS", null);
		
		// Inserts one TABS_GROUPS row for each TABS row; activityId holds the tab's ID read from
		// column 0. When TABS is empty, nothing is inserted.
		if (cursor.moveToFirst()){
			do {
				long activityId = cursor.getLong(0);
				String sql = "INSERT INTO TABS_GROUPS (GROUPID, TABID) VALUES ("+groupId+","+activityId+")";
	           	db.execSQL(sql);					
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	// rúbrica de exposiciones orales
	public static void insertOralPresentationRubric (SQLiteDatabase db) {
		try {
			// Reads the locale at call time because this static method has no access to the
			// instance's language field. Catalan and Spanish get the Spanish rubric; every other
			// language gets the English one.
			String languageCode = Locale.getDefault().getLanguage();

			switch (languageCode) {
				case "ca":
				case "es":
					insertOralPresentationRubricSpanish(db);
					break;

				default:
					insertOralPresentationRubricEnglish(db);
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Inserts a TYPE 7 grade type named Oral Presentation with three criteria and four levels. It
	 * then writes one description for each criterion and level pair, 12 in total.
	 * descripciones[i][j] is indexed by criterion first and level second, so its rows must follow
	 * the order of criteria and its columns the order of niveles.
	 */
	public static void insertOralPresentationRubricEnglish(SQLiteDatabase db) {
		try {
			ArrayList<Long> ids1 = new ArrayList<Long>();
			ArrayList<Long> ids2 = new ArrayList<Long>();
			
			ContentValues values = new ContentValues();
			values.put("TYPE", 7);
			values.put("DECIMALS", 2);
			values.put("ROUND_TYPE", 1);
			values.put("MIN", 0);
			values.put("MAX", 10);
			values.put("SAMPLE", 1);
			values.put("NAME", "Oral Presentation");
			
			// TYPE 7 is the value createRubricTreeNodes queries for when it creates tree nodes.
			long gradeTypeId = db.insert("GRADE_TYPE",null,values);

			String[] criteria = {"Delivery","Content/Organization","Enthusiasm/Audience Awareness"};
			for (int i=0; i< criteria.length; ++i) {

				values.clear();
				values.put("TEXTO", criteria[i]);
				values.put("GRADETYPEID", gradeTypeId);
				// POSICION is 1-based, so Delivery is stored at 1.
				values.put("POSICION", i + 1);

				long id = db.insert("RUBRICA_CRITERIOS", null, values);
				ids1.add(id);
			}

			String[] niveles = {"Needs Improvement","Fair","Good","Excellent"};
			for (int j= 0; j < niveles.length; ++j) {
				values.clear();
				values.put("TITULO", niveles[j]);
				values.put("GRADETYPEID", gradeTypeId);
				// Levels are scored from 1 to 4 here. The teamwork rubrics score their levels from
				// 0 to 3.
				values.put("PUNTUACION",j+1);

				long id = db.insert("RUBRICA_PUNTUACIONES", null, values);
				ids2.add(id);
			}

			String[][] descripciones = {
					{ "Holds no eye contact with audience, as entire report is read from notes. Speaks in low volume and or monotonous tone, which causes audience to disengage."
					, "Displays minimal eye contact with audience, while reading mostly from the notes Speaks in uneven volume with little or no inflection."
					, "Consistent use of direct eye contact with audience, but still returns to notes Speaks with satisfactory variation of volume and inflection."
					, "Holds attention of entire audience with the use of direct eye contact, seldom looking at notes. Speaks with fluctuation in volume and inflection to maintain audience interest and emphasize key points."
					},
					{ "Does not have grasp of information and cannot answer questions about subject. Does not clearly define subject and purpose; provides weak or no support of subject; gives insufficient support for ideas or conclusions."
					, "Is uncomfortable with information and is able to answer only rudimentary questions. Attempts to define purpose and subject; provides weak examples, facts, and/or statistics, which do not adequately support the subject; includes very thin data or evidence."
					, "Is at ease with expected answers to all questions, without elaboration. Has somewhat clear purpose and subject; some examples, facts, and/or statistics that support the subject; includes some data or evidence that supports conclusions."
					, "Demonstrates full knowledge by answering all class questions with explanations and elaboration. Provides clear purpose and subject; pertinent examples, facts, and/or statistics; supports conclusions/ideas with evidence."
					},
					{ "Shows no interest in topic presented. Fails to increase audience understanding of knowledge of topic."
					, "Shows little or mixed feelings about the topic being presented. Raises audience understanding and knowledge of some points."
					, "Shows some enthusiastic feelings about topic. Raises audience understanding and awareness of most points."
					, "Demonstrates strong enthusiasm about topic during entire presentation. Significantly increases audience understanding and knowledge of topic; convinces an audience to recognize the validity and importance of the subject."
					}

			};

			// ids1 and ids2 were filled in array order, so ids1.get(i) is criteria[i] and
			// ids2.get(j) is niveles[j]. That ordering is what pairs each stored description with
			// the correct criterion and level.
			for (int i =0; i < ids1.size(); ++i) {
				for (int j=0; j < ids2.size(); ++j) {
					values.clear();
					values.put("RUBRICA_CRITERIOS_ID", ids1.get(i));
					values.put("RUBRICA_PUNTUACIONES_ID", ids2.get(j));
					values.put("DESCRIPCION", descripciones[i][j]);
					db.insert("RUBRICA_DESCRIPCIONES", null,values);
				}
			}

		} catch (Exception ex) {
			// Any exception, such as an index outside descripciones, is printed and not rethrown.
			// This method opens no transaction of its own, so rows inserted before the failure
			// remain in the database.
			ex.printStackTrace();
		}
	}

	/**
	 * The Spanish oral rubric has six criteria and four levels, which gives 24 descriptions. Each
	 * row of descripciones holds the four level texts for one criterion, in criterion order.
	 */
	public static void insertOralPresentationRubricSpanish(SQLiteDatabase db) {
		try {
			ArrayList<Long> ids1 = new ArrayList<Long>();
			ArrayList<Long> ids2 = new ArrayList<Long>();
			
			ContentValues values = new ContentValues();
			values.put("TYPE", 7);
			values.put("DECIMALS", 2);
			values.put("ROUND_TYPE", 1);
			values.put("MIN", 0);
			values.put("MAX", 10);
			values.put("SAMPLE", 1);
			values.put("NAME", "Exposición Oral");
			
			long gradeTypeId = db.insert("GRADE_TYPE",null,values);
			
			String[] criterios = {"Habla","Vocabulario","Volumen","Comprensión","Postura del cuerpo y contacto visual","Contenido"};
			for (int i=0; i< criterios.length; ++i) {

				values.clear();
				values.put("TEXTO", criterios[i]);
				values.put("GRADETYPEID", gradeTypeId);
				values.put("POSICION", i + 1);

				long id = db.insert("RUBRICA_CRITERIOS", null, values);
				ids1.add(id);
			}
			
			String[] niveles = {"Insuficiente","Aprobado","Notable","Sobresaliente"};
			for (int j= 0; j < niveles.length; ++j) {
				values.clear();
				values.put("TITULO", niveles[j]);
				values.put("GRADETYPEID", gradeTypeId);
				values.put("PUNTUACION",j+1);

				long id = db.insert("RUBRICA_PUNTUACIONES", null, values);
				ids2.add(id);
			}
			
			String[][] descripciones = {
			   {"Habla rápido o se detiene demasiado a la hora de hablar. Además su pronunciación no es buena."
				  ,"Unas veces habla despacio y con claridad, pero otras se acelera y se le entiende mal."
				  ,"La mayoría del tiempo, habla despacio y con claridad."
				  ,"Habla despacio y con gran  claridad."
				 },
				 {"Usa varias (5 o más) palabras o frases que no son entendidas por la audiencia."
				  ,"Usa vocabulario apropiado para la audiencia. No incluye vocabulario que podría ser nuevo para la audiencia."
				  ,"Usa vocabulario apropiado para la audiencia. Incluye 1-2 palabras que podrían ser nuevas para la mayor parte de la audiencia, pero no las define."
				  ,"Usa vocabulario apropiado para la audiencia. Aumenta el vocabulario de la audiencia definiendo las palabras que podrían ser nuevas para ésta."
				 },
			   {"El volumen con frecuencia es muy débil para ser escuchado por todos los miembros de la audiencia."
				 ,"El volumen es lo suficientemente alto para ser escuchado por todos los miembros de la audiencia al menos el 80% del tiempo."
				 ,"El volumen es lo suficientemente alto para ser escuchado por todos los miembros de la audiencia al menos 90% del tiempo."
				 ,"El volumen es lo suficientemente alto para ser escuchado por todos los miembros de la audiencia a través de toda la presentación."
				 },
			   {"El estudiante no puede contestar las preguntas planteadas sobre el tema por sus compañeros de clase."
				 ,"El estudiante puede con precisión contestar unas pocas preguntas planteadas sobre el tema por sus compañeros de clase."
				 ,"El estudiante puede con precisión contestar la mayoría de las preguntas planteadas sobre el tema por sus compañeros de clase"
				 ,"El estudiante puede con precisión contestar casi todas las preguntas planteadas sobre el tema por sus compañeros de clase."
			   },
			   {"No mantiene la postura y gesto propios de una exposición oral y, la mayoría de las veces, no mira a sus compañeros."
				 ,"Algunas veces, mantiene la postura y  el gesto adecuados, y otras no. En ocasiones mira a sus compañeros."
				 ,"La mayoría del tiempo la postura y el gesto son adecuados y casi siempre mira a   los compañeros mientras habla."
				 ,"A la hora de hablar la postura y el gesto son muy adecuados. Mira a todos los compañeros con total naturalidad."
			  },
			 {"No parece entender muy bien el tema"
				,"Demuestra un buen entendimiento de partes del tema."
				,"Demuestra un buen entendimiento del tema."
				,"Demuestra un completo entendimiento del tema."				  
			 }
			};
			
			for (int i =0; i < ids1.size(); ++i) {
				for (int j=0; j < ids2.size(); ++j) {
					values.clear();
					values.put("RUBRICA_CRITERIOS_ID", ids1.get(i));
					values.put("RUBRICA_PUNTUACIONES_ID", ids2.get(j));
					values.put("DESCRIPCION", descripciones[i][j]);
					db.insert("RUBRICA_DESCRIPCIONES", null,values);
				}
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	// teamwork rubric 
	public static void insertTeamworkRubric (SQLiteDatabase db) {
		try {
			// Uses the same language choice as the oral rubric: ca and es get the Spanish version,
			// and any other code gets English.
			String languageCode = Locale.getDefault().getLanguage();

			switch (languageCode) {
				case "ca":
				case "es":
					insertTeamworkRubricSpanish(db);
					break;
				default:
					insertTeamworkRubricEnglish(db);
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The English teamwork rubric has five criteria and four levels, which gives 20 descriptions
	 * stored through the same nested loop as the oral rubrics.
	 */
	public static void insertTeamworkRubricEnglish(SQLiteDatabase db) {
		try {
			ArrayList<Long> ids1 = new ArrayList<Long>();
			ArrayList<Long> ids2 = new ArrayList<Long>();
			
			ContentValues values = new ContentValues();
			values.put("TYPE", 7);
			values.put("DECIMALS", 2);
			values.put("ROUND_TYPE", 1);
			values.put("MIN", 0);
			values.put("MAX", 10);
			values.put("SAMPLE", 1);
			values.put("NAME", "Teamwork");
	
			long gradeTypeId = db.insert("GRADE_TYPE",null,values);
	
			String[] criteria = {"Contributions","Problem-solving","Attitude","Focus on the task","Working with Others"};
			for (int i=0; i< criteria.length; ++i) {
	
				values.clear();
				values.put("TEXTO", criteria[i]);
				values.put("GRADETYPEID", gradeTypeId);
				values.put("POSICION", i + 1);
	
				long id = db.insert("RUBRICA_CRITERIOS", null, values);
				ids1.add(id);
			}

			String[] niveles = {"Needs Improvement","Fair","Good","Excellent"};
			for (int j= 0; j < niveles.length; ++j) {
				values.clear();
				values.put("TITULO", niveles[j]);
				values.put("GRADETYPEID", gradeTypeId);
				// PUNTUACION is the zero-based level index here, so Needs Improvement scores 0 and
				// Excellent scores 3.
				values.put("PUNTUACION",j);
	
				long id = db.insert("RUBRICA_PUNTUACIONES", null, values);
				ids2.add(id);
			}
			
			String[][] descripciones = {
					{ "Rarely provides useful ideas when participating in the group and in classroom discussion. May refuse to participate.",
					"Sometimes provides useful ideas when participating in the group and in classroom discussion. A satisfactory group member who does what is required.",
					"Usually provides useful ideas when participating in the group and in classroom discussion. A strong group member who tries hard!",
					"Routinely provides useful ideas when participating in the group and in classroom discussion. A leader who contributes a lot of effort."},
					{ "Does not try to solve problems or help others solve problems. Lets others do the work.",
					"Does not suggest or refine solutions, but is willing to try out solutions suggested by others.",
					"Refines solutions suggested by others.",
					"Actively looks for and suggests solutions to problems."},
					{ "Is often publicly critical of the project or the work of other members of the group. Is often negative about the task(s).",
					"Is occasionally publicly critical of the project or the work of other members of the group. Usually has a positive attitude about the task(s).",
					"Is rarely publicly critical of the project or the work of others. Often has a positive attitude about the task(s).",
					"Is never publicly critical of the project or the work of others. Always has a positive attitude about the task(s)."},
					{ "Rarely focuses on the task and what needs to be done. Lets others do the work.",
					"Focuses on the task and what needs to be done some of the time. Other group members must sometimes nag, prod, and remind to keep this person ontask.",
					"Focuses on the task and what needs to be done most of the time. Other group members can count on this person.",
					"Consistently stays focused on the task and what needs to be done. Very selfdirected."},
					{ "Rarely listens to, shares with, and supports the efforts of others. Often is not a good team player.",
					"Often listens to, shares with, and supports the efforts of others, but sometimes is not a good team member.",
					"Usually listens to, shares, with, and supports the efforts of others. Does not cause \"waves\" in the group.",
					"Almost always listens to, shares with, and supports the efforts of others. Tries to keep people working well together."}
			};

			for (int i =0; i < ids1.size(); ++i) {
				for (int j=0; j < ids2.size(); ++j) {
					values.clear();
					values.put("RUBRICA_CRITERIOS_ID", ids1.get(i));
					values.put("RUBRICA_PUNTUACIONES_ID", ids2.get(j));
					values.put("DESCRIPCION", descripciones[i][j]);
					db.insert("RUBRICA_DESCRIPCIONES", null,values);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The Spanish teamwork rubric has five criteria and four levels scored 0 to 3, which gives 20
	 * descriptions. Its criteria differ from the English version, so descripciones must follow
	 * this method's own criterios order.
	 */
	public static void insertTeamworkRubricSpanish(SQLiteDatabase db) {
		try {
			ArrayList<Long> ids1 = new ArrayList<Long>();
			ArrayList<Long> ids2 = new ArrayList<Long>();
			
			ContentValues values = new ContentValues();
			values.put("TYPE", 7);
			values.put("DECIMALS", 2);
			values.put("ROUND_TYPE", 1);
			values.put("MIN", 0);
			values.put("MAX", 10);
			values.put("SAMPLE", 1);
			values.put("NAME", "Trabajo en equipo");
			
			long gradeTypeId = db.insert("GRADE_TYPE",null,values);
			
			String[] criterios = {"Contribuación/Participación","Actitud","Responsabilidad","Asistencia y puntualidad","Resolución de conflictos"};
			for (int i=0; i< criterios.length; ++i) {
	
				values.clear();
				values.put("TEXTO", criterios[i]);
				values.put("GRADETYPEID", gradeTypeId);
				values.put("POSICION", i + 1);
	
				long id = db.insert("RUBRICA_CRITERIOS", null, values);
				ids1.add(id);
			}

			String[] niveles = {"Insuficiente","Aprobado","Notable","Sobresaliente"};
			for (int j= 0; j < niveles.length; ++j) {
				values.clear();
				values.put("TITULO", niveles[j]);
				values.put("GRADETYPEID", gradeTypeId);
				values.put("PUNTUACION",j);
	
				long id = db.insert("RUBRICA_PUNTUACIONES", null, values);
				ids2.add(id);
			}
						
			String[][] descripciones = {
			   {"Nunca ofrece ideas para realizar el trabajo, ni propone sugerencias para su mejora. En ocasiones dificulta las propuestas de otros para alcanzar los objetivos del grupo."
				 ,"Algunas veces ofrece ideas para realizar el trabajo. Pero nunca propone sugerencias para su mejora. Acepta las propuestas de otros para alcanzar los objetivos del grupo."
				 ,"Ofrece ideas para realizar el trabajo, aunque pocas veces propone sugerencias para su mejora. Se esfuerza para alcanzar los objetivos del grupo."
				 ,"Siempre ofrece ideas para realizar el trabajo y propone sugerencias para su mejora. Se esfuerza para alcanzar los objetivos del grupo."				
				},
				{"Muy pocas veces escucha y comparte las ideas de sus compañeros. No ayuda a mantener la unión en el grupo."
				,"A veces escucha las ideas de sus compañeros, y acepta integrarlas. No le preocupa la unión en el grupo."
				,"Suele escuchar y compartir las ideas de sus compañeros, pero no ofrece cómo integrarlas. Colabora en mantener la unión en el grupo."
				,"Siempre escucha y comparte las ideas de sus compañeros e intenta integrarlas. Busca cómo mantener la unión en el grupo."				
				},
				{"Nunca entrega su trabajo a tiempo y el grupo debe modificar sus fechas o plazos."
				,"Muchas veces se retrasa en la entrega de su trabajo, y el grupo tiene que modificar a veces sus fechas o plazos."
				,"En ocasiones se retrasa en la entrega de su trabajo, aunque el grupo no tiene que modificar sus fechas o plazos."
				,"Siempre entrega su trabajo a tiempo y el grupo no tiene que modificar sus fechas o plazos."				
				},
				{"Asistió como máximo al 60% de las reuniones y siempre llegó tarde."
				,"Asistió de un 61% a 74% de las reuniones y no siempre fue puntual."
				,"Asistió de un 75% a 90% de las reuniones y siempre fue puntual."
				,"Asistió siempre a las reuniones del grupo y fue puntual."				
				},
				{"En situaciones de desacuerdo o conflicto, no escucha otras opiniones o acepta sugerencias. No propone alternativas y le cuesta aceptar el consenso o la solución."
				,"En situaciones de desacuerdo o conflicto, pocas veces escucha otras opiniones o acepta sugerencias. No propone alternativas para el consenso pero los acepta."
				,"En situaciones de desacuerdo o conflicto, casi siempre escucha otras opiniones y acepta sugerencias. A veces propone alternativas para el consenso o solución."
				,"En situaciones de desacuerdo o conflicto, siempre escucha otras opiniones y acepta sugerencias. Siempre propone alternativas para el consenso o la solución."}
			};
			
			for (int i =0; i < ids1.size(); ++i) {
				for (int j=0; j < ids2.size(); ++j) {
					values.clear();
					values.put("RUBRICA_CRITERIOS_ID", ids1.get(i));
					values.put("RUBRICA_PUNTUACIONES_ID", ids2.get(j));
					values.put("DESCRIPCION", descripciones[i][j]);
					db.insert("RUBRICA_DESCRIPCIONES", null,values);
				}
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
		
	/**
	 * Adds a RUBRICA_TREEVIEW node under the root folder for every grade type with TYPE 7. The
	 * query is not limited to rubrics just inserted, so any TYPE 7 type already present gets
	 * another node each time this method runs.
	 */
	public static void createRubricTreeNodes(SQLiteDatabase db) {
		
		String sql = "SELECT ID "+				         
	  	 		 " FROM RUBRICA_TREEVIEW"+
	  	 		" WHERE PARENTID IS NULL AND ISFOLDER=1";
	  	Cursor cursor = db.query(sql);
	  	// Stays -1 when no root folder exists, and that value is then stored as the PARENTID of
	  	// each new node.
	  	long parentId = -1;
	  	if (cursor.moveToFirst()) {
	  		// Only the first row the query returns is used, even if several root folders match.
	  		parentId = cursor.getLong(cursor.getColumnIndex("ID"));
	  	} 
	  	cursor.close();

	  	// create a new node for each rubric
	  	sql = "SELECT ID, NAME FROM GRADE_TYPE WHERE TYPE=7";
	  	
		cursor = db.query(sql);
		Logger.log("crearTreeNodeRubricas count="+cursor.getCount());
		if (cursor.moveToFirst()){
			do {
				long gradeTypeId = cursor.getLong(cursor.getColumnIndex("ID"));
				String descripcion = cursor.getString(cursor.getColumnIndex("NAME"));
				
				Logger.log("crearTreeNodeRubricas insert gradetypeid="+gradeTypeId+" name="+descripcion+" parentid="+parentId);
				
				sql = "INSERT INTO RUBRICA_TREEVIEW (NAME, PARENTID, GRADETYPEID) "+
					 " VALUES (?,?,?)";
				// The name is passed as a bound parameter, so quotes in a rubric name are stored
				// as they are.
				db.execSQL(sql, new Object[]{descripcion, parentId, gradeTypeId});
			} while (cursor.moveToNext());
		
		}
		cursor.close();
	}

}
