/*
 * The severity of a health report: Error, Warning or Information.
 */
package kd.bos.olapServer.monitorReports

enum class HealthReportLevel
{
    Error,
    Warning,
    Information
}
