package com.bratevio.airview.device;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone the app runs on under Robolectric: a back camera with 640x480 camcorder profiles (normal and
 * time lapse) and a zoom, a media player that plays any file for one second, and a screen that hands each TextureView
 * its surface once it is laid out, which Robolectric never does by itself.
 */
public class Phone {

	public static void encender() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		for (int calidad : new int[] { CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_TIME_LAPSE_480P }) {
			ShadowCamcorderProfile.addProfile(0, calidad, ShadowCamcorderProfile.createProfile(0, calidad,
					MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480,
					MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		}
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The lens of an opened camera: it zooms in 10 steps (Robolectric's camera has no zoom). */
	public static void zoom(Camera camera) {
		Camera.Parameters parametros = camera.getParameters();
		parametros.set("zoom-supported", "true");
		parametros.set("max-zoom", 10);
		parametros.set("zoom", 0);
		camera.setParameters(parametros);
	}

	/**
	 * Starts an activity as a user does: if it asks for permissions, the prompt covers it (it pauses), the user grants
	 * them all and it resumes; then the screen hands out the surfaces.
	 */
	public static <T extends Activity> T arrancar(Class<T> clase, Intent intent) {
		return controlador(clase, intent).get();
	}

	/** As arrancar, but hands back the controller, so that the activity can then be paused and resumed. */
	public static <T extends Activity> ActivityController<T> controlador(Class<T> clase, Intent intent) {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ActivityController<T> controlador = Robolectric.buildActivity(clase, intent).setup();
		ShadowActivity.PermissionsRequest peticion = Shadows.shadowOf(controlador.get()).getLastRequestedPermission();
		if (peticion != null) {
			controlador.pause();
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(peticion.requestedPermissions);
			int[] concedidos = new int[peticion.requestedPermissions.length];
			Arrays.fill(concedidos, PackageManager.PERMISSION_GRANTED);
			controlador.get().onRequestPermissionsResult(peticion.requestCode, peticion.requestedPermissions, concedidos);
			controlador.resume();
		}
		ShadowLooper.idleMainLooper();
		mostrar(controlador.get().getWindow().getDecorView());
		ShadowLooper.idleMainLooper();
		return controlador;
	}

	/**
	 * Gives every TextureView under vista that has a listener and no surface yet its surface, which it then keeps
	 * (isAvailable), and calls onSurfaceTextureAvailable, as the screen does once.
	 */
	public static void mostrar(View vista) {
		if (vista instanceof TextureView) {
			TextureView textura = (TextureView) vista;
			if (textura.getSurfaceTextureListener() != null && !textura.isAvailable()) {
				SurfaceTexture superficie = new SurfaceTexture(0);
				ReflectionHelpers.setField(textura, "mSurface", superficie);
				textura.getSurfaceTextureListener().onSurfaceTextureAvailable(superficie, textura.getWidth(), textura.getHeight());
			}
		} else if (vista instanceof ViewGroup) {
			ViewGroup grupo = (ViewGroup) vista;
			int hijos = grupo.getChildCount();
			for (int i = 0; i < hijos; i++) {
				mostrar(grupo.getChildAt(i));
			}
		}
	}
}
