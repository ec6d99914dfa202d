// Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory (ExoPlayer 2.9/2.10 is not served): local
// files are read directly and every other URI goes to the base factory, by default plain HTTP.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, null, () -> new UrlDataSource(userAgent));
    }

    /**
     * Ignores the context, which ExoPlayer's factory passes on so asset and content URIs can be
     * read.
     */
    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        DataSource dataSource = new DefaultDataSource(baseDataSourceFactory);
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

    /** Picks the file reader or the base source by the URI's scheme when opened. */
    private static final class DefaultDataSource implements DataSource {
        private final DataSource.Factory base;
        private final List<TransferListener> listeners = new ArrayList<>();
        private DataSource current;

        DefaultDataSource(DataSource.Factory base) {
            this.base = base;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            listeners.add(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            String scheme = dataSpec.uri.getScheme();
            // Unlike ExoPlayer, asset and content URIs go to the base factory here, and
            // /android_asset/ paths open as plain files.
            current = scheme == null || "file".equals(scheme) ? new FileDataSource() : base.createDataSource();
            for (TransferListener listener : listeners) {
                current.addTransferListener(listener);
            }
            return current.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return current.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return current == null ? null : current.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return current == null ? DataSource.super.getResponseHeaders() : current.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            if (current != null) {
                current.close();
                current = null;
            }
        }
    }

    private static final class FileDataSource implements DataSource {
        private RandomAccessFile file;
        private Uri uri;

        /**
         * Reports no transfer events, nor does the URL source; ExoPlayer's file and HTTP sources
         * report start, bytes and end.
         */
        @Override
        public void addTransferListener(TransferListener transferListener) {
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            file = new RandomAccessFile(uri.getPath(), "r");
            file.seek(dataSpec.position);
            // Ignores dataSpec.length and counts to the end of the file; ExoPlayer honours a set
            // length.
            return file.length() - dataSpec.position;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            int read = file.read(buffer, offset, readLength);
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            if (file != null) {
                file.close();
                file = null;
            }
        }
    }

    private static final class UrlDataSource implements DataSource {
        private final String userAgent;
        private HttpURLConnection connection;
        private InputStream stream;
        private Uri uri;

        UrlDataSource(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            if (dataSpec.position != 0) {
                // If the server ignores Range and sends 200 with the whole body, reads start at
                // byte 0; ExoPlayer skips position bytes then.
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-");
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new HttpDataSource.InvalidResponseCodeException(code, connection.getResponseMessage(),
                        connection.getHeaderFields(), dataSpec);
            }
            stream = connection.getInputStream();
            return connection.getContentLengthLong();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            int read = stream.read(buffer, offset, readLength);
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
