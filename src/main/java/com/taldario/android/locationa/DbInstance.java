/*
 * Keeps resolved MyLocation records in a private SQLite database and returns them by exact
 * coordinate match, acting as a small cache. The constructor creates the table if needed and
 * empties it once it holds more than 10 rows. queryLocation and insert each open the database by
 * name through the Context, do one operation and close it, reassigning the shared db field each
 * time. The helper's onCreate and onUpgrade are empty, so table setup happens only in the
 * constructor.
 */
package com.taldario.android.locationa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DbInstance extends SQLiteOpenHelper{
	SQLiteDatabase db;
	private static final String TAG="location_db";
	public static final String TABLE_NAME="local_location_table";
	public static final String DATABASE_NAME="local_location_db_2";
	public DbInstance(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		try{
		db=context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		// The table has no key and every column is nullable, so several rows with the same
		// coordinates can build up until the next clear.
		db.execSQL("create table if not exists "+TABLE_NAME+"(longitude double,latitude double,reallatitude double,reallongitude double,city varchar(20),district varchar(50),realaddress varchar(100),street varchar(100),streetno varchar(100),province varchar(100),devicename varchar(100))");
		/**记录超过10条时清空**/
		Cursor cursor = db.query(TABLE_NAME,
				new String[]{"count(*) as cnt"}, null,
				null, null, null, null
				);
		ArrayList<MyLocation> list = new ArrayList<MyLocation>();
		while (cursor.moveToNext()) {

		int num=cursor.getInt(0);
		System.out.println("now db count:"+num);
		// The test is strictly more than 10: a table with exactly 10 rows is kept, while one with
		// 11 is wiped completely instead of being trimmed. The count(*) query yields one row, so
		// this loop body runs once.
		if(num>10){
			db.execSQL("delete from  "+TABLE_NAME+" ;");
		}
        }
		cursor.close();
		db.close();


		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 查询方法
	 * @param curLocation
	 * @return
	 */
	public List<MyLocation> queryLocation(Context context,MyLocation curLocation){

		try{
			db=context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			// Coordinates are passed as their string form and compared with equality, so only a
			// stored row with exactly equal latitude and longitude is returned. A nearby point
			// with slightly different digits misses.
			Cursor cursor = db.query(TABLE_NAME,
					new String[]{"latitude","longitude","reallatitude","reallongitude","devicename","city","province","district","realaddress","street","streetno"},
					"longitude=? and latitude=?", new String[]{curLocation.getLongitude()+"",curLocation.getLatitude()+""}, null, null, null
					);
			List<MyLocation> list = new ArrayList<MyLocation>();
			while (cursor.moveToNext()) {
				MyLocation mylocation=new MyLocation();
				double latitude=cursor.getDouble(cursor.getColumnIndex("latitude"));

				double longitude=cursor.getDouble(cursor.getColumnIndex("longitude"));
				double reallatitude=cursor.getDouble(cursor.getColumnIndex("reallatitude"));
				double reallongitude=cursor.getDouble(cursor.getColumnIndex("reallongitude"));

				String city=cursor.getString(cursor.getColumnIndex("city"));

				String district=cursor.getString(cursor.getColumnIndex("district"));
				String realaddress=cursor.getString(cursor.getColumnIndex("realaddress"));

				String deviceName=cursor.getString(cursor.getColumnIndex("devicename"));

				String street=cursor.getString(cursor.getColumnIndex("street"));
				String streetno=cursor.getString(cursor.getColumnIndex("streetno"));
				String province=cursor.getString(cursor.getColumnIndex("province"));

				mylocation.setCity(city);
				mylocation.setDistrict(district);
				mylocation.setProvince(province);
				mylocation.setStreet(street);
				mylocation.setStreetNo(streetno);
				mylocation.setRealAddress(realaddress);
				mylocation.setLatitude(latitude);
				mylocation.setLongitude(longitude);
				mylocation.setRealLatitude(reallatitude);
				mylocation.setRealLongitude(reallongitude);
				mylocation.setDeviceName(deviceName);
				list.add(mylocation);
			}
			cursor.close();
			db.close();
			return list;
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// Null, not an empty list, means opening or reading failed, while an empty list means
			// no row matched, so callers must check for both.
			return null;

	}

	/**
	 * 插入方法
	 * @param loc
	 */
	public void insert(Context context, MyLocation loc){
		// A null context makes insert do nothing. Write failures are printed and swallowed, so the
		// caller gets no sign that the row was not stored.
		if(context!=null){
		try{
		db=context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		ContentValues valueto =new ContentValues();
		valueto.put("latitude", loc.getLatitude());
		valueto.put("longitude", loc.getLongitude());
		valueto.put("reallatitude", loc.getRealLatitude());
		valueto.put("reallongitude", loc.getRealLongitude());
		valueto.put("devicename", loc.getDeviceName());
		valueto.put("city", loc.getCity());
		valueto.put("district", loc.getDistrict());
		valueto.put("realaddress", loc.getRealAddress());
		valueto.put("street", loc.getStreet());
		valueto.put("streetno", loc.getStreetNo());
		valueto.put("province", loc.getProvince());
		db.insert(TABLE_NAME, null, valueto);
		db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	}
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
