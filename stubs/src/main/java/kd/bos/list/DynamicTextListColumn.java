// Stand-in for the host platform's class: a list column whose text a plug-in computes.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
}
