/*
 * Formats every chart value with the same pattern and ignores the entry and the data set index.
 */
package unnamed;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Labels of the grade charts: the value with at most two decimals, none when it is whole.
 */
public class ChartValueFormatter implements ValueFormatter {
    private final DecimalFormat format = new DecimalFormat("0.##");

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex) {
        // For example 8.0 gives 8, 7.5 gives 7.5 and 6.666 gives 6.67.
        return format.format(value);
    }
}
