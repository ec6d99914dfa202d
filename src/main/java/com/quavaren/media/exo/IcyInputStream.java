/*
 * Strips metadata blocks, which occur after every metaInt bytes of data, out of a wrapped stream
 * and passes their parsed key/value pairs to a listener. Each read counts down _bytesToMetadata.
 * When the count reaches zero, readMetadata consumes one block and resets the count before the
 * read carries on. A metaInt of zero or less turns every read into a plain pass-through.
 */
package com.quavaren.media.exo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class IcyInputStream extends InputStream {

    private static final String META_TITLE_TAG = "StreamTitle";

    private final InputStream _inputStream;
    private final IcyMetadataListener _listener;
    private final int _metaInt;

    private int _bytesToMetadata = -1;

    public IcyInputStream(InputStream inputStream, IcyMetadataListener listener, int metaInt) throws IOException {
        _listener = listener;
        _inputStream = inputStream;
        _metaInt = metaInt;
        _bytesToMetadata = metaInt;
    }

    @Override
    public int read() throws IOException {
        if (_metaInt <= 0) {
            return _inputStream.read();
        } else if (_bytesToMetadata > 0) {
            final int c = _inputStream.read();
            if (c >= 0) {
                _bytesToMetadata--;
            }
            return c;
        } else {
            readMetadata();
            return read();
        }
    }

    @Override
    public int read(byte[] buff) throws IOException {
        return read(buff, 0, buff.length);
    }

    @Override
    public int read(byte[] buff, int offset, int length) throws IOException {
        if (_metaInt <= 0) {
            return _inputStream.read(buff, offset, length);
        } else if (_bytesToMetadata > 0) {
            // Capping the length keeps one call from crossing into a metadata block, so with 10
            // bytes left and length 4096 at most 10 bytes are returned.
            final int n = _inputStream.read(buff, offset, Math.min(_bytesToMetadata, length));
            if (n >= 0) {
                _bytesToMetadata -= n;
            }
            return n;
        } else {
            // readMetadata has reset the counter, even for an empty block, so the retry reads
            // stream data.
            readMetadata();
            return read(buff, offset, length);
        }
    }

    @Override
    public void close() throws IOException {
        if (_inputStream != null) {
            _inputStream.close();
        }
    }

    @Override
    public String toString() {
        return " BytesToMeta[" + _bytesToMetadata + "] MetaInt[" + _metaInt + "]";
    }

    private void readMetadata() throws IOException {
        _bytesToMetadata = _metaInt;

        // The length byte counts 16-byte units, so 2 means 32 bytes. End of stream gives -1 and so
        // -16, which returns with only the counter reset.
        final int metaSize = _inputStream.read() * 16;
        if (metaSize <= 0) {
            return;
        }

        final byte[] metaBuff = new byte[metaSize];
        // A single read may return fewer bytes than asked, so the loop runs until the block is
        // full or the stream ends.
        for (int offset = 0; offset < metaSize; ) {
            final int n = _inputStream.read(metaBuff, offset, metaSize - offset);
            if (n < 0) {
                return;
            }

            offset += n;
        }

        int metaEnd = metaSize;
        // Trailing zero bytes are padding and are cut before decoding.
        while (metaEnd > 0 && metaBuff[metaEnd - 1] == 0) {
            metaEnd--;
        }

        String metaString = new String(metaBuff, 0, metaEnd, "UTF-8");

        Map<String, String> metaData = new HashMap<>();
        // Splits key='value'; pairs, so "StreamTitle='A';" maps StreamTitle to A. Parsing stops at
        // the first pair that lacks either delimiter.
        while (metaString.length() > 0) {
            int i = metaString.indexOf("='");
            if (i < 0) {
                break;
            }

            String key = metaString.substring(0, i);
            metaString = metaString.substring(i + 2);

            i = metaString.indexOf("';");
            if (i < 0) {
                break;
            }

            String value = metaString.substring(0, i);
            metaString = metaString.substring(i + 2);

            metaData.put(key, value);
        }

        if (_listener != null && !metaData.isEmpty()) {
            // The title is null when no StreamTitle pair was parsed.
            final String title = metaData.get(META_TITLE_TAG);
            _listener.onMetadataReceived(title, metaData);
        }
    }

    public interface IcyMetadataListener {
        void onMetadataReceived(String title, Map<String, String> metadata);
    }
}
