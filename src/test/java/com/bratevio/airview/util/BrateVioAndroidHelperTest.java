/*
 * Tests which camcorder quality getAvailableCamProfile picks as profiles are removed: 480p, then
 * 720p, then QVGA, then LOW, and their time-lapse versions when true is passed. Also tests that
 * comprobar_orientacion gives 0 with no "bloqueado" preference and with one holding only a zoom
 * field.
 */
package com.bratevio.airview.util;

import static org.junit.Assert.assertEquals;

import android.media.CamcorderProfile;

import com.bratevio.airview.device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;

@RunWith(RobolectricTestRunner.class)
public class BrateVioAndroidHelperTest {

	static void perfil(int calidad) {
		// Registers a profile for camera 0 at the given quality; only that quality key matters to
		// these assertions.
		ShadowCamcorderProfile.addProfile(0, calidad, ShadowCamcorderProfile.createProfile(0, calidad, 2, 2, 1, 30, 1280, 720, 3, 1, 8000, 1));
	}

	@Test
	public void camProfileFallsBackFrom480pTo720pToQvgaToLow() {
		Phone.encender();
		// Phone.encender registered 480P and TIME_LAPSE_480P for camera 0, so both flags pick
		// 480p.
		assertEquals(CamcorderProfile.QUALITY_480P, BrateVioAndroidHelper.getAvailableCamProfile(false));
		assertEquals(CamcorderProfile.QUALITY_TIME_LAPSE_480P, BrateVioAndroidHelper.getAvailableCamProfile(true));
		// Clears every profile, Phone's included, so only those added next exist.
		ShadowCamcorderProfile.reset();
		perfil(CamcorderProfile.QUALITY_720P);
		perfil(CamcorderProfile.QUALITY_TIME_LAPSE_QVGA);
		assertEquals(CamcorderProfile.QUALITY_720P, BrateVioAndroidHelper.getAvailableCamProfile(false));
		// Only TIME_LAPSE_QVGA is registered for time lapse, so the search must go past the
		// missing time-lapse 720p.
		assertEquals(CamcorderProfile.QUALITY_TIME_LAPSE_QVGA, BrateVioAndroidHelper.getAvailableCamProfile(true));
		ShadowCamcorderProfile.reset();
		perfil(CamcorderProfile.QUALITY_QVGA);
		assertEquals(CamcorderProfile.QUALITY_QVGA, BrateVioAndroidHelper.getAvailableCamProfile(false));
		ShadowCamcorderProfile.reset();
		// With nothing registered, the LOW constants are still expected to come back.
		assertEquals(CamcorderProfile.QUALITY_LOW, BrateVioAndroidHelper.getAvailableCamProfile(false));
		assertEquals(CamcorderProfile.QUALITY_TIME_LAPSE_LOW, BrateVioAndroidHelper.getAvailableCamProfile(true));
	}

	@Test
	public void orientationIsZeroWithoutOrWithBadStoredState() {
		assertEquals(0, BrateVioAndroidHelper.comprobar_orientacion(RuntimeEnvironment.getApplication()));
		// A JSON value stored under "bloqueado" in the "airview" preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("airview", 0).edit().putString("bloqueado", "{\"zoom\":2}").commit();
		assertEquals(0, BrateVioAndroidHelper.comprobar_orientacion(RuntimeEnvironment.getApplication()));
	}
}
