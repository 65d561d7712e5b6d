// Stand-in for the shared tax module (kd.taxc.bdtaxr): kinds of declaration messages, written from the module's callers.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {
    DECLARE,
    PAY
}
