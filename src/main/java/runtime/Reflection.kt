/*
 * Builds a readable function type for a lambda's toString from its class's generic signature,
 * falling back to the class name, and renders each type argument recursively using simple class
 * names.
 */
package runtime

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * Renders function objects for their toString.
 */
object Reflection {

    /**
     * The lambda's function type, from the generic function interface its class implements: its
     * type arguments are the parameters and, last, the result, as in "(String, Integer) -> Boolean".
     * A lambda that names only its result renders as "() -> R".
     */
    fun renderLambdaToString(lambda: LambdaBase<*>): String {
        // FunctionMarker and interfaces without type arguments are passed over; the first
        // remaining parameterized interface is taken as the function type.
        val function = lambda.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
            .firstOrNull { it.rawType != FunctionMarker::class.java }
        // Without such an interface the superclass's type arguments are used, and with neither the
        // plain class name is returned.
        val types = function?.actualTypeArguments?.toList()
            ?: (lambda.javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.toList()
            ?: return lambda.javaClass.name
        val parameters = types.dropLast(1).joinToString(", ") { render(it) }
        // For the arguments [String, Integer, Boolean], dropLast leaves String and Integer as
        // parameters, and last gives Boolean as the result.
        return "($parameters) -> ${render(types.last())}"
    }

    /**
     * Nested types recurse, so Map<String, List<? extends Integer>> renders as "Map<String,
     * List<Integer>>"; type variables and any other types fall through to typeName.
     */
    private fun render(type: Type): String = when (type) {
        is Class<*> -> type.simpleName
        is ParameterizedType -> render(type.rawType) +
                type.actualTypeArguments.joinToString(", ", "<", ">") { render(it) }
        // Kotlin's declaration-site variance (List<out E>) puts wildcards into the signature; the
        // lambda's type names the bound itself, as in "List<Integer>".
        is WildcardType -> render(type.lowerBounds.firstOrNull() ?: type.upperBounds[0])
        is GenericArrayType -> render(type.genericComponentType) + "[]"
        else -> type.typeName
    }
}
