package A7;

/**
 * The module of serializers an encoder takes its contextual and polymorphic serializers from.
 */
public abstract class b_2 {
}
