/*
 * Static helpers that turn loosely typed values into String or boolean and reject missing
 * arguments. The checks treat an empty String or an empty JSONObject the same as null.
 */
package com.dalvetix.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

class Preconditions {

    /**
     * Calls toString for the test and again for the result. Examples: null gives null, "" gives
     * null, 42 gives "42".
     */
    static String getString(final Object object) {
        return object == null || object.toString().length() == 0 ? null : object.toString();
    }

    /**
     * Boolean.parseBoolean ignores case, so "TRUE" gives true, while "yes", "1" and null all give
     * false.
     */
    static boolean getBoolean(final Object object) {
        return object != null && Boolean.parseBoolean(object.toString());
    }

    @NonNull
    static <T> T checkState(@Nullable final T reference, @NonNull final String errorMessage) {
        if (reference == null) {
            throw new IllegalStateException(errorMessage);
        } else if (reference instanceof String && ((String) reference).length() == 0) {
            throw new IllegalStateException(errorMessage);
        } else if (reference instanceof JSONObject && ((JSONObject) reference).length() == 0) {
            throw new IllegalStateException(errorMessage);
        }
        return reference;
    }

    /**
     * Если parameter == null или пуст, то бросается исключение NullPointerException с errorMessage
     * @param reference параметр для проверки на null
     * @param errorMessage Сообщение об ошибке, которое будет отправлено с NullPointerException
     * @return значение переданного параметра
     */
    @NonNull
    static <T> T checkNotNull(@Nullable final T reference, @NonNull final String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        } else if (reference instanceof String && ((String) reference).length() == 0) {
            throw new NullPointerException(errorMessage);
        } else if (reference instanceof JSONObject && ((JSONObject) reference).length() == 0) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    /**
     * String.valueOf lets a null message through as the text "null".
     */
    static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
