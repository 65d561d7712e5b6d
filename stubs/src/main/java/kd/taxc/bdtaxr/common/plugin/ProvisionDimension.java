// Stand-in for the shared tax module (kd.taxc.bdtaxr): marks plug-ins whose forms carry provision
// dimensions (accounting org, business dimension); written from the module's callers.
package kd.taxc.bdtaxr.common.plugin;

public interface ProvisionDimension {
}
