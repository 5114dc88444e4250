/*
 * doInBackground builds the status page URL from the stream URL, fetches it with fetch, and turns
 * the body into a ShoutcastInfo with parse. Any failure becomes ShoutcastInfo.empty() plus a code.
 * url and code are written on the background thread and read by onPostExecute on the main thread.
 * code stays 0 on success, so only failures reach onStatusChanged.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html) of the server behind a stream URL. Its body holds "current
 * listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * When the page can't be had (code -1) or isn't such a page (code -3), onStatusChanged gets the
 * stream URL and the code, then onShoutcastInfo gets ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends InfoTask<String, ShoutcastInfo> {
    /**
     * Lazy and DOTALL, so it takes the text of the first body element even when it spans several
     * lines, in any letter case.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onStatusChanged(String message, int code);
    }

    private final Listener listener;
    private String url;
    /**
     * 0 on success, -1 when the page could not be fetched, -3 when it was fetched but did not
     * parse.
     */
    private int code;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL streamUrl = new URL(url);
            // Keeps the protocol, host and port and replaces the path. A stream on host h, port
            // 8000, path /live is asked for /7.html on h:8000. With no port in the URL, getPort()
            // is -1 and the protocol's default port is used.
            page = fetch(new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html"));
        } catch (IOException e) {
            // A malformed stream URL is also an IOException, so it too ends as code -1.
            code = -1;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = parse(page);
        // An identity check, because parse returns the shared empty instance for every page it
        // cannot read.
        if (info == ShoutcastInfo.empty()) {
            code = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (code != 0) {
            listener.onStatusChanged(url, code);
        }
        listener.onShoutcastInfo(info);
    }

    private static String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            // The servers hand the status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 10 s, so a server that never answers cannot hold the task
            // indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // disconnect runs on every path, including the throw for a non-200 response.
            connection.disconnect();
        }
    }

    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return ShoutcastInfo.empty();
        }
        // Html.fromHtml strips tags and decodes entities before the split. The limit of 7 keeps
        // commas inside the song title: 5,1,9,100,3,128,Rain, Wind gives the title "Rain, Wind".
        String[] fields = Html.fromHtml(body.group(1)).toString().trim().split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                // A non-number in any of the first six fields makes the whole page count as
                // unreadable.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
