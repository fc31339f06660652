package com.pedrogomez.renderers

/**
 * The project's own factory of renderer builders: each adapter builds its RendererBuilder through
 * one of these.
 */
interface RendererBuilderFactory<T> {
    fun createRendererBuilder(): RendererBuilder<T>
}
