/*
 * Builds an immutable comment from one JSON object of a comments response: its id and message, the
 * author's id and name from the nested "from" object, an optional removal flag and the creation
 * time. A missing required key or an unparsable time is reported as a JSONException, so callers
 * handle only one failure type.
 */
package com.quavaren.hubbard.fb;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    /**
     * The Z pattern letter matches numeric zone offsets such as +0000.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    public final String id;
    public final String userId;
    public final String userName;
    public final String message;
    public final Date date;
    public final boolean canRemove;

    public Comment(JSONObject comment) throws JSONException {
        id = comment.getString("id");
        JSONObject user = comment.getJSONObject("from");
        userId = user.getString("id");
        userName = user.getString("name");
        message = comment.getString("message");
        // optBoolean gives false when the key is absent, so comments without the flag count as not
        // removable.
        canRemove = comment.optBoolean("can_remove");
        try {
            // The format is shared by loaders on other threads, and parsing is not thread-safe.
            synchronized (DATE_FORMAT) {
                date = DATE_FORMAT.parse(comment.getString("created_time"));
            }
        } catch (ParseException e) {
            // The ParseException becomes a JSONException, and its cause and error position are
            // dropped.
            throw new JSONException("Unable to parse created date.");
        }
    }
}
