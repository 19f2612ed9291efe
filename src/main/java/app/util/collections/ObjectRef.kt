/*
 * Mutable single-value box shared between a task and its caller.
 */
package app.util.collections

class ObjectRef<T> {var value : T? = null}
