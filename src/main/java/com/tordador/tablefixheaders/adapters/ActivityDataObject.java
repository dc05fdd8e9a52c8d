/*
 * Holds the settings of one ACTIVITY row together with those of its GRADE_TYPE, and moves them
 * between the database and Parcels. loadInto joins the two tables for one id and copies the row
 * into a new or existing object, adding missing ACTIVITY columns as it goes; reload repeats this
 * for the object's own id. updateFields writes back either the full editable set or a single
 * column. writeToParcel and the Parcel constructor form one format and must list the fields in the
 * same order.
 */
package com.tordador.tablefixheaders.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import net.sqlcipher.SQLException;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.SchoolSpinnerHelper;

public class ActivityDataObject implements Parcelable {
   
    public double counterValue;
    public String title;
    public String subtitle;
  
	public int color;
    public boolean hidden;
    public int width;
    public long activityId;
    public String icon1;
    public String icon2;
    public int icon1Color;
    public int icon2Color;
    public int gradeType;
    /**
     * Zero means no symbol or color grade. tipoValorColor is only looked up when colorGradeId is
     * positive.
     */
    public long symbolGradeId=0;
    public long colorGradeId=0;
    public String notes="";
   
    /**
     * Never read from or written to the database. It travels only through Parcels and starts at
     * -1.
     */
    public int defaultIndex=-1;

    public double min;
    public  double max;
    public float minPass;

    public int roundType;
    public int decimals;
    public int position;

    public long agrupacionId;

    public long tabId;
    public long groupId;
    public long termId;
    public long gradeTypeId;
    public int tipoAsistencia;
    public int tipoAsistenciaCalculo;

    /**
     * Derived, not stored: loadInto sets it from the color grade, or to 0 when there is none.
     */
    public int tipoValorColor;

    public long recuperaDe;
    public int option;

    public boolean showPercentage;

    /**
     * Loaded from the database and carried in Parcels, but updateFields does not write it.
     */
    public boolean locked;

    public double minCalc;

    public double minCalcDefault;


    public boolean saveRounded;

    public boolean convertirRangos;

    /**
     * Starts true, matching the DEFAULT 1 loadInto gives COMPUTE_AS_ZERO. saveRounded and
     * convertirRangos start false, matching their DEFAULT 0.
     */
    public boolean computeAsZero =true;

    public boolean linked;

    public int linkedParent;

    public ActivityDataObject() {
	}

	public static ActivityDataObject load(Context ctx, long pActivityId) {
		return loadInto(ctx, null, pActivityId);
	}
    
    /**
     * Fills adoOld in place when it is given, otherwise a new object, and returns that object. If
     * no row matches the id, only activityId and tipoValorColor are set, so a reused object keeps
     * its earlier values.
     */
    public static ActivityDataObject loadInto(Context ctx, ActivityDataObject adoOld, long pActivityId){
    	ActivityDataObject ado=adoOld;
		if(ado==null) {
			ado = new ActivityDataObject();
		}
		ado.activityId = pActivityId;
		
	 // comprobar el min-max y decimales; buscar en la tabla Activity y GradeType.
	        Cursor c=null;
	        int typeWidth;
		// The aliases AID and ACOLOR give the activity's id and color their own names for the
		// cursor lookups below. The id is a long, so concatenating it adds only digits.
		String q= "SELECT A.*, A.ID AS AID,  A.COLOR AS ACOLOR, GT.TYPE AS TYPE, GT.MAX, GT.MIN, GT.MIN_PASS, A.DECIMALS, A.ROUND_TYPE, GT.TIPO_ASISTENCIA, GT.TIPO_ASISTENCIA_CALCULO, GT.COUNTER_VALUE, A.RECUPERA_DE " +
					"FROM ACTIVITY A, GRADE_TYPE GT " +
					"WHERE GT.ID=A.GRADETYPEID  " +
					"AND A.ID="+pActivityId;

		try{
			c= DatabaseHelper.getInstance(ctx).query(q);
		}catch (SQLException sqle) {
			// Si falta la columna RECUPERA_DE se añade y se repite la consulta
			try {
				// Only an error whose message mentions RECUPERA_DE leads to the migration: the
				// column is added with default 0 and the same query runs once more. Any other
				// error is logged and c stays null, so the object comes back with just its id and
				// tipoValorColor set.
				if (sqle.getMessage() != null && sqle.getMessage().contains("RECUPERA_DE")) {
					String recuperaDeUPT = "ALTER TABLE ACTIVITY ADD COLUMN RECUPERA_DE INTEGER DEFAULT 0;";
					DatabaseHelper.getInstance(ctx).getDatabase().execSQL(recuperaDeUPT);
					c = DatabaseHelper.getInstance(ctx).query(q);
				} else {
					AppUtils.logError(Log.ERROR," ActivityDataObject.getADO()",sqle);
				}
			}catch(Exception e){
				AppUtils.logError(Log.ERROR,"ActivityDataObject.getADO(). Exception 2",e);
			}
		}
		if(c!=null && c.moveToFirst()){

		    typeWidth = c.getInt(c.getColumnIndex("WIDTH"));

		    ado.title= c.getString(c.getColumnIndex("TITLE"));
		    ado.subtitle=  c.getString(c.getColumnIndex("SUBTITLE"));
		    ado.activityId=  c.getLong(c.getColumnIndex("AID"));
		    // Integer flags become booleans through > 0; for example HIDDEN=2 gives true and 0
		    // gives false.
		    ado.hidden=  c.getInt(c.getColumnIndex("HIDDEN"))>0;
		    ado.gradeTypeId = c.getInt(c.getColumnIndex("GRADETYPEID"));
		    ado.gradeType = c.getInt(c.getColumnIndex("TYPE"));
		    ado.symbolGradeId =  c.getInt(c.getColumnIndex("SYMBOLGRADEID"));
		    ado.colorGradeId =  c.getInt(c.getColumnIndex("COLORGRADEID"));
		    ado.color = c.getInt(c.getColumnIndex("ACOLOR"));
		    ado.decimals = c.getInt(c.getColumnIndex("DECIMALS"));
		    ado.roundType= c.getInt(c.getColumnIndex("ROUND_TYPE"));
		    ado.min=  c.getDouble(c.getColumnIndex("MIN"));
		    ado.max =  c.getDouble(c.getColumnIndex("MAX"));
		    ado.minPass = c.getFloat(c.getColumnIndex("MIN_PASS"));

		    ado.groupId = c.getInt(c.getColumnIndex("GROUPID"));
		    ado.termId = c.getInt(c.getColumnIndex("TERMID"));
		    ado.tabId=  c.getInt(c.getColumnIndex("TABID"));

		    ado.icon1= c.getString(c.getColumnIndex("ICON1"));
		    ado.icon2=  c.getString(c.getColumnIndex("ICON2"));
			ado.icon1Color=  c.getInt(c.getColumnIndex("ICON1_COLOR"));
		    ado.icon2Color=  c.getInt(c.getColumnIndex("ICON2_COLOR"));

		    ado.tipoAsistencia=  c.getInt(c.getColumnIndex("TIPO_ASISTENCIA"));
		    ado.tipoAsistenciaCalculo=  c.getInt(c.getColumnIndex("TIPO_ASISTENCIA_CALCULO"));
		    ado.counterValue= c.getDouble(c.getColumnIndex("COUNTER_VALUE"));

			ado.recuperaDe= c.getInt(c.getColumnIndex("RECUPERA_DE"));

			ado.option= c.getInt(c.getColumnIndex("OPTION"));
			ado.showPercentage= c.getInt(c.getColumnIndex("SHOW_PERCENTAGE"))>0;

		    ado.position=  c.getInt(c.getColumnIndex("POSITION"));

		    ado.locked=  c.getInt(c.getColumnIndex("LOCKED"))>0;

		    ado.notes=  c.getString(c.getColumnIndex("NOTES"));

		    ado.minCalc= c.getDouble(c.getColumnIndex("MIN_CALC"));
		    ado.minCalcDefault= c.getDouble(c.getColumnIndex("MIN_CALC_DEFAULT"));

			ado.agrupacionId= c.getLong(c.getColumnIndex("AGRUPACIONID"));

			ado.linked = c.getInt(c.getColumnIndex("LINKED")) > 0;
			ado.linkedParent=c.getInt(c.getColumnIndex("LINKED_PARENT"));

			// If reading any of these three columns throws, each ALTER TABLE is tried on its own,
			// and the error for a column that already exists is swallowed. Flags not yet read keep
			// their prior values: a fresh object ends with saveRounded=false,
			// convertirRangos=false and computeAsZero=true. The next load reads the added columns.
			try {
				ado.saveRounded = c.getInt(c.getColumnIndex("SAVE_ROUNDED")) > 0;
				ado.convertirRangos = c.getInt(c.getColumnIndex("CONVERTIR_RANGOS")) > 0;

				ado.computeAsZero = c.getInt(c.getColumnIndex("COMPUTE_AS_ZERO")) > 0;

			}catch(Exception cursorColumn){
				try {
					DatabaseHelper.getInstance(ctx).getDatabase().execSQL("ALTER TABLE ACTIVITY ADD COLUMN SAVE_ROUNDED INTEGER DEFAULT 0;");
				}catch (Exception e){
					//Ya existe
				}
				try {
					DatabaseHelper.getInstance(ctx).getDatabase().execSQL("ALTER TABLE ACTIVITY ADD COLUMN CONVERTIR_RANGOS INTEGER DEFAULT 0;");
				}catch (Exception e){
					//Ya existe
				}
				try {
					DatabaseHelper.getInstance(ctx).getDatabase().execSQL("ALTER TABLE ACTIVITY ADD COLUMN COMPUTE_AS_ZERO INTEGER DEFAULT 1;");
				}catch (Exception e){
					//Ya existe
				}
			}

			ado.width = typeWidth;

		}
		if(c!=null)
		    c.close();
		// This runs even when no row was found. Writing 0 in the else branch keeps a reused object
		// from holding on to an old value.
		if(ado.colorGradeId>0)
	    	ado.tipoValorColor= new SchoolSpinnerHelper().getColorGradeValueType(ctx, ado.colorGradeId);
	    else
	    	ado.tipoValorColor=0;
		return ado;
    }
    
    /**
     * Refreshes the given object in place from its own activityId and returns that same reference.
     */
    public static ActivityDataObject reload(Context ctx, ActivityDataObject ado){
    	return loadInto(ctx, ado, ado.activityId);
    }
    
    /**
     * pType 3 writes only COLOR, 4 writes only HIDDEN, and any other value writes the full set in
     * the default branch.
     */
    public void updateFields(Context ctx, int pType){

        ContentValues cv = new ContentValues();

        switch(pType){
            default:
			cv.put("TITLE", this.title);
			cv.put("SUBTITLE", this.subtitle);
			cv.put("COLOR", this.color);
			cv.put("HIDDEN",	this.hidden);
			cv.put("WIDTH", (int)this.width);
			cv.put("POSITION", position);
			cv.put("SYMBOLGRADEID", symbolGradeId);
			cv.put("COLORGRADEID", colorGradeId);
			cv.put("GRADETYPEID", gradeTypeId);
            cv.put("ICON1", icon1);
            cv.put("ICON2", icon2);
            cv.put("NOTES", notes);
			cv.put("RECUPERA_DE", recuperaDe);
			cv.put("OPTION", option);
			cv.put("SHOW_PERCENTAGE", showPercentage);

			cv.put("MIN_CALC", minCalc);
			cv.put("MIN_CALC_DEFAULT", minCalcDefault);
			cv.put("AGRUPACIONID", agrupacionId);
			cv.put("CONVERTIR_RANGOS", convertirRangos);
			cv.put("SAVE_ROUNDED", saveRounded);
			cv.put("COMPUTE_AS_ZERO", computeAsZero);

			cv.put("LINKED", linked);
			cv.put("LINKED_PARENT",linkedParent);

			break;
            case 3:
			cv.put("COLOR", this.color);
			break;
            case 4:
			cv.put("HIDDEN", this.hidden);
			break;
        }
        // Each branch updates the single ACTIVITY row whose ID equals activityId.
        DatabaseHelper.getInstance(ctx).updateRow("ACTIVITY", cv, "ID="+activityId);

    }

	@Override
	public String toString(){
		// Multi-line KEY=value dump of a subset of the fields, for logs; max, notes and the
		// boolean flags other than hidden are not included.
		return "ID="+this.activityId+"\n"+
				"TITLE="+this.title+"\n"+
				"SUBTITLE="+this.subtitle+"\n"+
				"COLOR="+this.color+"\n"+
				"HIDDEN="+this.hidden+"\n"+
				"WIDTH="+this.width+"\n"+
				"ICON1="+this.icon1+"\n"+
				"ICON2="+this.icon2+"\n"+
				"GRADETYPE="+this.gradeType+"\n"+
				"COUNTER_VALUE="+this.counterValue+"\n"+
				"DECIMALES="+this.decimals+"\n"+
				"TIPO_VALOR_COLOR="+this.tipoValorColor+"\n"+
				"ROUND_TYPE="+this.roundType+"\n"+
				"MIN="+this.min+"\n"+
				"SYMBOL_GRADEID="+this.symbolGradeId+"\n"+
				"AGRUPACIONID="+this.agrupacionId+"\n"+
				"GRADE_TYPEID="+this.gradeTypeId+"\n"+
				"POSITION="+ this.position;
	}

    @Override
    public int describeContents() {
	// No file descriptors are written, so no content flags are reported.
	return 0;
    }

    /**
     * The order of these writes is the format itself: the Parcel constructor reads the same types
     * in the same order. A field added here needs a matching read at the same position there.
     * Booleans travel as a single byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {    	
	out.writeString(title);
	out.writeString(subtitle);
	out.writeInt(color);
	out.writeLong(symbolGradeId);
	out.writeLong(colorGradeId);
	out.writeLong(gradeTypeId);
	out.writeLong(activityId);
	out.writeByte((byte) (hidden ? 1 : 0)); 
	out.writeInt(width);
	out.writeInt(position);

	out.writeLong(groupId);
	out.writeLong(termId);
	out.writeLong(tabId);
	out.writeInt(gradeType);
	out.writeDouble(min);
	out.writeDouble(max);
	out.writeFloat(minPass);
	out.writeInt(decimals);
	out.writeInt(roundType);
	out.writeString(icon1);
	out.writeString(icon2);
	out.writeInt(icon1Color);
	out.writeInt(icon2Color);
	out.writeString(notes);
	// defaultIndex and tipoValorColor are not saved by updateFields, but they are carried here, so
	// a copy made from a Parcel keeps them.
	out.writeInt(defaultIndex);
	out.writeInt(tipoAsistencia);
	out.writeInt(tipoAsistenciaCalculo);
	out.writeDouble(counterValue);
	out.writeInt(tipoValorColor);

	out.writeLong(recuperaDe);
	out.writeInt(option);
	out.writeByte((byte) (showPercentage ? 1 : 0));

	out.writeByte((byte) (locked? 1 : 0));

	out.writeDouble(minCalc);
	out.writeDouble(minCalcDefault);
	out.writeLong(agrupacionId);

	out.writeByte((byte) (saveRounded ? 1 : 0));
	out.writeByte((byte) (convertirRangos ? 1 : 0));

	out.writeByte((byte) (computeAsZero ? 1 : 0));

	out.writeByte((byte) (linked ? 1 : 0));
	out.writeInt(linkedParent);

    }

    /**
     * Used by the Parcelable mechanism to rebuild objects and arrays; single objects come from the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ActivityDataObject> CREATOR
    = new Parcelable.Creator<ActivityDataObject>() {
	@Override
	public ActivityDataObject createFromParcel(Parcel in) {
	    return new ActivityDataObject(in);
	}

	@Override
	public ActivityDataObject[] newArray(int size) {
	    return new ActivityDataObject[size];
	}
    };
   	
    /**
     * Reads in exactly the order writeToParcel writes. A flag byte of any non-zero value becomes
     * true.
     */
    public ActivityDataObject(Parcel in) {
	title = in.readString();
	subtitle = in.readString();
	color=in.readInt();
	symbolGradeId = in.readLong();
	colorGradeId = in.readLong();
	gradeTypeId=in.readLong();
	activityId=in.readLong();
	hidden=(in.readByte() != 0);
	width=in.readInt();
	position=in.readInt();

	groupId = in.readLong();
	termId = in.readLong();
	tabId = in.readLong();
	gradeType=in.readInt();
	min=in.readDouble();
	max=in.readDouble();
	minPass=in.readFloat();
	decimals=in.readInt();
	roundType=in.readInt();
	icon1=in.readString();
	icon2=in.readString();
	icon1Color=in.readInt();
	icon2Color=in.readInt();
	notes=in.readString();
	defaultIndex=in.readInt();
	tipoAsistencia=in.readInt();
	tipoAsistenciaCalculo=in.readInt();
	counterValue=in.readDouble();
	tipoValorColor=in.readInt();


	recuperaDe=in.readLong();
	option=in.readInt();
	showPercentage=(in.readByte() != 0);

	locked=(in.readByte() != 0);

	minCalc= in.readDouble();
	minCalcDefault=in.readDouble();
	agrupacionId = in.readLong();

	saveRounded=(in.readByte() != 0);

	convertirRangos=(in.readByte() != 0);

	computeAsZero=(in.readByte() != 0);

	linked=(in.readByte() != 0);
	linkedParent = in.readInt();
    }

}
