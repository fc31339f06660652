// Stand-in for the renderers library (com.pedrogomez.renderers), which no registry serves: the
// RecyclerView holder of one renderer's row.
package com.pedrogomez.renderers;

import androidx.recyclerview.widget.RecyclerView;

public class RendererViewHolder extends RecyclerView.ViewHolder {
    private final Renderer<Object> renderer;

    public RendererViewHolder(Renderer<Object> renderer) {
        super(renderer.getRootView());
        this.renderer = renderer;
    }

    public Renderer<Object> getRenderer() {
        return renderer;
    }
}
