package com.bratevio.airview.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bratevio.airview.R;
import com.bratevio.airview.util.BrateVioAndroidHelper;

/**
 * Esta clase modeliza la vista del tutorial.
 */
public class Tutorial extends Activity {

	/**
	 * Fling thresholds: distance in pixels, speed in pixels per second. Both are small, so almost
	 * any horizontal fling changes the image.
	 */
	private static final int SWIPE_MIN_DISTANCE = 10;
	private static final int SWIPE_THRESHOLD_VELOCITY = 10;

	private int currentimageindex = 0;
	private ImageView slidingimage;

	// Las diferentes imágenes del tutorial
	private int[] IMAGE_IDS = { R.drawable.guide_1, R.drawable.guide_2,
			R.drawable.guide_3, R.drawable.guide_4, R.drawable.guide_5,
			R.drawable.guide_6, R.drawable.guide_7, R.drawable.guide_8,
			R.drawable.guide_9, R.drawable.guide_10 };

	/**
	 * Este método se ejecuta al construir la vista del tutorial.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Se forza la orientación de la interfaz según comprobar_orientacion
		// (siempre horizontal, normal o invertida).
		if (BrateVioAndroidHelper.comprobar_orientacion(this) == 0) {
			// comprobar_orientacion also returns 0 when no orientation is stored, so reverse
			// landscape is the default.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Se ajusta el brillo de pantalla
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = 0.9f;
		getWindow().setAttributes(lp);

		// Modificaciones sobre la barra de acción:
		ActionBar ab = getActionBar();
		// Se adapta el título de esta a la interfaz.
		ab.setTitle(getString(R.string.starttutorial).toUpperCase());
		// Se establece el botón home como funcional.
		ab.setDisplayHomeAsUpEnabled(true);
		// Se deshabilita la muestra del logo de la aplicación en la barra de
		// acción.
		ab.setDisplayShowHomeEnabled(false);
		// Mostrar el título en la barra de acción
		ab.setDisplayShowTitleEnabled(true);
		// Se deshabilita el uso del logo en la barra de acción.
		ab.setDisplayUseLogoEnabled(false);

		// Se centra el título en la Action Bar
		BrateVioAndroidHelper.centerActionBarTitle(this);

		setContentView(R.layout.tutorial);
		// This detector only receives the events passed on by the touch listener below.
		final GestureDetector gdt = new GestureDetector(new GestureListener());
		slidingimage = (ImageView) findViewById(R.id.imageTutorial);
		slidingimage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gdt.onTouchEvent(event);
				// Returning true consumes ACTION_DOWN. Without it the view would get no later
				// events, and onFling would never fire.
				return true;
			}
		});
		// The index stays within 0..IMAGE_IDS.length-1 through the bounds checks in
		// animateandSlideShow, so the modulo never changes it.
		slidingimage.setImageResource(IMAGE_IDS[currentimageindex
				% IMAGE_IDS.length]);

	}

	/**
	 * Establece la animación deseada según izquierda o derecha.
	 */
	private void animateandSlideShow(boolean left) {
		slidingimage = (ImageView) findViewById(R.id.imageTutorial);
		Animation rotateimage;
		if (!left) {
			// Stops at the last image instead of wrapping around. The same holds at index 0 going
			// back.
			if (currentimageindex == IMAGE_IDS.length-1) {
				return;
			}
			currentimageindex++;
			rotateimage = AnimationUtils.loadAnimation(this, R.anim.right_left);
		} else {
			if (currentimageindex == 0) {
				return;
			}
			currentimageindex--;
			rotateimage = AnimationUtils.loadAnimation(this, R.anim.left_right);
		}

		// The index is updated before setImageResource, so the animation plays on the image just
		// selected.
		slidingimage.startAnimation(rotateimage);
		slidingimage.setImageResource(IMAGE_IDS[currentimageindex
				% IMAGE_IDS.length]);
	}

	/**
	 * Cierra la actividad al pulsar cualquier opción de la barra de acción.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home-as-up button, closes the tutorial.
		finish();
		return true;
	}

	/**
	 * Clase interna que permite ejecutar la animación
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A finger moving right to left (start X greater than end X) advances to the next
			// image. The vertical movement is ignored.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				Log.d("Right to left", "Right to left");
				animateandSlideShow(false);
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				Log.d("Left to right", "Left to right");
				animateandSlideShow(true);

			}
			// The touch listener ignores this return value and always consumes the event.
			return false;
		}
	}
}
