/*
 * Role.name holds one of these names; APPROVED_USER is the only one.
 */
package app.quanonex.church.model

enum class RoleEnum {
    APPROVED_USER
}
