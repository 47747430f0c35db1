/*
 * Offers search-box suggestions from recent queries stored by the platform's
 * SearchRecentSuggestionsProvider, set to save only the query text under a fixed authority. query
 * lets the base class find matching past queries; whenever that lookup returns no rows, it swaps
 * in a one-row MatrixCursor holding a placeholder message, so the suggestion list always shows at
 * least one row.
 */
package com.taldario.ddsignup.activity.search;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * 根据输入，自动从已有的搜索记录中查询，并做出提示；
 * 需要在AndroidManifest.xml中添加该Provider及其authority值。
 *
 */
public class CommonRecentSuggestionsProvider extends
		SearchRecentSuggestionsProvider {
	/**
	 * The same value is handed to setupSuggestions, so the provider and its history store stay
	 * under one authority.
	 */
	public static final String AUTHORITY = "com.taldario.ddsignup.activity.search.CommonRecentSuggestionsProvider";
	/**
	 * DATABASE_MODE_QUERIES keeps only the query line, with no second display line.
	 */
	public static final int MODE = DATABASE_MODE_QUERIES;
	/**
	 * Column layout of the placeholder cursor; the intent-data column makes selecting a row send
	 * its word as the intent's data.
	 */
	private static final String[] COLUMNS = {
			"_id", // must include this column
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA };

	public CommonRecentSuggestionsProvider() {
		// Must run in the constructor, before any query, so the base class knows the authority and
		// mode of its history database.
		setupSuggestions(AUTHORITY, MODE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor suggestions = super.query(uri, projection, selection,
				selectionArgs, sortOrder);
		// selectionArgs[0] is the text typed so far; the empty-string branch covers the box opened
		// with nothing typed.
		String query = selectionArgs[0];
		if (query.equals("")) {
			if (suggestions.getCount() == 0) {
				// The base cursor is closed before it is replaced, so its database resources are
				// released.
				suggestions.close();
				suggestions = new MatrixCursor(COLUMNS);
				((MatrixCursor) suggestions).addRow(columnValuesOfWord(0, "没有搜索记录", ""));
			}
		} else if (suggestions.getCount() == 0) {
			// Typed text with no matching history gets the same placeholder row.
			suggestions.close();
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			cursor.addRow(columnValuesOfWord(0, "没有搜索记录", ""));
			suggestions = cursor;
		}
		return suggestions;
	}

	private Object[] columnValuesOfWord(int id, String word, String definition) {
		// _id, text 1, text 2, intent data (the word itself)
		return new Object[] { id, word, definition, word };
	}
}
