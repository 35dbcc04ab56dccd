// Stand-in for the host platform's class: an organisation field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
