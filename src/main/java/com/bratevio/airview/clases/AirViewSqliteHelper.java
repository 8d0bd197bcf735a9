/*
 * Opens the app's SQLite database file and creates its single table of saved files the first time
 * the file is opened. The constructor passes the fixed file name and version 1 to
 * SQLiteOpenHelper, which calls onCreate only when the database does not exist yet.
 */
package com.bratevio.airview.clases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AirViewSqliteHelper extends SQLiteOpenHelper {

	public static final String TABLE_ARCHIVOS = "archivos";

	/**
	 * idArchivo is the primary key, so storing a second row with the same id conflicts unless the
	 * statement says how to resolve it.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE `archivos` (" +
			"`idArchivo` INTEGER NOT NULL," +
			"`tipo` INTEGER NOT NULL," +
			"`fecha` DATETIME NOT NULL," +
			"`nombrePaciente` TEXT NOT NULL," +
			"`descripcion` TEXT NOT NULL," +
			"`rutaArchivo` TEXT NOT NULL," +
			"PRIMARY KEY(idArchivo));";

    public static final String DATABASE_NAME = "airview.db";
    public static final int DATABASE_VERSION = 1;


    public AirViewSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
