/*
 * Builds a POST request that creates a user account and reads the reply as a wrapper around a
 * User. One constructor is for plain sign-up and the other also takes a
 * SocialRegistrationResponse. getJsonBody turns that choice into the "source" field: "app" when
 * there is no social response, or the source, photo and parsed raw JSON taken from it. The opt-in
 * boxes become an array of key/value objects, and phone, address, city and state are sent only
 * when non-null. As with the login requests, a non-empty uuid is added as a header.
 */
package com.quavaren.hubbard.volley;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.quavaren.hubbard.data.AppConfig;
import com.quavaren.hubbard.data.SocialRegistrationResponse;
import com.quavaren.hubbard.data.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationRequest extends HubbardRequest<User> {

    private static final String JSON_FIRST_NAME = "first_name";
    private static final String JSON_LAST_NAME = "last_name";
    private static final String JSON_EMAIL = "email";
    private static final String JSON_PASSWORD = "password";
    private static final String JSON_ZIP = "zip";
    private static final String JSON_DATE_OF_BIRTH = "date_of_birth";
    private static final String JSON_OPT_IN_FIELDS = "opt_in_fields";
    private static final String JSON_OPT_IN_KEY = "key";
    private static final String JSON_OPT_IN_VALUE = "value";
    private static final String JSON_RAW = "raw";
    private static final String JSON_PHOTO = "photo";
    private static final String JSON_SOURCE = "source";
    /**
     * Source value written for plain sign-ups, used only when no social response is held.
     */
    private static final String JSON_SOURCE_APP = "app";
    private static final String JSON_PHONE = "phone";
    private static final String JSON_ADDRESS = "address";
    private static final String JSON_CITY = "city";
    private static final String JSON_STATE = "state";

    private final String _firstName;
    private final String _lastName;
    private final String _email;
    private final String _password;
    private final String _zip;
    private final String _dateOfBirth;
    /**
     * May be null; getJsonBody then sends an empty opt-in array.
     */
    private final List<AppConfig.OptInBox> _optInBoxes;
    /**
     * Null when built by the first constructor; that choice decides the source, raw and photo
     * fields of the body.
     */
    private final SocialRegistrationResponse _socialRegistrationResponse;
    private final String _nonLoggedInUuid;
    private final String _phone;
    private final String _address;
    private final String _city;
    private final String _state;

    public UserRegistrationRequest(String url, String firstName, String lastName, String email, String password,
                                   String phone, String address, String city, String state,
                                   String zip, String dateOfBirth, List<AppConfig.OptInBox> optInBoxes, String nonLoggedInUuid,
                                   Response.Listener<User> listener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<User>>() {}, Method.POST, url, listener, errorListener);
        _firstName = firstName;
        _lastName = lastName;
        _email = email;
        _password = password;
        _zip = zip;
        _dateOfBirth = dateOfBirth;
        _optInBoxes = optInBoxes;
        // No social data here, so getJsonBody later writes source "app" and leaves out raw and
        // photo.
        _socialRegistrationResponse = null;
        _nonLoggedInUuid = nonLoggedInUuid;
        _phone = phone;
        _address = address;
        _city = city;
        _state = state;
        setShouldCache(false);
    }

    public UserRegistrationRequest(String url, String firstName, String lastName, String email, String password,
                                   String phone, String address, String city, String state,
                                   String zip, String dateOfBirth, List<AppConfig.OptInBox> optInBoxes,
                                   SocialRegistrationResponse socialResponse, String nonLoggedInUuid,
                                   Response.Listener<User> listener, Response.ErrorListener errorListener) {
        super(new TypeToken<ResponseWrapper<User>>() {}, Method.POST, url, listener, errorListener);
        _firstName = firstName;
        _lastName = lastName;
        _email = email;
        _password = password;
        _zip = zip;
        _dateOfBirth = dateOfBirth;
        _optInBoxes = optInBoxes;
        // When socialResponse is non-null, the body takes source, photo and raw from it instead of
        // source "app"; a null value behaves like the first constructor.
        _socialRegistrationResponse = socialResponse;
        _nonLoggedInUuid = nonLoggedInUuid;
        _phone = phone;
        _address = address;
        _city = city;
        _state = state;
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null and "" both count as no uuid, so the base headers pass through unchanged.
        if (TextUtils.isEmpty(_nonLoggedInUuid)) {
            return super.getHeaders();
        }

        Map<String, String> headers = super.getHeaders();
        // The base headers are copied into a map sized one larger rather than edited in place, and
        // "uuid" overwrites any entry of that name.
        Map<String, String> newHeaders = new HashMap<>(headers.size() + 1);
        newHeaders.putAll(headers);
        newHeaders.put("uuid", _nonLoggedInUuid);
        return newHeaders;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // Built before the main object so that "opt_in_fields" is always present. A null or empty
        // list gives [], and two boxes give two objects such as {"key":..,"value":true}.
        JSONArray optInArray = new JSONArray();
        if (_optInBoxes != null) {
            for (AppConfig.OptInBox optIn : _optInBoxes) {
                optInArray.put(new JSONObject()
                    .put(JSON_OPT_IN_KEY, optIn.getOptInKey())
                    .put(JSON_OPT_IN_VALUE, optIn.isSelected()));
            }
        }

        // Android's JSONObject.put removes a key whose value is null, so a null name, email,
        // password, zip or date of birth is left out of the body rather than sent as null.
        JSONObject json = new JSONObject()
            .put(JSON_FIRST_NAME,    _firstName)
            .put(JSON_LAST_NAME,     _lastName)
            .put(JSON_EMAIL,         _email)
            .put(JSON_PASSWORD,      _password)
            .put(JSON_ZIP,           _zip)
            .put(JSON_DATE_OF_BIRTH, _dateOfBirth)
            .put(JSON_OPT_IN_FIELDS, optInArray);

        // These four fields are added only when non-null.
        if (_phone != null) json.put(JSON_PHONE, _phone);
        if (_address != null) json.put(JSON_ADDRESS, _address);
        if (_city != null) json.put(JSON_CITY, _city);
        if (_state != null) json.put(JSON_STATE, _state);

        if (_socialRegistrationResponse != null) {
            // The raw string is parsed into a JSONObject so it is nested as an object rather than
            // as quoted text. A raw value that is not a valid JSON object makes the constructor
            // throw JSONException, which getJsonBody passes on to its caller.
            JSONObject rawObject = new JSONObject(_socialRegistrationResponse.getRaw());
            json.put(JSON_RAW, rawObject)
                .put(JSON_PHOTO, _socialRegistrationResponse.getPhoto())
                .put(JSON_SOURCE, _socialRegistrationResponse.getSource());
        } else {
            // Without social data the source is the fixed "app" value, and no raw or photo keys
            // appear.
            json.put(JSON_SOURCE, JSON_SOURCE_APP);
        }

        return json;
    }
}
