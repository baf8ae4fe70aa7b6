/*
 * Paged server response that adapts its fields to the BaseResponse contract used by
 * handleResponse.
 */
package cn.evvonia.cherrycall.data

import cn.evvonia.cherrycall.base.BaseResponse

class PageResponse<T> : BaseResponse<T> {
    var code: Int? = null
    var error_text: String? = null
    var page: Int = 0
    var pageCount: Int = 0
    val rowCount: Int = 0
    var data: T? = null
    var result: String? = null

    /**
     * Any result except error, including null, counts as success.
     */
    override fun isSuccess(): Boolean {
        return result != "error"
    }

    override fun fetchData(): T {
        return data!!
    }

    override fun fetchMsg(): String {
        return error_text ?: ""
    }

    /**
     * A missing code defaults to 200.
     */
    override fun fetchCode(): Int {
        return code ?: 200
    }

}
