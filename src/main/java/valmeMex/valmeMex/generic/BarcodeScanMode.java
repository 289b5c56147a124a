/*
 * Names the two modes a barcode scan can run in.
 */
package valmeMex.valmeMex.generic;

public enum BarcodeScanMode {
    FULL_SCREEN,
    FOCUSED_SCAN
}
