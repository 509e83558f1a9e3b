package di

// Dagger's Factory, under the name that the builder imports.
typealias Factory = dagger.internal.Factory<Any>
