/*
 * Robolectric tests of the main camera screen, Principal, driven as a user would drive it through
 * its button handlers and touch events on the preview. Phone.encender readies the simulated device
 * for each test, and async tasks run inline on the calling thread unless a test swaps the
 * executor. Results are checked in the activity's views and in the Archivo rows read back through
 * ArchivoDataSource. They are also checked in the JSON the screen keeps under "bloqueado" in the
 * "airview" preferences, and in the recorded MP4 itself. That MP4 is written with FFmpeg at the
 * recorder's output path and read back to prove the saved video is mirrored.
 */
package com.bratevio.airview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bratevio.airview.clases.Archivo;
import com.bratevio.airview.clases.ArchivoDataSource;
import com.bratevio.airview.device.Phone;
import com.bratevio.airview.settings.Settings;
import com.bratevio.airview.util.BrateVioAndroidHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

	/**
	 * The request is compared as an array, so the order matters: camera, audio, then storage.
	 */
	static final String[] PERMISOS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Before
	public void encender() {
		Phone.encender();
		// Each AsyncTask runs at once on the caller, so a button's background work is done when
		// the call returns; idling the looper then runs the UI work it posted.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts Principal as a user does: the first time it asks for the permissions and they are granted. */
	static Principal arrancar() {
		return Phone.arrancar(Principal.class, null);
	}

	static CameraPreview preview(Principal principal) {
		return (CameraPreview) ((FrameLayout) principal.findViewById(R.id.camera_preview)).getChildAt(0);
	}

	static int imagen(Principal principal, int id) {
		return Shadows.shadowOf(((ImageView) principal.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static JSONObject bloqueado() throws Exception {
		// Parses the JSON string the screen keeps under "bloqueado", which holds the lock flag as
		// well as the drag, focus and zoom values checked below.
		return new JSONObject(RuntimeEnvironment.getApplication().getSharedPreferences("airview", 0).getString("bloqueado", null));
	}

	static ArrayList<Archivo> archivos() throws Exception {
		// The database is opened for this read only and closed again, so no connection stays open
		// between checks.
		ArchivoDataSource ads = new ArchivoDataSource(RuntimeEnvironment.getApplication());
		ads.open();
		ArrayList<Archivo> lista = ads.getArchivos();
		ads.close();
		return lista;
	}

	static void tocar(View vista, int accion, float x, float y) {
		// A single-pointer event at (x, y) goes through normal dispatch, as a finger on the
		// preview would.
		vista.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), accion, x, y, 0));
	}

	@Test
	public void firstStartShowsPreviewAndDisclaimer() {
		Principal principal = arrancar();
		// All three permissions must be asked for in one request, and once they are granted the
		// camera preview must be running.
		assertArrayEquals(PERMISOS, Shadows.shadowOf(principal).getLastRequestedPermission().requestedPermissions);
		assertTrue(Shadows.shadowOf(preview(principal).getmCamera()).isPreviewing());
		Intent siguiente = Shadows.shadowOf(principal).getNextStartedActivity();
		assertEquals(Disclaimer.class.getName(), siguiente.getComponent().getClassName());
	}

	@Test
	public void deniedOrInterruptedPermissionsAreNotAskedAgain() {
		// Built directly instead of through Phone.arrancar, so the permission request stays
		// unanswered and the test answers it itself.
		Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
		ShadowActivity.PermissionsRequest peticion = Shadows.shadowOf(principal).getLastRequestedPermission();
		int[] denegados = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };
		// First a denial, then an empty answer as when the dialog is interrupted; neither may
		// cause a new request, so the last request must still be the same object.
		principal.onRequestPermissionsResult(peticion.requestCode, peticion.requestedPermissions, denegados);
		principal.onRequestPermissionsResult(peticion.requestCode, new String[0], new int[0]);
		assertSame(peticion, Shadows.shadowOf(principal).getLastRequestedPermission());
	}

	@Test
	public void takePictureWritesFileAndRow() throws Exception {
		Principal principal = arrancar();
		principal.takePicture(null);
		ShadowLooper.idleMainLooper();
		Archivo foto = archivos().get(0);
		assertEquals(0, foto.getTipo());
		assertEquals("Airtraq_1", foto.getNombrePaciente());
		File archivo = new File(Environment.getExternalStorageDirectory(), "Airtraq Mobile/Airtraq_1_" + foto.getRutaArchivo());
		assertTrue(archivo.length() > 0);
		assertTrue(principal.findViewById(R.id.foto).isEnabled());
		// The counter starts at 1 and rises by one per photo: the first photo is Airtraq_1, and
		// the counter is 2 afterwards.
		assertEquals(2, principal.getCounter());
	}

	@Test
	public void recordTwiceSavesAndMirrorsVideo() throws Exception {
		Principal principal = arrancar();
		principal.pulsadoRecord(null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, principal.findViewById(R.id.chronometer).getVisibility());
		assertFalse(principal.findViewById(R.id.galeria).isEnabled());
		MediaRecorder grabadora = ReflectionHelpers.getField(principal, "mediaRecorder");
		// With sound on, audio must come from the camcorder source.
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, Shadows.shadowOf(grabadora).getAudioSource());
		String ruta = Shadows.shadowOf(grabadora).getOutputPath();
		// The shadow recorder writes no data, so a real MP4 is put at its output path before
		// recording is stopped.
		grabarVideo(ruta);

		principal.pulsadoRecord(null);
		ShadowLooper.idleMainLooper();
		assertTrue(principal.findViewById(R.id.galeria).isEnabled());
		assertEquals(View.INVISIBLE, principal.findViewById(R.id.chronometer).getVisibility());
		Archivo video = archivos().get(0);
		assertEquals(1, video.getTipo());
		// The stored row must resolve to exactly the path the recorder wrote to.
		assertEquals(ruta, video.getRutaCompleta(principal));
		assertEspejado(ruta);
	}

	@Test
	public void leavingWhileRecordingKeepsVideoAndPreviewReturns() throws Exception {
		// The controller is kept so the test can pause and resume the activity itself.
		ActivityController<Principal> controlador = Phone.controlador(Principal.class, null);
		Principal principal = controlador.get();
		principal.pulsadoRecord(null);
		ShadowLooper.idleMainLooper();
		String ruta = Shadows.shadowOf((MediaRecorder) ReflectionHelpers.getField(principal, "mediaRecorder")).getOutputPath();
		grabarVideo(ruta);
		// As on the phone, the stop task runs a moment later on a thread of its own, so its runnable is posted
		// while onPause waits for the task, and runs after onPause has removed the preview.
		Camera camara = ReflectionHelpers.getField(principal, "myCamera");
		// One-element arrays let the executor lambda hand back the camera state and the task's
		// future.
		boolean[] liberadaAlParar = new boolean[1];
		CompletableFuture<?>[] parada = new CompletableFuture<?>[1];
		ShadowPausedAsyncTask.overrideExecutor(tarea -> parada[0] = CompletableFuture.runAsync(() -> {
			// Records whether the camera was already released when the stop task begins; it must
			// still be open even though onPause has started.
			liberadaAlParar[0] = Shadows.shadowOf(camara).isReleased();
			tarea.run();
		}, CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS)));
		controlador.pause();
		// Waits for the delayed task, so its posted runnable is queued before the looper is idled.
		parada[0].join();
		// Later tasks run inline again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowLooper.idleMainLooper();
		assertFalse(liberadaAlParar[0]);
		assertEquals(ruta, archivos().get(0).getRutaCompleta(principal));
		assertEspejado(ruta);
		controlador.resume();
		ShadowLooper.idleMainLooper();
		// After resume the preview is rebuilt; showing the window gives it a surface so the new
		// camera can start previewing.
		Phone.mostrar(principal.getWindow().getDecorView());
		CameraPreview nueva = ReflectionHelpers.getField(principal, "myCameraSurfaceView");
		assertTrue(Shadows.shadowOf(nueva.getmCamera()).isPreviewing());
	}

	@Test
	public void recordWithoutStorageFolderLeavesScreenReady() throws Exception {
		Principal principal = arrancar();
		// Storage unavailable: its folder is gone, so the app's folder cannot be made in it.
		assertTrue(Environment.getExternalStorageDirectory().delete());
		// Pressed twice: after a failed start the chronometer must stay hidden and record enabled,
		// and the second press must find the screen in the same ready state.
		for (int i = 0; i < 2; i++) {
			principal.pulsadoRecord(null);
			ShadowLooper.idleMainLooper();
			assertEquals(View.INVISIBLE, principal.findViewById(R.id.chronometer).getVisibility());
			assertTrue(principal.findViewById(R.id.record).isEnabled());
		}
	}

	/** The phone's recorder stopped before it captured anything: stop throws, as on Android. */
	@Implements(MediaRecorder.class)
	public static class GrabadoraSinDatos extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed.");
		}
	}

	@Test
	@Config(shadows = GrabadoraSinDatos.class)
	public void stopRightAfterStartEndsRecordingAndDropsEmptyFile() throws Exception {
		Principal principal = arrancar();
		principal.pulsadoRecord(null);
		ShadowLooper.idleMainLooper();
		File vacio = new File(Shadows.shadowOf((MediaRecorder) ReflectionHelpers.getField(principal, "mediaRecorder")).getOutputPath());
		// The file is made by hand so the test can see that the app removes the empty recording.
		vacio.createNewFile();
		principal.pulsadoRecord(null);
		ShadowLooper.idleMainLooper();
		// Even with stop throwing, recording must end: the gallery is enabled again, the empty
		// file is gone and no row is written.
		assertTrue(principal.findViewById(R.id.galeria).isEnabled());
		assertFalse(vacio.exists());
		assertTrue(archivos().isEmpty());
	}

	static void assertEspejado(String ruta) throws Exception {
		FFmpegFrameGrabber lector = new FFmpegFrameGrabber(ruta);
		lector.start();
		// For a 64-wide frame this samples x = 8 and x = 56 on the middle row.
		Frame cuadro = lector.grabImage();
		// Left half was red and right half blue (BGR); mirrored, the left is blue.
		assertTrue(azul(cuadro, cuadro.imageWidth / 8) > 150);
		// At x = 56 the blue byte must be low, meaning the red half now sits on the right.
		assertTrue(azul(cuadro, cuadro.imageWidth * 7 / 8) < 100);
		lector.stop();
	}

	/** The camera's part: a short MP4 whose left half is red and right half blue. */
	static void grabarVideo(String ruta) throws Exception {
		// Frames are 64 by 48 at 10 per second, MPEG-4 in an MP4 container; ten identical frames
		// make one second of video.
		FFmpegFrameRecorder grabador = new FFmpegFrameRecorder(ruta, 64, 48);
		grabador.setFormat("mp4");
		grabador.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		grabador.setFrameRate(10);
		grabador.start();
		Frame cuadro = new Frame(64, 48, Frame.DEPTH_UBYTE, 3);
		ByteBuffer pixeles = (ByteBuffer) cuadro.image[0];
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				// Byte offset of pixel (x, y) in packed BGR is row times stride plus 3 per pixel;
				// byte 0 is blue, byte 2 red, and green stays 0.
				int i = y * cuadro.imageStride + x * 3;
				// Pixels with x below 32 get blue 0 and red 255, and the rest get blue 255 and red
				// 0.
				pixeles.put(i, (byte) (x < 32 ? 0 : 255));
				pixeles.put(i + 2, (byte) (x < 32 ? 255 : 0));
			}
		}
		for (int i = 0; i < 10; i++) {
			grabador.record(cuadro, avutil.AV_PIX_FMT_BGR24);
		}
		grabador.stop();
		grabador.release();
	}

	static int azul(Frame cuadro, int x) {
		// Blue is the first byte of a BGR pixel, read on the middle row (y = 24 for height 48);
		// the mask turns the signed byte into 0 to 255.
		return ((ByteBuffer) cuadro.image[0]).get(cuadro.imageHeight / 2 * cuadro.imageStride + x * 3) & 0xFF;
	}

	@Test
	public void soundOffRecordsWithoutAudio() {
		Principal principal = arrancar();
		// Mute must switch the icon and keep the next recording off the camcorder audio source; a
		// second press brings back the microphone icon.
		principal.pulsadoSonido(null);
		assertEquals(R.drawable.mute, imagen(principal, R.id.sonido));
		principal.pulsadoRecord(null);
		ShadowLooper.idleMainLooper();
		MediaRecorder grabadora = ReflectionHelpers.getField(principal, "mediaRecorder");
		assertNotEquals(MediaRecorder.AudioSource.CAMCORDER, Shadows.shadowOf(grabadora).getAudioSource());
		principal.pulsadoSonido(null);
		assertEquals(R.drawable.microfono, imagen(principal, R.id.sonido));
	}

	@Test
	public void lockUnlockChangesIconAndStoresState() throws Exception {
		Principal principal = arrancar();
		// Each press flips the lock, changes the icon and writes the flag into the bloqueado JSON.
		principal.lockUnlock(null);
		assertEquals(R.drawable.lock, imagen(principal, R.id.lock));
		assertTrue(bloqueado().getBoolean("bloqueado"));
		principal.lockUnlock(null);
		assertEquals(R.drawable.unlock, imagen(principal, R.id.lock));
		assertFalse(bloqueado().getBoolean("bloqueado"));
	}

	@Test
	public void rotateSwitchesLandscapeForEveryScreen() {
		Principal principal = arrancar();
		// With the setting at 0 the screen uses reverse landscape. One rotate switches to
		// landscape and stores 1, and a disclaimer opened afterwards follows that side.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, principal.getRequestedOrientation());
		principal.pulsadoRotar(null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, principal.getRequestedOrientation());
		assertEquals(1, BrateVioAndroidHelper.comprobar_orientacion(principal));
		Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, disclaimer.getRequestedOrientation());
		principal.pulsadoRotar(null);
		assertEquals(0, BrateVioAndroidHelper.comprobar_orientacion(principal));
	}

	@Test
	public void targetSightShowsAndHides() {
		Principal principal = arrancar();
		ViewGroup contenedor = principal.findViewById(R.id.camera_preview);
		int vistas = contenedor.getChildCount();
		// The sight is one extra child of the preview container, added on the first press and
		// removed on the second.
		principal.pulsadoPuntoMira(null);
		assertEquals(vistas + 1, contenedor.getChildCount());
		principal.pulsadoPuntoMira(null);
		assertEquals(vistas, contenedor.getChildCount());
	}

	@Test
	public void shareOpensChooserWithText() {
		Principal principal = arrancar();
		principal.shareapp(null);
		Intent selector = Shadows.shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT.
		Intent compartir = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(principal.getString(R.string.sharetext), compartir.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void dragMovesPreviewAndIsRestored() throws Exception {
		CameraPreview vista = preview(arrancar());
		// Dragging from (100,100) to (150,160) shifts the preview 50 right and 60 down. The offset
		// is stored as marginY in the JSON and applied again when Principal starts afresh.
		tocar(vista, MotionEvent.ACTION_DOWN, 100, 100);
		tocar(vista, MotionEvent.ACTION_MOVE, 150, 160);
		tocar(vista, MotionEvent.ACTION_UP, 150, 160);
		assertEquals(50, ((ViewGroup.MarginLayoutParams) vista.getLayoutParams()).leftMargin);
		assertEquals(60, bloqueado().getInt("marginY"));
		CameraPreview nueva = preview(arrancar());
		assertEquals(50, ((ViewGroup.MarginLayoutParams) nueva.getLayoutParams()).leftMargin);
		assertEquals(60, ((ViewGroup.MarginLayoutParams) nueva.getLayoutParams()).topMargin);
	}

	@Test
	public void tapFocusesThere() throws Exception {
		CameraPreview vista = preview(arrancar());
		// A down and up at the same point with no move counts as a tap. It must produce one focus
		// area and an autofocus request, and save x = 200 as enfocadox.
		tocar(vista, MotionEvent.ACTION_DOWN, 200, 120);
		tocar(vista, MotionEvent.ACTION_UP, 200, 120);
		Camera.Parameters parametros = vista.getmCamera().getParameters();
		assertEquals(1, parametros.getFocusAreas().size());
		// Left of the centre on the mirrored preview is right of the centre for the camera.
		assertTrue(parametros.getFocusAreas().get(0).rect.left > 0);
		assertTrue(Shadows.shadowOf(vista.getmCamera()).hasRequestedAutoFocus());
		assertEquals(200, bloqueado().getInt("enfocadox"));
		// A fresh start must rebuild the focus areas from the saved point.
		assertNotNull(preview(arrancar()).getmAreas());
	}

	@Test
	public void pinchZoomsAndIsRestored() throws Exception {
		CameraPreview vista = preview(arrancar());
		Phone.zoom(vista.getmCamera());
		// The action code carries pointer index 1, the second finger. The spread then grows from
		// 100 to 200, which must move the camera zoom to step 1 and have it restored on a new
		// start.
		vista.dispatchTouchEvent(dosDedos(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		vista.dispatchTouchEvent(dosDedos(MotionEvent.ACTION_MOVE, 200));
		tocar(vista, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(1, vista.getmCamera().getParameters().getZoom());
		assertEquals(1, preview(arrancar()).getmZoom());
	}

	static MotionEvent dosDedos(int accion, float separacion) {
		MotionEvent.PointerProperties[] dedos = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] puntos = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Ids 0 and 1 keep the two fingers apart. Both lie on the same y, with the first at x =
		// 100 and the second separacion further right.
		dedos[1].id = 1;
		puntos[0].x = 100;
		puntos[1].x = 100 + separacion;
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), accion, 2, dedos, puntos, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void galleryAndSettingsButtonsOpenTheirScreens() {
		Principal principal = arrancar();
		// Each button starts its own screen, and getNextStartedActivity returns the started
		// intents in order.
		principal.irListado(null);
		assertEquals(Listado.class.getName(), Shadows.shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
		principal.irSettings(null);
		assertEquals(Settings.class.getName(), Shadows.shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
	}
}
