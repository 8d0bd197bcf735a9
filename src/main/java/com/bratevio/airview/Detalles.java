package com.bratevio.airview;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bratevio.airview.clases.Archivo;
import com.bratevio.airview.clases.ArchivoDataSource;
import com.bratevio.airview.util.BrateVioAndroidHelper;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Clase que muestra el detalle de un archivo (foto o video). En este detalle puede visualizarse el contenido del archivo y se permite
 * modificar la información del archivo desde allí y mostrar una ventana con más detalles del mismo y permite borrarlo.
 */
public class Detalles extends Activity implements TextureView.SurfaceTextureListener{

	/**
	 * Tag used when logging media player exceptions.
	 */
	private final static String TAG = Detalles.class.getName();

	Archivo archivo; 
	private ImageView vistaImg;
	private TextureView vistaVideo;
	private ImageView playPauseView, fullScreenView, deleteView, exportView, infoView;

	private boolean reproduciendo = false;

	private MediaPlayer mMediaPlayer;
	
	/*
	 * Método onCreate de la actividad
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//fijamos la orientación según la configuración (horizontal invertida u horizontal)
		if(BrateVioAndroidHelper.comprobar_orientacion(this)==0){
			// comprobar_orientacion returning 0 selects reverse landscape; any other value selects
			// normal landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}		
		//fijamos el brillo de la aplicación
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Overrides the system brightness (range 0 to 1) only while this window is shown.
		lp.screenBrightness = 0.9F;
		getWindow().setAttributes(lp);

		//obtenemos los datos del archivo a partir del bundle recibido
		if(getIntent().getExtras()!=null){
			// The caller must put the serialized file under "archivo". Later code uses archivo
			// without a null check.
			byte[] data = getIntent().getExtras().getByteArray("archivo");
			archivo = Archivo.deserializeObject(data);				
		}		
		//creamos la action bar con el titulo adecuado
		ActionBar actionBar = getActionBar();
		// Type 0 is a picture; any other value is treated as a video.
		if(archivo.getTipo()==0){
			actionBar.setTitle(R.string.picturedetails);	
		}else{
			actionBar.setTitle(R.string.videodetails);
		} 

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		BrateVioAndroidHelper.centerActionBarTitle(this);

		// Must run after archivo is set, because it reads its type and path.
		inicializar();
	}

	/*
	 * Método que libera el reproductor de video al pausar la actividad
	 */
	@Override
	protected void onPause() {
		if (mMediaPlayer != null) {
			Log.d("onPause", "onPause"); 
			// Setting the field to null makes onDestroy and the next surface callback see that
			// there is no player.
			mMediaPlayer.release(); 
			mMediaPlayer = null; 
			// A released player plays no more, so the button goes back to play.
			reproduciendo = false;
			playPauseView.setImageResource(R.drawable.play);
		}
		super.onPause();
	}

	/*
	 * Método que vuelve a crear el reproductor de video al volver a la actividad
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onPause released the player. A video texture that stayed available gets no new surface
		// callback, so the player is made again here.
		if (mMediaPlayer == null && vistaVideo.isAvailable()) {
			onSurfaceTextureAvailable(vistaVideo.getSurfaceTexture(), vistaVideo.getWidth(), vistaVideo.getHeight());
		}
	}

	/*
	 * Método que devuelve la vista para visualizar el archivo en foto o video
	 */
	public void inicializar(){
		//cargamos la interfaz del detalle del archivo
		setContentView(R.layout.detalle);
		vistaImg = (ImageView)findViewById(R.id.foto); 					//elemento para visualizar la foto
		vistaVideo = (TextureView)findViewById(R.id.video); 		//elemento para visualizar el video

		playPauseView = (ImageView)findViewById(R.id.play_pause);//boton para play/pause en video
		deleteView= (ImageView)findViewById(R.id.borrar);//boton para borrar el archivo
		exportView = (ImageView)findViewById(R.id.exportar); //boton para exportar el archivo al exterior
		fullScreenView = (ImageView)findViewById(R.id.fullscreen);//boton para abrir el archivo a pantalla completa
		infoView = (ImageView)findViewById(R.id.info);//boton para abrir la pantalla de info complementaria


		if(archivo.getTipo()==0){	//si es foto
			vistaVideo.setVisibility(View.GONE);	//no queremos ver la view de video
			Bitmap foto = archivo.getBitmapFromFileSystem(this);	//en consecuencia cargamos la foto y la mostramos dimensionada a su ancho en pantalla
			if(foto!=null){
				int anchofoto = foto.getWidth(); int altofoto = foto.getHeight();
				// The photo is always scaled to 750 px wide, keeping its proportions. For example,
				// 1500x1000 gives 750 * 1000 / 1500 = 500 px high.
				int pwidth=750; int pheight = (int)(altofoto*((double)pwidth/anchofoto));
				Bitmap bitmapscaled = Bitmap.createScaledBitmap(foto, pwidth, pheight, true);	
				vistaImg.setImageBitmap(bitmapscaled);				
			}
			//y el boton de play está deshabilitado, no hay video que reproducir
			playPauseView.setColorFilter(getResources().getColor(R.color.rojo_airview_oscuro));
			// A disabled view gets no clicks, so start_pause is never reached for a photo, which
			// has no player.
			playPauseView.setEnabled(false);
			playPauseView.invalidate();

		}else {	//si es video
			vistaImg.setVisibility(View.GONE);	//no queremos ver la view de foto
			// The player is only created once the texture exists, in onSurfaceTextureAvailable.
			vistaVideo.setSurfaceTextureListener(this);	//ponemos las listeners del video
		}

		//añadimos listeners a los botones para modificar el color de los iconos cuando son pulsados
		View.OnTouchListener cambiocolor = new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					((ImageView)v).setColorFilter(getResources().getColor(R.color.rojo_airview_oscuro));
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					((ImageView)v).clearColorFilter();
					v.invalidate();
					break;
				}
				// Returning false lets the touch continue, so the button's click handler still
				// runs.
				return false;
			};

		};
		//asignamos el listener de cambio de color a cada uno de los botones
		playPauseView = (ImageView)findViewById(R.id.play_pause);
		deleteView= (ImageView)findViewById(R.id.borrar);
		exportView = (ImageView)findViewById(R.id.exportar); 
		fullScreenView = (ImageView)findViewById(R.id.fullscreen);
		infoView = (ImageView)findViewById(R.id.info);

		// inicializar runs again after editing, and setContentView creates new views, so the
		// listeners must be attached again each time.
		playPauseView.setOnTouchListener(cambiocolor);
		deleteView.setOnTouchListener(cambiocolor);
		exportView.setOnTouchListener(cambiocolor);
		fullScreenView.setOnTouchListener(cambiocolor);
		infoView.setOnTouchListener(cambiocolor);

	}

	/*
	 * Método para iniciar o pausar el video 
	 */
	public void start_pause(View v){
		// Needs a prepared mMediaPlayer. The button is enabled only once the player reports it
		// is prepared.
		if(reproduciendo){
			mMediaPlayer.pause();
			reproduciendo = false;
			playPauseView.setImageResource(R.drawable.play);
		}else{
			mMediaPlayer.start();
			vistaVideo.requestFocus();
			reproduciendo = true;
			playPauseView.setImageResource(R.drawable.pause);
		}
	}

	/*
	 * Método para capturar el evento del botón Back del action bar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Every menu item, including the up button, just closes the screen.
		finish();
		return true;	
	}


	/*
	 * Método que es invocado al borrar el archivo
	 */
	public void borrar(View v){
		//mostrar un alert al usuario indicando si está seguro de borrar el archivo o no
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.delete));
		builder.setMessage(getResources().getString(R.string.sure));
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {			
			@Override			
			public void onClick(DialogInterface dialog, int which) {			
				//si el usuario lo confirma, borramos archivo
				confirmacionBorrar();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {			
			@Override			
			public void onClick(DialogInterface dialog, int which) {
				//sino no hacemos nada
				dialog.dismiss();		
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/*
	 * Método para confirmacion del borrado del archivo 
	 */
	public void confirmacionBorrar(){
		try{		
			// The file is removed before its database row. A SQLException leaves the row in place
			// and the activity open.
			archivo.borrarFoto(this);	//borramos la foto asociada
			//y su entrada de la base de datos
			ArchivoDataSource datasource = new ArchivoDataSource(this);
			datasource.open();
			datasource.borrarArchivo(archivo);
			// Closing returns to Listado, which reloads its list in onActivityResult.
			datasource.close();
			//finalmente cerramos la actividad y volvemos al listado de pacientes
			finish();	
		}catch(SQLException e){
			//si ha habido un problema con la base de datos, lo escribimos en log y no hacemos nada mas
			e.printStackTrace();
		}

	}

	/*
	 * Método para exportar el archivo
	 */
	public void exportar(View v){
		if(archivo.exportarFoto(this)){	//exportamos el archivo utilizando el método exportarFoto 
			BrateVioAndroidHelper.alert(getResources().getString(R.string.exportphoto), getResources().getString(R.string.savedcamera), this);
		}else{ //sino ponemos alerta de error
			BrateVioAndroidHelper.alert(getResources().getString(R.string.error), getResources().getString(R.string.errorexport),this);

		}
	}

	/**
	 * Metodo para ir a la pantalla de editar titulo y descripcion del archivo
	 */
	public void irEditar(View v){
		// Pauses so the video does not keep playing behind the edit screen.
		if(reproduciendo){ //ponemos el boton en pause por si estaba en play
			mMediaPlayer.pause();
			reproduciendo = false;
			playPauseView.setImageResource(R.drawable.play);
		}
		Intent intent = new Intent(this, Editar.class);
		intent.putExtra("archivo",archivo.serializeObject());
		// Request code 0. onActivityResult does not check the code.
		startActivityForResult(intent, 0);	
		
	}
	
	/*
	 * Método que procesa la vuelta atrás desde la vista de editar
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		getActionBar();
		// Editar puts the updated, serialized file in its result. With no result data, the current
		// copy is kept.
		if(intent!=null && intent.getExtras()!=null){
			byte[] data = intent.getExtras().getByteArray("archivo");
			archivo = Archivo.deserializeObject(data);				
		}
		// Rebuilds the whole layout, so views, listeners and the photo reflect the returned data.
		inicializar();	//actualizamos interfaz con la información devuelta
	}

	/*
	 * Métodos que ocurren al crear, cambiar o destruir el area de video
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Surface s = new Surface(surface);	
		// Play is offered only once the player is prepared, so a player that is still preparing,
		// or that failed, is never started.
		playPauseView.setEnabled(false);
		try {
			mMediaPlayer = new MediaPlayer();
			String rutavideo = archivo.getRutaCompleta(this);
			File videofile = new File(rutavideo);
			mMediaPlayer.setDataSource(videofile.getAbsolutePath());
			mMediaPlayer.setSurface(s); 
			mMediaPlayer.setLooping(false);			
			//volteamos horizontalmente el video si así está marcado en las preferencias para este archivo
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Detalles.this);
			// The preference key is the file id as a string. It defaults to false, meaning no
			// mirroring.
			if(pref.getBoolean(""+archivo.getIdArchivo(), false)){
				Matrix matrix = new Matrix();
				// A scale of -1 around half the view width mirrors horizontally. With a width of
				// 1000, the pivot is 500 and x = 0 maps to 1000.
				matrix.setScale(-1, 1, vistaVideo.getWidth() / 2, 0);
				vistaVideo.setTransform(matrix); 
			}

			// Preparation finishes later through a callback, so the listeners set below are in
			// place before it reports.
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d("mediaplayerprepared", "mediaplayerprepared");
					mp.seekTo(0);
					playPauseView.setEnabled(true);
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Rewinds and pauses so the next press starts from the beginning. The flag and
					// the icon go back to the stopped state.
					mp.seekTo(0);
					mp.pause();

					reproduciendo = false;
					playPauseView.setImageResource(R.drawable.play);
				}

			});

			mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {              
				@Override            
				public void onVideoSizeChanged(MediaPlayer mediaPlayer, 
						int width, int height) { 
					setFitToFillAspectRatio(mediaPlayer, width, height); 
				}	
			});

		} 
		catch (IllegalArgumentException e) { 
			// Failures are only logged. The player field may then hold a player that was never
			// prepared, and the play button stays disabled.
			Log.d(TAG, e.getMessage()); 
		} catch (SecurityException e) { 
			Log.d(TAG, e.getMessage()); 
		} catch (IllegalStateException e) { 
			Log.d(TAG, e.getMessage()); 
		} catch (IOException e) { 
			Log.d(TAG, e.getMessage()); 
		} finally {
			// The player keeps its own hold on the texture once setSurface has run, so this
			// wrapper is released in every case.
			s.release();
		}
	}

	/**
	 * Metodo que ajusta la relacion de aspecto para que se vea bien la pantalla en landscape
	 * @param mediaPlayer
	 * @param videoWidth
	 * @param videoHeight
	 */
	private void setFitToFillAspectRatio(MediaPlayer mediaPlayer, int videoWidth, int videoHeight){
		Log.d("setFitToFillAspectRatio", "setFitToFillAspectRatio " + videoWidth + "," + videoHeight);
		//un alto de 0 indica que aún no se conoce el tamaño del video
		if(mediaPlayer==null || videoHeight==0) return;
		int heightPantalla = vistaVideo.getHeight();
		ViewGroup.LayoutParams lp = vistaVideo.getLayoutParams(); 
		// Fills the view height and derives the width from the video's aspect ratio, using integer
		// division. For example, a 600 px view and a 1280x720 video give 600 * 1280 / 720 = 1066.
		lp.width = ((heightPantalla*videoWidth)/videoHeight); 
		lp.height = heightPantalla; 
		vistaVideo.setLayoutParams(lp);
	}

	/**
	 * Método para destruir la instancia del video cuando ya no hace falta
	 */
	protected void onDestroy() {
		super.onDestroy();
		// Covers the case where onPause did not already release the player.
		if (mMediaPlayer != null) { 
			mMediaPlayer.stop(); 
			mMediaPlayer.release(); 
			mMediaPlayer = null; 
		}
	}

	/**
	 * Métodos complementarios del surface para el control de la view del video
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {


	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {


	}

	/*
	 * Método para visualizar el archivo en pantalla completa
	 */
	public void fullscreen(View v){

		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){ //android 7 y superior
			// A file:// address may not leave the app, so the viewer gets a content address from
			// the app's FileProvider, with the right to read it.
			uri=	FileProvider.getUriForFile(this, getPackageName()+".fileprovider", new File(archivo.getRutaCompleta(this)));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}else{

			uri= Uri.fromFile(new File(archivo.getRutaCompleta(this)));
		}
		if(archivo.getTipo()==0){
			intent.setDataAndType(uri,"image/*");
		}else{
			// Every non-photo file is declared as MP4 to the viewer.
			intent.setDataAndType(uri,"video/mp4");
		}

		startActivity(intent);
	}

}
