// Stand-in for the host platform (kd.bos): entity metadata by entity name, from the bindings file.
package kd.bos.entity;

public class EntityMetadataCache {
    /**
     * Every call builds a new type object here, so field flags set on one result are not seen by
     * the next call, whereas the host hands back cached metadata.
     */
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
