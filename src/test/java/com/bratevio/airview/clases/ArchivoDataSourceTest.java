/*
 * Robolectric tests of the file records and their table. The two guardar helpers write a
 * three-byte file at the record's full path and then save its row through ArchivoDataSource, so
 * each record starts with both a file and a row. The tests then change one side and read back
 * through getArchivos or a direct query. They also cover converting dates to the stored text form
 * and back.
 */
package com.bratevio.airview.clases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.bratevio.airview.Principal;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchivoDataSourceTest {

	Context contexto = RuntimeEnvironment.getApplication();

	/** A saved file as Principal writes it: the file under getRutaCompleta, and its row. */
	static Archivo guardar(Context contexto, long id, String nombre, String ruta) throws Exception {
		// Arguments in order are id, type 0, date, patient name, empty description and path. The
		// id also serves as the date in milliseconds, so id 1000 dates the record one second after
		// the epoch.
		return guardar(contexto, new Archivo(id, 0, new Date(id), nombre, "", ruta));
	}

	public static Archivo guardar(Context contexto, Archivo archivo) throws Exception {
		File fichero = new File(archivo.getRutaCompleta(contexto));
		// In a fresh test environment the folder of the full path may not exist yet, and
		// FileOutputStream would throw FileNotFoundException without it.
		fichero.getParentFile().mkdirs();
		try (FileOutputStream salida = new FileOutputStream(fichero)) {
			// The content is irrelevant; only the file's existence counts, which the purge test
			// relies on when it deletes one.
			salida.write(new byte[] { 1, 2, 3 });
		}
		ArchivoDataSource ads = new ArchivoDataSource(contexto);
		ads.open();
		// Asserting the save makes a failed insert stop the test here instead of showing up later
		// as a wrong row count.
		assertTrue(ads.guardarArchivo(archivo));
		ads.close();
		return archivo;
	}

	@Test
	public void saveReplacesSameIdAndDeleteRemovesRow() throws Exception {
		Archivo archivo = guardar(contexto, 1000, "Airtraq_1", "a.jpg");
		archivo.setDescripcion("nueva");
		ArchivoDataSource ads = new ArchivoDataSource(contexto);
		ads.open();
		// Saving id 1000 again with a new description must leave one row holding "nueva": the row
		// is replaced, not duplicated.
		ads.guardarArchivo(archivo);
		assertEquals(1, ads.getArchivos().size());
		assertEquals("nueva", ads.getArchivos().get(0).getDescripcion());
		ads.borrarArchivo(archivo);
		assertEquals(0, ads.getArchivos().size());
		ads.close();
	}

	@Test
	public void rowsWhoseFileIsGoneArePurged() throws Exception {
		guardar(contexto, 1000, "Airtraq_1", "a.jpg");
		Archivo perdido = guardar(contexto, 2000, "Airtraq_2", "b.jpg");
		// Only the file of id 2000 goes; its row is still in the table until getArchivos runs.
		new File(perdido.getRutaCompleta(contexto)).delete();
		ArchivoDataSource ads = new ArchivoDataSource(contexto);
		ads.open();
		assertEquals(1, ads.getArchivos().size());
		// A new helper queries the table directly to prove the stale row was deleted from the
		// database and not only left out of the list.
		Cursor filas = new AirViewSqliteHelper(contexto).getReadableDatabase().rawQuery("select idArchivo from archivos", null);
		assertEquals(1, filas.getCount());
		filas.close();
		ads.close();
	}

	@Test
	public void datesFormatBothWays() {
		Date fecha = new Date(1700000000000L);
		String texto = ArchivoDataSource.formatearFechaSQLITE(fecha);
		// Two trailing spaces are appended to show pasarADate tolerates them. 1700000000000 ms has
		// no fractional second, so equality only needs whole seconds kept.
		assertEquals(fecha, ArchivoDataSource.pasarADate(texto + "  "));
		assertNull(ArchivoDataSource.formatearFechaSQLITE(null));
		// A day/month/year text is not the stored form and must give null rather than throw.
		assertNull(ArchivoDataSource.pasarADate("14/11/2023"));
		// GregorianCalendar months count from 0, so 10 is November. 14 Nov 2023 09:05:07 gives
		// 20231114_09h05m07s, with each part zero-padded.
		assertEquals("20231114_09h05m07s", Principal.formatearFechaRutas(new GregorianCalendar(2023, 10, 14, 9, 5, 7).getTime()));
	}
}
