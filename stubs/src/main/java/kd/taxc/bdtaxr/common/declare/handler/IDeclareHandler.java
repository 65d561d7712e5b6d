// Stand-in for the shared tax module (kd.taxc.bdtaxr): what a declaration form offers to its field
// listeners: the step after a field change was accepted.
package kd.taxc.bdtaxr.common.declare.handler;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDeclareHandler {
    void afterPropertyChanged(PropertyChangedArgs args, String changetype);
}
