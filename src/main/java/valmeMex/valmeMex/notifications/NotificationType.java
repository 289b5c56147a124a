/*
 * Topic variants: UI uses the plain GUID topic, DataOnly the prefixed one.
 */
package valmeMex.valmeMex.notifications;

public enum NotificationType {
    UI,
    DataOnly
}
