// Stand-in for the shared tax module (kd.taxc.bdtaxr): an engine that first clears, then builds,
// the data of one run model.
package kd.taxc.bdtaxr.common.onekeygenerate;

public interface IEngine<T> {
    void deleteData(T model);

    void runEngine(T model);
}
