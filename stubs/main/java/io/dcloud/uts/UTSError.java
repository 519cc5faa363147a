/*
 * Stand-in for the script-bridge host's error type (the host is served by no registry): thrown back
 * to the script as an error with a message.
 */
package io.dcloud.uts;

public class UTSError extends RuntimeException {
    public UTSError(String message) {
        super(message);
    }
}
