package c.p

/**
 * Adds nothing to g; it only exists as an open subclass.
 */
internal open class i : g() {
}
