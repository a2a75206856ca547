package ir.melderel.billingclient.report.models

/**
 * Ordered from least to most severe: ReportManager compares ordinals.
 */
enum class LogLevel {
    DEBUG,
    ERROR
}
