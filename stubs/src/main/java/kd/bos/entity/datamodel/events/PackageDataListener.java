// Stand-in for the host platform (kd.bos): listens to the cells of a grid being made ready to show.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
