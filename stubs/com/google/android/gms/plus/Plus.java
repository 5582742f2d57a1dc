package com.google.android.gms.plus;

/**
 * Stand-in for Play services' Plus API: the names a GoogleApiClient is built with.
 */
public final class Plus {

    /** Names the Plus API. */
    public static final String API = "plus";

    /** Names the Plus scope. */
    public static final String e = "plus.login";

    private Plus() {
    }

    public static final class PlusOptions {

        private PlusOptions() {
        }

        /** Starts building options. */
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {

            private Builder() {
            }

            /** Builds the options. */
            public PlusOptions a() {
                return new PlusOptions();
            }
        }
    }
}
