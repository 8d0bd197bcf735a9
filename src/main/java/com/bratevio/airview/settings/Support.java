/*
 * Collects a name, an email address and a comment and sends them as a support request through an
 * HTTP GET to a remote script. The send menu item checks that all three fields are non-empty,
 * copies them into fields and starts SendEmailTask; any other item closes the screen. The task
 * shows a non-cancelable progress dialog, builds the request with the text URL-encoded in the
 * query plus a basic authentication header, and stores the reply body. The screen closes only when
 * that body is exactly OK; otherwise an error alert is shown and the input stays.
 */
package com.bratevio.airview.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.bratevio.airview.R;
import com.bratevio.airview.util.BrateVioAndroidHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class Support extends Activity {
	EditText editNombre;
	EditText editEmail;
	EditText editComentario;
	
	/**
	 * Copied from the text boxes before the task starts, so the background thread reads these
	 * strings rather than the views.
	 */
	private String nombre;
	private String email;
	private String comments;
	
	private ProgressDialog progresDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support);
		
		// Bloqueamos la orientacion para que sea landscape
		if (BrateVioAndroidHelper.comprobar_orientacion(this)==0){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		//Fijamos el brillo de la pantalla
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = 0.9f;
		getWindow().setAttributes(lp);
		
		editNombre=(EditText) findViewById(R.id.editName);
		editEmail=(EditText) findViewById(R.id.editEmail);
		editComentario=(EditText) findViewById(R.id.editComment);
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.requestinfo).toUpperCase());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		BrateVioAndroidHelper.centerActionBarTitle(this);
		
	}
	   
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_email, menu);
      return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.send_email){
			nombre=editNombre.getText().toString();
			email=editEmail.getText().toString();
			comments=editComentario.getText().toString();
			
			// The checks run in field order, so only the first empty field is reported.
			// Whitespace-only input passes.
			if (nombre.equals("")){
				BrateVioAndroidHelper.alert(getResources().getString(R.string.error),getResources().getString(R.string.faltanombre),this);
			} else if (email.equals("")) {
				BrateVioAndroidHelper.alert(getResources().getString(R.string.error),getResources().getString(R.string.faltaemail),this);
			} else if (comments.equals("")) {
				BrateVioAndroidHelper.alert(getResources().getString(R.string.error),getResources().getString(R.string.faltacomment),this);
			} else {
				SendEmailTask task=new SendEmailTask();
				task.execute();
			}
		} else {
			finish();
		}
       // Returns true for every item, so the item is always consumed.
       return true;
    }
	
	public void mostrarProgressDialog(String mensaje,Context context,boolean cancelable){
		   // Shared with the task; quitarProgressDialog requires a dialog shown here first.
		   progresDialog = ProgressDialog.show(context, "", mensaje, true);
		   progresDialog.setCancelable(cancelable);
	   }
	   
	   public void quitarProgressDialog(Context context){
		   progresDialog.dismiss();
	   }
	
	private class SendEmailTask extends AsyncTask<String, String, String> {
				/**
				 * Set by doInBackground and read in onPostExecute, which decides from this field
				 * rather than its result parameter, since doInBackground returns null. null means
				 * the request threw or the status was not 200.
				 */
				private String responseStr;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					mostrarProgressDialog(getResources().getString(R.string.sending),Support.this,false);
				}
				
				@Override
				protected String doInBackground(String... params) {
					// The lines are separated by CRLF, with a blank line before the comment text;
					// the labels come from string resources.
					String cuerpo=getResources().getString(R.string.nombre)+": "+nombre+"\r\n" +
							getResources().getString(R.string.email)+": "+email+"\r\n\r\n"+
							comments;
					StringBuilder str=new StringBuilder();
					   HttpClient client = new DefaultHttpClient();
					   // Uri.encode percent-encodes the subject and body so that spaces,
					   // ampersands and line breaks cannot split the query string.
					   String url = "https://service.example/gmail.php?subject="+Uri.encode(getResources().getString(R.string.requestinfo))+"&body="+Uri.encode(cuerpo);
					   HttpGet httpGet=new HttpGet(url);
							      // Adds a basic Authorization header built from these credentials
							      // in UTF-8. The false argument makes it a server header rather
							      // than a proxy header.
							      httpGet.addHeader(BasicScheme.authenticate(
							        new UsernamePasswordCredentials("USERNAME", "PASSWORD"), "UTF-8", false));

					   try {
					        HttpResponse response = client.execute(httpGet);
					        StatusLine statusLine = response.getStatusLine();
					        int statusCode = statusLine.getStatusCode();
					        if (statusCode == 200) {
					                HttpEntity entity = response.getEntity();
									responseStr = EntityUtils.toString(entity);
					        } else {
					        	responseStr=null;
					        }
							} catch (Exception e) {
								e.printStackTrace();
								responseStr=null;
							} finally {
								// The connections are shut down whether or not the request
								// succeeded.
								client.getConnectionManager().shutdown();
							}

					return null;
				}
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					quitarProgressDialog(Support.this);
					// Any reply other than exactly OK, including none, counts as a failure and
					// keeps the screen open.
					if (responseStr==null || !responseStr.equals("OK")){
						BrateVioAndroidHelper.alert(getResources().getString(R.string.error),getResources().getString(R.string.erroremail),Support.this);
					} else {
						// Si se envia correctamente volvemos para atras
						finish();
					}
				}
			}
}
