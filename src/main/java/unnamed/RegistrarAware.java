/*
 * Implemented by objects that take a Registrar through register.
 */
package unnamed;

public interface RegistrarAware {
    void register(Registrar registrar);
}
