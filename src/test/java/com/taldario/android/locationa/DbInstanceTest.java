/*
 * Checks that opening the location database clears the stored locations once there are more than
 * ten, and keeps them at ten or fewer; each round builds, fills and reopens the database and then
 * deletes it.
 */
package com.taldario.android.locationa;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbInstanceTest {
	private static int rowsAfterReopening(Application app, int rows) {
		DbInstance db = new DbInstance(app, DbInstance.DATABASE_NAME, null, 1);
		MyLocation location = new MyLocation();
		for (int i = 0; i < rows; i++) {
			db.insert(app, location);
		}
		// Building a second DbInstance on the same file is the reopening under test; the row count
		// is read through the first instance afterwards.
		new DbInstance(app, DbInstance.DATABASE_NAME, null, 1);
		int left = db.queryLocation(app, location).size();
		// Deleting the file makes each round start empty, so the round with 11 inserts holds 11
		// rows, not 21.
		app.deleteDatabase(DbInstance.DATABASE_NAME);
		return left;
	}

	@Test
	public void moreThanTenStoredLocationsAreClearedOnOpening() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(10, rowsAfterReopening(app, 10));
		assertEquals(0, rowsAfterReopening(app, 11));
	}
}
