/*
 * Shows a live camera preview in a TextureView, mirrored horizontally and sized to the full screen
 * height at the aspect ratio of the chosen preview size. When movement mode is on, dragging one
 * finger moves the view by changing its margins, and a tap focuses and meters at that point; a
 * two-finger pinch changes zoom in either mode. The margins, zoom, last focus point, orientation
 * and lock flag are stored together as one JSON string under the preference key "bloqueado", which
 * the constructor reads back. The surface setup uses mPreviewSize and mPreviewScreen, which are
 * set as a side effect of onMeasure, so measuring has to happen before the texture becomes
 * available.
 */
package com.bratevio.airview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bratevio.airview.util.DrawingView;
import com.bratevio.airview.util.BrateVioAndroidHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener, Camera.AutoFocusCallback {
	private Camera mCamera;

	private Camera.Size mPreviewSize;

	private Activity mContext;

	/**
	 * On-screen preview size: y is the display height and x is that height scaled by the preview
	 * size's width/height ratio.
	 */
	Point mPreviewScreen;

	DrawingView drawingView;

	final String TAG = "CameraPreview";

	/**
	 * Only read and written through isRecording and setRecording.
	 */
	private boolean recording = false;

	/**
	 * When true, onTouchEvent ignores every touch, so drag, tap-focus and zoom are all disabled.
	 */
	private boolean mLocked;

	/**
	 * Movement mode: selects FOCUS_MODE_AUTO instead of continuous focus and turns on dragging and
	 * tap-to-focus.
	 */
	private boolean mMovimiento = false;

	/**
	 * Raw screen position of the last ACTION_DOWN; drag offsets are measured from it.
	 */
	private float startX;
	private float startY;

	/**
	 * Last raw position that was accepted as a drag step, used to filter out too small or too
	 * large jumps.
	 */
	private float previousX;
	private float previousY;

	/**
	 * Total drag offset of the current gesture, added into the margins on ACTION_UP.
	 */
	private int movedX;
	private int movedY;

	/**
	 * Committed view offset, kept in storage and applied as left/top margins with the negated
	 * value as right/bottom.
	 */
	private int marginX;
	private int marginY;

	/**
	 * Last tap-focus point in view coordinates before orientation flipping; stored as floats, but
	 * the constructor reads them back with getInt, so they come back as whole pixels.
	 */
	private float enfocadox = 0;
	private float enfocadoy = 0;

	/**
	 * Outcome of the last autofocus callback; setBloqueado only forces fixed focus when this is
	 * false.
	 */
	private boolean autofocusSuccess = false;
	/**
	 * Set once the current gesture has dragged or pinched, so lifting the finger does not also
	 * start tap-to-focus.
	 */
	boolean movido = false;

	/**
	 * True while focus is being restored from the saved point at startup; it stops the focus
	 * rectangle from being drawn.
	 */
	boolean primerenfoque = false;

	/**
	 * A value of 1 rotates the view and camera display by 180 degrees; any other value means no
	 * rotation.
	 */
	int screenorientation = 0;

	private Matrix camera_to_preview_matrix = new Matrix();
	private Matrix preview_to_camera_matrix = new Matrix();
	private CameraCharacteristics characteristics = null;

	/**
	 * Last focus area in camera coordinates; if it is set when the surface is created again, it is
	 * used instead of the saved point.
	 */
	private ArrayList<Camera.Area> mAreas = null;

	/**
	 * Loads saved state; if nothing is stored or any key is missing, getInt throws and every value
	 * falls back to zero.
	 */
	public CameraPreview(Activity context, Camera camera, boolean movimiento) {
		super(context);
		mCamera = camera;
		mMovimiento = movimiento;
		mContext = context;
		drawingView = new DrawingView(context);
		mLocked = false;

		JSONObject settings = getBloqueado();

		if (settings == null) {
			marginX = 0;
			marginY = 0;
			mZoom = 0;
			enfocadox = 0;
			enfocadoy = 0;
			screenorientation = 0;
		} else {
			Log.d("focusmode", "camerapreview " + settings.toString());
			try {
				marginX = settings.getInt("marginX");
				marginY = settings.getInt("marginY");
				mZoom = settings.getInt("zoom");
				enfocadox = settings.getInt("enfocadox");
				enfocadoy = settings.getInt("enfocadoy");
				screenorientation = settings.getInt("screenorientation");
			} catch (JSONException e) {
				e.printStackTrace();
				marginX = 0;
				marginY = 0;
				mZoom = 0;
				enfocadox = 0;
				enfocadoy = 0;
				screenorientation = 0;
			}
		}

		// Without this listener the camera is never attached to the texture, because all setup
		// happens in onSurfaceTextureAvailable.
		setSurfaceTextureListener(this);

	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		try {

			// Stops any running preview before parameters change; a failure here is ignored
			// because a preview may not be running yet.
			try {
				mCamera.stopPreview();
			} catch (Exception ignore) {
			}

			Camera.Parameters parameters = mCamera.getParameters();

			if (mMovimiento) {
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
				Log.d("focusmode", "camerapreview FOCUS_MODE_AUTO");

			} else {
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
			}

			// mPreviewSize must already be chosen by onMeasure at this point.
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

			FrameLayout preview = (FrameLayout) mContext.findViewById(R.id.camera_preview);

			setLayoutParams(new FrameLayout.LayoutParams(mPreviewScreen.x, mPreviewScreen.y));

			// Left padding centres the preview in its container: a 1920 px wide container with a
			// 1440 px preview gets 240 px.
			preview.setPadding((preview.getWidth() - mPreviewScreen.x) / 2, 0, 0, 0);
			// The focus-rectangle overlay is added to the same container so that it draws over the
			// preview.
			preview.addView(drawingView);

			if (parameters.isZoomSupported()) {
				parameters.setZoom(mZoom);
			}

			if (parameters.isAutoExposureLockSupported()) {
				parameters.setAutoExposureLock(false);
			}
			if (parameters.isAutoWhiteBalanceLockSupported()) {
				parameters.setAutoWhiteBalanceLock(false);
			}

			mCamera.setParameters(parameters);

			Matrix matrix = new Matrix();

			// Scale -1 followed by a translate of the preview width mirrors the image: with a
			// width of 1440, x=100 is drawn at 1340.
			matrix.setScale(-1, 1);

			if (screenorientation == 1) {
				this.setRotation(180f);
				mCamera.setDisplayOrientation(180);
			} else {
				this.setRotation(0f);
				mCamera.setDisplayOrientation(0);
			}

			matrix.postTranslate(mPreviewScreen.x, 0);
			setTransform(matrix);

			mCamera.setPreviewTexture(surface);
			mCamera.startPreview();
			// Starts one focus pass at once; onAutoFocus then switches to fixed focus to hold its
			// result.
			mCamera.autoFocus(this);

			ViewGroup.MarginLayoutParams layoutparams = (ViewGroup.MarginLayoutParams) getLayoutParams();
			// Right and bottom margins are the negated left and top, so the view shifts by the
			// offset without shrinking.
			layoutparams.setMargins(marginX, marginY, -marginX, -marginY);
			this.setLayoutParams(layoutparams);

			// Focus is restored by reusing the in-memory area first, otherwise the saved point,
			// which only counts when both coordinates are non-zero.
			if (mMovimiento) {
				if (mAreas != null) {
					Log.d("mAreas no null", "mAreas no null " + mAreas);
					mCamera.cancelAutoFocus();
					setFocusAndMeteringArea(mAreas);

				} else {

					if (enfocadox != 0 && enfocadoy != 0) {
						primerenfoque = true;
						enfocarPunto(enfocadox, enfocadoy);
					} else {
						primerenfoque = false;
					}

				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returning true lets the view release the texture; the camera itself is not stopped or
	 * released here.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("onMeasure", "onMeasure " + widthMeasureSpec + "," + heightMeasureSpec);
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		mPreviewSize = getOptimalPreviewSize(width, height);

	}

	/**
	 * The w and h arguments do not affect the choice. When getSupportedVideoSizes returns null,
	 * any preview size is accepted, and because only strictly larger areas replace the current
	 * pick, the first of two equal-sized candidates wins.
	 */
	private Camera.Size getOptimalPreviewSize(int w, int h) {

		Camera.Size result = null;

		List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
		List<Camera.Size> videoSizes = mCamera.getParameters().getSupportedVideoSizes();

		CamcorderProfile camcorderProfile = CamcorderProfile.get(BrateVioAndroidHelper.getAvailableCamProfile(false));

		// Prefer the size matching the camcorder profile, otherwise the largest one also usable for video
		for (Camera.Size size : sizes) {
			if (size.width == camcorderProfile.videoFrameWidth && size.height == camcorderProfile.videoFrameHeight) {
				result = size;
				break;
			} else {
				if (result == null) {
					if (videoSizes == null || videoSizes.contains(size)) {
						result = size;
					}
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea) {
						if (videoSizes == null || videoSizes.contains(size)) {
							result = size;
						}
					}
				}
			}
		}

		Display display = mContext.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenHeight = size.y;

		// Example: a 1280x720 size on a 1080 px tall screen gives 1080*1280/720 = 1920 px wide.
		int auxwidth = screenHeight * result.width / result.height;

		mPreviewScreen = new Point();
		mPreviewScreen.y = screenHeight;
		mPreviewScreen.x = auxwidth;

		Log.d("mPreviewScreen", "mPreviewScreen " + mPreviewScreen.x + "," + mPreviewScreen.y);

		return result;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean isRecording) {
		this.recording = isRecording;
	}

	/**
	 * Distance between the first two pointers at the previous pinch step.
	 */
	private float mDist;

	/**
	 * Camera zoom index; it is stored and reapplied when the surface becomes available.
	 */
	private int mZoom;

	public int getmZoom() {
		return mZoom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mLocked) {
			Camera.Parameters params = mCamera.getParameters();

			int action = event.getActionMasked();

			if (event.getPointerCount() > 1) {
				if (action == MotionEvent.ACTION_POINTER_DOWN) {
					mDist = getFingerSpacing(event);
				} else if (action == MotionEvent.ACTION_MOVE && params.isZoomSupported()) {
					mCamera.cancelAutoFocus();
					handleZoom(event, params);
				}
				// Any multi-touch gesture counts as movement, so lifting the finger after a pinch
				// never triggers tap-to-focus.
				movido = true;

			} else {
				if (action == MotionEvent.ACTION_DOWN) {
					try {
						startX = event.getRawX();
						startY = event.getRawY();
						previousX = startX;
						previousY = startY;
						movedX = 0;
						movedY = 0;
						movido = false;
					} catch (Exception ignore) {

					}

				} else if (action == MotionEvent.ACTION_MOVE) {
					if (mMovimiento) {
						float diferenciaX = (event.getRawX() - previousX);
						float diferenciaY = (event.getRawY() - previousY);
						// A step is accepted only when both axes moved more than 5 and less than
						// 200 px since the last accepted point; for example dx=10, dy=3 is ignored
						// because dy is too small.
						if (Math.abs((int) diferenciaX) < 200 && Math.abs((int) diferenciaY) < 200 && Math.abs((int) diferenciaX) > 5 && Math.abs((int) diferenciaY) > 5) {
							// The offset is measured from the gesture start, not the last step, so
							// the margin is always the committed margin plus the total drag.
							movedX = (int) (event.getRawX() - startX);
							movedY = (int) (event.getRawY() - startY);
							int aux_x = marginX + movedX;
							int aux_y = marginY + movedY;
							ViewGroup.MarginLayoutParams layoutparams = (ViewGroup.MarginLayoutParams) getLayoutParams();
							layoutparams.setMargins(aux_x, aux_y, -aux_x, -aux_y);
							this.setLayoutParams(layoutparams);
							previousX = event.getRawX();
							previousY = event.getRawY();

							movido = true;

						}
					}

				} else if (action == MotionEvent.ACTION_UP) {
					Log.d("ACTION_UP", "ACTION_UP movido " + movido);
					if (mMovimiento) {
						// Commits the drag; movedX and movedY are only reset on the next
						// ACTION_DOWN.
						marginX += movedX;
						marginY += movedY;
						if (!movido) {
							primerenfoque = false;
							// Uses view-local coordinates, while dragging uses raw screen
							// coordinates.
							enfocarPunto(event.getX(), event.getY());
						}

					}
					// Stores state on every finger lift, even when movement mode is off.
					guardarShared();
				}
			}
		}
		return true;

	}

	/**
	 * Square of 2000*coefficient px around the point, kept inside the view: coefficient 0.1 at
	 * x=50 gives left = clamp(-50, 0, width-200) = 0.
	 */
	private Rect calculateTapArea(float x, float y, float coefficient) {
		int areaSize = Float.valueOf(2000 * coefficient).intValue();
		int left = clamp((int) x - areaSize / 2, 0, getWidth() - areaSize);
		int top = clamp((int) y - areaSize / 2, 0, getHeight() - areaSize);
		RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
		return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
	}

	/**
	 * Maps view coordinates linearly to -1000..1000, so the view centre gives left=0, top=0; the
	 * 100-unit square is not clamped to the range.
	 */
	private Rect calculateFocusArea(float x, float y) {

		int left = Float.valueOf(((x / getWidth()) * 2000) - 1000).intValue();
		int top = Float.valueOf(((y / getHeight()) * 2000) - 1000).intValue();
		int areaSize = 100;
		return new Rect(left, top, left + areaSize, top + areaSize);
	}

	/**
	 * Max is tested first, so when max is below min, any x above max returns max.
	 */
	private int clamp(int x, int min, int max) {
		if (x > max)
			return max;
		if (x < min)
			return min;

		return x;
	}

	/**
	 * Each move event changes zoom by one step at most, whatever the size of the distance change,
	 * and keeps it within 0..maxZoom.
	 */
	private void handleZoom(MotionEvent event, Camera.Parameters params) {
		int maxZoom = params.getMaxZoom();
		mZoom = params.getZoom();
		float newDist = getFingerSpacing(event);

		if (newDist > mDist) {
			// zoom in
			if (mZoom < maxZoom)
				mZoom++;
		} else if (newDist < mDist) {
			// zoom out
			if (mZoom > 0)
				mZoom--;
		}

		mDist = newDist;
		params.setZoom(mZoom);
		mCamera.setParameters(params);

	}

	/**
	 * Uses pointers 0 and 1 only; callers check that more than one pointer is down.
	 */
	private float getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public Camera.Size getmPreviewSize() {
		return mPreviewSize;
	}

	public void setmPreviewSize(Camera.Size mPreviewSize) {
		this.mPreviewSize = mPreviewSize;
	}

	/**
	 * Writes all seven values as one JSON object under "bloqueado"; commit writes synchronously,
	 * so the constructor sees it on the next creation.
	 */
	public void guardarShared() {
		SharedPreferences settings = mContext.getSharedPreferences("airview", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		JSONObject obj = new JSONObject();
		try {
			obj.put("bloqueado", mLocked);
			obj.put("zoom", mZoom);
			obj.put("marginX", marginX);
			obj.put("marginY", marginY);
			obj.put("enfocadox", enfocadox);
			obj.put("enfocadoy", enfocadoy);
			obj.put("screenorientation", screenorientation);
		} catch (JSONException ignore) {

		}
		editor.putString("bloqueado", obj.toString());
		editor.commit();
	}

	/**
	 * Unlocking only saves state; locking after a failed autofocus also switches to fixed focus
	 * when supported. Always returns true.
	 */
	public boolean setBloqueado(boolean bloqueado) {
		SharedPreferences settings = mContext.getSharedPreferences("airview", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (!bloqueado) {
			mLocked = false;
			JSONObject obj = new JSONObject();
			try {
				obj.put("bloqueado", mLocked);
				obj.put("zoom", mZoom);
				obj.put("marginX", marginX);
				obj.put("marginY", marginY);
				obj.put("enfocadox", enfocadox);
				obj.put("enfocadoy", enfocadoy);
				obj.put("screenorientation", screenorientation);
			} catch (JSONException ignore) {

			}
			editor.putString("bloqueado", obj.toString());
			editor.commit();
		} else {
			if (!autofocusSuccess) {
				Camera.Parameters parameters = mCamera.getParameters();

				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				}

				if (parameters.isAutoExposureLockSupported()) {
					parameters.setAutoExposureLock(false);
				}
				if (parameters.isAutoWhiteBalanceLockSupported()) {
					parameters.setAutoWhiteBalanceLock(false);
				}

				mCamera.setParameters(parameters);
			}

			mLocked = true;
			JSONObject obj = new JSONObject();
			try {
				obj.put("bloqueado", mLocked);
				obj.put("zoom", mZoom);
				obj.put("marginX", marginX);
				obj.put("marginY", marginY);
				obj.put("enfocadox", enfocadox);
				obj.put("enfocadoy", enfocadoy);
				obj.put("screenorientation", screenorientation);
			} catch (JSONException ignore) {

			}
			editor.putString("bloqueado", obj.toString());
			editor.commit();
		}

		return true;
	}

	/**
	 * Returns null when nothing is stored or the stored text is not valid JSON.
	 */
	public JSONObject getBloqueado() {
		JSONObject obj = null;
		try {

			SharedPreferences settings = mContext.getSharedPreferences("airview", Context.MODE_PRIVATE);
			String json = settings.getString("bloqueado", null);
			if (json != null) {
				obj = new JSONObject(json);
			}
		} catch (JSONException ignore) {
		}

		return obj;
	}

	@Override
	public void onAutoFocus(boolean b, Camera camera) {
		Log.d("onAutoFocus", "enfocarPunto onAutoFocus " + b);
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
		}

		if (parameters.isAutoExposureLockSupported()) {
			parameters.setAutoExposureLock(false);
		}
		if (parameters.isAutoWhiteBalanceLockSupported()) {
			parameters.setAutoWhiteBalanceLock(false);
		}

		drawingView.invalidate();

		camera.setParameters(parameters);
		guardarShared();
		primerenfoque = false;
		autofocusSuccess = b;

		drawingView.setColor(b);

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				drawingView.setHaveTouch(false, new Rect(0, 0, 0, 0));
				drawingView.invalidate();
			}
		}, 500);

	}

	/**
	 * Example with a 1440x1080 preview and orientation 1: a tap at (400,300) is flipped to
	 * (1040,780), and un-mirroring x gives (400,780) for mapping to camera space.
	 */
	public void enfocarPunto(float enfocadox, float enfocadoy) {
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		if (parameters.isAutoExposureLockSupported()) {
			parameters.setAutoExposureLock(false);
		}
		if (parameters.isAutoWhiteBalanceLockSupported()) {
			parameters.setAutoWhiteBalanceLock(false);
		}
		mCamera.setParameters(parameters);
		this.enfocadox = enfocadox;
		this.enfocadoy = enfocadoy;
		float x = enfocadox;
		float y = enfocadoy;

		if (screenorientation == 1) {
			x = mPreviewScreen.x - x;
			y = mPreviewScreen.y - y;
		}

		mCamera.cancelAutoFocus();

		// The preview is mirrored, so x is mirrored back before the point is mapped to camera space.
		ArrayList<Camera.Area> areas = getAreas(mPreviewScreen.x - x, y);
		mAreas = areas;

		// The 100 dp square drawn on the overlay is offset by the margins because the overlay does
		// not move with the dragged view.
		Rect rect = new Rect((int) (marginX + x - dipToPixels(mContext, 50)), (int) (marginY + y - dipToPixels(mContext, 50)), (int) (marginX + x
				+ dipToPixels(mContext, 50)), (int) (marginY + y + dipToPixels(mContext, 50)));

		if (!primerenfoque) {
			drawingView.setHaveTouch(true, rect);
			drawingView.invalidate();
		}
		// autoFocus is only started when focus areas were accepted; otherwise only metering may
		// have changed.
		if (setFocusAndMeteringArea(areas)) {
			Log.d("Antes autofocus", "Antes autofocus " + parameters.getExposureCompensation());

			mCamera.autoFocus(this);
			Log.d("Después autofocus", "Después autofocus " + parameters.getExposureCompensation());
		}

	}

	/**
	 * Example: 50 dp on a screen with density 2.0 gives 100 px.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	/**
	 * Focus areas are applied only when the camera supports them and the mode is auto, macro or
	 * continuous; otherwise only metering areas are set and false is returned.
	 */
	boolean setFocusAndMeteringArea(List<Camera.Area> areas) {
		List<Camera.Area> camera_areas = new ArrayList<Camera.Area>();
		for (Camera.Area area : areas) {
			camera_areas.add(new Camera.Area(area.rect, area.weight));
		}
		Camera.Parameters parameters = mCamera.getParameters();
		String focus_mode = parameters.getFocusMode();
		boolean result;
		if (parameters.getMaxNumFocusAreas() == 0 || focus_mode == null || !(focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)
				|| focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))) {
			if (parameters.getMaxNumMeteringAreas() != 0) {
				parameters.setMeteringAreas(camera_areas);

				mCamera.setParameters(parameters);
			}
			result = false;
		} else {
			parameters.setFocusAreas(camera_areas);

			if (parameters.getMaxNumMeteringAreas() != 0) {
				parameters.setMeteringAreas(camera_areas);
			}

			mCamera.setParameters(parameters);
			result = true;
		}

		return result;
	}

	/**
	 * Maps a view point into the camera's -1000..1000 space, then builds a 40-unit square kept in
	 * range: at view size 1440x1080, (720,540) gives (-20,-20,20,20), and (1440,0) gives left
	 * 960..right 1000, top -1000..bottom -960.
	 */
	private ArrayList<Camera.Area> getAreas(float x, float y) {
		// note, we always focus on around the touched screen position
		float[] coords = { x, y };

		calculatePreviewToCameraMatrix();
		// now back in standard Android Camera APIs
		preview_to_camera_matrix.mapPoints(coords);
		float focus_x = coords[0];
		float focus_y = coords[1];

		int focus_size = 20;
		Rect rect = new Rect();
		rect.left = (int) focus_x - focus_size;
		rect.right = (int) focus_x + focus_size;
		rect.top = (int) focus_y - focus_size;
		rect.bottom = (int) focus_y + focus_size;
		if (rect.left < -1000) {
			rect.left = -1000;
			rect.right = rect.left + 2 * focus_size;
		} else if (rect.right > 1000) {
			rect.right = 1000;
			rect.left = rect.right - 2 * focus_size;
		}
		if (rect.top < -1000) {
			rect.top = -1000;
			rect.bottom = rect.top + 2 * focus_size;
		} else if (rect.bottom > 1000) {
			rect.bottom = 1000;
			rect.top = rect.bottom - 2 * focus_size;
		}
		ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
		areas.add(new Camera.Area(rect, 1000));

		return areas;
	}

	/**
	 * Rebuilt on every call, so it always matches the view's current size.
	 */
	private void calculatePreviewToCameraMatrix() {
		calculateCameraToPreviewMatrix();
		if (!camera_to_preview_matrix.invert(preview_to_camera_matrix)) {
			Log.d(TAG, "calculatePreviewToCameraMatrix failed to invert matrix!?");
		}
	}

	/**
	 * Scales by width/2000 and then shifts by half the width, mapping -1000 to 0 and 1000 to the
	 * full width; mirroring and rotation are handled by the callers.
	 */
	private void calculateCameraToPreviewMatrix() {
		camera_to_preview_matrix.reset();

		// Android camera coord system " top-left of the un-rotated image is
		// (-1000, -1000) and bottom-right is (1000, 1000)"
		camera_to_preview_matrix.postScale(this.getWidth() / 2000.0f, this.getHeight() / 2000.0f);
		camera_to_preview_matrix.postTranslate(this.getWidth() / 2.0f, this.getHeight() / 2.0f);
	}

	public Camera getmCamera() {
		return mCamera;
	}

	public void setmCamera(Camera mCamera) {
		this.mCamera = mCamera;
	}

	public ArrayList<Camera.Area> getmAreas() {
		return mAreas;
	}

	public void setmAreas(ArrayList<Camera.Area> mAreas) {
		this.mAreas = mAreas;
	}

	public int getScreenorientation() {
		return screenorientation;
	}

	/**
	 * Applies the same rotation and mirroring as the surface setup right away, so mPreviewScreen
	 * must already be set; the new orientation is not stored here.
	 */
	public void setScreenorientation(int screenorientation) {
		this.screenorientation = screenorientation;

		Matrix matrix = new Matrix();

		matrix.setScale(-1, 1);

		if (screenorientation == 1) {
			this.setRotation(180f);
			mCamera.setDisplayOrientation(180);
		} else {
			this.setRotation(0f);
			mCamera.setDisplayOrientation(0);
		}

		matrix.postTranslate(mPreviewScreen.x, 0);
		setTransform(matrix);

	}

	public boolean ismLocked() {
		return mLocked;
	}

	/**
	 * Only changes the flag, with no storage or focus change, unlike setBloqueado.
	 */
	public void setmLocked(boolean mLocked) {
		this.mLocked = mLocked;
	}

}
