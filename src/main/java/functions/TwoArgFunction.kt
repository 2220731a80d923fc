package functions

/** A function taking two arguments. */
public fun interface TwoArgFunction<P1, P2, R> {
    /**
     * Being an operator, an instance is called as f(a, b).
     */
    public operator fun invoke(p1: P1, p2: P2): R
}
