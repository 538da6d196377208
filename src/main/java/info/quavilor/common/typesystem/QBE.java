package info.quavilor.common.typesystem;

/**
 * Query by example: matches the objects whose fields equal the example's values. Only passed
 * through the QueryByExample SPI.
 */
public class QBE {
}
