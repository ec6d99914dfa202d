/*
 * Turns a raw Volley response into a typed result in two stages. First the reply bytes are
 * streamed through a SAX parser into the handler given at construction. Then the subclass's
 * createFromXmlHandler reads the filled handler to build the result. The handler is the state
 * shared between the two stages. Every parse writes into that same instance, so each parse depends
 * on the handler resetting itself when a document starts.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Parses the XML reply into the handler, then builds the result from it. The result may be null.
 * A reply that is not well-formed XML becomes a ParseError.
 */
public abstract class XmlRequest<T> extends Request<T> {
    /**
     * Passed to the parser on every response and then handed to createFromXmlHandler, so that
     * method always sees what the latest parse collected.
     */
    private final XmlItemHandler _handler;
    private final Response.Listener<T> _listener;

    public XmlRequest(int method, String url, XmlItemHandler handler,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _handler = handler;
        _listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // A new SAX parser is made for each response, but the handler is reused. The whole
            // body is held in memory as a byte array and read from there.
            SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(response.data), _handler);
            // Cache headers come from the HTTP response, so Volley's cache keeps the reply as long
            // as those headers allow. Any non-null cache entry is stored with the result.
            return Response.success(createFromXmlHandler(_handler), HttpHeaderParser.parseCacheHeaders(response));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // All three parse failures reach the error listener as one ParseError that wraps the
            // original exception. The success listener is never called.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    /**
     * Called once per response, right after a successful parse. Its return value goes to the
     * listener unchanged, and null is allowed.
     */
    protected abstract T createFromXmlHandler(XmlItemHandler handler);
}
