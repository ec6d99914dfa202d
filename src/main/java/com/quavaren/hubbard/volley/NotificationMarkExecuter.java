package com.quavaren.hubbard.volley;

import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.hubbard.data.Notification;

import java.util.Collections;
import java.util.List;

/**
 * Implements a request to mark a given list of notifications.<br/>
 * <br/>
 * The response listener method has to be overriden to do anything (it is called
 * with false if there is an error).
 */
public class NotificationMarkExecuter implements Response.Listener<Boolean>, Response.ErrorListener {
    private static final String TAG = NotificationMarkExecuter.class.getSimpleName();

    private final String _apiEndpoint;
    private final String _type;

    public NotificationMarkExecuter(String apiEndpoint, String type) {

        _apiEndpoint = apiEndpoint;
        _type = type;
    }

    /**
     * The single id is wrapped in an immutable one-element list.
     */
    public void execute(int id, RequestQueue queue) {
        execute(Collections.singletonList(id), queue);
    }

    public void execute(List<Integer> ids, RequestQueue queue) {
        // This object is both the response and the error listener. _type appears only in the error
        // log and is not sent.
        queue.add(new Notification.NotificationMarkRequest(_apiEndpoint, ids, this, this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w(TAG, "Error marking notification as " + _type + ": " + error.getMessage(), error);
        // A failure is reported as a false response, so an override sees both outcomes in
        // onResponse.
        onResponse(false);
    }

    @Override
    public void onResponse(Boolean response) {
        /* override to do something when received */
    }
}
