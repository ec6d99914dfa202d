package com.quavaren.media.exo;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PlaylistHttpDataSource implements HttpDataSource {
	
	private static final String TAG = PlaylistHttpDataSource.class.getSimpleName();

	private static final String FILE_EXTENSION_PLS = ".pls";
    private static final String FILE_EXTENSION_M3U = ".m3u";
    
    private static final int TYPE_UNKNOWN = 3;
    private static final int TYPE_PLS = 1;
    private static final int TYPE_M3U = 2;

    private static final int NOT_SET = -1;
    
    private static final Pattern PATTERN_PLS = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE);
    
    private static final String[] MIME_TYPE_PLS = {"audio/x-scpls"};
    private static final String[] MIME_TYPE_M3U = {"audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl", "application/mpegurl"};

    private final String _userAgent;
    private final OkHttpClient _okHttpClient;
    private final CacheControl _cacheControl;
    private final RequestProperties _defaultRequestProperties;
    private final RequestProperties _requestProperties;
    private final HttpDataSource _wrappedDataSource;
    private final List<String> _playlistItems;

    private DataSpec _dataSpec;
    private int _currentItem = NOT_SET;

    /**
     * Returns true if the path ends with the extension of a supported playlist format;
     * false otherwise.
     *
     * @param path the path to check.
     * @return true if the path is recognized by the data source as a playlist; false otherwise.
     */
    public static boolean inferIsPlaylist(String path) {
      // The match is case-sensitive, so a path ending in ".PLS" is not treated as a playlist.
      return path != null && (path.endsWith(FILE_EXTENSION_PLS) || path.endsWith(FILE_EXTENSION_M3U));
    }

    /**
   *
   * @param okHttpClient the {@link OkHttpClient} used to request the playlist file.
   * @param userAgent	  the User-Agent string sent with the playlist request.
   * @param wrappedOkHttpDataSource the {@link HttpDataSource} to be wrapped by the playlist data source
   *        that reads the media from HTTP.
   */
    public PlaylistHttpDataSource(OkHttpClient okHttpClient, String userAgent, final HttpDataSource wrappedOkHttpDataSource) {
      this (okHttpClient, userAgent, null , wrappedOkHttpDataSource, null);
    }

  	/**
     *
     * @param okHttpClient the {@link OkHttpClient} used to request the playlist file.
     * @param userAgent	  the User-Agent string sent with the playlist request.
	 * @param cacheControl the {@link CacheControl} used for the playlist request.
     * @param wrappedOkHttpDataSource the {@link HttpDataSource} to be wrapped by the playlist data source
     *        that reads the media from HTTP.
	 * @param defaultRequestProperties the default {@link RequestProperties} to be sent by this
        * 		data source to the server and set on the wrapped data source.
     */
    public PlaylistHttpDataSource(
    		OkHttpClient okHttpClient,
            String userAgent,
			CacheControl cacheControl,
            final HttpDataSource wrappedOkHttpDataSource,
			RequestProperties defaultRequestProperties) {
        this._okHttpClient = Assertions.checkNotNull(okHttpClient);
		this._userAgent = Assertions.checkNotNull(userAgent);
		this._cacheControl = cacheControl;
        this._defaultRequestProperties = defaultRequestProperties;
        this._requestProperties = new RequestProperties();
        this._wrappedDataSource = Assertions.checkNotNull(wrappedOkHttpDataSource);
        this._playlistItems = new ArrayList<>();
    }
    
	@Override
	public void addTransferListener(TransferListener listener) {
		_wrappedDataSource.addTransferListener(listener);
	}

	@Override
	public Uri getUri() {
		return _wrappedDataSource.getUri();
	}

	@Override
	public Map<String, List<String>> getResponseHeaders() {
		return _wrappedDataSource.getResponseHeaders();
	}

	@Override
	public void setRequestProperty(String name, String value) {
		Assertions.checkNotNull(name);
		Assertions.checkNotNull(value);
		// Kept here for the playlist request and also passed on at once to the wrapped source for
		// the media requests.
		_requestProperties.set(name, value);
		_wrappedDataSource.setRequestProperty(name, value);
	}

	@Override
	public void clearRequestProperty(String name) {
		Assertions.checkNotNull(name);
		_requestProperties.remove(name);
		_wrappedDataSource.clearRequestProperty(name);
	}

	@Override
	public void clearAllRequestProperties() {
		_requestProperties.clear();
		_wrappedDataSource.clearAllRequestProperties();
	}

	@Override
	public long open(DataSpec dataSpec) throws HttpDataSourceException {
		this._dataSpec = dataSpec;
		// The playlist is fetched and parsed only on the first open. Later opens reuse the stored
		// items and index, which are never cleared.
		if(_currentItem == NOT_SET) {
			if(dataSpec.uri.getLastPathSegment() != null &&
					Util.inferContentType(dataSpec.uri.getLastPathSegment()) == C.TYPE_HLS) {
		  		// If the path of the uri hints at the media being an HLS stream,
				// do not load the playlist file, but let the wrapped data source handle the media type.
				_playlistItems.add(dataSpec.uri.toString());
				_currentItem = 0;
			} else {
				final Request request = makeRequest(dataSpec);
				final Reader reader;
				final Response response;
				final ResponseBody responseBody;
				try {
					response = _okHttpClient.newCall(request).execute();

					responseBody = response.body();
					// A missing body is reported as an open failure, like a connection error.
					if (responseBody == null) {
						throw new IOException("Empty response body.");
					}

					reader = responseBody.charStream();
				} catch (IOException e) {
					throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(),
							e, dataSpec, HttpDataSourceException.TYPE_OPEN);
				}

				int responseCode = response.code();
				if (!response.isSuccessful()) {
					final Map<String, List<String>> headers = response.headers().toMultimap();
					responseBody.close();
					throw new InvalidResponseCodeException(responseCode, response.message(), headers, dataSpec);
				}
				final int type = inferType(dataSpec, responseBody.contentType());
				switch(type) {
					case TYPE_PLS:
						try {
							parsePls(reader);
							_currentItem = 0;
						} catch (IOException e) {
							responseBody.close();
							throw new HttpDataSourceException(
									"Error while parsing pls playlist: " + dataSpec.uri.toString(), e,
									dataSpec, HttpDataSourceException.TYPE_OPEN);
						}
						responseBody.close();
						break;
					case TYPE_M3U:
						try {
							parseM3u(reader);
							_currentItem = 0;
						} catch (IOException e) {
							responseBody.close();
							throw new HttpDataSourceException("Error while parsing m3u playlist: " + dataSpec.uri.toString(), e,
									dataSpec, HttpDataSourceException.TYPE_OPEN);
						}
						responseBody.close();
						break;
					case TYPE_UNKNOWN:
					// Unrecognized responses are closed and the request URI itself becomes the
					// single item, so the wrapped source fetches it again as media.
					default:
						responseBody.close();
						Log.d(TAG, "Unknown playlist format at " + dataSpec.uri.toString() + ", will try to open as stream.");
						_playlistItems.add(dataSpec.uri.toString());
						_currentItem = 0;
						break;
				}
			}
		}
		// Tries each item from the current index on. A failed open moves to the next item, and a
		// success leaves the index on the working item, so a later open starts there. When every
		// item fails, the index goes back to the first, so a later open tries them all again. An
		// empty playlist skips the loop and throws.
		while(_currentItem < _playlistItems.size()) {
			try {
				return _wrappedDataSource.open(makeDataSpec());
			} catch (HttpDataSourceException e) {
				Log.i(TAG, "Exception opening playlist item " + _currentItem + ": " + _playlistItems.get(_currentItem), e);
			}
			_currentItem++;
		}
		_currentItem = 0;
		throw new HttpDataSourceException("Unable to connect to any item in " + dataSpec.uri.toString(), dataSpec, HttpDataSourceException.TYPE_OPEN);
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
		return _wrappedDataSource.read(buffer, offset, readLength);
	}

	@Override
	public void close() throws HttpDataSourceException {
		// Only the wrapped source is closed. The playlist items and current index stay for the
		// next open.
		_wrappedDataSource.close();
	}

	private Request makeRequest(final DataSpec dataSpec) {
		final HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
		final Request.Builder requestBuilder = new Request.Builder().url(url);

		requestBuilder.addHeader("User-Agent", _userAgent);

		if (_cacheControl != null) {
			requestBuilder.cacheControl(_cacheControl);
		}

		if (_defaultRequestProperties != null) {
			// Each header is also set on the wrapped source, so playlist items are requested with
			// the same properties.
			for (Map.Entry<String, String> property : _defaultRequestProperties.getSnapshot().entrySet()) {
				requestBuilder.header(property.getKey(), property.getValue());
				_wrappedDataSource.setRequestProperty(property.getKey(), property.getValue());
			}
		}
		// Applied after the defaults, and header() replaces by name, so a property set on this
		// instance overrides a default with the same name.
		for (Map.Entry<String, String> property : this._requestProperties.getSnapshot().entrySet()) {
			requestBuilder.header(property.getKey(), property.getValue());
			_wrappedDataSource.setRequestProperty(property.getKey(), property.getValue());
		}

		return requestBuilder.build();
	}

	private DataSpec makeDataSpec() {
		if(_currentItem == NOT_SET) {
			return null;
		}
		final Uri uri = Uri.parse(_playlistItems.get(_currentItem));
		final DataSpec dataSpec = _dataSpec;
		// Only the URI is replaced. Position, length, key, flags and body are copied from the spec
		// given to open.
		return new DataSpec(uri, dataSpec.httpBody, dataSpec.absoluteStreamPosition, dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
	}
	
	private void parsePls(final Reader input) throws IOException {
		BufferedReader reader = new BufferedReader(input);
		String line;
		while((line = reader.readLine()) != null) {
			final Matcher matcher = PATTERN_PLS.matcher(line);
			// Entries are taken in file order, and the number after File is ignored. "file2=abc"
			// adds "abc".
			if(matcher.matches()) {
				_playlistItems.add(matcher.group(1));
			}
		}
	}
	
	private void parseM3u(final Reader input) throws IOException {
		final BufferedReader reader = new BufferedReader(input);
		String line;
		while((line = reader.readLine()) != null) {
			// Every non-empty line that does not start with # is an entry, so directives such as
			// #EXTINF are skipped.
			if(line.length() > 0 && !line.startsWith("#")) {
				_playlistItems.add(line);
			}
		}
	}
	
	private static int inferType(DataSpec dataSpec, final MediaType mediaType) {
	    // The Content-Type wins over the file extension. Only type/subtype is compared, so
	    // parameters such as charset do not stop a match.
	    if (mediaType != null) {
	      String mimeType = mediaType.type() + "/" + mediaType.subtype();
	      for (String type : MIME_TYPE_PLS) {
	        if (type.equals(mimeType)) {
	          return TYPE_PLS;
	        }
	      }
	      for (String type : MIME_TYPE_M3U) {
		        if (type.equals(mimeType)) {
		          return TYPE_M3U;
		        }
		      }
	    }
	    String path = dataSpec.uri.getLastPathSegment();
	    if(path != null) {
	      if (path.endsWith(FILE_EXTENSION_PLS)) {
	          return TYPE_PLS;
	        }
	        if (path.endsWith(FILE_EXTENSION_M3U)) {
	          return TYPE_M3U;
	        }
	    }
	    return TYPE_UNKNOWN;
	}

}
