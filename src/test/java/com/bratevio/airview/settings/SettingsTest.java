/*
 * Robolectric tests of the screens that Settings opens. Each screen is reached through its
 * Settings entry, so the intent that entry starts is checked too. Before each test the phone and
 * the local web service are brought up, and AsyncTasks run at once on the calling thread. Their
 * results, posted to the main looper, therefore appear once the looper is idled. Helpers read the
 * latest alert's text, the resource an image was made from and the alignment line's position, or
 * send a three-step swipe.
 */
package com.bratevio.airview.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevio.airview.R;
import com.bratevio.airview.device.Phone;
import com.bratevio.airview.device.ServiceExample;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void encender() throws Exception {
		Phone.encender();
		// Calling arrancar does nothing when the servers already run. Tests that call parar leave
		// them down only until the next test's setup.
		ServiceExample.arrancar();
		// Background work of AsyncTasks runs synchronously on the calling thread, so sends and
		// downloads have finished when the test goes on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Opens the screen that an entry of Settings starts. */
	static <T extends Activity> T abrir(Class<T> clase) {
		Settings ajustes = Robolectric.buildActivity(Settings.class).setup().get();
		// The open methods are called with a null view argument; only the intent they start is
		// used.
		if (clase == Tutorial.class) ajustes.openTutorial(null);
		if (clase == CameraAlignment.class) ajustes.openCameraAlignment(null);
		if (clase == Support.class) ajustes.openSupport(null);
		if (clase == About.class) ajustes.openAbout(null);
		Intent intent = Shadows.shadowOf(ajustes).getNextStartedActivity();
		// Fails if the entry starts a different activity from the one asked for.
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		T actividad = Robolectric.buildActivity(clase, intent).setup().get();
		// Runs work posted during setup, such as dialogs or async results, before the test reads
		// the screen.
		ShadowLooper.idleMainLooper();
		return actividad;
	}

	static String mensaje() {
		// Only the most recent dialog is read, so each check must follow the action that shows its
		// dialog.
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static int guia(ImageView imagen) {
		// The resource id the drawable was built from tells which guide page is shown.
		return Shadows.shadowOf(imagen.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Only x changes, with y fixed at 50 and events 10 ms apart. 300 to 100 moves left and pages
	 * forward; 100 to 300 pages back.
	 */
	static void deslizar(View vista, float desde, float hasta) {
		long t = SystemClock.uptimeMillis();
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, desde, 50, 0));
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (desde + hasta) / 2, 50, 0));
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, hasta, 50, 0));
	}

	@Test
	public void tutorialSwipesForwardAndBackStoppingAtEnds() {
		ImageView imagen = abrir(Tutorial.class).findViewById(R.id.imageTutorial);
		assertEquals(R.drawable.guide_1, guia(imagen));
		deslizar(imagen, 300, 100);
		assertEquals(R.drawable.guide_2, guia(imagen));
		// Ten more forward swipes from guide_2 would pass guide_10, so staying on guide_10 shows
		// paging stops at the last page. The backward loop does the same for the first.
		for (int i = 0; i < 10; i++) deslizar(imagen, 300, 100);
		assertEquals(R.drawable.guide_10, guia(imagen));
		deslizar(imagen, 100, 300);
		assertEquals(R.drawable.guide_9, guia(imagen));
		for (int i = 0; i < 10; i++) deslizar(imagen, 100, 300);
		assertEquals(R.drawable.guide_1, guia(imagen));
	}

	static CameraAlignment alinear(String modelo) {
		ShadowBuild.setModel(modelo);
		return abrir(CameraAlignment.class);
	}

	/** The line's centre, or -1 when it is centred on the screen. */
	static int linea(CameraAlignment alineacion) {
		// Half of 10 dp in pixels is taken as half the line's height. If the top margin equals
		// half the screen height minus that, the line is centred and -1 is returned. For example,
		// with half 5 on a 640 px screen, margin 315 gives -1 and margin 245 gives 250.
		int mitad = alineacion.convertDiptoPix(10) / 2;
		int arriba = ((LinearLayout.LayoutParams) alineacion.findViewById(R.id.greenline).getLayoutParams()).topMargin;
		return arriba == alineacion.getWindowManager().getDefaultDisplay().getHeight() / 2 - mitad ? -1 : arriba + mitad;
	}

	@Test
	public void alignmentUsesServerCopyAndStoresIt() throws Exception {
		CameraAlignment alineacion = alinear("Phone B2");
		// The server list puts Phone B2 at 320, while the bundled copy puts it at 300, so the
		// server copy is the one used.
		assertEquals(320, linea(alineacion));
		// getDevices must hold exactly the text the server sent.
		assertEquals(new String(Files.readAllBytes(new java.io.File("stubs/devices.json").toPath()), "UTF-8"), alineacion.getDevices());
	}

	@Test
	public void alignmentMatchesModelOrTrimmedCodeIgnoringCase() {
		// A lowercase full model and a code embedded in other characters are both expected to
		// resolve to the same entry. td4 is expected to leave the line centred.
		assertEquals(250, linea(alinear("phone c3 pro")));
		assertEquals(250, linea(alinear("xx-pc3-x")));
		assertEquals(-1, linea(alinear("td4")));
	}

	@Test
	public void alignmentFallsBackToStoredThenBundledCopy() {
		alinear("Phone C3");
		// With the server down, the copy stored by the previous call still gives 250 for Phone C3.
		ServiceExample.parar();
		assertEquals(250, linea(alinear("Phone C3")));
		// Removing the "devices" preference leaves only the bundled copy.
		alinear("Phone C3").getSharedPreferences("airview", 0).edit().remove("devices").commit();
		assertEquals(300, linea(alinear("Phone B2")));
		assertEquals(-1, linea(alinear("PA1-L")));
	}

	@Test
	public void unknownModelAsksToCentreAndNoSaysHelpIsNotAvailable() {
		CameraAlignment alineacion = alinear("Unknown 9");
		assertEquals(alineacion.getString(R.string.dispositivofueralista), mensaje());
		// The negative button is expected to replace the question with the help-not-available
		// message.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(alineacion.getString(R.string.ayudanodisponible), mensaje());
		alineacion = alinear("Unknown 9");
		// On a fresh screen, the positive button is expected to leave the line centred.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(-1, linea(alineacion));
	}

	static void rellenar(Support soporte, String nombre, String email, String comentario) {
		((EditText) soporte.findViewById(R.id.editName)).setText(nombre);
		((EditText) soporte.findViewById(R.id.editEmail)).setText(email);
		((EditText) soporte.findViewById(R.id.editComment)).setText(comentario);
		// Sending goes through the send_email menu item. Idling lets the async result and its
		// dialog appear.
		soporte.onOptionsItemSelected(new RoboMenuItem(R.id.send_email));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void supportSendsMessageAndClosesOnOk() throws Exception {
		Support soporte = abrir(Support.class);
		rellenar(soporte, "Ana", "ana@mail.example", "Hello & bye");
		assertTrue(soporte.isFinishing());
		String guardados = new String(Files.readAllBytes(ServiceExample.MENSAJES.toPath()), "UTF-8");
		// The file is appended to across tests, hence endsWith. The & in the comment must survive
		// encoding into the query and decoding by the service.
		assertTrue(guardados.endsWith("Subject: Request info\nName: Ana\r\nEmail: ana@mail.example\r\n\r\nHello & bye\n\n"));
	}

	@Test
	public void supportReportsFirstEmptyFieldInOrder() {
		Support soporte = abrir(Support.class);
		rellenar(soporte, "", "", "");
		// Name is checked before email, and email before comment. Each call leaves empty only the
		// field under test and the ones after it.
		assertEquals(soporte.getString(R.string.faltanombre), mensaje());
		rellenar(soporte, "Ana", "", "x");
		assertEquals(soporte.getString(R.string.faltaemail), mensaje());
		rellenar(soporte, "Ana", "a@b", "");
		assertEquals(soporte.getString(R.string.faltacomment), mensaje());
		assertFalse(soporte.isFinishing());
	}

	@Test
	public void supportFailedSendShowsErrorAndKeepsForm() {
		// The server is stopped before the screen opens, so sending fails, the error dialog shows
		// and the form stays open.
		ServiceExample.parar();
		Support soporte = abrir(Support.class);
		rellenar(soporte, "Ana", "a@b", "x");
		assertEquals(soporte.getString(R.string.erroremail), mensaje());
		assertFalse(soporte.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndLinksOpenWebView() {
		About about = abrir(About.class);
		// The version text must end with CRLF followed by 1.0.
		assertTrue(((TextView) about.findViewById(R.id.appversion)).getText().toString().endsWith("\r\n1.0"));
		about.openMobileMed(null);
		Intent intent = Shadows.shadowOf(about).getNextStartedActivity();
		WebViewAirview web = Robolectric.buildActivity(WebViewAirview.class, intent).setup().get();
		assertEquals("www.vendor.example", web.getActionBar().getTitle());
		assertEquals("http://www.vendor.example", Shadows.shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		about.openAirtraq(null);
		assertEquals("http://www.product.example", Shadows.shadowOf(about).getNextStartedActivity().getStringExtra("url"));
	}
}
