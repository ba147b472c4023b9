package cn.pridatra.ofd

fun <T, R: Any> Maybe<T>.map(transform: (T) -> R): Maybe<R> = when (this) {
    Maybe.Nothing_ -> Maybe.Nothing_
    is Maybe.Just -> Maybe.Just(transform(value))
}

// Monadic bind: chains a computation that itself yields a Maybe
fun <T, R: Any> Maybe<T>.flatMap(f: (T) -> Maybe<R>): Maybe<R> = when (this) {
    Maybe.Nothing_ -> Maybe.Nothing_
    is Maybe.Just -> f(value)
}
