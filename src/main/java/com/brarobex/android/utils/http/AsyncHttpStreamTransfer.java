/*
 * Runs the inherited blocking stream copy on an AsyncTask and reports back on the main thread.
 * Progress updates pass through a main-looper Handler to the user's listener, and the outcome goes
 * to onTransferCompleted. connect must come first, or the copy fails and reports false.
 */
package com.brarobex.android.utils.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AsyncHttpStreamTransfer extends HttpStreamTransfer {
  private Handler mHandler;
  private OnTransferListener mListener;
	private boolean isTransfering = false;

  public AsyncHttpStreamTransfer(String url) {
	super(url);
	init();
  }

  public AsyncHttpStreamTransfer(String url, TransferOptions options) {
	super(url, options);
	init();
  }

	private void init() {
		// Bound to the main looper, so posted updates run on the UI thread whichever thread
		// produced them.
		mHandler = new Handler(Looper.getMainLooper());
	}

	// Forwards transfer updates to the user listener on the main thread.
	private OnTransferListener mOnTransferListener = new OnTransferListener() {
		@Override
		public void onTransferUpdate(final long current) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onTransferUpdate(current);
					}
				}
			});
		}
	};

	/**
	 * Callback method to notify completation of a transfer.
	 * 
	 * @param success
	 *            true if the transfer finished without an error.
	 */
	abstract public void onTransferCompleted(boolean success);

	@Override
	public void setOnTransferListener(final OnTransferListener listener) {
		// The base class always gets the forwarding wrapper; with a null listener the wrapper
		// still posts, but its runnables do nothing.
		super.setOnTransferListener(mOnTransferListener);
		mListener = listener;
	}

	@Override
	public boolean transfer(OutputStream output)
			throws UnsupportedOperationException {
		return transfer(output, true);
	}

	@Override
	public boolean transfer(final OutputStream output,
			final boolean autoTerminate) throws UnsupportedOperationException {
		transferAsync(output, autoTerminate);
		// The actual result is delivered through onTransferCompleted.
		return true;
	}

	private void transferAsync(final OutputStream output, final boolean autoTerminate) throws UnsupportedOperationException {
		// A second call before onPostExecute throws rather than starting a parallel copy of the
		// same input stream.
		if (!isTransfering) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected void onPreExecute() {
					isTransfering = true;
				}

				@Override
				protected Boolean doInBackground(final Void... params) {
					boolean result = false;
					try {
						// Qualified super call reaches the blocking copy; plain transfer would
						// re-enter this async override.
						result = AsyncHttpStreamTransfer.super.transfer(output,
								autoTerminate);
					} catch (IllegalArgumentException e) {
						result = false;
						e.printStackTrace();
					} catch (IOException e) {
						result = false;
						e.printStackTrace();
					}

					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Cleared before the callback, so onTransferCompleted may start another
					// transfer.
					isTransfering = false;
					onTransferCompleted(result);
				}
			}.execute();
		} else {
			throw new UnsupportedOperationException("Transfer already in progress");
		}
	}
}
