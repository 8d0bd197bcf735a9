/*
 * Runs a full-screen landscape camera screen that records videos and takes photos, saving each
 * file in a folder on external storage and a matching row through ArchivoDataSource. onCreate
 * checks the camera, audio and storage permissions and opens the camera through initCamera, or
 * onRequestPermissionsResult does so once access is granted. onResume and onPause open and release
 * the camera and its preview around each visit. Recording toggles between MediaPrepareTask
 * (configure and start the recorder off the UI thread) and MediaStopTask (stop, release, store the
 * row, then run EditVideoTask). Photos pass through photoCallback into storeImage. File names
 * combine a fixed prefix, a persistent counter from getCounter and a timestamp.
 */
package com.bratevio.airview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bratevio.airview.clases.Archivo;
import com.bratevio.airview.clases.ArchivoDataSource;
import com.bratevio.airview.settings.Settings;
import com.bratevio.airview.util.BrateVioAndroidHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Most public methods take a single View and hold the screen's button actions; they share the
 * camera, recorder, recording flag and current Archivo fields below.
 */
public class Principal extends Activity {

	/**
	 * Tags the permission request so onRequestPermissionsResult can recognise the answer.
	 */
	private static final int MY_CAMERA_REQUEST_CODE = 100;
	/**
	 * Null until a camera is opened, and again after onPause releases it, which is why most
	 * handlers test it before use.
	 */
	private Camera myCamera;
	private CameraPreview myCameraSurfaceView;
	private FrameLayout preview;
	private MediaRecorder mediaRecorder;
	/**
	 * Mirrors whether puntoMiraView is currently a child of the preview frame, so pulsadoPuntoMira
	 * knows whether to add or remove it.
	 */
	private boolean mostradoPuntoMira=false;
	private ImageView puntoMiraView;
	/**
	 * Set when a recording actually starts; the chronometer tick measures elapsed time from it.
	 */
	private Date startRecDate;
	private ImageView recordView,settingsView,sonidoView,fotoView,lockView,galeriaView;	
	/**
	 * Read only when the recorder is prepared, so a change applies to the next recording; the
	 * sound button is disabled while one runs.
	 */
	private boolean sonidoActivado=true;
	private Chronometer mChronometer;
	/**
	 * One listener shared by the icons: tints the pressed icon red and clears it on release or
	 * cancel.
	 */
	private View.OnTouchListener cambiocolor;
	Button myButton;
	SurfaceHolder surfaceHolder;
	/**
	 * Set to true only after the recorder has started and back to false by the stop task;
	 * pulsadoRecord and onPause branch on it.
	 */
	boolean recording;
	/**
	 * archivoVideo is built while preparing a recording, saved by the stop task and then cleared;
	 * archivoFoto holds the last photo's record.
	 */
	private Archivo archivoVideo,archivoFoto;
	private LinearLayout contenedor_opciones;
	/**
	 * Becomes true only when all three permissions are seen as granted.
	 */
	private boolean cameraPermits=false;
	AirviewApplication application;

	/**
	 * Sets up the window, lays out the side bars, wires the icons and opens the camera when
	 * permissions already allow it.
	 */
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        application=(AirviewApplication)getApplication();
        recording = false;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 0.9f;
        getWindow().setAttributes(lp);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Kept ahead of setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.principal);
        
     // Request permission in API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                cameraPermits=true;
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_CAMERA_REQUEST_CODE);
            }
        }else{
        	 if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED&& ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED&& ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                 cameraPermits=true;
             } else {
                 ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_CAMERA_REQUEST_CODE);
                 
             }
        };
        // The rest of onCreate needs the layout views, so it runs only after setContentView.
        recordView=(ImageView) findViewById(R.id.record);
        contenedor_opciones=(LinearLayout) findViewById(R.id.contenedor_opciones);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)contenedor_opciones.getLayoutParams();
        // Both bars take 18% of the screen width, rounded down; on a 1920-pixel-wide display that
        // is floor(345.6) = 345 pixels.
        params.width=(int) Math.floor(width*0.18);
		// A left margin of minus the full width minus one shifts the options container left by
		// width+1 pixels, 1921 in the example.
		params.setMargins(-width-1, 0, 0, 0);
		LinearLayout barradrchaLayout=(LinearLayout) findViewById(R.id.layoutBarraDrcha);
		LinearLayout.LayoutParams paramsDrcha=(LinearLayout.LayoutParams)barradrchaLayout.getLayoutParams();
		paramsDrcha.width=(int) Math.floor(width*0.18);
		// The right bar is pulled left by the options container's width, 345 pixels in the
		// example.
		paramsDrcha.setMargins(-params.width, 0, 0, 0);
				
		
        mChronometer = (Chronometer) findViewById(R.id.chronometer);
        mChronometer.setOnChronometerTickListener(new OnChronometerTickListener(){
			@Override
			public void onChronometerTick(Chronometer cArg) {
				// Elapsed milliseconds become an mm:ss label; 125000 ms shows as "02:05". Only
				// minutes and seconds appear, so an hour or more wraps round.
				long time = new Date().getTime() - startRecDate.getTime();
		        Date date=new Date(time);
		        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
		        // A duration, not a time of day: formatted in UTC so no zone offset shifts it.
		        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		        String dateFormatted = formatter.format(date);
		        cArg.setText(dateFormatted);	
			}});
        // Hidden until MediaPrepareTask starts it.
        mChronometer.setVisibility(View.INVISIBLE);
        cambiocolor=(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:{
	            		ImageView view = (ImageView) v;
	            		view.setColorFilter(getResources().getColor(R.color.rojo_airview));
	                    // Invalidate to repaint the view now.
	                    view.invalidate();
	                break;
	            }
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL: {
	            		 ImageView view = (ImageView) v;
		                    // Remove the color modifier.
		                    view.clearColorFilter();
		                    // Invalidate to repaint the view now.
		                    view.invalidate();
	                break;
	            }
	            }
				// Returning false leaves the event unconsumed, so the view's own click handling
				// still runs after the tint.
				return false;
			}
        });
        sonidoView=(ImageView) findViewById(R.id.sonido);
        sonidoView.setOnTouchListener(cambiocolor);
        settingsView=(ImageView) findViewById(R.id.settings);
        settingsView.setOnTouchListener(cambiocolor);
        galeriaView=(ImageView) findViewById(R.id.galeria);
        galeriaView.setOnTouchListener(cambiocolor);
        fotoView=(ImageView) findViewById(R.id.foto);
        fotoView.setOnTouchListener(cambiocolor);
        preview=(FrameLayout) findViewById(R.id.camera_preview);
        lockView=(ImageView) findViewById(R.id.lock);
        ImageView shareView=(ImageView) findViewById(R.id.share);
        shareView.setOnTouchListener(cambiocolor);
        
        // Without permission yet, the camera is opened later from onRequestPermissionsResult.
        if(cameraPermits)initCamera();
        
        // The helper decides whether the disclaimer was already accepted; if not, the disclaimer
        // screen opens over this one.
        if(!BrateVioAndroidHelper.disclaimerAceptado(this)) showDisclaimer();
	}
	
	/**
	 * Opens the camera and attaches the live preview; on failure an alert is shown but
	 * updateUi(true) still runs. The preview's orientation value picks the lock: 0 gives reverse
	 * landscape, anything else landscape, the same mapping pulsadoRotar uses. The crosshair view
	 * is created here but only shown by pulsadoPuntoMira, and the lock icon follows the preview's
	 * locked state.
	 */
	private void initCamera(){
		// detect the camera
				myCamera = getCameraInstance();
		        if(myCamera == null) {
		        	BrateVioAndroidHelper.alert(getResources().getString(R.string.error),getResources().getString(R.string.nocamera),this);
		        	updateUi(true);
		        } else {
		        	myCameraSurfaceView = new CameraPreview(this, myCamera,true);
			        preview.addView(myCameraSurfaceView);
			        if(myCameraSurfaceView.getScreenorientation()==0)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			        puntoMiraView=new ImageView(this);
					puntoMiraView.setImageResource(R.drawable.target_grande);
					if(myCameraSurfaceView.ismLocked()){
						lockView.setImageResource(R.drawable.lock);
					}else{
						lockView.setImageResource(R.drawable.unlock);
					}
					lockView.setOnTouchListener(cambiocolor);
					updateUi(true);
					// Records a screen view through the application's analytics helper.
					application.gaScreenbytag("Principal");
		        }
	}
	
	/**
	 * A grant of CAMERA opens the camera straight away. Otherwise all three permissions are
	 * checked again: if they now hold, only the flag is set; if not, the request is repeated when
	 * the rationale condition allows.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE: {
                // grantResults follows the order of the requested array, so index 0 is CAMERA. An
                // interrupted request gives empty arrays and counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCamera();
                } else {
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                             cameraPermits=true;
                         } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                             // Asked again only while the system still shows the prompt, so a
                             // "don't ask again" denial does not loop.
                             requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_CAMERA_REQUEST_CODE);
                         }
                     }else{
                     	 if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED&& ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED&& ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                              cameraPermits=true;
                          } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)) {
                              ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_CAMERA_REQUEST_CODE);
                              
                          }
                     };
                }
            }
        }
    }
	
	/**
	 * Request code 0 is shared with the settings and list screens.
	 */
	private void showDisclaimer(){
		Intent intent=new Intent(this,Disclaimer.class);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * With premium true the pro banner is hidden and the record icon becomes opaque, clickable and
	 * tinted on touch; false changes nothing. Every call in this class passes true.
	 */
	public void updateUi(boolean premium){
		
		LinearLayout layoutpro=(LinearLayout) findViewById(R.id.layoutPro);
		
		if(premium){
			layoutpro.setVisibility(View.GONE);
			recordView.setAlpha(1f);
			recordView.setClickable(true);
			recordView.setFocusable(true);
			recordView.setOnTouchListener(cambiocolor);
		}
	}
	/**
	 * Starts or stops a recording depending on the recording flag, on a background task either
	 * way.
	 */
	public void pulsadoRecord(View v){
		if(myCamera!=null){
			if (recording) {
			    // stop recording and release camera
				new MediaStopTask().execute(null, null, null);
			} else {
				application.gaEventbytag("Principal","Grabar video");
				new MediaPrepareTask().execute(null, null, null);
			}
			// The button stays disabled until the task's onPostExecute re-enables it, so a second
			// tap cannot start another task while one is running.
			recordView.setEnabled(false);
		}
	}
	/**
	 * Switches between landscape and reverse landscape and tells the preview 0 for reverse, 1 for
	 * normal; any exception is ignored.
	 */
	public void pulsadoRotar(View view){
		try{
			if(myCamera!=null){
				if(this.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					
					myCameraSurfaceView.setScreenorientation(0);
				}
				else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					myCameraSurfaceView.setScreenorientation(1);
				}
				
				// The preview is set unlocked after every rotation.
				myCameraSurfaceView.setBloqueado(false);
			}
		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * Camera.open() with no argument opens the first back-facing camera; it returns null when
	 * there is none, and an exception also gives null.
	 */
	private Camera getCameraInstance() {
	    Camera c = null;
	    try {
	        c = Camera.open(); // attempt to get a Camera instance
	    } catch (Exception e) {
	      //Camera is not available (in use or does not exist)
	    }
	    return c; // returns null if camera is unavailable
	}

	/**
	 * Runs on MediaPrepareTask's background thread. The calls follow MediaRecorder's required
	 * order: camera, sources, profile, output file, prepare. Returns false on any failure, with
	 * the recorder already released.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean prepareVideoRecorder(){
	    
	    try {
			// setPreviewTexture needs API 11, hence the TargetApi annotation.
			myCamera.setPreviewTexture(myCameraSurfaceView.getSurfaceTexture());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	    mediaRecorder = new MediaRecorder();

	    // Step 1: Unlock and set camera to MediaRecorder
	    myCamera.unlock();
	    mediaRecorder.setCamera(myCamera);

	    // Step 2: Set sources
	    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	    // The sources must be set before setProfile; the helper is asked for a profile with false
	    // when audio is captured and with true when it is not.
	    if(sonidoActivado){
	    	mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
	    	CamcorderProfile camcorder=CamcorderProfile.get(BrateVioAndroidHelper.getAvailableCamProfile(false));
	    	 mediaRecorder.setProfile(camcorder);
	    }else{
	    	CamcorderProfile camcorder=CamcorderProfile.get(BrateVioAndroidHelper.getAvailableCamProfile(true));
	    	 mediaRecorder.setProfile(camcorder);
	    }
	    // Step 3: Set output file
	    Date fecha=new Date();
		long idArchivo=fecha.getTime(); 
    	int tipo=1;
    	// getCounter advances the stored counter on every call, so each recording attempt uses up
    	// a number.
    	String nombrePaciente="Airtraq_"+getCounter();
    	String descripcion="";
    	String rutaArchivo=formatearFechaRutas(fecha)+".mp4";
    	archivoVideo=new Archivo(idArchivo,tipo,fecha,nombrePaciente,descripcion,rutaArchivo);
    	String rutaArchivoCompleta=nombrePaciente+"_"+rutaArchivo;
        File archivoSalida=getOutputMediaFile(rutaArchivoCompleta);
        // No output file when the folder cannot be created: the recorder is not prepared.
        if (archivoSalida==null) {
            releaseMediaRecorder();
            return false;
        }
        String ruta=archivoSalida.getAbsolutePath();
    	mediaRecorder.setOutputFile(ruta);

	    // Step 4: Prepare configured MediaRecorder
	    try {
	        mediaRecorder.prepare();
	    } catch (IllegalStateException e) {
	        releaseMediaRecorder();
	        return false;
	    } catch (IOException e) {
	        releaseMediaRecorder();
	        return false;
	    }
	    return true;
	}
	/**
	 * Reopens the camera if onPause released it and rebuilds the preview only when none exists; if
	 * the camera still cannot be opened it returns before touching the lock icon.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(myCamera==null)myCamera = getCameraInstance();
	        if(myCameraSurfaceView==null) {
	        	if(myCamera==null)return;
	        	FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
				myCameraSurfaceView = new CameraPreview(this, myCamera,true);
				preview.addView(myCameraSurfaceView);
	        }
	        if(myCameraSurfaceView.ismLocked()){
	        	lockView.setImageResource(R.drawable.lock);
	        }
	        else{
	        	lockView.setImageResource(R.drawable.unlock);
	        }
	}

	/**
	 * Releases the camera and removes its preview so the next onResume builds fresh ones.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// An active recording is handed to the stop task, which is waited for, so the recorder has
		// stopped before the camera is released below.
		if(recording)try{
			// get() blocks the UI thread until doInBackground returns; the task's onPostExecute
			// still runs afterwards.
			new MediaStopTask().execute().get();
		}catch(Exception e){
			e.printStackTrace();
		}
	    // release the camera immediately on pause event
	    if(myCamera!=null){
	    	myCamera.stopPreview();
	    	myCamera.release();
	    	myCamera=null;
	    }
	    if(myCameraSurfaceView!=null){
        	FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        	preview.removeView(myCameraSurfaceView);
        	myCameraSurfaceView = null;
        }
	}
	/**
	 * Does nothing when no recorder exists, so repeated calls are harmless. reset then release
	 * frees the recorder, and locking the camera again is needed after the unlock in
	 * prepareVideoRecorder.
	 */
	private void releaseMediaRecorder(){
	    if (mediaRecorder != null) {
	        mediaRecorder.reset();   // clear recorder configuration
	        mediaRecorder.release(); // release the recorder object
	        mediaRecorder = null;
	        if(myCamera!=null)myCamera.lock();           // lock camera for later use
	    }
	}
	/**
	 * Disables and tints the photo button until photoCallback restores it. If takePicture throws,
	 * the button is restored at once, with a toast when a recording is in progress.
	 */
	public void takePicture(View v){
		application.gaEventbytag("Principal","Captura foto");
   	 try{
		   	 if(myCamera!=null) {
		 		fotoView.setEnabled(false);
		 		fotoView.setColorFilter(getResources().getColor(R.color.rojo_airview));
		   		Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale);  
		   		preview.startAnimation(anim);
		   		// The camera stops its preview after a capture, so photoCallback restarts it.
		   		myCamera.takePicture(shutterCallback,null,photoCallback);
		   	 }
   	 }catch(Exception e){
   		e.printStackTrace();
   		fotoView.setEnabled(true);
   		fotoView.clearColorFilter();
   		if(recording)Toast.makeText(this,R.string.pictureErrorVideo,Toast.LENGTH_SHORT).show();
   	 }
	}
	/**
	 * Opens the system chooser to share a text message about the app.
	 */
	public void shareapp(View v){
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// Add data to the intent, the receiving app will decide
		// what to do with it.
		share.putExtra(Intent.EXTRA_SUBJECT, "AirView for Airtraq");
		share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sharetext));
		startActivity(Intent.createChooser(share, getResources().getString(R.string.shareapp)));
	}
	/**
	 * Saves a horizontally mirrored copy as JPEG at quality 50 and asks the media scanner to index
	 * it. Returns false when the folder cannot be created or the write fails; the stream is closed
	 * in finally either way.
	 */
	private boolean storeImage(Bitmap image,String ruta) {
        boolean returnto = false;
        Bitmap imagesave = flip(image);
    File pictureFile = getOutputMediaFile(ruta);
    if (pictureFile == null) {
       return returnto;
    } 
    try {
        FileOutputStream fos = new FileOutputStream(pictureFile);
        try {
            imagesave.compress(CompressFormat.JPEG, 50, fos);
            fos.flush();
        } finally {
            fos.close();
        }
        returnto = true;
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(pictureFile)));
      
    } catch (Exception error) {
    	error.printStackTrace();
        returnto =false;
    } 
    return returnto;
}
	
	/**
	 * preScale(-1, 1) mirrors across the vertical axis; the new bitmap keeps the source size and
	 * is filtered while drawn.
	 */
	public static Bitmap flip(Bitmap src) {
	    Matrix matrix = new Matrix();
	    matrix.preScale(-1f, 1f);

	    return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
	/**
	 * Builds the date part of file names as eight date digits, an underscore, then hours, minutes
	 * and seconds marked h, m and s; returns null if formatting throws.
	 */
	public static String formatearFechaRutas(Date date){
		String returnto=null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH'h'mm'm'ss's'");
			returnto=sdf.format(date);
		} catch (Exception e) {
		}
		return returnto;
	}
	
    /**
     * Decodes the JPEG bytes, writes the mirrored image and its record, then re-enables the photo
     * button and restarts the preview.
     */
    PictureCallback photoCallback = new PictureCallback() {
       
        public void onPictureTaken(byte[] data, Camera camera) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            
            Date fecha=new Date();
            long idArchivo=fecha.getTime(); 
        	int tipo=0;
        	// Photos and videos draw from the same counter, so numbers keep rising across both
        	// kinds.
        	String nombrePaciente="Airtraq_"+getCounter();
        	String descripcion="";
        	String rutaArchivo=formatearFechaRutas(fecha)+".jpg";
        	String rutaArchivoCompleta=nombrePaciente+"_"+rutaArchivo;
        	storeImage(bm,rutaArchivoCompleta);
        	try {
				archivoFoto=new Archivo(idArchivo,tipo,fecha,nombrePaciente,descripcion,rutaArchivo);
				ArchivoDataSource ads=new ArchivoDataSource(Principal.this);
            	ads.open();
            	ads.guardarArchivo(archivoFoto);
            	ads.close();			} catch (Exception e) {
				e.printStackTrace();
			}
            fotoView.setEnabled(true);
            fotoView.clearColorFilter();
            myCamera.startPreview();
          
        }
    };
    
    /**
     * An empty callback; it is passed to takePicture together with photoCallback.
     */
    ShutterCallback shutterCallback = new ShutterCallback() {
        public void onShutter() {
            
        }
    };
    
    /**
     * Builds a path in a fixed folder under the external storage root and creates that folder if
     * needed. mkdir makes only the last folder, and null is returned when it cannot; the file
     * itself is not created here.
     */
    public File getOutputMediaFile(String ruta){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaFile = new File(Environment.getExternalStorageDirectory()+"/Airtraq Mobile/"+ruta);
        File carpetaDestino= mediaFile.getParentFile();
        if (!carpetaDestino.exists()) {
            if (!carpetaDestino.mkdir()) {
                return null;
            }
        } 
        mediaFile = new File(mediaFile.getPath());
        return mediaFile;
    }
    /**
     * Prepares and starts the recorder off the UI thread, then updates the screen on the UI thread
     * when it is done.
     */
    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // initialize video camera
            if (prepareVideoRecorder()) {
                // Camera is available and unlocked, MediaRecorder is prepared,
                // now you can start recording
                mediaRecorder.start();
                return true;
            } else {
                // prepare didn't work, release the recorder
                releaseMediaRecorder();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	// A recorder that could not be prepared leaves the screen as it was, ready to try again.
        	if(!result){
        		recordView.setEnabled(true);
        		return;
        	}
        	// Only a started recording reaches here; sound, settings and gallery are then disabled
        	// and tinted so the audio choice and other screens stay fixed until the stop task
        	// restores them.
        	recording = true;
		    myCameraSurfaceView.setRecording(true);
		    recordView.setImageResource(R.drawable.stop_record);
		    startRecDate=new Date();
		    mChronometer.setVisibility(View.VISIBLE);
	        mChronometer.start();
	        //Desactivamos los botones
	        sonidoView.setEnabled(false);
			sonidoView.setColorFilter(getResources().getColor(R.color.rojo_airview));
		    sonidoView.invalidate();
			//Desactivamos el boton de la rueda dentada
			settingsView.setEnabled(false);
			settingsView.setColorFilter(getResources().getColor(R.color.rojo_airview));
		    settingsView.invalidate();
			//galeria
			galeriaView.setEnabled(false);
			galeriaView.setColorFilter(getResources().getColor(R.color.rojo_airview));
		    galeriaView.invalidate();
		    // Re-enabled last so the next tap on it stops the recording.
		    recordView.setEnabled(true);
        }
    }
    /**
     * Shows a non-cancelable progress dialog ranging 0 to 100 while MediaExtractorMirror processes
     * the saved video, and dismisses it when done; the result is always null and errors are only
     * logged.
     */
    private class EditVideoTask extends AsyncTask<Archivo,Archivo,Archivo>{
    	    private ProgressDialog barProgressDialog;
    	    protected void onPreExecute() {
    	    	super.onPreExecute();
    	    	try{
    	    		barProgressDialog = new ProgressDialog(Principal.this);
        	    	barProgressDialog.setMessage("Converting video, don't close the app");
        	    	barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	    	barProgressDialog.setProgress(0);
        	    	barProgressDialog.setMax(100);
        	    	barProgressDialog.setCancelable(false);
        	    	barProgressDialog.show();
    	    	}
    	    	catch(Exception e){
    	    		e.printStackTrace();
    	    	}
    	    	
    	    }
            /**
             * The Archivo's full path and the dialog are handed to MediaExtractorMirror together.
             */
            protected Archivo doInBackground(Archivo... params) {
            	try{
            		new MediaExtractorMirror(params[0].getRutaCompleta(Principal.this),barProgressDialog);
            	}
            	catch(Exception e){
            		e.printStackTrace();
            	}                
               return null;
            }
            @Override
            protected void onPostExecute(Archivo result) {
                super.onPostExecute(result);
            	try {
                barProgressDialog.dismiss();
            }catch(Exception e) { e.printStackTrace(); } 
            }
       }
    
    /**
     * Stops the recording in the background, stores the video's record and has the media scanner
     * index it; onPostExecute restores the controls and passes the video on to EditVideoTask.
     */
    class MediaStopTask extends AsyncTask<Void, Void, Boolean>{
    	private File videoFile;
		@Override
		protected Boolean doInBackground(Void... voids) {
			    // stop recording and release camera
				try {
					mediaRecorder.stop();  // stop the recording
				} catch (RuntimeException e) {
					// stop throws when no data was captured yet, as when stopped right after the start;
					// the output file is then no video and is removed.
					new File(archivoVideo.getRutaCompleta(Principal.this)).delete();
				}
			    // Also locks the camera again, so photos and a new recording can use it.
			    releaseMediaRecorder(); // release the MediaRecorder object
			    recording = false;
			    	// setRecording touches the preview view, so it is posted to the UI thread
			    	// instead of running on this background thread; the preview is tested there,
			    	// as onPause may have removed it by then.
			    	runOnUiThread(new Runnable(){
						public void run() {
							if(myCameraSurfaceView!=null)myCameraSurfaceView.setRecording(false);
						}
			    	});
			    try {
			    	ArchivoDataSource ads=new ArchivoDataSource(Principal.this);
	            	ads.open();
	            	ads.guardarArchivo(archivoVideo);
	            	ads.close();
	            	
				} catch (SQLException e) {
					e.printStackTrace();
				}
			    videoFile=new File(archivoVideo.getRutaCompleta(Principal.this));
			    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(videoFile)));
			return true;
		}
		@Override
	    protected void onPostExecute(Boolean result) {
			recordView.setImageResource(R.drawable.record);
			mChronometer.stop();
			mChronometer.setVisibility(View.INVISIBLE);
			sonidoView.setEnabled(true);
			sonidoView.clearColorFilter();
			sonidoView.invalidate();
			settingsView.setEnabled(true);
			settingsView.clearColorFilter();
			settingsView.invalidate();
			//galeria
			galeriaView.setEnabled(true);
			galeriaView.clearColorFilter();
			galeriaView.invalidate();
			//foto
			fotoView.setEnabled(true);
			fotoView.clearColorFilter();
			fotoView.invalidate();
			recordView.setEnabled(true);
			// EditVideoTask keeps its own reference to the record, so clearing the field
			// afterwards does not affect it.
			new EditVideoTask().execute(archivoVideo);
			archivoVideo=null;
		}
    }
    /**
     * Opens the list screen with the shared request code 0.
     */
    public void irListado(View v){
		Intent intent=new Intent(this,Listado.class);
		startActivityForResult(intent,0);		
	}

	/**
	 * Adds or removes the crosshair overlay on the preview; puntoMiraView exists only after
	 * initCamera has run with a camera.
	 */
	public void pulsadoPuntoMira(View v){
		if(mostradoPuntoMira){
			preview.removeView(puntoMiraView);
			mostradoPuntoMira=false;
		}
		else{
			preview.addView(puntoMiraView);
			mostradoPuntoMira=true;
		}
		}
	/**
	 * Opens the settings screen with the shared request code 0.
	 */
	public void irSettings(View view){
		Intent intent=new Intent(this,Settings.class);
		startActivityForResult(intent,0);
	}
	/**
	 * Flips the audio flag and its icon; the change applies when the next recording is prepared.
	 */
	public void pulsadoSonido(View view){
		if(sonidoActivado){
			sonidoActivado=false;
			sonidoView.setImageResource(R.drawable.mute);
		}
		else{
			sonidoActivado=true;
			sonidoView.setImageResource(R.drawable.microfono);
		}
	}
	/**
	 * Asks the preview to lock or unlock; the icon changes only when setBloqueado returns true,
	 * and any exception is ignored.
	 */
	public void lockUnlock(View view){
		try{
			if(myCamera!=null){
				if(myCameraSurfaceView.ismLocked()){
					if(myCameraSurfaceView.setBloqueado(false)){
						lockView.setImageResource(R.drawable.unlock);
					}
				}
				else{
					if(myCameraSurfaceView.setBloqueado(true)){
						lockView.setImageResource(R.drawable.lock);
					}
				}
			}
		}
		catch(Exception e){
			
		}
	}
    /**
     * Returns the stored counter and saves it plus one, committed synchronously: with nothing
     * stored, the first call returns 1 and leaves 2. Each call uses up a number whether or not a
     * file is written.
     */
    public int getCounter(){
    	SharedPreferences sp = getSharedPreferences("airview", MODE_PRIVATE);
    	int myIntValue=sp.getInt("count", 1);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putInt("count",myIntValue+1);
    	editor.commit();
    	return myIntValue;
    }
	
}
