package com.brarobex.android.utils.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * This class facilitates the task of establishing an http connection.
 * 
 * It is required to call the connect method before getInputStream.
 * 
 * 
 */
public class HttpConnector {
	private final String mURL;
	private HttpURLConnection mConnection;
	private InputStream mInputStream;
	private ConnectionOptions mOptions = new ConnectionOptions();
	private int mResponseCode = -1;
	private long mContentLenght = -1;

	/**
	 * Establish a connection to the specified URL.
	 * 
	 * @param url
	 *            the URL of the HttpConnection
	 */
	public HttpConnector(String url) {
		mURL = url;
	}

	/**
	 * Establish a connection to the specified URL with the specified options.
	 * 
	 * @param url
	 *            the URL of the HttpConnection
	 * @param options
	 *            custom options for this connection. Must not be null.
	 * @see ConnectionOptions
	 */
	public HttpConnector(String url, ConnectionOptions options) {
		this(url);

		if (options == null) {
			throw new IllegalArgumentException("Options can't be null");
		}

		mOptions = options;
	}

	/**
	 * Establishes the connection to the URL, this connection doesn't have
	 * output or request method specified.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs while creating the output stream.
	 */
	public void connect() throws IOException {
		connect(null, null);
	}

	/**
	 * Establises the connection to the URL
	 * 
	 * @param requestMethod
	 *            the http method used to make the request to the server
	 *            (GET,POST,HEAD,OPTIONS,PUT,DELETE,TRACE).
	 * @throws IOException
	 */
	public void connect(final String requestMethod) throws IOException {
		connect(requestMethod, null);
	}

	/**
	 * Establises the connection to the URL
	 * 
	 * @param requestMethod
	 *            the http method used to make the request to the server
	 *            (GET,POST,HEAD,OPTIONS,PUT,DELETE,TRACE).
	 * @param output
	 *            whether this HttpConnecton has any output, typically for
	 *            clients to POST data back to the server.
	 * @throws IOException
	 */
	public void connect(final String requestMethod, final Output output)
			throws IOException {
		URL url = new URL(mURL);

		// Any earlier connection and its stream are closed first, so a connector holds at most one
		// live connection.
		terminate();

		mConnection = (HttpURLConnection) url.openConnection();
		mConnection.setConnectTimeout(mOptions.connectionTimeout);
		mConnection.setReadTimeout(mOptions.readTimeout);
		mConnection.setInstanceFollowRedirects(true);

		if (requestMethod != null) {
			mConnection.setRequestMethod(requestMethod);
		}

		if (output != null) {
			mConnection.setDoOutput(true);

			Output.RequestProperty[] requests = output.getRequestProperties();
			if (requests != null) {
				for (int i = 0; i < requests.length; i++) {
					mConnection.setRequestProperty(requests[i].getField(),
							requests[i].getValue());
				}
			}

			if (output.getData() != null) {
				BufferedOutputStream outStream = new BufferedOutputStream(
						mConnection.getOutputStream());

				// getBytes uses the platform default charset for the body.
				outStream.write(output.getData().getBytes());
				outStream.flush();
				outStream.close();
			}
		}

		// This is -1 when the content-length header is absent.
		mContentLenght = mConnection.getContentLength();
		mResponseCode = mConnection.getResponseCode();
		// For error status codes, getInputStream throws, so connect fails even though the response
		// code has already been read.
		mInputStream = mConnection.getInputStream();
	}

	/**
	 * Returns the value of the content-length header field.
	 * 
	 * @return the content length of the resource.
	 */
	public long getContentLenght() {
		return mContentLenght;
	}

	/**
	 * Returns the opened input stream after the call to the connect method.
	 * 
	 * @return the input stream
	 */
	public InputStream getInputStream() {
		return mInputStream;
	}

	/**
	 * Returns the Http response code of the established connection.
	 * 
	 * @return the response code
	 */
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * Returns the URL of this connection.
	 * 
	 * @return the URL of this connection.
	 */
	public String getURL() {
		return mURL;
	}

	/**
	 * These are the same sentinel values as a fresh instance, so the getters report "not
	 * connected" after terminate.
	 */
	private void reset() {
		mResponseCode = -1;
		mContentLenght = -1;
		mInputStream = null;
		mConnection = null;
	}

	/**
	 * Terminates the HttpConnection. Closes the connection to the HTTP server
	 * and all the streams.
	 * 
	 * Call this method at the end of the data transfer be sure that the
	 * InputStream has all of the bytes comming from the server.
	 * 
	 * @throws IOException
	 *             if an error occurs while closing the connection.
	 */
	public void terminate() throws IOException {
		if (mConnection != null) {
			mConnection.disconnect();
		}

		if (mInputStream != null) {
			mInputStream.close();
		}

		reset();
	}

	/**
	 * Container class to include additional options to for the connection
	 * class.
	 * 
	 */
	public static class ConnectionOptions {
		/**
		 * Read timeout in ms, default 60 seconds.
		 */
		public int readTimeout = 60000;

		/**
		 * Connection timeout in ms, default 10 seconds
		 */
		public int connectionTimeout = 10000;
	}

	/**
	 * This class enable to send data back to the server together with request
	 * headers.
	 * 
	 * 
	 */
	public static class Output {
		private RequestProperty[] mRequest;
		private String mData;

		/**
		 * Creates and Output to be inserted in an HttpConnection using a
		 * response text as body
		 * 
		 * @param data
		 *            the text to be send as body to the server
		 */
		public Output(final String data) {
			mData = data;
		}

		/**
		 * Creates an output for an HttpConnection with multiple request
		 * properties object
		 * 
		 * @param requests
		 *            array of request properties
		 */
		public Output(final RequestProperty... requests) {
			mRequest = requests;
		}

		/**
		 * Creates and Output to be inserted in an HttpConnection using a
		 * response text as body and multiple request properties object
		 * 
		 * @param data
		 *            the text to be send as body to the server
		 * @param requests
		 *            array of request properties
		 */
		public Output(final String data, final RequestProperty... requests) {
			mData = data;
			mRequest = requests;
		}

		public String getData() {
			return mData;
		}

		public RequestProperty[] getRequestProperties() {
			return mRequest;
		}

		public static class RequestProperty {
			private final String mField;
			private final String mValue;

			public RequestProperty(final String field, final String value) {
				mField = field;
				mValue = value;
			}

			public String getField() {
				return mField;
			}

			public String getValue() {
				return mValue;
			}

		}
	}
}
