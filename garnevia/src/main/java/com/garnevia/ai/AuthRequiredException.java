/*
 * Checked IOException carrying the sign-in message when no session exists.
 */
package com.garnevia.ai;

import java.io.IOException;

public final class AuthRequiredException extends IOException {
    public AuthRequiredException(String message) {
        super(message);
    }
}
