// Stand-in for the host platform's form microservice: its operations on an open page are invoked by name
// (invokeOperationFromService), through DispatchServiceHelper.invokeBOSService.
package kd.bos.mservice.form;

public interface FormService {
}
