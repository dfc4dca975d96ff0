/*
 * A runtime exception whose message names the item class lacking a registered diff callback.
 */
package com.valrerel.gayhub.tool.diff

class DiffCallbackNotFoundException(clazz: Class<*>) :
        RuntimeException("Have you registered the ${clazz.name} type and its diffCallback to the adapter?")
