/*
 * Content provider that stores recent search queries for suggestions, under an authority built
 * from the package name plus the class's simple name.
 */
package com.tordador.cuadernoprofesor.adapter;

import android.content.SearchRecentSuggestionsProvider;

import unnamed.AppUtils;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.tordador.cuadernoprofesor.adapter."+MySuggestionProvider.class.getSimpleName();
    /**
     * DATABASE_MODE_QUERIES records the query text only, without a second suggestion line.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;
    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
