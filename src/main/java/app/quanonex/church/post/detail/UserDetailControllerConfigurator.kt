package app.quanonex.church.post.detail

import app.quanonex.church.model.User
import app.quanonex.church.user.detail.UserDetailController

// Sets up the user detail page so that it opens and closes as a modal.
internal class UserDetailControllerConfigurator(
    val userId: String,
    val user: User,
) : (Any) -> Unit {

    override fun invoke(controller: Any) {
        // Throws ClassCastException for any other controller type; the smart cast lets the
        // assignments below use it typed.
        controller as UserDetailController
        controller.userId = userId
        controller.user = user
        controller.closeAsModal = true
    }
}
