/*
 * Maps a numeric language code string to a Locale through one switch. The codes are not in
 * language order, so 0 is Spanish and 5 is US English. Unknown codes fall back to Simplified
 * Chinese and log an error under TAG.
 */
package app.camera2;

import com.jieli.lib.stream.util.Dbug;

import java.util.Locale;

public class LocaleUtil {
    public static String TAG = "LangUtil";

    /**
     * The code must not be null, because a switch on a null String throws NullPointerException
     * before any case is checked. Codes match as exact strings, so "05" or " 5" reach the default.
     */
    public static Locale parseLocale(String code) {
        Locale locale;
        switch (code) {
            // Codes 1, 2, 3, 5 and 7 use platform Locale constants, each carrying both a language
            // and a country.
            case "1"://Simplified Chinese
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "2"://Traditional Chinese
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "5"://English
                locale = Locale.US;
                break;
            case "7"://German
                locale = Locale.GERMANY;
                break;
            case "3"://Japanese
                locale = Locale.JAPAN;
                break;
            // Languages without a platform constant are built here from a language code and a
            // country code.
            case "0"://Spanish
                locale = new Locale("es","ES");
                break;
            case "4"://Korean
                locale = new Locale("ko","KR");
                break;
            case "6"://French
                locale = new Locale("fr","LU");
                break;
            case "8"://Italian
                locale = new Locale("it","IT");
                break;
            case "9": //Dutch
                locale = new Locale("nl","NL");
                break;
            case "10": //Portuguese
                locale = new Locale("pt","PT");
                break;
            case "11": //Swedish
                locale = new Locale("sv","SE");
                break;

            case "12": //Czech
                locale = new Locale("cs","CZ");
                break;

            case "13": //Danish
                locale = new Locale("da","DK");
                break;

            case "14": //Polish
                locale = new Locale("pl","PL");
                break;

            case "15": //Russian
                locale = new Locale("ru","RU");
                break;

            case "16": //Turkish
                locale = new Locale("tr","TR");
                break;

            case "17": //Hebrew
                locale = new Locale("he","IL");
                break;

            case "18": //Thai
                locale = new Locale("th","TH");
                break;

            case "19": //Hungarian
                locale = new Locale("hu","HU");
                break;

            case "20": //Romanian
                locale = new Locale("ro","RO");
                break;
            case "21": //Arabic
                locale = new Locale("ar","AR");
                break;
            // Empty strings and any code above 21 land here too, so the caller always receives a
            // non-null Locale.
            default:
                locale = Locale.SIMPLIFIED_CHINESE;
                Dbug.e(TAG, "Unknown language code" + code);
                break;
        }
        return locale;
    }
}
