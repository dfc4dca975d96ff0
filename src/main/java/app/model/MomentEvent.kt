/*
 * Declares an empty class with no fields or members.
 */
package app.model

class MomentEvent
