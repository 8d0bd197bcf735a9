/*
 * Robolectric tests of the disclaimer screen that Principal opens on its first start. Accepting
 * with the don't-show-again box checked must stop it from coming back. Unchecking the box first
 * must bring it back on the next start. The back key must not close it. Each test powers on the
 * simulated phone first and reaches the disclaimer through PrincipalTest.arrancar, as a user
 * would.
 */
package com.bratevio.airview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import com.bratevio.airview.device.Phone;
import com.bratevio.airview.util.BrateVioAndroidHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

	@Before
	public void encender() {
		Phone.encender();
	}

	/** Opens the Disclaimer that the first start of Principal starts. */
	static Disclaimer abrir() {
		// Takes the intent that Principal actually started, so the disclaimer receives the same
		// extras as in the app.
		Intent intent = Shadows.shadowOf(PrincipalTest.arrancar()).getNextStartedActivity();
		return Robolectric.buildActivity(Disclaimer.class, intent).setup().get();
	}

	@Test
	public void acceptedWithBoxCheckedIsNotShownAgain() {
		Disclaimer disclaimer = abrir();
		// The box starts checked, so accepting at once must finish the screen and keep the next
		// start of Principal from opening it.
		disclaimer.aceptar(null);
		assertTrue(disclaimer.isFinishing());
		assertNull(Shadows.shadowOf(PrincipalTest.arrancar()).getNextStartedActivity());
	}

	@Test
	public void acceptedWithBoxUncheckedIsShownAgain() {
		Disclaimer disclaimer = abrir();
		disclaimer.check(null);
		ImageView casilla = disclaimer.findViewById(R.id.checknotshow);
		assertEquals(R.drawable.uncheck, Shadows.shadowOf(casilla.getDrawable()).getCreatedFromResId());
		disclaimer.aceptar(null);
		// disclaimerAceptado reads the stored choice; accepting with the box unchecked must leave
		// it false.
		assertFalse(BrateVioAndroidHelper.disclaimerAceptado(disclaimer));
		assertEquals(Disclaimer.class.getName(), Shadows.shadowOf(PrincipalTest.arrancar()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void checkTogglesBackAndBackDoesNothing() {
		Disclaimer disclaimer = abrir();
		disclaimer.check(null);
		disclaimer.check(null);
		ImageView casilla = disclaimer.findViewById(R.id.checknotshow);
		assertEquals(R.drawable.check, Shadows.shadowOf(casilla.getDrawable()).getCreatedFromResId());
		// Back must be swallowed, so accepting is the only way out of this screen.
		disclaimer.onBackPressed();
		assertFalse(disclaimer.isFinishing());
	}
}
