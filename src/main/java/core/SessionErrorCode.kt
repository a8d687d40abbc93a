/*
 * Session error codes; surface-needs-reset is the only case defined.
 */
package core

enum class SessionErrorCode { SESSION_ERROR_SURFACE_NEEDS_RESET }
