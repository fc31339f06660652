// Stand-in for the renderers library (com.pedrogomez.renderers), which no registry serves: an
// item that a RendererBuilder matches by its type number rather than by its class.
package com.pedrogomez.renderers;

public class RendererContent<T> {
    private final T item;
    private final int type;

    public RendererContent(T item, int type) {
        this.item = item;
        this.type = type;
    }

    public T getItem() {
        return item;
    }

    public int getType() {
        return type;
    }
}
