// Stand-in for the host platform (kd.bos): how grave a validation message is. Only errors and
// fatal errors stop the object they are about.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
