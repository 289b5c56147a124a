package valmeMex.valmeMex.constants;

/**
 * Mime types used in the app
 */
public class MimeType {
    public static final String PDF = "application/pdf";

    /**
     * Private so this constants holder is never instantiated.
     */
    private MimeType() {}
}
