// Stand-in for the host platform's class: one message of an operation's result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    ErrorLevel getLevel();

    String getTitle();
}
