/*
 * Checked exception tagged with an integer code, which either constructor stores; ErrorCodes holds
 * the codes 1, 2 and 3 as plain int constants.
 */
package com.alnomex.evgenie.backend.exception;

public final class CodedException extends Exception {
    private int code;

    // Integer codes that take the place of an enum
    public static final class ErrorCodes {
        public static final int FIRST;
        public static final int SECOND;
        private static final int[] VALUES;
        public static final int THIRD;

        protected ErrorCodes() {
        }

        static {
            FIRST = 1;
            SECOND = 2;
            THIRD = 3;
            // Must stay after the three assignments, so VALUES holds 1, 2, 3 in that order;
            // reading the blank finals before they are assigned would not compile.
            VALUES = new int[]{FIRST, SECOND, THIRD};
        }
    }

    public CodedException(int code) {
        this.code = code;
    }

    public CodedException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }
}
