package com.bratevio.airview.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web service at service.example, listening on 127.0.0.1 (stubs/hosts maps the name there).
 * HTTP, port 80: POST /devices.json answers the device list in stubs/devices.json.
 * HTTPS, port 443 (key in stubs/server.p12, trusted through stubs/truststore.p12): GET /gmail.php?subject=..&body=..
 * with the Basic credentials of its account, USERNAME:PASSWORD, appends the decoded message to
 * target/service-messages.txt and answers "OK"; other credentials get 401.
 */
public class ServiceExample {

	public static final File MENSAJES = new File("target/service-messages.txt");
	private static final File DISPOSITIVOS = new File("stubs/devices.json");
	private static final char[] CLAVE = "airview".toCharArray();
	private static final String CUENTA = "Basic " + Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes(StandardCharsets.UTF_8));

	private static HttpServer http;
	private static HttpsServer https;

	public static synchronized void arrancar() throws Exception {
		if (http != null) {
			return;
		}
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = new FileInputStream("stubs/server.p12")) {
			almacen.load(entrada, CLAVE);
		}
		KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		claves.init(almacen, CLAVE);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(claves.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/gmail.php", ServiceExample::correo);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/devices.json", ServiceExample::dispositivos);
		http.start();
		https.start();
	}

	public static synchronized void parar() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = null;
			https = null;
		}
	}

	private static void dispositivos(HttpExchange intercambio) throws IOException {
		if (intercambio.getRequestMethod().equals("POST")) {
			responder(intercambio, 200, Files.readAllBytes(DISPOSITIVOS.toPath()));
		} else {
			responder(intercambio, 405, new byte[0]);
		}
	}

	private static void correo(HttpExchange intercambio) throws IOException {
		if (!CUENTA.equals(intercambio.getRequestHeaders().getFirst("Authorization"))) {
			responder(intercambio, 401, "Unauthorized".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> campos = new HashMap<String, String>();
		for (String par : intercambio.getRequestURI().getRawQuery().split("&")) {
			String[] partes = par.split("=", 2);
			campos.put(partes[0], URLDecoder.decode(partes.length > 1 ? partes[1] : "", StandardCharsets.UTF_8));
		}
		MENSAJES.getParentFile().mkdirs();
		Files.writeString(MENSAJES.toPath(), "Subject: " + campos.get("subject") + "\n" + campos.get("body") + "\n\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		responder(intercambio, 200, "OK".getBytes(StandardCharsets.UTF_8));
	}

	private static void responder(HttpExchange intercambio, int estado, byte[] cuerpo) throws IOException {
		intercambio.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(cuerpo);
		}
	}
}
