package ir.melderel.billingclient.report.models

/**
 * How the app reached the billing client; getScenario() maps each IAB kind to one of these.
 */
enum class Scenario {
    IPC,
    RECEIVER,
    WEB,
    UNKNOWN
}
