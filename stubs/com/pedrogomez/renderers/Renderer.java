// Stand-in for the renderers library (com.pedrogomez.renderers), which no registry serves: a
// row of a RendererAdapter, cloned from the prototype bound in a RendererBuilder.
package com.pedrogomez.renderers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class Renderer<T> implements Cloneable {
    private View rootView;
    private T content;

    /** Inflates the row, then lets the renderer set it up and hook its listeners. */
    void onCreate(T content, LayoutInflater inflater, ViewGroup parent) {
        this.content = content;
        rootView = inflate(inflater, parent);
        setUpView(rootView);
        hookListeners(rootView);
    }

    protected abstract View inflate(LayoutInflater inflater, ViewGroup parent);

    protected void setUpView(View rootView) {
    }

    protected void hookListeners(View rootView) {
    }

    /** Shows the content; payloads are those of a partial update, empty for a full one. */
    public abstract void render(List<Object> payloads);

    public View getRootView() {
        return rootView;
    }

    public Context getContext() {
        return rootView == null ? null : rootView.getContext();
    }

    public T getContent() {
        return content;
    }

    void setContent(T content) {
        this.content = content;
    }

    /** A shallow copy: the copy shares what the prototype was built with, but has its own view. */
    @SuppressWarnings("unchecked")
    Renderer<T> copy() {
        try {
            return (Renderer<T>) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
