/*
 * Checks that an Archivo keeps its id, type, date, description and full path through
 * serializeObject and deserializeObject. Also checks that renaming it when its file does not exist
 * leaves the patient name unchanged.
 */
package com.bratevio.airview.clases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchivoTest {

	Context contexto = RuntimeEnvironment.getApplication();

	@Test
	public void roundTripKeepsEveryField() {
		Archivo archivo = new Archivo(42, 1, new Date(1700000000000L), "Ana", "nota", "x.mp4");
		Archivo copia = Archivo.deserializeObject(archivo.serializeObject());
		assertEquals(42, copia.getIdArchivo());
		assertEquals(1, copia.getTipo());
		assertEquals(archivo.getFecha(), copia.getFecha());
		assertEquals("nota", copia.getDescripcion());
		assertEquals(archivo.getRutaCompleta(contexto), copia.getRutaCompleta(contexto));
	}

	@Test
	public void renameOfMissingFileKeepsName() {
		Archivo archivo = new Archivo(42, 0, new Date(), "Ana", "", "x.jpg");
		archivo.rename("Eva", contexto);
		assertEquals("Ana", archivo.getNombrePaciente());
		// The full path is expected to contain the patient name. Replacing Ana with Eva gives
		// where a renamed file would be, and no file may have been created there.
		assertFalse(new File(archivo.getRutaCompleta(contexto).replace("Ana", "Eva")).exists());
	}
}
