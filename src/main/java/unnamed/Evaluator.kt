package unnamed

sealed class Evaluator {
    abstract fun evaluate(args: List<Operand<*>>): Operand<*>

    class LambdaEvaluator(val function: (List<Operand<*>>) -> Operand<*>) : Evaluator() {
        override fun evaluate(args: List<Operand<*>>): Operand<*> {
            return function(args)
        }
    }

    /**
     * Ignores args; equality and hash follow the wrapped value, so Constants with equal values are
     * equal.
     */
    class Constant(val value: Operand<*>) : Evaluator() {
        override fun evaluate(args: List<Operand<*>>): Operand<*> {
            return value
        }

        override fun equals(other: Any?): Boolean {
            return other is Constant && other.value == value
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }
    }
}
