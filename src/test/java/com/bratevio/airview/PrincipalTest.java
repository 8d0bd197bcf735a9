package com.bratevio.airview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;

import com.bratevio.airview.device.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

	static final String[] PERMISOS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Before
	public void encender() {
		Phone.encender();
	}

	/** Starts Principal as a user does: it asks for the permissions, they are granted, the screen shows the preview. */
	static Principal arrancar() {
		ActivityController<Principal> controlador = Robolectric.buildActivity(Principal.class).setup();
		controlador.pause();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISOS);
		controlador.get().onRequestPermissionsResult(100, PERMISOS, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		controlador.resume();
		ShadowLooper.idleMainLooper();
		Phone.mostrar(controlador.get().getWindow().getDecorView());
		ShadowLooper.idleMainLooper();
		return controlador.get();
	}

	@Test
	public void firstStartShowsPreviewAndDisclaimer() {
		Principal principal = arrancar();
		FrameLayout preview = principal.findViewById(R.id.camera_preview);
		assertTrue(preview.getChildAt(0) instanceof CameraPreview);
		assertTrue(Shadows.shadowOf(((CameraPreview) preview.getChildAt(0)).getmCamera()).isPreviewing());
		Intent siguiente = Shadows.shadowOf(principal).getNextStartedActivity();
		assertEquals(Disclaimer.class.getName(), siguiente.getComponent().getClassName());
	}
}
