package cn.evvonia.cherrycall.data

import cn.evvonia.cherrycall.base.BaseResponse

class CherryCallResponse<T> : BaseResponse<T> {
    var code: Int = 0
    var message: String? = null
    var error_text: String? = null
    var data: T? = null

    override fun isSuccess(): Boolean {
        return code == 200
    }

    override fun fetchData(): T? {
        return data
    }

    override fun fetchMsg(): String {
        return message ?: error_text ?: ""
    }

    override fun fetchCode(): Int {
        return code
    }
}
