/*
 * Holds objects through weak references, so the list never keeps them alive, and prunes references
 * whose objects have been collected whenever remove or getList walks the list. The backing list is
 * a synchronized list, and every walk holds its lock because the list's per-call locking does not
 * cover iteration.
 */
package com.ixsavex.kos.commons.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WeakList<T> {
    protected List<Ref<T>> inner;

    class Ref<V> extends WeakReference<T> {
        Ref(T obj) {
            super(obj);
        }
    }

    public WeakList() {
        this.inner = Collections.synchronizedList(new ArrayList<>());
    }

    public WeakList(Collection<T> objs) {
        this();
        addAll(objs);
    }

    public void addAll(Collection<T> objs) {
        if (objs != null) {
            for(T obj : objs) {
                add(obj);
            }
        }
    }

    public void add(T obj) {
        // Null is ignored, so a cleared reference in the list always means a collected object.
        if(obj != null) {
            this.inner.add(new Ref<>(obj));
        }
    }

    public void remove(T obj) {
        synchronized (inner) {
            Iterator<Ref<T>> iter = inner.iterator();
            T val;

            while(iter.hasNext()) {
                // Matches by identity rather than equals, and removes every reference to obj as
                // well as any cleared ones.
                if (((val = iter.next().get()) == null) || (val == obj)) {
                    iter.remove();
                }
            }
        }
    }

    public List<T> getList() {
        return getList(null);
    }

    public List<T> getList(Class<? extends T> clazz) {
        // The size is only a capacity hint, read before the lock is taken.
        ArrayList<T> list = new ArrayList<>(inner.size());
        synchronized (inner) {
            Iterator<Ref<T>> iter = inner.iterator();
            while(iter.hasNext()) {
                WeakList<T>.Ref<T> ref = iter.next();
                T obj = ref.get();
                if (obj != null) {
                    if ((clazz == null) || (clazz.isInstance(obj))) {
                        list.add(obj);
                    }
                } else {
                    // drop cleared references through the iterator to avoid concurrent modification
                    iter.remove();
                }
            }
        }
        return list;
    }
}
