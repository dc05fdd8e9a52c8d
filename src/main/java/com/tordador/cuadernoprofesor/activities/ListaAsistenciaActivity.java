/*
 * Shows one group's attendance list for one term, with spinners to switch either value and an info
 * button that opens an attendance export dialog. The two ids come from intent extras, with stored
 * preferences used when either is zero, or from the saved instance state after recreation. They
 * live in public fields that the spinner listeners update through static accessors. A spinner
 * change makes the list fragment reload students for the current pair. Selecting a student either
 * binds the detail fragment in a two-pane layout or starts the detail activity.
 */
package com.tordador.cuadernoprofesor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tordador.cuadernoprofesor.R;
import com.tordador.cuadernoprofesor.fragments.ListaAsistenciaDetalleFragment;
import com.tordador.cuadernoprofesor.fragments.ListaAsistenciaFragment;

import unnamed.AppUtils;
import unnamed.ContextWrapperFactory;
import unnamed.ImageLoader;
import unnamed.ExportAttendanceDialog;
import unnamed.PreferencesStore;
import unnamed.PremiumInterface;
import unnamed.SchoolSpinnerHelper;
import unnamed.SpinnerItem;

public class ListaAsistenciaActivity extends AppCompatActivity implements
		ListaAsistenciaFragment.AttendanceListener,
		PremiumInterface {

	/**
	 * Zero means no id is chosen: onCreate then falls back to preferences, and onSaveInstanceState
	 * saves nothing unless both ids are positive.
	 */
	public int groupId = 0;
	public int termId = 0;
	/**
	 * Taken from the layout in onCreate; the spinner listeners reach it through
	 * getAttendanceFragment to reload students.
	 */
	public ListaAsistenciaFragment listaAsistenciaFragment = null;

	@Override
	public void attachBaseContext(Context newBase) {
		// Wraps the base context with the stored locale; a null result falls back to the unwrapped
		// context, so super is still called.
		Context context = AppUtils.applyStoredLocale(newBase, new ContextWrapperFactory());
		if (context == null) {
			context = newBase;
		}
		super.attachBaseContext(context);
	}

	@Override
	public void onStudentSelected(ImageLoader imageLoader, String studentName, long studentId, String photo, long attendanceDateLong) {
		// Updates the detail fragment in two-pane layouts, otherwise launches the detail activity
		boolean twopane = (getSupportFragmentManager().findFragmentById(R.id.fragment2) != null);
		// Two-pane is detected and the fragment is fetched through getSupportFragmentManager, so
		// both resolve R.id.fragment2 the same way.
		if(twopane) {
			ListaAsistenciaDetalleFragment fragment = (ListaAsistenciaDetalleFragment)getSupportFragmentManager().findFragmentById(R.id.fragment2);
			fragment.bindStudent(imageLoader, studentName, studentId, photo, attendanceDateLong);
		}
		else {
			// Single-pane layout: the selected student travels to the detail activity as intent
			// extras.
			Intent intent = new Intent(this, ListaAsistenciaDetalleActivity.class);
			intent.putExtra("NAME", studentName);
			intent.putExtra("STUDENTID", studentId);
			intent.putExtra("GROUPID", attendanceDateLong);
			intent.putExtra("PHOTO", photo);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		AppUtils.applyDefaultTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lista_asistencia);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.ListaAsistenciaActivity_TituloActionBar);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// Fresh start. If either id is still zero after reading the extras, both are replaced from
		// preferences. For example, extras TERMID=3 and GROUPID=0 end with both ids read from
		// preferences.
		if (savedInstanceState == null) {
			//cargamos grupo y termId desde los extras
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				termId = extras.getInt("TERMID", 0);
				groupId = extras.getInt("GROUPID", 0);
			}

			if (termId == 0 || groupId == 0) {
				//cargamos de preferencias el TERMID y GROUPID guardados
				PreferencesStore prefs = PreferencesStore.getInstance(this);
				termId = prefs.getInt("TERMID", 0);
				groupId = prefs.getInt("GROUPID", 0);
			}
		} else {
			// getInt returns 0 for a missing key, so each saved value is used only when present.
			// Otherwise the field keeps its initial 0.
			if (savedInstanceState.getInt("TERMID") != 0) {
				termId = savedInstanceState.getInt("TERMID");
			}
			if (savedInstanceState.getInt("GROUPID") != 0) {
				groupId = savedInstanceState.getInt("GROUPID");
			}
		}

		ListaAsistenciaFragment fragmentListaAsistencia = (ListaAsistenciaFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_lista_asistencia);
		listaAsistenciaFragment = fragmentListaAsistencia;
		// setupSpinners runs before the fragment receives its ids. If any step throws, the
		// exception is logged and the later setters are skipped.
		try {
			//Con la referencia del fragment cargamos alumnos y rellenamos los Spinners
			setupSpinners();
			fragmentListaAsistencia.setTermId(termId);
			fragmentListaAsistencia.setGroupId(groupId);
		}
		catch (Exception ex){
			AppUtils.logException(this, "ERROR ListaAsistenciaActivity onCreate.", ex);
			ex.printStackTrace();
		}

		ImageView infoView = findViewById(R.id.infoImageView);
		infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// groupId and termId are read when the button is clicked, so the dialog gets
					// the values of the latest spinner selections.
					ExportAttendanceDialog.newInstance(getString(R.string.Asistencia), groupId, termId).showFromAppCompat(ListaAsistenciaActivity.this);
				}
				catch (Exception ignored){
					ignored.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The back key finishes the activity, and the event is still passed on to super.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			finish();

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			// The Up button closes this screen and returns true to mark the item as handled.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (termId > 0 && groupId > 0) {
				outState.putInt("TERMID", termId);
				outState.putInt("GROUPID", groupId);
		}
	}


	/**
	 * Static accessors that the anonymous spinner listeners in setupSpinners use to read and write
	 * this activity's ids.
	 */
	public static int getTermId(ListaAsistenciaActivity activity) {
		return activity.termId;
	}

	public static void setTermId(ListaAsistenciaActivity activity, int termId) {
		activity.termId = termId;	
	}

	public static int getGroupId(ListaAsistenciaActivity activity) {
		return activity.groupId;
	}

	public static void setGroupId(ListaAsistenciaActivity activity, int groupId) {
		activity.groupId = groupId;	
	}

	public static ListaAsistenciaFragment getAttendanceFragment(ListaAsistenciaActivity activity) {
		return activity.listaAsistenciaFragment;
	}



	/**
	 * Fills both spinners with the current ids preselected, then attaches the listeners. A
	 * selection callback whose id equals the current field does nothing.
	 */
	public final void setupSpinners() {
		Spinner groupsSpinner = findViewById(R.id.GroupSpinner);
		final Spinner termsSpinner = findViewById(R.id.TermSpinner);
		final SchoolSpinnerHelper frcd = new SchoolSpinnerHelper();
		frcd.fillGroupsSpinnerWithLayout(this, groupsSpinner, groupId, R.layout.spinner_group_item, false);
		frcd.fillTermsSpinnerWithLayout(this, termsSpinner, termId, R.layout.spinner_term_item);
		termsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View arg1, int position, long arg3) 
			{
				long newTermId = frcd.getSelectedSpinnerItemId(parent, position);

				// Students are reloaded only when the selected term changes
				if(newTermId != termId) {
					// The helper returns a long, and it is cast to int to fit the field.
					setTermId(ListaAsistenciaActivity.this, (int)newTermId);
					getAttendanceFragment(ListaAsistenciaActivity.this).reloadStudents(getGroupId(ListaAsistenciaActivity.this), getTermId(ListaAsistenciaActivity.this));
				}
			}
		});

		groupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View arg1, int position, long arg3) 
			{
				// The group id is read straight from the adapter's SpinnerItem instead of through
				// the helper.
				final SpinnerItem item = (SpinnerItem) parent.getAdapter().getItem(position);
				int newGroupId = item.id;

				// Students are reloaded only when the selected group changes
				if(newGroupId != groupId) {
					setGroupId(ListaAsistenciaActivity.this, newGroupId);
					// Reloads with both current ids, so the term chosen earlier is kept.
					getAttendanceFragment(ListaAsistenciaActivity.this).reloadStudents(getGroupId(ListaAsistenciaActivity.this), getTermId(ListaAsistenciaActivity.this));
				}
			}
		});
	}

	@Override
	public void onShowPlanPrices() {
		Intent intent = new Intent();
		intent.putExtra("SHOW_PRICE_PLAN", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
