/*
 * Stores Project records in one SQLite table through a single shared helper obtained from
 * getInstance. onCreate builds the project table from the column names Project declares.
 * getProject and getProjects turn cursor rows into Project objects through the private cursor
 * reader. insertProject, updateProject, deleteProject and deleteProjects change rows keyed by _ID.
 * Each method opens the database on demand with getWritableDatabase and closes each cursor it
 * opens before returning.
 */
package com.prironex.wey_tek.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Created lazily by getInstance and then reused by every later call, whatever Context is
	 * passed at that time.
	 */
	private static DBHelper instance;
	private static final String DB_NAME = "weytekhd.sqlite";
	private static final int DB_VERSION = 1;
	public final static String TABLE_PROJECT = "project";


	/**
	 * Passes the application context to the helper, so the static instance does not keep the
	 * caller, such as an Activity, alive.
	 */
	protected DBHelper(Context context){
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}


	public static DBHelper getInstance(Context context){
		if(instance == null){
			instance = new DBHelper(context);
		}

		return instance;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created. _ID comes from BaseColumns, and
		// AUTOINCREMENT gives each new row an id above any used before in this table.
		db.execSQL("CREATE TABLE " + TABLE_PROJECT + " (" + Project._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ Project.NAME + " TEXT, " 
				+ Project.AMOUNT_TRANSFERRED + " REAL, " 
				+ Project.AMOUNT_TRANSFERRED_UNIT + " INTEGER, " 
				+ Project.AMOUNT_TRANSFERRED_COMBINED_LB + " INTEGER, " 
				+ Project.AMOUNT_TRANSFERRED_TIME + " INTEGER, " 
				+ Project.AMOUNT_TRANSFERRED_DURATION + " STRING, " 
				+ Project.NOTES + " STRING);");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}	
	
	
	public Project getProject(int id){
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = Project._ID + "=?";
		String []whereArgs = new String[]{String.valueOf(id)};
		// Selects all columns of the row whose _ID equals id, with the id bound as a string
		// argument rather than pasted into the SQL.
		Cursor cursor = db.query(TABLE_PROJECT, null, whereClause, whereArgs, null, null, null);

		cursor.moveToFirst();
		Project project = getProject(cursor);
		project.setId(id);

		cursor.close();

		return project;
	}


	/**
	 * Reads the cursor's current row by column name, so the caller must first move the cursor onto
	 * a row. The amount and its unit are read and set as one pair.
	 */
	private Project getProject(Cursor cursor){
		Project project = new Project();
		project.setId(cursor.getInt(cursor.getColumnIndex(Project._ID)));
		project.setName(cursor.getString(cursor.getColumnIndex(Project.NAME)));
		project.setAmountTransferred(cursor.getDouble(cursor.getColumnIndex(Project.AMOUNT_TRANSFERRED)), 
				cursor.getInt(cursor.getColumnIndex(Project.AMOUNT_TRANSFERRED_UNIT)));
		project.setAmountTransferredTime(cursor.getLong(cursor.getColumnIndex(Project.AMOUNT_TRANSFERRED_TIME)));
		project.setTimeDuration(cursor.getString(cursor.getColumnIndex(Project.AMOUNT_TRANSFERRED_DURATION)));
		project.setNotes(cursor.getString(cursor.getColumnIndex(Project.NOTES)));

		return project;
	}


	public ArrayList<Project> getProjects(){
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TABLE_PROJECT, null, null, null, null, null, null);

		ArrayList<Project> list = new ArrayList<Project>();

		try{
			cursor.moveToFirst();
			// The do-while reads the row that moveToFirst placed the cursor on before advancing,
			// so a table of three rows gives three Projects in query order.
			do{
				list.add(getProject(cursor));
			}while(cursor.moveToNext());
		}
		catch(CursorIndexOutOfBoundsException c){
			//Empty table, return the empty list.
		}
		finally{
			cursor.close();
		}

		return list;
	}


	public Project insertProject(String name){
		ContentValues cv = new ContentValues();
		// A NULL _ID lets the AUTOINCREMENT column assign the id, and every column other than the
		// name is left NULL.
		cv.putNull(Project._ID);
		cv.put(Project.NAME, name);

		SQLiteDatabase db = getWritableDatabase();
		long insert = db.insert(TABLE_PROJECT, null, cv);

		// insert returns -1 when the row could not be written, and then no Project is returned.
		if(insert == -1)
			return null;

		//Retrieve the ID of the newest row, i.e. the one just created.
		Cursor cursor = getWritableDatabase().query(TABLE_PROJECT, 
				new String[]{Project._ID}, null, null, null, null, Project._ID + " DESC", "1");

		Project project = new Project();
		cursor.moveToFirst(); 
		// The query sorts ids in descending order and limits the result to "1", so with ids 3, 7
		// and 8 this reads 8.
		project.setId(cursor.getInt(cursor.getColumnIndex(Project._ID)));
		project.setName(name);

		cursor.close();

		return project;
	}


	public boolean deleteProject(int id){
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = Project._ID + "=?";
		String []whereArgs = new String[]{String.valueOf(id)};
		// Gives true only when exactly one row was removed; an id with no row gives 0 and so
		// false.
		return db.delete(TABLE_PROJECT, whereClause, whereArgs) == 1;
	}

	/**
	 * Clears table.
	 * @return true if any rows were deleted
	 */
	public boolean deleteProjects(){
		SQLiteDatabase db = getWritableDatabase();
		// Passing "1" as the where clause matches every row and makes delete report how many rows
		// it removed, so an empty table gives 0 and false.
		String whereClause = "1";
		//Clear all rows
		int deletedRows = db.delete(TABLE_PROJECT, whereClause, null);
		return deletedRows > 0;
	}


	public boolean updateProject(Project project){
		// Writes every column except _ID and the combined lb column, so the row's stored values
		// are replaced by the object's current fields.
		ContentValues cv = new ContentValues();
		cv.put(Project.NAME, project.getName());
		cv.put(Project.AMOUNT_TRANSFERRED, project.getAmountTransferred());
		cv.put(Project.AMOUNT_TRANSFERRED_UNIT, project.getAmountTransferredUnit());
		cv.put(Project.AMOUNT_TRANSFERRED_TIME, project.getAmountTransferredTime());
		cv.put(Project.AMOUNT_TRANSFERRED_DURATION, project.getTimeDuration());
		cv.put(Project.NOTES, project.getNotes());

		String whereClause = Project._ID + "=?";
		String []whereArgs = new String[]{String.valueOf(project.getId())};
		SQLiteDatabase db = getWritableDatabase();

		// Gives true only when the id matched exactly one row; a Project whose id is not in the
		// table changes nothing and gives false.
		return db.update(TABLE_PROJECT, cv, whereClause, whereArgs) == 1;
	}

}
