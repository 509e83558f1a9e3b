package inject

// javax.inject's Provider, under the name that the builder and the capture node import.
typealias Provider = javax.inject.Provider<Any>
