package com.dordario.clickdishes.models

/**
 * The row shown in place of a list that has no items.
 */
class EmptyList
