package Q

/**
 * The stream sharing use case.
 */
class d_2
