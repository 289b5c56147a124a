package valmeMex.valmeMex.interfaces;

/**
 * A read-only view of the open app that declares no mutators.
 */
public interface AppSheetState {

    /**
     * Provides the name of the currently open app in AppSheet.
     */
    String getCurrentAppLongName();
}
