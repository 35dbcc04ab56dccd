// Stand-in for the host platform's interface: the parameter service.
package kd.bos.param.service;

public interface IParameterHelperService {
    /** The organisation application parameters are kept for. */
    long getParamRootOrgId();
}
