/*
 * Unchecked exception whose message names a class lacking a registered type and diff callback.
 */
package g.o.a.k.diff

class UnregisteredTypeException(clazz: Class<*>) : RuntimeException("Have you registered the ${clazz.name} type and its diffCallback to the adapter?")
