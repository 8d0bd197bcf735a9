/*
 * Robolectric tests of the gallery path: the Listado list of saved files, the Detalles screen
 * opened from a row, and the Editar screen reached from Detalles. Files come either from a real
 * photo taken through Principal or from video rows written directly with
 * ArchivoDataSourceTest.guardar. Results between screens are handed over by hand with
 * receiveResult. The helpers build the list, render a row straight from its adapter, and open
 * Detalles as a tap would. The looper is idled only where a test wants settled state, because
 * playIsOfferedOnlyOnceThePlayerIsPrepared checks the screen before pending work runs.
 */
package com.bratevio.airview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevio.airview.clases.Archivo;
import com.bratevio.airview.clases.ArchivoDataSourceTest;
import com.bratevio.airview.device.Phone;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GaleriaTest {

	@Before
	public void encender() {
		Phone.encender();
	}

	static Listado listado() {
		return Robolectric.buildActivity(Listado.class).setup().get();
	}

	static View fila(Listado listado, int posicion) {
		ListView lista = listado.findViewById(R.id.lista);
		// Builds a row from the adapter with no recycled view, so it reflects the adapter's
		// current data without a layout pass.
		return lista.getAdapter().getView(posicion, null, lista);
	}

	static String texto(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	/** Opens Detalles as a tap on the list's row does, up to the screen handing out its surfaces. */
	static ActivityController<Detalles> abrir(Listado listado, int posicion) {
		// Clicking the row makes Listado start Detalles; that intent is then used to build the
		// screen, so it gets exactly the extras the app passes.
		fila(listado, posicion).performClick();
		Intent intent = Shadows.shadowOf(listado).getNextStartedActivity();
		ActivityController<Detalles> controlador = Robolectric.buildActivity(Detalles.class, intent).setup();
		// Without showing the decor view, the screen's surfaces are never handed out, so anything
		// in Detalles that waits on them would not run.
		Phone.mostrar(controlador.get().getWindow().getDecorView());
		return controlador;
	}

	static Detalles detalles(Listado listado, int posicion) {
		Detalles detalles = abrir(listado, posicion).get();
		// Runs posted work, such as the player finishing its preparation; abrir leaves that work
		// pending so a test can look at the screen before it runs.
		ShadowLooper.idleMainLooper();
		return detalles;
	}

	static Archivo video(long id) throws Exception {
		// Type 1 marks a video. The date equals the id in milliseconds, so a larger id is a newer
		// file. The name "Airtraq_9" with "v.mp4" maps to the file Airtraq_9_v.mp4.
		Archivo video = new Archivo(id, 1, new Date(id), "Airtraq_9", "", "v.mp4");
		ArchivoDataSourceTest.guardar(RuntimeEnvironment.getApplication(), video);
		return video;
	}

	@Test
	public void listShowsSavedFilesNewestFirst() throws Exception {
		Principal principal = PrincipalTest.arrancar();
		principal.takePicture(null);
		ShadowLooper.idleMainLooper();
		// Dated one minute after now, so this video is newer than the photo just taken and must be
		// the first row.
		video(new Date().getTime() + 60000);
		Listado listado = listado();
		assertEquals(2, ((ListView) listado.findViewById(R.id.lista)).getAdapter().getCount());
		View primera = fila(listado, 0);
		// The row's name text is the patient name and the file name joined by CRLF.
		assertEquals("Airtraq_9\r\nv.mp4", texto(primera, R.id.nombre));
		assertEquals(R.drawable.video, Shadows.shadowOf(((ImageView) primera.findViewById(R.id.icono)).getDrawable()).getCreatedFromResId());
		View segunda = fila(listado, 1);
		// The first photo of a fresh run is named Airtraq_1, from Principal's counter.
		assertTrue(texto(segunda, R.id.nombre).startsWith("Airtraq_1\r\n"));
		assertEquals(R.drawable.photo, Shadows.shadowOf(((ImageView) segunda.findViewById(R.id.icono)).getDrawable()).getCreatedFromResId());
		assertTrue(texto(segunda, R.id.fecha).contains("\r\n"));
	}

	@Test
	public void photoDetailsShowScaledImageAndDeleteAfterYes() throws Exception {
		Principal principal = PrincipalTest.arrancar();
		principal.takePicture(null);
		ShadowLooper.idleMainLooper();
		Listado listado = listado();
		Detalles detalles = detalles(listado, 0);
		// A width of 750 shows the photo was scaled for display rather than shown at the size it
		// was saved.
		assertEquals(750, ((BitmapDrawable) ((ImageView) detalles.findViewById(R.id.foto)).getDrawable()).getBitmap().getWidth());
		// A photo has nothing to play, so play/pause must stay disabled.
		assertFalse(detalles.findViewById(R.id.play_pause).isEnabled());
		File archivo = new File(detalles.archivo.getRutaCompleta(detalles));

		detalles.borrar(null);
		// The negative button must leave the file in place; only the positive one deletes it and
		// closes Detalles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(archivo.exists());
		detalles.borrar(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(archivo.exists());
		assertTrue(detalles.isFinishing());
		// Handing Listado the result of Detalles makes it reload, and a count of 0 shows the
		// deleted row is gone.
		Shadows.shadowOf(listado).receiveResult(new Intent(listado, Detalles.class), Activity.RESULT_CANCELED, null);
		assertEquals(0, ((ListView) listado.findViewById(R.id.lista)).getAdapter().getCount());
	}

	@Test
	public void videoPlaysAndPausesAlsoAfterLeavingAndComingBack() throws Exception {
		video(1000);
		ActivityController<Detalles> controlador = abrir(listado(), 0);
		ShadowLooper.idleMainLooper();
		Detalles detalles = controlador.get();
		ImageView boton = detalles.findViewById(R.id.play_pause);
		// The player is read by reflection from Detalles' mMediaPlayer field to check its playing
		// state directly.
		MediaPlayer reproductor = ReflectionHelpers.getField(detalles, "mMediaPlayer");
		detalles.start_pause(boton);
		assertTrue(reproductor.isPlaying());
		assertEquals(R.drawable.pause, Shadows.shadowOf(boton.getDrawable()).getCreatedFromResId());
		detalles.start_pause(boton);
		assertFalse(reproductor.isPlaying());
		assertEquals(R.drawable.play, Shadows.shadowOf(boton.getDrawable()).getCreatedFromResId());
		// Starts playback, then pauses and resumes the activity. On return the button must show
		// play, and the field is read again below because the screen may hold a different player
		// after coming back.
		detalles.start_pause(boton);
		controlador.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.play, Shadows.shadowOf(boton.getDrawable()).getCreatedFromResId());
		detalles.start_pause(boton);
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(detalles, "mMediaPlayer")).isPlaying());
	}

	@Test
	public void playIsOfferedOnlyOnceThePlayerIsPrepared() throws Exception {
		Archivo video = video(1000);
		Listado listado = listado();
		Detalles detalles = abrir(listado, 0).get();
		// Before the looper runs, preparation has not finished, so play must still be disabled.
		assertFalse(detalles.findViewById(R.id.play_pause).isEnabled());
		ShadowLooper.idleMainLooper();
		assertTrue(detalles.findViewById(R.id.play_pause).isEnabled());
		// Makes the shadow player fail on this file's path; a freshly opened Detalles must then
		// never enable play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(video.getRutaCompleta(detalles)), new IOException("unreadable"));
		assertFalse(detalles(listado, 0).findViewById(R.id.play_pause).isEnabled());
	}

	@Test
	public void exportCopiesToDcimAndSaysSo() throws Exception {
		video(1000);
		Detalles detalles = detalles(listado(), 0);
		detalles.exportar(null);
		// The export lands in DCIM under the patient_file name, here Airtraq_9_v.mp4.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Airtraq_9_v.mp4").exists());
		assertEquals(detalles.getString(R.string.savedcamera), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Deleting the source makes the second export fail, which must show the error message
		// instead of the success one.
		detalles.archivo.borrarFoto(detalles);
		detalles.exportar(null);
		assertEquals(detalles.getString(R.string.errorexport), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void fullscreenOpensViewerWithType() throws Exception {
		video(1000);
		Detalles detalles = detalles(listado(), 0);
		// The viewer intent must carry the video's MIME type, a content URI rather than a file
		// path, and read permission for the app that opens it.
		detalles.fullscreen(null);
		Intent visor = Shadows.shadowOf(detalles).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visor.getAction());
		assertEquals("video/mp4", visor.getType());
		assertEquals("content", visor.getData().getScheme());
		assertTrue((visor.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (Cursor fichero = detalles.getContentResolver().query(visor.getData(), null, null, null, null)) {
			fichero.moveToFirst();
			assertEquals("Airtraq_9_v.mp4", fichero.getString(fichero.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			// The provider must report the on-disk name and the file's length, 3 bytes here.
			assertEquals(3, fichero.getLong(fichero.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void editRenamesFileAndStoresDescription() throws Exception {
		video(1000);
		Listado listado = listado();
		Detalles detalles = detalles(listado, 0);
		detalles.irEditar(null);
		Intent intent = Shadows.shadowOf(detalles).getNextStartedActivity();
		Editar editar = Robolectric.buildActivity(Editar.class, intent).setup().get();
		// Editar shows only the file part of the path, without the patient prefix.
		assertEquals("v.mp4", ((TextView) editar.findViewById(R.id.ruta)).getText().toString());
		((EditText) editar.findViewById(R.id.name)).setText("Juan");
		((EditText) editar.findViewById(R.id.description)).setText("control");
		// Back saves the edit; its result is passed to Detalles by hand, which must take the new
		// name and find the renamed file on disk.
		editar.onBackPressed();
		Shadows.shadowOf(detalles).receiveResult(intent, Shadows.shadowOf(editar).getResultCode(), Shadows.shadowOf(editar).getResultIntent());
		assertEquals("Juan", detalles.archivo.getNombrePaciente());
		assertTrue(new File(detalles.archivo.getRutaCompleta(detalles)).exists());
		// The reloaded list shows the new name, and reopening the row shows the description kept
		// in the database.
		Shadows.shadowOf(listado).receiveResult(new Intent(listado, Detalles.class), Activity.RESULT_CANCELED, null);
		assertEquals("Juan\r\nv.mp4", texto(fila(listado, 0), R.id.nombre));
		assertEquals("control", detalles(listado, 0).archivo.getDescripcion());
	}

	@Test
	public void emptyOrUnchangedFieldsChangeNothing() throws Exception {
		Archivo video = video(1000);
		video.setDescripcion("antes");
		// Saved again so the stored row already has a description that the empty field must not
		// wipe.
		ArchivoDataSourceTest.guardar(RuntimeEnvironment.getApplication(), video);
		// Editar receives the serialized Archivo in the "archivo" extra and returns it the same
		// way.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Editar.class).putExtra("archivo", video.serializeObject());
		Editar editar = Robolectric.buildActivity(Editar.class, intent).setup().get();
		((EditText) editar.findViewById(R.id.name)).setText("");
		((EditText) editar.findViewById(R.id.description)).setText("");
		// The menu action also finishes with a result; empty fields must keep the old name and
		// description and leave the file where it was.
		editar.onOptionsItemSelected(null);
		assertTrue(editar.isFinishing());
		Archivo guardado = Archivo.deserializeObject(Shadows.shadowOf(editar).getResultIntent().getByteArrayExtra("archivo"));
		assertEquals("Airtraq_9", guardado.getNombrePaciente());
		assertEquals("antes", guardado.getDescripcion());
		assertTrue(new File(guardado.getRutaCompleta(editar)).exists());
	}
}
