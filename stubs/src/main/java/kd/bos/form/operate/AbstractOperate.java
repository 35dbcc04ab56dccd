// Stand-in for the host platform's class: the base of the operations invoked on a form or list.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();

    public abstract String getEntityId();

    public abstract void setEntityId(String entityId);
}
