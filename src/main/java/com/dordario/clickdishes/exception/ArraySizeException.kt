package com.dordario.clickdishes.exception

/**
 * A list holds more items than the view that shows it supports.
 */
class ArraySizeException(message: String) : Exception(message)
