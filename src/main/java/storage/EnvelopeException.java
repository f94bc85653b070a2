/*
 * Marks stored bytes that cannot be read as an envelope; the offset form appends the offset,
 * giving messages like "bad header (offset 4)".
 */
package storage;

import java.io.IOException;

/** A stored value that is not a valid envelope; the offset, where given, is the byte where reading stopped. */
public class EnvelopeException extends IOException {
    public EnvelopeException(String message) {
        super(message);
    }

    public EnvelopeException(String message, int offset) {
        super(message + " (offset " + offset + ")");
    }
}
