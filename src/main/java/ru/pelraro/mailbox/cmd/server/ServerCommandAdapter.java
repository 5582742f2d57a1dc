/*
 * Collects request parameters from annotated fields of the params object by reflection and feeds
 * them to two hooks of ServerCommandBase. The GET pairs go into the URL builder before
 * onPrepareUrl, and the POST pairs go into a UTF-8 form body. Subclasses may replace the POST list
 * through getPostParams, and a non-empty list is what turns the request into a POST.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

import ru.pelraro.HostProvider;
import ru.pelraro.auth.util.ParamNameValuePair;

/**
 * A server command whose request parameters are the {@link Param} fields of its params (and of
 * their superclasses): GET ones go in the query, POST ones in a form body, which makes the request
 * a POST.
 */
public abstract class ServerCommandAdapter<P, T> extends ServerCommandBase<P, T> {

    public ServerCommandAdapter(Context context, P params) {
        super(context, params);
    }

    public ServerCommandAdapter(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected void onAppendParams(Uri.Builder builder) {
        // Pairs are appended in collection order: the params class's own fields first, then each
        // superclass's; reflection gives the fields within one class in no guaranteed order.
        for (NameValuePair pair : collectParams(HttpMethod.GET)) {
            builder.appendQueryParameter(pair.getName(), pair.getValue());
        }
    }

    @Override
    protected HttpEntity createEntity() throws IOException {
        List<NameValuePair> params = getPostParams();
        // An empty list yields no entity, so the request stays a GET.
        return params.isEmpty() ? null : new UrlEncodedFormEntity(params, "UTF-8");
    }

    protected List<NameValuePair> getPostParams() {
        return collectParams(HttpMethod.POST);
    }

    private List<NameValuePair> collectParams(HttpMethod method) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Null params start the walk at Object, so no pairs are collected.
        for (Class<?> type = getParams() == null ? Object.class : getParams().getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Param param = field.getAnnotation(Param.class);
                if (param == null || param.method() != method) {
                    continue;
                }
                String name = param.name().isEmpty() ? field.getName() : param.name();
                try {
                    // Lets private fields, such as those of the Params classes, be read.
                    field.setAccessible(true);
                    Object value = field.get(getParams());
                    // An array, primitive or not, is copied into a list element by element;
                    // Array.get boxes primitives.
                    if (param.type() == Param.Type.COLLECTION && value != null && !(value instanceof Collection)) {
                        List<Object> items = new ArrayList<Object>();
                        for (int i = 0; i < Array.getLength(value); i++) {
                            items.add(Array.get(value, i));
                        }
                        value = items;
                    }
                    // A SINGLE value, or a null COLLECTION, is wrapped as one item, and nulls are
                    // then dropped, so {"a", null, "b"} sent as "id" gives id=a and id=b.
                    for (Object item : param.type() == Param.Type.COLLECTION && value != null ? (Collection<?>) value : Collections.singleton(value)) {
                        if (item != null) {
                            pairs.add(new ParamNameValuePair(name, String.valueOf(item)));
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return pairs;
    }
}
