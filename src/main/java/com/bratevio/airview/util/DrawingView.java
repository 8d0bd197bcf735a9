package com.bratevio.airview.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

/**
 * Esta clase modeliza la vista para dibujar un rectángulo sobre el área
 * indicada.
 */
public class DrawingView extends View {

	private Paint paint = new Paint();
	private boolean haveTouch = false;
	private Rect touchArea;

	/**
	 * Example: 2 dp on a screen with density 1.5 gives 3 px.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				metrics);
	}

	/**
	 * Constructor de la clase DrawingView 
	 * 
	 * @param context
	 *            Contexto desde el que se hace la llamada. El contexto no puede
	 *            ser null.
	 */
	public DrawingView(Context context) {
		super(context);
		// This is the same default color that setHaveTouch restores.
		paint.setColor(0xEED7D7D7);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke keeps the same physical width on every density, for example 4 px at density
		// 2.0.
		paint.setStrokeWidth(dipToPixels(context, 2));
		haveTouch = false;
	}

	/**
	 * Establece el color del rectángulo: verde si es válido, rojo si no.
	 * 
	 * @param valido
	 *            Variable que especifica si el rectángulo es válido o no.
	 */
	public void setColor(boolean valido) {
		if (valido) {
			paint.setColor(0xFF00FF00);
		} else {
			paint.setColor(0xFFFF0000);
		}
		// Only this method forces a redraw. setHaveTouch does not, so its changes appear on the
		// next invalidate.
		invalidate();
	}

	/**
	 * Establece si se debe dibujar el rectángulo y el área que ocupa.
	 * 
	 * @param have
	 *            true si se debe dibujar el rectángulo.
	 * @param rect
	 *            el área a resaltar.
	 */
	public void setHaveTouch(boolean have, Rect rect) {
		// Resets the color to the default. Call setColor after this method, or the valid/invalid
		// color is lost.
		paint.setColor(0xEED7D7D7);
		haveTouch = have;
		touchArea = rect;
		Log.d("ondraw", "DrawingView setHaveTouch");
	}

	/**
	 * Se encarga de dibujar el rectángulo sobre el área indicada.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		Log.d("ondraw", "DrawingView ondraw antes");
		if (haveTouch) {
			Log.d("ondraw", "ondraw " + touchArea);
			// When haveTouch is true, touchArea must be non-null. Its coordinates are in this
			// view's own pixels.
			canvas.drawRect(touchArea.left, touchArea.top, touchArea.right,
					touchArea.bottom, paint);
		}
	}

}
