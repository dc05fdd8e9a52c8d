/*
 * Callbacks that OnboardingAdapter's buttons fire: Next, Skip and, on the last page, Get started.
 */
package unnamed;

/**
 * What the onboarding pages ask of their screen.
 */
public interface OnboardingListener {
    void nextPage();

    void onSkipClicked();

    void onGetStartedClicked();
}
