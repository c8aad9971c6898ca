/*
 * Sends one JSON command to a server over a raw socket and returns the reply as text. Each public
 * request builds a JSON object, opens a connection through createSocket, writes the JSON, reads
 * the answer and closes the socket in its finally block. createSocket connects with a 5 second
 * read timeout. It can wrap the connection in TLS with a chosen SNI name and can send a custom
 * payload first, whose HTTP-style status must be 200 or 101. The socket field holds the connection
 * closeSocket will close, so calls on one instance must not overlap, and any failure makes the
 * request return null.
 */
package com.brivevio.utilities;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.service.manager.tunnel.TLSSocketFactory;
import com.service.manager.tunnel.TunnelUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketLogin {

	/**
	 * Null skips the payload step in createSocket; otherwise it is formatted by
	 * TunnelUtils.formatCustomPayload with hostname and port before being sent.
	 */
	private final String payload;
	/**
	 * Null keeps the connection plain; any other value turns on TLS and is sent as the SNI server
	 * name in place of hostname.
	 */
	private final String sni;
	private final String hostname;
	private final int port;
	/**
	 * Set by createSocket on each request, first to the plain socket and then to the TLS socket
	 * wrapping it, so closeSocket closes the outermost layer.
	 */
	private Socket socket;

	public SocketLogin(String payload, String sni, String hostname, int port) {
		this.payload = payload;
		this.sni = sni;
		this.hostname = hostname;
		this.port = port;
	}

	/**
	 * Reads a single chunk of at most 8192 bytes, so a longer reply is cut at the first read; if
	 * the stream ends at once, read returns -1, the String constructor throws and the method
	 * returns null.
	 */
	public String login(String accessToken, String deviceId, String deviceData) {
		try {

			JsonObject jsonObject = new JsonObject();

			jsonObject.addProperty("CMD", "LOGIN");
			jsonObject.addProperty("access_token", accessToken);
			jsonObject.addProperty("device_id", deviceId);
			jsonObject.addProperty("device_data", deviceData);


			Socket socketLogin = createSocket();

			// getBytes uses the default charset, and no newline or length prefix is added, so the
			// server receives exactly the JSON text.
			socketLogin.getOutputStream().write(new Gson().toJson(jsonObject).getBytes());

			byte[] buffer = new byte[8192];

			int len = socketLogin.getInputStream().read(buffer, 0, 8192);

			return new String(buffer, 0, len);

		} catch (Exception e) {
			return null;
		} finally {
			closeSocket();
		}
	}

	/**
	 * Unlike login, keeps reading until read returns 0 or -1; if the 5 second read timeout fires
	 * first, the exception lands in the catch and the whole response is dropped for null.
	 */
	public String loadConfig(String accessToken, String deviceId, String deviceData, String customer_id) {

		try {
			JsonObject jsonObject = new JsonObject();

			jsonObject.addProperty("CMD", "LOAD_CONFIG");
			jsonObject.addProperty("access_token", accessToken);
			jsonObject.addProperty("device_id", deviceId);
			jsonObject.addProperty("device_data", deviceData);
			jsonObject.addProperty("customer_id", customer_id);

			Socket socketLogin = createSocket();

			socketLogin.getOutputStream().write(new Gson().toJson(jsonObject).getBytes());

			ByteArrayOutputStream response = new ByteArrayOutputStream();

			while (true) {

				byte[] buffer = new byte[8192];

				int len = socketLogin.getInputStream().read(buffer, 0, 8192);

				if (len <= 0) {
					break;
				}

				// The bytes are decoded once, at the end, so a character split across two reads
				// stays whole.
				response.write(buffer, 0, len);
			}
			return response.toString();

		} catch (Exception e) {
			return null;
		} finally {
			closeSocket();
		}
	}

	/**
	 * Close errors are dropped so the finally blocks of the request methods cannot replace their
	 * return value.
	 */
	private void closeSocket() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException ignored) {
		}
	}

	private Socket createSocket() throws IOException {

		socket = new Socket();
		// The timeout is set before connect but governs reads only; connect is called without its
		// own timeout.
		socket.setSoTimeout(5000);
		socket.connect(new InetSocketAddress(hostname, port));

		// The TLS layer is built over the already connected socket, so when both sni and payload
		// are set the payload travels inside TLS.
		if (sni != null) {
			socket = doSSLHandshake(hostname, sni, port);
		}

		if (payload != null) {

			String customPayload = TunnelUtils.formatCustomPayload(hostname, port, payload);

			// The full payload is written here only when injectSplitPayload returns true.
			if (TunnelUtils.injectSplitPayload(customPayload, socket.getOutputStream())) {
				socket.getOutputStream().write(customPayload.getBytes());
			}

			byte[] buffer = new byte[8192];

			int len = socket.getInputStream().read(buffer, 0, 8192);

			String responsePayload = new String(buffer, 0, len);

			// Takes the second space-separated token as the status, so for "HTTP/1.1 200
			// Connection established" it is "200"; a reply with no space or a non-numeric token
			// throws, and the callers' catch turns that into null.
			String status = responsePayload.split(" ")[1];

			int responseCode = Integer.parseInt(status);

			// Only 200 and 101 (switching protocols) let the request go on; any other code aborts
			// it.
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != 101) {
				throw new IOException("Error create connection");
			}

		}

		return socket;
	}


	/**
	 * Any failure, including a certificate or handshake error, is rethrown as IOException, so the
	 * callers return null.
	 */
	private SSLSocket doSSLHandshake(String hostname, String sni, int port) throws IOException {
		try {
			TLSSocketFactory sslSocketFactory = new TLSSocketFactory();
			// The final true makes closing the TLS socket also close the plain socket beneath it,
			// which closeSocket relies on.
			SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, hostname, port, true);

			// SNI must be set before startHandshake. The name sent is sni, while the factory gets
			// hostname.
			setSNIHost(sslSocketFactory, sslSocket, sni);
			sslSocket.addHandshakeCompletedListener(new HandshakeTunnelCompletedListener(hostname, port, sslSocket));
			sslSocket.startHandshake();
			return sslSocket;
		} catch (Exception e) {
			throw new IOException("Could not do SSL handshake: " + e);
		}
	}

	static class HandshakeTunnelCompletedListener implements HandshakeCompletedListener {

		private final String host;

		private final int port;

		private final SSLSocket sslSocket;

		HandshakeTunnelCompletedListener(String host, int port, SSLSocket sslSocket) {
			this.host = host;
			this.port = port;
			this.sslSocket = sslSocket;
		}

		@Override
		public void handshakeCompleted(final HandshakeCompletedEvent arg) {

		}

	}

	/**
	 * Chooses one of three routes by Android release. On API 24 and later it uses SSLParameters,
	 * replacing any earlier server names with this single one. Before that it uses
	 * SSLCertificateSocketFactory.setHostname when the factory is one. Otherwise it calls a public
	 * setHostname(String) found by reflection on the socket class, and if that is missing or fails
	 * the error is swallowed and the handshake proceeds without it.
	 */
	public void setSNIHost(final SSLSocketFactory factory, final SSLSocket socket, final String hostname) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			final SNIHostName sni = new SNIHostName(hostname);
			final SSLParameters sslParams = socket.getSSLParameters();
			final List<SNIServerName> list = new ArrayList<>(1);
			list.add(sni);
			sslParams.setServerNames(list);
			socket.setSSLParameters(sslParams);
		} else if (factory instanceof SSLCertificateSocketFactory) {
			((SSLCertificateSocketFactory) factory).setHostname(socket, hostname);
		} else {
			try {
				final Method method = socket.getClass().getMethod("setHostname", new Class[]{String.class});
				method.invoke(socket, hostname);
			} catch (final Throwable e) {
			}
		}
	}
}
