/*
 * Lets the user edit the name and description of a file record that arrives as serialized bytes
 * under the "archivo" extra, and shows its creation date and path without letting them be edited.
 * Leaving through the action bar or the back key first runs guardarArchivo. That method applies
 * the changed fields, writes the record through ArchivoDataSource and returns the serialized
 * record as the result for the calling screen.
 */
package com.bratevio.airview;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.bratevio.airview.clases.Archivo;
import com.bratevio.airview.clases.ArchivoDataSource;
import com.bratevio.airview.util.BrateVioAndroidHelper;
import com.bratevio.airview.util.TextViewPlus;

import java.sql.SQLException;

/**
* Clase que permite editar el nombre y la descripción de un archivo
*/

public class Editar extends Activity {

	Archivo archivo;
	TextViewPlus creationdateText, rutaText;
	EditText nameEdit, descriptionEdit;

	/*
	 * Método onCreate de la actividad
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editar);
		if(BrateVioAndroidHelper.comprobar_orientacion(this)==0){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = 0.9F;
		getWindow().setAttributes(lp);
		
		// The caller passes the record as bytes under "archivo", and every later step in this
		// screen reads from it.
		if(getIntent().getExtras()!=null){
			byte[] data = getIntent().getExtras().getByteArray("archivo");
			archivo = Archivo.deserializeObject(data);				
		}
		
		ActionBar actionBar = getActionBar();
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
		creationdateText = (TextViewPlus)findViewById(R.id.creationdate);
		rutaText = (TextViewPlus)findViewById(R.id.ruta);
		nameEdit = (EditText)findViewById(R.id.name);
		descriptionEdit = (EditText)findViewById(R.id.description);
		try{
			// Shows the date as day/month/year and hours:minutes; any failure while formatting
			// leaves the field empty.
			creationdateText.setText(DateFormat.format("dd/MM/yyyy kk:mm", archivo.getFecha()));
		}catch(Exception e){
			creationdateText.setText("");
		}
		rutaText.setText(archivo.getRutaArchivo());
		nameEdit.setText(archivo.getNombrePaciente());
		descriptionEdit.setText(archivo.getDescripcion());
	}

	/*
	 * Método para capturar el evento del botón Back del action bar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Saving runs before finish, so the result is already set when the activity closes.
		guardarArchivo();
		finish();
		return true;	
	}

	/*
	 * Método que guarda los datos modificados del archivo
	 */
	public void onBackPressed(){
		guardarArchivo();
		super.onBackPressed();
	}
	
	/*
	 * Método para guardar el archivo
	 */
	public void guardarArchivo(){
		try{
			String nuevoNombre = nameEdit.getText().toString();
			String nuevaDescripcion = descriptionEdit.getText().toString();
			
			// A blank name, or one equal to the stored name, skips rename; for example, clearing
			// the field keeps the current name.
			if(!nuevoNombre.equals("") && !(archivo.getNombrePaciente().equals(nuevoNombre))){
				archivo.rename(nuevoNombre, this);
			}
			// A blank description leaves the stored description unchanged, so this screen cannot
			// clear it.
			if(!nuevaDescripcion.equals("")){
				archivo.setDescripcion(nuevaDescripcion);
			}
			
			// The whole record is written every time, even when neither field changed.
			ArchivoDataSource datasource = new ArchivoDataSource(this);
			datasource.open();
			datasource.guardarArchivo(archivo);
			datasource.close();
			// Detalles reads this "archivo" extra in onActivityResult to redraw itself with the
			// new data; after an SQLException no result is set.
			Intent intent=new Intent();
			intent.putExtra("archivo", archivo.serializeObject());	
			setResult(RESULT_OK,intent);
		}
		catch(SQLException e){
			e.printStackTrace();

		}	
	}
	
}
