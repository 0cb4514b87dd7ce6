package com.brarobex.android.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class that transfer information from the HttpConnection InputStream into a
 * custom OutputStream. It is a container to add listener options.
 * 
 */
public class HttpStreamTransfer extends HttpConnector {
	private OnTransferListener mListener;
	private TransferOptions mOptions = new TransferOptions();

	/**
	 * Container class to include additional options to for the transfer class.
	 * 
	 */
	public static class TransferOptions extends ConnectionOptions {
		public int bufferSize = 1024;
	}

	/**
	 * This interface enables a class to know the current state of a stream data
	 * transfer through the HTTP connection.
	 * 
	 */
	public interface OnTransferListener {
		/**
		 * Callback method that notify an update of a data transfer
		 * 
		 * @param current
		 *            the number of bytes transfered by the current transfer.
		 */
		public void onTransferUpdate(long current);
	}

	/**
	 * Establishes a connection to the URL with default options.
	 * 
	 * @param url
	 *            the URL of the HttpConnection
	 */
	public HttpStreamTransfer(final String url) {
		super(url);
	}

	/**
	 * Establishes a connection to the URL with the specified options.
	 * 
	 * @param url
	 *            the URL of the HttpConnection
	 * @param options
	 *            custom options for the HttpConnection
	 * @see TransferOptions
	 */
	public HttpStreamTransfer(final String url, final TransferOptions options) {
		super(url, options);

		// The same options object drives both the timeouts and the buffer size. A null value
		// reaches the superclass check first, which throws.
		mOptions = options;
	}

	/**
	 * Sets the listener for this class to notifiy about the status of the
	 * transfer.
	 * 
	 * @param listener
	 *            to be notified when a transfer update occurs.
	 */
	public void setOnTransferListener(final OnTransferListener listener) {
		mListener = listener;
	}

	/**
	 * Synchronus blocking call to transfer bytes from the HttpConnection's
	 * InputStream into the provided OutputStream.
	 * 
	 * @param output
	 *            the output reference to write the bytes sent by the server.
	 * @return true when the transfer ends.
	 * @throws IOException
	 *             If the first byte cannot be read for any reason other than
	 *             the end of the file, if the input stream has been closed, or
	 *             if some other I/O error occurs.
	 */
	public boolean transfer(OutputStream output) throws IOException {
		return transfer(output, true);
	}

	/**
	 * Synchronus blocking call to transfer bytes from the HttpConnection's
	 * InputStream into the provided OutputStream.
	 * 
	 * @param output
	 *            the output reference to write the bytes sent by the server.
	 * @param autoTerminate
	 *            inidicate if a call to terminate method of the HttpConnector
	 *            has to made after completing the stream transfer.
	 * @return true when the transfer ends.
	 * @throws IOException
	 *             If the first byte cannot be read for any reason other than
	 *             the end of the file, if the input stream has been closed, or
	 *             if some other I/O error occurs.
	 * @see #terminate()
	 */
	public boolean transfer(final OutputStream output,
			final boolean autoTerminate) throws IOException {

		if (output == null) {
			throw new IllegalArgumentException("Output can't be null");
		}

		InputStream input = getInputStream();

		if (input == null) {
			throw new IOException("Connection not established");
		}

		try {
			// The buffer size must be positive. A zero buffer would make read return 0 forever.
			byte[] buffer = new byte[mOptions.bufferSize];
			long total = 0;
			int lenght;

			// The read comes before the interrupt check, so an interrupt is noticed only after the
			// current read returns, and that chunk is then dropped without being written.
			while ((lenght = input.read(buffer, 0, mOptions.bufferSize)) != -1
					&& !Thread.interrupted()) {
				output.write(buffer, 0, lenght);
				total += lenght;

				if (mListener != null) {
					// The listener gets the running total of bytes, not the size of each chunk.
					mListener.onTransferUpdate(total);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// An IndexOutOfBoundsException from read or write, such as a bufferSize that is not
			// positive, is reported as an IOException.
			throw new IOException(e.getMessage());
		} finally {
			// With autoTerminate, the connection and the caller's output stream are closed even if
			// the transfer fails, so the output cannot be reused.
			if (autoTerminate) {
				terminate();
				output.close();
			}
		}

		return true;
	}
}
