/*
 * Cold Flow around platform login. Each collection posts fixed login fields through the current
 * shared service, then hands the result to handleSpecialResponse.
 */
package cn.evvonia.cherrycall.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@Singleton
class CherryCallRepository @Inject constructor() {
    fun getAccessToken(): Flow<AccessBean> = flow {
        val accessBean =
            CherryCallRetrofitClient.service.getAccessToken(
                hashMapOf(
                    "login" to "1026",
                    "password" to "<PASSWORD>"
                )
            )
        handleSpecialResponse(accessBean)
    }
}
