package com.bratevio.airview;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bratevio.airview.clases.Archivo;
import com.bratevio.airview.clases.ArchivoDataSource;
import com.bratevio.airview.util.BrateVioAndroidHelper;
import com.bratevio.airview.util.TextViewPlus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Clase que muestra el listado de archivos de pacientes de la app.
 * El listado mostrado es una lista personalizada y muestra el nombre del paciente, la fecha, la ruta y el tipo de archivo.
 */

public class Listado extends Activity {

	/*
	 * Método onCreate de la actividad
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado);
		
		if(BrateVioAndroidHelper.comprobar_orientacion(this)==0){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}		
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = 0.9F;
		getWindow().setAttributes(lp);
		ActionBar actionBar = getActionBar();
		
		actionBar.setTitle(R.string.patientlist);		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		BrateVioAndroidHelper.centerActionBarTitle(this);
		
		cargarListado();  
		
	}

	/*
	 * Método que devuelve la vista con el listado de pacientes de la app
	 */
	public void  cargarListado(){

		try{

			ArchivoDataSource datasource = new ArchivoDataSource(this);
			datasource.open();
			ArrayList<Archivo> list = datasource.getArchivos();
			datasource.close();
			// Sorted newest first by ArchivosComparator.
			Collections.sort(list, new ArchivosComparator());
			ListView lista = (ListView)findViewById(R.id.lista);
			CustomAdapter mostrarLista = new CustomAdapter(this, R.layout.custom_row_view_archivo, list);
			lista.setAdapter(mostrarLista);
	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * Método para capturar el evento del botón Back del action bar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		finish();
		return true;	
	}
	

	/*
	 * Método que recarga el listado al volver de otra pantalla
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
				
		// Reloads after any return, because Detalles may have edited or deleted the file.
		cargarListado();
	}


	/*
	 * Clase que implementa comparador por fecha sacado desde la base de datos para mostrar la lista ordenada
	 */
	static class ArchivosComparator implements Comparator<Archivo> {
		@Override
		public int compare(Archivo c1, Archivo c2) { 
			// The arguments are swapped to give descending order. Every Archivo needs a non-null
			// fecha.
			return c2.getFecha().compareTo(c1.getFecha());
		}
	}

	/*
	 * Clase para implementar el listado personalizado
	 */
	private class CustomAdapter extends ArrayAdapter<Archivo> { 

		private ArrayList<Archivo> items;
		private LayoutInflater inflater;


		public CustomAdapter(Context context, int textViewResourceId, ArrayList<Archivo> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so fields not set below keep the layout
			// defaults.
			View row = inflater.inflate(R.layout.custom_row_view_archivo, null);
			try {
				final Archivo o = items.get(position);
				TextViewPlus fechaView = (TextViewPlus) row.findViewById(R.id.fecha);
				try{
					// The line break puts the date and the time on separate lines.
					fechaView.setText(DateFormat.format("dd.MM.yyyy\r\nkk:mm",o.getFecha()));
				}catch(Exception e){
					fechaView.setText("");
				}
				TextViewPlus nombreView = (TextViewPlus) row.findViewById(R.id.nombre);
				nombreView.setText(o.getNombrePaciente()+"\r\n"+o.getRutaArchivo()); 
				ImageView iconoView = (ImageView) row.findViewById(R.id.icono);
				// Only type 1 gets the video icon. Other types keep the icon from the layout.
				if(o.getTipo()==1){  
					iconoView.setImageResource(R.drawable.video);
				} 
				
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//al pulsar sobre un item de la lista, se envía al usuario a la pantalla de detalle del archivo
						Intent intent = new Intent(Listado.this,Detalles.class);
						// Sends a serialized copy, so changes made in Detalles reach this list
						// only through the reload.
						intent.putExtra("archivo",o.serializeObject());	
						startActivityForResult(intent,0);

					}
				});

				//se pone un color diferente a las filas pares e impares
				if (position % 2 == 0)
					row.setBackgroundResource(R.drawable.list_selector);
				else
					row.setBackgroundResource(R.drawable.list_selector_invertido);

			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return row; 
		}
	}

}
