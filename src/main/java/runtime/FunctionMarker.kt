package runtime

/**
 * Marker interface for function objects with the result type [R].
 */
public interface FunctionMarker<out R>
