/*
 * Runs the first-launch walkthrough: a ViewPager2 of onboarding pages that the user cannot swipe,
 * so pages move forward only when a page calls nextPage. Skip and Get Started both lead to
 * goToLogin. It clears the SHOW_ONBOARDING preference, records the screen change, opens
 * LoginActivity with the campaign value and an onboarding_shown flag, and then finishes. The
 * campaign starts as "None" and takes the launching intent's "campaign" extra when one is present.
 */
package com.tordador.cuadernoprofesor.onboarding;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.tordador.cuadernoprofesor.activities.auth.LoginActivity;

import unnamed.AppUtils;
import unnamed.OnboardingAdapter;
import unnamed.OnboardingBinding;
import unnamed.OnboardingListener;
import unnamed.PreferencesStore;

public final class Onboarding extends AppCompatActivity implements OnboardingListener {

    public OnboardingBinding binding;
    public ViewPager2 viewPager;

    public String campaign;

    public Onboarding() {
        super();
        // Fallback value passed to login when the launching intent carries no campaign extra.
        campaign = "None";
    }

    @Override
    public void onSkipClicked() {
        this.goToLogin();
    }

    @Override
    public void onGetStartedClicked() {
        this.goToLogin();
    }

    public final void goToLogin() {
        PreferencesStore prefs = PreferencesStore.getInstance(this);
        // Stores SHOW_ONBOARDING as false before leaving, so that flag reads false from then on.
        prefs.edit().putBoolean("SHOW_ONBOARDING", false).apply();

        AppUtils.trackScreenMovement("LoginActivity", "Onboarding");

        Intent intent = new Intent(this, LoginActivity.class)
                .putExtra("campaign", this.campaign)
                .putExtra("onboarding_shown", true);
        this.startActivity(intent);

        // Finishing drops this activity from the back stack, so Back from the login screen does
        // not return to the walkthrough.
        this.finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.binding = OnboardingBinding.inflate(this.getLayoutInflater());
        this.setContentView(this.binding.getRoot());

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }

        this.viewPager = this.binding.pager;
        OnboardingAdapter adapter = new OnboardingAdapter(this);
        this.viewPager.setAdapter(adapter);

        // Swiping is off, so the only way to change page is nextPage.
        this.viewPager.setUserInputEnabled(false);

        Intent intent = this.getIntent();
        if (intent != null) {
            String extra = intent.getStringExtra("campaign");
            if (extra != null) {
                // A null extra leaves the "None" default in place.
                this.campaign = extra;
            }
        }
    }

    @Override
    public void nextPage() {
        int index = this.viewPager.getCurrentItem();
        // With no adapter the total is 0 and the check below fails, so nothing moves. With 3
        // pages, index 2 is the last one and 2 < 2 is false, so the pager stays on it.
        int total = this.viewPager.getAdapter() != null ? this.viewPager.getAdapter().getItemCount() : 0;
        if (index < total - 1) {
            this.viewPager.setCurrentItem(index + 1, true);
        }
    }
}
