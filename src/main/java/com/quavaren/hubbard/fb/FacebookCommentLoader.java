/*
 * Loads comments in two Graph API round trips on the loader's background thread. The first request
 * turns a path into an Open Graph object id, and the second fetches that object's comments, which
 * are turned into Comment values. The factory methods build the path from string resources using
 * an artist and a title. A request error, a cancellation after either request, or a caught
 * FacebookException or JSONException ends the load with null, so callers must read null as "no
 * result".
 */
package com.quavaren.hubbard.fb;

import android.content.Context;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.quavaren.hubbard.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCommentLoader extends CompleteAsyncTaskLoader<List<Comment>> {
    private static final String JSON_GRAPH_OBJECT = "og_object";
    private static final String JSON_OBJECT_ID = "id";
    private static final String JSON_DATA = "data";

    private static final String TAG = FacebookCommentLoader.class.getSimpleName();

    public static FacebookCommentLoader newTrackCommentLoader(Context context, String artist, String title) {
        String path = context.getString(R.string.facebook_track_path_format, artist, title);
        return new FacebookCommentLoader(context, path);
    }

    public static FacebookCommentLoader newArtistCommentLoader(Context context, String artist, String title) {
        // The title is passed here as well, so the artist format resource gets the same two
        // arguments as the track format.
        String path = context.getString(R.string.facebook_artist_path_format, artist, title);
        return new FacebookCommentLoader(context, path);
    }

    private final String _path;

    public FacebookCommentLoader(Context context, String path) {
        super(context);
        _path = path;
    }

    @Override
    public List<Comment> loadInBackground() {
        // The token is read when the load runs, not when the loader was built.
        AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest request = new GraphRequest(token, _path);
        try {
            // Blocks this background thread until the response arrives.
            GraphResponse response = GraphRequest.executeAndWait(request);
            // Checked after each blocking call so that a cancelled load skips parsing and the
            // second request.
            if (isLoadInBackgroundCanceled()) {
                return null;
            }

            FacebookRequestError error = response.getError();
            if (error != null) {
                Log.e(TAG, "Error with Facebook request: " + error.getErrorMessage());
                return null;
            }

            JSONObject jsonResponse = response.getJSONObject();
            // The response must contain og_object with an id; if either is missing, a
            // JSONException is thrown and caught below.
            String objectId = jsonResponse.getJSONObject(JSON_GRAPH_OBJECT).getString(JSON_OBJECT_ID);
            // The token is read again here, so a token that changes between the two requests is
            // picked up.
            request = new GraphRequest(AccessToken.getCurrentAccessToken(), objectId + "/comments");
            response = GraphRequest.executeAndWait(request);
            if (isLoadInBackgroundCanceled()) {
                return null;
            }

            error = response.getError();
            if (error != null) {
                Log.e(TAG, "Error with Facebook comment request: " + error.getErrorMessage());
                return null;
            }

            jsonResponse = response.getJSONObject();
            // Only the data array of this one response is read.
            JSONArray comments = jsonResponse.getJSONArray(JSON_DATA);
            int numComments = comments.length();
            List<Comment> commentsList = new ArrayList<>(numComments);
            for (int i = 0; i < numComments; i++) {
                JSONObject jsonComment = comments.getJSONObject(i);
                // A single malformed comment throws and aborts the whole list, not just that
                // entry.
                Comment comment = new Comment(jsonComment);
                commentsList.add(comment);
            }
            return commentsList;

        } catch (FacebookException e) {
            Log.e(TAG, "Exception with Facebook request: " + e.getMessage(), e);
        } catch (JSONException e) {
            Log.e(TAG, "Exception parsing Facebook response: " + e.getMessage(), e);
        }
        // Reached only after one of the caught exceptions.
        return null;
    }
}
