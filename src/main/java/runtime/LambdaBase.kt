package runtime

import java.io.Serializable

/**
 * Base class for lambdas; `toString` renders the lambda through [Reflection].
 */
public abstract class LambdaBase<out R>(arity: Int): FunctionMarker<R>, Serializable {
    /**
     * Every subclass prints through Reflection rather than the default class-and-hash form.
     */
    override fun toString(): String = Reflection.renderLambdaToString(this)
}
