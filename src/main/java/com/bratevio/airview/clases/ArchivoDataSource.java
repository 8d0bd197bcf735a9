/*
 * Stores, removes and lists saved-file records in the archivos table through the helper's writable
 * database. open must be called before any query method, because they all use the database field
 * it sets; close releases it through the helper. Dates are written as text in the yyyy-MM-dd
 * HH:mm:ss pattern by formatearFechaSQLITE and read back with pasarADate. Listing also checks each
 * record's file on disk and deletes records whose file is gone, so a read can change the table.
 */
package com.bratevio.airview.clases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ArchivoDataSource {

    private SQLiteDatabase database;
    private AirViewSqliteHelper dbHelper;
    private Context mContext;


    public ArchivoDataSource(Context context) {
        mContext = context;
        dbHelper = new AirViewSqliteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns true when the statement runs without an exception and false otherwise. INSERT OR
     * REPLACE means a record whose idArchivo is already stored overwrites that row instead of
     * failing. The values are bound by position in the table's column order.
     */
    public boolean guardarArchivo(Archivo archivo) {
        boolean guardado;
        try {
            String consulta = "INSERT OR REPLACE INTO archivos VALUES (?,?,?,?,?,?)";
            database.execSQL(consulta, new Object[]{archivo.getIdArchivo(), archivo.getTipo(),
                    String.valueOf(formatearFechaSQLITE(archivo.getFecha())), String.valueOf(archivo.getNombrePaciente()),
                    String.valueOf(archivo.getDescripcion()), String.valueOf(archivo.getRutaArchivo())});
            guardado = true;
        } catch (Exception e) {
            e.printStackTrace();
            guardado = false;
        }
        return guardado;
    }

    /**
     * Deletes by idArchivo. It returns false only if execSQL throws, so deleting an id that is not
     * stored still returns true.
     */
    public boolean borrarArchivo(Archivo archivo) {
        boolean borrado;
        try {
            String consulta = "DELETE FROM archivos where idArchivo='" + archivo.getIdArchivo() + "';";
            database.execSQL(consulta);
            borrado = true;
        } catch (Exception e) {
            e.printStackTrace();
            borrado = false;
        }
        return borrado;
    }

    /**
     * Walks every row and builds each Archivo from columns 0 to 5, in the order of the CREATE
     * statement. An empty table gives an empty list; any exception gives null.
     */
    public ArrayList<Archivo> getArchivos() {
        ArrayList<Archivo> salida;
        Cursor cur = null;
        try {
            salida = new ArrayList<Archivo>();
            cur = database.rawQuery("select * from archivos", new String[]{});
            cur.moveToFirst();
            while (cur.isAfterLast() == false) {
                long idArchivo = cur.getLong(0);
                int tipo = cur.getInt(1);
                Date fecha = pasarADate(cur.getString(2));
                String nombrePaciente = cur.getString(3);
                String descripcion = cur.getString(4);
                String rutaArchivo = cur.getString(5);

                Archivo archivo = new Archivo(idArchivo, tipo, fecha, nombrePaciente, descripcion, rutaArchivo);
                // A record whose file is not found at its full path is deleted from the table
                // during the loop and left out of the result.
                File file = new File(archivo.getRutaCompleta(mContext));
                if (file.exists()) {
                    salida.add(archivo);
                } else {
                    //El archivo no existe desde fuera de la aplicacion entonces se purga la base de datos
                    borrarArchivo(archivo);
                }
                cur.moveToNext();
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (cur != null) cur.close();
            salida = null;
        }
        return (salida);
    }

    /**
     * Returns null when formatting throws, for example on a null date.
     */
    public static String formatearFechaSQLITE(Date fecha) {
        String salida;
        try {
            DateFormat formatter;
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            salida = formatter.format(fecha);
        } catch (Exception e) {
            salida = null;
        }
        return (salida);
    }

    /**
     * Trailing whitespace is stripped before parsing. The exception is swallowed, so null or text
     * that does not match the pattern gives null.
     */
    public static Date pasarADate(String fecha) {
        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parsedDate = null;
        try {
            parsedDate = curFormater.parse(fecha.replaceAll("\\s+$", ""));
        } catch (Exception ex) {

        }
        return parsedDate;
    }
}
