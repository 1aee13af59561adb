package com.alnomex.evgenie.backend.exception;

/**
 * Checked exception carrying one of the ErrorType codes.
 */
public final class BackendException extends Exception {
    private final int errorType;

    // Integer codes that take the place of an enum, as in CodedException.ErrorCodes
    public static final class ErrorType {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;
        // The names the login task's switch table uses for the same three codes
        public static final int BACKEND_SYNCED = FIRST;
        public static final int SYNC_ENABLED = SECOND;
        public static final int DEVICE_NOT_REGISTERED = THIRD;

        private ErrorType() {
        }

        public static int[] values() {
            return new int[]{FIRST, SECOND, THIRD};
        }
    }

    public BackendException(Throwable cause, int errorType) {
        super(cause);
        this.errorType = errorType;
    }

    public final int getErrorType() {
        return errorType;
    }
}
