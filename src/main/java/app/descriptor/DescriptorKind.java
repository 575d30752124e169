package app.descriptor;

/**
 * The kind of a described element: a primitive, a class, a list, a map, an enum and so on.
 */
public abstract class DescriptorKind {
}
