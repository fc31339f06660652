// Stand-in for the renderers library (com.pedrogomez.renderers), which no registry serves: a
// RecyclerView adapter that shows each item with a copy of the renderer bound for it. The plain
// list changes redraw the whole list; the *AndNotify ones tell RecyclerView the exact rows.
package com.pedrogomez.renderers;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * In this stub RendererAdapter is a RecyclerView adapter whose plain changes such as add, remove
 * and clear redraw the list at once. In the renderers library, RendererAdapter backs a ListView,
 * RVRendererAdapter serves RecyclerView, and the plain changes leave notifying the adapter to the
 * caller.
 */
public class RendererAdapter<T> extends RecyclerView.Adapter<RendererViewHolder> {
    private final RendererBuilder<?> rendererBuilder;
    private final List<T> collection = new ArrayList<>();

    public RendererAdapter(RendererBuilder<?> rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    @Override
    public int getItemCount() {
        return collection.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rendererBuilder.getItemViewType(collection.get(position));
    }

    @NonNull
    @Override
    public RendererViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Renderer<Object> renderer = rendererBuilder.createRenderer(viewType);
        renderer.onCreate(null, LayoutInflater.from(parent.getContext()), parent);
        return new RendererViewHolder(renderer);
    }

    @Override
    public void onBindViewHolder(@NonNull RendererViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<>());
    }

    @Override
    public void onBindViewHolder(@NonNull RendererViewHolder holder, int position, @NonNull List<Object> payloads) {
        Renderer<Object> renderer = holder.getRenderer();
        renderer.setContent(collection.get(position));
        renderer.render(payloads);
    }

    public List<T> getCollection() {
        return collection;
    }

    public List<T> getItems() {
        return collection;
    }

    public int indexOf(Object item) {
        return collection.indexOf(item);
    }

    public void add(T item) {
        collection.add(item);
        notifyDataSetChanged();
    }

    public void add(int position, T item) {
        collection.add(position, item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        collection.addAll(items);
        notifyDataSetChanged();
    }

    public void set(int position, T item) {
        collection.set(position, item);
        notifyDataSetChanged();
    }

    public void update(int position, T item) {
        set(position, item);
    }

    public void remove(Object item) {
        collection.remove(item);
        notifyDataSetChanged();
    }

    public void removeAt(int position) {
        collection.remove(position);
        notifyDataSetChanged();
    }

    public void removeAll(Collection<?> items) {
        collection.removeAll(new ArrayList<>(items));
        notifyDataSetChanged();
    }

    public void clear() {
        collection.clear();
        notifyDataSetChanged();
    }

    public void addAndNotify(T item) {
        collection.add(item);
        notifyItemInserted(collection.size() - 1);
    }

    public void addAndNotify(int position, T item) {
        collection.add(position, item);
        notifyItemInserted(position);
    }

    public void addAllAndNotify(Collection<? extends T> items) {
        int start = collection.size();
        collection.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public void updateAndNotify(int position, T item, Object payload) {
        collection.set(position, item);
        notifyItemChanged(position, payload);
    }

    public void removeAndNotify(Object item) {
        int position = collection.indexOf(item);
        if (position != -1) {
            collection.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void removeAllAndNotify(Collection<?> items) {
        for (Object item : new ArrayList<>(items)) {
            removeAndNotify(item);
        }
    }

    public void clearAndNotify() {
        int count = collection.size();
        collection.clear();
        notifyItemRangeRemoved(0, count);
    }
}
