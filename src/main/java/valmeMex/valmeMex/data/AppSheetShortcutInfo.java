package valmeMex.valmeMex.data;

/**
 * Plain holder with public mutable fields and no validation; field names are used as they stand.
 */
public class AppSheetShortcutInfo {

    /** Name of added shortcut. */
    public String HomescreenAppName;

    /** Url to get cropped icon for shortcut. */
    public String IconUrl;

    /** True if successfully added. */
    public String Success;
}
