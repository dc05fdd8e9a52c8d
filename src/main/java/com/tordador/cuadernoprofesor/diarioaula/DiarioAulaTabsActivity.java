/*
 * Builds a tabbed screen for one group: onCreate reads the group id from the launching intent,
 * passes it to a pager adapter, and links the pager to a tab strip titled by setTabTitle. Before
 * creation, the base context is wrapped with a stored locale. A plan-price request ends the
 * activity with an OK result carrying a flag.
 */
package com.tordador.cuadernoprofesor.diarioaula;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.tordador.cuadernoprofesor.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import unnamed.AppUtils;
import unnamed.ContextWrapperFactory;
import unnamed.PremiumInterface;
import unnamed.TabPageTransformer;
import unnamed.TabsPagerAdapter;

/**
 * Tab host for one group's diary: a pager of the group's diary and its students' diary with a tab
 * strip, and returns to the caller when plan prices are requested.
 */
public class DiarioAulaTabsActivity extends AppCompatActivity implements PremiumInterface {
    /**
     * Passed to TabLayoutMediator as its title callback, so it runs once for each tab position the
     * adapter reports.
     */
    private void setTabTitle(TabLayout.Tab tab, int position) {
        // Position 0 is the group's diary; every other position gets the students' title.
        if (position == 0) {
            tab.setText(getString(R.string.tab_attendance));
        } else {
            tab.setText(getString(R.string.tab_stats));
        }
    }

    @Override
    public void attachBaseContext(Context context) {
        Context localizedContext = AppUtils.applyStoredLocale(context, new ContextWrapperFactory());
        // The locale wrapper may be null, so the raw context is the fallback.
        super.attachBaseContext(localizedContext != null ? localizedContext : context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views inflated afterwards use it.
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diario_aula_tabs);
        // Stays -1 without extras; if extras exist but lack GROUPID, getInt yields 0 instead.
        int groupId = -1;
        if (getIntent() != null && getIntent().getExtras() != null) {
            groupId = getIntent().getExtras().getInt("GROUPID");
        }
        TabsPagerAdapter adapter = new TabsPagerAdapter(this, groupId);
        ViewPager2 pager = findViewById(R.id.viewPager);
        pager.setAdapter(adapter);
        pager.setPageTransformer(new TabPageTransformer());
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // attach() creates the tabs from the adapter and keeps tab selection and page swipes in
        // step.
        new TabLayoutMediator(tabLayout, pager,
                this::setTabTitle).attach();
    }

    @Override
    public void onShowPlanPrices() {
        // The result holds only the SHOW_PRICE_PLAN flag, and finish() delivers it to the activity
        // that started this one for a result.
        Intent result = new Intent();
        result.putExtra("SHOW_PRICE_PLAN", true);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
