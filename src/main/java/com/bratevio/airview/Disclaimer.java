package com.bratevio.airview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bratevio.airview.util.BrateVioAndroidHelper;

/**
 * Clase para que el usuario acepte el disclaimer de uso de la app salvando responsabilidad del uso de la app.
 * 
 */
public class Disclaimer extends Activity {

	ImageView checknotshow;
	/**
	 * Starts true, meaning the disclaimer will not be shown again unless the user unchecks the
	 * box.
	 */
	boolean notshow=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.disclaimer);	
		checknotshow=(ImageView)findViewById(R.id.checknotshow);
		if(BrateVioAndroidHelper.comprobar_orientacion(this)==0){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}		
	
	}

	/*
	 * Método al pulsar el boton OK para aceptar el disclaimer
	 */
	public void aceptar(View v){		 
		// Stores the current choice whenever the user accepts.
		BrateVioAndroidHelper.setDisclaimerAceptado(this, notshow);
		finish();
	}

	/*
	 * Método al pulsar en el check para dejar de mostrar al pantalla en el futuro
	 */
	public void check(View v){
	
		if(notshow){
			checknotshow.setImageResource(R.drawable.uncheck);
		}else{
			checknotshow.setImageResource(R.drawable.check);
		}
		// Toggled after the image is changed, so the branch above tests the previous state.
		notshow=!notshow;
	}

	/*
	 * Método al pulsar el boton back para que no pueda dejarse de leer el disclaimer
	 */
	public void onBackPressed(){
		// Back does nothing, so aceptar is the only way out of this screen.
		return;
	}
}
