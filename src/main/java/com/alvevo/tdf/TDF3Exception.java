/*
 * Checked exception carrying a message for packet parsing and dictionary mapping errors.
 */
package com.alvevo.tdf;

public class TDF3Exception extends Exception {

    public TDF3Exception(String message) {
        super(message);
    }
}
