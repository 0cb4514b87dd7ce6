package com.brarobex.android.utils.loader;

import com.brarobex.android.utils.cache.FileCache;
import com.brarobex.android.utils.http.HttpStreamTransfer;
import com.brarobex.android.utils.loader.task.Task;

/**
 * Will load a stream from a remote connection and call
 * a listener on every transfer update when the task provides one.
 */
public final class ByteReadLoader extends Loader<ByteReadLoader.ByteTask> {

    /***********************************************************************************************
     * Nested Classes
     */

    /**
     * Depending on transfer customizations return not null
     * to listen for updates.
     */
    public interface ByteReadListener {

        /** The total bytes for the content and the progress reported by the transfer **/
        public void onBytesRead(long totalOfContent, long lastRead);
    }

    public static abstract class ByteTask implements Task{

        public abstract ByteReadListener getOnByteReadListener();
    }

    private final class ByteTaskLoader extends TaskLoader implements HttpStreamTransfer.OnTransferListener{

        private final HttpStreamTransfer transfer;
        private final ByteReadListener listener;

        public ByteTaskLoader(ByteTask task) {
            super(task);

            // The transfer is created once and reused so the listener stays attached to the
            // instance that actually downloads.
            transfer = super.getStreamTransfer();
            transfer.setOnTransferListener(this);
            listener = task.getOnByteReadListener();
        }

        @Override
        public HttpStreamTransfer getStreamTransfer() {
            return transfer;
        }

        @Override
        public void onTransferUpdate(long lastRead) {
             // Tasks may return no listener; updates are then ignored.
             if(listener != null){
                 // Reports the content length as given by the transfer with each update.
                 listener.onBytesRead(transfer.getContentLenght(),lastRead);
             }
        }
    }

    /***********************************************************************************************
     * ByteReadLoader
     */

    public ByteReadLoader(FileCache cache) {
        super(cache);
    }

    /***********************************************************************************************
     * Protected
     */

    @Override
    protected TaskLoader getDefaultTaskLoader(ByteTask task) {
        return new ByteTaskLoader(task);
    }
}
