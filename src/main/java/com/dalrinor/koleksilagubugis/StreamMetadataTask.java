/*
 * doInBackground fetches and strips the status page, storing the URL and a status code in fields
 * that onPostExecute then reports. With the Listener constructor, only onTrackInfoLoaded hears the
 * result. With the ItemListener constructor, the result goes to onResult, preceded by onStatus
 * when the status is not zero.
 */
package com.dalrinor.koleksilagubugis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with a live stream's URL, reads the statistics of its SHOUTcast v1 server from the
 * status page /7.html. A lookup that fails gives LoadResult.none(), and an ItemListener also
 * hears the status: -3 when no page came, -1 when the page is no status line.
 */
final class StreamMetadataTask extends TrackInfoLoader<String, LoadResult> {
    private final ItemLoader.ItemListener itemListener;
    private String url;
    /**
     * Stays 0 after a lookup that produced a result.
     */
    private int status;

    StreamMetadataTask(TrackInfoLoader.Listener listener) {
        super(listener);
        itemListener = null;
    }

    StreamMetadataTask(ItemLoader.ItemListener itemListener) {
        super(null);
        this.itemListener = itemListener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            URL statusPage = new URL(new URL(url), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // A SHOUTcast v1 server sends the status page only to browsers, the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                // Lines are joined with no separator before the tags are stripped.
                for (String line = in.readLine(); line != null; line = in.readLine())
                    page.append(line);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            status = -3;
            return LoadResult.none();
        }
        // Example: "<html><body>text</body></html>" becomes "text". An IllegalArgumentException
        // thrown while making the LoadResult is reported as status -1.
        try {
            // The status line is the page's text without its tags.
            return new LoadResult(page.toString().replaceAll("<[^>]*>", "").trim());
        } catch (IllegalArgumentException e) {
            status = -1;
            return LoadResult.none();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (itemListener == null) {
            listener.onTrackInfoLoaded(result);
            return;
        }
        if (status != 0)
            itemListener.onStatus(url, status);
        itemListener.onResult(result);
    }
}
