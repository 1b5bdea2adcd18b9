/*
 * Upgrades the FinalDb database by adding any missing columns to the Patient table. On upgrade it
 * reads the table's column names through a query that returns no rows. It then issues an ALTER
 * TABLE for each of pingyin, pingyinOrderNo, guest and memo that is absent, so running it on an
 * already upgraded table changes nothing. The old and new version numbers are not used.
 */
package com.cyvonor.doctor.listener;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.FinalDb;

public class FinalDbUpdateListener implements FinalDb.DbUpdateListener {

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// LIMIT 0 returns no rows, but the cursor still reports the table's column names.
			Cursor c = db.rawQuery("SELECT * FROM com_cyvonor_model_Patient LIMIT 0", null);
			if (c != null && c.getColumnIndex("pingyin") == -1) {
				db.execSQL("alter table com_cyvonor_model_Patient add pingyin varchar(50)");
			}
			if (c != null && c.getColumnIndex("pingyinOrderNo") == -1) {
				db.execSQL("alter table com_cyvonor_model_Patient add pingyinOrderNo integer");
			}
			if (c != null && c.getColumnIndex("guest") == -1) {
				db.execSQL("alter table com_cyvonor_model_Patient add guest integer");
			}
			if (c != null && c.getColumnIndex("memo") == -1) {
				db.execSQL("alter table com_cyvonor_model_Patient add memo varchar(50)");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
