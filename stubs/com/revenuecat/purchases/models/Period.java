// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases.models;

/** A length of time, e.g. 1 WEEK. PricePlansDialog.periodToDays reads getUnit / getValue. */
public final class Period {
    public enum Unit {
        DAY,
        WEEK,
        MONTH,
        YEAR,
        UNKNOWN
    }

    private final int value;
    private final Unit unit;

    public Period(int value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }
}
