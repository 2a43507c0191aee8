/*
 * Turns a Retrofit HttpException into the app's typed API exception chosen by status code. Each
 * subclass gets the same raw response and error body. The result is null when there is no
 * response, no error body, or an unmapped code.
 */
package app.quanonex.church.common.extension.retrofit

import app.quanonex.church.api.BadRequestException
import app.quanonex.church.api.DonkeyApiException
import app.quanonex.church.api.ForbiddenException
import app.quanonex.church.api.InternalException
import app.quanonex.church.api.NotFoundException
import app.quanonex.church.api.ServiceUnavailableException
import app.quanonex.church.api.UnauthorizedException
import app.quanonex.church.api.donkeyApiErrorBody
import retrofit2.HttpException

fun HttpException.toDonkeyApiException(): DonkeyApiException? {
    val response = this.response() ?: return null
    // A null error body gives null even for a mapped status such as 404.
    val errorBody = this.donkeyApiErrorBody ?: return null

    // A code such as 429 or 502 falls to else and returns null.
    return when (this.code()) {
        400 -> BadRequestException(
            response,
            errorBody
        )
        401 -> UnauthorizedException(
            response,
            errorBody
        )
        403 -> ForbiddenException(
            response,
            errorBody
        )
        404 -> NotFoundException(
            response,
            errorBody
        )
        500 -> InternalException(
            response,
            errorBody
        )
        503 -> ServiceUnavailableException(
            response,
            errorBody
        )
        else -> null
    }
}
