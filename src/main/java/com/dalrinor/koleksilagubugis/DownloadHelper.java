/*
 * Streams an HTTP GET response body into a file, reporting progress to a listener and letting it
 * stop the transfer. Status and content type are checked before the file is opened, so a rejected
 * answer creates no file. The connection is disconnected in every case, and a transfer that did
 * not complete deletes its partial file.
 */
package com.dalrinor.koleksilagubugis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP for FileDownloader.
 */
public final class DownloadHelper {

    public interface DownloadListener {
        /** Called before the body is read, with 0 when the answer gives no length. */
        void setTotalBytes(long totalBytes);

        /** The bytes read between two onProgress calls. */
        int getUpdateThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * GETs fromUri into toFile. An answer outside 2xx, or of a MIME type in unacceptableMimeTypes,
     * throws an IOException saying so. A download that fails or that the listener stops leaves no
     * file behind; a stop returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            final int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException(fromUri + ": " + status + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and case is folded before the lookup, so "Text/HTML;
                // charset=utf-8" becomes "text/html". The collection must therefore hold
                // lower-case types.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(fromUri + ": unacceptable type " + mimeType);
                }
            }

            // getContentLength gives -1 when the length is unknown or beyond int range, and that
            // becomes 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final int threshold = listener.getUpdateThreshold();

            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                final byte[] buffer = new byte[8192];
                long count = 0;
                // Progress is reported the first time the count reaches each further multiple of
                // the threshold: with 65536 and full 8192-byte reads, after the 8th read, the
                // 16th, and so on. A threshold of 0 or less reports after every read.
                long nextProgress = threshold;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                    if (count >= nextProgress) {
                        nextProgress += threshold;
                        if (listener.onProgress(count)) {
                            // Stopping leaves complete false, so the finally block deletes the
                            // partial file and the method returns normally.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                // Both streams are closed before the delete, so the file is no longer open when it
                // is removed.
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
