/*
 * Carries the edited profile fields and three lists of key/boolean selections for an account edit.
 * Each list starts empty unless one is passed in, and the add methods append to it.
 * addSelectionsOf then fills in the user's current value for every key not yet listed, so it must
 * run after the changed selections are added; run first, it would claim those keys with the old
 * values. Only the email has a getter.
 */
package com.quavaren.hubbard.data;

import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data for editing a users account
 */
public class UserUpdate {
    private final String firstName;
    private final String lastName;
    private final String nickName;
    private final String dateOfBirth;
    private final String gender;
    private final String email;
    private final String phone;
    private final String address;
    private final String city;
    private final String state;
    private final String zip;
    private final List<OptInSelection> optInFields;
    private final List<OptInSelection> notificationCategoryFields;
    private final List<OptInSelection> pushNotificationCategoryFields;
    
    /**
     * Passes null for all three lists, so each starts out as a new empty list.
     */
    public UserUpdate(String firstName,
                      String lastName,
                      String nickName,
                      String dateOfBirth,
                      String gender,
                      String email,
                      String phone,
                      String address,
                      String city,
                      String state,
                      String zip) {
        this(firstName, lastName, nickName, dateOfBirth, gender, email, phone, address, city, state, zip, null, null, null);
    }

    public UserUpdate(String firstName,
                      String lastName,
                      String nickName,
                      String dateOfBirth,
                      String gender,
                      String email,
                      String phone,
                      String address,
                      String city,
                      String state,
                      String zip,
                      List<OptInSelection> optInFields,
                      List<OptInSelection> notificationCategoryFields,
                      List<OptInSelection> pushNotificationCategoryFields) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickName = nickName;
        this.dateOfBirth = dateOfBirth;
        this.gender = gender;
        this.email = email;
        this.phone = phone;
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
        // A null list is replaced with an empty ArrayList so the add methods never meet null; a
        // non-null list is stored as given, so later additions go into the caller's list.
        this.optInFields = optInFields == null ? new ArrayList<OptInSelection>(5) : optInFields;
        this.notificationCategoryFields = notificationCategoryFields == null ? new ArrayList<OptInSelection>(5) : notificationCategoryFields;
        this.pushNotificationCategoryFields = pushNotificationCategoryFields == null ? new ArrayList<OptInSelection>(5) : pushNotificationCategoryFields;
    }

    /**
     * Appends without checking the key; adding one key twice keeps both entries.
     */
    public void addOptInSelection(String key, boolean selection) {
        optInFields.add(new OptInSelection(key, selection));
    }

    public void addNotificationCategorySelection(String key, boolean selection) {
        notificationCategoryFields.add(new OptInSelection(key, selection));
    }

    public void addPushNotificationCategorySelection(String key, boolean selection) {
        pushNotificationCategoryFields.add(new OptInSelection(key, selection));
    }

    /**
     * Adds the user's current selections under the keys not added yet, so that the update changes
     * only the selections its caller added.
     */
    public void addSelectionsOf(User user) {
        addSelections(optInFields, user.getOptInSelections());
        addSelections(notificationCategoryFields, user.getNotificationCategorySelections());
        addSelections(pushNotificationCategoryFields, user.getPushNotificationCategorySelections());
    }

    /**
     * Gathers the keys already listed, then appends only the user's entries under other keys. E.g.
     * fields holds a→true and the user has a→false and b→true: only b→true is appended, giving
     * a→true, b→true.
     */
    private static void addSelections(List<OptInSelection> fields, SimpleArrayMap<String, Boolean> selections) {
        Set<String> keys = new HashSet<>();
        for (OptInSelection field : fields) {
            keys.add(field.key);
        }
        for (int i = 0; i < selections.size(); i++) {
            // Set.add returns false for a key already seen, so one call both checks for and
            // records the key.
            if (keys.add(selections.keyAt(i))) {
                fields.add(new OptInSelection(selections.keyAt(i), selections.valueAt(i)));
            }
        }
    }

    public String getEmail() {
        return email;
    }
}
