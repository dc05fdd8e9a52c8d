/*
 * Hosts the academic settings screen as a swipeable set of tabs, one per title in the
 * academic_settings_titles array, each backed by a settings fragment. It implements the fragments'
 * listener interfaces and answers each change by setting an OK result. The result's extras name
 * the fragment that changed and say whether the caller must restart. The restart field makes that
 * flag sticky: once courses, groups, terms or tabs change, every later result carries true.
 * onTeamSelected also writes a team's color straight into the database.
 */
package com.tordador.cuadernoprofesor.academic;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.tordador.utilidades.views.SlidingTabLayout;
import com.chinalwb.are.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.CategoriesFragment;
import unnamed.ContextWrapperFactory;
import unnamed.DatabaseHelper;
import unnamed.FragmentPagerBase;
import unnamed.PreferencesStore;
import unnamed.PremiumInterface;
import unnamed.SchoolSpinnerHelper;

public class ActivityAcademicSettings extends AppCompatActivity implements GradeTypeFragment.GradeTypeListener, TabsFragment.OnTabsListener, TermsFragment.TermsListener, GroupsFragment.GroupsListener, ColorGradeFragment.ColorGradeListener, SymbolGradeFragment.OnGradeChangeListener, FragmentListCourses.OnCoursesChangedListener, TeamGroupsFragment.OnTeamSelectedListener, PremiumInterface {
    /**
     * Filled by loadTabTitles before the pager is set up. Its size is the adapter's page count,
     * and its entries supply titles and tab colors by position.
     */
    public final List tabs = new ArrayList();
    // Set once courses, groups, terms or tabs changed; every later result keeps it.
    private boolean restart;

    /**
     * Page order comes from the string array, while getItem maps positions to fragments with a
     * fixed switch, so the array must list titles in that switch's order. Every tab gets the
     * theme's accent color as indicator and the same constant divider color.
     */
    public final void loadTabTitles() {
        if (this.tabs != null) {
            String[] titles = this.getResources().getStringArray(R.array.academic_settings_titles);
            this.tabs.clear();
            List tabList = this.tabs;
            int accentColor = AppUtils.getThemeColor(this, R.attr.colorAccent);
            int index = 0;

            for (int count = titles.length; index < count; ++index) {
                CharSequence title = titles[index];
                TabInfo tabInfo = new TabInfo(title, accentColor, -7829368);
                tabList.add(tabInfo);
            }
        }
    }

    /**
     * Must run after loadTabTitles, since the adapter and the colorizer read tabs by position. The
     * optional "TAB" extra picks the starting page, defaulting to 0.
     */
    public final void setupViewPager() {
        ViewPager viewPager = (ViewPager) this.findViewById(R.id.viewpager);
        AppUtils.setRandomPageTransformer(viewPager);
        viewPager.setAdapter(new ActivityAcademicSettings.TabPagerAdapter(this.getSupportFragmentManager()));
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) this.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(viewPager);
        SlidingTabLayout.TabColorizer mTabColorizer = new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                TabInfo tabInfo = (TabInfo) ActivityAcademicSettings.this.tabs.get(position);
                return tabInfo.getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                TabInfo tabInfo = (TabInfo) ActivityAcademicSettings.this.tabs.get(position);
                return tabInfo.getDividerColor();
            }
        };

        mSlidingTabLayout.setCustomTabColorizer(mTabColorizer);
        Intent mIntent = this.getIntent();
        BaseBundle extras = mIntent.getExtras();
        if (extras != null) {
            viewPager.setCurrentItem(extras.getInt("TAB", 0));
        }
    }

    /**
     * Rebuilds the title as the app name, " - ", then the current course name, so it follows a
     * course change.
     */
    public final void updateActionBarTitle() {
        SchoolSpinnerHelper spinnerHelper = new SchoolSpinnerHelper();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            String appName = this.getString(R.string.app_name);
            String courseName = spinnerHelper.getCurrentCourseName(this);
            String separator = " - ";
            actionBar.setTitle(appName + separator + courseName);
        }

    }

    /**
     * Falls back to the unwrapped context when applying the stored locale returns null.
     */
    @Override
    public void attachBaseContext(Context base) {
        ContextWrapperFactory wrapperFactory = new ContextWrapperFactory();
        Context localized = AppUtils.applyStoredLocale(base, wrapperFactory);
        Context localizedBase = localized != null ? localized : base;
        super.attachBaseContext(localizedBase);
    }

    /**
     * Drops the stored GROUPID preference and returns RESULT_OK (-1) with RESTART true. It also
     * sets the restart field, so later results keep asking for a restart.
     */
    @Override
    public void onCoursesChanged() {
        this.updateActionBarTitle();
        SharedPreferences prefsb = PreferencesStore.getInstance(this);
        prefsb.edit().remove("GROUPID").apply();
        Intent i = new Intent();
        i.putExtra("RESTART", true);
        restart = true;
        this.setResult(-1, i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        int contentViewId = R.layout.activity_academic_settings;
        this.setContentView(contentViewId);
        SchoolSpinnerHelper mHelper = new SchoolSpinnerHelper();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            String title = this.getString(R.string.app_name);
            actionBar.setTitle(title + " - " + mHelper.getCurrentCourseName(this));
        }

        this.loadTabTitles();
        this.setupViewPager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 4 is KEYCODE_BACK: the activity finishes, and the event still goes on to the default
        // handling.
        if (keyCode == 4) {
            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unlike the other callbacks, this one finishes the activity, returning SHOW_PRICE_PLAN
     * together with the current restart flag.
     */
    @Override
    public void onShowPlanPrices() {
        Intent result = new Intent();
        result.putExtra("SHOW_PRICE_PLAN", true);
        result.putExtra("RESTART", restart);
        this.setResult(-1, result);
        this.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each callback replaces the whole result, so only the last one's FRAGMENT and payload reach
     * the caller. For example, onTermsChanged followed by this call returns FRAGMENT "SimboloNota"
     * with RESTART still true.
     */
    @Override
    public void onValuesChanged(Bundle been) {
        Intent mResultIntent = new Intent();
        mResultIntent.putExtra("FRAGMENT", "SimboloNota");
        mResultIntent.putExtra("RESTART", restart);
        mResultIntent.putExtra("RESULTADO", been);
        this.setResult(-1, mResultIntent);
    }

    /**
     * Groups, tabs and terms changes always send RESTART true and set the field, as
     * onCoursesChanged does.
     */
    @Override
    public void onGroupsChanged() {
        Intent mResultIntent = new Intent();
        mResultIntent.putExtra("FRAGMENT", "Grupos");
        mResultIntent.putExtra("RESTART", true);
        restart = true;
        this.setResult(-1, mResultIntent);
    }

    @Override
    public void onGradeChanged(Bundle b) {
        Intent mResultIntent = new Intent();
        mResultIntent.putExtra("FRAGMENT", "ColorNota");
        mResultIntent.putExtra("RESTART", restart);
        mResultIntent.putExtra("RESULTADO", b);
        this.setResult(-1, mResultIntent);
    }

    @Override
    public void onTabsChanged() {
        Intent mResultIntent = new Intent();
        mResultIntent.putExtra("FRAGMENT", "Tabs");
        mResultIntent.putExtra("RESTART", true);
        restart = true;
        this.setResult(-1, mResultIntent);
    }

    /**
     * Also asks the caller to refresh its data through OPERATION "RefreshData".
     */
    @Override
    public void onGradeTypesChanged() {
        Intent mResultIntent = new Intent();
        mResultIntent.putExtra("FRAGMENT", "TipoNota");
        mResultIntent.putExtra("OPERATION", "RefreshData");
        mResultIntent.putExtra("RESTART", restart);
        this.setResult(-1, mResultIntent);
    }

    // Applies the chosen color to the grouping's cells of every student in the selected team
    @Override
    public void onTeamSelected(Bundle args) {
        long groupingId = args.getLong("AGRUPACIONID");
        long teamId = args.getLong("EQUIPOID");
        int selectedColor = args.getInt("COLOR");
        // A color of 0 does nothing and leaves the result unchanged.
        if (selectedColor != 0) {
            // Walks every cell of every activity in the grouping. For each cell, a second query
            // lists the student's teams within that grouping, and the cell is recolored when one
            // equals teamId. For example, when teamId is 5, a student in team 5 has all their
            // cells in the grouping set to the color, while cells of students in no team stay as
            // they were.
            String query = "SELECT A.ID AS AID, C.STUDENTID, C.ID AS CID FROM ACTIVITY A, CELL C WHERE C.ACTIVITYID=A.ID AND A.AGRUPACIONID=" + groupingId;
            Cursor cursorCell = DatabaseHelper.getInstance(this).query(query);
            if (cursorCell.moveToFirst()) {
                ContentValues data = new ContentValues();

                do {
                    int studentIdColumnIndex = cursorCell.getColumnIndex("STUDENTID");
                    long studentId = cursorCell.getLong(studentIdColumnIndex);
                    query = "SELECT DISTINCT EQUIPOID FROM ALUMNOS_EQUIPOS AE, EQUIPOS E WHERE E.ID=AE.EQUIPOID AND E.AGRUPACIONID=" + groupingId + " AND AE.STUDENTID=" + studentId;
                    Cursor cursorTeam = DatabaseHelper.getInstance(this).query(query);
                    if (cursorTeam.moveToFirst()) {
                        do {
                            int teamIdColumnIndex = cursorTeam.getColumnIndex("EQUIPOID");
                            if (cursorTeam.getLong(teamIdColumnIndex) == teamId) {
                                data.clear();
                                int _IdColumnIndex = cursorCell.getColumnIndex("CID");
                                long _Id = cursorCell.getLong(_IdColumnIndex);
                                data.put("COLOR", selectedColor);
                                DatabaseHelper.getInstance(this).updateRow("CELL", data, "ID=" + _Id);
                            }
                        } while(cursorTeam.moveToNext());
                    }

                    cursorTeam.close();
                } while(cursorCell.moveToNext());
            }

            cursorCell.close();
            Intent mResultIntent = new Intent();
            mResultIntent.putExtra("FRAGMENT", "FRAGMENTEQUIPOS");
            // The result is set only after all updates finish and carries the restart flag as it
            // stands.
            mResultIntent.putExtra("RESTART", restart);
            this.setResult(-1, mResultIntent);
        }
    }

    @Override
    public void onTermsChanged() {
        Intent mResultIntent = new Intent();
        mResultIntent.putExtra("FRAGMENT", "Evaluaciones");
        mResultIntent.putExtra("RESTART", true);
        restart = true;
        this.setResult(-1, mResultIntent);
    }

    /**
     * Per-tab data read by position by the tab colorizer and the adapter's getPageTitle.
     */
    public static class TabInfo {
        public final CharSequence title;
        public final int indicatorColor;
        public final int dividerColor;

        public TabInfo( CharSequence title, int indicatorColor, int dividerColor) {
            this.title = title;
            this.indicatorColor = indicatorColor;
            this.dividerColor = dividerColor;
        }

        public int getDividerColor() {
            return this.dividerColor;
        }

        public int getIndicatorColor() {
            return this.indicatorColor;
        }

        public CharSequence getTitle() {
            return this.title;
        }
    }

    /**
     * getItem creates a new fragment per position: 0 through 7 are fixed settings fragments, and
     * any higher position gets FragmentListCourses. With nine titles, the last page is therefore
     * the course list.
     */
    public class TabPagerAdapter extends FragmentPagerBase {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return ActivityAcademicSettings.this.tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SymbolGradeFragment();
                case 1:
                    return new GradeTypeFragment();
                case 2:
                    return new TeamGroupsFragment();
                case 3:
                    return new ColorGradeFragment();
                case 4:
                    return new TabsFragment();
                case 5:
                    return new CategoriesFragment();
                case 6:
                    return new GroupsFragment();
                case 7:
                    return new TermsFragment();
                default:
                    return new FragmentListCourses();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ((ActivityAcademicSettings.TabInfo) ActivityAcademicSettings.this.tabs.get(position)).getTitle();
        }
    }
}
