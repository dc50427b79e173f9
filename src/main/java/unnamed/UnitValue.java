/*
 * A single-constant enum that carries no data.
 */
package unnamed;

public enum UnitValue {
    INSTANCE
}
