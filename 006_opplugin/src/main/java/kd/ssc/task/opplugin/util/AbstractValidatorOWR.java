package kd.ssc.task.opplugin.util;

import kd.bos.entity.validate.AbstractValidator;

/**
 * Base of the task system's own save validators; they run on the host's validator contract
 * unchanged.
 */
public abstract class AbstractValidatorOWR extends AbstractValidator {
}
