// Stand-in for the host platform's class: the export-to-Excel operation of a list or report.
package kd.bos.form.operate;

public class ExportExcel extends FormOperate {
}
