// Stand-in for the host platform's class: a column of a report list.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
