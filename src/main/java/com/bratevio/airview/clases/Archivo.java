/*
 * Describes one photo or video the app stored, and turns the patient name and file name into the
 * on-disk path under the external storage's "Airtraq Mobile" folder. Reading, deleting, renaming
 * and exporting all act on that path. Because the patient name is part of the path, rename must
 * move the file before it changes nombrePaciente; otherwise later calls would point at a file that
 * is not there. Instances also go through Java serialization to byte arrays, for example to travel
 * in the "archivo" intent extra between screens.
 */
package com.bratevio.airview.clases;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * Foto (tipo 0) o vídeo (tipo 1) guardado por la app en "Airtraq Mobile/" + nombrePaciente + "_" + rutaArchivo.
 */
public class Archivo implements Serializable {

	private long idArchivo;
	private int tipo;
	private Date fecha;
	private String nombrePaciente;
	private String descripcion;
	private String rutaArchivo;

	public Archivo(long idArchivo, int tipo, Date fecha, String nombrePaciente, String descripcion, String rutaArchivo) {
		this.idArchivo = idArchivo;
		this.tipo = tipo;
		this.fecha = fecha;
		this.nombrePaciente = nombrePaciente;
		this.descripcion = descripcion;
		this.rutaArchivo = rutaArchivo;
	}

	public long getIdArchivo() {
		return idArchivo;
	}

	public int getTipo() {
		return tipo;
	}

	public Date getFecha() {
		return fecha;
	}

	public String getNombrePaciente() {
		return nombrePaciente;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getRutaArchivo() {
		return rutaArchivo;
	}

	/*
	 * Ruta del archivo en disco, la misma que usa Principal al guardarlo
	 */
	public String getRutaCompleta(Context context) {
		// The path is built from external storage only; for example nombrePaciente "Airtraq_9" and
		// rutaArchivo "v.mp4" give <storage>/Airtraq Mobile/Airtraq_9_v.mp4.
		return Environment.getExternalStorageDirectory() + "/Airtraq Mobile/" + nombrePaciente + "_" + rutaArchivo;
	}

	public Bitmap getBitmapFromFileSystem(Context context) {
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
		// callers get null rather than an exception.
		return BitmapFactory.decodeFile(getRutaCompleta(context));
	}

	public boolean borrarFoto(Context context) {
		// Returns false when the file is missing or cannot be removed; the object's fields stay as
		// they were either way.
		return new File(getRutaCompleta(context)).delete();
	}

	/*
	 * Renombra el archivo en disco; el nombre cambia solo si el archivo se ha podido renombrar
	 */
	public void rename(String nuevoNombre, Context context) {
		File origen = new File(getRutaCompleta(context));
		// The target stays in the same folder and keeps the "_" + rutaArchivo suffix, so only the
		// patient prefix changes. renameTo reports failure by returning false, which keeps the
		// field matching the file on disk.
		if (origen.renameTo(new File(origen.getParentFile(), nuevoNombre + "_" + rutaArchivo))) {
			nombrePaciente = nuevoNombre;
		}
	}

	/*
	 * Copia el archivo a la carpeta pública DCIM del dispositivo
	 */
	public boolean exportarFoto(Context context) {
		try {
			File carpeta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			// The result of mkdirs is ignored; if the folder still cannot be used, Files.copy
			// throws and the catch returns false.
			carpeta.mkdirs();
			// The copy keeps the patient_file name, so exporting the same file again overwrites
			// the earlier copy.
			Files.copy(new File(getRutaCompleta(context)).toPath(), new File(carpeta, nombrePaciente + "_" + rutaArchivo).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public byte[] serializeObject() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bos);
			// Writes this object with its Date; any write failure is printed and turned into a
			// null return.
			out.writeObject(this);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bos.toByteArray();
	}

	public static Archivo deserializeObject(byte[] data) {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			// Any failure, including unreadable bytes or an object of another class, is printed
			// and yields null, so callers must check for null.
			return (Archivo) in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
