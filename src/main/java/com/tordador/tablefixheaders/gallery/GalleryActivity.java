/*
 * Hosts the icon gallery as tabs: a favourites tab first, then one picker tab for each icon font
 * registered with Iconics. onCreate collects the fonts, builds the pager, attaches the tab strip
 * and then sets the tab icons, so fonts must be filled before setupViewPager and addTabIcons run.
 * When a child fragment reports a choice, the activity forwards the name, the colour and the
 * RETURN_CODE from its ARGS extra to the listener held by the Application, then finishes.
 */
package com.tordador.tablefixheaders.gallery;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.tordador.cuadernoprofesor.Application;
import com.tordador.cuadernoprofesor.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ContextWrapperFactory;
import com.mikepenz.iconics.typeface.ITypeface;
import com.mikepenz.iconics.Iconics;
import androidx.fragment.app.FragmentPagerAdapter;
import unnamed.IconBuilder;

public class GalleryActivity extends AppCompatActivity implements IconPickerFragment.OnIconSelectedListener {

    /**
     * Registered on the Application; it receives the chosen icon, the request's return code and
     * the original ARGS bundle.
     */
    public interface IconResultListener {
        /**
         * Callback para enviar los datos del icono seleccionador, sin problemas si es null
         */
        public void onResult(String iconName, int color, int returnCode, Bundle args);
    }


    public List fonts;
    public ViewPager viewPager;
    public TabLayout tabLayout;

    /**
     * Fragments and titles are kept in parallel lists, filled in the order addFragment is called.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public final List mFragments = new ArrayList<>();
        public final List mTitles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String titles) {
            mFragments.add(fragment);
            mTitles.add(titles);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

    @Override
        public CharSequence getPageTitle(int position) {
            // Titles are returned as null, so tabs show no text and addTabIcons supplies icons
            // instead.
            return null;
        }
    }

    @Override
    public void onIconSelected(String name, int color) {

        Application myapp = (Application)getApplication();

        IconResultListener  resultListener = myapp.getGalleryListener();
        Bundle              args = getIntent().getBundleExtra("ARGS");
        // Stays 0 when there is no ARGS bundle or it has no RETURN_CODE key.
        int                 returnCode = 0;

        if (args != null){
            returnCode = args.getInt("RETURN_CODE", 0);
        }

        // Without a registered listener the choice is dropped, but the activity still finishes.
        if (resultListener != null){
            resultListener.onResult(name, color, returnCode, args);
        }

        finish();
    }

    @Override
    public void attachBaseContext(Context base) {
        // Falls back to the base context when applyStoredLocale returns null.
        Context ctx = AppUtils.applyStoredLocale(base, new ContextWrapperFactory());
        super.attachBaseContext(ctx != null ? ctx : base);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.atiecs_icons_tabs);

        // Get list of Fonts
        fonts = new ArrayList<>(Iconics.getRegisteredFonts(this));

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout.setupWithViewPager(viewPager);
        addTabIcons();
    }

    public final void addTabIcons() {

        IconBuilder favIcon = new IconBuilder(this)
                .icon("gmd_favorite")
                .color(Color.WHITE)
                .sizeDp(24);
        // Tab 0 is the favourites tab that setupViewPager adds first.
        tabLayout.getTabAt(0).setIcon(favIcon);

        int i = 1;
        // i runs from 1 to fonts.size(), matching the font tabs that follow favourites; with three
        // fonts, tabs 1, 2 and 3 get gmd_filter_1, gmd_filter_2 and gmd_filter_3.
        for (i = 1; i <= fonts.size(); i++) {
            IconBuilder filterIcon = new IconBuilder(this)
                    .icon("gmd_filter_" + (i))
                    .color(Color.WHITE)
                    .sizeDp(24);
            tabLayout.getTabAt(i).setIcon(filterIcon);
        }
    }


    public final void setupViewPager(ViewPager viewPager) {
        GalleryActivity.TabPagerAdapter adapter = new GalleryActivity.TabPagerAdapter(getSupportFragmentManager());

        Bundle              args = getIntent().getBundleExtra("ARGS");
        Fragment            hf = null;

        // The same ARGS bundle reaches the favourites tab so it can preview the icon and colour
        // passed in.
        hf = new FavoritesFragment();
        hf.setArguments(args);
        adapter.addFragment(hf, "FAVS");

        int i = 1;
        for (Object ofont : fonts) {
            ITypeface font = (ITypeface) ofont;
            // Each font tab is titled with its running number, 1, 2 and so on, although
            // getPageTitle does not show it.
            adapter.addFragment(IconPickerFragment.newInstance(font.getFontName()), "" + (i++));
        }
        viewPager.setAdapter(adapter);
    }
}
