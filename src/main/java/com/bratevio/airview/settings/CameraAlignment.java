/*
 * Shows the live camera preview full screen under a translucent action bar and places a horizontal
 * guide line at a device-specific height. onCreate opens the camera, adds a CameraPreview and
 * starts DevicesTask. The task posts to a remote device list, caches a successful reply in shared
 * preferences, and otherwise falls back to the cached list or the bundled asset. onPostExecute
 * matches the device model against MODEL and CODE entries and calls posicionarLinea with a pixel
 * position, -1 to centre the line, or -2 to ask the user. onPause releases the camera and removes
 * the preview, and onResume recreates both.
 */
package com.bratevio.airview.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bratevio.airview.CameraPreview;
import com.bratevio.airview.R;
import com.bratevio.airview.util.BrateVioAndroidHelper;
import com.bratevio.airview.util.TextViewPlus;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "rawtypes"})
public class CameraAlignment extends Activity {

    // Held only while the activity is resumed. onPause releases it and sets it to null so other
    // apps can open the camera.
    private Camera myCamera;
    // Bound to myCamera at construction, so it is removed and set to null together with the
    // camera.
    private CameraPreview myCameraSurfaceView;
    private FrameLayout preview;
    // Set by mostrarProgressDialog and dismissed by quitarProgressDialog, so a show must come
    // before each dismiss.
    private ProgressDialog progresDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Fijamos el brillo de la pantalla
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 0.9f;
        getWindow().setAttributes(lp);
        // Window flags and requestFeature must come before setContentView, because requestFeature
        // throws once content is set. The overlay feature lets the preview draw under the action
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar actionBar = getActionBar();
        // The leading 33 and 55 are the alpha bytes of these ARGB colours, so both bars stay
        // mostly see-through over the preview.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33450808")));
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#55450808")));
        actionBar.setTitle(getString(R.string.cameraalignment).toUpperCase());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        BrateVioAndroidHelper.centerActionBarTitle(this);

        setContentView(R.layout.camera_alignment);

        // Bloqueamos la orientacion para que sea landscape
        if (BrateVioAndroidHelper.comprobar_orientacion(this) == 0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Create an instance of Camera
        myCamera = getCameraInstance();
        // Without a camera, no preview is added and the device list is not fetched, so the line
        // keeps its layout position.
        if (myCamera == null) {
            Log.d("camera null", "camera null");
        } else {
            // Create our Preview view and set it as the content of our activity.
            myCameraSurfaceView = new CameraPreview(this, myCamera, false);
            preview = (FrameLayout) findViewById(R.id.camera_preview);
            preview.addView(myCameraSurfaceView);

            // The fetch runs once per creation, with the model as its only parameter.
            DevicesTask task = new DevicesTask();
            task.execute(new String[]{Build.MODEL});
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    // px selects the case. -2 asks whether to centre the line, -1 centres it vertically, and any
    // other value is the y pixel where the line's middle goes. Example: with a height of 800 and a
    // 20 px line (10 dp at density 2), -1 gives a top margin of 800/2 - 20/2 = 390.
    @SuppressWarnings("deprecation")
    private void posicionarLinea(int px) {
        Log.d("posicionar linea", "posicionar linea " + px);
        if (px == -2) {
            // El dispositivo no está en la lista de dispositivos entonces
            // preguntamos si se coloca la línea en el centro
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.dispositivofueralista));
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Yes re-enters with -1, so the centred branch runs.
                    posicionarLinea(-1);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // No only shows a message, and the line stays where the layout placed it.
                    BrateVioAndroidHelper.alert("", getResources().getString(R.string.ayudanodisponible), CameraAlignment.this);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            LinearLayout linLayout = (LinearLayout) findViewById(R.id.greenline);
            Display display = getWindowManager().getDefaultDisplay();
            int width;
            int height;

            Point size = new Point();
            // getSize reports the display size in pixels.
            display.getSize(size);
            width = size.x;
            height = size.y;

            int lineheight = convertDiptoPix(10);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, lineheight);
            // Con -1 la colocamos centrada, si no en la posición indicada
            int margintop;
            if (px == -1) {
                margintop = height / 2 - lineheight / 2;
            } else {
                // For px 300 and a 20 px line, the top margin is 290, so the line's middle lands
                // at y 300.
                margintop = px - lineheight / 2;
            }

            layoutParams.setMargins(-width, margintop, 0, 0);
            linLayout.setLayoutParams(layoutParams);

            TextViewPlus textView = (TextViewPlus) findViewById(R.id.textAlign);

            LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The label spans the full width, is centred horizontally and sits 40 dp above the
            // line's top edge.
            layoutParamsTextView.setMargins(-width, margintop - convertDiptoPix(40), 0, 0);

            textView.setLayoutParams(layoutParamsTextView);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }


    /**
     * A safe way to get an instance of the Camera object.
     */
    private Camera getCameraInstance() {
        // Any exception from Camera.open, such as when another app holds the camera, is swallowed.
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
        }
        return c; // returns null if camera is unavailable
    }


    @Override
    protected void onResume() {
        super.onResume();
        // These branches run after onPause has cleared both fields, or when onCreate could not
        // open the camera. If the camera still cannot be opened, the preview is not rebuilt.
        if (myCamera == null) {
            // Create an instance of Camera
            myCamera = getCameraInstance();
            if (myCamera == null) {
                return;
            }
        }
        // The preview is created only once a camera exists, because CameraPreview receives the
        // camera at construction.
        if (myCameraSurfaceView == null) {
            FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
            // Create our Preview view and set it as the content of our activity.
            myCameraSurfaceView = new CameraPreview(this, myCamera, false);
            preview.addView(myCameraSurfaceView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myCamera != null) {
            // The preview is stopped before the release. The view is removed so that onResume
            // binds a fresh one to the newly opened camera.
            myCamera.stopPreview();
            myCamera.release();
            myCamera = null;
        }
        if (myCameraSurfaceView != null) {
            FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
            preview.removeView(myCameraSurfaceView);
            myCameraSurfaceView = null;
        }

    }

    private void releaseCamera() {
        if (myCamera != null) {
            // The preview callback is cleared before the release. Setting the field to null makes
            // onResume reopen the camera.
            myCamera.setPreviewCallback(null);
            myCamera.release(); // release the camera for other applications
            myCamera = null;
        }
    }

    // Calculating dp to pixels
    public float getDensity(Context context) {
        // density is the dp-to-pixel scale factor, for example 2.0 on an xhdpi screen.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;

        return density;
    }

    // Converting dp to pixel
    public int convertDiptoPix(int dip) {
        float density = getDensity(this);
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 1.75 gives
        // 17.5 + 0.5 = 18.
        int pix = (int) (dip * density + 0.5f);

        return pix;
    }

    // Converting pixel to dp
    public int convertPixtoDip(int pix) {
        float density = getDensity(this);
        int dip = (int) ((pix - 0.5f) / density);

        return dip;
    }

    // If the model already begins with the manufacturer, only the model is returned, so the name
    // is not repeated. Otherwise both are joined: manufacturer "abc" and model "Q1" give "Abc Q1".
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    private String capitalize(String s) {
        // Null or empty input gives an empty string; otherwise only the first character can
        // change.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public void mostrarProgressDialog(String mensaje, Context context, boolean cancelable) {
        // Shows an indeterminate dialog with no title. With cancelable false, the back key cannot
        // close it, so the task's onPostExecute has to dismiss it.
        progresDialog = ProgressDialog.show(context, "", mensaje, true);
        progresDialog.setCancelable(cancelable);
    }

    public void quitarProgressDialog(Context context) {
        progresDialog.dismiss();
    }

    // Returns the list saved by setDevices, or the bundled devices.json asset if nothing has been
    // saved yet. The asset is read on every call, even when a saved value exists, because the
    // default argument is evaluated first.
    public String getDevices() {
        SharedPreferences prefs = getSharedPreferences("airview", MODE_PRIVATE);
        String restoredText = prefs.getString("devices", loadJSONFromAsset("devices.json"));
        return restoredText;
    }

    // Guardamos la lista de dispositivos en las preferencias
    public void setDevices(String devices) {
        SharedPreferences prefs = getSharedPreferences("airview", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("devices", devices);
        // commit writes synchronously; here it is called from the background thread in
        // doInBackground.
        editor.commit();
    }

    // Cargamos el JSON de devices desde los assets
    public String loadJSONFromAsset(String file) {
        String json = null;
        try {

            InputStream is = getAssets().open(file);

            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8. An IOException gives null.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    // doInBackground runs the download on a worker thread. onPreExecute and onPostExecute run on
    // the UI thread, which is why the dialog and the line are handled there.
    private class DevicesTask extends AsyncTask<String, String, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which runs after it.
         */
        String deviceName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mostrarProgressDialog(getResources().getString(R.string.loading), CameraAlignment.this, false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Upper-casing here and on every list entry makes the matching case-insensitive.
            deviceName = params[0].toUpperCase();

            HttpClient myClient = new DefaultHttpClient();
            HttpPost myConnection = new HttpPost("http://service.example/devices.json");

            String responseBody;
            try {

                HttpResponse response = myClient.execute(myConnection);
                // An error reply is no device list: it goes to the fallback below and is not stored.
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException(response.getStatusLine().toString());
                }
                responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                // Only a successful reply body is cached, and it replaces any list saved earlier.
                setDevices(responseBody);

            } catch (Exception e) {
                // Si no se puede descargar cargamos el que tenemos en almacenamiento
                responseBody = getDevices();
            } finally {
                // The connection manager is shut down whether or not the request succeeded.
                myClient.getConnectionManager().shutdown();
            }

            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            quitarProgressDialog(CameraAlignment.this);
            try {
                // Entries are checked in list order, and the first match wins. An entry matches if
                // the device name contains its MODEL, or else any of its comma-separated CODE
                // values. Example: the name "ABC-Q1 PLUS" matches an entry whose MODEL is "Q1". A
                // match whose Centered is "x" centres the line; otherwise its px value is used.
                JSONArray jArray = new JSONArray(result);
                // Si el modelo contiene uno de la lista, colocamos la línea y salimos
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json = jArray.getJSONObject(i);

                    // A missing MODEL, or in the next branch a missing CODE, throws a
                    // JSONException, which ends the loop and reaches the outer catch.
                    String modelo = json.getString("MODEL").toUpperCase();
                    String codigos;

                    if (deviceName.contains(modelo)) {
                        if (json.getString("Centered").equals("x")) {
                            // Colocamos la línea en medio
                            posicionarLinea(-1);
                            return;
                        }


                        // A missing or non-numeric px throws here and falls to the outer catch,
                        // which asks the user.
                        int px = json.getInt("px");
                        posicionarLinea(px);
                        return;

                    } else {
                        codigos = json.getString("CODE").toUpperCase();
                        // When MODEL does not match and CODE is blank, the entry is skipped.
                        if (!codigos.trim().equals("")) {
                            String[] separated = codigos.split(",");
                            for (String codigo : separated) {
                                Log.d("codigos", "codigo: " + codigo + "   devicename:" + deviceName);

                                if (deviceName.contains(codigo.trim())) {
                                    // Here a missing Centered or px is caught locally instead, so
                                    // the search goes on with the next entry.
                                    try {
                                        if (json.getString("Centered").equals("x")) {
                                            // Colocamos la línea en medio
                                            posicionarLinea(-1);
                                            return;
                                        }
                                        int px = json.getInt("px");

                                        posicionarLinea(px);
                                        return;

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Stops at the first matching code whose data could not be
                                    // read, so later codes of the same entry are not tried.
                                    break;
                                }


                            }

                        }

                    }
                }
                // En el caso de que ninguno coincida preguntamos al usuario
                posicionarLinea(-2);
            } catch (JSONException e) {
                // Malformed JSON, or a MODEL or CODE field missing from an entry, also leads to
                // asking the user.
                e.printStackTrace();
                posicionarLinea(-2);
            }
        }
    }
}
