// Stand-in for the renderers library (com.pedrogomez.renderers), which no registry serves: binds
// item classes and RendererContent types to prototype renderers, and picks one for each item.
package com.pedrogomez.renderers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RendererBuilder<T> {
    private final Map<Class<?>, Renderer<?>> classBindings = new LinkedHashMap<>();
    private final Map<Integer, Renderer<?>> typeBindings = new HashMap<>();
    private final List<Renderer<?>> prototypes = new ArrayList<>();

    public interface BaseRendererBuilder<T> {
        RendererBuilder<T> getRendererBuilder();
    }

    public static <T> RendererBuilder<T> create() {
        return new RendererBuilder<>();
    }

    /** Items of this class, or of a subclass, are shown by copies of the renderer. */
    public RendererBuilder<T> bind(Class<? extends T> itemClass, Renderer<? extends T> renderer) {
        classBindings.put(itemClass, renderer);
        prototypes.add(renderer);
        return this;
    }

    /** RendererContent items of this type are shown by copies of the renderer. */
    public RendererBuilder<T> bind(int type, Renderer<? extends RendererContent<?>> renderer) {
        typeBindings.put(type, renderer);
        prototypes.add(renderer);
        return this;
    }

    public RendererBuilder<T> getRendererBuilder() {
        return this;
    }

    public RendererAdapter<T> build() {
        return new RendererAdapter<>(this);
    }

    public List<Renderer<?>> getPrototypes() {
        return prototypes;
    }

    /** The view type of an item is the index of its prototype. */
    int getItemViewType(Object item) {
        Renderer<?> prototype = null;
        if (item instanceof RendererContent) {
            prototype = typeBindings.get(((RendererContent<?>) item).getType());
        }
        if (prototype == null) {
            prototype = classBindings.get(item.getClass());
        }
        for (Map.Entry<Class<?>, Renderer<?>> binding : classBindings.entrySet()) {
            if (prototype == null && binding.getKey().isInstance(item)) {
                prototype = binding.getValue();
            }
        }
        if (prototype == null) {
            throw new IllegalStateException("No renderer is bound for " + item.getClass().getName());
        }
        return prototypes.indexOf(prototype);
    }

    @SuppressWarnings("unchecked")
    Renderer<Object> createRenderer(int viewType) {
        return ((Renderer<Object>) prototypes.get(viewType)).copy();
    }
}
