package com.bratevio.airview.device;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app as a user does, on the phone stand-in: the launcher activity from the manifest, the permissions
 * granted at the prompt, with the web service stand-in up, then prints what the main screen shows.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result resultado = JUnitCore.runClasses(Start.class);
		resultado.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(resultado.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void arrancar() throws Exception {
		Phone.encender();
		ServiceExample.arrancar();
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String nombre = app.getPackageManager().resolveActivity(lanzador, 0).activityInfo.name;
		Activity actividad = Phone.arrancar(Class.forName(nombre).asSubclass(Activity.class), lanzador);
		System.out.println("Application: " + app.getClass().getName());
		System.out.println("Screen: " + actividad.getClass().getName());
		imprimir(actividad.findViewById(android.R.id.content), "  ");
		Intent siguiente = Shadows.shadowOf(actividad).getNextStartedActivity();
		System.out.println("Started on top: " + (siguiente == null ? "nothing" : siguiente.getComponent().getClassName()));
	}

	private static void imprimir(View vista, String sangria) {
		String id = vista.getId() == View.NO_ID ? "" : " #" + vista.getResources().getResourceEntryName(vista.getId());
		String estado = vista.getVisibility() == View.VISIBLE ? "" : vista.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
		String imagen = vista instanceof ImageView && ((ImageView) vista).getDrawable() != null
				? " showing " + vista.getResources().getResourceEntryName(Shadows.shadowOf(((ImageView) vista).getDrawable()).getCreatedFromResId()) : "";
		System.out.println(sangria + vista.getClass().getSimpleName() + id + estado + imagen
				+ " " + vista.getWidth() + "x" + vista.getHeight());
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				imprimir(((ViewGroup) vista).getChildAt(i), sangria + "  ");
			}
		}
	}
}
