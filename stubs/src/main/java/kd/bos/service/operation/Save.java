// Stand-in for the host platform (kd.bos): the server-side save operation service. It is not a
// form operation: the stand-in host never hands it to a form plug-in as an operation's source
// (the save itself is done by OperationServiceHelper).
package kd.bos.service.operation;

public class Save {
}
