// Stand-in for the host platform's interface: a form plug-in (the type callbacks are addressed to).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
