package com.ralnozo.app.data

/** Исключение с кодом HTTP ответа и читаемым сообщением об ошибке. */
class ApiException(val code: Int, override val message: String) : Exception(message)
