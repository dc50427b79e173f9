/*
 * Marker type passed to RegistrarAware.register; it declares no methods.
 */
package unnamed;

public interface Registrar {
}
