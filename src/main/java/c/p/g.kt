package c.p

/**
 * Empty open base of i.
 */
internal open class g
