// Stand-in for the host platform's class: how grave a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
