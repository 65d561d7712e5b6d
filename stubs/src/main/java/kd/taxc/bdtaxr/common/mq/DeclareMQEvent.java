// Stand-in for the shared tax module (kd.taxc.bdtaxr): declaration message events, written from the module's callers.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQEvent {
    CANCELAPPLY
}
