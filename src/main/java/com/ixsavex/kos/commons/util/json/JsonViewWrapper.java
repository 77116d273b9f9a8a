/*
 * Pairs a data object with a JSON view class. Serialized, it stands for its data written through
 * its view. It counts as empty, so a map that leaves out empty values drops it, unless the view
 * being written is its view (or a subtype of it): a client attribute appears only in the view it
 * was set for, and a Hidden one in none.
 */
package com.ixsavex.kos.commons.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.ixsavex.kos.commons.util.KosUtil;

import java.io.IOException;

public class JsonViewWrapper extends JsonSerializable.Base {
    private Object data;
    private Class<?> view;

    public JsonViewWrapper() {
    }

    public JsonViewWrapper(Object data, Class<?> view) {
        setData(data, view);
    }

    public void setData(Object data, Class<?> view) {
        this.data = data;
        this.view = view;
    }

    @Override
    public boolean isEmpty(SerializerProvider provider) {
        Class<?> activeView = provider.getActiveView();
        return data == null || view == null || activeView == null || !view.isAssignableFrom(activeView);
    }

    @Override
    public void serialize(JsonGenerator gen, SerializerProvider provider) throws IOException {
        if (data == null) {
            gen.writeNull();
        } else if (view == null) {
            provider.defaultSerializeValue(data, gen);
        } else {
            KosUtil.getWriters().getWriter(view).writeValue(gen, data);
        }
    }

    @Override
    public void serializeWithType(JsonGenerator gen, SerializerProvider provider, TypeSerializer typeSer) throws IOException {
        serialize(gen, provider);
    }
}
