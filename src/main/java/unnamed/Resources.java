/*
 * Holds integer identifiers, one per named text entry, in a nested class so callers can refer to
 * each entry by field name.
 */
package unnamed;

public final class Resources {

    public static final class StringIds {

        /**
         * The values run consecutively from this one, and the fields are static but not final, so
         * other code can reassign them at runtime.
         */
        public static int force_update_sdk_btn_later = 2130837504;
        public static int force_update_sdk_btn_update = 2130837505;
        public static int force_update_sdk_error_internet_connect = 2130837506;
        public static int force_update_sdk_error_not_response = 2130837507;
        public static int force_update_sdk_message_default = 2130837508;
        public static int force_update_sdk_title = 2130837509;
    }
}
