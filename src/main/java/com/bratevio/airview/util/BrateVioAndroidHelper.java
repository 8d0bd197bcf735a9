package com.bratevio.airview.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevio.airview.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para las funciones de ayuda general.
 */
public class BrateVioAndroidHelper {
	
	// Identificador para el disclaimer
	private static final String KEY_DISCLAIMER = "LdsPHeMeRLIcOUsHoirEUkr";

	/**
	 * Muestra un Dialog con el mensaje de alerta requerida.
	 * 
	 * @param title
	 *            Título de la ventana.
	 * @param msg
	 *            Mensaje a mostrar.
	 */
	public static void alert(String title, String msg, Context contexto) {
			// A dialog can only be shown from an Activity context.
			final AlertDialog aviso = new AlertDialog.Builder(contexto).create();
			aviso.setTitle(title);
			aviso.setMessage(msg);
			aviso.setButton(
					contexto.getResources().getString(R.string.close),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			aviso.show();
	}

	/**
	 * Recuperar la orientación a usar de las SharedPreferences
	 * 
	 * @param context
	 *            Contexto desde el que se hizo la llamada
	 * @return el valor "screenorientation" guardado, o 0 si no está definido.
	 */
	public static int comprobar_orientacion(Context context) {
		// Returns 0 when there is no lock object, when the key is missing, or when the value is
		// not a number. In those cases getInt throws and the exception is caught.
		int orientacion = 0;
		try {
			JSONObject locksettings = getBloqueado(context);
			if (locksettings != null) {
				orientacion = locksettings.getInt("screenorientation");
			}
		} catch (Exception e) {
			// No se ha definido orientación fija:
			return orientacion;
		}
		return orientacion;

	}

	/**
	 * Cargar desde las SharedPreferences el JSONObject que describe el bloqueo.
	 * 
	 * @param context
	 *            Contexto desde el que se hace la llamada.
	 * @return null si no está definido el objeto JSON de bloqueo.
	 */
	public static JSONObject getBloqueado(Context context) {
		// Returns null both when nothing is stored and when the stored text is not valid JSON.
		JSONObject bloqueado = null;
		try {
			// The "airview" preferences file also holds the disclaimer flag.
			SharedPreferences settings = context.getSharedPreferences(
					"airview", Context.MODE_PRIVATE);
			String jsonstring = settings.getString("bloqueado", null);
			if (jsonstring != null) {
				bloqueado = new JSONObject(jsonstring);
			}
		} catch (JSONException e) {
			// La excepción no hará nada.
		}
		return bloqueado;
	}
	
	/**
	 * Centra el título de la Action bar independientemente de si existe un icono de "up" o no.
	 * 
	 * @param activity La actividad actual.
	 */
	public static void centerActionBarTitle(Activity activity) {
		
		// El id dependerá de la versión del sistema operativo
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		int titleId = 0;
        if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Looks up the framework's own action bar title id. The result is 0 if it is not
            // found, and the check below skips that case.
            titleId = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        } else {
            titleId = R.id.action_bar_title;
        }
        
        if (titleId > 0) {
            TextView titleTextView = (TextView) activity.findViewById(titleId);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
            // The title's parent must use LinearLayout.LayoutParams, or this cast throws.
            LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            txvPars.gravity = Gravity.CENTER_HORIZONTAL;
            // Reserves 200 dp for the side buttons. Example: a screen 1280 px wide at density 2
            // gives 1280 - 400 = 880 px.
            txvPars.width = metrics.widthPixels - (int) width;
            titleTextView.setLayoutParams(txvPars);
            titleTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
    }
	
	/**
	 * Obtiene un perfil de vídeo soportado por el dispositivo en cuestión
	 * (480p, 720p o QVGA, por este orden).
	 * 
	 * @param timeLapse Si se desea un perfil de fotogramas temporales
	 * @return el perfil adecuado; si no hay ninguno, el de calidad baja.
	 */
	public static int getAvailableCamProfile(boolean timeLapse) {
		// Tries the profiles in the order 480p, 720p, QVGA, and keeps the first one the device
		// supports.
		int retorno = 0;
		
		if (timeLapse) {
			retorno = CamcorderProfile.QUALITY_TIME_LAPSE_480P;
			if (!CamcorderProfile.hasProfile(retorno)) {
				// HD
				retorno = CamcorderProfile.QUALITY_TIME_LAPSE_720P;
				if (!CamcorderProfile.hasProfile(retorno)) {
					// QVGA
					retorno = CamcorderProfile.QUALITY_TIME_LAPSE_QVGA;
					if (!CamcorderProfile.hasProfile(retorno)) {
						// No hay soporte.
						retorno = CamcorderProfile.QUALITY_TIME_LAPSE_LOW;
					}
				}
			}
		} else {
			retorno = CamcorderProfile.QUALITY_480P;
			if (!CamcorderProfile.hasProfile(retorno)) {
				// HD
				retorno = CamcorderProfile.QUALITY_720P;
				if (!CamcorderProfile.hasProfile(retorno)) {
					// QVGA
					retorno = CamcorderProfile.QUALITY_QVGA;
					if (!CamcorderProfile.hasProfile(retorno)) {
						// No hay soporte.
						retorno = CamcorderProfile.QUALITY_LOW;
					}
				}
			}
		}
		return retorno;
	}

	/**
	 * Comprobar si el Disclaimer fue aceptado anteriormente.
	 * 
	 * @param context Contexto desde el que se hace la llamada.
	 */
	public static boolean disclaimerAceptado(Context context){
		boolean disclaimer = true;
		try{
			SharedPreferences settings = context.getSharedPreferences(
					"airview", Context.MODE_PRIVATE);
			// Returns false when the key has never been written.
			disclaimer = settings.getBoolean(KEY_DISCLAIMER, false);
		} catch (Exception e){
			//Excepción no válida.
		} 
		return disclaimer;		
	}
	
	/**
	 * Establece y guarda el valor de Disclaimer aceptado.
	 * 
	 * @param context Contexto desde el que se hace la llamada.
	 * @param disclaimerAceptado Valor que indica que se ha aceptado el disclaimer.
	 */
	public static void setDisclaimerAceptado(Context context, boolean disclaimerAceptado){
		SharedPreferences settings = context.getSharedPreferences(
				"airview", Context.MODE_PRIVATE);
		// commit() writes synchronously, so a later disclaimerAceptado call sees the new value.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_DISCLAIMER, disclaimerAceptado);
		// Commit the edits!
		editor.commit();		
	}
}
