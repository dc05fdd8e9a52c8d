package unnamed;

/**
 * A screen that can show the premium plans when the user asks for them.
 */
public interface PremiumInterface {
    void onShowPlanPrices();
}
