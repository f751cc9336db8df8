// Stand-in for Google's User Messaging Platform SDK (not served by any registry here): a consent form error.
package com.google.android.ump;

public final class FormError {
    final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
