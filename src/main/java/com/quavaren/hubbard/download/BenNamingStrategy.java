/*
 * Maps Java field names to Gson keys in lower case with underscores, dropping one leading
 * underscore, so _pubDate becomes pub_date.
 */
package com.quavaren.hubbard.download;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public class BenNamingStrategy implements FieldNamingStrategy {

    @Override
    public String translateName(Field field) {
        String name = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(field);
        return name.startsWith("_") ? name.substring(1) : name;
    }
}
